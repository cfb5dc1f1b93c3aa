// Stand-in for jGoogleAnalytics' LoggingAdapter: the logging hook the app implements
// (utils/LoggingAndroid) and gives to JGoogleAnalyticsTracker.
package com.boxysystems.jgoogleanalytics;

public interface LoggingAdapter {
	void logError(String message);

	void logMessage(String message);
}
