package de.galmerix.android.baselibary.services;

/**
 * This exception can be thrown if a action is started
 * but there is no correct answer from GalmeRix Receiver
 * for that action
 */
public class UnexpectedAnswerException extends Exception {
    /**
     * Constructor
     */
    public UnexpectedAnswerException() {
        // Checked exception, so callers must catch or declare it; this form leaves getMessage()
        // null.
        super();
    }

    /**
     * Constructor
     * @param detailMessage The detail message
     */
    public UnexpectedAnswerException(String detailMessage) {
        super(detailMessage);
    }
}
