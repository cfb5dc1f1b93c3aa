/*
 * Loads the page named by the "url" extra in a WebView inside this activity, with a progress bar
 * that follows loading and hides at 100. The "view" extra, when present, is sent as the analytics
 * screen name and gates the start and stop reports. LoadListener wraps raw HTML with a viewport
 * head and loads it into the same WebView.
 */
package com.brinodor.pasangmata;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutDetail extends PasangMataActivity {

	private WebView mWebLogin;
	private ProgressBar mBar;
	private String mUrl;
	private String mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		settings();
	}

	private void settings() {
		mWebLogin = (WebView) findViewById(R.id.web_view);
		mBar = (ProgressBar) findViewById(R.id.progressBar);
		WebSettings settings = mWebLogin.getSettings();
		// LOAD_NO_CACHE makes the WebView fetch from the network instead of its cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		mWebLogin.setBackgroundColor(Color.parseColor("#ffffff"));
		mUrl = getIntent().getStringExtra("url");
		mView = getIntent().getStringExtra("view");

		mBar.setMax(100);
		mBar.setVisibility(View.VISIBLE);

		// Returning true after loadUrl keeps followed links inside this WebView.
		final class DemoWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		}

		mWebLogin.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				mBar.setProgress(progress);
				if (progress == 100) {
					mBar.setVisibility(View.GONE);
				}
			}
		});

		mWebLogin.setWebViewClient(new DemoWebViewClient());
		mWebLogin.loadUrl(mUrl);
	}

	/**
	 * For example, "<p>x</p>" becomes the viewport head, then "<p>x</p>", then "</body></html>".
	 */
	public static String changedHeaderHtml(String htmlText) {

		String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head>";
		String closedTag = "</body></html>";
		return head + htmlText + closedTag;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // mView is set in onCreate, which runs before onStart, so this check reflects the
	    // launching intent.
	    if(mView!=null)
	    {
		    GoogleAnalytics.getInstance(this).reportActivityStart(this);
		    Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		    t.setScreenName(mView);
		    t.send(new HitBuilders.AppViewBuilder().build());
	    }
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    if(mView!=null)
	    	GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}
	class LoadListener {
		public void processHTML(final String html) {
			// A null base URL loads the string itself as UTF-8 HTML.
			String changeFontHtml = changedHeaderHtml(html);
			mWebLogin.loadDataWithBaseURL(null, changeFontHtml, "text/html",
					"UTF-8", null);
		}
	}
}
