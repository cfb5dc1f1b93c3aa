/*
 * Turns a broadcast request into a network job: it copies the intent extras and the receiving
 * context into a ThreadPoolObject and hands it to the shared connector, POST to doPost and every
 * other method to doGet.
 */
package com.brinodor.pasangmata.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinodor.pasangmata.utils.Utils;

public class URLConnectionReceiver extends BroadcastReceiver
{
	private static final String TAG = "URLConnectionReceiver";
	private URLConnector urlConn;

	@Override
	public void onReceive(Context context , Intent intent) 
	{
		Utils.writeLog(TAG, "onReceive");
		Bundle bundle = intent.getExtras();
		ThreadPoolObject to = new ThreadPoolObject();
		
		to.setContext(context);
		to.setCallerId(bundle.getString(HttpDefault.TAG_CALLER_ID));
		to.setActionId(bundle.getInt(HttpDefault.TAG_ACTION_ID));
		to.setUrl(bundle.getString(HttpDefault.TAG_URL));
		to.setMethod(bundle.getString(HttpDefault.TAG_METHOD));
		to.setPage(bundle.getInt(HttpDefault.TAG_PAGE));
		to.setSave(bundle.getBoolean(HttpDefault.TAG_SAVE, false));
		// Missing flags default to no save, deletion before saving, and no reload.
		to.setDeleteDB(bundle.getBoolean(HttpDefault.TAG_DELETE_DB, true));
		to.setReload(bundle.getBoolean(HttpDefault.TAG_RELOAD, false));
		to.setID(bundle.getString(HttpDefault.TAG_MODE));
		// The credential is read under the Authorization header name, not under a TAG_ key.
		to.setAuthentication(bundle.getString(HttpDefault.HEADER_AUTHENTICATION));
		
		if (bundle.getString(HttpDefault.TAG_CONTENT) != null)
			to.setContent(bundle.getString(HttpDefault.TAG_CONTENT));
		
		if (bundle.getByteArray(HttpDefault.TAG_FILE) != null)
			to.setFile(bundle.getByteArray(HttpDefault.TAG_FILE));
		
		if (bundle.getString(HttpDefault.TAG_CONTENTTYPE) != null)
			to.setContentType(bundle.getString(HttpDefault.TAG_CONTENTTYPE));

		// Without a URL the request is dropped; only the logging below still runs.
		if (bundle != null && bundle.getString(HttpDefault.TAG_URL) != null)
		{
			try
			{
				// A null method makes equals throw, and the swallowed NullPointerException drops
				// the request silently.
				urlConn = URLConnector.getInstance();
				// SEND_INFO and GET requests both go through doGet here.
				if (to.getMethod().equals(HttpDefault.HTTP_METHOD_POST))
					urlConn.doPost(to);
				else
					urlConn.doGet(to);
			}
			catch(NullPointerException e){}
		}
		String TAG = URLConnectionReceiver.class.getSimpleName();
		Log.d(TAG, "TAG_URL->"+to.getUrl());
		Log.d(TAG, "TAG_CALLER_ID->"+to.getCallerId());
		Log.d(TAG, "TAG_ACTION_ID->"+to.getActionId());
		Log.d(TAG, "TAG_METHOD->"+to.getMethod());
		Log.d(TAG, "TAG_SAVE->"+to.getSave());
	}
}
