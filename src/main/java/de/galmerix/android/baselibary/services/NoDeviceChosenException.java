package de.galmerix.android.baselibary.services;

/**
 * This exception can be thrown if a action is started
 * but there is no GalmeRix Receiver selected for that action
 */
public class NoDeviceChosenException extends Exception {
    /**
     * Constructor
     */
    public NoDeviceChosenException() {
        // Checked exception, so callers of the failing action must catch or declare it;
        // getMessage() returns null here.
        super();
    }

    /**
     * Constructor
     * @param detailMessage The detail message
     */
    public NoDeviceChosenException(String detailMessage) {
        super(detailMessage);
    }
}
