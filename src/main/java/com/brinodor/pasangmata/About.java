/*
 * Shows an about screen as a list: a web-rendered intro entry, rows that open AboutDetail with a
 * page URL and analytics screen name, a walkthrough row, and a push notification toggle. Tapping
 * the toggle puts its row into a loading state and registers a one-shot broadcast receiver. It
 * then asks Loader to post a registration or unregistration. The receiver sets the row label,
 * stores the new state in the "settings" preferences and unregisters itself. mItems is shared by
 * the click listener, both receivers and the adapter, so each change is followed by
 * notifyDataSetChanged.
 */
package com.brinodor.pasangmata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class About extends PasangMataActivity {
	
	/**
	 * Last confirmed push state, read from preferences in onCreate with on as the default. Only a
	 * successful receiver flips it, so after a failed request the next tap repeats the same
	 * action.
	 */
	private boolean mPushStatus = true;
	private List<AboutItem> mItems;
	private AboutAdapter mAdapter;
	private SharedPreferences mPrefs;
	private static final String TAG = "About";
	/**
	 * Preference key whose stored id is sent with both push requests; both senders fall back to an
	 * empty id when nothing is stored.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		
		mPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		mPushStatus = mPrefs.getBoolean("pushStatus", true);

		
		ListView aboutListView = (ListView) findViewById(R.id.lvAbout);
		mItems = new ArrayList<About.AboutItem>();
		// This entry's title is a URL rather than text, and it is not clickable. The adapter spots
		// "http" in the title and renders the page in a WebView.
		mItems.add(new AboutItem("http://m.newsportal.example/pasangmata/page/about/1",
				false, null,null));
		mItems.add(new AboutItem(getString(R.string.how_to), true,
				"http://m.newsportal.example/pasangmata/page/howto/1", "Views/Tentang/Howto"));
		mItems.add(new AboutItem(getString(R.string.term_of_use), true,
				"http://m.newsportal.example/pasangmata/page/tos/1", "Views/Tentang/Tou"));
		mItems.add(new AboutItem(getString(R.string.disclaimer), true,
				"http://m.newsportal.example/pasangmata/page/disclaimer/1", "Views/Tentang/Disclaimer"));
		// There is no URL or screen name here, because the click listener sends this row to
		// WalkthroughActivity by matching its title text.
		mItems.add(new AboutItem(getString(R.string.walktrough), true,
				null, null));
		mAdapter = new AboutAdapter(this, R.layout.about_item, mItems);
		assert aboutListView != null;
		aboutListView.setAdapter(mAdapter);
		aboutListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes mItems directly because the ArrayAdapter is backed by this same
				// list.
				AboutItem item = mItems.get(pos);
				if (item.isClickable) {
					// Routing matches substrings of the displayed title, so it depends on the
					// string resource text. Any other clickable row opens AboutDetail with its url
					// and view.
					if(item.title.contains("Walkthrough")){
						Intent i = new Intent(About.this, WalkthroughActivity.class);
						i.putExtra("from", "about");
						startActivity(i);
					}
					else if(item.title.contains("Push Notifications")){
						// While push is on, the tap unregisters. The row keeps the current label
						// in url and gets "loading" in view, and the receiver later sets the final
						// label.
						if(mPushStatus){
							mItems.set(5,
									new AboutItem(getString(R.string.push_notif), true,
											getString(R.string.on), "loading"));
							mAdapter.notifyDataSetChanged();
							doSendUnregister();
						}
						else{
							mItems.set(5,
									new AboutItem(getString(R.string.push_notif), true,
											getString(R.string.off), "loading"));
							mAdapter.notifyDataSetChanged();
							doSendRegistration();
						}
					}
					else{
						Intent i = new Intent(About.this, AboutDetail.class);
						i.putExtra("url", item.url);
						i.putExtra("view", item.view);
						startActivity(i);
					}
				}
			}
		});
	}
	
	/**
	 * Handles the result of a registration request. A missing HTTP_ERROR_CODE extra reads as false
	 * and counts as success.
	 */
	private final BroadcastReceiver receiverRegister = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			// On failure the row goes back to off, and neither mPushStatus nor the stored
			// preference is touched.
			if (error){
				Utils.writeLog(TAG, "___ Push Registration Failed");
				mItems.set(5,
						new AboutItem(getString(R.string.push_notif), true,
								getString(R.string.off), ""));
				mAdapter.notifyDataSetChanged();
			}
			else{
				Utils.writeLog(TAG, "___ Push Registration Success");
				mItems.set(5,
						new AboutItem(getString(R.string.push_notif), true,
								getString(R.string.on), ""));
				mAdapter.notifyDataSetChanged();
				
				// Persisted so onCreate restores the on state the next time this screen opens.
				SharedPreferences.Editor editor = mPrefs.edit();
			    editor.putBoolean("pushStatus", true);
			    editor.commit();
			    mPushStatus = true;
				
				// Removes this receiver so it handles only the one request it was registered for.
				registerDidSend();
			}
			
		}
	};
	
	/**
	 * Mirrors receiverRegister for unregistration: a failure restores the on label, and a success
	 * stores false and shows off.
	 */
	private final BroadcastReceiver receiverUnregister = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			if (error){
				Utils.writeLog(TAG, "___Unregister Failed");
				mItems.set(5,
						new AboutItem(getString(R.string.push_notif), true,
								getString(R.string.on), ""));
				mAdapter.notifyDataSetChanged();
			}
			else{
				Utils.writeLog(TAG, "___Unregister Success");
				
				mItems.set(5,
						new AboutItem(getString(R.string.push_notif), true,
								getString(R.string.off), ""));
				mAdapter.notifyDataSetChanged();
				
				SharedPreferences.Editor editor = mPrefs.edit();
			    editor.putBoolean("pushStatus", false);
			    editor.commit();
			    mPushStatus = false;
				
				unregisterDidSend();
			}
			
		}
	};
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Paired with reportActivityStop in onStop. The screen view hit is sent on every start,
	    // including each return from AboutDetail.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
	    t.setScreenName("Views/Tentang");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
		
	/**
	 * Row model. For ordinary rows, url and view are the page address and analytics screen name
	 * passed to AboutDetail. The push row reuses url for its on/off label and view for the
	 * "loading" marker.
	 */
	private static class AboutItem {
		final String title;
		final boolean isClickable;
		final String url;
		final String view;

		public AboutItem(String title, boolean isClickable, String url, String view) {
			this.title = title;
			this.isClickable = isClickable;
			this.url = url;
			this.view = view;
		}
	}
	
	/**
	 * Holds the looked-up child views of an inflated row and is stored as the row's tag, so
	 * recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView tvTitle;
		WebView wvTitle;
		View aboutItem;
		View topDivider;
		View rightLayout;
		TextView switchText;
		ProgressBar switchProgress;
	}
	
	private static class AboutAdapter extends ArrayAdapter<AboutItem> {
		final LayoutInflater inflater;
		final Context aboutAdapterContext;
		public AboutAdapter(Context context, int resource,
				List<AboutItem> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			aboutAdapterContext = context;
		}

		/**
		 * Reuses convertView when one is given, then picks a layout from the title. URL titles
		 * load into the WebView with the divider and right side hidden, the push row shows its
		 * label or a spinner, and other rows show plain text. Each branch sets the title, WebView,
		 * divider and right side visibility, because a recycled row keeps the previous row's
		 * state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.about_item, null);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.title);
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

			AboutItem item = getItem(position);
			
			if(item.title.contains("http")){
				holder.tvTitle.setVisibility(View.GONE);
				holder.wvTitle.setVisibility(View.VISIBLE);
				holder.wvTitle.setBackgroundColor(Color.parseColor("#ffffff"));
				int eightDp = aboutAdapterContext.getResources().getDimensionPixelOffset(
                        R.dimen.eight_dp);
				holder.aboutItem.setPadding(eightDp, eightDp, eightDp, 0);
				holder.topDivider.setVisibility(View.GONE);
				holder.wvTitle.loadUrl(item.title);
				holder.rightLayout.setVisibility(View.GONE);
			}
			else if(item.title.contains("Push Notifications")){
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.wvTitle.setVisibility(View.GONE);
				holder.tvTitle.setText(item.title);
				holder.topDivider.setVisibility(View.VISIBLE);
				holder.rightLayout.setVisibility(View.VISIBLE);
				// view is "loading" only while a request is pending; after a result it is "", so
				// the on/off label stored in url is shown instead.
				if(!item.view.equals("loading")){
					holder.switchText.setVisibility(View.VISIBLE);
					holder.switchText.setText(item.url);
					holder.switchProgress.setVisibility(View.GONE);
				}
				else{
					holder.switchText.setVisibility(View.GONE);
					holder.switchProgress.setVisibility(View.VISIBLE);
				}
			}
			else{
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.wvTitle.setVisibility(View.GONE);
				holder.tvTitle.setText(item.title);
				holder.topDivider.setVisibility(View.VISIBLE);
				holder.rightLayout.setVisibility(View.GONE);
			}
			
				
			return convertView;
		}
	}
	
	private void doSendRegistration() {
		
	    String regid = mPrefs.getString(PROPERTY_REG_ID, "");
        // The action "7" matches the tag handed to Loader, and the receiver is registered before
        // the request is posted.
        registerReceiver(receiverRegister, new IntentFilter("7"));
        Loader loader = new Loader(this, "7", 7);
        loader.postPushRegistration(regid);
	}
	
	private void registerDidSend() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // exception is swallowed so this can run whether or not a request is pending.
            unregisterReceiver(receiverRegister);
        } catch (Exception ignored) {
        }
    }
	
	private void doSendUnregister() {
		
	    String regid = mPrefs.getString(PROPERTY_REG_ID, "");
        registerReceiver(receiverUnregister, new IntentFilter("9"));
        Loader loader = new Loader(this, "9", 9);
        loader.postPushUnregister(regid);
	}
	
	private void unregisterDidSend() {
        try {
            unregisterReceiver(receiverUnregister);
        } catch (Exception ignored) {
        }
    }
	
	 @Override
	    protected void onPause() {
	        // Drops both receivers when leaving the screen, so a result that arrives afterwards is
	        // not handled.
	        registerDidSend();
	        unregisterDidSend();
	        super.onPause();
	    }
}
