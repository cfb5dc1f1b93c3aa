// Stand-in for jGoogleAnalytics' JGoogleAnalyticsTracker: takes the app's settings and focus
// points and sends nothing (no network), so it has nothing to log either.
package com.boxysystems.jgoogleanalytics;

public class JGoogleAnalyticsTracker {

	private LoggingAdapter mLoggingAdapter;

	public JGoogleAnalyticsTracker(String appName, String appVersion, String trackingCode, String hostName,
			String gifUrl, String screenResolution, String language, String colorDepth, String flashVersion) {
	}

	public void setLoggingAdapter(LoggingAdapter loggingAdapter) {
		mLoggingAdapter = loggingAdapter;
	}

	public void trackAsynchronously(FocusPoint focusPoint) {
	}
}
