/*
 * Shows the signed-in user's activity history as a paged list that is read from a local SQLite
 * table and refreshed from the network. A fetch sends a Loader request and registers a broadcast
 * receiver; when the broadcast arrives, the requested page is read back from the table and
 * appended to the list behind the adapter. Pull-to-refresh restarts at page 1, and scrolling near
 * the end requests the next page while pages remain. mIntPage, mIntPageTotal and mIsDownload are
 * shared by the receiver and both listeners, and together they keep to one pending request at a
 * time. Tapping a row offers a jump to its topic or its contribution.
 */
package com.brinodor.pasangmata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.brinodor.pasangmata.items.ActivityItem;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends PasangMataActivity {
	
	private static final String TAG = "UserActivity";

	private TextView mTitleLisTextView;
	private TextView mNoItemTextView;
	private ProgressBar mProgressBar;
	
	private ListView 			mListView;
	private ActivityAdapter	mAdapter;
	private ArrayList<ActivityItem> 	mList;
	
	private DrawerMenu mDrawerMenu;
	private DetikID 			mDetikID;
	private String 				mFunction;
	private SwipeRefreshLayout mRefreshLayout;
	
	/**
	 * mIntPage is the last page requested or shown, counting from 1; mIntPageTotal comes from the
	 * totalPage column of stored rows and caps load-more paging.
	 */
	private int mIntPage = 1;
	private int mIntPageTotal = 1;
	
	/**
	 * The order of these columns is the order of the indexes read in setItems, so a change here
	 * must be matched there.
	 */
	private final String[] mCol = {
	        "message",
	        "contributionId",
	        "topicId",
	        "contributionName",
	        "topicName",
	        "totalPage"
	    };
	
	/**
	 * Set while a network request is pending, so load-more and loadActivities do not start a
	 * second one.
	 */
	private boolean mIsDownload = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_title);
		settings();
	}
	
	
	/**
	 * Runs only while the list is empty. Stored rows for the current page are shown at once, and a
	 * download follows unless one is already pending. With no stored rows, a download always
	 * starts.
	 */
	private void loadActivities() {
		if(mList.size() == 0) {
			if (!loadActivitiesDB(mIntPage)) {
				activityDoLoad(mIntPage);
			} else if (!mIsDownload) {
				activityDoLoad(mIntPage);
			}
		}
	}

	/**
	 * The page parameter is not read: the request uses the mIntPage field, so callers set that
	 * field before calling.
	 */
	private void activityDoLoad (int page) {
		Utils.writeLog(TAG, "activityDoLoad");
		
		mIsDownload = true;
		
		mRefreshLayout.setRefreshing(true);
		mProgressBar.setVisibility(View.VISIBLE);
		
		// The receiver is registered for each request and unregistered in contributionsDidLoad
		// once a response has been handled, or when the screen is destroyed.
		registerReceiver(receiver, new IntentFilter("tbl_activity"));
		// The Loader gets the same table name as the receiver's intent filter, and the results
		// arrive through that broadcast.
		Loader loader = new Loader(this, "tbl_activity", 4);
		loader.loadActivities(mFunction, mIntPage);
	}

	/**
	 * Also called from onDestroy, where it may run with no receiver registered.
	 */
	private void contributionsDidLoad() {
		Utils.writeLog(TAG, "contributionsDidLoad");
		if (mAdapter.isEmpty()) {
			mNoItemTextView.setText(R.string.no_activity_yet);
			mNoItemTextView.setVisibility(View.VISIBLE);
		} else {
			mNoItemTextView.setVisibility(View.GONE);
		}
		mProgressBar.setVisibility(View.GONE);
		
		// unregisterReceiver throws if the receiver is not registered, for example on a second
		// call after a response has already been handled; the catch makes repeated calls harmless.
		try {
			unregisterReceiver(receiver);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Load the stored activities of the given page from the database
    private boolean loadActivitiesDB(int dIntPage) {
        Splash.instanceDB(this);
        SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
        boolean dBoolLoad = false;
        String query = "function=? and  page=?";
        String[] queryArgs = {mFunction, String.valueOf(dIntPage)};
        // Rows are keyed by both the request string and the page number, so each user's pages are
        // stored apart.
        Cursor row = mDbMain.query("tbl_activity", mCol, query, queryArgs, null, null, null);
        if (row.moveToFirst()) {
            // The total is updated only when rows exist, so an empty page leaves the previous cap
            // in place.
            mIntPageTotal = setItems(dIntPage, row, mList, mIntPage);
            mAdapter.notifyDataSetChanged();
           
            dBoolLoad = true;
        }
        row.close();
        return dBoolLoad;
    }
    
    /**
     * Appends one ActivityItem per cursor row to list, reading columns by position in mCol order,
     * and returns the totalPage of the last row read, or 1 when there are no rows.
     */
    public int setItems(int dIntPage, Cursor row, List<ActivityItem> list, int mIntPage) {
		int rowCount = row.getCount();
		int totalPage = 1;
		if (dIntPage == 0) {
			int pageCount = rowCount / 10;
			if (rowCount % 10 > 0) {
				pageCount = pageCount + 1;
			}
		}
		// The caller must already have moved the cursor to its first row, because the loop reads
		// before it advances.
		for (int i = 0; i < rowCount; i++) {
		    ActivityItem item = new ActivityItem();
		    item.setMessage(row.getString(0));
		    item.setContributionId(row.getString(1));
		    item.setTopicId(row.getString(2));
		    item.setContributionName(row.getString(3));
		    item.setTopicName(row.getString(4));
		    // Every row stores the total, so the last row read wins; for example, three rows
		    // holding 4 return 4.
		    totalPage = row.getInt(5);   
			list.add(item);
			row.moveToNext();
		}
		
		return totalPage;
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
        // Using new GA
    	Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
    	// The drawer entry passed in the intent supplies the screen name for both analytics
    	// trackers.
    	t.setScreenName(mDrawerMenu.getView());
    	t.send(new HitBuilders.AppViewBuilder().build());
        
        // Using old GA
        FocusPoint focusPoint = new FocusPoint(mDrawerMenu.getView());
		((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
		
		// Runs on every start, but loadActivities does nothing once the list holds items, so
		// returning to the screen does not refetch.
		loadActivities();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A page request still running when the screen goes must not keep the receiver.
		contributionsDidLoad();
	}
	
	@SuppressLint("NewApi")
	private void settings() {
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setOnRefreshListener(new RefreshListener());
		mRefreshLayout.setColorScheme(R.color.actionbar_bg,
				R.color.base, R.color.actionbar_bg, R.color.base);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mDetikID = new DetikID(mPref);
		// The same string is both the function key of the stored rows and the request sent by
		// Loader, so both refer to the same user id.
		mFunction = String.format("getByDCId?dcId=%s", mDetikID.getID());
		
		mDrawerMenu = getIntent().getParcelableExtra(DrawerMenu.KEY);
		
		mTitleLisTextView = (TextView) findViewById(R.id.title);
		mNoItemTextView = (TextView) findViewById(R.id.no_item_textview);
		mNoItemTextView.setVisibility(View.GONE);
		
		// The adapter wraps this same list, so changes to mList followed by notifyDataSetChanged
		// update the view directly.
		mList = new ArrayList<ActivityItem>();
		mAdapter = new ActivityAdapter(this, R.layout.activity_item, mList);
		
		mTitleLisTextView.setText(mDrawerMenu.getName());
		mListView = (ListView) findViewById(R.id.swipe_refresh_list_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new LoadMoreListener());
		
		// Each row offers two targets. The dialog list is built per click from the tapped item's
		// topic id and contribution id.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id) {
		
				ActivityItem item = mList.get(pos);
				
				final List<GotoItem> listGoto = new ArrayList<GotoItem>();
				
				listGoto.add(new GotoItem(item.getTopicId(), "Topik", GotoItem.topic));
				listGoto.add(new GotoItem(item.getContributionId(), "Kontribusi", GotoItem.contribution));
				
				ArrayAdapter<GotoItem> adapter = new ArrayAdapter<GotoItem>(
						UserActivity.this, android.R.layout.simple_list_item_1, listGoto) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
						}
						GotoItem gotoItem = getItem(position);
						TextView text = (TextView) convertView;
						text.setText(gotoItem.message);
						return convertView;
					}
				};
					
				AlertDialog.Builder listDialog = new AlertDialog.Builder(UserActivity.this);
				listDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GotoItem item = listGoto.get(which);
						// The chosen entry's type selects the detail screen; both receive the id
						// under "data" and hide their menu.
						if (item.type == GotoItem.topic) {
							Intent i = new Intent(UserActivity.this, DetailTopik.class);
							i.putExtra("data", item.id);
							i.putExtra("is_show_menu", false);
							startActivity(i);
						}
						else if (item.type == GotoItem.contribution) {
							Intent i= new Intent(UserActivity.this, DetailKontribusi.class);
							i.putExtra("data", item.id);
							i.putExtra("is_show_menu", false);
							startActivity(i);
						}
					}
				});
				listDialog.setTitle("Go To");
				listDialog.show();
			}
		});
	}
	
	private class ActivityAdapter extends ArrayAdapter<ActivityItem> {
		public ActivityAdapter(Context context, int resource, List<ActivityItem> objects) {
			super(context, resource, objects);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the footer and header visibility is set on every call rather
			// than only when the view is first inflated.
			boolean isFooter = position == getCount() - 1;
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_item, null);
				viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tvUser);
				viewHolder.footer = convertView.findViewById(R.id.footer);
				viewHolder.header = convertView.findViewById(R.id.header);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ActivityItem actItem = getItem(position);			
			
			if (actItem != null) {
				viewHolder.tvContent.setText(actItem.getMessage());
				// The placeholder is set before ImageLoader starts, so a recycled row does not
				// keep the previous image while the new one loads.
				viewHolder.ivImage.setImageResource(R.drawable.ic_user);
				// Every row shows the signed-in user's name and avatar, because the list holds
				// only that user's own activity.
				viewHolder.tvUser.setText(mDetikID.getUsername());
				ImageLoader.getInstance().displayImage(mDetikID.getImgUrl(), viewHolder.ivImage);
			}
			if (viewHolder.footer != null) {
				if (isFooter) {
					viewHolder.footer.setVisibility(View.VISIBLE);
				} else {
					viewHolder.footer.setVisibility(View.GONE);
				}
			}
			if (viewHolder.header != null) {
				if (position == 0) {
					viewHolder.header.setVisibility(View.VISIBLE);
				} else {
					viewHolder.header.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	private class GotoItem {
		String 		id;
		String 		message;
		int 		type = -1;

		final static int contributor = 2, topic = 0, contribution = 1;

		public GotoItem (String id, String message, int type) {
			this.id = id;
			this.message = message;
			this.type = type;
		}
    }
	private class ViewHolder {
		ImageView ivImage;
		TextView tvContent, tvUser;
		View footer;
		View header;
    }
	
	/**
	 * Handles the Loader broadcast for the pending page, then clears the busy state and
	 * unregisters itself through contributionsDidLoad.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.writeLog(TAG, "BroadcastReceiver onReceive");
			boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			
			if (error) {
				// On failure the page counter is moved back, so the page that failed is requested
				// again on the next scroll; page 1 is not decremented.
				if (mIntPage > 1) {
					mIntPage--;
				}
			} else {

				// A successful page 1 replaces the list, which is how pull-to-refresh drops the
				// old rows before the fresh ones are appended.
				if (mIntPage == 1) {
					mList.clear();
				}

				loadActivitiesDB(mIntPage);
			}
			mIsDownload = false;
			mRefreshLayout.setRefreshing(false);
			mProgressBar.setVisibility(View.GONE);
			contributionsDidLoad();
		}
	};
	
	private class RefreshListener implements    SwipeRefreshLayout.OnRefreshListener {
		@Override
    	public void onRefresh() {
			// Restarting at page 1 makes the receiver clear the list before it shows the new first
			// page.
			mIntPage = 1;
			activityDoLoad(mIntPage);
    	}
    }
	
	private class LoadMoreListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Prefetches four rows ahead of the end: with firstVisibleItem 12, visibleItemCount 5
			// and totalItemCount 20, 12+5+4=21 reaches 20, so the next page loads.
			int lastInScreen = firstVisibleItem + visibleItemCount + 4;
			// The totalItemCount check keeps an empty list from triggering load-more before the
			// first page arrives.
			if(lastInScreen >= totalItemCount && totalItemCount > 0) {
				if(mIntPage < mIntPageTotal && !mIsDownload) {
					mIntPage++;
					activityDoLoad(mIntPage);
				}
			}
		}
		
	}

}
