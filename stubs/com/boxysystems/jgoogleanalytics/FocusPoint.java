// Stand-in for jGoogleAnalytics' FocusPoint: the named page or event the app tracks.
package com.boxysystems.jgoogleanalytics;

public class FocusPoint {

	private final String mName;

	public FocusPoint(String name) {
		mName = name;
	}
}
