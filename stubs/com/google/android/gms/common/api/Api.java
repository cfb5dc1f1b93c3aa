// Stand-in for Google Play services' Api: the token handed to GoogleApiClient.Builder.addApi
// (LocationServices.API, AppIndex.APP_INDEX_API). It carries nothing.
package com.google.android.gms.common.api;

public class Api {
}
