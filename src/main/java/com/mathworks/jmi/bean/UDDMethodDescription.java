package com.mathworks.jmi.bean;

/** Describes a method: its name, argument types, return type and the
 * native method and signature pointers.
 */

public class UDDMethodDescription {
 /**
  * The two long fields hold native pointers that are stored and returned but never read by this
  * class.
  */
 private String   fName;
 private String[] fTypes;
 private String   fReturnType;
 private long     fMethodPointer;
 private long     fSigPointer;

 /**
  * Keeps the types array as passed in, so setType also changes the caller's array.
  */
 public UDDMethodDescription(String name,String[] types,String returnType,long method,long sig) {
     this.fName = name;
     this.fTypes = types;
     this.fReturnType = returnType;
     this.fMethodPointer = method;
     this.fSigPointer = sig;
 }

 /** Set the num'th argument type of the method.
  * @param num Argument index
  */
 public final void setType(String type,int num) {
     // num must be in range 0 to getNumberOfArguments()-1, otherwise
     // ArrayIndexOutOfBoundsException.
     this.fTypes[num] = type;
 }

 /** The name of the method.
  */
 public final String getName() {
     return this.fName;
 }

 public final int getNumberOfArguments() {
     return this.fTypes.length;
 }

 final public String getType(final int num) {
     return this.fTypes[num];
 }

 final public String getReturnType() {
     return this.fReturnType;
 }

 final public void setReturnType(String returnType) {
     this.fReturnType = returnType;
 }

 final public long getMethodInfo() {
     return this.fMethodPointer;
 }

 final public long getSignature() {
     return this.fSigPointer;
 }

}
