/*
 * Signs a user in through an OAuth page in a WebView, then exchanges the returned code for an
 * access token and a profile. The page redirects to signinSuccess.html with the code, and
 * onPageFinished picks it up. It then shows a progress dialog and starts a background thread that
 * calls the token and user endpoints, fills and saves the DetikID, and ends the activity with
 * RESULT_OK or RESULT_CANCELED.
 */
package com.brinodor.detikconnect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinodor.pasangmata.PasangMataActivity;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.http.HttpClientGet;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class Login extends PasangMataActivity{
	/**
	 * Base URL of the connect service, overridable through a system property. Every endpoint and
	 * the redirect URL are built by appending paths to it, so it needs its trailing slash.
	 */
	public static final String mStrConnect = System.getProperty("pasangmata.connect", "https://connect.portal.example/");
 
    private WebView mWebLogin;
    private DetikID mDetikId;
    /**
     * String resource shown by mShowMessage.
     */
    private int mIntMessage=R.string.login_success;
    private ProgressDialog mProgressDialog;
    private ProgressBar mBar;
    
    private Runnable mShowMessage=new Runnable() {
		public void run() {
			Toast.makeText(Login.this, mIntMessage, Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		settings();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void settings() {
		
		
		
		// Profile loaded from the activity's preferences. The login thread fills it and saves it.
		mDetikId = new DetikID(mPref);
		mWebLogin=(WebView)findViewById(R.id.web_view);
		mBar = (ProgressBar) findViewById(R.id.progressBar);
		
		WebSettings setting = mWebLogin.getSettings();
		// With no cache and no app cache, each sign-in page is fetched fresh.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setAppCacheEnabled(false);
		setting.setJavaScriptEnabled(true);
		
		CookieSyncManager.createInstance(Login.this);
		
		// Existing cookies are removed before the page loads, so the sign-in page does not reuse
		// an earlier session.
		CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
		
		// The redirect URL given here is the same one the token request sends and the one
		// onPageFinished watches for.
		mWebLogin.loadUrl(mStrConnect + "oauth/authorize?ui=apps&clientId=YOUR_CLIENT_ID&redirectUrl=" + mStrConnect + "signinSuccess.html");
		
		mBar.setMax(100);
		mBar.setVisibility(ProgressBar.VISIBLE);
		
		mWebLogin.setWebChromeClient(new WebChromeClient() 
		{
			public void onProgressChanged(WebView view, int progress) 
			{
				mBar.setProgress(progress);
				// The bar is hidden once a page reports full progress. Nothing shows it again for
				// later pages.
				if(progress==100)
					mBar.setVisibility(ProgressBar.GONE);
			    

			}
		});
		
		mWebLogin.setWebViewClient(new WebViewClient(){
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				
			}
			// certificate errors are never accepted
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				handler.cancel();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				super.onPageFinished(view, url);
				
				// Only the redirect carrying ?code= starts the exchange. URLs containing
				// "repeater" are skipped even when they match.
				if (url.contains(mStrConnect + "signinSuccess.html?code=")  && !url.contains("repeater")){
				
					String code = "";
					// If the URL cannot be parsed or has no code parameter, code stays empty and
					// the exchange still runs with it.
					try {
						List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "utf-8");
						for (NameValuePair param : params){
							System.out.println(param.getName());
							if (param.getName().equals("code")) {
								code=param.getValue();
								break;
							}
						}
					} catch (Exception e) {}
					
					final String strCode = code;
					Runnable runnable = new Runnable() {
						public void run() {
							HttpClientGet conn = new HttpClientGet();
							// These are blocking network calls, which is why they run on the
							// background thread rather than the UI thread.
							conn.connect(mStrConnect + "oauth/accessToken?code="+strCode+"&clientId=YOUR_CLIENT_ID&clientSecret=YOUR_CLIENT_SECRET&redirectUrl=" + mStrConnect + "signinSuccess.html",null);
							byte[] hasil=conn.getByteData();
							conn.disconnect();
							try {
								
								// A missing "expired" becomes 0. A reply without "accessToken"
								// (the service's error reply) or a body that is not a JSON
								// object goes to the catch below.
								JSONObject mJsObj = new JSONObject(new String(hasil));
								mDetikId.setExpired(mJsObj.optLong("expired"));
								String accessToken = mJsObj.getString("accessToken");
								mDetikId.setActKey(accessToken);
								
								
								// The same connection object is reused for the profile request
								// after the token request has disconnected it.
								conn.connect(mStrConnect + "rest/user?accessToken="+accessToken,null);
								hasil=conn.getByteData();
								DetikConnectParser profile = new DetikConnectParser(hasil);
								profile.parse(mDetikId);
								// Nothing is stored until the profile has parsed, so a failure
								// above leaves the saved session as it was. The in-memory expiry
								// and key may already have changed.
								mDetikId.saveDetikID();
								conn.disconnect();
								
								// mIntMessage is never reassigned, so this always shows the
								// login_success string.
								runOnUiThread(mShowMessage);
								Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
					            t.send(new HitBuilders.EventBuilder()
						    	.setCategory("Views/Menu")
						        .setAction("signin")
						        .setLabel("Menu/Signin/Sukses")
						        .build());
								setResult(RESULT_OK);
							} catch (Exception e) {
								// Any failure, including network errors and bad replies, ends with
								// RESULT_CANCELED and no toast.
								setResult(RESULT_CANCELED);
							}
							// Runs on success and on failure alike, and is called from the
							// background thread.
							mProgressDialog.dismiss();
							finish();
						}
					};
					
					// The dialog is created before the thread starts, so mProgressDialog is
					// already set when the runnable dismisses it.
					mProgressDialog = ProgressDialog.show(Login.this, "", getString(R.string.loading));
					Thread thread = new Thread(runnable);
					thread.start();
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		 // Starts analytics tracking for this activity; it is paired with reportActivityStop in
		 // onStop.
		 GoogleAnalytics.getInstance(Login.this).reportActivityStart(Login.this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(Login.this).reportActivityStop(Login.this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
	       // The action bar's up button closes the activity without setting a result.
	       case android.R.id.home:
	    	   finish();
	    	   ret = true;
	           break;
	       default:
	    	   ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
