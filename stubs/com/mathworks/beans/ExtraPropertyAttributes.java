// Stand-in for the host application's com.mathworks.beans package: marks a class that carries
// extra attributes of a bean property; no member is called here.
package com.mathworks.beans;

public interface ExtraPropertyAttributes {
}
