package com.mathworks.jmi.bean;

/**
 * Marks a Java object that stands for an object living on the host's side.
 */
public interface MTObject
{
}
