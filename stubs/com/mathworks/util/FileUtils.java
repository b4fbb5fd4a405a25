// Stand-in for the host application's com.mathworks.util package: file type tests by extension.
package com.mathworks.util;

import java.util.Locale;

public class FileUtils {
    public static boolean isHtmlFile(final String fileName) {
        final String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".html") || name.endsWith(".htm");
    }

    public static boolean isPdfFile(final String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }
}
