/*
 * Checks a 22-character JRun 3.0 serial number held in a Properties set, entirely within the
 * constructor. Every failing path leaves edition null, which isValid and getMaxConcurrency read.
 * An upgrade serial calls LicenseManager.create on a copy of the properties without the serial to
 * validate the older license. Evaluation serials take their expiry from an encoded install time in
 * the same properties. mangleTime/setInstallDate write that value and getInstallDate reverses it;
 * main prints one such property, backdated by a day count.
 */
package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A basic implementation of a JRun 3.0 license.
 *
 * 
 */

// All the license checks happen within the constructor. The install date enters in as a
// property; the stored value must be mangled with mangleTime().
public class JRun30License implements License {

  public static final String SERIAL = "serial.serial_number";
  public static final String INSTALLDATE = "serial.installtime";

  public static final String JR30P = "JR300P";
  public static final String JR30E = "JR300E";

  /**
   * XOR key shared by mangleTime and getInstallDate; both must use the same value or stored
   * install dates will not round-trip.
   */
  private static final long MAGIC = 0xcafebabe;

  private String edition = null;
  private Date expDate = null;
  private int connections = 0;
  private boolean upgrade = false;
  private boolean expired = false;
  /**
   * Evaluation length of 0, 30, 60 or 90, taken as ten times the digit at position 11; 0 means the
   * license never expires.
   */
  private int days;
  private char licenseType;

  JRun30License(Properties properties) {
    // Working on a clone keeps the removal of SERIAL below from altering the caller's properties.
    Properties props = (Properties)properties.clone();
    String license = props.getProperty(SERIAL);

    // Layout: edition 0-5, type 6, dashes at 7, 12 and 17, numeric 8-9, upgrade flag 10, day digit
    // 11, check field 13-16, numeric 18-21.
    if (license == null || license.length() != 22) return;
    if ((license.charAt(7) != '-') || (license.charAt(12) != '-') || (license.charAt(17) != '-')) return;

    String str = license.substring(0, 6);
    // Matching ignores case, but the stored value is always the constant itself, so later ==
    // comparisons against JR30P and JR30E hold.
    if (str.equalsIgnoreCase(JR30P)) {
      edition = JR30P;
    } else if (str.equalsIgnoreCase(JR30E)) {
      edition = JR30E;
    } else return;

    licenseType = license.charAt(6);
    switch (licenseType) {
      case '1': case '2': case '4': case 'L': case 'N': case 'E':
      case 'l': case 'n': case 'e':
        // do nothing
        break;
      default: edition = null; return;
    }

    // Parse failures and the IllegalArgumentExceptions thrown below all land in the catch, which
    // invalidates the license.
    try {
      // must be numeric
      Integer.parseInt(license.substring(8, 10));

      // Position 10: 0 is a new license, 1 an upgrade, any other digit is rejected.
      switch (Integer.parseInt(license.substring(10, 11))) {
        case 0: break;
        case 1:
          upgrade = true;
          props.remove(SERIAL);
          License oldLicense = LicenseManager.create(props);
          // An upgrade is accepted only if the old license is valid, is major version 2 and has no
          // expiration date; it then inherits the old connection limit.
          if (!oldLicense.isValid() || (oldLicense.getMajorVersion() != 2)) {
            edition = null;
            return;
          } else {
            if (oldLicense.getExpirationDate() != null) {
              edition = null;
              return;
            } else {
              connections = oldLicense.getMaxConcurrency();
            }
          }
          break;
        default: edition = null; return;
      }

      String dayVal = license.substring(11, 12);
      // Only 0, 3, 6 and 9 pass, e.g. '6' gives days = 60.
      switch (Integer.parseInt(dayVal)) {
        case 0: case 3: case 6: case 9: break;
        default: throw(new IllegalArgumentException());
      }
      days = (10 * Integer.parseInt(dayVal));

      int securityVal = Integer.parseInt(license.substring(13, 17));
      // The check field must be one of the fixed values allowed for this edition and day count;
      // 413 and 6270 accept any day count for their edition.
      switch (securityVal) {
        case 8734: if ((edition == JR30P) && (days == 60)) break; else throw(new IllegalArgumentException());
        case 9872: if ((edition == JR30P) && (days == 90)) break; else throw(new IllegalArgumentException());
        case 2343: if ((edition == JR30P) && (days == 30)) break; else throw(new IllegalArgumentException());
        case 413: if ((edition == JR30P)) break; else throw(new IllegalArgumentException());
        case 3787: if ((edition == JR30E) && (days == 60)) break; else throw(new IllegalArgumentException());
        case 2873: if ((edition == JR30E) && (days == 90)) break; else throw(new IllegalArgumentException());
        case 9823: if ((edition == JR30E) && (days == 30)) break; else throw(new IllegalArgumentException());
        case 6270: if ((edition == JR30E)) break; else throw(new IllegalArgumentException());
        default: throw(new IllegalArgumentException());
      }

      // must be numeric
      Integer.parseInt(license.substring(18, 22));

      // Only evaluation serials need the install date; a missing or unreadable one invalidates the
      // license. Example: install on the 1st plus 30 days gives an expiry on the 31st; after that,
      // expired is set and connections becomes 3.
      if (days != 0) {
        final Calendar cal = Calendar.getInstance();
        final Date stamp = getInstallDate(props);

        if (stamp == null) throw(new IllegalArgumentException());
        cal.setTime(stamp);
        cal.add(Calendar.DATE, days);
        expDate = cal.getTime();
        Date now = new Date();
        if (now.after(expDate)) {
          expired = true;
          connections = 3;
        }
      }
    } catch (Exception e) {
      edition = null;
      return;
    }
  }

	/**
	 * Returns localized name of edition.
	 */
  public String getEdition() {
    // Both JR30E and a null edition from an invalid serial fall to the E edition name.
    if (edition == JR30P)
      return RB.getString(this, "JRun30License.pEdition");
    else
      return RB.getString(this, "JRun30License.eEdition");
   }

  public String getEditionCode() {
    return edition;
  }

  /**
   * Returns number of days for the evaluation, or <CODE>0</CODE> if the
   * license does not expire.
   */

  public int getEvalDays() {
    return days;
  }

  /**
   * Returns evaluation days left.
   */
  public long getEvalDaysLeft() {
    if (expDate == null)
      return 0;
    final int secondsPerDay = 24 * 60 * 60;
    long now = (new Date()).getTime() / 1000;
    // The absolute value makes a past expiry count upward too, e.g. 10 days overdue returns 10;
    // partial days are truncated.
    return Math.abs(((expDate.getTime() / 1000) - now)) / secondsPerDay;
  }

  /**
   * Returns expiration date.
   */
  public Date getExpirationDate() {
    return expDate;
  }

  /**
   * Returns JRun install time.
   */
  public static final Date getInstallDate(Properties props) {
    // Returns null when the property is absent or not a valid long.
    String daysVal = props.getProperty(INSTALLDATE);

    if (daysVal != null) {
      try {
        long daysLong = Long.parseLong(daysVal);
        // Reverses mangleTime by undoing its steps in the opposite order, XOR then half-swap; each
        // step is its own inverse.
        daysLong = MAGIC ^ daysLong;
        daysLong = (daysLong << 32) | (daysLong >>> 32);
        return new Date(daysLong);
      } catch (Exception e) {}
    }
    return null;
  }

  public String getLicenseType() {
    String licenseTypeString = "";
    // Yields an empty string for any other character, including the unset default when the serial
    // failed before position 6 was read.
    switch (licenseType) {
      case 'E': case 'e': licenseTypeString = RB.getString(this, "JRun30License.type.E"); break;
      case 'L': case 'l': licenseTypeString = RB.getString(this, "JRun30License.type.L"); break;
      case 'N': case 'n': licenseTypeString = RB.getString(this, "JRun30License.type.N"); break;
      case '1': case '2': case '4': 
        licenseTypeString = RB.getString(this, "JRun30License.type.CPU", new Character(licenseType).toString()); break;
    }
    return licenseTypeString;
  }

  /**
   * Returns JRun major version.
   */
  public int getMajorVersion() {
    return 3;
  }

  /**
   * Maximum number of connections allowed to JRun at one time.
   */
  public int getMaxConcurrency() {
    // 0 means unlimited, as LicenseService logs it; invalid licenses get 3.
    if (isValid())
      return connections;
    else
      return 3;
  }

  /**
   * Returns the current time, mangled for storage as the install date.
   */
  static public long getNewInstallDate() {
    return mangleTime(System.currentTimeMillis());
  }

  /**
   * Returns <CODE>true</CODE> if license has expired.
   */
  public boolean isExpired() {
    return expired;
  }

  /**
   * Returns <CODE>true</CODE> if license is an upgrade from a JRun 2 license.
   */
  public boolean isUpgrade() {
    return upgrade;
  }

  /**
   * Returns <CODE>false</CODE> if license fails certification check.
   */
  public boolean isValid() {
    return edition != null;
  }

  /**
   * Example: argument 30 prints an install time 30 days ago, so a 30-day evaluation would read as
   * reaching its expiry now.
   */
  public static void main(String args[]) {
    int dayCount = 0;

    if (args.length > 0)
      dayCount = Integer.parseInt(args[0]);

    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DATE, -dayCount);
    Properties p = new Properties();
    setInstallDate(p, cal.getTime().getTime());

      Enumeration keys = p.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String value = p.getProperty(key);
        System.out.println(key + "=" + value);
      }
  }

  private static long mangleTime(long t) {
    // swap the 32-bit halves, then xor with MAGIC
    t = (t >>> 32) | (t << 32);
    return MAGIC ^ t;
  }

  /**
   * Stored as a decimal string, which getInstallDate reads back with Long.parseLong.
   */
  public static final void setInstallDate(Properties props, long time) {
    props.put(INSTALLDATE, String.valueOf(mangleTime(time)));
  }
}
