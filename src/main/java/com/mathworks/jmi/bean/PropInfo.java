package com.mathworks.jmi.bean;

import com.mathworks.beans.EnumPair;
import com.mathworks.beans.ExtraPropertyAttributes;
import com.mathworks.beans.editors.EnhancedPropertyEditor;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.Method;

/**
 * Describes one bean property in the form MATLAB uses: name, data class index, access bit mask,
 * get/set method names and their slash-separated type signatures, and any enumerated values taken
 * from the property editor.
 */
public class PropInfo implements ExtraPropertyAttributes {
   private String name;
   private int dataType;
   private int access;
   private int propType;

   private boolean indexedProp = false;
   private boolean simpleProp = false;
   private boolean enumProp = false;
   private boolean enumAndValProp = false;

   private EnumPair[] enumStrings = null;

   private String getMethodName = null;
   private String setMethodName = null;
   private String indexedGetMethodName = null;
   private String indexedSetMethodName = null;

   private Object factoryValue = null;
   private String dataSignature;

   private String getMethodSignature = null;
   private String setMethodSignature = null;


   /* Sets the property access flag.
    */
   private void setAccessFlag(int flag, boolean flagSetting) {
      // Clears the bit first so a false setting turns off a flag that the descriptor had set on;
      // flag must be a single bit.
      this.access &= ~flag;
      if (flagSetting == true)
         this.access |= flag;
   }


   /* Constructor - sets bean properties accordingly so that
    * they can be used natively in MATLAB.
    */
   public PropInfo(PropertyDescriptor pDesc, HGpropertyDescriptor hgPDesc) {
      Class dClass = null;
      this.name = pDesc.getName();

      /* Determine if we have an indexed property.  If we do have
       * an indexed property, then we have to check if it has
       * read access, write access, or both.  For those it does
       * not have, we should explicitly turn off those access flags.
       * For those access flags that are on, we should keep track
       * of the method names for each so we can call those from
       * MATLAB.
       */
      if (pDesc instanceof IndexedPropertyDescriptor) {
         this.indexedProp = true;

         // For indexed properties the data class is the element type, not the array type.
         dClass = ((IndexedPropertyDescriptor)pDesc).getIndexedPropertyType();

         /* Now, if this is both an indexed property AND a simple
          * property, then we also want to set the simpleProp
          * access flag.
          */
         if ((pDesc.getReadMethod() != null) || (pDesc.getWriteMethod() != null))
            this.simpleProp = true;

         // Find the get/set methods for the indexed property (1 = get access, 2 = set access).
         if (((IndexedPropertyDescriptor)pDesc).getIndexedReadMethod() == null)
            hgPDesc.removeAccess(1);
         else
            this.indexedGetMethodName = ((IndexedPropertyDescriptor)pDesc).getIndexedReadMethod().getName();

         // Clearing access here only changes hgPDesc; this.access is read back from it further
         // down with GET_ACCESS, after all removals are done.
         if (((IndexedPropertyDescriptor)pDesc).getIndexedWriteMethod() == null)
            hgPDesc.removeAccess(2);
         else
            this.indexedSetMethodName = ((IndexedPropertyDescriptor)pDesc).getIndexedWriteMethod().getName();
      } else {
         this.simpleProp = true;

         // Plain properties keep the full property type; primitive classes give signatures such as
         // "int", and nested classes keep '$'.
         dClass = pDesc.getPropertyType();

         // Record the method names for the get/set methods.
         Method mtd = pDesc.getReadMethod();

         if (mtd == null)
            hgPDesc.removeAccess(1);
         else {
            this.getMethodName = mtd.getName();
            Class retClass = mtd.getReturnType();
            String sig = retClass.getName();
            // Dots become slashes, so a return type of java.lang.String is stored as
            // "java/lang/String".
            this.getMethodSignature = sig.replace('.', '/');
         }

         mtd = pDesc.getWriteMethod();

         if (mtd == null)
            hgPDesc.removeAccess(2);
         else {
            this.setMethodName = mtd.getName();
            Class [] argClasses = mtd.getParameterTypes();

            // A write method with no parameters cannot take a value, so the name is dropped again,
            // but access bit 2 stays set.
            if (argClasses.length == 0)
               this.setMethodName = null;
            else {
               // Only the first parameter type is recorded; any further parameters are ignored.
               String sig = argClasses[0].getName();
               this.setMethodSignature = sig.replace('.', '/');
            }
         }
      }

      /* Now let's get the data class type for that property.  We have to
       * make sure we set both this.dataType and ClassInfoServer's list
       * of class numbers.
       */
      if (dClass != null) {
         // The class must be registered before getClassIndex can return its index; dataType stays
         // 0 when dClass is null.
         ClassInfoServer.addClass(dClass);
         this.dataType = ClassInfoServer.getClassIndex(dClass);
         String sig = dClass.getName();
         this.dataSignature = sig.replace('.','/');
      }

      /* From this point on, we'll take the access flags from the
       * descriptor and override them with any explicitly set keys.
       */
      this.access = hgPDesc.GET_ACCESS();

      // Each optional key value must be a Boolean or the cast throws; a missing key leaves the bit
      // from the descriptor unchanged.
      Boolean accessFlag = (Boolean)pDesc.getValue("DefaultKey");
      if (accessFlag != null)
         setAccessFlag(4, accessFlag.booleanValue());

      accessFlag = (Boolean)pDesc.getValue("InitKey");
      if (accessFlag != null)
         setAccessFlag(8, accessFlag.booleanValue());

      accessFlag = (Boolean)pDesc.getValue("ResetKey");
      if (accessFlag != null)
         setAccessFlag(16, accessFlag.booleanValue());

      accessFlag = (Boolean)pDesc.getValue("SerializeKey");
      if (accessFlag != null)
         setAccessFlag(32, accessFlag.booleanValue());

      accessFlag = (Boolean)pDesc.getValue("CopyKey");
      if (accessFlag != null)
         setAccessFlag(64, accessFlag.booleanValue());

      accessFlag = (Boolean)pDesc.getValue("AbortSetKey");
      if (accessFlag != null)
         setAccessFlag(128, accessFlag.booleanValue());

      accessFlag = (Boolean)pDesc.getValue("ListenerKey");
      if (accessFlag != null)
         setAccessFlag(256, accessFlag.booleanValue());

      // The access bits above are Default 4, Init 8, Reset 16, Serialize 32, Copy 64, AbortSet 128
      // and Listener 256, matching the letters D I R W C A L in toString.
      this.propType = hgPDesc.getType();

      /* Now, let's see about our PropertyEditor.  If we've
       * got one specified, we instantiate it to find out whether
       * the property has enumerated values.
       */
      Class editorClass = pDesc.getPropertyEditorClass();

      // Enumerated values come from one of two places: an EnhancedPropertyEditor's attached data
      // under its own key, or the tags of a plain PropertyEditor.
      if (editorClass != null) {
         /* If we've got one, let's try to instantiate it so we can
          * check for attached data or tags.
          */
         try {
            // The editor needs a public no-argument constructor; any failure is caught below and
            // the property is then treated as not enumerated.
            PropertyEditor pe = (PropertyEditor)editorClass.newInstance();

            if (pe instanceof EnhancedPropertyEditor) {
               EnhancedPropertyEditor epe = (EnhancedPropertyEditor)pe;

               if (epe.hasAttachedData() == true) {
                  // Attached data must be an EnumPair array; a value of another type throws
                  // ClassCastException, which the catch swallows.
                  this.enumStrings = (EnumPair [])pDesc.getValue(epe.getDataKey());

                  if (this.enumStrings != null)
                     this.enumProp = true;
               }
            } else {
               if (pe != null) {
                  // Then let's check its tags.
                  String [] tags = pe.getTags();

                  if (tags != null) {
                     this.enumProp = true;
                     this.enumAndValProp = true;

                     // Each tag is paired with its position, so tags {"a","b"} become ("a",0) and
                     // ("b",1).
                     this.enumStrings = new EnumPair[tags.length];

                     for (int i = 0; i < tags.length; i++)
                        this.enumStrings[i] = new EnumPair(tags[i], i);
                  }
               }
            }
         } catch (Exception e) {
            // Don't worry about the exception.
         }
      }

      /* Take the factory value from the HG descriptor, falling back
       * to the "FactoryValueKey" value of the bean descriptor.
       */
      this.factoryValue = hgPDesc.getFactoryValue();

      // The HG descriptor's factory value has precedence; the bean key is used only when it is
      // null.
      if (this.factoryValue == null) {
         this.factoryValue = pDesc.getValue("FactoryValueKey");
      }

      /* Now let's check whether or not this is an enumAndValue type.
       */
      Boolean enumAndValKey = (Boolean)pDesc.getValue("EnumAndValueKey");
      // An explicit EnumAndValueKey overrides the enumAndValProp value that tag handling set
      // above, including setting it back to false.
      if (enumAndValKey != null) {
         this.enumAndValProp = enumAndValKey.booleanValue();
      }
   }

   /**
    * Produces a summary with one letter per access bit, '+' when set and '-' when clear, from G
    * (bit 1) up to P (0x200).
    */
   public String toString() {
      // Calls getClass on dataType, which stays 0 when no data class was found.
      String propValue = this.name + ", type:"
         + ClassInfoServer.getClass(this.dataType).getName()
         + " ("
         + this.dataType
         + "), access: ";

      if ((this.access & 1)!=0) {
         propValue += "G+";
      } else {
         propValue += "G-";
      }

      if ((this.access & 2)!=0) {
         propValue += "S+";
      } else {
         propValue += "S-";
      }

      if ((this.access & 4)!=0) {
         propValue += "D+";
      } else {
         propValue += "D-";
      }

      if ((this.access & 8)!=0) {
         propValue += "I+";
      } else {
         propValue += "I-";
      }

      if ((this.access & 0x10)!=0) {
         propValue += "R+";
      } else {
         propValue += "R-";
      }

      if ((this.access & 0x20)!=0) {
         propValue += "W+";
      } else {
         propValue += "W-";
      }

      if ((this.access & 0x40)!=0) {
         propValue += "C+";
      } else {
         propValue += "C-";
      }

      if ((this.access & 0x80)!=0) {
         propValue += "A+";
      } else {
         propValue += "A-";
      }

      if ((this.access & 0x100)!=0) {
         propValue += "L+";
      } else {
         propValue += "L-";
      }

      if ((this.access & 0x200)!=0) {
         propValue += "P+";
      } else {
         propValue += "P-";
      }

      if (this.indexedProp) {
         propValue += " (Indexed)";
      }

      if (this.simpleProp) {
         propValue += " (simple)";
      }

      return propValue;
   }
}
