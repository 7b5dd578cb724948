package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Calendar;
import java.util.Date;

/**
 * A basic implementation of a JRun 2.33 license.
 *
 */
public class JRun233License implements License {

  public static final String LICENSE = "license";
  private static final String JR23PR = "JR23PR";
  private static final String JR23UL = "JR23UL";
  private static final String JR23EV = "JR23EV";
  private static long daysSince98 = 10220;
  /**
   * 86,400,000 milliseconds per day.
   */
  private static long millisToDays = 60 * 60 * 24 * 1000;
  private static long magicMultiplier = 6;

  private String edition = null;
  private Date expDate = null;
  private boolean expired = false;
  private int expireDays = 0;

  JRun233License(String license) {
    // Any other length leaves edition null, so isValid() is false and the checked getters throw.
    if (license == null || license.length() != 18) return;

    // The prefixes are distinct, so at most one of these three blocks sets edition.
    if (license.startsWith(JR23PR))
      if (license.substring(10, 14).equals("0625"))
        edition = JR23PR;

    if (license.startsWith(JR23UL))
      if (license.substring(10, 14).equals("0405"))
        edition = JR23UL;

    // Characters 10..13 must be decimal here, because a NumberFormatException is not caught and
    // escapes the constructor.
    if (license.startsWith(JR23EV)) {
      edition = JR23EV;
      expireDays = Integer.parseInt(license.substring(10, 14));
      // Worked example: field 1200 gives 1200 / 6 = 200, then 10220 + 200 = 10420 days after the
      // epoch.
      expireDays = (int)(expireDays/magicMultiplier);
      expireDays = (int)(daysSince98 + expireDays);
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date(0));
      cal.add(Calendar.DATE, expireDays);
      expDate = cal.getTime();
      expired = (((new Date()).getTime()/millisToDays) - daysSince98)*magicMultiplier > expireDays;
    }
  }

  /**
   * Getters that call this throw IllegalStateException on an invalid key. isExpired, getEvalDays,
   * getEvalDaysLeft and isUpgrade do not call it.
   */
  private void checkValid() {
    if (!isValid())
      throw new IllegalStateException();
  }

	/**
	 * Returns localized name of edition.
	 */
  public String getEdition() {
    checkValid();
    // Reference comparison works because edition only ever holds one of the constants above.
    if (edition == JR23PR)
      return RB.getString(this, "LiveLicense.prEdition");
    if (edition == JR23UL)
      return RB.getString(this, "LiveLicense.ulEdition");
    else
      return RB.getString(this, "LiveLicense.evEdition");
  }
  
	/**
	 * Returns the expiration day count encoded in the license.
	 */
  public int getEvalDays() {
    // This is the absolute day number from the constructor, not a length of evaluation.
    return expireDays;
  }

	/**
	 * Returns evaluation days left.
	 */
  public long getEvalDaysLeft() {
    // Only the evaluation edition sets expDate, so the other editions report 0.
    if (expDate == null)
		  return 0;
    final int secondsPerDay = 24*60*60;
    long now = (new Date()).getTime()/1000;
	  return Math.abs(((expDate.getTime()/1000) - now))/secondsPerDay;
	}

	/**
	 * Returns expiration date.
	 */
  public Date getExpirationDate() {
    checkValid();
    return expDate;
  }
	
	/**
	 * Returns JRun major version.
	 */
  public int getMajorVersion() {
    checkValid();
    return 2;
  }
  
	/**
	 * Maximum number of connections allowed to JRun at one time.
	 */
  public int getMaxConcurrency() {
    checkValid();
    //JR23PR and JR23UL are still treated as full outside of expiration date
    return edition == JR23EV && expired ? 3 : 0;
  }
  
	/**
	 * Returns <CODE>true</CODE> if license has expired.
	 */
  public boolean isExpired() {
    return expired;
  }

	/**
	 * Returns <CODE>false</CODE>.  License is not an upgrade to a previous version.
	 */
  public boolean isUpgrade() {
    return false;
  }

	/**
	 * Returns <CODE>false</CODE> if license fails certification check.
	 */
  public boolean isValid() {
    return edition != null;
  }  
}
