package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Calendar;
import java.util.Date;

/**
 * License implementation class for the public beta. Expires July 15, 2000
 */
public class BetaLicense implements License {
    /**
     * getInstance() holds the current time of day, and set() below replaces only the date fields.
     */
    private Calendar beta_expires = Calendar.getInstance();
    private boolean expired;

    BetaLicense() {
        // Calendar months are zero-based, so 6 is July.
        beta_expires.set(2000, 6, 15);
        Date now = new Date();
        // Expiry is fixed when the object is built, so a long-lived instance does not flip at the
        // deadline.
        expired = now.after(beta_expires.getTime());
    }

    public String getEdition() {
        return RB.getString(this, "BetaLicense.edition");
    }

    /**
     * Returns number of days for the evaluation. License does not allow
     * evaluation. Always returns <CODE>0</CODE>.
     */
    public int getEvalDays() {
        return 0;
    }

    /**
     * Returns the number of days between now and the beta expiration date.
     */
    public long getEvalDaysLeft() {
        final int secondsPerDay = 24 * 60 * 60;
        long now = new Date().getTime() / 1000;
        // Math.abs makes this count days since expiry once the date has passed, instead of going
        // negative.
        return Math.abs(beta_expires.getTime().getTime() / 1000 - now) / secondsPerDay;
    }

    public Date getExpirationDate() {
        return beta_expires.getTime();
    }

    public int getMajorVersion() {
        return 3;
    }

    /**
     * Maximum number of connections allowed to JRun at one time. Public beta
     * expires, and therefore limits connections, on July 15, 2000.
     */
    public int getMaxConcurrency() {
        // 0 means no connection limit, and an expired beta drops to 3.
        if (expired)
            return 3;
        else
            return 0;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isUpgrade() {
        return false;
    }

    public boolean isValid() {
        return true;
    }
}
