/*
 * Robolectric tests of the status screen, speed sources and alarms. The first stores units, test
 * speed and rate limits, starts the app and opens the status screen. It then feeds sensor values
 * and advances the looper to check the speed, work state, aux RPM and alarm banner. The second
 * steps mSpdInstalled through every source, including a GPS fix simulated after a permission
 * grant. The third drives AlarmHelper directly to check the work delay and acknowledgement.
 */
package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.activity.SeedersetupActivity;
import lanvobex.wl410_legend_wifi.activity.SeederstatusActivity;
import lanvobex.wl410_legend_wifi.helper.AlarmHelper;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;
import lanvobex.wl410_legend_wifi.stubs.AppLauncher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SeederstatusActivityTest {

	private final GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();

	private static void ticks(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	private static String text(SeederstatusActivity status, int id) {
		return ((TextView) status.findViewById(id)).getText().toString();
	}

	@Test
	public void showsSpeedWorkAuxAndAlarms() {
		app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
				.putBoolean("UNITS", false).putInt("TESTSPEED", 1250).putInt("LOOPLO0", 20).putInt("LOOPHI1", 30).commit();
		MainActivity main = AppLauncher.startApp();
		main.findViewById(R.id.status).performClick();
		SeederstatusActivity status = Robolectric.buildActivity(SeederstatusActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		app.mSnrRpm[2] = 3000000;
		app.mSnrRpm[3] = 1200000;
		// Loop 1 rows read 25, 25 and 10, so only row 3 is under 20; loop 2 row 1 reads 40, over
		// 30.
		app.mSnrCnt[0] = 3;
		app.mSeedRate[0][0] = app.mSeedRate[0][1] = 25;
		app.mSeedRate[0][2] = 10;
		app.mSnrCnt[1] = 1;
		app.mSeedRate[1][0] = 40;
		// The MainActivity tick sets mWsOn from the 12.5 km/h speed, so the alarm check scans the
		// rows.
		ticks(2);

		assertEquals("12.50 Kph", text(status, R.id.spd));
		assertEquals("RUN", text(status, R.id.wrk));
		assertEquals("50 RPM", text(status, R.id.aux1));
		assertEquals("20 RPM", text(status, R.id.aux2));
		assertEquals(View.VISIBLE, status.findViewById(R.id.alarmbanner).getVisibility());
		assertEquals(View.INVISIBLE, status.findViewById(R.id.keybanner).getVisibility());
		// Slot 1, loop 1 LOW, shows before slot 2, loop 2 HIGH.
		assertEquals("LOOP 1 ROW 3 LOW RATE", text(status, R.id.alarmmsg));

		// Acknowledging clears slot 1, so the next raised slot, loop 2 HIGH, shows.
		status.findViewById(R.id.alarmack).performClick();
		app.mSysunit = true;
		ticks(1);
		// 12.5 km/h ÷ 1.60934 = 7.767, shown as 7.77.
		assertEquals("7.77 Mph", text(status, R.id.spd));
		assertEquals("LOOP 2 ROW 1 HIGH RATE", text(status, R.id.alarmmsg));
		// Goto on a raised alarm opens the setup screen.
		status.findViewById(R.id.alarmgoto).performClick();
		assertEquals(SeedersetupActivity.class.getName(),
				shadowOf(status).getNextStartedActivity().getComponent().getClassName());

		status.findViewById(R.id.alarmack).performClick();
		// At speed 0 mWsOn turns false, the check clears every slot, and the banner gives way to
		// the key banner.
		app.mTestSpeed = 0;
		ticks(2);
		assertEquals("HOLD", text(status, R.id.wrk));
		assertEquals(View.INVISIBLE, status.findViewById(R.id.alarmbanner).getVisibility());
		assertEquals(View.VISIBLE, status.findViewById(R.id.keybanner).getVisibility());
	}

	@Test
	public void speedFollowsTheChosenSource() {
		MainActivity main = AppLauncher.startApp();
		app.mWheelSpeed = 8.5f;
		app.mGndSpeed = 9.25f;
		// Source 0 gives mTestSpeed/100, 0 here; source 4 is the GPS fix, 5 m/s × 3.6 = 18 km/h.
		float[] expected = {0, 8.5f, 9.25f, 8.5f, 18};
		// Denied at start, so GpsService registered nothing when built; the grant and the result
		// callback start GPS.
		assertEquals(PackageManager.PERMISSION_DENIED, main.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
		shadowOf(main).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setSpeed(5);   // m/s
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		for (int source = 0; source <= 4; source++) {
			app.mSpdInstalled = source;
			ticks(1);
			assertEquals("source " + source, expected[source], app.mMySpeed, 0.001f);
			// The work state follows the speed: only source 0 gives 0 here.
			assertEquals(source > 0, app.mWsOn);
		}
	}

	@Test
	public void workDelayAndAcknowledgeHoldAlarmsBack() {
		// A helper of its own, driven by direct calls instead of the looper.
		AlarmHelper alarms = new AlarmHelper(app);
		app.mWsOn = true;
		app.mSnrCnt[0] = 2;
		app.mRateLo[0] = 20;
		// With mRateHi[0] at 0 the HIGH check is off, so slot 0 stays empty.
		app.mSeedRate[0][0] = 5000;   // no HIGH alarm while mRateHi is 0
		app.mSeedRate[0][1] = 5;
		app.mWorkDelay[0] = 2;

		alarms.AlarmCheck();
		// Two checks use up the delay of 2; the third raises the alarm.
		alarms.AlarmCheck();
		assertNull(alarms.AlarmMsg[1]);
		assertEquals(0, app.mWorkDelay[0]);
		alarms.AlarmCheck();
		// Row 2 is index 1, whose 5 is under 20.
		assertEquals("LOOP 1 ROW 2 LOW RATE", alarms.AlarmMsg[1]);
		assertNull(alarms.AlarmMsg[0]);

		alarms.AlarmAck(1);
		alarms.AlarmCheck();
		// An acknowledged slot stays empty while its condition holds, and AlarmGoto gives null for
		// it.
		assertNull(alarms.AlarmMsg[1]);
		assertNull(alarms.AlarmGoto(1));
		app.mSeedRate[0][1] = 25;
		// At 25 the condition clears, which also resets the acknowledgement, so the drop back to 5
		// raises the alarm again.
		alarms.AlarmCheck();
		app.mSeedRate[0][1] = 5;
		alarms.AlarmCheck();
		assertEquals("LOOP 1 ROW 2 LOW RATE", alarms.AlarmMsg[1]);

		app.mWsOn = false;
		// With mWsOn false no row is scanned, so both slots clear.
		alarms.AlarmCheck();
		assertNull(alarms.AlarmMsg[1]);
	}
}
