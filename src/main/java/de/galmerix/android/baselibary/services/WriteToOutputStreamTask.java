package de.galmerix.android.baselibary.services;

import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Write Task used to perform a thread that tries to access the outputstream
 * and supposed to be running in a background.
 * Writing to the output stream is hanging if there is no connection.
 * We access the output stream in a background thread and cancel
 * it from the UI if user is not willing to wait for the device.
 */
public class WriteToOutputStreamTask implements Callable<Void> {

    /** The internal outputstream to write to */
    private OutputStream outputStream;

    /** the bytes to send to the outputstream */
    private byte[] out;

    /**
     * Constructor
     * @param outputStream The outputstream to write to
     * @param out The bytes to send to the outputstream
     */
    public WriteToOutputStreamTask(OutputStream outputStream, byte[] out) {
        this.outputStream = outputStream;
        // The array is kept by reference, so changes made before call() runs change what is
        // written.
        this.out = out;
    }

    /**
     * call method executed from executor service
     * @return The result.
     * @throws Exception If error occurred.
     */
    @Override
    public Void call() throws Exception {
        // The whole array goes out in one write, which can block while the connection hangs.
        outputStream.write(out);
        return null;
    }
}
