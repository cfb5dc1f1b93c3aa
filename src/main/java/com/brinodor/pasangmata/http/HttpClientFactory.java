/*
 * Lazily creates one shared HTTP client backed by a thread-safe connection pool; synchronization
 * makes concurrent first callers receive the same instance.
 */
package com.brinodor.pasangmata.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpClientFactory
{
	private static DefaultHttpClient client;

	public static synchronized DefaultHttpClient getThreadSafeClient() {
		if (client != null)
			return client;
		else
		{
			// The throwaway client only supplies the default parameters and scheme registry that
			// the pooled manager needs.
			client = new DefaultHttpClient();
			ClientConnectionManager mgr = client.getConnectionManager();
			HttpParams params = client.getParams();
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
			return client;
		}
	}
}
