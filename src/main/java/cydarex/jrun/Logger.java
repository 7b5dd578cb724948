package cydarex.jrun;

/**
 * Writes a service's messages to standard output, one line each, led by
 * the word that says what kind of message it is.
 */
public class Logger {

    /**
     * Logs an informational message.
     * @param message the message
     */
    public void logInfo(String message) {
        // Both kinds of message go to standard output. Only the leading word tells them apart.
        System.out.println("INFO: " + message);
    }

    /**
     * Logs a warning.
     * @param message the message
     */
    public void logWarning(String message) {
        System.out.println("WARNING: " + message);
    }
}
