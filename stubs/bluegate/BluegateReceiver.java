package bluegate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import de.galmerix.android.baselibary.services.BluetoothSPPService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Bluegate receiver, a Bluetooth serial-port (SPP) device, which is not rebuilt here.
 * It attaches to the Bluetooth socket that Robolectric hands the app for the receiver's address and
 * answers each command line it reads, up to "\r", as the receiver does: with the echo of what it
 * received, and with "+++" in front for the commands after which the receiver restarts (name N=,
 * pairing PIN P=, factory reset MR). It keeps every command line it received.
 */
public class BluegateReceiver extends Thread {

	/** The command lines received, each with its "\r" */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final InputStream fromApp;
	private final OutputStream toApp;

	private BluegateReceiver(ShadowBluetoothSocket socket) {
		fromApp = socket.getOutputStreamSink();
		toApp = socket.getInputStreamFeeder();
		setDaemon(true);
	}

	/**
	 * Attaches a receiver to the socket the app gets for the given address and starts answering
	 */
	public static BluegateReceiver attach(String address) throws IOException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		BluegateReceiver receiver = new BluegateReceiver(
				(ShadowBluetoothSocket) Shadow.extract(device.createRfcommSocketToServiceRecord(BluetoothSPPService.MY_UUID)));
		receiver.start();
		return receiver;
	}

	@Override
	public void run() {
		StringBuilder line = new StringBuilder();
		try {
			int c;
			while ((c = fromApp.read()) != -1) {
				line.append((char) c);
				if (c == '\r') {
					String command = line.toString();
					line.setLength(0);
					received.add(command);
					toApp.write(((restarts(command) ? "+++" : "") + command).getBytes("US-ASCII"));
					toApp.flush();
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}

	/**
	 * @return true for the commands after which the receiver restarts; an admin PIN may stand in front, up to "#"
	 */
	private static boolean restarts(String command) {
		String body = command.substring(command.indexOf('#') + 1);
		return body.startsWith("N=") || body.startsWith("P=") || body.startsWith("MR");
	}
}
