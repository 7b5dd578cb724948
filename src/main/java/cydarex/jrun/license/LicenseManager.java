package cydarex.jrun.license;

import cydarex.jrun.License;

import java.util.Properties;

/**
 * Creates the License that a set of license properties describes.
 */
public class LicenseManager {

    /**
     * Returns a JRun 3.0 license for a serial number, else a JRun 2.33
     * license for a <code>license</code> key, else a live license for a
     * <code>JSM.UL</code> or <code>JSM.5</code> key, else the free license.
     * @param props the license properties
     */
    public static License create(Properties props) {
        // The order decides which key wins when several are set: a serial number beats a license
        // key, which beats either live key.
        if (props.getProperty(JRun30License.SERIAL) != null) {
            return new JRun30License(props);
        }
        String value = props.getProperty(JRun233License.LICENSE);
        if (value != null) {
            return new JRun233License(value);
        }
        value = props.getProperty(LiveLicense.JSM_UL);
        // JSM.5 is read only when JSM.UL is absent.
        if (value == null) {
            value = props.getProperty(LiveLicense.JSM_5);
        }
        if (value != null) {
            return new LiveLicense(value);
        }
        // Reached only when none of the four keys is set.
        return new FreeLicense();
    }
}
