// Stand-in for Google Play services' location LocationListener: the callback the app's
// activities and fragments implement for new fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
