package lanvobex.wl410_legend_wifi.service;

import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Takes the tablet's GPS fixes and keeps MyVar.mSatSpeed at the last fix's speed in km/h.
 */
public class GpsService implements LocationListener {
	private static final String TAG = "Gps_Service";

	private Context mMainAct;
	protected GlobalVariables MyVar;
	private LocationManager mLocationManager;

	public GpsService(Context context) {
		Log.i(TAG, "Service Started");
		mMainAct = context;
		MyVar = (GlobalVariables) context.getApplicationContext();
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without the permission this call does nothing. MainActivity calls StartGps again once
		// the permission is granted.
		StartGps();
	}

	/**
	 * Asks for updates once a second; does nothing while the fine location permission is missing.
	 */
	public void StartGps() {
		if (mMainAct.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// A minimum distance of 0 keeps fixes coming while standing still, so mSatSpeed falls
			// back to 0.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fix gives m/s.
		MyVar.mSatSpeed = location.getSpeed() * 3.6f;
	}
}
