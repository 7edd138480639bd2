/*
 * Checks that the Wi-Fi service polls the ECU over TCP and decodes its 0x20 sensor frames into
 * GlobalVariables. It also checks that the link indicator, the connection log and the error log
 * keep pace. start fills an EcuData and binds an EcuStub on the loopback port before the app
 * starts. Each test then sets the association to COMPLETED, after which the service polls. stop
 * calls TestHost.endWifi before closing the server, so the network task is idle and cannot poll a
 * later test's server.
 */
package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;
import lanvobex.wl410_legend_wifi.service.WifiService;
import lanvobex.wl410_legend_wifi.stubs.AppLauncher;
import lanvobex.wl410_legend_wifi.stubs.EcuData;
import lanvobex.wl410_legend_wifi.stubs.EcuStub;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

	private EcuData data;
	private EcuStub ecu;
	private MainActivity main;
	private GlobalVariables app;

	@Before
	public void start() throws Exception {
		data = new EcuData();
		data.inVolt = 138;
		data.regVolt = 51;
		data.temperature = 31;
		data.linkCounters[0][0] = 4;
		data.rpm[2] = 3000000;
		data.logic[2] = 1;
		data.loops[0] = new EcuData.Sensor[] {new EcuData.Sensor(1200, 25.5f, 40), new EcuData.Sensor(1180, 24.75f, 50)};
		data.loops[1] = new EcuData.Sensor[] {new EcuData.Sensor(1210, 25.25f, 39)};
		ecu = new EcuStub(data);
		// txCounter is each frame's last 32-bit field, so mWifiTx reading 77 shows that a whole
		// frame was decoded.
		ecu.txCounter = 77;
		main = AppLauncher.startApp();
		app = (GlobalVariables) main.getApplicationContext();
	}

	@After
	public void stop() throws Exception {
		// The server is closed only after endWifi has seen the network task go idle.
		TestHost.endWifi(main);
		ecu.close();
	}

	private String errorLog() throws Exception {
		// This is empty while the app has not written AutoErrLogg.csv, so a contains or matches
		// check fails instead of throwing.
		return TestHost.read(new File(app.getExternalFilesDir(null), "AutoErrLogg.csv"));
	}

	private String shownLog() {
		// One adapter item per line, in the adapter's order.
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < app.mWirelessArrayAdapter.getCount(); i++) {
			log.append(app.mWirelessArrayAdapter.getItem(i)).append('\n');
		}
		return log.toString();
	}

	private int shownLinkLevel() {
		return main.findViewById(R.id.wifilink).getBackground().getLevel();
	}

	@Test
	public void pollsDecodeTheSensorFrame() throws Exception {
		// The own network LEGEND_AP_0 at -70 dBm and a stronger LEGEND_AP_9 at -40; only the
		// latter should become mBestSSID.
		ScanResult own = new ScanResult();
		own.SSID = "LEGEND_AP_0";
		own.level = -70;
		ScanResult best = new ScanResult();
		best.SSID = "LEGEND_AP_9";
		best.level = -40;
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(own, best));
		// the list view reads the connection log on the main thread, so it changes only there
		AtomicBoolean offMain = new AtomicBoolean();
		app.mWirelessArrayAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// compareAndSet succeeds only from false, so a single change made off the main
				// thread leaves the flag true for good.
				offMain.compareAndSet(false, Looper.myLooper() != Looper.getMainLooper());
			}
		});
		AppLauncher.associateWifi(main, SupplicantState.COMPLETED);

		TestHost.waitFor("a frame is decoded", 15, () -> app.mWifiTx == 77 && shownLinkLevel() == 0);
		assertEquals(WifiService.TCP_PORT_OK, app.mWifiService.mTcp_alive);
		assertEquals(138, app.mEcuInVolt);
		assertEquals(51, app.mEcuRegVolt);
		assertEquals(31, app.mEcuTemp);
		assertEquals(0x0a, app.mLpVersion[0]);
		// linkCounters[0][0], loop 0's forward-sent count of 4.
		assertTrue(app.mFwdTx[0][0] >= 4);
		// rpm travels as a little-endian 32-bit value, so 3000000 keeps its bits above 16.
		assertEquals(3000000, app.mSnrRpm[2]);
		assertEquals(1, app.mSnrLogic[2]);
		assertEquals(2, app.mSnrCnt[0]);
		assertEquals(1, app.mSnrCnt[1]);
		assertEquals(1180, app.mSeedCnt[0][1]);
		assertEquals(24.75f, app.mSeedRate[0][1], 0.0001f);
		assertEquals(25.25f, app.mSeedRate[1][0], 0.0001f);
		assertEquals(40, app.mSnrTemp[0][0]);
		assertEquals(50, app.mSnrTemp[0][1]);
		assertEquals(39, app.mSnrTemp[1][0]);
		// The log names the service's own network, not the strongest scan result.
		assertTrue(shownLog().contains("Connection: LEGEND_AP_0"));
		assertFalse(offMain.get());
		// (?s) lets .* span the later lines; the first row must be a date, a time, then the
		// Connect entry.
		assertTrue(errorLog().matches("(?s)[0-9-]+ [0-9:]+,Connect,WiFi,LEGEND_AP_0, ,\n.*"));

		// The scan tick, every 5 s, averages the own network's signal over four results.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		// 20 s at 5 s per tick gives four ticks. Four readings of -70 average to -70, and the
		// strongest result, -40, names the best network.
		assertEquals("LEGEND_AP_9", app.mBestSSID);
		assertEquals(WifiManager.calculateSignalLevel(-70, 100), app.mWifiService.rssi_percentage);
	}

	@Test
	public void largeFrameArrivingInPiecesIsDecoded() throws Exception {
		// Both loops are dual-path with 110 sensors each: 220 records of 58 bytes come to 12760
		// bytes before the rest of the frame.
		data.dualPath[0] = data.dualPath[1] = true;
		data.loops[0] = new EcuData.Sensor[110];
		data.loops[1] = new EcuData.Sensor[110];
		for (int i = 0; i < 110; i++) {
			data.loops[0][i] = new EcuData.Sensor(i, 1, 40);
			data.loops[1][i] = new EcuData.Sensor(i, 2, 40);
		}
		assertTrue(ecu.frame().length > 12000);
		// Pieces of 1460 bytes, with a 5 ms pause after each, make the app assemble the frame over
		// several reads.
		ecu.pieceSize = 1460;
		// Loop types are set directly on the shared fields instead of through preferences.
		app.mLpType[0] = app.mLpType[1] = 1;
		AppLauncher.associateWifi(main, SupplicantState.COMPLETED);

		TestHost.waitFor("the frame is decoded", 15, () -> app.mWifiTx == 77);
		assertEquals(110, app.mSnrCnt[0]);
		assertEquals(110, app.mSnrCnt[1]);
		// Sensor 109 of loop 1 has 109 seeds at rate 2, plus a second path of 0 for each.
		assertEquals(109, app.mSeedCnt[1][109]);
		assertEquals(2f, app.mSeedRate[1][109], 0.0001f);
	}

	@Test
	public void frameWithBadCheckByteChangesNothing() throws Exception {
		// Every frame's check byte is the sum plus one.
		ecu.badCheck = true;
		AppLauncher.associateWifi(main, SupplicantState.COMPLETED);

		// Three polls show that the service keeps cycling, while every decoded field, mWifiTx
		// included, stays at its initial 0.
		TestHost.waitFor("frames are answered", 15, () -> ecu.polls >= 3);
		assertEquals(0, app.mEcuInVolt);
		assertEquals(0, app.mSnrCnt[0]);
		assertEquals(0, app.mSnrRpm[2]);
		assertEquals(0, app.mWifiTx);
	}

	@Test
	public void linkIsLostAfterFiveFailedCycles() throws Exception {
		AppLauncher.associateWifi(main, SupplicantState.COMPLETED);
		TestHost.waitFor("the link is alive", 15, () -> shownLinkLevel() == 0);

		// With the server closed, later connects fail, so each cycle fails until the service gives
		// up the link.
		ecu.close();
		TestHost.waitFor("the loss is logged", 30, () -> shownLog().contains("Lost connection: LEGEND_AP_0"));
		assertTrue(errorLog().contains(",Disconnect,WiFi,LEGEND_AP_0, ,"));
		// The tablet drops the network on the service's disconnect().
		AppLauncher.associateWifi(main, SupplicantState.DISCONNECTED);
		TestHost.waitFor("the link shows not alive", 10, () -> shownLinkLevel() == 4);
	}

	@Test
	public void switchconnectReconnectsToTheNewNetwork() throws Exception {
		AppLauncher.associateWifi(main, SupplicantState.COMPLETED);
		TestHost.waitFor("the link is alive", 15, () -> shownLinkLevel() == 0);

		// switchconnect changes current_ssid at once; the new network reaches the log only in the
		// next cycle.
		app.mWifiService.switchconnect("LEGEND_AP_7");
		assertEquals("LEGEND_AP_7", app.mWifiService.current_ssid);
		TestHost.waitFor("the next cycle connects anew", 15, () -> shownLog().contains("Connection: LEGEND_AP_7"));
		// The switch is logged as both a Reconnection and a Connection line, and as a Reconnect
		// row in the error log.
		assertTrue(shownLog().contains("Reconnection: LEGEND_AP_7"));
		assertTrue(errorLog().contains(",Reconnect,WiFi,LEGEND_AP_7, ,"));
	}
}
