// Stand-in for Google Play services' LocationRequest: the app sets a priority and an interval;
// the stand-in's updates come as the provider gives them, so both are accepted and not kept.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}
}
