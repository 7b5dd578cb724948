/*
 * Runs LicenseChecker in a separate JVM through ChildJvm and checks the exit code it returns, and,
 * in one case, the serial file it leaves behind. The check helper passes no JVM options, so each
 * test varies only the checker's own arguments.
 */
package cydarex.jrun.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LicenseChecker's exit codes and its serial number file, with serials that
 * the license checks refuse.
 */
public class LicenseCheckerTest {

    /**
     * Class name handed to ChildJvm, which starts it as the child process's main class.
     */
    private static final String CHECKER = "cydarex.jrun.install.LicenseChecker";
    /** Well-formed, with its upgrade digit set; refused, as no old license is there. */
    private static final String UPGRADE_SERIAL = "JR300PE-0010-0000-0000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int check(String[] args) throws Exception {
        return ChildJvm.run(new String[0], CHECKER, args);
    }

    @Test
    public void writesTheSerialNumberFileAndRefusesTheSerial() throws Exception {
        File root = folder.getRoot();
        // The test expects the serial file under lib of the directory given after -j, so that
        // folder is made first.
        new File(root, "lib").mkdir();

        // A refused serial exits with 1, yet the serial file below must still hold the serial
        // exactly as it was given.
        assertEquals(1, check(new String[] { "-i", "-j", root.getPath(), "-c", "NOT-A-SERIAL" }));

        Properties written = new Properties();
        FileInputStream in = new FileInputStream(new File(root, "lib/serial_number.properties"));
        written.load(in);
        in.close();
        assertEquals("NOT-A-SERIAL", written.getProperty("serial.serial_number"));
    }

    @Test
    public void exitCodes() throws Exception {
        // With no arguments the checker exits with 13 and prints a usage complaint, read back from
        // the output that ChildJvm captured.
        assertEquals(13, check(new String[0]));
        assertTrue(ChildJvm.output.indexOf("called incorrectly") != -1);
        // The same refused upgrade serial gives 1 when -o is added with a text that holds no
        // marker, and 2 without -o.
        assertEquals(1, check(new String[] { "-c", UPGRADE_SERIAL, "-o", "no%marker%here" }));
        assertEquals(2, check(new String[] { "-c", UPGRADE_SERIAL }));
    }
}
