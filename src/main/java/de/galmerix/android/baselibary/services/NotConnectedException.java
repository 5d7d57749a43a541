package de.galmerix.android.baselibary.services;

/**
 * This exception can be thrown if a action is started
 * but communication to the GalmeRix Receiver is not established
 */
public class NotConnectedException extends Exception {
    /**
     * constructor
     */
    public NotConnectedException() {
        // Checked exception, so callers must catch or declare it; this form leaves getMessage()
        // null.
        super();
    }

    /**
     * constructor
     * @param detailMessage The detail message
     */
    public NotConnectedException(String detailMessage) {
        super(detailMessage);
    }
}
