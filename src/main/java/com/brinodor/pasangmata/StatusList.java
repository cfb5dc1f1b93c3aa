/*
 * Lists the current user's contributions for the drawer entry passed in the intent, one page at a
 * time. A page is read first from the local table "tbl_kontribusi", keyed by function string and
 * page number, and a Loader download is started when needed. The download's broadcast makes the
 * receiver read the same page from the database again into mList, which the adapter displays.
 * mIntPage, mIntPageTotal and mIsDownload are shared by the initial load, the receiver,
 * swipe-to-refresh and the scroll listener. settings() must run before onStart, because it builds
 * the list, the adapter and the function string used as the query key.
 */
package com.brinodor.pasangmata;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.detikconnect.DetikID;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StatusList extends PasangMataActivity {
	
	private static final String TAG = "StatusList";
	
	private DetikID mDetikID;
	private ListView mListView;
	private ProgressBar mProgressBar;
	private SwipeRefreshLayout mRefreshLayout;
	private TextView mTitleTextView;
	private TextView mNoItemTextView;
	
	private ArrayList<KontribusiItem> mList;
	private KontribusiAdapter mAdapter;
	
	private DrawerMenu mDrawerMenu;
	
	private String mFunction;

	/**
	 * The current 1-based page and the total page count; the total is updated from the cached rows
	 * each time a page is read from the database.
	 */
	private int mIntPage = 1;
	private int mIntPageTotal = 1;
	/**
	 * True from the start of a download until its broadcast arrives; while true, the scroll
	 * listener starts no further downloads.
	 */
	private boolean mIsDownload = false;
	
	private ImageLoader mImageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_title);
		
		settings();
	}
	
	private void loadContributions() {
		// Runs only while the list is empty, so returning to this screen (onStart again) does not
		// reload.
		if (mList.size() == 0) {
			boolean dBoolLoad = loadContributionDB(mIntPage);
			// On a first call mIsDownload is false, so a download starts even when cached rows
			// were found; those rows show at once while it runs. A download is skipped only when
			// cached rows exist and a download is already running.
			if (!dBoolLoad || !mIsDownload) {
				contributionsDoLoad(mIntPage);
			}
		}
		
	}
	
	private void contributionsDoLoad(int aPageNumber) {
		mIsDownload = true;
		mRefreshLayout.setRefreshing(true);
		mProgressBar.setVisibility(View.VISIBLE);
		// Every download registers the receiver, and contributionsDidLoad (or onDestroy)
		// unregisters it.
		registerReceiver(receiver, new IntentFilter(
				"tbl_kontribusi"));
		// The action "tbl_kontribusi" matches the receiver's IntentFilter, so the finished
		// download reaches the receiver.
		Loader loader = new Loader(this, "tbl_kontribusi",
				0);
		loader.loadContributions(mFunction, aPageNumber);
	}
	
	private void contributionsDidLoad() {
		// The empty-list message depends on the drawer id: "approved" and "detikcom" have their
		// own messages, and any other id, including "moderasi", gets the moderation message.
		if (mAdapter.isEmpty()) {
			if (mDrawerMenu.getId().equals("approved")) {
				mNoItemTextView.setText(R.string.no_contribution_approved);
			} else if (mDrawerMenu.getId().equals("detikcom")) {
				mNoItemTextView.setText(R.string.no_contribution_on_detikcom);
			} else {
				mNoItemTextView.setText(R.string.no_contribution_on_moderation);
			}
			mNoItemTextView.setVisibility(View.VISIBLE);
		} else {
			mNoItemTextView.setVisibility(View.GONE);
		}

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// can happen here when this runs from onDestroy after a completed load; it is caught and
		// only logged.
		try {
			unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when the page has at least one cached row. KontribusiWP.setItems receives the
	 * cursor and mList, and its result becomes the page total.
	 */
	private boolean loadContributionDB(int dIntPage) {
		boolean dBoolLoad = false;
		// Makes sure the shared database exists even when Splash has not run in this process.
		Splash.instanceDB(this);
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		String query = "function=? and  page=?";
		String[] args = new String[] { mFunction, String.valueOf(dIntPage) };
		String[] col = KontribusiWP.col;
		Cursor row = mDbMain.query(
				"tbl_kontribusi", col, query,
				args, null, null, null);
		if (row.moveToFirst()) {
			mIntPageTotal = KontribusiWP.setItems(dIntPage,
					row, mList, mIntPage, this);
			mAdapter.notifyDataSetChanged();
			dBoolLoad = true;
		}
		row.close();
		return dBoolLoad;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean error = intent.getBooleanExtra(
					"HTTP_ERROR_CODE", false);
			if (error) {
				// After a failed page the counter steps back, so a later scroll asks for the same
				// page again; a failure on page 3 leaves mIntPage at 2. Page 1 never drops below
				// 1.
				if (mIntPage > 1) {
					mIntPage--;
				}
			} else {
				if (mIntPage == 1) {
					// A fresh page 1 replaces the list, so a refresh does not duplicate rows
					// already shown from the cache.
					mList.clear();
				}
				loadContributionDB(mIntPage);
			}
			
			mIsDownload = false;
			mRefreshLayout.setRefreshing(false);
			mProgressBar.setVisibility(View.GONE);
			contributionsDidLoad();
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		// The drawer entry's view name is the screen name reported to both trackers.
		t.setScreenName(mDrawerMenu.getView());
		t.send(new HitBuilders.AppViewBuilder().build());		


		FocusPoint focusPoint = new FocusPoint(mDrawerMenu.getView());
		((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker()
				.trackAsynchronously(focusPoint);
		
		loadContributions();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A download still running when the screen goes must not keep the receiver.
		contributionsDidLoad();
	}
	
	@SuppressLint("NewApi")
	private void settings() {
		
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setOnRefreshListener(new RefreshListener());
		mRefreshLayout.setColorScheme(R.color.actionbar_bg, R.color.base,
				R.color.actionbar_bg, R.color.base);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		// The default function, used when the drawer id matches none of the three ids below.
		mFunction = "latest";
		
		// initialize
		mDetikID = new DetikID(mPref);
		
		mDrawerMenu = getIntent().getParcelableExtra(
				DrawerMenu.KEY);

		mTitleTextView = (TextView) findViewById(R.id.title);
		
		mList = new ArrayList<KontribusiItem>();
		
		mAdapter = new KontribusiAdapter(StatusList.this, R.layout.small_contribution_item, mList);
		mTitleTextView.setText(mDrawerMenu.getName());
		mNoItemTextView = (TextView) findViewById(R.id.no_item_textview);
		mNoItemTextView.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.swipe_refresh_list_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new LoadMoreListener());

		String dci = mDetikID.getID();
		
		// The user id is put into the function string, which is both the request and the cache
		// key; for "approved" with id "abc" it becomes "getByDCId?dcId=abc&status=200".
		if (mDrawerMenu.getId().equals("moderasi")) {
			mFunction = String.format("getByDCId?dcId=%s&status=moderation",
					dci);
		} else if (mDrawerMenu.getId().equals("approved")) {
			mFunction = String.format("getByDCId?dcId=%s&status=200", dci);
		} else if (mDrawerMenu.getId().equals("detikcom")) {
			mFunction = String.format("getByDCId?dcId=%s&status=detikcom", dci);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Rows under moderation open the status screen with the item itself. Other rows
				// open the detail screen with position, page and function, so that screen can find
				// the item in the same cached data.
				if (mDrawerMenu.getId().equals("moderasi")) {
					Intent i = new Intent(StatusList.this, KontribusiStatus.class);
					i.putExtra("data", mList.get(pos));
					i.putExtra("menu", mDrawerMenu);
					startActivity(i);
				} else {
					Intent i = new Intent(StatusList.this, DetailKontribusi.class);
					i.putExtra("POSSITION", pos);
					i.putExtra("PAGE", mList.get(pos).getPage());
					i.putExtra("FUNCTION", mFunction);
					i.putExtra("is_show_menu", false);
					startActivity(i);
				}
			}
		});

		mImageLoader = ImageLoader.getInstance();
		
	}

	private class RefreshListener implements
			SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			Utils.writeLog(TAG, "SwipeRefreshLayout.OnRefreshListener");
			// A refresh restarts at page 1, and the receiver clears the list when that page
			// arrives.
			mIntPage = 1;
			contributionsDoLoad(mIntPage);
		}
	}
	
	private class KontribusiAdapter extends ArrayAdapter<KontribusiItem> {

		private Context mKontribusiAdapterContext;

		public KontribusiAdapter(Context context, int resource, List<KontribusiItem> objects) {
			super(context, resource, objects);
			mKontribusiAdapterContext = context;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderSmall holder = null;
			// Only the last row shows the footer.
			boolean isFooter = position == getCount() - 1;
			if (convertView == null) {
				holder = new ViewHolderSmall();
				// Rows are inflated with mInflater, which comes from the activity's superclass.
				convertView = mInflater.inflate(R.layout.small_contribution_item, null);
				holder.kutip = (ImageView) convertView.findViewById(R.id.kutip);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
				holder.footer = convertView.findViewById(R.id.footer);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.bookmarkButton = (ImageView) convertView.findViewById(R.id.bookmark_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderSmall) convertView.getTag();
			}

			KontribusiItem wpItem = getItem(position);
			// Each visibility below is set in both branches, so a recycled row keeps nothing from
			// the item it showed before.
			if (wpItem != null) {
				
				// items under moderation show their content instead of a title
				if (mDrawerMenu.getId().equals("moderasi")) {
					if (holder.title != null && wpItem.getContent() != null && !wpItem.getContent().equals("")) {
						holder.title.setText(wpItem.getContent());
						holder.title.setVisibility(View.VISIBLE);
					} else {
						holder.title.setVisibility(View.GONE);
					}
				} else {
					if (holder.title != null && wpItem.getTitle() != null && !wpItem.getTitle().equals("")) {
						holder.title.setText(wpItem.getTitle());
						holder.title.setVisibility(View.VISIBLE);
					} else {
						holder.title.setVisibility(View.GONE);
					}
				}

				if (holder.image != null) {
					
					// When preloader bytes exist, they are decoded and used to set the image
					// view's height before the photo loads.
					if (wpItem.getImagePreloader() != null) {
						Bitmap bmp = Utils.getBitmapFromByteArray(wpItem.getImagePreloader());
						Utils.setImageViewMinHeight(mKontribusiAdapterContext, bmp, holder.image, 96);
					}
					
					// Text contributions show the quote mark in place of a picture.
					if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
						holder.kutip.setVisibility(View.VISIBLE);
						holder.image.setVisibility(View.GONE);
					} else {
						if (wpItem.getFiles_photo() != null && !wpItem.getFiles_photo().equalsIgnoreCase("")) {
							holder.kutip.setVisibility(View.GONE);
							String image = wpItem.getFiles_photo();
							Utils.writeLog(TAG, "___Status Image URL : " + image);
							mImageLoader.displayImage(image, holder.image);
							holder.image.setVisibility(View.VISIBLE);
						} else {
							// No photo: neither the quote mark nor a recycled row's picture.
							holder.kutip.setVisibility(View.GONE);
							holder.image.setVisibility(View.GONE);
						}
					}
				}

				if (holder.footer != null) {
					if (isFooter) {
						holder.footer.setVisibility(View.VISIBLE);
					} else {
						holder.footer.setVisibility(View.GONE);
					}
				}
				holder.date.setText(wpItem.getPublish_pd());
				
				if(wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
					holder.ivPlay.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the play icon's space, so rows stay aligned whether or not
					// they hold a video.
					holder.ivPlay.setVisibility(View.INVISIBLE);
				}
				
				if (holder.bookmarkButton != null) {
					// A new listener is set on every bind, so a recycled row bookmarks the item it
					// currently shows.
					holder.bookmarkButton.setOnClickListener(new BookmarkClickListener(wpItem));
				}
				
			}
			return convertView;
		}
	}

	private class BookmarkClickListener implements View.OnClickListener {
		KontribusiItem item;
		public BookmarkClickListener(KontribusiItem aItem) {
			item = aItem;
		}

		@Override
		public void onClick(View v) {
			bookmarkContribution(StatusList.this, item);
			// For contribution 42 titled "Banjir", the label is "Bookmark/42/Banjir".
			String eventName = String.format(
					"Bookmark/%s/%s",
					item.getContributionId(),
					item.getTitle());
			
			Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder().setCategory(mDrawerMenu.getView())
						.setAction("bookmark").setLabel(eventName).build());
			
			FocusPoint focusPoint = new FocusPoint(eventName);
			((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker()
					.trackAsynchronously(focusPoint);
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag, so getView looks them up only when it inflates
	 * a new row.
	 */
	private class ViewHolderSmall {
		View footer;
		ImageView image;
		ImageView kutip;
		TextView title;
		TextView date;
		ImageView ivPlay;
		ImageView bookmarkButton;
	}
	
	private class LoadMoreListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView aView, int aScrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// start loading the next page a few items before the end of the list
			int loadAt = firstVisibleItem + visibleItemCount + 4;
			if ((loadAt >= totalItemCount)
					&& (totalItemCount > 0)) {
				// Loads only while pages remain and no download is running, so fast scrolling
				// cannot request the same page twice.
				if (mIntPage < mIntPageTotal && !mIsDownload) {
					Utils.writeLog(TAG, "LoadMore");
					mIntPage++;
					contributionsDoLoad(mIntPage);
				}
			}
		}
	}
}
