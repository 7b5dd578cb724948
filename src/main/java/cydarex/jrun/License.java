package cydarex.jrun;

import java.util.Date;

/**
 * Provides information about the local JRun license.
 */
public interface License {
    /**
     * Returns the edition of this JRun license.
     */
    public String getEdition();

    /**
     * Returns the number of evaluation days that come
     * with this license or <code>0</code> if it is not a time-limited
     * evaluation license.
     */
    public int getEvalDays();

    /**
     * Returns the number of remaining days left on this evaluation 
     * license.
     */
    public long getEvalDaysLeft();

    /**
     * Returns an <code>java.util.Date</code> object representing the 
     * expiration date of this license.  Never expiring licenses will 
     * return a <code>null</code> value for this field.
     */
    public Date getExpirationDate();

    /**
     * Returns the major version of the server code to which this license applies.
     */
    public int getMajorVersion();

    /**
     * Returns the maximum number of concurrent sessions that this license 
     * allows.  An unlimited concurrency license returns 
     * <code>UNLIMITED_CONCURRENCY</code>.
     */
    public int getMaxConcurrency();

    /**
     * Returns <code>true</code> if this license is expired.
     */
    public boolean isExpired();

    /**
     * Returns <code>true</code> if this license is an upgrade.
     */
    public boolean isUpgrade();

    /**
     * Returns <code>true</code> if this license is a valid license.
     */
    public boolean isValid();
    
    // --- CONSTANTS ---
    
    public final static int UNLIMITED_CONCURRENCY = 0;
    
    /**
     * Limit used for restricted licenses; UNLIMITED_CONCURRENCY is 0, so a zero from
     * getMaxConcurrency means no cap rather than no sessions.
     */
    public final static int RESTRICTED_CONCURRENCY = 3;
    
    /**
     * Null stands for "never expires", so compare expiration dates with == null and never call
     * methods on this constant.
     */
    public final static Date UNLIMITED_EXPIRATION = null;
}
