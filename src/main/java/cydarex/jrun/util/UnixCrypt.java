package cydarex.jrun.util;

/**
 * The traditional Unix crypt(3) of a password.
 */
public class UnixCrypt {

    /**
     * Encrypts <b>original</b> with the first two characters of
     * <b>salt</b>; the result starts with those two characters.
     * @param salt the salt
     * @param original the password
     * @return the 13-character hash
     */
    public static String crypt(String salt, String original) {
        // A longer salt is cut to its first two characters. A shorter one is passed unchanged.
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original,
                salt.length() > 2 ? salt.substring(0, 2) : salt);
    }
}
