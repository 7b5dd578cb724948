/*
 * Checks PropertyScript by writing a script to a temporary file, running it against a properties
 * file, and reading that file back both as raw text and through Properties. runScript captures
 * System.err while the script runs, so a clean run must report nothing and the error tests can
 * compare the exact messages. One script uses every command once, and each assertion checks the
 * effect of one command.
 */
package cydarex.jrun.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.license.JRun30License;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PropertyScript's commands, checked in the file that it stores, and its
 * error reports.
 */
public class PropertyScriptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs a script with no property file given and returns what it reported. */
    private String runScript(String script) throws Exception {
        // InstallerTest.write puts the script text into the new temporary file and returns that
        // file.
        File file = InstallerTest.write(folder.newFile(), script);
        PrintStream stderr = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in the finally block, so even a failing
        // script leaves the real stream in place.
        System.setErr(new PrintStream(reported));
        try {
            PropertyScript.executeScript(file.getPath(), null);
        } finally {
            System.setErr(stderr);
        }
        // The script's temporary path becomes SCRIPT, so the expected messages do not depend on
        // where the folder was made.
        return reported.toString().replace(file.getPath(), "SCRIPT");
    }

    @Test
    public void everyCommandEditsTheStoredFile() throws Exception {
        File file = InstallerTest.write(folder.newFile("local.properties"),
            "old.key=1\nhttp.port=8100\nservlet.invoker=on\nwebapp.root=/\npath=/opt\n"
            + "services={servlet.services}\nlist=a,b,c\njvm.options=-Xms64m\ncleared=full\nejb.pool=5\n");
        // Holding this port open makes the port command skip it, so it must store the next
        // candidate, port + 1, as checked below.
        ServerSocket held = InstallerTest.holdPort();
        int port = held.getLocalPort();
        String reported;
        try {
            reported = runScript("# every command\n"
                + "file " + file.getPath() + "\n"
                + "replace http.port 8200\n"
                + "add extra.key some value\n"
                + "adduser admin secret\n"
                + "comment http.port Port of the web server\n"
                + "delete old.key\n"
                + "time serial.installtime\n"
                + "unplug servlet\n"
                + "clear cleared\n"
                + "append path /lib\n"
                + "ejb_append services ,{ejb.services},x\n"
                + "append_space jvm.options -Xmx256m\n"
                + "token_remove list b\n"
                + "port control.port " + port + "," + (port + 1) + "\n"
                + "add multi first\\\nsecond\n");
        } finally {
            // The port is held only while the script runs, then freed even if the script throws.
            held.close();
        }
        assertEquals("", reported);

        String text = InstallerTest.read(file);
        // The raw text shows the comment written just above http.port, and path right after it
        // once old.key is deleted and the two keys dropped by unplug are gone.
        assertTrue(text.startsWith("# Port of the web server\nhttp.port=8200\npath=/opt/lib\n"));
        Properties stored = new Properties();
        FileReader in = new FileReader(file);
        stored.load(in);
        in.close();
        assertEquals("some value", stored.getProperty("extra.key"));
        // adduser stores an encoded form of the password rather than "secret" itself, and grants
        // the permission "*".
        assertEquals("adF1BEU7zm2Iw", stored.getProperty("password.login.admin"));
        assertEquals("*", stored.getProperty("permission.login.admin"));
        assertNull(stored.getProperty("old.key"));
        // The time command stores a value that JRun30License.getInstallDate reads back as a moment
        // less than a minute before this check.
        long age = System.currentTimeMillis() - JRun30License.getInstallDate(stored).getTime();
        assertTrue(age >= 0 && age < 60000);
        assertNull(stored.getProperty("servlet.invoker"));
        assertNull(stored.getProperty("webapp.root"));
        assertEquals("5", stored.getProperty("ejb.pool"));
        assertEquals("", stored.getProperty("cleared"));
        // After ejb_append the given text sits in front of the old value and drops its leading
        // comma, so ",{ejb.services},x" on "{servlet.services}" gives
        // "{ejb.services},x,{servlet.services}".
        assertEquals("{ejb.services},x,{servlet.services}", stored.getProperty("services"));
        assertEquals("-Xms64m -Xmx256m", stored.getProperty("jvm.options"));
        assertEquals("a,c", stored.getProperty("list"));
        assertEquals(String.valueOf(port + 1), stored.getProperty("control.port"));
        // A script line that ends in a backslash continues on the next line, and the two parts are
        // stored joined by a newline.
        assertEquals("first\nsecond", stored.getProperty("multi"));
    }

    @Test
    public void errorsNameTheScriptAndLine() throws Exception {
        File file = folder.newFile("local.properties");
        // Errors name the script and the line number, counting from 1, and an unknown command is
        // reported only after a valid file line.
        assertEquals("\"SCRIPT\", line 2: unknown command: frobnicate",
                     runScript("file " + file.getPath() + "\nfrobnicate a b\n").trim());
        assertEquals("\"SCRIPT\", line 1: \"file\" must be first command in script.",
                     runScript("replace a b\n").trim());
    }
}
