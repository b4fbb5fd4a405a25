import com.mathworks.jmi.ClassLoaderManager;

/**
 * Does the host's part for the dynamic Java class path: sets the path to the folders and jars given,
 * loads it, and finds a class on it.
 *
 * Usage: LoadClass <folder-or-jar>... <class-name>
 */
public class LoadClass {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LoadClass <folder-or-jar>... <class-name>");
            System.exit(2);
        }
        // All arguments but the last form the path. With a single argument the path is empty and
        // that argument is the class name.
        String[] path = java.util.Arrays.copyOf(args, args.length - 1);
        String name = args[args.length - 1];
        ClassLoaderManager.getClassLoaderManager().setClassPath(path);
        // A load problem is only reported. The lookup below still runs against whatever path did
        // load.
        String problem = ClassLoaderManager.load();
        if (problem != null) {
            System.out.println("load: " + problem);
        }
        try {
            Class<?> found = ClassLoaderManager.findClass(name);
            System.out.println("class:      " + found.getName());
            System.out.println("loader:     " + found.getClassLoader());
            System.out.println("reloadable: " + ClassLoaderManager.isReloadable(found));
        } catch (ClassNotFoundException e) {
            System.out.println("not found: " + e.getMessage());
            // Exit code 1 for a missing class, 2 for bad usage.
            System.exit(1);
        }
    }
}
