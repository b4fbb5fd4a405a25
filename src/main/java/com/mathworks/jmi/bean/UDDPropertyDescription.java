package com.mathworks.jmi.bean;

/** Describes a dynamic property as the host reports it: its name,
 * the Java class name of its values and whether it can be set.
 */

public class UDDPropertyDescription {
 private String  fName;
 private String  fType;
 private boolean fReadOnly;

 /**
  * Values are kept as given without checks; a null name makes createDynamicPropertyDescriptor
  * throw later.
  */
 public UDDPropertyDescription(String name,String type,boolean readOnly) {
     this.fName = name;
     this.fType = type;
     this.fReadOnly = readOnly;
 }

 /** The name of the property.
  */
 public final String getName() {
     return this.fName;
 }

 /** The Java class name of the property's values.
  */
 public final String getType() {
     return this.fType;
 }

 /**
  * True means the host refuses to set the property.
  */
 public final boolean isReadOnly() {
     return this.fReadOnly;
 }

}
