package de.galmerix.android.baselibary.services;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Read Task used to perform a thread that tries to access the inputstream
 * and supposed to be running in a background.
 * Reading from the input stream is hanging if there is no connection.
 * We access the input stream in a background thread and cancel
 * it from the UI if user is not willing to wait for the device.
 */
public class ReadInputStreamTask implements Callable<byte[]> {

    /** The internal inputstream to read from */
    private InputStream inputStream;

    /**
     * Constructor
     * @param inputStream The inputstream to read from
     */
    public ReadInputStreamTask(InputStream inputStream) {
        // The stream is not closed by this task; it stays owned by whoever opened the connection.
        this.inputStream = inputStream;
    }

    /**
     * call method executed from executor service
     * @return The result.
     * @throws Exception If error occurred.
     */
    @Override
    public byte[] call() throws Exception {
        // The full 1024-byte buffer is returned whatever read() reports; bytes beyond those filled
        // stay zero.
        byte[] in = new byte[1024];
        inputStream.read(in);
        return in;
    }
}
