package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Date;

/**
 * License implementation class for a free version of JRun.
 *
 */
public class FreeLicense implements License {
  /**
   * Package-private, so only code in this package can create it.
   */
  FreeLicense() {}

	/**
	 * Returns localized name of edition.
	 */
  public String getEdition() {
    return RB.getString(this, "FreeLicense.edition");
  }

	/**
	 * Returns number of days for the evaluation.  License does not allow evaluation.
	 * Always returns <CODE>0</CODE>.
	 */
  public int getEvalDays() {
    return 0;
  }

	/**
	 * Returns evaluation days left.  License does not allow evaluation.
	 * Always returns <CODE>0</CODE>.
	 */
  public long getEvalDaysLeft() {
    return 0;
  }

	/**
	 * Returns <CODE>null</CODE>.  License does not expire.
	 */
  public Date getExpirationDate() {
    return null;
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
		// Unlike the other licenses, where 0 means unlimited, this one always caps at 3
		// connections and never expires.
		return 3;
	}

	/**
	 * Returns <CODE>false</CODE>.  License does not expire.
	 */
  public boolean isExpired() {
    return false;
  }

	/**
	 * Returns <CODE>false</CODE>.  License is not an upgrade to a previous version.
	 */
  public boolean isUpgrade() {
    return false;
  }

	/**
	 * Returns <CODE>true</CODE>.  License is always valid.
	 */
  public boolean isValid() {
    return true;
  }
}
