package lanvobex.wl410_legend_wifi.helper;

import lanvobex.wl410_legend_wifi.activity.SeedersetupActivity;

import android.content.Context;

/**
 * Seed rate alarms, one HIGH and one LOW slot per loop (slots lp*2 and lp*2+1). The status screen
 * shows the first slot that is not null.
 */
public class AlarmHelper {

	/**
	 * There are two slots per loop, so GlobalVariables.MAX_LOOP must not exceed 20.
	 */
	public String[] AlarmMsg = new String[40];
	// An acknowledged slot stays empty until its condition clears.
	private boolean[] mAcked = new boolean[40];

	protected GlobalVariables MyVar;

	public AlarmHelper(Context context) {
		MyVar = (GlobalVariables) context.getApplicationContext();
	}

	/**
	 * Runs once a second. A loop whose work delay is still counting down raises nothing.
	 */
	public void AlarmCheck() {
		for (int lp = 0; lp < GlobalVariables.MAX_LOOP; lp++) {
			if (MyVar.mWorkDelay[lp] > 0) {
				MyVar.mWorkDelay[lp]--;
				continue;
			}
			int high = -1, low = -1;
			if (MyVar.mWsOn) {
				for (int i = 0; i < MyVar.mSnrCnt[lp]; i++) {
					// A HIGH limit of 0 turns the HIGH alarm off for that loop.
					if (high < 0 && MyVar.mRateHi[lp] > 0 && MyVar.mSeedRate[lp][i] > MyVar.mRateHi[lp]) {
						high = i;
					}
					if (low < 0 && MyVar.mSeedRate[lp][i] < MyVar.mRateLo[lp]) {
						low = i;
					}
				}
			}
			// With no offending row, the index is -1 and the text reads "ROW 0", but SetAlarm
			// drops it and clears the slot.
			SetAlarm(lp * 2, high, "LOOP " + (lp + 1) + " ROW " + (high + 1) + " HIGH RATE");
			SetAlarm(lp * 2 + 1, low, "LOOP " + (lp + 1) + " ROW " + (low + 1) + " LOW RATE");
		}
	}

	private void SetAlarm(int slot, int row, String msg) {
		if (row < 0) {
			AlarmMsg[slot] = null;
			mAcked[slot] = false;
		} else if (!mAcked[slot]) {
			AlarmMsg[slot] = msg;
		}
	}

	public void AlarmAck(int i) {
		AlarmMsg[i] = null;
		mAcked[i] = true;
	}

	/**
	 * The screen where a raised alarm's limits are set, or null for an empty slot.
	 */
	public Class<?> AlarmGoto(int i) {
		return (AlarmMsg[i] != null) ? SeedersetupActivity.class : null;
	}
}
