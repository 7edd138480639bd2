/*
 * Sets up the app's shared state and runs its once-a-second tick. onCreate loads the stored
 * settings into the GlobalVariables application object, then builds the services and the alarm
 * helper that share it, and wires the two buttons to the setup and status screens. A runnable on
 * the main thread then sets the link indicator levels each second. It also copies the speed from
 * the source chosen in mSpdInstalled into mMySpeed, sets the work state from it and runs the alarm
 * check. GPS starts when the services are built if location permission is already granted, and
 * otherwise after a later grant.
 */
package lanvobex.wl410_legend_wifi.activity;

import lanvobex.wl410_legend_wifi.R;
import lanvobex.wl410_legend_wifi.helper.AlarmHelper;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;
import lanvobex.wl410_legend_wifi.helper.SaveDataHelper;
import lanvobex.wl410_legend_wifi.service.FileService;
import lanvobex.wl410_legend_wifi.service.GpsService;
import lanvobex.wl410_legend_wifi.service.UsbAccessoryService;
import lanvobex.wl410_legend_wifi.service.WifiService;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MainActivity extends Activity {
    private static final String TAG = "Main";
    public static final String PREFS_NAME = "SeederSettings";

    protected GlobalVariables MyVar;

    private TextView mWifiLink, mUsbLink;

    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");

        setContentView(R.layout.main);

        // The cast only works if the manifest names GlobalVariables as the application class;
        // every screen and service reaches the shared state through this one object.
        MyVar = (GlobalVariables) getApplicationContext();
        MyVar.mMainAct = this;
        // Settings are read before any service is built and before the first tick, so the stored
        // values are in the globals from the start.
        MyVar.SaveVar = new SaveDataHelper(this, PREFS_NAME);
        MyVar.SaveVar.ReadData();

        // The adapter sits on the shared object rather than in this activity, so any code holding
        // the globals can reach the list shown in wifilog.
        MyVar.mWirelessArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.wifilog)).setAdapter(MyVar.mWirelessArrayAdapter);

        MyVar.mFileService = new FileService(this);
        MyVar.mUsbAccessoryService = new UsbAccessoryService(this);
        MyVar.mWifiService = new WifiService(this);
        // GpsService calls StartGps from its constructor, which registers nothing until the fine
        // location permission is granted.
        MyVar.mGpsService = new GpsService(this);
        MyVar.AlarmSnr = new AlarmHelper(this);

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        mWifiLink = (TextView) findViewById(R.id.wifilink);
        mUsbLink = (TextView) findViewById(R.id.usblink);

        findViewById(R.id.setup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SeedersetupActivity.class));
            }
        });
        findViewById(R.id.status).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SeederstatusActivity.class));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; an empty result array, as from a cancelled request,
        // starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MyVar.mGpsService.StartGps();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop does not remove the tick, so without this removal a second onStart would start a
        // second chain of ticks.
        mHandler.removeCallbacks(update);
        // A 1 ms delay runs the first tick almost at once, on the main thread.
        mHandler.postDelayed(update, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyVar.mUsbAccessoryService.ResumeAccessory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the chain; otherwise the runnable would keep reposting itself and touching this
        // activity's views after it is gone.
        mHandler.removeCallbacks(update);
    }

    private Runnable update = new Runnable() {
        public void run() {
            // Level 0: the link is alive, 4: it is not.
            mWifiLink.getBackground().setLevel(MyVar.mWifiService.UpdateTCPConnectionImage());
            mUsbLink.getBackground().setLevel(MyVar.mUsbAccessoryService.UpdateUsbConnectionImage());

            // Speed in km/h from the source the setup screen picks.
            switch (MyVar.mSpdInstalled) {
                // A value outside 0 to 4 matches no case and leaves mMySpeed at its last value.
                case 0:
                    // mTestSpeed holds hundredths: a stored 1250 gives 12.50.
                    MyVar.mMySpeed = MyVar.mTestSpeed / 100.0f;
                    break;
                case 1:
                case 3:
                    MyVar.mMySpeed = MyVar.mWheelSpeed;
                    break;
                case 2:
                    MyVar.mMySpeed = MyVar.mGndSpeed;
                    break;
                case 4:
                    MyVar.mMySpeed = MyVar.mSatSpeed;
                    break;
            }
            // No ECU frame of this version carries a work switch: the seeder works while it moves.
            MyVar.mWsOn = MyVar.mMySpeed > 0;
            // Runs after mWsOn is set, so the check sees this tick's work state; each call also
            // counts a loop's work delay down by one, so delays count ticks.
            MyVar.AlarmSnr.AlarmCheck();

            // Reposting from inside run() is what makes the tick repeat, one second after each run
            // ends.
            mHandler.postDelayed(this, 1000);
        }
    };
}
