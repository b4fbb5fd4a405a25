package com.mathworks.jmi.bean;

import java.lang.reflect.Method;

/**
 * The EventInfo class describes one listener method of a bean's event set,
 * that is one callback the host can attach.
 */
public class EventInfo {
	/**
	 * Argument types are given as ClassInfoServer indices, not classes.
	 */
	public String name = null;
	public String listenerName = null;
	/**
	 * One entry per listener method parameter, in declaration order.
	 */
	public int[] argTypes = null;

	public EventInfo(Method listenerMethod) {
		name = listenerMethod.getName();
		listenerName = listenerMethod.getDeclaringClass().getName();
		Class[] paramsClass = listenerMethod.getParameterTypes();
		argTypes = new int[paramsClass.length];
		for (int i = 0; i < paramsClass.length; i++) {
			// Added first, so the index read next is never -1.
			ClassInfoServer.addClass(paramsClass[i]);
			argTypes[i] = ClassInfoServer.getClassIndex(paramsClass[i]);
		}
	}
}
