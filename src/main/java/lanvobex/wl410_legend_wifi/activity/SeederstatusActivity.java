/*
 * Android screen that shows seeder status (speed, work switch state, two auxiliary RPM values) and
 * an alarm banner, all read from the shared application object. onStart schedules the update
 * runnable on a main-thread Handler, and it reposts itself every second until onDestroy removes
 * it. Each pass also picks the first pending alarm message, whose index the acknowledge and go-to
 * buttons then act on. onResume and onPause set the shared visibility flag.
 */
package lanvobex.wl410_legend_wifi.activity;

import lanvobex.wl410_legend_wifi.R;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SeederstatusActivity extends Activity {
    private static final String TAG = "Seederstatus";
    // Global data

    protected GlobalVariables MyVar;

    private TextView mSpeed;

    private TextView mWork;

    private TextView mAux1;

    private TextView mAux2;

    private LinearLayout buttonbanner;

    private LinearLayout alarmbanner;

    private TextView malarmmsg;

    private ImageView malarmack;

    private ImageView malarmgoto;

    /**
     * Slot of the alarm currently in the banner. It keeps its last value when no alarm is pending.
     */
    private int malarmidx;

    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "+++ ON CREATE +++");
        // Set up the window layout
        setContentView(R.layout.sensor_status);

        // Requires the manifest's Application class to be GlobalVariables, or this cast throws
        // ClassCastException.
        MyVar = (GlobalVariables) getApplicationContext();

        ImageView btn_back = (ImageView) findViewById(R.id.banner2);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mSpeed = (TextView) findViewById(R.id.spd);
        mWork = (TextView) findViewById(R.id.wrk);
        mAux1 = (TextView) findViewById(R.id.aux1);
        mAux2 = (TextView) findViewById(R.id.aux2);

        // Alarm Utility
        buttonbanner = (LinearLayout) findViewById(R.id.keybanner);
        alarmbanner = (LinearLayout) findViewById(R.id.alarmbanner);
        malarmmsg = (TextView) findViewById(R.id.alarmmsg);

        malarmack = (ImageView) findViewById(R.id.alarmack);
        malarmack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyVar.AlarmSnr.AlarmAck(malarmidx);
            }
        });

        malarmgoto = (ImageView) findViewById(R.id.alarmgoto);
        malarmgoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Call next page if supported
                Class<?> actClass = MyVar.AlarmSnr.AlarmGoto(malarmidx);
                if(actClass != null) {
                    Intent gotoActv = new Intent(SeederstatusActivity.this, actClass);
                    startActivity(gotoActv);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        // Start the periodic update timer
        startTimer();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        // Shared flag on the application object, true only while this screen is in the foreground.
        MyVar.mMyAppVisible = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");
        MyVar.mMyAppVisible = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "--- ON DESTROY ---");
        // The only place the update loop is cancelled, so updates keep running after onStop until
        // the activity is destroyed.
        mHandler.removeCallbacks(update);
    }

    private void startTimer() {
        // Clears any pending post first, so calling onStart again never schedules a second loop.
        mHandler.removeCallbacks(update);
        mHandler.postDelayed(update, 1);
    }

    /**
     * Periodic update runnable task.
     */
    private Runnable update = new Runnable() {
        public void run() {
            // Show the page with proper unit
            if (MyVar.mSysunit == false) {
                // mSysunit false means metric, so the stored speed is shown as km/h, e.g. 12.345
                // becomes "12.35 Kph".
                mSpeed.setText(String.format("%.2f Kph", (MyVar.mMySpeed / 1.000)));
            }else{
                // Divides by km per mile, e.g. 16.0934 gives "10.00 Mph".
                mSpeed.setText(String.format("%.2f Mph", (MyVar.mMySpeed / 1.60934)));
            }

            // show work switch status
            if (MyVar.mWsOn == false) {
                mWork.setText("HOLD");
            } else {
                mWork.setText("RUN");
            }

            // "%.0f" rounds to a whole number, e.g. a raw value of 120000 gives "2 RPM".
            mAux1.setText(String.format("%.0f RPM", (MyVar.mSnrRpm[2] / 60000.0F)));
            mAux2.setText(String.format("%.0f RPM", (MyVar.mSnrRpm[3] / 60000.0F)));

            // Alarm Message Utility
            for (int i = 0; i < 40; i++) {
                // Scans up to 40 slots and stops at the first non-null message. If all are null,
                // the loop finishes with the key buttons showing and the alarm banner hidden.
                if(MyVar.AlarmSnr.AlarmMsg[i] == null){
                    buttonbanner.setVisibility(View.VISIBLE);
                    alarmbanner.setVisibility(View.INVISIBLE);
                }else{
                    buttonbanner.setVisibility(View.INVISIBLE);
                    malarmmsg.setText(MyVar.AlarmSnr.AlarmMsg[i]);
                    alarmbanner.setVisibility(View.VISIBLE);
                    malarmidx = i;
                    break;
                }
            }
            // Reposts itself so the screen refreshes once a second.
            mHandler.postDelayed(update, 1000);
        }
    };
}
