/*
 * Shows contributions one per page in a ViewPager, where each page is a DetailKontribusiFrg built
 * from the item at its index in listKontribusi. settings reads the intent. A data URI, a "data"
 * extra or a "url" extra containing "/contribution/" supplies a single contribution id, which
 * contributionsDoLoad fetches through Loader, and the receiver adds the result when the
 * "tbl_kontribusi" broadcast arrives. Without an id, the rows of the passed function are read from
 * tbl_kontribusi and the pager moves to the passed position. Pages are reported to App Indexing as
 * viewed and then ended, through mClient, which is connected in onStart and disconnected in
 * onStop.
 */
package com.brinodor.pasangmata;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.brinodor.pasangmata.fragments.DetailKontribusiFrg;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.parser.KontribusiParser;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailKontribusi extends PasangMataActivity implements DetailKontribusiFrg.AppIndexingListener {

	private ViewPager viewPager;
	private MyFragmentPagerAdapter pagerAdapter;
	private ArrayList<KontribusiItem> listKontribusi;

	/**
	 * A non-null contributionId selects the single-item network path. Otherwise function selects
	 * which table rows are shown and whether they are reversed.
	 */
	private String contributionId, function;
	private int mIntPage = 1, mIntPageTotal = 1;
	private Bundle bundle;
	/**
	 * mPosition is the page last reported by onPageSelected and starts at 0. selectedPosition is
	 * the position passed in the intent.
	 */
	private int mPosition,selectedPosition;

	private String TAG = "DetailKontribusi";
	private GoogleApiClient mClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.writeLog(TAG, "___onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kontribusi_detail);

		// settings must run first, because it sets contributionId, function, the list and the
		// pager adapter that both load paths use.
		settings();
		if(contributionId != null)
			contributionsDoLoad(contributionId);
		else 
			loadContributionDB();
	}

	@Override  
	protected void onStart() {
		Utils.writeLog(TAG, "onStart");
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		mClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		// The single-item path only ever holds item 0. The table path ends indexing for the last
		// selected page, and the size check guards that index.
		if (Utils.assertValue(contributionId)) {
			if (Utils.assertValue(listKontribusi) && listKontribusi.size() > 0 
					&& Utils.assertValue(listKontribusi.get(0))) {
				indexingStop(listKontribusi.get(0));
			}
		} else {
			if (Utils.assertValue(listKontribusi) && listKontribusi.size() > mPosition
					&& Utils.assertValue(listKontribusi.get(mPosition))) {
				indexingStop(listKontribusi.get(mPosition));
			}
		}
		mClient.disconnect();
	}

	private boolean loadContributionDB() {
		Splash.instanceDB(this);
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		boolean dBoolLoad = false;
		// String.valueOf turns a null function into the text "null", so the query still gets a
		// non-null argument.
		String query = "function=?";
		Cursor row = mDbMain.query("tbl_kontribusi", KontribusiWP.col,
				query, new String[] { String.valueOf(function) }, null, null, null);

		if (row.moveToFirst()) {
			mIntPageTotal = setItems(row, listKontribusi, mIntPage, this);
			// Reversed like the list in BookmarkList, so the position passed from there finds the
			// same item.
			if (function.equals("bookmark")) {
				Collections.reverse(listKontribusi);
			}

			pagerAdapter.notifyDataSetChanged();
			// The pages are created by notifyDataSetChanged before the jump. When the starting
			// page is 0, indexing is started just below; other positions rely on onPageSelected.
			viewPager.setCurrentItem(selectedPosition);
			dBoolLoad = true;

			if (selectedPosition == 0 && listKontribusi != null && listKontribusi.get(0) != null) {
				indexingStart(listKontribusi.get(0));
			}
		}
		row.close();
		return dBoolLoad;
	}

	/**
	 * Reads each column by its fixed position in KontribusiWP.col, skipping index 20, and reads
	 * latitude and longitude by name. Returns the page total held in the last row, or 1 when the
	 * cursor is empty.
	 */
	private int setItems(Cursor row, List<KontribusiItem> list , int mIntPage, Context ctx) {

		int totalPage = 1;
		int count = row.getCount();

		// Use Image Max Size //
		int imageSize = Utils.getScreenWidth(ctx) - Utils.convertDensityPixel(10, getResources());
		// The width is the screen width minus Utils.convertDensityPixel(10, ...), capped at 720: a
		// result of 1050 becomes 720, while 465 stays 465.
		if (imageSize > 720) imageSize = 720;


		for (int i = 0; i < count; i++) {
			KontribusiItem item = new KontribusiItem();
			item.setContent(row.getString(0));
			item.setType(row.getString(1));

			String photo = row.getString(2);
			if (photo != null && !photo.equals("")) {
				// For example, ".../a.jpg" becomes ".../a.jpg?w=720", while a URL that already
				// contains "?w=" is kept unchanged.
				if (!photo.contains("?w=")) {
					item.setFiles_photo(row.getString(2) + "?w=" + imageSize);
				} else {
					item.setFiles_photo(row.getString(2));
				}
			}
			Utils.writeLog(TAG, "___Image URL : " + item.getFiles_photo());
			
			item.setCreator_avatar(row.getString(3));
			item.setCreator_name(row.getString(4));
			item.setTopic_title(row.getString(5));
			item.setPublish_pd(row.getString(6));
			item.setImagePreloader(row.getBlob(7));
			item.setStats_comment(row.getString(8));
			item.setContributionId(row.getString(9));
			item.setTopicId(row.getString(10));
			item.setVideo_hls(row.getString(11));
			totalPage = row.getInt(12);
			item.setPage(row.getInt(13));
			item.setTitle(row.getString(14));
			item.setUrl(row.getString(15));
			item.setUsedByDetikcom(row.getInt(16));
			item.setStatus(row.getString(17));
			item.setLocation(row.getString(18));
			item.setChosen(row.getInt(19));
			item.setStats_view(row.getString(21));
			item.setLatitude(row.getDouble(row.getColumnIndex("latitude")));
			item.setLongitude(row.getDouble(row.getColumnIndex("longitude")));
			list.add(item);
			// The caller left the cursor on its first row, and the loop runs exactly getCount
			// times, so it never reads past the last row.
			row.moveToNext();
		}

		return totalPage;
	}

	private void settings() {
		Uri data = getIntent().getData();
		if(data != null) {
			String url = data.toString();
			Utils.writeLog(TAG, "___URL DEEP LINKING: " + url);
			int pos = url.indexOf("/contribution/");
			contributionId = url.substring(pos+14);
		} else {
			bundle = getIntent().getExtras();
			if (bundle != null) {
				// The key spelling matches the extra put by BookmarkList.
				selectedPosition = bundle.getInt("POSSITION");
				mIntPage = bundle.getInt("PAGE");
				function = bundle.getString("FUNCTION");
				contributionId = bundle.getString("data");
				if(contributionId == null) {
					String url = bundle.getString("url");
					String notificationId = bundle.getString("push_notification_id");
					if(url != null && url.contains("/contribution/")) {
						int pos = url.indexOf("/contribution/");
						contributionId = url.substring(pos+14);
						Utils.writeLog(TAG, "___URL NOTIF: " + url);

						// The notification is cancelled by the int "id" extra.
						int myNum = bundle.getInt("id");  
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
						nMgr.cancel(myNum);  

						doOpenNotification(notificationId);
					}
				}
			}
		}


		mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
		listKontribusi = new ArrayList<KontribusiItem>();

		viewPager = (ViewPager) findViewById(R.id.pager);

		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
				listKontribusi);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Remembers the previous page so that its indexing can be ended when another page is
			// selected.
			private int posBefore = -1;

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int pos) {
                mPosition = pos;
				// This unregisters the network receiver on every page change; the catch in
				// contributionsDidLoad absorbs the error when it is not registered.
				contributionsDidLoad();

				// indexing start
				if (listKontribusi.get(pos) != null) {
					indexingStart(listKontribusi.get(pos));
				}

				// The first selection has no earlier page to end.
				if (posBefore == -1)
					posBefore = pos;
				else {
					// indexing stop
					if (listKontribusi.get(posBefore) != null) {
						indexingStop(listKontribusi.get(posBefore));
					}
					posBefore = pos;
				}
			}
		});
	}

	/**
	 * Being static, it holds no activity reference. It shares the listKontribusi instance, so
	 * adding items and calling notifyDataSetChanged creates the new pages.
	 */
	private static class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<KontribusiItem> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<KontribusiItem> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int index) {
			Bundle b = new Bundle();
			b.putParcelable("data", list.get(index));
			return DetailKontribusiFrg.newInstance(b);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	private void contributionsDoLoad(String contributionId) {

		// Registered before the request starts, so the reply broadcast cannot arrive before anyone
		// is listening. The action matches the name given to Loader.
		registerReceiver(receiver, new IntentFilter("tbl_kontribusi"));
		Loader loader = new Loader(this, "tbl_kontribusi", 0);
		loader.loadContributions(contributionId);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "info", or one arriving when there is no id, adds nothing, but
			// it still unregisters the receiver below.
			if(Utils.assertValue(contributionId) && Utils.assertValue(intent.getStringExtra("info"))) {
				String resultInfo = intent.getStringExtra("info");
				KontribusiParser parser = new KontribusiParser();
				KontribusiItem item = parser.parseItem(resultInfo);
				
				if(item != null) {
					String photo = item.getFiles_photo();
					// The same width rule as in setItems: screen width minus 10 converted, capped
					// at 720.
					if (photo != null && !photo.equals("") && !photo.contains("?w=")) {
						int imageSize = Utils.getScreenWidth(DetailKontribusi.this) - Utils.convertDensityPixel(10, getResources());
						if (imageSize>720) imageSize = 720;
						item.setFiles_photo(photo+"?w="+imageSize);
						Utils.writeLog(TAG, "___Image URL : " + item.getFiles_photo());
					}					
					
					listKontribusi.add(item);
					pagerAdapter.notifyDataSetChanged();
				}

				// indexing start
				if (Utils.assertValue(listKontribusi) && listKontribusi.size() > 0 
						&& Utils.assertValue(listKontribusi.get(0))) {
					indexingStart(listKontribusi.get(0));
				}
			} 

			// The receiver is dropped after the first broadcast, so each load adds at most one
			// item.
			contributionsDidLoad();			
		}
	};

	private void contributionsDidLoad() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and this method is called from several places.
		try {
			unregisterReceiver(receiver);
		}catch (Exception e){}
	}

	@Override
	protected void onDestroy() {
		// Both receivers are dropped only when the screen goes away, so a result arriving while it
		// is paused or stopped is still handled.
		contributionsDidLoad();
		didSend();
		super.onDestroy();
	}

	@Override
	public void indexingStart(KontribusiItem aItem) {
		if (Utils.assertValue(aItem.getUrl())) {		
			String urlWithoutHttps = aItem.getUrl();
			if(urlWithoutHttps.contains("https://"))
				urlWithoutHttps = aItem.getUrl().replace("https://", "");

			Uri APP_URI = Uri.parse("android-app://com.brinodor.pasangmata"+"/"+urlWithoutHttps);
			Uri WEB_URL = Uri.parse(aItem.getUrl()); 

			Utils.writeLog(TAG,"___Indexing Start "+ aItem.getTitle());
			AppIndex.AppIndexApi.view(mClient, this,APP_URI,aItem.getTitle(), WEB_URL, null);
		}
	}

	@Override
	public void indexingStop(KontribusiItem aItem) {
		// The app URI is built exactly as in indexingStart, so the end call names the same page
		// that was started.
		if (Utils.assertValue(aItem.getUrl())) {
			String urlWithoutHttps = aItem.getUrl();
			if(urlWithoutHttps.contains("https://"))
				urlWithoutHttps = aItem.getUrl().replace("https://", "");

			Uri APP_URI = Uri.parse("android-app://com.brinodor.pasangmata"+"/"+urlWithoutHttps);

			AppIndex.AppIndexApi.viewEnd(mClient, this, APP_URI);
		}
	}

	private void doOpenNotification(String aNotificationId) {
		Utils.writeLog(TAG, "___ doOpenNotification"+aNotificationId);
		// The receiver stays registered until a success reply or onDestroy. A failure reply leaves
		// it registered.
		registerReceiver(openNotificationReceiver, new IntentFilter("8"));
		// The action "8" matches the filter registered just above.
		Loader loader = new Loader(this, "8", 8);
		loader.postOpenNotification(aNotificationId);
	}

	private BroadcastReceiver openNotificationReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A true HTTP_ERROR_CODE marks a failure; when the extra is absent, the reply counts
			// as success.
			boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			if (error) {
				Utils.writeLog(TAG, "___ Open Notification Failed");
			} else {
				Utils.writeLog(TAG, "___ Open Notification Success");
				didSend();
			}
		}
	};

	private void didSend() {
		// Wrapped in a try block because both a success reply and onDestroy call this, and the
		// second call finds nothing registered.
		try {
			unregisterReceiver(openNotificationReceiver);
		} catch (Exception e) {
		}
	}
}
