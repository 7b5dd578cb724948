/*
 * Adds an admin login to a properties file. It loads the file named by the first argument into an
 * OrderedProperties, puts a hashed password entry and a wildcard permission entry keyed by the
 * user name, and writes the whole set back over the same file. On success it prints "success" with
 * no newline on standard output; otherwise it prints any exception's message on standard error
 * instead.
 */
package cydarex.jrun.install;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.UnixCrypt;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A class that stores an admin user in the JRun
 * configuration.
 */
public class AddUser {
        /**
         * Stores a user's login name and password in pass.properties.
         * 
         */
        public static void main(String args[]) {
                try {
                        if (args.length != 3) {
                                System.err
                                                .println("Usage: java cydarex.jrun.install.AddUser "
                                                                + "<full path to pass.properties> <username> <password>");
                                return;
                        }

                        InputStreamReader fr = new FileReader(args[0]);
                        OrderedProperties props = new OrderedProperties();
                        try {
                                props.load(fr);
                        } finally {
                                fr.close();
                        }

                        // The user name is part of the key, so user admin gives
                        // password.login.admin. UnixCrypt.crypt receives the user name first and
                        // the plain password second.
                        props.putProperty("password.login." + args[1], UnixCrypt.crypt(
                                        args[1], args[2]));
                        props.putProperty("permission.login." + args[1], "*");

                        OutputStreamWriter fw = new FileWriter(args[0]);
                        props.store(new PrintWriter(fw));
                        fw.close();
                        System.out.print("success");
                } catch (Exception e) {
                        System.err
                                        .println("Error adding user: " + e.getMessage());
                }
        }
}
