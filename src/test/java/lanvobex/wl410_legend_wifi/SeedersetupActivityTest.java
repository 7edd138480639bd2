/*
 * Robolectric tests of the setup screen and of SaveDataHelper. The screen tests type into fields,
 * press toggles and let the main looper run a second, so the values reach the globals. They then
 * answer the reset dialog both ways, save, and check the preferences and CSV logs. One runs in a
 * German locale to check empty fields and decimal commas. The helper tests check how ReadData
 * handles stored values that are out of range or missing, and how a profile saves and loads.
 */
package lanvobex.wl410_legend_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.activity.SeedersetupActivity;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;
import lanvobex.wl410_legend_wifi.helper.SaveDataHelper;
import lanvobex.wl410_legend_wifi.stubs.AppLauncher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SeedersetupActivityTest {

	private final GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();

	private static void tick() {
		// Moves the main looper's clock on a second and runs every task due by then, so the
		// screens' timed work gets a turn.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void answer(SeedersetupActivity setup, int button) {
		// a tap on the word laid over the Reset control reaches the control's listener
		TextView word = (TextView) ((ViewGroup) setup.findViewById(R.id.banner13).getParent()).getChildAt(1);
		assertEquals("RESET", word.getText().toString());
		int[] at = new int[2];
		word.getLocationInWindow(at);
		float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = setup.getWindow().getDecorView();
		// A down and an up 50 ms apart at the same point make a tap.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The dialog appears only after the looper runs.
		tick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
	}

	@Test
	public void editCycleResetAndSave() throws Exception {
		MainActivity main = AppLauncher.startApp();
		main.findViewById(R.id.setup).performClick();
		SeedersetupActivity setup = Robolectric.buildActivity(SeedersetupActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		((EditText) setup.findViewById(R.id.input3)).setText("250");
		((EditText) setup.findViewById(R.id.input10)).setText("20");
		((EditText) setup.findViewById(R.id.input5)).setText("7.5");
		((EditText) setup.findViewById(R.id.turnoffdelay)).setText("5");
		// Each click moves its control on by one step, read back below.
		setup.findViewById(R.id.speedenable).performClick();
		setup.findViewById(R.id.loop1type).performClick();
		setup.findViewById(R.id.sectiontype).performClick();
		setup.findViewById(R.id.sectionlogic).performClick();
		setup.findViewById(R.id.workenable).performClick();
		setup.findViewById(R.id.workpol).performClick();
		tick();

		// input3 feeds loop 1's high rate and input10 loop 2's low rate.
		assertEquals(250, app.mRateHi[0]);
		assertEquals(20, app.mRateLo[1]);
		// 7.5 × 160.934 = 1207.005, cast to 1207: mTestSpeed keeps hundredths of km/h, 12.07 km/h
		// here.
		assertEquals((int) (160.934 * 7.5), app.mTestSpeed);   // mSysunit is true: miles
		assertEquals(15, app.mTurnOffDelay);
		assertEquals("TANK SENSOR", ((Button) setup.findViewById(R.id.speedenable)).getText().toString());
		assertEquals("REFLECTIVE PAIR", ((Button) setup.findViewById(R.id.loop1type)).getText().toString());
		assertEquals("PREDICTIVE", ((Button) setup.findViewById(R.id.sectiontype)).getText().toString());
		assertEquals(1, app.mSectLogic);
		assertTrue(app.mExtWorkEn);
		assertTrue(app.mPolarity);

		// The negative answer leaves the settings just as they were.
		answer(setup, DialogInterface.BUTTON_NEGATIVE);
		tick();
		assertEquals(250, app.mRateHi[0]);
		assertEquals(1, app.mSpdInstalled);
		assertTrue(app.mPolarity);

		// The positive answer resets the rates, run variance, sources and switches to the values
		// below.
		answer(setup, DialogInterface.BUTTON_POSITIVE);
		tick();
		assertEquals(0, app.mRateHi[0]);
		assertEquals(25, app.mRunVariance);
		assertEquals(0, app.mSpdInstalled);
		assertEquals(0, app.mLpType[0]);
		assertEquals(0, app.mSectLogic);
		assertFalse(app.mExtWorkEn);
		assertFalse(app.mPolarity);
		assertEquals("DISABLED", ((Button) setup.findViewById(R.id.speedenable)).getText().toString());

		// Set after the reset so the save shows they reach the CSV.
		app.mTowerSnrCnt[0][10] = 7;
		app.mTowerSnrCnt[1][0] = 9;
		// banner11 saves to the preferences and writes the CSV logs.
		setup.findViewById(R.id.banner11).performClick();

		SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
		assertEquals(0, prefs.getInt("LOOPHI0", -1));
		assertEquals(app.mTestSpeed, prefs.getInt("TESTSPEED", -1));
		assertEquals(25, prefs.getInt("RUNVAR", -1));

		List<String> csv = Files.readAllLines(new File(app.getExternalFilesDir(null), "SaveValues.csv").toPath());
		// A header and a single row of values, so the save leaves no earlier rows in the file.
		assertEquals(2, csv.size());
		List<String> header = Arrays.asList(csv.get(0).split(","));
		String[] values = csv.get(1).split(",");
		assertEquals(header.size(), values.length);
		assertEquals(Integer.toString(app.mTestSpeed), values[header.indexOf("TESTSPEED")]);
		// Column names count loops and towers from 1: mTowerSnrCnt[0][10] is LOOP1TOWER11.
		assertEquals("7", values[header.indexOf("LOOP1TOWER11")]);
		assertEquals("9", values[header.indexOf("LOOP2TOWER1")]);
		assertEquals("LEGEND_AP_0", values[header.indexOf("ECUSSID")]);
		assertEquals(2, Files.readAllLines(new File(app.getExternalFilesDir(null), "ProdStored.csv").toPath()).size());
	}

	@Test
	public void emptyFieldsKeepTheirGlobalsInACommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale uses a comma as its decimal mark, so a value formatted with the
		// default locale could break both parsing and the CSV columns.
		Locale.setDefault(Locale.GERMANY);
		try {
			MainActivity main = AppLauncher.startApp();
			main.findViewById(R.id.setup).performClick();
			ActivityController<SeedersetupActivity> controller = Robolectric.buildActivity(SeedersetupActivity.class,
					shadowOf(main).getNextStartedActivity()).setup();
			SeedersetupActivity setup = controller.get();
			// the speeds are shown with a point, which the tick reads back
			assertEquals(String.format(Locale.US, "%.2f", (float) (app.mTestSpeed / 160.934)),
					((EditText) setup.findViewById(R.id.input5)).getText().toString());

			int hi = app.mRateHi[0];
			float cal = app.mSpdCal;
			((EditText) setup.findViewById(R.id.input3)).setText("");
			((EditText) setup.findViewById(R.id.input12)).setText("");
			((EditText) setup.findViewById(R.id.input10)).setText("20");
			tick();
			assertEquals(hi, app.mRateHi[0]);
			assertEquals(cal, app.mSpdCal, 0);
			assertEquals(20, app.mRateLo[1]);

			// the logs' decimals split no column
			setup.findViewById(R.id.banner11).performClick();
			for (String log : new String[] {"SaveValues.csv", "ProdStored.csv"}) {
				List<String> csv = Files.readAllLines(new File(app.getExternalFilesDir(null), log).toPath());
				// Equal column counts in the header and the row show that no decimal comma split a
				// value.
				assertEquals(log, csv.get(0).split(",").length, csv.get(1).split(",").length);
			}

			((EditText) setup.findViewById(R.id.input10)).setText("30");
			// Leaving the screen writes input10's 30 without a tick, and the emptied input3 still
			// keeps its global.
			controller.pause().stop().destroy();
			assertEquals(hi, app.mRateHi[0]);
			assertEquals(30, app.mRateLo[1]);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void readDataChecksStoredValues() {
		// A separate preferences file, so these values leave the app's settings untouched.
		app.getSharedPreferences("check", 0).edit()
				.putInt("LOOPDELAY0", 99).putInt("LOOPDELAY1", 20)
				.putInt("LOOPCNT1", -5).putInt("LOOPHI0", 1000000).putInt("LOOPLO1", 40)
				.putInt("SENS0", 500).putFloat("LOOPCAL1", -3f)
				.putInt("LOOPTOWER011", 200).putInt("LOOPTOWER10", 12)
				.putString("PRODNAME0", "mine").putInt("PRODHIGH0", 5).putString("PRODNAME1", "corn")
				.commit();

		new SaveDataHelper(app, "check").ReadData();

		// A stored 99 comes back as 10, while 20 is kept.
		assertEquals(10, app.mSeedDelay[0]);
		assertEquals(20, app.mSeedDelay[1]);
		// Values that ReadData does not accept come back replaced: -5 as 144, 1000000 and 500 as
		// 0, -3 as 100, a tower count of 200 as 0.
		assertEquals(144, app.mLpInpCnt[1]);
		assertEquals(0, app.mRateHi[0]);
		assertEquals(40, app.mRateLo[1]);
		assertEquals(0, app.mSens[0]);
		assertEquals(100.0f, app.mLpCalRate[1], 0);
		assertEquals(0, app.mTowerSnrCnt[0][11]);
		assertEquals(12, app.mTowerSnrCnt[1][0]);
		// Product 0 comes back with the name default and a high of 200, while product 1 keeps
		// corn.
		assertEquals("default", app.mProdName[0]);
		assertEquals(200, app.mProdHigh[0]);
		assertEquals("corn", app.mProdName[1]);
		// Keys that were never stored give 60 and true.
		assertEquals(60, app.mTurnOffDelay);
		assertTrue(app.mSysunit);
	}

	@Test
	public void profileRoundTrip() {
		// The profile goes through its own preferences file, named settings.
		SaveDataHelper save = new SaveDataHelper(app, "settings");
		app.mRateHi[1] = 180;
		app.mLpCalRate[0] = 12.5f;
		app.snrrun[1][143] = 3;
		app.mSysunit = false;
		save.WriteProfile("field1");

		app.mRateHi[1] = 0;
		app.mLpCalRate[0] = 0;
		app.snrrun[1][143] = 0;
		app.mSysunit = true;
		save.ReadProfile("field1");

		assertEquals(180, app.mRateHi[1]);
		assertEquals(12.5f, app.mLpCalRate[0], 0);
		assertEquals(3, app.snrrun[1][143]);
		// The units flag does not travel with the profile: it stays at the true set after the
		// write.
		assertTrue(app.mSysunit);
	}
}
