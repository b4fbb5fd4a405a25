/*
 * Turns a JavaBeans MethodDescriptor into flat public fields: the method name, ClassInfoServer
 * indices for the return and parameter classes (each class is registered before its index is
 * read), and parameter names. toString maps the indices back to class names.
 */
package com.mathworks.jmi.bean;

import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.lang.reflect.Method;

/** 
 * The MethodInfo class provides information about a JavaBeans MethodDescriptor
 * object.  
 */
public class MethodInfo {
	public String name = null;
	public int returnType = -1;
	public int[] argTypes = null;
	public String argNames[] = null;

	public MethodInfo(MethodDescriptor descriptor) {
		Method method = descriptor.getMethod();
		name = method.getName();
		Class retClass = method.getReturnType();
		// For a void method the return class is void.class, which is registered and indexed like
		// any other class.
		if (retClass != null) {
			ClassInfoServer.addClass(retClass);
			returnType = ClassInfoServer.getClassIndex(retClass);
		}
		Class[]	paramsClass = method.getParameterTypes();
		if (paramsClass != null) {
			argTypes = new int[paramsClass.length];
			for (int i = 0; i < paramsClass.length; i++) {
				ClassInfoServer.addClass(paramsClass[i]);
				argTypes[i] = ClassInfoServer.getClassIndex(paramsClass[i]);
			}
		}
		ParameterDescriptor parameters[] = descriptor.getParameterDescriptors();
		if (parameters != null) {
			argNames = new String[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				argNames[i] = parameters[i].getName();
			}
		} else if (argTypes != null) {
			argNames = new String[argTypes.length];
			for (int i = 0; i < argTypes.length; i++) {
				argNames[i] = null;
			}			
		}
	}
	
    public String toString() {
        // Gives output such as "foo, returns: int (3)  (java.lang.String s,int)". A name is shown
        // only when it is not null.
        String info =new String(name + ", returns: "+ ClassInfoServer.getClass(returnType).getName() + " ("+returnType+")" +"  (");
        if (argNames != null) {
	        for (int i = 0; i<argNames.length;i++) {
	        	if (i!=0)
	        	     info = info + ",";
	            info = info +ClassInfoServer.getClass(argTypes[i]).getName();
	            if (argNames[i]!=null)
	                info = info + " "+argNames[i];
	        }
        }
        info = info + ")";
        return info;       
    }
}
