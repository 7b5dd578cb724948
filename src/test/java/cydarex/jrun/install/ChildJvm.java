package cydarex.jrun.install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs a program's main in a JVM of its own, for programs that end with
 * System.exit.
 */
class ChildJvm {

    /** What the last run printed on standard output and standard error. */
    static String output;

    /** Options of the shell's ulimit for the next runs, or null for none. */
    static String ulimit;

    /**
     * Runs <b>mainClass</b> with the JVM options and arguments given, on
     * this JVM's class path, and returns its exit code.
     */
    static int run(String[] jvmOptions, String mainClass, String[] args) throws Exception {
        Vector command = new Vector();
        // The script sets the limit, then execs java with "$@". The second "sh" becomes $0, so
        // java and its arguments are $1 onward. Because of exec, the exit code is java's own.
        if (ulimit != null) {
            command.addElement("sh");
            command.addElement("-c");
            command.addElement("ulimit " + ulimit + " && exec \"$@\"");
            command.addElement("sh");
        }
        // Same java and class path as this JVM, so the child sees the same classes.
        command.addElement(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addElement("-cp");
        command.addElement(System.getProperty("java.class.path"));
        for (int i = 0; i < jvmOptions.length; i++) {
            command.addElement(jvmOptions[i]);
        }
        command.addElement(mainClass);
        for (int i = 0; i < args.length; i++) {
            command.addElement(args[i]);
        }
        String[] line = new String[command.size()];
        command.copyInto(line);
        // Merges standard error into standard output, so one stream holds everything. Reading it
        // to the end before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        output = out.toString();
        return process.waitFor();
    }
}
