/*
 * Lets the user view and edit seeder settings that live in the shared GlobalVariables application
 * object. onCreate copies the globals into two parallel sets of per-loop views (index 0 and 1) and
 * a group of single fields, scaling speed values according to mSysunit. A Handler-driven Runnable,
 * armed in onStart, reads the fields back into the globals once a second and relabels the cycling
 * buttons from their numeric codes. onDestroy stops that loop and does a final read-back. The save
 * banner persists the globals through SaveVar.WriteData, and the reset banner restores defaults
 * after a confirmation dialog.
 */
package lanvobex.wl410_legend_wifi.activity;

import lanvobex.wl410_legend_wifi.R;
import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class SeedersetupActivity extends Activity {
    private static final String TAG = "Seedersetup";

    protected GlobalVariables MyVar;
    /**
     * Index 0 and index 1 of each view array pair with index 0 and 1 of the matching global
     * arrays, such as mRateHi and mRowCnt.
     */
    private EditText[] mHi = new EditText[2];
    private EditText[] mLo = new EditText[2];
    private EditText[] mDelay = new EditText[2];
    private TextView[] mCnt = new TextView[2];
    private TextView[] mTarg = new TextView[2];
    private Button[] mType = new Button[2];

    private EditText mTestSpeed, mRunVar, mSpeedCal, mTurnOffDelay;
    private Button mSpeed, mSectType;
    private ToggleButton mSectLogic, mWork, mPolarity;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so update can touch views directly.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");

        setContentView(R.layout.seeder_setup);

        // Every setting is read from and written to this application-wide object, so values
        // outlive this activity.
        MyVar = (GlobalVariables) getApplicationContext();

        ImageView mHome = (ImageView) findViewById(R.id.banner2);
        mHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ImageView mSave = (ImageView) findViewById(R.id.banner11);
        mSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(SeedersetupActivity.this, "You have Saved your Settings!", Toast.LENGTH_LONG).show();
                // Only the globals are written, and the timer skips fields that still have
                // keyboard focus. A value still being typed is therefore not part of this save
                // until the field loses focus.
                MyVar.SaveVar.WriteData();
            }
        });

        ImageView mReset = (ImageView) findViewById(R.id.banner13);
        mReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                default_alert();
            }
        });

        mHi[0] = (EditText) findViewById(R.id.input3);
        mLo[0] = (EditText) findViewById(R.id.input4);
        mTarg[0] = (TextView) findViewById(R.id.targrate1);
        mDelay[0] = (EditText) findViewById(R.id.delay1);
        mCnt[0] = (TextView) findViewById(R.id.input2);
        mType[0] = (Button) findViewById(R.id.loop1type);

        mTestSpeed = (EditText) findViewById(R.id.input5);

        mHi[1] = (EditText) findViewById(R.id.input9);
        mLo[1] = (EditText) findViewById(R.id.input10);
        mTarg[1] = (TextView) findViewById(R.id.targrate2);
        mDelay[1] = (EditText) findViewById(R.id.delay2);
        mCnt[1] = (TextView) findViewById(R.id.input8);
        mType[1] = (Button) findViewById(R.id.loop2type);

        mRunVar = (EditText) findViewById(R.id.runvariance);
        mSectType = (Button) findViewById(R.id.sectiontype);

        mSectLogic = (ToggleButton) findViewById(R.id.sectionlogic);
        mWork = (ToggleButton) findViewById(R.id.workenable);
        mPolarity = (ToggleButton) findViewById(R.id.workpol);
        mSpeed = (Button) findViewById(R.id.speedenable);
        mSpeedCal = (EditText) findViewById(R.id.input12);

        mTurnOffDelay = (EditText) findViewById(R.id.turnoffdelay);

        // Speeds are stored as scaled numbers and shown as decimals. With mSysunit false, a stored
        // test speed of 500 shows as "5.00". With mSysunit true, 805 / 160.934 shows as "5.00", a
        // speed cal of 25400 / 254 shows as "100.00", and a target rate of 100 times 0.892179
        // shows as "89".
        if (!MyVar.mSysunit) {
            mTestSpeed.setText(String.format(Locale.US, "%.2f", (float) (MyVar.mTestSpeed/100.0)));
            mSpeedCal.setText(String.format(Locale.US, "%.2f", (float) (MyVar.mSpdCal/100.0)));

            mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]));
            mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]));
        } else {
            mTestSpeed.setText(String.format(Locale.US, "%.2f", (float) (MyVar.mTestSpeed/160.934)));
            mSpeedCal.setText(String.format(Locale.US, "%.2f", (float) (MyVar.mSpdCal/254.0)));

            mTarg[0].setText(String.format("%.0f", 0.892179*MyVar.mLpCalRate[0]));
            mTarg[1].setText(String.format("%.0f", 0.892179*MyVar.mLpCalRate[1]));
        }
        // Rate limits, delays, row counts and run variance are stored as plain integers and shown
        // unscaled.
        mHi[0].setText(Integer.toString(MyVar.mRateHi[0]));
        mLo[0].setText(Integer.toString(MyVar.mRateLo[0]));

        mHi[1].setText(Integer.toString(MyVar.mRateHi[1]));
        mLo[1].setText(Integer.toString(MyVar.mRateLo[1]));

        mDelay[0].setText(Integer.toString(MyVar.mSeedDelay[0]));
        mDelay[1].setText(Integer.toString(MyVar.mSeedDelay[1]));

        mCnt[0].setText(Integer.toString(MyVar.mRowCnt[0]));
        mCnt[1].setText(Integer.toString(MyVar.mRowCnt[1]));

        mRunVar.setText(Integer.toString(MyVar.mRunVariance));

        // A turn-off delay between 1 and 14 is raised to the minimum of 15.
        if (MyVar.mTurnOffDelay > 0 && MyVar.mTurnOffDelay < 15) {
            MyVar.mTurnOffDelay = 15;
        }

        mTurnOffDelay.setText(Integer.toString(MyVar.mTurnOffDelay));

        // mSectLogic is kept as an int, so any nonzero value shows the toggle as checked.
        if (MyVar.mSectLogic == 0) {
            mSectLogic.setChecked(false);
        } else {
            mSectLogic.setChecked(true);
        }
        mWork.setChecked(MyVar.mExtWorkEn);
        mPolarity.setChecked(MyVar.mPolarity);

        // The toggles write their state straight into the globals on each click rather than
        // waiting for the timer.
        mWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyVar.mExtWorkEn = mWork.isChecked();
            }
        });

        mPolarity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyVar.mPolarity = mPolarity.isChecked();
            }
        });

        // Clicking cycles the loop type 0, 1, 0, and any stored value of 1 or more wraps to 0. The
        // button text changes only when update next runs, within about a second.
        mType[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MyVar.mLpType[0] >= 1) {
                    MyVar.mLpType[0] = 0;
                } else {
                    MyVar.mLpType[0]++;
                }
            }
        });

        mType[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MyVar.mLpType[1] >= 1) {
                    MyVar.mLpType[1] = 0;
                } else {
                    MyVar.mLpType[1]++;
                }
            }
        });

        // Cycles the speed source through 0 to 4 and wraps 4 back to 0, matching the five labels
        // set in update.
        mSpeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MyVar.mSpdInstalled >= 4) {
                    MyVar.mSpdInstalled = 0;
                } else {
                    MyVar.mSpdInstalled++;
                }
            }
        });

        // Cycles the section type between 0 and 1, with the label refreshed by update.
        mSectType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MyVar.mSectType >= 1) {
                    MyVar.mSectType = 0;
                } else {
                    MyVar.mSectType++;
                }
            }
        });

        mSectLogic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSectLogic.isChecked()) {
                    MyVar.mSectLogic = 1;
                } else {
                    MyVar.mSectLogic = 0;
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
        // Arms the once-a-second refresh; the chain keeps running until onDestroy removes it.
        startTimer();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");

        // The visibility flag is true only between onResume and onPause of this screen.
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
        // Removing the pending tick first keeps update from running again once the activity is
        // being torn down.
        mHandler.removeCallbacks(update);

        //save globals
        MyVar.mTurnOffDelay = readInt(mTurnOffDelay, MyVar.mTurnOffDelay);

        // A turn-off delay between 1 and 14 is raised to the minimum of 15.
        if (MyVar.mTurnOffDelay > 0 && MyVar.mTurnOffDelay < 15) {
            MyVar.mTurnOffDelay = 15;
        }

        MyVar.mRunVariance = readInt(mRunVar, MyVar.mRunVariance);
        MyVar.mRowCnt[0] = Integer.valueOf(mCnt[0].getText().toString());
        MyVar.mRowCnt[1] = Integer.valueOf(mCnt[1].getText().toString());
        MyVar.mSeedDelay[0] = readInt(mDelay[0], MyVar.mSeedDelay[0]);
        MyVar.mSeedDelay[1] = readInt(mDelay[1], MyVar.mSeedDelay[1]);
        MyVar.mRateHi[0] = readInt(mHi[0], MyVar.mRateHi[0]);
        MyVar.mRateLo[0] = readInt(mLo[0], MyVar.mRateLo[0]);
        MyVar.mRateHi[1] = readInt(mHi[1], MyVar.mRateHi[1]);
        MyVar.mRateLo[1] = readInt(mLo[1], MyVar.mRateLo[1]);

        // Reverses the onCreate scaling. With mSysunit false, "5.00" becomes 500. With mSysunit
        // true, 160.934 × 5 = 804.67, which the int cast truncates to 804. mSpdCal is assigned
        // without a cast, so it keeps any fraction.
        if (!MyVar.mSysunit) {
            if (isNumber(mTestSpeed)) MyVar.mTestSpeed = (int) (Float.valueOf(mTestSpeed.getText().toString()) * 100);
            if (isNumber(mSpeedCal)) MyVar.mSpdCal = Float.valueOf(mSpeedCal.getText().toString()) * 100;

            mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]));
            mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]));
        } else {
            if (isNumber(mTestSpeed)) MyVar.mTestSpeed = (int) (160.934*Float.valueOf(mTestSpeed.getText().toString()));
            if (isNumber(mSpeedCal)) MyVar.mSpdCal = 254*Float.valueOf(mSpeedCal.getText().toString());

            mTarg[0].setText(String.format("%.0f", 0.892179*MyVar.mLpCalRate[0]));
            mTarg[1].setText(String.format("%.0f", 0.892179*MyVar.mLpCalRate[1]));
        }
    }

    /**
     * Reads a whole number from a field. A field left empty or holding no whole number gives the
     * old value back.
     */
    private static int readInt(TextView field, int old) {
        try {
            return Integer.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /**
     * True when a field holds a decimal number; a field left empty or holding other text is not
     * read, so its global keeps the old value.
     */
    private static boolean isNumber(TextView field) {
        try {
            Float.valueOf(field.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Removing before posting leaves a single update chain even if onStart runs again after
     * onStop. The first tick comes after 1 ms.
     */
    private void startTimer() {
        // Start the periodic screen update.
        mHandler.removeCallbacks(update);
        mHandler.postDelayed(update, 1);
    }

    /**
     * Each run reposts itself with a 1000 ms delay, so it repeats until removeCallbacks is called
     * in onDestroy or startTimer.
     */
    private Runnable update = new Runnable() {

        /**
         * Syncs the inputs into the globals and refreshes the screen once a second.
         */
        public void run() {
            // Only fields without keyboard focus are read back into the globals, so a value the
            // user is still typing is not taken half-entered. A field left empty or holding no
            // number keeps its global as it was.
            if (!MyVar.mSysunit) {
                // The same scaling as in onDestroy is applied, so a typed "5" becomes 500 when
                // mSysunit is false.
                if (!mTestSpeed.isInputMethodTarget() && isNumber(mTestSpeed)) {
                    MyVar.mTestSpeed = (int) (Float.valueOf(mTestSpeed.getText().toString()) * 100);
                }
                if (!mSpeedCal.isInputMethodTarget() && isNumber(mSpeedCal)) {
                    MyVar.mSpdCal = Float.valueOf(mSpeedCal.getText().toString()) * 100;
                }
                // The target views only display a value derived from mLpCalRate, and nothing is
                // read back from them.
                if (!mTarg[0].isInputMethodTarget()) {
                    mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]));
                }
                if (!mTarg[1].isInputMethodTarget()) {
                    mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]));
                }
            } else {
                if (!mTestSpeed.isInputMethodTarget() && isNumber(mTestSpeed)) {
                    MyVar.mTestSpeed = (int) (160.934*Float.valueOf(mTestSpeed.getText().toString()));
                }
                if (!mSpeedCal.isInputMethodTarget() && isNumber(mSpeedCal)) {
                    MyVar.mSpdCal = 254*Float.valueOf(mSpeedCal.getText().toString());
                }
                if (!mTarg[0].isInputMethodTarget()) {
                    mTarg[0].setText(String.format("%.0f", 0.892179*MyVar.mLpCalRate[0]));
                }
                if (!mTarg[1].isInputMethodTarget()) {
                    mTarg[1].setText(String.format("%.0f", 0.892179*MyVar.mLpCalRate[1]));
                }
            }

            if (!mHi[0].isInputMethodTarget()) MyVar.mRateHi[0] = readInt(mHi[0], MyVar.mRateHi[0]);
            if (!mLo[0].isInputMethodTarget()) MyVar.mRateLo[0] = readInt(mLo[0], MyVar.mRateLo[0]);
            if (!mHi[1].isInputMethodTarget()) MyVar.mRateHi[1] = readInt(mHi[1], MyVar.mRateHi[1]);
            if (!mLo[1].isInputMethodTarget()) MyVar.mRateLo[1] = readInt(mLo[1], MyVar.mRateLo[1]);
            if (!mTurnOffDelay.isInputMethodTarget()) {
                // For example, 5 becomes 15, while 0 and 60 are kept as they are.
                MyVar.mTurnOffDelay = readInt(mTurnOffDelay, MyVar.mTurnOffDelay);

                // A turn-off delay between 1 and 14 is raised to the minimum of 15.
                if (MyVar.mTurnOffDelay > 0 && MyVar.mTurnOffDelay < 15) {
                    MyVar.mTurnOffDelay = 15;
                }
            }
            if (!mRunVar.isInputMethodTarget()) MyVar.mRunVariance = readInt(mRunVar, MyVar.mRunVariance);
            if (!mDelay[0].isInputMethodTarget())
                MyVar.mSeedDelay[0] = readInt(mDelay[0], MyVar.mSeedDelay[0]);
            if (!mDelay[1].isInputMethodTarget())
                MyVar.mSeedDelay[1] = readInt(mDelay[1], MyVar.mSeedDelay[1]);
            if (!mCnt[0].isInputMethodTarget()) MyVar.mRowCnt[0] = Integer.valueOf(mCnt[0].getText().toString());
            if (!mCnt[1].isInputMethodTarget()) MyVar.mRowCnt[1] = Integer.valueOf(mCnt[1].getText().toString());

            // Maps the speed-source code to its label. A code outside 0 to 4 leaves the previous
            // text unchanged.
            if (MyVar.mSpdInstalled == 0) {
                mSpeed.setText("DISABLED");
            } else if (MyVar.mSpdInstalled == 1) {
                mSpeed.setText("TANK SENSOR");
            } else if (MyVar.mSpdInstalled == 2) {
                mSpeed.setText("ISO GROUND");
            } else if (MyVar.mSpdInstalled == 3) {
                mSpeed.setText("ISO WHEEL");
            } else if (MyVar.mSpdInstalled == 4) {
                mSpeed.setText("TABLET GPS");
            }

            // Any code other than 1, including out-of-range values, shows "OPTICAL SINGLE".
            if (MyVar.mLpType[0] == 0) {
                mType[0].setText("OPTICAL SINGLE");
            } else if (MyVar.mLpType[0] == 1) {
                mType[0].setText("REFLECTIVE PAIR");
            } else {
                mType[0].setText("OPTICAL SINGLE");
            }
            if (MyVar.mLpType[1] == 0) {
                mType[1].setText("OPTICAL SINGLE");
            } else if (MyVar.mLpType[1] == 1) {
                mType[1].setText("REFLECTIVE PAIR");
            } else {
                mType[1].setText("OPTICAL SINGLE");
            }
            // A section type other than 0 or 1 leaves the label as it was.
            if (MyVar.mSectType == 0) {
                mSectType.setText("DISABLED");
            } else if (MyVar.mSectType == 1) {
                mSectType.setText("PREDICTIVE");
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Shows a confirmation dialog; "Yes" restores defaults, "No" closes it without changes.
     */
    private void default_alert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to Reset these settings?");
        // With cancel disabled, the back key and outside taps do not dismiss the dialog, so the
        // user must answer Yes or No.
        builder.setCancelable(false);
        // Most defaults go into the text fields only and reach the globals on the next update tick
        // or in onDestroy, after unit scaling. For example, the test speed text "5.0" becomes 500
        // when mSysunit is false. Settings that have no field, such as seed delay, section type,
        // speed source and loop types, are also written to the globals directly.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mHi[0].setText(Integer.toString(0));
                mHi[1].setText(Integer.toString(0));
                mLo[0].setText(Integer.toString(0));
                mLo[1].setText(Integer.toString(0));
                mDelay[0].setText(Integer.toString(10));
                mDelay[1].setText(Integer.toString(10));
                mCnt[0].setText(Integer.toString(120));
                mCnt[1].setText(Integer.toString(120));
                MyVar.mSeedDelay[0] = 10;
                MyVar.mSeedDelay[1] = 10;
                MyVar.mSectType = 0;
                // setChecked does not fire the OnClickListeners, so the globals are set here too.
                mSectLogic.setChecked(false);
                mWork.setChecked(false);
                mPolarity.setChecked(false);
                MyVar.mSectLogic = 0;
                MyVar.mExtWorkEn = false;
                MyVar.mPolarity = false;
                mRunVar.setText(Integer.toString(25));
                mTurnOffDelay.setText(Integer.toString(60));
                // Speed source 0 and loop type 0 show as "DISABLED" and "OPTICAL SINGLE" once
                // update relabels the buttons.
                MyVar.mSpdInstalled = 0;
                MyVar.mLpType[0] = 0;
                MyVar.mLpType[1] = 0;
                mTestSpeed.setText(Float.toString(5));
                mSpeedCal.setText(Float.toString(100));
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling only closes the dialog, and no field or global is changed.
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
