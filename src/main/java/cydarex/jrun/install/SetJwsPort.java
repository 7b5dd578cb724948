/*
 * Command-line installer step that sets the web.endpoint.main.port entry in the properties file
 * named by the first argument to the second argument, stored as given without any numeric check.
 * It records "success" or the error message in install.log in that file's directory and repeats it
 * on the console. The file is read completely and its reader closed before the same path is
 * reopened for writing.
 */
package cydarex.jrun.install;

import cydarex.jrun.util.OrderedProperties;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * This program changes the JWS port number in a local.properties file. The
 * outcome is written to install.log next to that file.
 */
public class SetJwsPort {


    /**
     * Any exception inside the try block is caught below and reported rather than thrown.
     */
    public static void main(String args[]) throws Exception {
        InputStreamReader fr = null;
        OutputStreamWriter fw = null;
        OrderedProperties props = null;
        PrintWriter pw = null;
        try {
            if (args.length != 2) {
                System.err.println("Usage: java cydarex.jrun.install.SetJwsPort <full path to local.properties>" + " <port number>");
                return;
            }

            // install.log goes in the parent directory; with a bare file name getParent() is null,
            // and File(null, child) resolves against the working directory.
            File theFile = new File(args[0]);
            pw = new PrintWriter(new FileWriter(new File(theFile.getParent(), "install.log")));

            fr = new FileReader(args[0]);
            props = new OrderedProperties();
            props.load(fr);
            // The reader must be closed before FileWriter reopens and truncates the same path.
            fr.close();
            props.putProperty("web.endpoint.main.port", args[1]);
            fw = new FileWriter(args[0]);
            props.store(new PrintWriter(fw));
            fw.close();

            pw.print("success");
            pw.flush();
            pw.close();
            System.out.print("success");
        } catch (Exception ex) {
            // Only the reader is closed here.
            try {
                if (fr != null)
                    fr.close();
            } catch (Exception e) {}
            if (pw != null) {
                pw.println("Error setting JWS port number: " + ex.getMessage());
                pw.flush();
                try {
                    pw.close();
                } catch (Exception e) {}
            }
            // The console gets the same message as the log, so the installer sees the error even
            // when install.log could not be created.
            System.err.println("Error setting JWS port number: " + ex.getMessage());
        }
    }
}
