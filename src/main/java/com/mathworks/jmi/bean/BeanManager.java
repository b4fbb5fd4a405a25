package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.JarInfo;
import com.mathworks.util.jarloader.JarLoader;

import java.io.File;
import java.util.Vector;

//
// BeanManager
//
public class BeanManager
{
    //--- Private data ---
    private static BeanManager sBeanMgr = null;
    /**
     * Directories in the order added; a bean's directory number is its position here.
     */
    private static Vector fBeanPath = new Vector();
    /**
     * fBeanNames, fBeanFileInfos and fBeanDirNums are parallel by index for beans loaded from the
     * path.
     */
    private static Vector fBeanNames = new Vector();
    private static Vector fBeanDirNums = new Vector();
    private static Vector fBeanFileInfos = new Vector();

    //--- Public (interface) methods ---
    // Add to the beans path
    public static void addDirToBeanPath(final String pathStr)
    {
        int pathIndex = fBeanPath.size();
        fBeanPath.addElement(pathStr);
        String[] beanFiles = findBeansInDir(pathStr);

        int firstNewIndex = fBeanNames.size();
        // loadBeans counts only jar beans, so this end index is right when every file is a jar,
        // which BeanFilter ensures.
        int newElements = loadBeans(pathStr, beanFiles, fBeanNames, fBeanFileInfos) + firstNewIndex;
        for (int elementIndex = firstNewIndex; elementIndex < newElements; elementIndex++)
            fBeanDirNums.addElement(new Integer(pathIndex));
    }

    // Remove from the beans path
    public static void removeDirFromBeanPath(final String pathStr)
    {
        int index = fBeanPath.indexOf(pathStr);
        if (index >= 0) {
            // The path entry and its beans are removed. The slot is left empty so the later
            // entries keep their directory numbers.
            fBeanPath.setElementAt(null, index);
            for (int beanIndex = fBeanDirNums.size() - 1; beanIndex >= 0; beanIndex--) {
                if (((Integer) fBeanDirNums.elementAt(beanIndex)).intValue() == index) {
                    fBeanNames.removeElementAt(beanIndex);
                    fBeanDirNums.removeElementAt(beanIndex);
                    fBeanFileInfos.removeElementAt(beanIndex);
                }
            }
        }
    }

    // Search the bean path for a specific bean and return it
    public static BeanFileData lookupBean(final String pathStr, final String beanName)
    {
        BeanFileData beanData = null;

        if (pathStr != null) { // search in specified path

            int pathIndex = fBeanPath.indexOf(pathStr);
            int beanIndex = fBeanNames.indexOf(beanName);

            if (pathIndex >= 0) { // The path is already on the bean path

                // The beans with this name are tried in turn until one comes from the requested
                // directory; otherwise nothing is returned.
                while (beanIndex >= 0 && ((Integer) fBeanDirNums.elementAt(beanIndex)).intValue() != pathIndex) {
                    beanIndex = fBeanNames.indexOf(beanName, beanIndex + 1);
                }
                if (beanIndex >= 0) {
                    beanData = (BeanFileData) fBeanFileInfos.elementAt(beanIndex);
                }

            } else { // search in new path

                // An unknown directory is scanned into local vectors, so its beans are not added
                // to the bean path.
                String[] beanFiles = findBeansInDir(pathStr);
                Vector beanNames = new Vector();
                Vector fileInfos = new Vector();

                loadBeans(pathStr, beanFiles, beanNames, fileInfos);

                int index = beanNames.indexOf(beanName);

                if (index >= 0)
                    beanData = (BeanFileData) fileInfos.elementAt(index);
            }

        }

        else { // search bean path

            int beanIndex = fBeanNames.indexOf(beanName);

            if (beanIndex >= 0) {
                beanData = (BeanFileData) fBeanFileInfos.elementAt(beanIndex);
            }
            else {
                try {
                    // On a miss, a class found by name is cached as a bean with directory number
                    // -1, which no bean path entry matches.
                    if (com.mathworks.jmi.OpaqueJavaInterface.findClass(beanName) != null) {
                        beanData = new BeanFileData(beanName, false);
                        fBeanNames.addElement(new String(beanName));
                        fBeanFileInfos.addElement(beanData);
                        fBeanDirNums.addElement(new Integer(-1));
                    }
                } catch (Exception e) {}
            }

        }

        return beanData;
    }

    // Load the beans of the given files and return the number of jar beans loaded
    private static int loadBeans(final String pathStr, final String[] filenames, final Vector beanNames, final Vector fileInfos)
    {
        int numBeans = 0;
        int numFilenames = filenames.length;
        for (int fileIndex = 0;
            fileIndex < numFilenames;
            fileIndex++)
        {
            try {
                // Jar files add one entry per bean in the jar; a failing file is reported and
                // skipped.
                if (filenames[fileIndex].endsWith(".jar")) {

                    JarInfo jarInfo = (new JarLoader(pathStr + File.separator + filenames[fileIndex])).loadJar();
                    int jarCount = jarInfo.getCount();
                    numBeans += jarCount;

                    for (int jarIndex = 0; jarIndex < jarCount; jarIndex++) {
                        beanNames.addElement(new String(jarInfo.getName(jarIndex)));
                        fileInfos.addElement(new BeanFileData(jarInfo, jarIndex));
                    }

                } else if (filenames[fileIndex].endsWith(".class")) {

                    String fileName = filenames[fileIndex];
                    int endIndex = fileName.lastIndexOf(".class");

                    // The extra -1 also drops the last character before ".class", for example
                    // "Foo.class" gives "Fo".
                    String beanName = fileName.substring(0, endIndex - 1);

                    beanNames.addElement(new String(beanName));
                    fileInfos.addElement(new BeanFileData(beanName, true));

                }
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }

        return numBeans;
    }

    // Find beans in dir
    private static String[] findBeansInDir(final String path)
    {
        File beansDir = new File(path);
        // A path that is not a readable directory holds no beans.
        String[] filenames = beansDir.list(new BeanFilter());
        return (filenames != null) ? filenames : new String[0];
    }

    public static void main(final String[] args) {
    }

}
