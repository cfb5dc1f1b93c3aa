// Stand-in for Google Maps' MapView: a plain FrameLayout (so layouts can inflate it) that draws
// only its background and owns one GoogleMap stand-in. The lifecycle calls forwarded by the
// app's fragments have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private GoogleMap mMap;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public GoogleMap getMap() {
		if (mMap == null) {
			mMap = new GoogleMap(getContext());
		}
		return mMap;
	}
}
