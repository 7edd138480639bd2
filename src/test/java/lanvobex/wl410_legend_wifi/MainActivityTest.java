/*
 * Stores LOOPHI0 before MainActivity starts, then checks that onCreate built every service, the
 * default SSID, and that the stored value shows on the setup screen opened by the setup button.
 */
package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.activity.SeedersetupActivity;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startAppliesStoredSettingsAndCreatesServices() {
		GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
		// commit() writes at once, so ReadData in onCreate already sees the value.
		app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putInt("LOOPHI0", 321).commit();

		// setup() drives onCreate, onStart and onResume.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

		assertNotNull(app.mFileService);
		assertNotNull(app.mWifiService);
		assertNotNull(app.mUsbAccessoryService);
		assertNotNull(app.mGpsService);
		assertNotNull(app.AlarmSnr);
		assertEquals("LEGEND_AP_0", app.mWifiService.current_ssid);

		main.get().findViewById(R.id.setup).performClick();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		SeedersetupActivity setup = Robolectric.buildActivity(SeedersetupActivity.class, next).setup().get();
		// LOOPHI0 is loop 1's high rate, shown in input3.
		assertEquals("321", ((EditText) setup.findViewById(R.id.input3)).getText().toString());
	}
}
