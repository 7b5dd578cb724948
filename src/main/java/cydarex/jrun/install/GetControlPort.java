package cydarex.jrun.install;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A helper class that will attempt to scan TCP/IP ports in a range of numbers
 * to see if they are open (i.e., not in use).
 */
public class GetControlPort {
		/**
		 * Main method.
		 */
        public static void main(String[] args) {
            System.out.print(scan(args));
        }
        /**
         * Scans a range of numbers to find an open port for listening.
         */
        public static String scan(String[] args) {
        		
            try {
                if (args.length < 1 || args.length > 3) {
                    System.err.println(
                        "Usage: java cydarex.jrun.install.GetControlPort <min> <max> [output file]");
                    // "-1" is the failure marker that callers, including PropertyScript's port
                    // command, write out as the port.
                    return "-1";
                }

                int min = Integer.parseInt(args[0]);
                int max = Integer.parseInt(args[1]);
                boolean free = true;
                int port = min;
                // if every port is taken, the last one tried is reported
                for (int next = min; next <= max; next++) {
                    // A connect that succeeds means the port is in use, so the scan goes on; the
                    // first refused connect marks a free port and stops it.
                    if (free == false)
                        break;
                    port = next;
                    Socket s = null;
                    try {
                        s = new Socket("127.0.0.1", port);
                        free = true;
                    } catch (Exception e) {
                        free = false;
                        break;
                    } finally {
                        try {
                            // When the connect fails, s stays null and close throws, which the
                            // empty catch absorbs.
                            s.close();
                        } catch (Exception inner) {
                        }
                    }
                }

                // An optional third argument also writes the chosen port to a file.
                if (args.length == 3) {
                    PrintWriter writer = new PrintWriter(new FileWriter(args[2]));
                    writer.print(String.valueOf(port));
                    writer.flush();
                    writer.close();
                }
                return String.valueOf(port);
            } catch (Exception e) {
                System.err.println(
                    "Error getting control port number: " + e.getMessage());

            }
            return "-1";
        }
}
