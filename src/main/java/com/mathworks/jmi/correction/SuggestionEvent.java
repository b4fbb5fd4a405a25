package com.mathworks.jmi.correction;

import com.mathworks.mvm.eventmgr.FirableMvmEvent;

/**
 * <p>An observable event which contains information about a suggestion received
 * in the suggestion queue.</p>
 * 
 * <p>
 * 
 * <table border="0" width="100%">
 *  <tr bgcolor="#CCCCFF" class="TableSubHeadingColor">
 *    <td colspan=3><font size="+2"><b>Method Summary</b></font></td>
 *  </tr>
 *  <tr bgcolor="white" class="TableRowColor">
 *    <td align="right" valign="top" width="1%"><font size="-1"> String</font></td>
 *    <td><b><a href="#getSuggestion()">getSuggestion</a></b>()
 *    </td>
 *    <td>returns the suggestion</td>
 *  </tr>
 *  <tr bgcolor="white" class="TableRowColor">
 *    <td align="right" valign="top" width="1%"><font size="-1"> boolean</font></td>
 *    <td><b><a href="#equals(com.mathworks.jmi.correction.SuggestionEvent)">equals</a></b>(<a
 *            href="SuggestionEvent.html">SuggestionEvent</a>&nbsp;event)
 *    </td>
 *    <td>Tests to see if the data in this MatlabEvent is equal
 *            to the data in the other event.</td>
 *  </tr>
 *  <tr bgcolor="white" class="TableRowColor">
 *    <td align="right" valign="top" width="1%"><font size="-1"> static&nbsp;String</font></td>
 *    <td><b><a href="#getStaticEventType()">getStaticEventType</a></b>()
 *    </td>
 *    <td>  Describes the type of event as a Java String. From MvmEvent interface:
 *           <blockquote>
 *           Subscribers to this event can use this string to perform equality comparisons based on <BR>the type of event they are listening for. The following <b>Best Practices</b> should be <BR>observed for proper types considering the namespace issues involved:<BR>
 *           <OL>
 *           <LI>Event types should follow the general convention of the Java language of fully qualified names<BR>beginning with the same java package name in which the class definitions reside.</LI>
 *           <LI>Event types for each logical set of events within an event hierarchy should be an instance of this interface.  <BR></LI>
 *           </OL>
 *           </blockquote></td>
 *  </tr>
 *  </table>
 * <P>
 * 
 * </p>
 */
public class SuggestionEvent implements FirableMvmEvent {
   /**
    * Event type string, cached by getStaticEventType on first use. Volatile so a value written by
    * one thread is seen by the others.
    */
   static volatile String sEventType = null;

   private static final native long nativeFactory (SuggestionEvent event);
   
   private static native SuggestionEvent nativeFactory (long jEventPtr);
   
   private static native String getEventType();

   //////////////////////////////////////////////////////////////////////
   // Basics
   private final String Suggestion;
   private final boolean suppressCommandLineOutputEnabled;

   /** 
    * The constructor for the SuggestionEvent. By default, command line output of
    * the suggestion is enabled. 
    * 
    * @param newValue one <code>String</code> 
    */
   public SuggestionEvent(String newValue)
   {
      // Throws NullPointerException on a null newValue, so a suggestion is never null. The event
      // keeps its own String instance.
      Suggestion = new String(newValue);
      suppressCommandLineOutputEnabled = false;
   }

   /** 
    * The constructor for the SuggestionEvent with a suppress command line output
    * flag. 
    * 
    * @param newValue one <code>String</code> 
    * @param suppressEnabled boolean that determines whether or not the command
    * line output should be suppressed.
    */
   public SuggestionEvent(String newValue, boolean suppressEnabled)
   {
      Suggestion = new String(newValue);
      suppressCommandLineOutputEnabled = suppressEnabled;
   }
   
   /**
    * copy constructor
    */
   public SuggestionEvent (SuggestionEvent event) {
      // getSuggestion already returns a copy, so the text is copied twice here. A null event
      // throws NullPointerException.
      Suggestion = new String(event.getSuggestion());
      suppressCommandLineOutputEnabled = event.isSuppressCommandLineOutputEnabled();
   }

   public static String getStaticEventType () {      
      // The native library must be loaded before getEventType can be called. Once the type is
      // cached, later calls skip both steps.
      if (sEventType == null) {
         System.loadLibrary("nativepa");
         sEventType = getEventType();
      }
      return sEventType;
   }

   /**
    * Returns the suggestion
    */
   final public String getSuggestion()
   {
      // Returns a new String on every call, so callers never get the stored instance. Compare
      // suggestions with equals, never with ==.
      return new String(Suggestion);
   }

  /**
   * <p>
   * Tells if command line output of the suggestion is suppressed.
   * </p>
   * 
   * @return boolean
   */
   final public boolean isSuppressCommandLineOutputEnabled() {
      return suppressCommandLineOutputEnabled;
   }

   public boolean equals(Object obj) {
      // Any non-SuggestionEvent, including null, is unequal. Otherwise the typed overload decides.
      return obj instanceof SuggestionEvent && equals((SuggestionEvent)obj);
   }

   public boolean equals(SuggestionEvent event) {
      // Equal only when both the suggestion text and the suppress flag match. A null event is
      // never equal.
      return (event != null &&
             getSuggestion().equals(event.getSuggestion()) &&
             isSuppressCommandLineOutputEnabled() == 
                event.isSuppressCommandLineOutputEnabled());
   }  

   public int hashCode() {
      return 31 * Suggestion.hashCode() + Boolean.hashCode(suppressCommandLineOutputEnabled);
   }

}
