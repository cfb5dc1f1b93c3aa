// Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory. It holds a
// new target, a new zoom (NaN keeps the current zoom) or bounds to centre on.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
	}

	/** The camera after this update is applied to current. */
	CameraPosition applyTo(CameraPosition current) {
		LatLng target = mTarget;
		if (mBounds != null) {
			target = new LatLng((mBounds.southwest.latitude + mBounds.northeast.latitude) / 2,
					(mBounds.southwest.longitude + mBounds.northeast.longitude) / 2);
		}
		float zoom = Float.isNaN(mZoom) ? current.zoom : mZoom;
		return new CameraPosition.Builder().target(target).zoom(zoom).build();
	}
}
