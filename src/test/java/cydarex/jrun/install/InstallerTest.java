/*
 * Tests the installer's tools (AddUser, the two port setters, GetControlPort, JvmAdvisor and
 * OnlineRegistration) against files in a temporary folder, checking the files and the install.log
 * that each run leaves behind. Tools are called through main or scan in this JVM, except where a
 * run must end with System.exit or be limited by the shell; those go through ChildJvm. ChildJvm
 * keeps its ulimit and output in static fields, so a test that sets the limit must clear it before
 * any other run.
 */
package cydarex.jrun.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's tools: AddUser, the port setters, GetControlPort,
 * JvmAdvisor and OnlineRegistration.
 */
public class InstallerTest {

    /**
     * JUnit gives each test a new, empty folder and deletes it afterwards, so the files and
     * install.log of one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaces the whole file in the platform's default charset and returns it, so a call can wrap
     * folder.newFile.
     */
    static File write(File file, String text) throws Exception {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    static String read(File file) throws Exception {
        StringBuffer text = new StringBuffer();
        FileReader in = new FileReader(file);
        int c;
        while ((c = in.read()) != -1) {
            text.append((char) c);
        }
        in.close();
        return text.toString();
    }

    /** A port held by a listener on 127.0.0.1 whose next port is a valid one. */
    static ServerSocket holdPort() throws Exception {
        ServerSocket held;
        // Port 0 lets the system pick a free port; 65535 is refused because scanSkipsAHeldPort
        // needs the port after the held one.
        while ((held = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))).getLocalPort() == 65535) {
            held.close();
        }
        return held;
    }

    @Test
    public void addUserStoresTheCryptHashAndPermission() throws Exception {
        // The comment, blank and "!" lines show that AddUser keeps the file's own lines and adds
        // its two keys at the end.
        File file = write(folder.newFile("pass.properties"), "# Users\nuser.name=root\n\n! a note\nother=x\n");
        AddUser.main(new String[] { file.getPath(), "admin", "secret" });
        assertEquals("# Users\nuser.name=root\n\n! a note\nother=x\n"
                     + "password.login.admin=adF1BEU7zm2Iw\npermission.login.admin=*\n", read(file));
        // Each expected hash starts with the first two letters of the user name, the salt, so a
        // fixed name and password always give the same text; the dash checks that the name is kept
        // as given in the key.
        write(file, "");
        AddUser.main(new String[] { file.getPath(), "mary-ann", "secret" });
        assertEquals("password.login.mary-ann=mai1oZeIpOJQs\npermission.login.mary-ann=*\n", read(file));
    }

    @Test
    public void portSettersSetTheirKeyAndLogSuccess() throws Exception {
        File file = write(folder.newFile("local.properties"),
                          "# Ports\ncontrol.endpoint.main.port=53000\nweb.endpoint.main.port=8100\n");
        // The tools are expected to write install.log next to the properties file they change,
        // which here is the folder's root.
        File log = new File(folder.getRoot(), "install.log");
        SetControlPort.main(new String[] { file.getPath(), "53001" });
        assertEquals("success", read(log));
        SetJwsPort.main(new String[] { file.getPath(), "8200" });
        assertEquals("success", read(log));
        // Each setter changes only its own key, keeping the comment line and the key order.
        assertEquals("# Ports\ncontrol.endpoint.main.port=53001\nweb.endpoint.main.port=8200\n", read(file));
    }

    @Test
    public void portSettersLogAMissingFile() throws Exception {
        String missing = new File(folder.getRoot(), "missing.properties").getPath();
        File log = new File(folder.getRoot(), "install.log");
        SetControlPort.main(new String[] { missing, "53001" });
        // Only the start is checked, since the rest is the message of the failure.
        assertTrue(read(log).startsWith("Error setting Control port number: "));
        SetJwsPort.main(new String[] { missing, "8200" });
        assertTrue(read(log).startsWith("Error setting JWS port number: "));
    }

    @Test
    public void aFailedWriteIsReported() throws Exception {
        // A limit on the size of files stands for a full disk, so storing the file fails.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 50; i++) {
            text.append("key" + i + "=a value that makes the file longer\n");
        }
        File file = new File(folder.getRoot(), "local.properties");
        String[] none = new String[0];
        // The limit applies only to the shell and the JVM it execs, so the tools run in a child
        // JVM while this one still writes the file freely.
        ChildJvm.ulimit = "-f 2";
        try {
            // The full file is written again before each tool, so every run starts from the same
            // contents.
            write(file, text.toString());
            ChildJvm.run(none, "cydarex.jrun.install.AddUser", new String[] { file.getPath(), "admin", "secret" });
            assertTrue(ChildJvm.output.startsWith("Error adding user: "));
            write(file, text.toString());
            ChildJvm.run(none, "cydarex.jrun.install.SetControlPort", new String[] { file.getPath(), "53001" });
            assertTrue(read(new File(folder.getRoot(), "install.log")).startsWith("Error setting Control port number: "));
            write(file, text.toString());
            ChildJvm.run(none, "cydarex.jrun.install.SetJwsPort", new String[] { file.getPath(), "8300" });
            assertTrue(read(new File(folder.getRoot(), "install.log")).startsWith("Error setting JWS port number: "));
        } finally {
            // Cleared here so that no later child run gets the file-size limit.
            ChildJvm.ulimit = null;
        }
    }

    @Test
    public void scanSkipsAHeldPort() throws Exception {
        ServerSocket held = holdPort();
        int port = held.getLocalPort();
        File out = new File(folder.getRoot(), "port.txt");
        try {
            String next = String.valueOf(port + 1);
            // The held port is passed first and the next one second; scan must pass over the held
            // port, return the next and write it to the file.
            assertEquals(next, GetControlPort.scan(new String[] { String.valueOf(port), next, out.getPath() }));
            assertEquals(next, read(out));
        } finally {
            held.close();
        }
        // No arguments, or ones that are not numbers, give "-1".
        assertEquals("-1", GetControlPort.scan(new String[0]));
        assertEquals("-1", GetControlPort.scan(new String[] { "low", "high" }));
    }

    @Test
    public void jvmAdvisorReportsOnTheRunningJvm() throws Exception {
        String vendor = System.getProperty("java.vendor");
        String version = System.getProperty("java.version");
        // Spaces become underscores so the platform fits into the bundle's keys, such as
        // JDK.ARCH-OS.count.
        String platform = System.getProperty("os.arch").replace(' ', '_') + "-"
            + System.getProperty("os.name").replace(' ', '_');
        File report = new File(folder.getRoot(), "report.txt");
        JvmAdvisor.main(new String[] { report.getPath() });
        String text = read(report);
        assertTrue(text.indexOf("You are using the " + version + " JVM from " + vendor) != -1);

        // What the data recommends for this platform decides which report is right.
        ResourceBundle data = ResourceBundle.getBundle("cydarex.jrun.install.jvmlist");
        String listed = "";
        StringTokenizer jdks = new StringTokenizer(data.getString("jdk"), ",");
        while (jdks.hasMoreTokens()) {
            String prefix = jdks.nextToken() + "." + platform + ".";
            // A platform without a count key counts as having no recommended JVMs.
            int count = data.containsKey(prefix + "count") ? Integer.parseInt(data.getString(prefix + "count")) : 0;
            for (int i = 0; i < count; i++) {
                listed += data.getString(prefix + "vendor-version." + i) + "\n";
            }
        }
        // The trailing line break keeps a version from matching a longer listed one: "1.2" does
        // not match "1.2.1\n".
        if (listed.indexOf(vendor + "-" + version + "\n") != -1) {
            assertTrue(text.indexOf("You are using one of our recommended JVMs.") != -1);
        } else {
            assertTrue(text.indexOf("Here is a list of recommended JVMs.") != -1);
            StringTokenizer entries = new StringTokenizer(listed, "\n");
            while (entries.hasMoreTokens()) {
                String entry = entries.nextToken();
                // An entry such as "Acme-1.2" splits at its first dash into vendor "Acme" and
                // version "1.2".
                int dash = entry.indexOf('-');
                assertTrue(text.indexOf("JDK Vendor  : " + entry.substring(0, dash)
                                        + "\nJDK Version : " + entry.substring(dash + 1)) != -1);
            }
        }
    }

    @Test
    public void onlineRegistrationSendsItsRequestLine() throws Exception {
        // The child reads its host names from stubs/hosts; the test relies on that file sending
        // the registration's host to 127.0.0.1.
        String[] hosts = { "-Djdk.net.hosts.file=stubs/hosts" };
        String[] args = { "Jane Doe", "jane@example.com", "yes", "no" };
        String registration = "cydarex.jrun.install.OnlineRegistration";
        ServerSocket listener = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        try {
            // The child exits before accept is called; its connection waits in the listener's
            // backlog of 50, so accept still gets it.
            assertEquals(0, ChildJvm.run(hosts, registration, args));
            Socket request = listener.accept();
            String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
            request.close();
            // The name's space becomes "+" and the "@" becomes "%40", as form encoding does.
            assertEquals("GET /products/jrun/newsletter.jsp?name=Jane+Doe&email=jane%40example.com"
                         + "&newsletter=yes&updates=no HTTP/1.0", line);
        } finally {
            listener.close();
        }
        // With the listener closed the connection is refused, and the tool must then exit with 1.
        assertEquals(1, ChildJvm.run(hosts, registration, args));
    }
}
