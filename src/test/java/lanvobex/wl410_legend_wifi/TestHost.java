package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertTrue;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;
import lanvobex.wl410_legend_wifi.service.WifiService;
import lanvobex.wl410_legend_wifi.stubs.AppLauncher;

import android.net.wifi.SupplicantState;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the link tests share: waiting on the services' threads, and ending a Wi-Fi link. */
final class TestHost {

	private TestHost() {
	}

	/** Runs the main looper in step with the clock until the condition holds, at most seconds. */
	static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		// Each step runs 100 ms of looper and clock, so the limit is seconds * 10 steps. For
		// example, 15 seconds gives at most 150 steps. The loop stops as soon as the condition
		// holds.
		for (int t = 0; t < seconds * 10 && !condition.getAsBoolean(); t++) {
			AppLauncher.runLooper(100);
		}
		// The condition is checked once more so that one turning true on the last step passes.
		assertTrue(what, condition.getAsBoolean());
	}

	static String read(File file) throws Exception {
		// A file that does not exist reads as empty text, so a contains or matches check fails
		// instead of throwing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	/**
	 * Drops the Wi-Fi association and ends the TCP loop, then waits until the network task has
	 * left it, so that it polls no ECU stand-in of a later test.
	 */
	static void endWifi(MainActivity main) throws InterruptedException {
		WifiService wifi = ((GlobalVariables) main.getApplicationContext()).mWifiService;
		AppLauncher.associateWifi(main, SupplicantState.DISCONNECTED);
		wifi.switchconnect(wifi.current_ssid);
		// The wait below ends only when the network task writes TCP_PORT_FAIL after this reset.
		// Without the reset, a TCP_PORT_FAIL left from before would end the wait at once.
		wifi.mTcp_alive = WifiService.TCP_PORT_OK;
		waitFor("the network task is idle", 15, () -> wifi.mTcp_alive == WifiService.TCP_PORT_FAIL);
	}
}
