// Stand-in for the host application's com.mathworks.util package: string helpers.
package com.mathworks.util;

public class StringUtils {
    /** Doubles every single quote, so the text can sit inside a quoted string literal. */
    public static String quoteSingleQuotes(final String s) {
        return s.replace("'", "''");
    }
}
