package de.galmerix.android.baselibary.services;

import java.io.InputStream;
import java.util.Arrays;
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
        // Only the bytes read are returned, none at the end of the stream
        byte[] in = new byte[1024];
        int count = inputStream.read(in);
        return Arrays.copyOf(in, Math.max(count, 0));
    }
}
