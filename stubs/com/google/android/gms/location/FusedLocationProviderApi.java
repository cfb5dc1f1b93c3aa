// Stand-in for Google Play services' FusedLocationProviderApi: the last location is the device's
// last known location from Android's LocationManager, trying GPS, then network, then passive.
// Under Robolectric a run sets these with shadowOf(locationManager).setLastKnownLocation.
// Updates are the GPS provider's fixes on the main looper (under Robolectric: simulateLocation).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = {
		LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
	};

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		return null;
	}

	private final Map<LocationListener, android.location.LocationListener> mUpdates =
			new HashMap<LocationListener, android.location.LocationListener>();

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		// as Play services does, a new request for the same listener replaces the earlier one
		removeLocationUpdates(client, listener);
		android.location.LocationListener fixes = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mUpdates.put(listener, fixes);
		LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener fixes = mUpdates.remove(listener);
		if (fixes != null) {
			((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixes);
		}
	}
}
