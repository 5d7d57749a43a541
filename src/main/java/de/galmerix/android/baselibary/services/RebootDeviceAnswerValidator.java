package de.galmerix.android.baselibary.services;

/**
 * This class can be used to compare an expected answer from an SPP connection
 * with the real answer.
 */
public class RebootDeviceAnswerValidator implements BluegateSPPService.IAnswerValidator {

    /**
     * sppService used for validation
     */
    private BluegateSPPService sppService;

    /**
     * Constructor
     * @param sppService sppService used for validation
     */
    public RebootDeviceAnswerValidator(BluegateSPPService sppService) {
        this.sppService = sppService;
    }

    /**
     * validator interface
     * @param sendMessage the "+++' message
     */
    @Override
    public boolean validate(String sendMessage) throws Exception {

        // We need a special treatment for this command. The device may send "+++"
        // before the actual value. We wait a little bit before reading so the
        // whole answer is available. An answer starting with "+++\r" is rejected.
        Thread.sleep(10000);
        // The 10 second sleep blocks the calling thread, so validate must not run on the UI
        // thread.
        String answer = sppService.read();
        // Example: for sendMessage "AB" an answer "+++AB..." passes, while "+++\r..." or one
        // without the echo fails.
        return !answer.startsWith("+++\r") && answer.startsWith("+++" + sendMessage);
    }
}
