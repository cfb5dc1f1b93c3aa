/*
 * Settings screen with two rows: a push-notification toggle and a feedback email action. The
 * "pushStatus" flag in the "settings" preferences decides whether the push row starts as on or
 * off. Tapping it puts the row into a loading state, registers a broadcast receiver and starts a
 * Loader request to register or unregister the stored registration id. The receiver then sets the
 * row label, the stored flag and mPushStatus from the reply's error flag. Row 0 of mItems is
 * always the push row, and both the click handler and the receivers overwrite it in place.
 */
package com.brinodor.pasangmata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.pasangmata.PasangMataApp.TrackerName;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PasangMataActivity {

	private static String TAG = "SettingsActivity";
	/**
	 * Preference key for the push registration id sent by both register and unregister requests;
	 * an empty string is sent when it is absent.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private TextView mHeaderText;
	private ListView mSettingsListView;
	private SettingsAdapter mAdapter;
	private List<SettingsItem> mItems;
	private SharedPreferences mPrefs;
	/**
	 * Mirrors the stored "pushStatus" flag, defaulting to on; only a receiver reporting success
	 * changes it.
	 */
	private boolean mPushStatus = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		mPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		mPushStatus = mPrefs.getBoolean("pushStatus", true);

		mHeaderText = (TextView) findViewById(R.id.header_text);
		mHeaderText.setText(R.string.settings_en);

		mSettingsListView = (ListView) findViewById(R.id.lvAbout);

		mItems = new ArrayList<SettingsActivity.SettingsItem>();
		// For this row the url field carries the on/off label and view carries the row state:
		// empty means idle, "loading" shows the spinner.
		if(mPushStatus) mItems.add(new SettingsItem(getString(R.string.push_notif), true, getString(R.string.on), ""));
		else mItems.add(new SettingsItem(getString(R.string.push_notif), true, getString(R.string.off), ""));
		// Null url and view are not read for this row, because getView reads them only for the
		// push row.
		mItems.add(new SettingsItem(getString(R.string.send_us_feedback), true, null, null));

		mAdapter = new SettingsAdapter(this, R.layout.about_item, mItems);
		mSettingsListView.setAdapter(mAdapter);

		mSettingsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SettingsItem item = mItems.get(position);

				if(item.isClickable){
					// Rows are matched by title text, so this branch runs only while the
					// push_notif string contains "Push Notifications"; the same holds for
					// "Feedback" below.
					if(item.title.contains("Push Notifications")){
						// mPushStatus is left as it is here; only the matching receiver updates it
						// once the reply arrives.
						if(mPushStatus){
							mItems.set(0, new SettingsItem(getString(R.string.push_notif), true, getString(R.string.on), "loading"));
							mAdapter.notifyDataSetChanged();
							doSendUnregister();
						}
						else{
							mItems.set(0, new SettingsItem(getString(R.string.push_notif), true, getString(R.string.off), "loading"));
							mAdapter.notifyDataSetChanged();
							doSendRegistration();
						}
					}else if(item.title.contains("Feedback")){
						// Sends a plain-text ACTION_SEND with the device model and Android release
						// appended as a signature, then records the feedback event with both
						// analytics trackers.
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { "support@app.example" });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[feedback apps pasang mata]");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\nSignature :\n" + android.os.Build.MODEL + "\n" + "Android " + android.os.Build.VERSION.RELEASE);
						startActivity(emailIntent);

						// Get tracker.
						Tracker t = ((PasangMataApp) getApplication()).getTracker(TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder().setCategory("Views/Tentang").setAction("emailFeedback").setLabel("Tentang/Feedback").build());
						FocusPoint focusPoint = new FocusPoint("Tentang/Feedback");
						((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
					}
				}

			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// reportActivityStart here pairs with reportActivityStop in onStop, so analytics sees when
		// this screen becomes visible and hidden.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		Tracker t = ((PasangMataApp) getApplication()).getTracker(TrackerName.APP_TRACKER);
		t.setScreenName("Views/Settings");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	/**
	 * Renders the push row with its right-side switch area and no top divider, and every other row
	 * as plain text with a divider.
	 */
	private static class SettingsAdapter extends ArrayAdapter<SettingsItem> {

		LayoutInflater inflater;
		Context aboutAdapterContext;

		public SettingsAdapter(Context context, int resource, List<SettingsItem> objects) {
			super(context, resource, objects);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.aboutAdapterContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated and its views cached in a ViewHolder tag; recycled rows reuse
			// the tag, so both branches below must set each view's visibility again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.about_item, null);

				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.wvTitle = (WebView) convertView.findViewById(R.id.wvTitle);
				holder.aboutItem = convertView.findViewById(R.id.about_item);
				holder.topDivider = convertView.findViewById(R.id.top_divider);
				holder.rightLayout = convertView.findViewById(R.id.right_layout);

				holder.switchText = (TextView) convertView.findViewById(R.id.switch_text);
				holder.switchProgress = (ProgressBar) convertView.findViewById(R.id.switch_progress);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SettingsItem item = getItem(position);

			if(item.title.contains("Push Notifications")){
				int eightDp = aboutAdapterContext.getResources().getDimensionPixelOffset(R.dimen.eight_dp);
				holder.aboutItem.setPadding(eightDp, eightDp, eightDp, 0);

				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.wvTitle.setVisibility(View.GONE);
				holder.tvTitle.setText(item.title);

				holder.topDivider.setVisibility(View.GONE);

				holder.rightLayout.setVisibility(View.VISIBLE);

				// view must not be null for the push row, since equals is called on it; the list
				// stores only "" or "loading" there.
				if(!item.view.equals("loading")){
					holder.switchText.setVisibility(View.VISIBLE);
					holder.switchText.setText(item.url);
					holder.switchProgress.setVisibility(View.GONE);
				}else{
					holder.switchText.setVisibility(View.GONE);
					holder.switchProgress.setVisibility(View.VISIBLE);
				}
			}else{
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.wvTitle.setVisibility(View.GONE);
				holder.tvTitle.setText(item.title);

				holder.topDivider.setVisibility(View.VISIBLE);

				holder.rightLayout.setVisibility(View.GONE);
			}

			return convertView;
		}

		private static class ViewHolder {
			TextView tvTitle;
			WebView wvTitle;
			View aboutItem;
			View topDivider;
			View rightLayout;

			TextView switchText;
			ProgressBar switchProgress;
		}
	}

	/**
	 * Reads a whole raw resource into a String with the platform default charset, sizing the
	 * buffer from available(); any exception returns null.
	 */
	private String getTextFromRaw(int resID) {
		String s = null;
		InputStream in_s;

		try {
			Resources res = getResources();
			in_s = res.openRawResource(resID);

			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			s = new String(b);

		} catch (Exception e) {
		}

		return s;
	}

	private static class SettingsItem {

		String title;
		boolean isClickable;
		String url;
		String view;

		public SettingsItem(String title, boolean isClickable, String url, String view) {
			super();
			this.title = title;
			this.isClickable = isClickable;
			this.url = url;
			this.view = view;
		}
	}

	/**
	 * Reply to the registration request. On error the row goes back to off and the stored flag is
	 * untouched; on success the row, preference and mPushStatus all become on and this receiver is
	 * unregistered.
	 */
	private BroadcastReceiver receiverRegister  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			if(error){
				Utils.writeLog(TAG, "___ Push Registration Failed");
				mItems.set(0, new SettingsItem(getString(R.string.push_notif), true, getString(R.string.off), ""));
				mAdapter.notifyDataSetChanged();
			}
			else{
				Utils.writeLog(TAG, "___ Push Registration Success");
				mItems.set(0, new SettingsItem(getString(R.string.push_notif), true, getString(R.string.on), ""));
				mAdapter.notifyDataSetChanged();
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("pushStatus", true);
				// commit writes synchronously, so the flag is stored before mPushStatus is updated
				// and the receiver dropped.
				edit.commit();
				mPushStatus = true;
				
				registerDidSend();
			}
		}
	};

	/**
	 * Reply to the unregister request: an error restores the on label, and success stores off in
	 * the row, preference and mPushStatus before unregistering this receiver.
	 */
	private BroadcastReceiver receiverUnregister  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			if(error){
				Utils.writeLog(TAG, "___Unregister Failed");
				mItems.set(0, new SettingsItem(getString(R.string.push_notif), true, getString(R.string.on), ""));
				mAdapter.notifyDataSetChanged();
			}
			else{
				Utils.writeLog(TAG, "___Unregister Success");
				mItems.set(0, new SettingsItem(getString(R.string.push_notif), true, getString(R.string.off), ""));
				mAdapter.notifyDataSetChanged();
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("pushStatus", false);
				edit.commit();
				mPushStatus = false;
				
				unregisterDidSend();
			}
		}
	};

	private void doSendRegistration(){
		String regid = mPrefs.getString(PROPERTY_REG_ID, "");
		// The receiver is registered before the request starts, so a quick reply is not missed;
		// the Loader is given the same action string the filter listens for.
		registerReceiver(this.receiverRegister, new IntentFilter("7"));
		Loader loader = new Loader(this, "7", 7);
		loader.postPushRegistration(regid);
	}

	private void registerDidSend(){
		try{
			// unregisterReceiver throws when the receiver is not registered. The catch lets this
			// be called unconditionally, as onDestroy does.
			unregisterReceiver(this.receiverRegister);
		}catch (Exception e){}
	}
	
	private void doSendUnregister(){
		String regid = mPrefs.getString(PROPERTY_REG_ID, "");
		// Same order as doSendRegistration: listen first, then send, with the Loader given the
		// matching action string.
		registerReceiver(this.receiverUnregister, new IntentFilter("9"));
		Loader loader = new Loader(this, "9", 9);

		loader.postPushUnregister(regid);
	}
	
	private void unregisterDidSend(){
		try{
			unregisterReceiver(this.receiverUnregister);
		}catch (Exception e){}
	}

	@Override
	protected void onDestroy() {
		// Drops both receivers, registered or not, when the screen goes away. Replies that arrive
		// while it is paused or stopped are still delivered to it.
		registerDidSend();
		unregisterDidSend();
		super.onDestroy();
	}
}
