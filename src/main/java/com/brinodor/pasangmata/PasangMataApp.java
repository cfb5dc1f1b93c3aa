/*
 * Application object that sets up crash reporting, the image loader and two analytics clients once
 * at process start, then hands trackers out to activities. getTracker builds one Google Analytics
 * tracker per TrackerName on first request and caches it, so later calls return that same
 * instance. The JGoogleAnalytics tracker is built in onCreate and returned as is by its getter.
 */
package com.brinodor.pasangmata;

import android.app.Application;

import com.boxysystems.jgoogleanalytics.JGoogleAnalyticsTracker;
import com.crashlytics.android.Crashlytics;
import com.brinodor.pasangmata.utils.LoggingAndroid;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class PasangMataApp extends Application {

	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}
	
	private static final String PROPERTY_ID = "UX-XXXXXXXX-X";
	public static int GENERAL_TRACKER = 0;
	private JGoogleAnalyticsTracker mJGoogleAnalyticsTracker;
	/**
	 * Cache of trackers keyed by name, filled lazily and accessed only inside the synchronized
	 * getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two threads asking for the same name cannot both create and store a tracker.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.enableAdvertisingIdCollection(true);
		     
			Tracker tracker;
			// APP_TRACKER and ECOMMERCE_TRACKER are configured from XML resources, while
			// GLOBAL_TRACKER is built from the property id string.
			if (trackerId == TrackerName.APP_TRACKER) {
				tracker = analytics.newTracker(R.xml.app_tracker);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				tracker = analytics.newTracker(PROPERTY_ID);
			} else {
				tracker = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			
			mTrackers.put(trackerId, tracker);

		}
		return mTrackers.get(trackerId);
	}//end getTracker

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());

		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(Utils.getDefaultDisplayImageOption())
				.discCacheFileCount(50).threadPoolSize(20)
				.build();

		// Initializes the shared ImageLoader that activities use through
		// getInstance().displayImage; the config keeps at most 50 files in the disc cache and uses
		// 20 loader threads.
		ImageLoader.getInstance().init(config);
		
		// Any failure here is caught and ignored, leaving the tracker null, so
		// getJGoogleAnalyticsTracker then returns null.
		try {
			mJGoogleAnalyticsTracker = new JGoogleAnalyticsTracker ("PasangMata", "1.4.0", 
					"UA-XXXXXX-XXX", 
					"http://app.example", 
					"http://stats.example/collect.gif",
					"1440x900","en-us", "32-bit", "9");
			
			LoggingAndroid logAndroid = new LoggingAndroid();
			mJGoogleAnalyticsTracker.setLoggingAdapter(logAndroid);
		} catch (Exception e) {
		}

	}//end on Create

	public JGoogleAnalyticsTracker getJGoogleAnalyticsTracker() {
		return mJGoogleAnalyticsTracker;
	}

}
