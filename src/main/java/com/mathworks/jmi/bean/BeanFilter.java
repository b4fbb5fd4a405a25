/*
 * Directory-listing filter that accepts a name only when it ends in ".jar", case-sensitively.
 */
package com.mathworks.jmi.bean;

import java.io.File;
import java.io.FilenameFilter;

class BeanFilter implements FilenameFilter
{
    public boolean accept(final File dir, final String name)
    {
        boolean isBeanFile = false;
        if (name.endsWith(".jar"))
        {
            isBeanFile = true;
        }
        return isBeanFile;
    }
}
