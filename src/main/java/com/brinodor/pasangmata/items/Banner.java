/*
 * Builds a banner view that starts hidden, fetches ad XML for a zone on a background thread,
 * parses it into an AdsItem and then shows or hides the banner on the UI thread. Tapping a visible
 * banner opens the ad's URL with an ACTION_VIEW intent. abort interrupts the fetch so that a late
 * result does not touch the view. The context must be an Activity, because showBanner casts it to
 * post work to the UI thread.
 */
package com.brinodor.pasangmata.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.http.HttpClientGet;
import com.brinodor.pasangmata.parser.AdsHandler;
import com.brinodor.pasangmata.utils.Utils;
import com.brinodor.pasangmata.utils.XMLParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;

public class Banner {
	private RelativeLayout mLayoutBanner;
	public AdsItem mAdsItem;
	private ImageView mIVLogo;
	private Context mContext;
	private HttpClientGet mConn;
	private View mViewBanner;
	private Thread adsThread;

	public Banner(Context contex) {
		this.mContext = contex;
		mConn = new HttpClientGet();
		instance();
	}

	public void instance() {
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewBanner = mLayoutInflater.inflate(R.layout.banner, null);

		mLayoutBanner = (RelativeLayout) mViewBanner
				.findViewById(R.id.layout_banner);
		mIVLogo = (ImageView) mViewBanner.findViewById(R.id.banner_img);

		// Stays hidden until showBanner finds an ad with an image URL.
		mLayoutBanner.setVisibility(View.GONE);

		mLayoutBanner.setOnClickListener(onBannerClick);
	}

	private View.OnClickListener onBannerClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any failure to start the activity, such as no app for the URL, is swallowed.
			if (mAdsItem != null) {
				try {
					Intent myIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(mAdsItem.getUrl()));
					mContext.startActivity(myIntent);
				} catch (Exception e) {
				}
			}
		}
	};

	public void downloadBanner(String zone) {
		// With no connection no thread is started and the banner keeps its current state.
		if (Utils.cekConnection(mContext)) {
			// The base comes from the system property pasangmata.ads, or the built-in default, and
			// the zone is appended after the fixed path.
			final String Url = System.getProperty("pasangmata.ads", "http://android.newsportal.example/") + "ads/apimobileapps/pasangmata/android/" + zone;
			adsThread = new Thread() {
				@Override
				public void run() {

					try {
						// Cleared first, so a failed connect or an empty body ends with the banner
						// hidden.
						mAdsItem = null;

						if (mConn.connect(Url, null)) {
							mAdsItem = parseBanner(mConn.getByteData());
						}
						// abort sets this flag, so a cancelled fetch skips the view update; a
						// parse exception also skips it, because the catch comes first.
						if (!isInterrupted()) {
							showBanner();
						}
					} catch (Exception e) {
					}
				}
			};
			adsThread.start();
		}
	}

	public void abort() {
		if (adsThread != null)
			adsThread.interrupt();
	}

	/**
	 * Null or empty data gives null. Otherwise the XML is parsed through AdsHandler, and any
	 * non-null text is trimmed and passed through Utils.replace. Parse errors reach the caller.
	 */
	public static AdsItem parseBanner(byte[] data) throws Exception {
		if (data != null && data.length > 0) {
			AdsHandler handler = new AdsHandler();
			XMLParser xml = new XMLParser();
			xml.setHandler(handler);
			xml.setContent(new ByteArrayInputStream(data));
			xml.parse();
			AdsItem adsData = handler.getAdsData();
			if (adsData.getAdssText() != null)
				adsData.setAdsText(Utils.replace(adsData.getAdssText().trim()));

			return adsData;

		} else
			return null;
	}

	public View getBanner() {
		return mViewBanner;
	}

	public void clearAds() {
		mAdsItem = null;
		showBanner();
	}

	public boolean isEmpty() {
		return mAdsItem == null;
	}

	/**
	 * Always posted to the UI thread. The banner becomes visible only for a non-null item with a
	 * non-empty image URL, which is also stored as the ImageView's tag before loading.
	 */
	public void showBanner() {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (mAdsItem != null) {
					if (mAdsItem.getUrlAdsImage() != null
							&& !mAdsItem.getUrlAdsImage().equals("")) {
						mIVLogo.setTag(mAdsItem.getUrlAdsImage());

						ImageLoader.getInstance().displayImage(
								mAdsItem.getUrlAdsImage(), mIVLogo);
						mLayoutBanner.setVisibility(View.VISIBLE);
					} else {
						mLayoutBanner.setVisibility(View.GONE);
					}
				} else {
					mLayoutBanner.setVisibility(View.GONE);
				}
			}
		};
		((Activity) mContext).runOnUiThread(r);
	}

}
