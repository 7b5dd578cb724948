/*
 * Service that, on init, loads license properties from the file named by the "licensefile" init
 * parameter and turns them into a License through LicenseManager.create. A missing file or
 * parameter leaves the properties empty, and create still runs on them. It then logs warnings for
 * an invalid, expired or expiring license and an info line with the connection limit. The license
 * is registered in every case that reaches the end of init, valid or not.
 */
package cydarex.jrun.license;

import cydarex.jrun.GenericService;
import cydarex.jrun.License;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This service validates the license provided to JRun
 */

public class LicenseService extends ServletService {
  public static final int JSM_MAJOR_VERSION = 1;
  public static final int JSM_MINOR_VERSION = 0;

  private String licenseKey;

  public String getServletInfo() {
    return RB.getString(this, "LicenseService.ServletInfo");
  }

  public void init() throws Exception {
    String licensePath = getInitParameter("licensefile");

    Properties licenseAtt = new OrderedProperties();
    if (licensePath != null) {
      InputStream in = null;
      try {
        in = new FileInputStream(licensePath);
        licenseAtt.load(in);
      } catch (FileNotFoundException fn) {
      } finally {
        if (in != null) {
          try { in.close(); } catch (IOException e) {}
        }
      }
    }

    License license = LicenseManager.create(licenseAtt);

    if ((!license.isValid())) {
      // Invalid licenses are only warned about; init continues and still registers them.
      getLogger().logWarning(RB.getString(this, "LicenseService.Invalid",
                             licensePath));
    }

    // we might not have an expiration date (full license)
    Date expirationDate = license.getExpirationDate();
    // Null means the license does not expire, so no expiry message is logged.
    if (expirationDate != null) {
      DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
      String expirationDates = df.format(expirationDate);

      if (license.isExpired()) {
        getLogger().logWarning(RB.getString(this,
                                "LicenseService.Expired",
                                license.getEdition(),
                                expirationDates));
      } else {
        getLogger().logWarning(RB.getString(this,
                                "LicenseService.Expiration",
                                license.getEdition(),
                                expirationDates));
      }
    }

    int maxConcurrency = license.getMaxConcurrency();
    // A limit of 0 is reported as unlimited.
    if (maxConcurrency == 0) {
      getLogger().logInfo(RB.getString(this,
                                       "LicenseService.Unlimited",
                                       license.getEdition()));
    } else {
      getLogger().logInfo(RB.getString(this,
                                       "LicenseService.Limited",
                                       new Integer(maxConcurrency)));
    }
    
    registerService(license);
  }
}
