/*
 * Runs the main screen: a content frame holding one of three fragments chosen by navigation
 * buttons, plus a left drawer whose menu depends on whether a login is stored. setLeftMenu
 * rebuilds mListData, MenuListAdapter draws it with a layout per row kind, and the click listener
 * maps each row id to an activity, a web page, logout or the notification toggle. Points and
 * notifications arrive as broadcasts after Loader requests; each receiver is registered just
 * before its request and unregistered after it fires or in onPause. Start-up also rechecks the
 * login token on a thread and obtains a cached push registration id.
 */
package com.brinodor.pasangmata;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.detikconnect.DetikConnectParser;
import com.brinodor.detikconnect.DetikID;
import com.brinodor.detikconnect.Login;
import com.brinodor.pasangmata.fragments.KontribusiAjaFragment;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.fragments.TopikWP;
import com.brinodor.pasangmata.http.HttpClientGet;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.NotifItem;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Home extends PasangMataActivity {
	/**
	 * Caches the child views of one drawer row; a field stays null when the inflated layout lacks
	 * that view, which getView checks before use.
	 */
	static class GroupHolder {
		TextView title;
		ImageView img;
		TextView notifNumber;
		ImageView arrow;
		View notificationItemDivider;
		TextView pointNumber;
	}

	/**
	 * Renders mListData directly rather than through the superclass copy, so getCount and getView
	 * read the shared list that setLeftMenu and the notification receiver mutate.
	 */
	private class MenuListAdapter extends ArrayAdapter<DrawerMenu> {
		public MenuListAdapter(Context aContext, ArrayList<DrawerMenu> aList) {
			super(aContext, R.layout.drawer_menu_item, aList);
		}

		@Override
		public int getCount() {
			// Reads the activity's list, so items added after construction are counted once
			// notifyDataSetChanged runs.
			return mListData.size();
		}

		@Override
		public DrawerMenu getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * Maps row ids to layouts: "notif" gives 0, "notif_item" gives 1, a footer gives 2, and
		 * every other row gives -1, the plain menu item layout.
		 */
		@Override
		public int getItemViewType(int position) {
			DrawerMenu daftar = mListData.get(position);
			return daftar.getId().equals("notif") ? 0 : daftar.getId().equals("notif_item") ? 1 : daftar.isFooter() ? 2 : -1;
		}

		@Override
		public View getView(final int groupPosition, View convertView, ViewGroup parent) {
			int type = getItemViewType(groupPosition);
			GroupHolder holder = null;
			// Each branch reuses the recycled view's holder when one is passed in, otherwise
			// inflates the layout that matches the row type and tags it with a new holder.
			if (type == -1) {
				if (convertView == null) {
					holder = new GroupHolder();
					convertView = mInflater.inflate(R.layout.drawer_menu_item, null);
					convertView.setTag(holder);
				} else {
					holder = (GroupHolder) convertView.getTag();
				}
			} else if (type == 0) {
				if (convertView == null) {
					holder = new GroupHolder();
					convertView = mInflater.inflate(R.layout.drawer_menu_notification, null);
					convertView.setTag(holder);
				} else {
					holder = (GroupHolder) convertView.getTag();
				}
			} else if (type == 1) {
				if (convertView == null) {
					holder = new GroupHolder();
					convertView = mInflater.inflate(R.layout.drawer_menu_notification_item, null);
					convertView.setTag(holder);
				} else {
					holder = (GroupHolder) convertView.getTag();
				}
			}
			// Views are looked up again on every bind, so the holder only carries the current
			// row's children; the notification header and item layouts may lack some of these ids.
			holder.title = (TextView) convertView.findViewById(R.id.news_title);
			holder.img = (ImageView) convertView.findViewById(R.id.img_url);
			holder.notifNumber = (TextView) convertView.findViewById(R.id.notifNumber);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			holder.notificationItemDivider = convertView.findViewById(R.id.drawer_notification_item_divider);
			holder.pointNumber = (TextView) convertView.findViewById(R.id.point_number);

			DrawerMenu daftar = mListData.get(groupPosition);

			if (daftar != null) {
				if (holder.title != null) {
					holder.title.setText(daftar.getName());

					// The show flag drives collapsing: notification item rows stay in the list but
					// are hidden, together with their divider, until the header is toggled.
					if (daftar.isShow()) {
						holder.title.setVisibility(View.VISIBLE);
						if (holder.notificationItemDivider != null) {
							holder.notificationItemDivider.setVisibility(View.VISIBLE);
						}
					} else {
						holder.title.setVisibility(View.GONE);
						if (holder.notificationItemDivider != null) {
							holder.notificationItemDivider.setVisibility(View.GONE);
						}
					}
				}

				// An icon of -1 marks a row without an image, as the notification item rows are
				// created.
				if (holder.img != null && daftar.getIcon() != -1) {
					holder.img.setImageResource(daftar.getIcon());
				}

				// Any row layout holding this view shows the total number of loaded notifications,
				// not a count for the row itself.
				if (holder.notifNumber != null) {
					holder.notifNumber.setText(mListNotification.size() + "");
				}

				// Only the points row shows the balance; for example mPoint "250" is shown as "250
				// pt".
				if (daftar.getId().equals("point") && holder.pointNumber != null) {
					holder.pointNumber.setVisibility(View.VISIBLE);
					holder.pointNumber.setText(mPoint + " pt");
				}
			}

			return convertView;
		}
	}

	/**
	 * Key under which the push registration id is stored in the preferences file returned by
	 * getGcmPreferences.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Version code saved with the registration id so getRegistrationId can tell when the id came
	 * from another build.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Row ids used when building DrawerMenu entries and matched in the drawer click listener;
	 * settings also names the preferences file used for push registration data.
	 */
	public static final String logout = "logout";
	public static final String notif = "notif";
	public static final String notif_item = "notif_item";
	public static final String tentang = "tentang";
	private static final String TAG = "Home";
	public static final String detikcom = "detikcom";
	public static final String bookmark = "bookmark";
	public static final String nearby = "nearby";
	public static final String point = "point";
	public static final String activity = "activity";
	public static final String approved = "approved";
	public static final String moderasi = "moderasi";
	public static final String settings = "settings";
	public static final String EXTRA_MESSAGE = "message";

	private View mAddButton;

	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerLeft;
	private ActionBarDrawerToggle mDrawerToggle;
	private ArrayList<DrawerMenu> mListData;
	private ArrayList<NotifItem> mListNotification;
	private MenuListAdapter mListAdapter;
	private ListView mListView;
	private TextView mLoginDaftar;
	private ImageView mImgUser;
	private TextView mTvSignUp;
	private TextView mTvPoint;
	/**
	 * Latest point balance from userLoadReceiver, shown by the adapter on the points row.
	 */
	private String mPoint = "";
	/**
	 * Whether notification item rows are expanded; new item rows copy this flag when the list is
	 * rebuilt.
	 */
	private boolean mIsNotificationShow = false;

	private DetikID mDetikID;

	/**
	 * Tag of the fragment in the content frame; drives which navigation button gets focus and
	 * stops the same fragment from being replaced again.
	 */
	private String mFragmentTag = "";
	private final String WP_PAGE_ID = KontribusiWP.class.getSimpleName();
	private final String KONTRIBUSI_PAGE_ID = KontribusiAjaFragment.class.getSimpleName();
	private final String TOPIK_PAGE_ID = TopikWP.class.getSimpleName();
	/**
	 * Preference key holding the sec value of the first notification, sent as the lower query
	 * parameter on later notification loads.
	 */
	private final String mLower = "lower";
	
    GoogleCloudMessaging gcm; 
    Context mContext;
    String regid;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * The push id obtained through gcm, cached via storeRegistrationId and posted to the server by
     * doSendRegistration.
     */
    AtomicInteger msgId = new AtomicInteger();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.writeLog(TAG, "onCreate");

		setContentView(R.layout.home);

		// All view lookup, drawer, fragment and push setup happens once here, after the layout is
		// set.
		settings();
	}

	@Override
	protected void onStart() {
		Utils.writeLog(TAG, "onStart");
		super.onStart();
		
		// Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
		setNavigationFocused();
		notificationDoLoad();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on each resume so an unrecoverable Play services state closes the activity and
		// a recoverable one shows its dialog again.
		checkPlayServices();
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered; the empty catch lets this run
	 * from both onReceive and onPause without tracking state.
	 */
	private void userDidLoad() {
		try {
			unregisterReceiver(userLoadReceiver);
		} catch (Exception e) {
		}
	}

	private void notificationDidLoad() {
		try {
			unregisterReceiver(notificationLoadReceiver);
		} catch (Exception e) {
		}
	}

	@SuppressLint("DefaultLocale")
	private void settings() {
		// The application context is kept for push work that outlives this activity, such as
		// registerInBackground.
		mContext = getApplicationContext();
		addRootViewMenu();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLeft = (LinearLayout) findViewById(R.id.left_drawer);
		mListView = (ListView) findViewById(R.id.list_drawer);
		mLoginDaftar = (TextView) findViewById(R.id.login_daftar);
		mImgUser = (ImageView) findViewById(R.id.img_user);
		mTvSignUp = (TextView) findViewById(R.id.tvSignUp);
		mTvPoint = (TextView) findViewById(R.id.tvPoint);

		// Let the drawer take the full width by removing its minimum margin
		try {
			Field field = mDrawerLayout.getClass().getDeclaredField("mMinDrawerMargin");
			field.setAccessible(true);
			field.set(mDrawerLayout, 0);
		} catch (NoSuchFieldException nsfe) {
		} catch (IllegalAccessException iae) {
		} catch (IllegalArgumentException iae) {
		}

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Triggers onPrepareOptionsMenu, which hides action bar items while the drawer is
				// open.
				supportInvalidateOptionsMenu();
				
				//GA
				Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
				t.setScreenName("Views/Menu");
		        t.send(new HitBuilders.AppViewBuilder().build());
		        
    	        FocusPoint focusPoint = new FocusPoint("Views/Menu");
                ((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
				//GA
				
				userDoload();
				notificationDoLoad();
				setMenuVisibility(View.GONE);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				supportInvalidateOptionsMenu();
				setMenuVisibility(View.VISIBLE);
				// Restores focus to the button of the current fragment after the drawer closes.
				setNavigationFocused();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mListData = new ArrayList<DrawerMenu>();
		mListNotification = new ArrayList<NotifItem>();
		mListAdapter = new MenuListAdapter(this, mListData);
		mListView.setAdapter(mListAdapter);
		mListView.setDivider(null); // disable divider
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long arg3) {
				DrawerMenu drawMenu = mListData.get(pos);
				if (drawMenu.getId().equalsIgnoreCase("notif")) {
					// Tapping the header flips the expanded state and applies it to every
					// notification item row; the adapter then hides or shows them.
					mIsNotificationShow = !mIsNotificationShow;
					for (DrawerMenu dm : mListData) {
						if (dm.getId().equalsIgnoreCase("notif_item")) {
							dm.setShow(mIsNotificationShow);
						}
					}
					
					mListAdapter.notifyDataSetChanged();
					
					// The tapped view is the header row, so its holder holds the arrow to turn.
					GroupHolder holder = (GroupHolder) v.getTag();
					if (mIsNotificationShow) {
						holder.arrow.setImageResource(R.drawable.ic_expand_more_white_36dp);
						
						// Saving the first notification's sec means the next notificationDoLoad
						// appends it as the lower parameter; with an empty list nothing is saved.
						if (mListNotification.size() > 0) {
							SharedPreferences.Editor edit = mPref.edit();
							edit.putString(mLower, mListNotification.get(0).getSec());
							edit.commit();
						}
					} else {
						holder.arrow.setImageResource(R.drawable.ic_chevron_right_white_36dp);
					}
				} else if (drawMenu.getId().equalsIgnoreCase("notif_item")) {
					// do nothing
				} else if (drawMenu.getId().equalsIgnoreCase("tentang")) {
					Intent i = new Intent(Home.this, About.class);
					i.putExtra(DrawerMenu.KEY, drawMenu);
					startActivity(i);
				} else if (drawMenu.getId().equalsIgnoreCase(logout)) {
					// close drawer
					if (mDrawerLayout.isDrawerOpen(mDrawerLeft)) {
						mDrawerLayout.closeDrawer(mDrawerLeft);
					}

					mTvPoint.setText("");

					// set to notLogin
					mDetikID = new DetikID(mPref, Home.this);
					mDetikID.removeDetikID();
					setLeftMenu();
					
					//GA
					Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
						 .setCategory("Views/Menu")
						 .setAction("logout")
						 .setLabel("Menu/Logout")
						 .build());
					
	    	        FocusPoint focusPoint = new FocusPoint("Menu/Logout");
	                ((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
				} else if (drawMenu.getId().equalsIgnoreCase(bookmark)) {
					Intent i = new Intent(Home.this, BookmarkList.class);
					i.putExtra(DrawerMenu.KEY, drawMenu);
					startActivity(i);
				} else if (drawMenu.getId().equalsIgnoreCase(nearby)) {
					Intent i = new Intent(Home.this, NearbyList.class);
					i.putExtra(DrawerMenu.KEY, drawMenu);
					startActivity(i);
				} else if (drawMenu.getId().equalsIgnoreCase(point)) {
					// Opens the rewards page in an external browser only when some activity can
					// handle the intent, so a device without one ignores the tap.
					Uri webpage = Uri.parse("http://rewards.portal.example/");
					Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				} else if (drawMenu.getId().equalsIgnoreCase(activity)) {
					Intent i = new Intent(Home.this, UserActivity.class);
					i.putExtra(DrawerMenu.KEY, drawMenu);
					startActivity(i);
				} else if (drawMenu.getId().equalsIgnoreCase(settings)) {
					Intent i = new Intent(Home.this, SettingsActivity.class);
					i.putExtra(DrawerMenu.KEY, drawMenu);
					startActivity(i);
				} else {
					Intent i = new Intent(Home.this, StatusList.class);
					i.putExtra(DrawerMenu.KEY, drawMenu);
					startActivity(i);
				}
			}
		});

		// The stored login is rechecked on a background thread before the menu is built from it;
		// if the token turns out invalid, mRun rebuilds the menu later.
		mDetikID = new DetikID(mPref);
		checkDetikConnectAccessToken();
		setLeftMenu();

		// The caller can choose the first page with an "id" extra matched without case against the
		// fragment class names; no extra or any other value opens TopikWP.
		String id = getIntent().getStringExtra("id");

		Fragment fragment;
		if (id != null && id.equalsIgnoreCase(WP_PAGE_ID)) {
			mFragmentTag = WP_PAGE_ID;
			fragment = new KontribusiWP();
		} else if (id != null && id.equalsIgnoreCase(KONTRIBUSI_PAGE_ID)) {
			mFragmentTag = KONTRIBUSI_PAGE_ID;
			fragment = new KontribusiAjaFragment();
		} else {
			mFragmentTag = TOPIK_PAGE_ID;
			fragment = new TopikWP();
		}

		FragmentManager fm = getSupportFragmentManager();
		// The tag given here is the one later compared by setNavigationFocused and the navigation
		// click handler.
		fm.beginTransaction().replace(R.id.content_frame, fragment,mFragmentTag).commit();

		mBtnWP.setOnClickListener(btnNavOnCLick);
		mBtnCont.setOnClickListener(btnNavOnCLick);
		mBtnTopic.setOnClickListener(btnNavOnCLick);
		mBtnNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonNearbyHandlerWithLocationPermission();
			}
		});

		mAddButton = findViewById(R.id.btnAdd);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aV) {
				buttonAddHandlerWithPermission("");
			}
		});
		
		// Push - Google GCM
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(mContext);
            Utils.writeLog(TAG, "Registration ID GCM loaded, empty: " + regid.isEmpty());

            if (regid.isEmpty()) {
                registerInBackground();
            }
        }
	}

	/**
	 * Rebuilds the drawer list from scratch on each call; notification rows are dropped and must
	 * be re-added by the notification receiver.
	 */
	private void setLeftMenu() {
		mListData.clear();

		mDetikID = new DetikID(mPref);
		// A logged-in user gets nine rows plus the name and avatar header; otherwise three rows
		// and the sign-up prompt.
		if (mDetikID.cekDetikID(false)) {
			mListData.add(new DrawerMenu(R.drawable.icon_activity, "My ACTIVITY", activity, "Views/MyActivity", true));
			mListData.add(new DrawerMenu(R.drawable.ic_people_white_36dp, "DALAM MODERASI", moderasi, "Views/Moderasi", true));
			mListData.add(new DrawerMenu(R.drawable.ic_done_white_36dp, "APPROVED", approved, "Views/Approved", true));
			mListData.add(new DrawerMenu(R.drawable.icon_masuk, "MASUK detikcom", detikcom, "Views/Masukdetik", true));
			mListData.add(new DrawerMenu(R.drawable.ic_bookmark_white_36dp, "KONTRIBUSI TERSIMPAN", bookmark, "Views/Kontribusi_Tersimpan", true));
			mListData.add(new DrawerMenu(R.drawable.tukarpoint, "TUKAR POIN", point, "Views/Reward", true));
			mListData.add(new DrawerMenu(R.drawable.ic_action_settings, "SETTINGS", settings, "Views/Settings", true));
			mListData.add(new DrawerMenu(R.drawable.ic_more_horiz_white_36dp, "TENTANG PASANG MATA", tentang, null, true));
			mListData.add(new DrawerMenu(R.drawable.icon_logout, "LOGOUT", logout, null, true));

			mLoginDaftar.setVisibility(View.GONE);
			mTvSignUp.setText(mDetikID.getName().toUpperCase());
			ImageLoader.getInstance().displayImage(mDetikID.getImgUrl(), mImgUser);
		} else {
			mListData.add(new DrawerMenu(R.drawable.ic_bookmark_white_36dp, "KONTRIBUSI TERSIMPAN", bookmark, "Views/Kontribusi_Tersimpan", true));
			mListData.add(new DrawerMenu(R.drawable.ic_action_settings, "SETTINGS", settings, "Views/Settings", true));
			mListData.add(new DrawerMenu(R.drawable.ic_more_horiz_white_36dp, "TENTANG PASANG MATA", tentang, null, true));

			mLoginDaftar.setVisibility(View.VISIBLE);
			mTvSignUp.setText(getString(R.string.signup_login));
			mImgUser.setImageResource(R.drawable.ic_user);
		}

		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Requests notifications for the logged-in user only; the result is delivered to
	 * notificationLoadReceiver through the action that matches the Loader's tag.
	 */
	private void notificationDoLoad() {
		Utils.writeLog(TAG, "notificationDoLoad");

		mDetikID = new DetikID(mPref);
		if (mDetikID.cekDetikID(false)) {
			String function = "getByDCId?dcId=" + mDetikID.getID();

			String lowerValue = mPref.getString(mLower, null);
			// An empty or absent lower value sends the request without the parameter.
			if (lowerValue != null && !lowerValue.equals("")) {
				function = function + "&lower=" + lowerValue;
			}

			// Registered before the load starts so the broadcast cannot arrive with no receiver.
			registerReceiver(notificationLoadReceiver, new IntentFilter("5"));

			Loader loader = new Loader(this, "5", 5);
			loader.loadNotifications(function);
		}
	}

	/**
	 * Requests the point balance for the logged-in user; the broadcast with the same action string
	 * as the Loader tag reaches userLoadReceiver.
	 */
	private void userDoload() {
		Utils.writeLog(TAG, "userDoload");

		mDetikID = new DetikID(mPref);
		if (mDetikID.cekDetikID(false)) {
			registerReceiver(userLoadReceiver, new IntentFilter("3"));

			Loader loader = new Loader(this, "3", 3);
			loader.loadPoint(mDetikID.getID());
		}
	}

	/**
	 * Any tag other than the two contribution pages, including the default, focuses the topic
	 * button.
	 */
	private void setNavigationFocused() {
		if (mFragmentTag.equalsIgnoreCase(WP_PAGE_ID)) {
			btnWPReqFocus();
		} else if (mFragmentTag.equalsIgnoreCase(KONTRIBUSI_PAGE_ID)) {
			btnKonReqFocus();
		} else {
			btnTopikReqFocus();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {
		// Hides every action bar item while the drawer is open; called after
		// supportInvalidateOptionsMenu from the drawer callbacks.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerLeft);
		for (int i = 0; i < aMenu.size(); i++) {
			aMenu.getItem(i).setVisible(!drawerOpen);
		}
		return super.onPrepareOptionsMenu(aMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// Lets the drawer toggle consume the home button first.
		return mDrawerToggle.onOptionsItemSelected(aItem) ? true : super.onOptionsItemSelected(aItem);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle indicator with the drawer state after restoration has run.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer instead of leaving the screen.
		if (mDrawerLayout.isDrawerOpen(mDrawerLeft)) {
			mDrawerLayout.closeDrawer(mDrawerLeft);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		userDidLoad();
		notificationDidLoad();
		didSend();
		super.onPause();
	}

	/**
	 * Logged-in users open their profile page, built from the connect base URL and username;
	 * others are sent to Login with request code 100, handled in onActivityResult.
	 */
	public void onUserClick(View v) {
		if (mDetikID != null && mDetikID.cekDetikID(false)) {
			
			Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
				 .setCategory("Views/Menu")
				 .setAction("profile")
				 .setLabel("Menu/Profile")
				 .build());
			
	        FocusPoint focusPoint = new FocusPoint("Menu/Profile");
            ((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);

			String url = String.format(Login.mStrConnect + "%s/about?ui=apps", mDetikID.getUsername());
			Intent i = new Intent(this, AboutDetail.class);
			i.putExtra("url", url);
			i.putExtra("view", "Menu/Profile");
			startActivity(i);
		} else {
			Intent intent = new Intent(this, Login.class);
			startActivityForResult(intent, 100);
		}
	}

	public void onClose(View aView) {
		if (mDrawerLayout.isDrawerOpen(mDrawerLeft)) {
			mDrawerLayout.closeDrawer(mDrawerLeft);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful login rebuilds the drawer for the logged-in state and fetches the point
		// balance.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			setLeftMenu();
			userDoload();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// On destroy the image disk cache, the shared RSS data and the spinner selections in
		// Splash are reset to their defaults.
		ImageLoader il = ImageLoader.getInstance();
        il.clearDiscCache();

		il.clearDiscCache();
		Splash.mRSSDB.deleteAllData();
		Splash.setContributionTypeOnSpinner("semua");
		Splash.setTopicTypeOnSpinner("hot");
		super.onDestroy();
	}

	/**
	 * Validates the stored access token against the connect service on a new thread, so the
	 * network call stays off the UI thread.
	 */
	private void checkDetikConnectAccessToken() {
		if (mDetikID.cekDetikID(false)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					HttpClientGet conn = new HttpClientGet();
					conn.connect(Login.mStrConnect + "rest/user?accessToken=" + mDetikID.getActKey(), null);
					byte[] result = conn.getByteData();
					try {
						String resultString = new String(result);
						Utils.writeLog(TAG, "___CHECK DETIKCONNECT TOKEN RESULT = " + resultString);

						JSONObject response = new JSONObject(resultString);
						String status = response.optString("status");
						// An "error" status clears the stored login and posts mRun to the UI
						// thread, since the menu views can only change there.
						if (status != null && status.equals("error")) {
							mDetikID = new DetikID(mPref, Home.this);
							mDetikID.removeDetikID();
							runOnUiThread(mRun);
						} else {
							// Any other response is parsed into the current login object and
							// saved, refreshing the stored user data.
							DetikConnectParser parser = new DetikConnectParser(result);
							parser.parse(mDetikID);
							mDetikID.saveDetikID();
						}

						conn.disconnect();
					} catch (Exception e) {
					}
				}
			};

			Thread thread = new Thread(r);
			thread.start();
		}
	}

	/**
	 * Resets the points text and rebuilds the drawer in its logged-out form after the token check
	 * clears the login.
	 */
	private Runnable mRun = new Runnable() {
		@Override
		public void run() {
			mTvPoint.setText("");
			setLeftMenu();
		}
	};

	/**
	 * Receives the point balance once per userDoload call; a null info extra leaves the shown
	 * balance unchanged.
	 */
	private BroadcastReceiver userLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.writeLog(TAG, "userLoadReceiver onReceive");

			String resultInfo = intent.getStringExtra("info");
			if (resultInfo != null) {
				mTvPoint.setText("");
				mPoint = resultInfo;
				mListAdapter.notifyDataSetChanged();
			}

			// Unregisters itself so each request is delivered to one registration only.
			userDidLoad();
		}
	};

	/**
	 * Turns the notification JSON into drawer rows: the menu is rebuilt, then a header goes to
	 * position 0 and the items to 1 through n ahead of the menu rows.
	 */
	private BroadcastReceiver notificationLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.writeLog(TAG, "notificationLoadReceiver onReceive");

			String resultInfo = intent.getStringExtra("info");
			if (resultInfo != null) {
				try {
					JSONArray result = (new JSONObject(resultInfo)).optJSONArray("result");

					// Rebuilding first drops rows from the previous load so notifications are not
					// added twice.
					setLeftMenu();

					mListNotification.clear();

					// With no results the header is left out and the plain menu from setLeftMenu
					// stays.
					if (result != null && result.length() > 0) {
						mListData.add(0, new DrawerMenu(R.drawable.ic_notifications_none_white_36dp, "NOTIFIKASI", notif, null, true));
						for (int i = 0; i < result.length(); i++) {
							JSONObject jsonItem = result.getJSONObject(i);

							NotifItem notif = new NotifItem();
							notif.setMessage(jsonItem.getString("message"));
							notif.setSec(jsonItem.getJSONObject("dateInsert").getString("sec"));
							mListNotification.add(notif);

							// Each item copies the current expanded state; for example with two
							// results the list reads header, item 1, item 2, then the menu rows.
							mListData.add(i + 1, new DrawerMenu(-1, notif.getMessage(), notif_item, null, mIsNotificationShow));
						}
						
						mListAdapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			notificationDidLoad();
		}
	};

	/**
	 * Each button swaps in a new fragment only when its page is not already current, then updates
	 * the tag and focus.
	 */
	private View.OnClickListener btnNavOnCLick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.btnWP) {
				if (!mFragmentTag.equalsIgnoreCase(WP_PAGE_ID)) {
					Utils.writeLog(TAG, "Button WP Click");

					Fragment wpFragment = new KontribusiWP();
					FragmentManager fm = getSupportFragmentManager();
					fm.beginTransaction().replace(R.id.content_frame, wpFragment, WP_PAGE_ID).commit();
					mFragmentTag = WP_PAGE_ID;
					btnWPReqFocus();
				}
			} else if (id == R.id.btnCont) {
				if (!mFragmentTag.equalsIgnoreCase(KONTRIBUSI_PAGE_ID)) {
					Utils.writeLog(TAG, "Button Kontribusi Click");

					Fragment wpFragment = new KontribusiAjaFragment();
					FragmentManager fm = getSupportFragmentManager();
					fm.beginTransaction().replace(R.id.content_frame, wpFragment, KONTRIBUSI_PAGE_ID).commit();
					mFragmentTag = KONTRIBUSI_PAGE_ID;
					btnKonReqFocus();
				}
			} else if (id == R.id.btnTopic) {
				if (!mFragmentTag.equalsIgnoreCase(TOPIK_PAGE_ID)) {
					Utils.writeLog(TAG, "Button Topik Click");

					Fragment wpFragment = new TopikWP();
					FragmentManager fm = getSupportFragmentManager();
					fm.beginTransaction().replace(R.id.content_frame, wpFragment, TOPIK_PAGE_ID).commit();
					mFragmentTag = TOPIK_PAGE_ID;
					btnTopikReqFocus();
				}
			}
		}
	};
	
	// Push - Google GCM
	private boolean checkPlayServices() {
        // Any non-success result returns false: a recoverable problem shows the Play services
        // dialog with request code 9000, any other closes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the id with the current version code so getRegistrationId can discard it after an
     * upgrade.
     */
    private void storeRegistrationId(Context aContext, String aRegId) {
        final SharedPreferences prefs = getGcmPreferences(aContext);
        int appVersion = getAppVersion(aContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, aRegId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

	/**
	 * Handles the server reply to the push registration post; on success it unregisters itself,
	 * while a failure leaves it registered until onPause.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
	    	
	    	if (error) {
	    		Utils.writeLog(TAG, "___ Push Registration Failed");
	    	} else {
	    		Utils.writeLog(TAG, "___ Push Registration Success");
	    		
	    		didSend();
	    	}
	    }
	};
    
    /**
     * Returns an empty string when no id is stored or the id was saved by another build; for
     * example stored version 12 with current version 13 returns "", which makes onCreate register
     * again.
     */
    private String getRegistrationId(Context aContext) {
        final SharedPreferences prefs = getGcmPreferences(aContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // A registration made by another app version is no longer valid
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(aContext);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    /**
     * Registers with the push service off the UI thread, posts the id to the server and caches it;
     * an IOException skips storing, so the next onCreate retries.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // The id is kept in regid before the post, since doSendRegistration reads that
                    // field.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    sendRegistrationIdToBackend();
                    storeRegistrationId(mContext, regid);
                    
                    SharedPreferences prefs = getGcmPreferences(mContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The pushStatus flag is saved to the same preferences file as the id.
                    editor.putBoolean("pushStatus", true);
                    editor.commit();
                    
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
    
    private static int getAppVersion(Context aContext) {
        try {
            PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
            // The package's own version code; NameNotFoundException is rethrown as a
            // RuntimeException.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private SharedPreferences getGcmPreferences(Context aContext) {
        // Every call reads the preferences file named by the settings constant, shared by the
        // registration id, its version and pushStatus.
        return getSharedPreferences(settings, Context.MODE_PRIVATE);
    }
    
    private void sendRegistrationIdToBackend() {  	
		doSendRegistration(); 
	}
    
    private void doSendRegistration() {	
		// The receiver is registered before the post so the reply broadcast, whose action matches
		// the Loader tag, is caught.
		registerReceiver(receiver, new IntentFilter("7"));
		
		Loader loader = new Loader(this, "7", 7);
		loader.postPushRegistration(regid);
	}
    
    /**
     * Ignores the exception from unregistering a receiver that is not registered, so both the
     * success path and onPause can call it.
     */
    private void didSend() {
    	try {
    		unregisterReceiver(receiver);
    	} catch (Exception e) {}
	}
}
