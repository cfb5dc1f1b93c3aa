/*
 * Lists and maps contributions near the device, filtered by a radius from a seek bar, a day
 * interval and an optional topic. onCreate wires the views, fills the topic spinner from SQLite
 * rows, pushes a map fragment and styles the toolbar, in that order. onStart connects the Google
 * API client, whose onConnected reads a location fix, starts the contribution load and
 * reverse-geocodes the fix for the title. Each network load registers a BroadcastReceiver for a
 * table name before starting a Loader; the receiver rereads that table into the list and map, then
 * unregisters itself. The coordinates, seek bar value, date timestamps and selected topic id are
 * read by every load.
 */
package com.brinodor.pasangmata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.pasangmata.adapter.NearbyAdapter;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.fragments.NearbyFragment;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.brinodor.pasangmata.widget.TopikiSpinnerAdapter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own Google API connection callback, failure listener and fused location
 * listener, so connection and location events all arrive here.
 */
public class NearbyList extends PasangMataActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static final String TAG = "NearbyList";
	/**
	 * Request code given to the Play services error dialog in servicesConnected.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Item ids of the two action bar entries, matched in onOptionsItemSelected.
	 */
	private static final int ACTIONBAR_LIST = 1;
	private static final int ACTIONBAR_MAP = 2;

	/**
	 * Stay 0.0 until getLocation or onLocationChanged stores a fix, so the map fragment created in
	 * onCreate is built with 0.0, 0.0.
	 */
	public double mLatVal;
	public double mLonVal;

	private TextView mTitleTextView;

	private SwipeRefreshLayout mRefreshLayout;
	private ListView mListView;

	private TextView mNoItemTextView;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressbarLocation;

	/**
	 * Backing list of mAdapter. contributionsDoLoad clears it, and loadContributionDB refills it
	 * from tbl_kontribusi.
	 */
	private ArrayList<KontribusiItem> mList;
	private NearbyAdapter mAdapter;
	private ImageLoader mImageLoader;

	private View mSeekBarLayout;
	private TextView mDistanceTextView;
	private TextView mInfoTextView;
	private ImageView mSearchButton;
	private SeekBar mDistanceSeekBar;
	private View mDateLayout;

	private DrawerMenu mDrawerMenu;

	private MenuItem menu_map, menu_list;
	/**
	 * Selects the cached rows in tbl_kontribusi, is passed to the Loader as the request function
	 * and is sent to DetailKontribusi.
	 */
	private String mFunction = "nearby";

	/**
	 * True from contributionsDoLoad until the load's broadcast arrives; loadContributions reads
	 * it.
	 */
	private boolean mIsDownload = false;

	/**
	 * Seek bar progress, not kilometres. The label shows mMin + progress * mStep km and the
	 * request uses (progress + 1) * mStep km. With mMin 1 and mStep 1 they agree: the default 10
	 * gives 11 km in both.
	 */
	private int mSeekBarValue = 10;
	private int mStep = 1;
	private int mMax = 20;
	private int mMin = 1;

	private LocationRequest mLocationRequest;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Filled by GetAddressTask and shown in the scroll summary text.
	 */
	private String mAdrress = "";

	// SPINNER
	private Spinner spnTopik;
	private ArrayList<TopikItem> spnItem;
	private TopikiSpinnerAdapter spnAdapter;
	/**
	 * Topic id sent with every contribution load. It is "" until the user picks a topic and "all"
	 * for the first spinner entry. It is also used to restore the selection after the spinner is
	 * rebuilt.
	 */
	private String spnSelect = "";
	/**
	 * Set when the spinner was already filled from cache; the topic receiver then skips rebuilding
	 * and topikDoLoad leaves the spinner's visibility alone.
	 */
	private boolean spnrenew = false;
	/**
	 * Loader function for topics and the function value of the cached rows in tbl_topik.
	 */
	private String spnfunction = "latest?limit=0";
	/**
	 * setItems reads these columns by index 0 to 6, so reordering them changes which setter
	 * receives which value.
	 */
	String[] col = new String[] { "title", "description", "publish_pd",
			"creator_name", "creator_avatar", "cover", "topicId" };

	// DATE INTERVAL
	private TextView mDateFromTextView;
	private TextView mDateToTextView;
	private String mDateFrom;
	private String mDateTo;
	/**
	 * Unix seconds sent with each load: start of the from-day at 00:00 and end of the to-day at
	 * 23:59, local time.
	 */
	private long mDateFromTimestamp;
	private long mDateToTimestamp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_title);
		// Runs first because initTopik uses mSearchButton and initMap reads mAdapter, both created
		// here.
		settings();
		initTopik();
		initMap();
		initToolbar();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen name comes from the DrawerMenu extra read in settings.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		// Get tracker.
		Tracker t = ((PasangMataApp) getApplication())
				.getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		t.setScreenName(mDrawerMenu.getView());
		t.send(new HitBuilders.AppViewBuilder().build());

		// JGA
		FocusPoint focusPoint = new FocusPoint(mDrawerMenu.getView());
		((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker()
				.trackAsynchronously(focusPoint);
		// Connecting leads to onConnected, which starts the location lookup; onStop disconnects
		// again.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		// Disconnect only a connected client, as the client may still be connecting when the
		// activity stops.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops both receivers when the screen goes. A load that ends while the screen is paused
		// or stopped still reaches its receiver, which stops the spinners.
		topikDidLoad();
		contributionsDidLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The map entry starts hidden and the list entry shown, matching the map fragment that
		// onCreate pushes.
		menu.clear();
		menu_map = menu.add(1, ACTIONBAR_MAP, Menu.CATEGORY_CONTAINER,
				getString(R.string.map).toUpperCase());
		menu_map.setIcon(R.drawable.ic_map_white_24dp);
		menu_map.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu_map.setVisible(false);

		menu_list = menu.add(2, ACTIONBAR_LIST, Menu.CATEGORY_CONTAINER,
				"list".toUpperCase());
		menu_list.setIcon(R.drawable.ic_view_list_white_24dp);
		menu_list.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// prepare analytics
		Tracker t = ((PasangMataApp) getApplication())
				.getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		switch (item.getItemId()) {
		case ACTIONBAR_LIST:
			menu_list.setVisible(false);
			menu_map.setVisible(true);
			t.send(new HitBuilders.EventBuilder().setCategory("Views/DiSekitarAnda")
					.setAction("Sekitar_Anda/ButtonList")
					.setLabel("Sekitar_Anda/ButtonList").build());
			// Calls the superclass handler instead of this class's onBackPressed, which would
			// finish the activity, so the map fragment can be taken off and the list shown.
			super.onBackPressed();
			break;

		case ACTIONBAR_MAP:
			// Builds a new map fragment from the items currently in the adapter, then reloads so
			// its markers are refreshed when the broadcast arrives.
			initMap();
			menu_list.setVisible(true);
			menu_map.setVisible(false);
			contributionsDoLoad();
			t.send(new HitBuilders.EventBuilder().setCategory("Views/DiSekitarAnda")
					.setAction("Sekitar_Anda/ButtonMap")
					.setLabel("Sekitar_Anda/ButtonMap").build());
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		// Returns false for every item, including handled ones.
		return false;
	}

	/**
	 * Replaces the container with a new NearbyFragment and adds it to the back stack under its
	 * class simple name. contributionsDoLoad and the receiver look it up by that tag.
	 */
	private Fragment initMap() {
		Fragment fr = NearbyFragment.newInstance(mLatVal, mLonVal, getAllItem());
		String tag = NearbyFragment.class.getSimpleName();
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.abc_slide_in_top, 0, 0,
						R.anim.slide_out_to_top).replace(R.id.container, fr, tag)
				.addToBackStack(tag).commit();
		return fr;
	}

	@SuppressWarnings("deprecation")
	private void initToolbar() {
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.actionbar_bg)));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mPasangMataImage.setVisibility(View.GONE);
		mPasangMataTitle.setText("Di Sekitar Anda");
		mPasangMataTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the adapter's items into a new list, so the fragment gets a snapshot rather than
	 * mList itself.
	 */
	private ArrayList<KontribusiItem> getAllItem() {
		ArrayList<KontribusiItem> list = new ArrayList<KontribusiItem>();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			list.add(mAdapter.getItem(i));
		}
		return list;
	}

	private void loadContributions() {
		// try to load data from database
		// if not success, try to load data from internet
		if (mList.size() == 0 && (!loadContributionDB() || !mIsDownload)) {
			contributionsDoLoad();
		}
	}

	private void initTopik() {
		spnItem = new ArrayList<TopikItem>();
		spnTopik = (Spinner) findViewById(R.id.topic_spinner);
		// Choosing a topic only stores its id and logs it; the next search, refresh or map load
		// uses it.
		spnTopik.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				TopikItem mSelected = (TopikItem) parent.getItemAtPosition(pos);
				spnSelect = mSelected.getTopicId();
				Tracker t = ((PasangMataApp) getApplication())
						.getTracker(PasangMataApp.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder().setCategory("Views/DiSekitarAnda")
						.setAction("nearby")
						.setLabel(String.format("Sekitar_Anda/Topik/%s",mSelected.getTitle())).build());
				Log.i(NearbyList.class.getSimpleName(),String.format("Sekitar_Anda/Topik/%s",mSelected.getTitle()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		loadTopikAll();
		// In the cached path topikDoLoad has just hidden the button, and it is shown again here.
		// Without cache the spinner has no adapter, its count is 0, and the button waits for the
		// topic broadcast.
		if (spnTopik.getCount() != 0)
			mSearchButton.setVisibility(View.VISIBLE);
	}

	private void topikDidLoad() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// That happens here at onDestroy, or after the broadcast already unregistered it.
		try {
			unregisterReceiver(spnreceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver spnreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the spinner was not filled from cache, the fresh rows are read, the adapter is
			// built and the prior selection is restored. Otherwise the broadcast only unregisters
			// the receiver.
			if (spnrenew == false) {
				mSearchButton.setVisibility(View.VISIBLE);
				loadTopikDB();
				// Topic rows are read only when the cache read in loadTopikAll failed, so spnItem
				// is still empty here and no entries repeat.
				if (spnItem.size() > 0) {
					spnAdapter = new TopikiSpinnerAdapter(NearbyList.this, spnItem,
							"Semua Topik");
					spnTopik.setAdapter(spnAdapter);
					if (!spnSelect.equals("")) {
						for (int i=0;i<spnItem.size();i++) {
							TopikItem item = spnItem.get(i);
							if (item.getTopicId().equals(spnSelect)) {
								spnTopik.setSelection(i);
								break;
							}
						}
					}
				}
			}
			topikDidLoad();
		}
	};

	private void loadTopikAll() {
		if (!loadTopikDB()) {
			topikDoLoad();
		} else {
			mSearchButton.setVisibility(View.VISIBLE);
			spnAdapter = new TopikiSpinnerAdapter(NearbyList.this, spnItem,
					"Semua Topik");
			spnTopik.setAdapter(spnAdapter);
			if (!spnSelect.equals("")) {
				for (int i=0;i<spnItem.size();i++) {
					TopikItem item = spnItem.get(i);
					if (item.getTopicId().equals(spnSelect)) {
						spnTopik.setSelection(i);
						break;
					}
				}
			}
			// Set before topikDoLoad so the refresh keeps the spinner as built from cache.
			spnrenew = true;
			topikDoLoad();
		}
	}

	private void topikDoLoad() {
		if (spnrenew == false)
			spnTopik.setVisibility(View.VISIBLE);
		mSearchButton.setVisibility(View.GONE);

		// Registered before the Loader starts so the "tbl_topik" broadcast cannot be missed.
		registerReceiver(spnreceiver, new IntentFilter("tbl_topik"));
		Loader loader = new Loader(this, "tbl_topik", 1);
		loader.loadTopik(spnfunction);
	}

	/**
	 * Returns true only when at least one cached row matches spnfunction, page 0 and status 200,
	 * and appends those rows to spnItem.
	 */
	private boolean loadTopikDB() {
		Utils.writeLog(TAG, "loadTopikDB");
		boolean dBoolLoad = false;
		Splash.instanceDB(this);
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		String query = "function='" + spnfunction + "' and  page=" + 0
				+ " and status='" + "200" + "'";
		Utils.writeLog(TAG, "query:" + query);
		Cursor row = mDbMain.query("tbl_topik", col, query, null, null, null,
				null);
		if (row.moveToFirst()) {
			setItems(row, spnItem);
			dBoolLoad = true;
		}
		row.close();
		return dBoolLoad;
	}

	/**
	 * Needs the cursor already on its first row, as loadTopikDB leaves it. The "all" entry always
	 * comes first: three rows give four items, with the "all" entry at index 0.
	 */
	private void setItems(Cursor row, List<TopikItem> list) {
		int count = row.getCount();
		list.add(allKontribusi());
		for (int i = 0; i < count; i++) {
			TopikItem item = new TopikItem();
			item.setTitle(row.getString(0));
			item.setDescription(row.getString(1));
			item.setPublish_pd(row.getString(2));
			item.setCreator_name(row.getString(3));
			item.setCreator_avatar(row.getString(4));
			item.setCover(row.getString(5));
			item.setTopicId(row.getString(6));
			list.add(item);
			row.moveToNext();
		}
	}

	/**
	 * Entry meaning no topic filter; its id "all" becomes spnSelect when picked.
	 */
	private TopikItem allKontribusi() {
		TopikItem all = new TopikItem();
		all.setTitle("Semua Topik");
		all.setTopicId("all");
		return all;
	}

	/**
	 * Clears the list before loading so stale items vanish, and shows the refresh indicator,
	 * progress bar and the map's progress if visible. The receiver undoes these when the broadcast
	 * arrives.
	 */
	private void contributionsDoLoad() {
		mIsDownload = true;
		mRefreshLayout.setRefreshing(true);
		mList.clear();
		mAdapter.notifyDataSetChanged();

		mProgressBar.setVisibility(View.VISIBLE);
		NearbyFragment nearby = (NearbyFragment) getSupportFragmentManager()
				.findFragmentByTag(NearbyFragment.class.getSimpleName());
		if (nearby != null && nearby.isVisible()) {
			nearby.setProgressVisible();
		}
		
		// Registered before starting the load, and removed in contributionsDidLoad or onDestroy.
		registerReceiver(receiver, new IntentFilter("tbl_kontribusi"));
		Loader loader = new Loader(this, "tbl_kontribusi", 0);
		// Request radius in metres: progress 10 gives (10 + 1) * 1 * 1000 = 11000. The seek bar's
		// maximum of 19 gives 20000.
		int distance = (mSeekBarValue + 1) * mStep * 1000;

		// Longitude is passed before latitude, followed by the radius, page 1, the two
		// second-based timestamps and the topic id.
		loader.loadNearbyContributions(mFunction, String.valueOf(mLonVal),
				String.valueOf(mLatVal), distance, 1, mDateFromTimestamp,
				mDateToTimestamp, spnSelect);
		// Gives the adapter the centre point of this load.
		mAdapter.setLocation(new LatLng(mLatVal, mLonVal));

		// Integer division back to kilometres for the analytics label: 11000 gives "11".
		String distanceString = String.valueOf(distance / 1000);
		Tracker t = ((PasangMataApp) getApplication())
				.getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("Views/DiSekitarAnda")
				.setAction("nearby")
				.setLabel(String.format("Sekitar_Anda/Jarak/%s",distanceString)).build());
		Log.i(NearbyList.class.getSimpleName(),String.format("Sekitar_Anda/Jarak/%s",distanceString));

		// Start FocusPoint dispatch
		FocusPoint focusPoint = new FocusPoint(String.format("Sekitar_Anda/Jarak/%s",distanceString));
		((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("unused")
			boolean mHTTP_ERROR_CODE = intent.getBooleanExtra("HTTP_ERROR_CODE",
					false);
			// Adds the rows the Loader wrote to tbl_kontribusi into the list that
			// contributionsDoLoad emptied.
			loadContributionDB();	
			mIsDownload = false;
			mRefreshLayout.setRefreshing(false);
			mProgressBar.setVisibility(View.GONE);
			NearbyFragment nearby = (NearbyFragment) getSupportFragmentManager()
					.findFragmentByTag(NearbyFragment.class.getSimpleName());
			// The map gets markers only while it is visible; a hidden map is not updated.
			if (nearby != null && nearby.isVisible()) {
				nearby.setProgressGone();
				nearby.addMarker(getAllItem());
			}
			contributionsDidLoad();
		}
	};
	
	/**
	 * Reads every cached row whose function is mFunction into mList through KontribusiWP.setItems.
	 * Returns false and leaves the list untouched when there are none.
	 */
	private boolean loadContributionDB() {
		boolean dBoolLoad = false;
		Splash.instanceDB(this);
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		String query = "function='" + mFunction + "'";
		Cursor row = mDbMain.query("tbl_kontribusi", KontribusiWP.col, query,
				null, null, null, null);
		if (row.moveToFirst()) {
			KontribusiWP.setItems(row, mList, NearbyList.this);
			mAdapter.notifyDataSetChanged();
			dBoolLoad = true;
		}
		row.close();
		return dBoolLoad;
	}
	
	private void contributionsDidLoad() {
		// The empty message depends on the adapter after the load, so it also covers a failed
		// download that left no rows.
		if (mAdapter.isEmpty()) {
			mNoItemTextView.setText(R.string.no_contribution_on_distance);
			mNoItemTextView.setVisibility(View.VISIBLE);
		} else {
			mNoItemTextView.setVisibility(View.GONE);
		}

		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void settings() {
		// Builds the API client first, since onStart connects it.
		initLocationServices();

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressbarLocation = (ProgressBar) findViewById(R.id.location_progress);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setOnRefreshListener(new RefreshListener());
		mRefreshLayout.setColorScheme(R.color.actionbar_bg, R.color.base, R.color.actionbar_bg, R.color.base);

		mDrawerMenu = getIntent().getParcelableExtra(
				DrawerMenu.KEY);

		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText("Mencari lokasi...");

		mList = new ArrayList<KontribusiItem>();
		mAdapter = new NearbyAdapter(this, R.layout.small_contribution_item,
				mList);
		mNoItemTextView = (TextView) findViewById(R.id.no_item_textview);
		mNoItemTextView.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.swipe_refresh_list_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new LoadMoreListener());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				Intent i = new Intent(NearbyList.this, DetailKontribusi.class);
				i.putExtra("POSSITION", pos);
				// pos indexes mList directly, the list the adapter was built on. Position, page
				// and function let DetailKontribusi find the row.
				i.putExtra("PAGE", mList.get(pos).getPage());
				i.putExtra("FUNCTION", mFunction);
				i.putExtra("is_show_menu", false);
				startActivity(i);
			}
		});

		mImageLoader = ImageLoader.getInstance();

		// settings for distance
		mSeekBarLayout = findViewById(R.id.seekbar_layout);
		mSeekBarLayout.setVisibility(View.VISIBLE);

		mDistanceTextView = (TextView) findViewById(R.id.distance_textview);
		// Starting label: 1 + 10 * 1 = 11 km.
		mDistanceTextView.setText((mMin + (mSeekBarValue * mStep)) + " km");
		mDistanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
		// (20 - 1) / 1 = 19 steps, so the label ranges from 1 to 20 km.
		mDistanceSeekBar.setMax((mMax - mMin) / mStep);
		mDistanceSeekBar.setProgress(mSeekBarValue);
		mDistanceSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Dragging only stores the value and updates the label; nothing reloads
						// until search, refresh or the map entry.
						mSeekBarValue = progress;
						int value = mMin + (mStep * progress);
						mDistanceTextView.setText(value + " km");
					}
				});

		mSearchButton = (ImageView) findViewById(R.id.search_image);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contributionsDoLoad();
				Tracker t = ((PasangMataApp) getApplication())
						.getTracker(PasangMataApp.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder().setCategory("Views/DiSekitarAnda")
						.setAction("Sekitar_Anda/ButtonSearch")
						.setLabel("Sekitar_Anda/ButtonSearch")
						.build());
			}
		});

		mDateLayout = findViewById(R.id.date_layout);
		mDateFromTextView = (TextView) findViewById(R.id.date_from);
		mDateToTextView = (TextView) findViewById(R.id.date_to);
		// Both fields start at today's date, matching the default timestamps set below.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String date = df.format(Calendar.getInstance().getTime());
		mDateFromTextView.setText(date);
		mDateToTextView.setText(date);
		mDateFromTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment("from");
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});
		mDateToTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment("to");
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		mInfoTextView = (TextView) findViewById(R.id.info_text_view);

		mDateFrom = date;
		mDateTo = date;

		// Defaults cover today from 00:00 to 23:59 local time.
		Calendar calFrom = Calendar.getInstance();
		calFrom.set(Calendar.HOUR_OF_DAY, 0);
		calFrom.set(Calendar.MINUTE, 0);
		mDateFromTimestamp = calFrom.getTimeInMillis() / 1000;

		Calendar calTo = Calendar.getInstance();
		calTo.set(Calendar.HOUR_OF_DAY, 23);
		calTo.set(Calendar.MINUTE, 59);
		mDateToTimestamp = calTo.getTimeInMillis() / 1000;
	}

	/**
	 * Static with an empty constructor, and its type kept in the arguments, so that the system can
	 * create it again when the activity is re-created while the picker is open.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * "from" or "to", restored from the arguments each time the dialog is created.
		 */
		private String type;

		public DatePickerFragment() {
		}

		public DatePickerFragment(String aType) {
			Bundle args = new Bundle();
			args.putString("type", aType);
			setArguments(args);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			type = getArguments().getString("type");
			// The dialog always opens at today's date, not the one already chosen.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Writes straight into the hosting activity's fields; the new interval applies from
			// the next load.
			NearbyList nearby = (NearbyList) getActivity();
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day);
			if (type.equals("from")) {
				// month is zero-based, hence month + 1. Only the month is zero-padded, so day 5
				// with month index 2 gives "5/03/" followed by the year.
				nearby.mDateFrom = day + (month + 1 < 10 ? "/0" : "/") + (month + 1) + "/" + year;
				nearby.mDateFromTextView.setText(nearby.mDateFrom);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				nearby.mDateFromTimestamp = calendar.getTimeInMillis() / 1000;
			} else {
				nearby.mDateTo = day + (month + 1 < 10 ? "/0" : "/") + (month + 1) + "/" + year;
				nearby.mDateToTextView.setText(nearby.mDateTo);
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				nearby.mDateToTimestamp = calendar.getTimeInMillis() / 1000;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes at once, so the back key never pops the map fragment's back stack entry.
		finish();
	}

	/**
	 * Switches between the seek bar and a one-line summary as the list scrolls; it loads nothing.
	 */
	private class LoadMoreListener implements AbsListView.OnScrollListener {

		private int firstItemBefore = 0;

		@Override
		public void onScrollStateChanged(AbsListView aView, int aScrollState) {
		}

		@Override
		public void onScroll(AbsListView aView, int aFirstVisibleItem,
				int aVisibleItemCount, int aTotalItemCount) {
			if (mSeekBarLayout != null && mRefreshLayout != null) {
				// A smaller first visible index means scrolling up, which shows the seek bar. A
				// larger one means scrolling down: moving from 2 to 3 hides it and shows "Radius
				// 11 km dari" plus the address. An equal index changes nothing.
				if (firstItemBefore > aFirstVisibleItem) {
					mSeekBarLayout.setVisibility(View.VISIBLE);
					mInfoTextView.setVisibility(View.GONE);
				} else if (firstItemBefore < aFirstVisibleItem) {
					mSeekBarLayout.setVisibility(View.GONE);
					String infoText = "Radius "
							+ (mMin + (mSeekBarValue * mStep)) + " km dari "
							+ mAdrress;
					mInfoTextView.setText(infoText);
					mInfoTextView.setVisibility(View.VISIBLE);
				}
			}
			firstItemBefore = aFirstVisibleItem;
		}
	}

	private class RefreshListener implements
			SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			Utils.writeLog(TAG, "SwipeRefreshLayout.OnRefreshListener");
			// A swipe runs the same load as the search button.
			contributionsDoLoad();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// High accuracy with a 1000 ms interval; this request is only used when getLocation finds
		// no last fix.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(1000);
		// With GPS and network providers both off, only the settings dialog appears and no
		// location is asked for in this connection.
		if (!isLocationServiceEnable()) {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setMessage(getString(R.string.location_setting_not_yet_activated));
			d.setPositiveButton(getString(R.string.settings),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
						}
					});
			d.setNegativeButton(getString(R.string.close), null);
			d.show();
		} else {
			getLocation();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection has been lost.
	}

	@Override
	public void onConnectionFailed(ConnectionResult connResult) {
		// Connecting to Google Play services failed
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix after getLocation found no last location: one fix is enough.
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		mLonVal = location.getLongitude();
		mLatVal = location.getLatitude();
		loadContributions();
		getAddress(location);
	}

	private void initLocationServices() {
		// create GoogleApiClient
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		mEditor = mPref.edit();
	}

	/**
	 * A provider missing from the device counts as disabled; either one enabled is enough.
	 */
	private boolean isLocationServiceEnable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getAllProviders();
		boolean gps_enabled = false;
		boolean network_enabled = false;
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);	
		}
		
		return gps_enabled || network_enabled;
	}

	/**
	 * Needs a connected client and mLocationRequest, both prepared by onConnected.
	 */
	public void getLocation() {
		// If Google Play Services is available
		if (servicesConnected()) {
			try {
				// getLastLocation returns null when no fix is available. Updates are then asked
				// for, and onLocationChanged loads from the first one.
				Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				if (currentLocation == null) {
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
					return;
				}
				mLonVal = currentLocation.getLongitude();
				mLatVal = currentLocation.getLatitude();
				loadContributions();
				getAddress(currentLocation);
			} catch (NullPointerException nE) {
			}
		}
	}

	/**
	 * Returns true only for SUCCESS. Otherwise it shows Play services' own error dialog when one
	 * exists for the code, and returns false.
	 */
	private boolean servicesConnected() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			if (dialog != null) {dialog.show();}
			return false;
		}
	}

	/**
	 * The constructor runs on the calling thread and shows the location progress bar.
	 * onPostExecute hides it on the UI thread.
	 */
	protected class GetAddressTask extends AsyncTask<Location, Void, String> {

		Context localContext;

		public GetAddressTask(Context context) {
			super();
			localContext = context;
			mProgressbarLocation.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Location... params) {
			Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
			Location location = params[0];
			List<Address> addresses = null;
			String addressText = "";

			try {
				// Asks for at most one address. Failures return null, which onPostExecute treats
				// like an empty address.
				addresses = geocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				return null;
			} catch (IllegalArgumentException illegalArgumentException) {
				String errorString = getString(
						R.string.illegal_argument_exception,
						location.getLatitude(), location.getLongitude());
				illegalArgumentException.printStackTrace();
				return null;
			}

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// Locality is preferred. The fallback line 0 is used when the address has at least
				// one line (max index 0 or more), otherwise the text is empty.
				addressText = address.getLocality();
				if (addressText == null) {
					if (address.getMaxAddressLineIndex() >= 0) {
						addressText = address.getAddressLine(0);
					} else {
						addressText = "";
					}
				}
			} else {
				// No addresses at all yields the no_address_found string instead of an empty text.
				addressText = getString(R.string.no_address_found);
			}
			return addressText;
		}

		@Override
		protected void onPostExecute(String address) {
			mAdrress = address;
			mProgressbarLocation.setVisibility(View.GONE);
			Utils.writeLog(TAG, "___Address = " + mAdrress);
			// null or "" shows the not-found title; any other text is appended to the
			// you_at_location prefix.
			if (address == null || address.equals("")) {
				mTitleTextView.setText("Alamat tidak ditemukan");
			} else {
				mTitleTextView.setText(getString(R.string.you_at_location) + " "
						+ address);
			}
		}
	}

	@SuppressLint("NewApi")
	public void getAddress(Location currentLocation) {
		// Geocoder.isPresent exists from Gingerbread onward, so older releases skip that check and
		// run the task directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (!Geocoder.isPresent()) {
				mTitleTextView.setText("Alamat tidak ditemukan");
				Toast.makeText(this, R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
			} else {
				if (servicesConnected()) {
					(new GetAddressTask(this)).execute(currentLocation);
				}
			}
		} else {
			if (servicesConnected()) {
				(new GetAddressTask(this)).execute(currentLocation);
			}
		}
	}
}
