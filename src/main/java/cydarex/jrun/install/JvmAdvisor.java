/*
 * Prints a report on the running JVM: the introduction, the vendor and version read from system
 * properties at class load, and then either a match notice or a list of recommended JVMs for this
 * platform. matchJvm and listRecommendation walk the same layout in the jvmlist bundle: the
 * comma-separated "jdk" and "platform-os" lists are crossed, and each pair's count key says how
 * many indexed vendor-version, comment and url entries exist. bundle and out are shared static
 * state, and main must set them before recommend runs.
 */
package cydarex.jrun.install;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * A class that provides the functionality for the JVMAdvisor.
 */
public class JvmAdvisor {
    private static String javaVendor = System.getProperty("java.vendor");
    private static String javaVersion = System.getProperty("java.version");

    private static String osName = System.getProperty("os.name");
    private static String osVersion = System.getProperty("os.version");
    private static String osArch = System.getProperty("os.arch");

    private static String javaClassVersion =
        System.getProperty("java.class.version");
    private static String javaVendorURL = System.getProperty("java.vendor.url");

    /**
     * Stays null until main loads it; listRecommendation and matchJvm both call getString on it,
     * so they cannot run before main's getBundle call.
     */
    private static ResourceBundle bundle = null;
    /**
     * main replaces this with a file writer when given an argument; whichever writer is current
     * gets flushed and closed at the end of main.
     */
    private static PrintWriter out = new PrintWriter(System.out);

    private static void listRecommendation() {

        String platformOs = bundle.getString("platform-os");
        String jvms = bundle.getString("jdk");

        StringTokenizer st1 = new StringTokenizer(jvms, ",");
        while (st1.hasMoreTokens()) {
            String jdk = st1.nextToken();

            StringTokenizer st2 = new StringTokenizer(platformOs, ",");
            while (st2.hasMoreTokens()) {
                String osIter = st2.nextToken();

                int number = 0;
                // A missing or non-numeric count key makes getString or parseInt throw; the catch
                // turns that into zero, so that jdk/platform pair is skipped.
                try {
                    number = Integer.parseInt(bundle.getString(jdk + "." +
                                osIter + ".count"));
                } catch (Exception e) {
                    number = 0;
                }

                for (int i = 0; i < number; ++i) {
                    String vendorVersion =
                        bundle.getString(jdk + "." + osIter + ".vendor-version." +
                                         i);
                    // Entries are split at the first hyphen, so "X-1.3.1" gives vendor "X" and
                    // version "1.3.1". An entry with no hyphen makes indexOf return -1, and
                    // substring then throws, which nothing in this method catches.
                    String vendor =
                        vendorVersion.substring(0, vendorVersion.indexOf("-"));
                    String version =
                        vendorVersion.substring(vendorVersion.indexOf("-") + 1);
                    String comments = jdk + "." + osIter + ".comment." + i;
                    String url = jdk + "." + osIter + ".url." + i;
                    comments = bundle.getString(comments);
                    url = bundle.getString(url);
                    // Built in the same form as the platform-os keys: spaces become underscores,
                    // so arch x86 and OS "Some OS" give "x86-Some_OS". Only entries listed under
                    // that exact key are printed.
                    String platform =
                        osArch.replace(' ', '_') + "-" + osName.replace(' ', '_');
                    if (osIter.equals(platform)) {
                        out.println("JDK Vendor  : " + vendor);
                        out.println("JDK Version : " + version);
                        out.println("Comment     : " + comments);
                        out.println("Vendor URL  : " + url);
                        out.println();
                    }
                }
            }
        }
    }

    /**
     * The main method of the JVMAdvisor application.
     */
    public static void main(String[] args) throws Exception {
        // At most one argument, the output file name, is accepted.
        if (args.length > 1) {
            System.err.println(
                "Usage: java cydarex.jrun.install.JvmAdvisor [output file]");
            return;
        }
        if (args.length == 1)
            out = new PrintWriter(new FileWriter(args[0]));
        bundle = ResourceBundle.getBundle("cydarex.jrun.install.jvmlist");
        out.println("JRun Java Virtual Machine Advisor");
        out.println("");
        out.println(
            "JRun, like every Java application, is very dependent on the reliability");
        out.println(
            "and features available on the Java Virtual Machine (JVM) that it is executing");
        out.println(
            "within. To get the best possible performance from JRun, please ensure that");
        out.println(
            "you are using the latest production-quality JVM available for your hardware.");
        out.println("");
        out.println("You are using the " + javaVersion + " JVM from " +
                    javaVendor);
        out.println("");
        // Prints either the match notice or the fallback list, so the closing text below follows
        // in both cases.
        recommend();

        out.println("");
        out.println(
            "The JRun Developer Center, http://www.vendor.example/developer/referencedesk,");
        out.println(
            "contains up-to-date information on the JVMs available for many popular hardware");
        out.println("platform.");
        out.flush();
        out.close();
    }

    /**
     * Returns true, after printing a notice, only when an entry's vendor and version equal
     * java.vendor and java.version exactly and its platform key equals this machine's arch-OS
     * string. Exceptions from missing keys are caught per entry, so one bad entry does not end the
     * search.
     */
    private static boolean matchJvm() {
        String platformOs = bundle.getString("platform-os");
        String jvms = bundle.getString("jdk");

        StringTokenizer st1 = new StringTokenizer(jvms, ",");
        while (st1.hasMoreTokens()) {
            String jdk = st1.nextToken();

            StringTokenizer st2 = new StringTokenizer(platformOs, ",");
            while (st2.hasMoreTokens()) {
                String osIter = st2.nextToken();

                int number = 0;
                try {
                    number = Integer.parseInt(bundle.getString(jdk + "." +
                                osIter + ".count"));
                } catch (Exception e) {
                    number = 0;
                }

                for (int i = 0; i < number; ++i) {
                    try {
                        String vendorVersion =
                            bundle.getString(jdk + "." + osIter +
                                             ".vendor-version." + i);
                        String vendor =
                            vendorVersion.substring(0, vendorVersion.indexOf("-"));
                        String version =
                            vendorVersion.substring(vendorVersion.indexOf("-") +
                                                    1);
                        String comments = jdk + "." + osIter + ".comment." + i;
                        // A missing comment key throws here, so an entry that lacks a comment can
                        // never match.
                        bundle.getString(comments);
                        if (javaVendor.equals(vendor) && javaVersion.equals(version)) {
                            String platform = osArch.replace(' ', '_') + "-" +
                                    osName.replace(' ', '_');
                            if (osIter.equals(platform)) {
                                out.println(
                                    "You are using one of our recommended JVMs.");
                                return true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * The fallback text and full platform list appear only when matchJvm found no match.
     */
    private static void recommend() {
        if (!matchJvm()) {
            out.println(
                "No information is available for this JVM.  Please refer");
            out.println("to your JVM vendor for any further information.");
            out.println("");
            out.println("Here is a list of recommended JVMs.");
            out.println();
            listRecommendation();
        }
    }
}
