// Stand-in for Google Play services' AppIndex: the Api token for GoogleApiClient and the
// AppIndexApi, which reports nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public class AppIndex {

	public static final Api APP_INDEX_API = new Api();

	public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
