// Stand-in for the seeder's ECU on its Wi-Fi link (TCP on 127.0.0.1); a device or host that is not rebuilt here (see README).
package lanvobex.wl410_legend_wifi.stubs;

import lanvobex.wl410_legend_wifi.service.WifiService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the seeder's ECU on its Wi-Fi link (a device, not rebuilt here): a TCP server on
 * 127.0.0.1 at WifiService.TCP_PORT. It answers each poll with a 0x20 sensor frame built from its
 * caller's EcuData, and in bootloader mode (a version other than 0x0a) takes a firmware image:
 * the first 0x28 message after a poll is the init, the next ones carry records. The first poll
 * after an image reports version 0x0a again.
 */
public class EcuStub implements Closeable {

	public final EcuData data;
	public volatile int version = 0x0a;
	public volatile int txCounter;
	/** Sends a wrong check byte. */
	public volatile boolean badCheck;
	public volatile int polls;
	/** Sends each sensor frame in pieces of this many bytes, with a pause between; 0: whole. */
	public volatile int pieceSize;
	/** Each image received: its records' bytes, in order. */
	public final List<ByteArrayOutputStream> images = new CopyOnWriteArrayList<>();

	private boolean mInImage;
	private final ServerSocket server;

	public EcuStub(EcuData data) throws IOException {
		this.data = data;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WifiService.TCP_PORT));
		Thread thread = new Thread(this::serve, "ecu-stub");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				// A cycle that sends nothing leaves its socket open: give up on it.
				socket.setSoTimeout(2000);
				answer(socket.getInputStream(), socket.getOutputStream());
				// Waits for the app to close, which also takes the rest of its poll.
				while (socket.getInputStream().read() >= 0) {
				}
			} catch (IOException | InterruptedException e) {
				// the app closes with a reset, or the server was closed
			}
		}
	}

	private void answer(InputStream in, OutputStream out) throws IOException, InterruptedException {
		int type = in.read();
		if (type < 0) {
			return;
		}
		if (type == 0x28) {
			DataInputStream din = new DataInputStream(in);
			byte[] head = new byte[3];
			din.readFully(head);
			// Big-endian length of the message before its check byte, 4 header bytes included.
			byte[] body = new byte[(((head[1] & 0xFF) << 8) | (head[2] & 0xFF)) - 4 + 1];
			din.readFully(body);
			if (!mInImage) {
				mInImage = true;
				images.add(new ByteArrayOutputStream());
			} else {
				images.get(images.size() - 1).write(body, 0, body.length - 1);
			}
			out.write(new byte[] {0x28, 5, 0, 0, 0});
		} else {
			polls++;
			if (mInImage) {
				mInImage = false;
				version = 0x0a;
			}
			byte[] frame = frame();
			int piece = (pieceSize > 0) ? pieceSize : frame.length;
			for (int at = 0; at < frame.length; at += piece) {
				out.write(frame, at, Math.min(piece, frame.length - at));
				out.flush();
				Thread.sleep(5);
			}
		}
		out.flush();
	}

	/** The 0x20 sensor frame: its length in bytes 1 and 2, a pad byte, then the check byte. */
	public byte[] frame() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x20);
		EcuData.le16(out, 0);
		out.write(0);
		data.writePower(out);
		out.write(version);
		data.writeBody(out);
		EcuData.le32(out, txCounter);
		out.write(0);
		out.write(0);
		byte[] frame = out.toByteArray();
		int len = frame.length;
		frame[1] = (byte) len;
		frame[2] = (byte) (len >> 8);
		int sum = 0;
		for (int i = 3; i < len - 2; i++) {
			sum += frame[i] & 0xFF;
		}
		frame[len - 1] = (byte) (badCheck ? sum + 1 : sum);
		return frame;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
