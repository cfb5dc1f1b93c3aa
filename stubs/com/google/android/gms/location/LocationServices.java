// Stand-in for Google Play services' LocationServices: the Api token for GoogleApiClient and the
// fused provider, which reads Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
