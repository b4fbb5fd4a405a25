// Stand-in for the host application's com.mathworks.util package: string helpers.
package com.mathworks.util;

public class StringUtils {
    /** Doubles every single quote, so the text can sit inside a quoted string literal. */
    public static String quoteSingleQuotes(final String s) {
        return s.replace("'", "''");
    }

    /** The index of the first match of target in s at or after fromIndex, or -1. */
    public static int indexOf(final String s, final String target, final int fromIndex, final boolean ignoreCase) {
        if (!ignoreCase) {
            return s.indexOf(target, fromIndex);
        }
        for (int i = Math.max(fromIndex, 0); i + target.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, target, 0, target.length())) {
                return i;
            }
        }
        return -1;
    }

    /** Replaces every occurrence of oldString, taken literally, by newString. */
    public static String replaceAllStrings(final String s, final String oldString, final String newString) {
        return s.replace(oldString, newString);
    }
}
