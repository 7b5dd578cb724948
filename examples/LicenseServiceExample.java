/*
 * Stands in for the server's start of LicenseService: the server that loads
 * services is not part of this project. Run from the project's root, after
 * the build:
 *
 *   java -cp "target/classes:target/lib/*" examples/LicenseServiceExample.java [license file]
 */
import cydarex.jrun.License;
import cydarex.jrun.license.LicenseService;
import cydarex.jrun.util.HashtableNS;

import java.util.Properties;

public class LicenseServiceExample {

    /**
     * Starts the service with the license file given, if any, and prints the
     * License that it registered.
     */
    public static void main(String[] args) throws Exception {
        // Only "licensefile" is passed. With no argument the service starts with empty init
        // parameters.
        Properties initParameters = new Properties();
        if (args.length > 0) {
            initParameters.put("licensefile", args[0]);
        }
        // The service binds itself under its own class name, so the lookup below must use
        // LicenseService's name.
        HashtableNS services = new HashtableNS();
        LicenseService service = new LicenseService();
        service.init(initParameters, services);

        // The cast holds only if the object bound under that name is a License.
        License license = (License) services.resolveName(LicenseService.class.getName());
        System.out.println("Edition: " + license.getEdition());
        System.out.println("Valid: " + license.isValid());
        System.out.println("Maximum concurrency: " + license.getMaxConcurrency());
    }
}
