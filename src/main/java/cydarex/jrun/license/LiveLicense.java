/*
 * Checks a dash-separated license key with eight fields, all inside the constructor. parseKey
 * splits the key into fields and derives a string from them. The constructor hashes parts of that
 * string and compares the result with the key's last two fields. For keys with a positive day
 * count it also works out an expiry date from the date field and sets the connection limit. Any
 * exception marks the license invalid, and checkValid makes getEdition, getExpirationDate and
 * getMaxConcurrency throw IllegalStateException for invalid licenses.
 */
package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Default implementation for a live license key.
 *
 */
public class LiveLicense implements License {

    public static final String JSM_UL = "JSM.UL";
    public static final String JSM_5 = "JSM.5";

    /**
     * These fields are filled by parseKey from the key's tokens.
     */
    private String companyName;
    private long keyDate;
    private int keyDays;
    private String productName;
    private int productMajor;
    private int productMinor;
    private String hashCode;
    private boolean valid;

    private Date expDate = null;
    private int connections = 0;
    private boolean expired = false;

    LiveLicense(String key) {
        try {
            // parseKey must run first: it sets every field read below, including hashCode.
            String licenseString = parseKey(key);
            String licenseString1 = key.substring(0, licenseString.length() / 2);
            String licenseString2 = licenseString.substring(licenseString1.length());

            // The expected text is the key of the second part, a dash, then the key of the first
            // part, compared with the last two tokens of the key.
            if ((generateKey(generateHash(licenseString2)) + "-" + generateKey(generateHash(licenseString1))).equals(hashCode)) {
                valid = true;
            } else {
                valid = false;
                return;
            }

            // keyDate is read as yyMMdd, or with 8 digits as yyyyMMdd, since start 2 widens the
            // year. Other lengths are treated like 6 digits.
            if (keyDays > 0) {
                String datePart = String.valueOf(keyDate);
                int start;
                start = 0;
                if (datePart.length() == 6) {
                    start = 0;
                }
                if (datePart.length() == 8) {
                    start = 2;
                }

                int suffix = 2 + start;
                int infix = 4 + start;

                // Example: 991231 gives day 31, month 11 (zero-based December, as
                // GregorianCalendar expects) and year 99, which getDateMillis turns into 1999.
                int day = Integer.parseInt(datePart.substring(infix));
                int month = Integer.parseInt(datePart.substring(suffix, infix)) - 1;
                int year = Integer.parseInt(datePart.substring(0, suffix));
                Date date = new Date(getDateMillis(year, month, day, keyDays));
                expDate = date;
                Date now = new Date();
                // A key whose expiry is now or earlier counts as expired and is limited to 3
                // connections; otherwise 0, meaning unlimited.
                if (!expDate.after(now)) {
                    expired = true;
                    connections = 3;
                } else {
                    connections = 0;
                }
            }
        } catch (Exception e) {
            // Covers missing tokens and non-numeric fields from parseKey as well as bad date
            // parts.
            valid = false;
            return;
        }
    }

    private void checkValid() {
        if (valid == false)
            throw new IllegalStateException();
    }

    /**
     * Polynomial hash walking from the last character to the first: start at 13, multiply by 29
     * and add each character. Overflow wraps in int arithmetic, and a negative result is made
     * positive.
     */
    private int generateHash(String key) {
        int length = key.length();
        char[] data = new char[length];
        key.getChars(0, length, data, 0);

        int hash = 13;
        for (int i = length - 1; i >= 0; i--) {
            hash = data[i] + hash * 29;
        }

        if (hash < 0)
            hash *= -1;

        return hash;
    }

    private String generateKey(int hash) {
        // Folds the hash to 16 bits by XORing its low and high halves, then writes it as
        // lower-case hex without padding, e.g. 0x00010002 gives 2 ^ 1 = 3, "3".
        int checkedHash = (hash & 0x00FFFF) ^ ((hash >> 16) & 0x00FFFF);
        String hexString = Integer.toString(checkedHash, 16);
        return hexString;
    }

    private long getDateMillis(int year, int month, int date, int days) {
        // don't let 2 digit dates alias
        if (year > 50 && year < 1000) {
            year += 1900;
        } else if (year <= 50) {
            year += 2000;
        }

        java.util.GregorianCalendar cal = new java.util.GregorianCalendar(year, month, date, 0, 0, 0);
        java.util.Date dt = cal.getTime();
        long curMillis = dt.getTime();

        // oneDay is a long, so days * oneDay is computed in long arithmetic.
        long oneDay = 24 * 60 * 60 * 1000;
        curMillis = curMillis + days * oneDay;
        return curMillis;
    }

    /**
     * Returns localized name of edition.
     */
    public String getEdition() {
        checkValid();
        // Any key with a day count is an evaluation; otherwise product JSM.UL selects the
        // unlimited edition name and every other product the standard one.
        if (keyDays > 0) {
            return RB.getString(this, "LiveLicense.evEdition");
        } else {
            if (productName.equals(JSM_UL)) {
                return RB.getString(this, "LiveLicense.ulEdition");
            } else {
                return RB.getString(this, "LiveLicense.prEdition");
            }
        }
    }

    /**
     * Returns the number of days for the evaluation.
     */
    public int getEvalDays() {
        return keyDays;
    }

    /**
     * Returns evaluation days left.
     */
    public long getEvalDaysLeft() {
        if (expDate == null)
            return 0;
        final int secondsPerDay = 24 * 60 * 60;
        long now = (new Date()).getTime() / 1000;
        return Math.abs(((expDate.getTime() / 1000) - now)) / secondsPerDay;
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
        // Always 2, whatever productMajor the key carries.
        return 2;
    }

    /**
     * Maximum number of connections allowed to JRun at one time.
     */
    public int getMaxConcurrency() {
        checkValid();
        return connections;
    }

    /**
     * Returns <CODE>true</CODE> if license has expired.
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * Returns <CODE>false</CODE>. License is not an upgrade to a previous version.
     */
    public boolean isUpgrade() {
        return false;
    }

    /**
     * Returns <CODE>false</CODE> if license fails certification check.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Reads eight dash-separated tokens in order: company, date, days, product, major, minor and
     * the two hash parts. Too few tokens throw NoSuchElementException and a non-numeric field
     * throws NumberFormatException; the constructor treats both as an invalid key. Because
     * StringTokenizer skips empty tokens, no field can contain a dash.
     */
    private String parseKey(String key) {
        StringTokenizer st = new StringTokenizer(key, "-");
        companyName = st.nextToken();
        keyDate = Long.parseLong(st.nextToken());
        keyDays = Integer.parseInt(st.nextToken());
        productName = st.nextToken();
        productMajor = Integer.parseInt(st.nextToken());
        productMinor = Integer.parseInt(st.nextToken());
        hashCode = st.nextToken() + "-" + st.nextToken();
        // The returned string mixes the numeric fields and the names; it is only used as input to
        // the hash check, never stored.
        return String.valueOf(keyDate / 10000 + keyDays) + companyName + String.valueOf(keyDate * keyDays) + productName + String.valueOf(productMajor * 16 + (productMinor + 1) * 32) + String.valueOf(keyDate / 1000) + keyDays;
    }
}
