/*
 * Robolectric tests of the firmware update path. writeImage builds an image with a record of each
 * length rule and saves it where LoadImage reads it, and watchFlag samples mIAPflag on a
 * background thread to record the order of states. The first test runs a full update against an
 * EcuStub and compares both copies it receives with the file. The second sets the flag by hand and
 * checks how the image is split into records. The third starts an update with no image file and
 * checks that nothing is sent.
 */
package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;
import lanvobex.wl410_legend_wifi.service.FileService;
import lanvobex.wl410_legend_wifi.stubs.AppLauncher;
import lanvobex.wl410_legend_wifi.stubs.EcuData;
import lanvobex.wl410_legend_wifi.stubs.EcuStub;

import android.net.wifi.SupplicantState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {

	/**
	 * Under Robolectric the application is the app's GlobalVariables, so the tests reach the
	 * services through its fields.
	 */
	private final GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();

	/** Records of each type, a run of consecutive 0x24 records among them. */
	private byte[] writeImage() throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// Type 0x000f: six bytes in all.
		image.write(new byte[] {0x00, 0x0f, 1, 2, 3, 4});
		image.write(new byte[] {0x00, 0x20, 9, 8, 7, 6, 5, 4, 3, 2});
		// A 0x0024 record is 7 bytes plus the count in byte 6: 3 gives 10 bytes; the next two give
		// 9 and 8.
		image.write(new byte[] {0x00, 0x24, 0, 0, 0x10, 0x00, 3, 0x0A, 0x0B, 0x0C});
		image.write(new byte[] {0x00, 0x24, 0, 0, 0x10, 0x03, 2, 0x0D, 0x0E});
		image.write(new byte[] {0x00, 0x24, 0, 0, 0x10, 0x05, 1, 0x0F});
		// Any type without a case of its own is 2 bytes.
		image.write(new byte[] {0x00, 0x01});
		// Byte 6 holds 200, which is -56 as a Java byte; RecordLength masks it with 0xFF, so the
		// record is 7 + 200 = 207 bytes.
		byte[] large = new byte[7 + 200];
		large[1] = 0x24;
		large[6] = (byte) 200;
		Arrays.fill(large, 7, large.length, (byte) 0xEE);
		image.write(large);
		// The trailing 2-byte record makes the records end exactly at the image's end, which
		// LoadImage requires.
		image.write(new byte[] {0x00, 0x03});
		byte[] bytes = image.toByteArray();
		Files.write(new File(app.getFilesDir(), FileService.IAP_FILE).toPath(), bytes);
		return bytes;
	}

	/** Records each value mIAPflag takes, in order, while the test runs. */
	private List<Integer> watchFlag() {
		// Synchronized because the watcher adds from its own thread while the test thread reads.
		List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
		Thread watcher = new Thread(() -> {
			int last = -1;
			while (true) {
				int flag = app.mFileService.mIAPflag;
				if (flag != last) {
					seen.add(flag);
					last = flag;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the test ends.
		watcher.setDaemon(true);
		watcher.start();
		return seen;
	}

	@Test
	public void firmwareImageIsSentToTheEcu() throws Exception {
		byte[] image = writeImage();
		try (EcuStub ecu = new EcuStub(new EcuData())) {
			ecu.version = 0x01;   // bootloader
			MainActivity main = AppLauncher.startApp();
			List<Integer> flags = watchFlag();
			AppLauncher.associateWifi(main, SupplicantState.COMPLETED);

			// Done when the stub holds two copies, the flag is back at 0 and the stub's loop
			// version reads 0x0a.
			TestHost.waitFor("the image goes out and polling resumes", 60,
					() -> ecu.images.size() == 2 && app.mFileService.mIAPflag == 0 && app.mLpVersion[0] == 0x0a);
			// Each copy matches the file byte for byte, so the empty row that LoadImage appends
			// does not reach the stub.
			assertArrayEquals(image, ecu.images.get(0).toByteArray());
			assertArrayEquals(image, ecu.images.get(1).toByteArray());
			// Idle, update wanted, image loaded, sending records, done, idle, as the states in
			// FileService are numbered.
			assertEquals(Arrays.asList(0, 1, 3, 4, 5, 0), flags.subList(0, 6));
			int polls = ecu.polls;
			TestHost.waitFor("polling goes on", 10, () -> ecu.polls > polls);
			// Polling goes on after the update and no third copy is sent.
			assertEquals(2, ecu.images.size());
			TestHost.endWifi(main);
		}
	}

	@Test
	public void imageIsSplitIntoRecordsByType() throws Exception {
		writeImage();
		// A fresh FileService with its own IAP thread, independent of any activity.
		app.mFileService = new FileService(app);
		// The IAP thread checks the flag every 100 ms, so loading starts within that time.
		app.mFileService.mIAPflag = 1;
		TestHost.waitFor("the image is loaded", 5, () -> app.mFileService.mIAPflag == 3);

		// Traced from writeImage: 6, 10, 10, 9, 8, 2, 207 and 2, which is eight records;
		// mIAPendidx is the last one's index, 7.
		int[] lengths = {6, 10, 10, 9, 8, 2, 207, 2};
		assertEquals(lengths.length - 1, app.mFileService.mIAPendidx);
		assertEquals(0, app.mFileService.mIAPidx);
		for (int r = 0; r < lengths.length; r++) {
			assertEquals("record " + r, lengths[r], app.mFileService.mIAPbuf[r].length);
		}
		assertEquals(0x24, app.mFileService.mIAPbuf[6][1]);
		// Stored masked to 0 to 255, so 200 and 0xEE (238) keep their unsigned values.
		assertEquals(200, app.mFileService.mIAPbuf[6][6]);
		assertEquals(0xEE, app.mFileService.mIAPbuf[6][206]);
		// Index 8 is the two-zero row that LoadImage adds after the last record.
		assertEquals(0, app.mFileService.mIAPbuf[8][0]);
		assertEquals(0, app.mFileService.mIAPbuf[8][1]);
	}

	@Test
	public void withoutAnImageNoUpdateIsSent() throws Exception {
		try (EcuStub ecu = new EcuStub(new EcuData())) {
			ecu.version = 0x01;
			MainActivity main = AppLauncher.startApp();
			List<Integer> flags = watchFlag();
			AppLauncher.associateWifi(main, SupplicantState.COMPLETED);

			// With no file the read fails and LoadImage puts the flag back to 0; a second 1 shows
			// the update is asked for again afterwards.
			TestHost.waitFor("the update is asked for twice", 20, () -> Collections.frequency(flags, 1) >= 2);
			TestHost.waitFor("the flag returns to 0", 5, () -> app.mFileService.mIAPflag == 0);
			assertTrue(ecu.images.isEmpty());
			// State 3 follows only a successful load.
			assertFalse(flags.contains(3));
			TestHost.endWifi(main);
		}
	}
}
