/*
 * Covers the licensing classes through their public entry points. LicenseManager.create is checked
 * to give a valid FreeLicense for empty properties and an invalid license for refused keys of
 * three license types. The install date is checked through its mangled stored form and through the
 * date printed by JRun30License.main. LicenseService is started with captured System.out to check
 * which License it binds in a HashtableNS and what it logs.
 */
package cydarex.jrun.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.License;
import cydarex.jrun.util.HashtableNS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LicenseManager, JRun30License's install date and LicenseService, with the
 * free license and with keys that the checks refuse.
 */
public class LicenseTest {

    /**
     * One day in milliseconds, used to turn an age in milliseconds into whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A null key gives empty properties, which is how the free license is reached.
     */
    private static License create(String key, String value) {
        Properties props = new Properties();
        if (key != null) {
            props.put(key, value);
        }
        return LicenseManager.create(props);
    }

    @Test
    public void noKeyGivesTheFreeLicense() {
        License license = create(null, null);
        assertTrue(license instanceof FreeLicense);
        assertTrue(license.isValid());
        assertEquals("Free Edition", license.getEdition());
        assertEquals(3, license.getMaxConcurrency());
    }

    @Test
    public void refusedKeysGiveInvalidLicenses() {
        // Each key has the correct form for its license type but is refused, so create still
        // returns a license, only an invalid one.
        assertFalse(create(JRun30License.SERIAL, "JR300PE-0000-0000-0000").isValid());
        assertFalse(create(JRun233License.LICENSE, "JR23PR000000000000").isValid());
        assertFalse(create(LiveLicense.JSM_UL, "Acme-991231-0-JSM.UL-2-0-1-2").isValid());
    }

    @Test
    public void installDateIsMangledAndReadBack() throws Exception {
        Properties props = new Properties();
        long time = System.currentTimeMillis();
        // The stored value is not the plain millisecond count, yet reading it back gives the same
        // Date.
        JRun30License.setInstallDate(props, time);
        assertFalse(String.valueOf(time).equals(props.getProperty(JRun30License.INSTALLDATE)));
        assertEquals(new Date(time), JRun30License.getInstallDate(props));

        props.put(JRun30License.INSTALLDATE, "not a time");
        // A stored value that cannot be read back gives null rather than an exception.
        assertNull(JRun30License.getInstallDate(props));

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // main with "30" prints one key=value line whose value is an install date 30 days in
            // the past.
            JRun30License.main(new String[] { "30" });
        } finally {
            System.setOut(stdout);
        }
        String line = printed.toString().trim();
        assertTrue(line.startsWith(JRun30License.INSTALLDATE + "="));
        props.put(JRun30License.INSTALLDATE, line.substring(line.indexOf('=') + 1));
        long daysBack = (System.currentTimeMillis() - JRun30License.getInstallDate(props).getTime()) / DAY;
        // Whole days are counted by integer division, so the checked range also accepts 29.
        assertTrue(daysBack >= 29 && daysBack <= 30);
    }

    /**
     * Starts a LicenseService as the server does and returns what it logged;
     * the License it registered is bound in <b>services</b>.
     */
    private static String startService(String licenseFile, HashtableNS services) throws Exception {
        Properties initParameters = new Properties();
        if (licenseFile != null) {
            initParameters.put("licensefile", licenseFile);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setOut(new PrintStream(logged));
        try {
            // LicenseService logs to System.out during init, so output is captured only around
            // this call.
            new LicenseService().init(initParameters, services);
        } finally {
            System.setOut(stdout);
        }
        return logged.toString();
    }

    @Test
    public void serviceWithoutLicenseFileRegistersTheFreeLicense() throws Exception {
        HashtableNS services = new HashtableNS();
        String log = startService(null, services);
        // The service binds its License under the service's own class name.
        assertTrue(services.resolveName(LicenseService.class.getName()) instanceof FreeLicense);
        assertEquals("INFO: This license allows 3 concurrent sessions", log.trim());
    }

    @Test
    public void serviceWarnsOfARefusedSerial() throws Exception {
        File file = folder.newFile("license.properties");
        FileWriter out = new FileWriter(file);
        out.write("serial.serial_number=NOT-A-SERIAL\n");
        out.close();

        HashtableNS services = new HashtableNS();
        String log = startService(file.getPath(), services);
        License license = (License) services.resolveName(LicenseService.class.getName());
        assertFalse(license.isValid());
        // A refused serial still leaves a License bound, but an invalid one, and the warning names
        // the license file.
        assertTrue(log.indexOf("WARNING: The license in " + file.getPath() + " is not valid") != -1);
    }
}
