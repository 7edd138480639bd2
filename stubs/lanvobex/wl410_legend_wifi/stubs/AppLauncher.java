// Stand-in for the Android host: runs the app under Robolectric for the README's start command; a device or host that is not rebuilt here (see README).
package lanvobex.wl410_legend_wifi.stubs;

import static org.robolectric.Shadows.shadowOf;

import lanvobex.wl410_legend_wifi.R;
import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.activity.SeederstatusActivity;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Android host (no device here): starts the app under Robolectric with the ECU
 * stand-in answering on 127.0.0.1, keeps the main looper running in step with the clock for
 * -Dlaunch.seconds (20 unless given), and prints once a second what the main screen and the status
 * screen show. It is no test: only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/** Starts the app's main screen on a tablet whose Wi-Fi has scanned and seen no network. */
	public static MainActivity startApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
		return main;
	}

	/** Sets the Wi-Fi association state that the app's Wi-Fi service reads. */
	public static void associateWifi(MainActivity main, SupplicantState state) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(state);
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main looper for the given time, in step with the threads' real time. */
	public static void runLooper(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String link(View view) {
		return (view.getBackground().getLevel() == 0) ? "alive" : "not alive";
	}

	@Test
	public void run() throws Exception {
		EcuData data = new EcuData();
		data.inVolt = 138;
		data.regVolt = 50;
		data.temperature = 31;
		data.rpm[2] = 3000000;
		data.rpm[3] = 1500000;
		data.loops[0] = new EcuData.Sensor[] {new EcuData.Sensor(1200, 25.5f, 40), new EcuData.Sensor(1180, 24.9f, 41)};
		data.loops[1] = new EcuData.Sensor[] {new EcuData.Sensor(1210, 25.1f, 39)};

		try (EcuStub ecu = new EcuStub(data)) {
			MainActivity main = startApp();
			GlobalVariables app = (GlobalVariables) main.getApplicationContext();
			associateWifi(main, SupplicantState.COMPLETED);
			main.findViewById(R.id.status).performClick();
			SeederstatusActivity status = Robolectric.buildActivity(SeederstatusActivity.class,
					shadowOf(main).getNextStartedActivity()).setup().get();

			int shown = 0;
			for (int s = 1; s <= Integer.getInteger("launch.seconds", 20); s++) {
				runLooper(1000);
				System.out.println(String.format("[%2ds] main: Wi-Fi link %s, USB link %s | status: %s, %s, aux %s / %s, alarm: %s",
						s, link(main.findViewById(R.id.wifilink)), link(main.findViewById(R.id.usblink)),
						text(status.findViewById(R.id.spd)), text(status.findViewById(R.id.wrk)),
						text(status.findViewById(R.id.aux1)), text(status.findViewById(R.id.aux2)),
						status.findViewById(R.id.alarmbanner).getVisibility() == View.VISIBLE
								? text(status.findViewById(R.id.alarmmsg)) : "none"));
				for (; shown < app.mWirelessArrayAdapter.getCount(); shown++) {
					System.out.println("      log: " + app.mWirelessArrayAdapter.getItem(shown));
				}
			}
		}
	}
}
