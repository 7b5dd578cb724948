/*
 * Builds license properties from command-line options, creates a License through LicenseManager,
 * optionally writes the properties to lib/serial_number.properties under the JRun root, and
 * reports the outcome as the process exit code. -c gives the required serial number, -o customer
 * info, -j a root directory that overrides the jrun.rootdir system property, and -i asks for the
 * file. Exit codes: 0 valid, 1 invalid or unrecognized customer info, 2 upgrade without customer
 * info, 13 no serial number.
 */
package cydarex.jrun.install;

import cydarex.jrun.License;
import cydarex.jrun.license.JRun30License;
import cydarex.jrun.license.LicenseManager;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A class that provides the functionality for the LicenseChecker utility.
 */
public class LicenseChecker {

    /**
     * The main method of the LicenseChecker application.
     */
    public static void main(String[] args) throws IOException {
        Getopt g = new Getopt("LicenseChecker", args, "ic:o:j:");
        
        boolean writePropFile = false;
        String serialNumber = null;
        String customerInfo = null;
        String rootDir = System.getProperty("jrun.rootdir");
        
        int opt;
        while ((opt = g.getopt()) != -1) {
			switch (opt) {
				case 'i':
				    writePropFile = true;
					break;
				case 'c':
				    serialNumber = g.getOptarg();
				    break;
			    case 'o':
			        customerInfo = g.getOptarg();
			        break;
				case 'j':
				    rootDir = g.getOptarg();
				    break;
				default:
				    break;
			}
        }

		if (serialNumber == null)
		{
		    System.err.println("LicenseChecker called incorrectly");
		    System.exit(13);
		}

		String jsmLicense = null;
		
		Properties props = new Properties();
        props.put("serial.serial_number", serialNumber );
        
		if (customerInfo != null)
		{
		    // Every % becomes a space first. The prefix or substring then selects the property key
		    // that holds the customer info, and any other text exits with code 1 before a license
		    // is built.
		    customerInfo = customerInfo.replace( '%', ' ' );
		    if (customerInfo.startsWith("JR23"))
		        jsmLicense = "license";
		    else if (customerInfo.indexOf("JSM.5") != -1)
		        jsmLicense = "JSM.5";
		    else if (customerInfo.indexOf("JSM.UL") != -1)
		        jsmLicense = "JSM.UL";
		    else
		        System.exit(1);
		    props.put(jsmLicense, customerInfo);
		}

        // The install time is put into props before create, so the license is built with it.
        JRun30License.setInstallDate(props, System.currentTimeMillis());
        License l = LicenseManager.create(props);
        
        if (l.isUpgrade() && customerInfo == null)
            System.exit(2);
        
		/*
		 * with the -i option, the serial number properties file is
		 * written to the lib directory
		 */
		if (writePropFile == true)
		{
		    // Licenses with a null expiration date have the serial.installtime entry removed
		    // before the file is written.
		    if (l.getExpirationDate() == null)
		    {
			props.remove("serial.installtime");
		    }
		    FileOutputStream out = null;
		    try
		    {			
				String fileName = rootDir + File.separator + "lib" + File.separator +
				    "serial_number.properties";
				out = new FileOutputStream(fileName);
				props.save(out, null);

		    }
		    finally
		    {
				if (out != null)
				{
				    out.close();
				}
		    }
		}

		if (!l.isValid())
		    System.exit(1);
		else
		    System.exit(0);
    }
}
