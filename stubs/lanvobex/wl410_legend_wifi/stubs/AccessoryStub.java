// Stand-in for the FT312D USB accessory and the ECU behind it; a device or host that is not rebuilt here (see README).
package lanvobex.wl410_legend_wifi.stubs;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the FT312D USB accessory and the ECU behind it (a device, not rebuilt here). It
 * plays the accessory on the file that Robolectric's UsbManager.openAccessory opens: it reads what
 * the app writes there (the 8-byte UART setup, then 13-byte 0x58 toolbar frames) and appends a
 * 0x58 reply, built from its caller's EcuData, after each toolbar frame.
 */
public class AccessoryStub implements Closeable {

	public final EcuData data;
	public volatile byte[] setup;

	private final RandomAccessFile file;
	private volatile boolean running = true;

	public AccessoryStub(EcuData data) throws IOException {
		this.data = data;
		File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile();
		file = new RandomAccessFile(new File(dir, "usb-accessory-file"), "rw");
		Thread thread = new Thread(this::play, "accessory-stub");
		thread.setDaemon(true);
		thread.start();
	}

	private void play() {
		long pos = 0;
		try {
			while (running) {
				Thread.sleep(20);
				// The app's next frame, once all of it is there.
				int want = (setup == null) ? 8 : 13;
				if (file.length() - pos < want) {
					continue;
				}
				byte[] frame = new byte[want];
				file.seek(pos);
				file.readFully(frame);
				pos += want;
				if (setup == null) {
					setup = frame;
					continue;
				}
				byte[] reply = reply();
				file.seek(file.length());
				file.write(reply);
				pos = file.length();
			}
		} catch (IOException | InterruptedException e) {
			// closed
		}
	}

	/**
	 * The reply: type 0x58, its size in bytes 1 and 2 and again in bytes 4 and 5, data from byte 6
	 * beginning with 0x0A, then the check byte (the low 8 bits of the data's sum).
	 */
	public byte[] reply() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x58);
		EcuData.le16(out, 0);
		out.write(0);
		EcuData.le16(out, 0);
		out.write(0x0A);
		data.writePower(out);
		data.writeBody(out);
		out.write(0);
		byte[] reply = out.toByteArray();
		int size = reply.length - 3;
		reply[1] = reply[4] = (byte) size;
		reply[2] = reply[5] = (byte) (size >> 8);
		int sum = 0;
		for (int i = 6; i < size + 2; i++) {
			sum += reply[i] & 0xFF;
		}
		reply[size + 2] = (byte) sum;
		return reply;
	}

	@Override
	public void close() throws IOException {
		running = false;
		file.close();
	}
}
