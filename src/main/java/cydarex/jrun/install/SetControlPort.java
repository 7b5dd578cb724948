package cydarex.jrun.install;

import cydarex.jrun.util.OrderedProperties;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * This program changes the control port number in a local.properties file.
 * The outcome is written to install.log next to that file.
 */
public class SetControlPort {


    /**
     * Changes the port number in the file specified by the first command-line
     * parameter to the port number in the second command-line parameter.
     */
    public static void main(String args[]) {
        InputStreamReader fr = null;
        OutputStreamWriter fw = null;
        OrderedProperties props = null;
        PrintWriter pw = null;
        try {
            if (args.length != 2) {
                System.err.println("Usage: java cydarex.jrun.install.SetControlPort <full path to local.properties>" + " <port number>");
                return;
            }

            File theFile = new File(args[0]);
            // getParent() is null for a bare file name, and File(null, "install.log") then
            // resolves against the current directory.
            pw = new PrintWriter(new FileWriter(new File(theFile.getParent(), "install.log")));

            // The file is read and closed completely before it is reopened, because opening a
            // FileWriter truncates args[0].
            fr = new FileReader(args[0]);
            props = new OrderedProperties();
            props.load(fr);
            fr.close();
            props.putProperty("control.endpoint.main.port", args[1]);
            fw = new FileWriter(args[0]);
            props.store(new PrintWriter(fw));
            fw.close();

            // "success" goes to the log and stdout with no newline, so a caller reading either
            // sees exactly that word.
            pw.print("success");
            pw.flush();
            pw.close();
            System.out.print("success");
        } catch (Exception ex) {
            try {
                if (fr != null)
                    fr.close();
            } catch (Exception e) {}
            // pw is null when install.log itself could not be opened, and then the error reaches
            // only stderr.
            if (pw != null) {
                pw.println("Error setting Control port number: " + ex.getMessage());
                pw.flush();
                // A failure while closing the log is swallowed so the stderr message below is
                // still printed.
                try {
                    pw.close();
                } catch (Exception e) {}
            }
            System.err.println("Error setting Control port number: " + ex.getMessage());
        }
    }
}
