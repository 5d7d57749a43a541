package de.galmerix.android.baselibary.services;

/**
 * This exception can be thrown if a action is started
 * but there is no read activity from the GalmeRix Device
 * for a specific time
 */
public class ReadTimeoutException extends Exception {
    /**
     * Constructor
     */
    public ReadTimeoutException() {
        // Checked exception, so callers must catch or declare it; this form leaves getMessage()
        // null.
        super();
    }

    /**
     * Constructor
     * @param detailMessage The detail message
     */
    public ReadTimeoutException(String detailMessage) {
        super(detailMessage);
    }
}
