/*
 * Registers a user by sending one HTTP/1.0 GET over a raw socket to port 80, with name and email
 * URL-encoded and the newsletter and updates arguments passed unchanged. Arguments are name,
 * email, newsletter, updates and an optional install root; with fewer than four, the array
 * indexing throws.
 */
package cydarex.jrun.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * A class that provides the functionality for online registration.
 */
public class OnlineRegistration {

    /**
     * The main method of the online registration application.
     */
    public static void main(String[] args) throws Exception {

        String name = URLEncoder.encode(args[0]);
        String email = URLEncoder.encode(args[1]);
        String newsletter = args[2];
        String updates = args[3];
        String installRoot = "";
        if (args.length == 5) {
            installRoot = args[4];
        }
        String url =
            "GET /products/jrun/newsletter.jsp?name=" + name + "&email=" +
            email + "&newsletter=" + newsletter + "&updates=" + updates +
            " HTTP/1.0\r\n\r\n";
        Socket s = null;
        try {
            s = new Socket("syndication.vendor.example", 80);
            s.getOutputStream().write(url.getBytes("ISO-8859-1"));
        } catch (IOException e) {
            // On a connect or write failure with a backslash file separator, it writes a one-space
            // marker file lib/registration_failed under the install root. With any other
            // separator, the process exits with code 1.
            if (File.separatorChar == '\\') {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(installRoot + File.separatorChar + "lib" +
                            File.separatorChar + "registration_failed");
                    out.write(' ');
                } finally {
                    try {
                        if (out != null)
                            out.close();
                    } catch (Exception ignore) {
                    }
                }
            } else
                System.exit(1);
        } finally {
            if (s != null)
                s.close();
        }
    }
}
