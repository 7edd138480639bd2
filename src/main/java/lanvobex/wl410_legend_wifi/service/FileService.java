package lanvobex.wl410_legend_wifi.service;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's files: the CSV logs in its log folder, and the ECU firmware image that the IAP thread
 * splits into the records WifiService sends.
 */
public class FileService {
	private static final String TAG = "File_Service";

	/** The firmware image, in the app's files folder. */
	public static final String IAP_FILE = "EcuFirmware.bin";

	/**
	 * IAP state: 0 idle, 1 update wanted, 3 send the init message, 4 send records, 5 done, 6
	 * restart from record 0.
	 */
	public volatile int mIAPflag = 0;
	/**
	 * mIAPendidx is the index of the last real record, so mIAPbuf holds mIAPendidx + 2 rows.
	 */
	public int mIAPidx, mIAPendidx;
	/** One record a row, as byte values 0 to 255, with an empty row after the last. */
	public int[][] mIAPbuf;
	public boolean mPermission = false;

	private Context mMainAct;

	public FileService(Context context) {
		Log.i(TAG, "Service Started");
		mMainAct = context;

		Thread iapThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// This thread acts only on state 1. LoadImage leaves the flag at 3 or 0, so
					// each request loads the image once.
					if (mIAPflag == 1) {
						LoadImage();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		// As a daemon, the thread does not keep the process alive, and an interrupt ends it.
		iapThread.setDaemon(true);
		iapThread.start();
	}

	/**
	 * Reads the image into mIAPbuf and moves mIAPflag to 3, or back to 0 with no readable image.
	 */
	private void LoadImage() {
		File file = new File(mMainAct.getFilesDir(), IAP_FILE);
		// A missing file has length 0, and the stream open then throws, which sends the flag back
		// to 0.
		byte[] image = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(image);
		} catch (IOException e) {
			Log.e(TAG, "No Firmware Image", e);
			mIAPflag = 0;
			return;
		}
		List<int[]> records = new ArrayList<>();
		int k = 0;
		// Two bytes are needed to read a type. A single trailing byte stops the loop with k short
		// of the length, and the image is rejected.
		while (k + 1 < image.length) {
			int len = RecordLength(image, k);
			// A truncated last record also leaves k short of the image length, so the whole image
			// is rejected rather than sent in part.
			if (len < 0 || k + len > image.length) {
				break;
			}
			int[] row = new int[len];
			for (int j = 0; j < len; j++) {
				row[j] = image[k + j] & 0xFF;
			}
			records.add(row);
			k += len;
		}
		if (records.isEmpty() || k != image.length) {
			Log.e(TAG, "Firmware Image Unreadable");
			mIAPflag = 0;
			return;
		}
		// The empty row follows the last record. Eight records give nine rows and mIAPendidx 7.
		records.add(new int[2]);
		mIAPbuf = records.toArray(new int[0][]);
		mIAPidx = 0;
		mIAPendidx = records.size() - 2;
		Log.i(TAG, "Firmware Image Loaded: " + (mIAPendidx + 1) + " records");
		// The flag is written last. Because it is volatile, a thread that reads 3 also sees
		// mIAPbuf, mIAPidx and mIAPendidx.
		mIAPflag = 3;
	}

	/**
	 * The length of the record at k, by its type (two bytes, high byte first), as WifiService
	 * sends it; -1 where the image ends before the length byte of a 0x24 record.
	 */
	private int RecordLength(byte[] image, int k) {
		switch (((image[k] & 0xFF) << 8) | (image[k + 1] & 0xFF)) {
			case 0x0f:
				return 6;
			case 0x20:
				return 10;
			case 0x24:
				// Byte 6 is the data count, read unsigned: a count of 3 gives a 10-byte record,
				// and a count of 200 gives 207.
				return (k + 6 < image.length) ? 7 + (image[k + 6] & 0xFF) : -1;
			default:
				return 2;
		}
	}

	/**
	 * Writes the line and a line end to fileName in the log folder; append false starts the file
	 * anew, stamp true puts the date and time first as a column of its own.
	 */
	public synchronized void write_logg(String line, String fileName, boolean append, boolean stamp) {
		// The method is synchronized, so lines written to the same log do not interleave. A failed
		// write is only logged.
		try (FileWriter out = new FileWriter(new File(mMainAct.getExternalFilesDir(null), fileName), append)) {
			if (stamp) {
				out.write(DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()) + ",");
			}
			out.write(line + "\n");
		} catch (IOException e) {
			Log.e(TAG, "Log Write Failed: " + fileName, e);
		}
	}
}
