// Stand-in for Google Play services' AppIndexApi: page views sent for app indexing are accepted
// and reported nowhere.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class AppIndexApi {

	public void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl, List<?> outLinks) {
	}

	public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
	}
}
