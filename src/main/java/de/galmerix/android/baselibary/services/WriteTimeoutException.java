package de.galmerix.android.baselibary.services;

/**
 * This exception can be thrown if a action is started
 * but there is no connection to the outputstream
 * of the GalmeRix Device
 */
public class WriteTimeoutException extends Exception {
    /**
     * Constructor
     */
    public WriteTimeoutException() {
        // Checked exception, so callers must catch or declare it; this form leaves getMessage()
        // null.
        super();
    }

    /**
     * Constructor
     * @param detailMessage The detail message
     */
    public WriteTimeoutException(String detailMessage) {
        super(detailMessage);
    }
}
