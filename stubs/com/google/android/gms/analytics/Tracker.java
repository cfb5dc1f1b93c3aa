// Stand-in for Google Analytics (Play services) Tracker: screen names and hits are accepted and
// sent nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
