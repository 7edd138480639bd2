/*
 * Checks that the app's USB accessory path turns the ECU's replies into the shared GlobalVariables
 * fields and updates the USB link indicator. plugIn fills an EcuData and starts an AccessoryStub,
 * whose thread answers each toolbar frame the app writes to the accessory file. attach registers
 * and permits the accessory, then starts the app, which opens it with no further call. Tests wait
 * on the main looper through TestHost.waitFor. unplug destroys the accessory only when the app was
 * started, then stops the AccessoryStub's thread.
 */
package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;
import lanvobex.wl410_legend_wifi.service.UsbAccessoryService;
import lanvobex.wl410_legend_wifi.service.WifiService;
import lanvobex.wl410_legend_wifi.stubs.AccessoryStub;
import lanvobex.wl410_legend_wifi.stubs.AppLauncher;
import lanvobex.wl410_legend_wifi.stubs.EcuData;
import lanvobex.wl410_legend_wifi.stubs.EcuStub;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.net.wifi.SupplicantState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryServiceTest {

	/**
	 * Robolectric's application cast to GlobalVariables; every decoded value checked below is read
	 * from its fields.
	 */
	private final GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
	private EcuData data;
	private AccessoryStub accessory;
	private MainActivity main;

	@Before
	public void plugIn() throws Exception {
		data = new EcuData();
		data.inVolt = 142;
		data.regVolt = 49;
		data.temperature = 28;
		data.linkCounters[1][4] = 3;
		data.rpm[3] = 900;
		data.logic[3] = 1;
		data.loops[0] = new EcuData.Sensor[] {new EcuData.Sensor(500, 12.5f, 50), new EcuData.Sensor(510, 12.75f, 45)};
		data.loops[1] = new EcuData.Sensor[] {new EcuData.Sensor(620, 15.5f, 44)};
		// The AccessoryStub starts its thread here, before the app exists, and keeps the first 8
		// bytes written as the UART setup.
		accessory = new AccessoryStub(data);
	}

	@After
	public void unplug() throws Exception {
		// main is null only if attach never ran, so DestroyAccessory is called only for tests that
		// started the app.
		if (main != null) {
			app.mUsbAccessoryService.DestroyAccessory();
		}
		accessory.close();
	}

	private void attach(String model, String version) {
		UsbAccessory ft312d = new UsbAccessory("FTDI", model, "UART", version, "", "0001");
		UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// The accessory is attached and permitted before startApp, since the tests that wait for
		// an answer make no other call to open it.
		shadowOf(usb).setAttachedUsbAccessory(ft312d);
		shadowOf(usb).grantPermission(ft312d);
		main = AppLauncher.startApp();
	}

	private int shownLinkLevel() {
		// Level 0 is shown as alive; level 4 is expected after a detach or a declined accessory.
		return main.findViewById(R.id.usblink).getBackground().getLevel();
	}

	@Test
	public void repliesAreDecodedAndWifiStaysIdle() throws Exception {
		// Committed before attach, because the app starts there and the section checks below
		// depend on these two settings.
		app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putInt("SECTYPE", 2).putInt("LOOPDELAY0", 7).commit();
		attach("Android Accessory FT312D", "1.0");

		// Both conditions are needed: the voltage proves a reply was decoded, and level 0 proves
		// the indicator was updated on the main looper.
		TestHost.waitFor("the ECU answers", 20, () -> app.mEcuInVolt == 142 && shownLinkLevel() == 0);
		// 500000 baud, 8 data bits, 1 stop bit, no parity, no flow control.
		assertArrayEquals(new byte[] {0x20, (byte) 0xA1, 0x07, 0, 8, 1, 0, 0}, accessory.setup);
		assertTrue(app.mUsbAccessoryService.EcuComm);
		assertEquals(49, app.mEcuRegVolt);
		assertEquals(28, app.mEcuTemp);
		// The reply's first data byte, 0x0A, ends up here.
		assertEquals(0x0A, app.mLpVersion[0]);
		// linkCounters[1][4], loop 1's CRC error count of 3, is sent in every reply; only a lower
		// bound is checked.
		assertTrue(app.mCrcErr[1][0] >= 3);
		assertEquals(900, app.mSnrRpm[3]);
		// Sections follow the sensor logic (mSectType 2); the first change reloads the work delay.
		assertEquals(1, app.mSct[0][0]);
		assertEquals(1, app.mSct[1][0]);
		assertEquals(2, app.mSnrCnt[0]);
		assertEquals(1, app.mSnrCnt[1]);
		assertEquals(510, app.mSeedCnt[0][1]);
		// Seed rates travel as round(rate * 1000), so 12.75 is sent as 12750 and must come back
		// within the tolerance.
		assertEquals(12.75f, app.mSeedRate[0][1], 0.0001f);
		assertEquals(15.5f, app.mSeedRate[1][0], 0.0001f);
		assertEquals(50, app.mSnrTemp[0][0]);
		assertEquals(44, app.mSnrTemp[1][0]);

		// While the USB link carries ECU data, a Wi-Fi association must start no polling: the TCP
		// server counts zero polls over 5 s, and the Wi-Fi service stays at TCP_PORT_FAIL.
		try (EcuStub ecu = new EcuStub(new EcuData())) {
			AppLauncher.associateWifi(main, SupplicantState.COMPLETED);
			AppLauncher.runLooper(5000);
			assertEquals(0, ecu.polls);
			assertEquals(WifiService.TCP_PORT_FAIL, app.mWifiService.mTcp_alive);
		}
	}

	@Test
	public void dualPathRecordsAreSummed() throws Exception {
		// Loop 0 gets type 1 together with dualPath[0], so writeBody reports 4 records for its 2
		// sensors and appends each one's second path.
		app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putInt("LOOPTYPE0", 1).commit();
		data.dualPath[0] = true;
		data.loops[0][0].seedCount2 = 20;
		data.loops[0][0].seedRate2 = 0.5f;
		data.loops[0][1].seedCount2 = 30;
		data.loops[0][1].seedRate2 = 1.25f;
		attach("Android Accessory FT312D", "1.0");

		TestHost.waitFor("the ECU answers", 20, () -> app.mEcuInVolt == 142);
		// Sensors are counted, not paths, and each sensor's two paths are summed: 500 + 20 = 520
		// seeds at 12.5 + 0.5 = 13.0, then 510 + 30 = 540 at 12.75 + 1.25 = 14.0.
		assertEquals(2, app.mSnrCnt[0]);
		assertEquals(520, app.mSeedCnt[0][0]);
		assertEquals(13.0f, app.mSeedRate[0][0], 0.0001f);
		assertEquals(540, app.mSeedCnt[0][1]);
		assertEquals(14.0f, app.mSeedRate[0][1], 0.0001f);
		// Loop 1 is single-path, so its one record passes through unchanged.
		assertEquals(1, app.mSnrCnt[1]);
		assertEquals(620, app.mSeedCnt[1][0]);
	}

	@Test
	public void accessoryOfAnotherVersionIsNotOpened() throws Exception {
		// Same model but version 2.0, which the app must decline.
		attach("Android Accessory FT312D", "2.0");

		// ResumeAccessory is expected to return 1. After 3 s the input stream is still null, and
		// the AccessoryStub never saw the 8-byte setup, so nothing was written.
		assertEquals(1, app.mUsbAccessoryService.ResumeAccessory());
		AppLauncher.runLooper(3000);
		assertNull(app.mUsbAccessoryService.inputstream);
		assertNull(accessory.setup);
		assertEquals(4, shownLinkLevel());
	}

	@Test
	public void detachClosesTheAccessory() throws Exception {
		attach("Android Accessory FT312D", "1.0");
		TestHost.waitFor("the ECU answers", 20, () -> app.mEcuInVolt == 142);

		UsbAccessoryService usb = app.mUsbAccessoryService;
		// The detach broadcast is delivered through the main looper, which waitFor keeps running.
		main.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		TestHost.waitFor("the threads end", 15, () -> !((Thread) usb.readThread).isAlive() && !((Thread) usb.writeThread).isAlive());
		assertFalse(usb.EcuComm);
		assertNull(usb.inputstream);
		// The indicator changes on the main looper, so it gets another second before its level is
		// read.
		AppLauncher.runLooper(1000);
		assertEquals(4, shownLinkLevel());
	}

	@Test
	public void reattachLeavesOneThreadPair() throws Exception {
		attach("Android Accessory FT312D", "1.0");
		TestHost.waitFor("the ECU answers", 20, () -> app.mEcuInVolt == 142);

		UsbAccessoryService usb = app.mUsbAccessoryService;
		// The first pair is kept so the old threads can still be watched after the service
		// replaces these fields.
		Thread reader = (Thread) usb.readThread, writer = (Thread) usb.writeThread;
		main.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		// Idling delivers the detach now, so ResumeAccessory runs after teardown has begun but
		// before the old threads have ended.
		shadowOf(Looper.getMainLooper()).idle();
		// plugged in again while the write thread sleeps between frames
		usb.ResumeAccessory();
		TestHost.waitFor("the replaced threads end", 15, () -> !reader.isAlive() && !writer.isAlive());
		// Both old threads have ended, and the writer now held in the field is a new, running one.
		assertTrue(((Thread) usb.writeThread).isAlive());
	}
}
