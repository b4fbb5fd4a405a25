// Stand-in for the host application's com.mathworks.services.mlx package: live-code file checks.
package com.mathworks.services.mlx;

public class MlxFileUtils {
    /** True for a name with the .mlx extension, in any letter case. */
    public static boolean isMlxFile(String fileName) {
        return fileName.toLowerCase().endsWith(".mlx");
    }
}
