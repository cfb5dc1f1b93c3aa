/*
 * Shows a paged, pull-to-refresh list of contributions, filtered by a type chosen in a spinner and
 * read from the local tbl_kontribusi table by type and page. When the table holds no rows for the
 * current type and page, a Loader request is started, and a receiver for the "tbl_kontribusi"
 * action rereads the same rows once it answers. The rows go into mArrayList, which the list
 * adapter shares. The scroll, refresh, spinner and receiver paths share the page counters and the
 * download state. onCreateView must build the views before onStart triggers the first load.
 */
package com.brinodor.pasangmata.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.pasangmata.DetailKontribusi;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.Search;
import com.brinodor.pasangmata.Splash;
import com.brinodor.pasangmata.adapter.KontribusiAdapter;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class KontribusiAjaFragment extends PasangMataFragment {

	private static final String TAG = "KontribusiAjaFragment";
	/**
	 * Column order matters: setItems reads each value by its index in this array. Index 12 must
	 * stay totalPage and 13 page, and moving or inserting a name shifts every read after it.
	 */
	public static String[] col = { "content", "type", "files_photo", "creator_avatar", "creator_name", "topic_title", "publish_pd", "imagePreloader", "stats_comment",
	            "contributionId", "topicId", "video_hls", "totalPage", "page", "title", "url", "usedByDetikcom", "status", "location", "chosen" };
	private SwipeRefreshLayout mRefreshLayout;
	private ProgressBar mProgressBar;
	private KontribusiAdapter mAdapter;
	private ArrayList<KontribusiItem> mArrayList;
	/**
	 * mIntPage is the page last requested or shown for the current type. mIntPageTotal is taken
	 * from the rows last read, and paging stops once mIntPage reaches it.
	 */
	private int mIntPage = 1, mIntPageTotal = 1;
	/**
	 * True while a download is pending. loadContributions and the scroll listener start nothing
	 * while it is set, and the receiver clears it.
	 */
	private boolean mIsDownload = false;
	/**
	 * Loads started and not yet answered. The receiver stays registered until the last of them
	 * has answered.
	 */
	private int mIntLoads = 0;
	private ListView mListView;
	
	private Spinner mSpinner;
	/**
	 * Type key used both as the value of the table's function column and as the Loader's request.
	 * The spinner sets it to one of semua, foto, video, text or popular.
	 */
	private String mFunction;
	
	/**
	 * Labels in spinner position order. Positions 0 to 4 map to the type keys in onItemSelected
	 * and onResume, and position 4 gets its own drop-down style.
	 */
	private String[] mSpinnerValues = new String[] { "Semua", "Foto", "Video", "Text", "Terpopuler" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.writeLog(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mArrayList = new ArrayList<KontribusiItem>();
		// Restores the type last chosen in the spinner, so the first database read and download
		// use it.
		mFunction = Splash.getContributionTypeOnSpinner();
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		Utils.writeLog(TAG, "o\tnStart");
		super.onStart();
		// Sends a screen view on each start, then loads. loadContributions does nothing while rows
		// are held, so coming back keeps the list as it was.
		Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		t.setScreenName("Views/Kontribusi");
		t.send(new HitBuilders.AppViewBuilder().build());
		loadContributions();
	}
	
	@Override
	public void onDestroy() {
		Utils.writeLog(TAG, "onDestroy");
		super.onDestroy();
		contributionsDidLoad();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Moves the spinner to the stored type. Any value other than the four named keys, popular
		// included, maps to position 4.
		if (mSpinner != null) {
			String type = Splash.getContributionTypeOnSpinner();
			int pos;
			if (type.equals("semua")) {
				pos = 0;
			} else if (type.equals("foto")) {
				pos = 1;
			} else if (type.equals("video")) {
				pos = 2;
			} else if (type.equals("text")) {
				pos = 3;
			} else {
				pos = 4;
			}
			mSpinner.setSelection(pos);
		}
	}
	
	private void loadContributions() {
		Utils.writeLog(TAG, "loadContributionsAll");
		// Acts only on an empty list. It first tries the stored rows for the current type and
		// page, and downloads only when there are none and no download is pending.
		if (mArrayList.size() == 0) {
			if(!loadContributionAllDB(mIntPage)){
				if (!mIsDownload) {
					mIsDownload = true;
					contributionsDoLoad(mIntPage);
				}
			}
		}
	}
	
	private void contributionsDoLoad(int page) {
		Utils.writeLog(TAG, "contributionsDoLoad");
		// Set here as well, because the refresh and spinner paths call this directly without
		// checking the flag.
		mIsDownload = true;
		// start loading and show progress bar
		mRefreshLayout.setRefreshing(true);
		mProgressBar.setVisibility(View.VISIBLE);		
		// Registered by the first of the loads in flight. It is unregistered in onReceive once the
		// last of them has answered, or in onDestroy, whichever comes first.
		if (mIntLoads++ == 0)
			getActivity().registerReceiver(receiver, new IntentFilter("tbl_kontribusi"));
		// The request uses the same name the receiver filters on, and carries the current type and
		// the page to fetch.
		Loader loader = new Loader(getActivity(), "tbl_kontribusi", 0);	        
		loader.loadContributionsByType(mFunction, page);
	}
	
	private void contributionsDidLoad() {
		Utils.writeLog(TAG, "contributionsDidLoad");
		// Zeroing the counter lets the next load register the receiver again, even if answers were
		// still outstanding.
		mIntLoads = 0;
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException.
			// onDestroy calls this even when no load is pending, so the exception is ignored.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.writeLog(TAG, "BroadcastReceiver onReceive");
			// A refresh or a filter change can start while a load is still running. Only the last
			// answer is taken: it reads the rows of the current type and page, which are stored
			// by then.
			if (--mIntLoads > 0)
				return;
			// download data dari web service selesai
			// ambil error status dari web service
			boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			// On failure the counter steps back, so the next scroll asks for the same page again.
			// For example, a failed page 3 leaves mIntPage at 2. Rows already shown stay in the
			// list.
			if(error) {
				if(mIntPage > 1)
					mIntPage--;
				// A failed refresh keeps the rows shown, so paging goes on after the last of them.
				else if(mArrayList.size() > 0)
					mIntPage = mArrayList.get(mArrayList.size() - 1).getPage();
			} else {
				// A successful first page replaces the list, so rows of an earlier type or an
				// older refresh are dropped. Later pages are appended.
				if (mIntPage == 1) {
					mArrayList.clear();
					// A first page without rows adds nothing below, so the list is told here.
					mAdapter.notifyDataSetChanged();
				}
				// Reads the rows stored for this type and page. If there are none, the list stays
				// as it is and mIntPageTotal keeps its last value.
				loadContributionAllDB(mIntPage);
			}
			// Clearing the flag lets the scroll listener ask for the next page on its next event.
			mIsDownload = false;
			// loading data selesai, stop progress bar
			mRefreshLayout.setRefreshing(false);
			mProgressBar.setVisibility(View.GONE);
			contributionsDidLoad();
		}
	};
	
	private boolean loadContributionAllDB(int dIntPage) {
		Utils.writeLog(TAG, "loadContributionAllDB");
		// Splash.instanceDB runs before Splash.mRSSDB is read.
		Splash.instanceDB(getActivity());
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		boolean dBoolLoad = false;
		// This string only goes to the log. The query below binds the same two values as
		// arguments.
		String query = "function='" + mFunction + "' and  page='" + dIntPage + "'";
		Utils.writeLog(TAG, "Query: " + query);
		Cursor row = mDbMain.query("tbl_kontribusi", col, "function=? and  page=?",
				new String[] { String.valueOf(mFunction), String.valueOf(dIntPage) }, null, null, null);
		// moveToFirst fails on an empty result, so false means nothing is stored for this page and
		// the caller may download it. Rows found are appended to mArrayList.
		if (row.moveToFirst()) {
			mIntPageTotal = setItems(dIntPage, row, mArrayList, mIntPage, getActivity());
			mAdapter.notifyDataSetChanged();
			dBoolLoad = true;
			// Only page 1 scrolls back to the top, so appended pages keep the reader's place.
			if (mIntPage == 1)
				mListView.setSelection(0);
		}
		row.close();
		return dBoolLoad;
	}

	// set data item
	private int setItems(int dIntPage, Cursor row, List<KontribusiItem> list,
			int mIntPage, Context ctx) {
		Utils.writeLog(TAG, "setItems");
		// totalPage stays 1 when the cursor is empty. Otherwise it ends as the totalPage column of
		// the last row read.
		int i, count, totalPage = 1;
		count = row.getCount();
		if (dIntPage == 0) {
			int page = count / 10;
			int sisaBagi = count % 10;
			if (sisaBagi > 0)
				page++;
		}

		// set item
		// set max width image
		int MAX_WIDTH = Splash.getScreenWidth();
		if (MAX_WIDTH > 720) { // max width
			MAX_WIDTH = 720;
		}

		for (i = 0; i < count; i++) {
			KontribusiItem item = new KontribusiItem();
			item.setContent(row.getString(0));
			item.setType(row.getString(1));
			String photo = row.getString(2);
			// A null or empty photo leaves the item's photo unset. A URL that already carries ?w=
			// is kept as it is, so the width is not added twice.
			if(photo != null && !photo.equals("")) {
				if(!photo.contains("?w=")) {		
					item.setFiles_photo(row.getString(2) + "?w=" + MAX_WIDTH);
				} else {
					item.setFiles_photo(row.getString(2));
				}
			}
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
			// Each item records the spinner position that is current when it is read, and the
			// adapter receives it with the item.
			item.setItemTypeUI(mSpinner.getSelectedItemPosition());
			list.add(item);
			// The cursor starts on the first row because of the caller's moveToFirst, so advancing
			// at the end of each pass reads rows 0 to count-1.
			row.moveToNext();
		}
		return totalPage;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.writeLog(TAG, "onCreateView");
		
		View rootView = inflater.inflate(R.layout.spinner_contribution_type_listview, null);
		settings(rootView, savedInstanceState);
		return rootView;
	}
	
	private void settings(View rootView, Bundle savedInstanceState) {
		// setup refresh view
		mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setOnRefreshListener(new RefreshListener());
		mRefreshLayout.setColorScheme(R.color.actionbar_bg, R.color.base, R.color.actionbar_bg, R.color.base);
		//add progress bar
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		// The adapter wraps mArrayList itself. Changing that list and then calling
		// notifyDataSetChanged is how the list view gets updated.
		mAdapter = new KontribusiAdapter(getActivity(), R.layout.kontribusi_item, mArrayList);
		mListView = (ListView) rootView.findViewById(R.id.swipe_refresh_list_view);
		// --------- set list --------- //
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listItemClick);
		mListView.setOnScrollListener(new LoadMoreListener());
		mListView.setTag(mFunction);
		
		// --------- set spinner --------- //
		mSpinner = (Spinner) rootView.findViewById(R.id.contribution_type_spinner);
		mSpinner.setAdapter(new ContributionTypeSpinnerAdapter(activity, R.layout.spinner_contribution_type_item, mSpinnerValues));
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Starts true for each new listener, and settings builds a new one each time
			// onCreateView runs.
			private boolean isFirst = true;
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				Utils.writeLog(TAG, "Spinner onItemSelected : " + position);
				if(position == 0) {
					mFunction = "semua";
				} else if(position == 1) {
					mFunction = "foto";
				} else if(position == 2) {
					mFunction = "video";
				} else if(position == 3) {
					mFunction = "text";
				} else {
					mFunction = "popular";
				}
				// A new filter restarts at page 1, and on success the receiver's page 1 branch
				// clears the old rows.
				mIntPage = 1;
				// Stored so that onCreate and onResume can restore this type later.
				Splash.setContributionTypeOnSpinner(mFunction);
				
				Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
								.setCategory("Views/Kontribusi")
								.setAction("filter")
			                    .setLabel(String.format("Filter_Kontribusi/%s", mSpinnerValues[position]))
			                    .build());
				
				FocusPoint focusPoint = new FocusPoint(String.format("Filter_Kontribusi/%s", mSpinnerValues[position]));
				((PasangMataApp) getActivity().getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
				
				// the first selection comes from the initial layout, not from the user
				if(!isFirst) {
					Utils.writeLog(TAG, "contributionsDoLoad from onItemSelected : " + position);
					// Loads even if a download is pending. mIntLoads counts both loads, and only
					// the last answer is read.
					contributionsDoLoad(mIntPage);
				}
					
				isFirst = false;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
			
		});
	}
	
	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
			Utils.writeLog(TAG, "OnItemClickListener");
			Intent i = new Intent(getActivity(), DetailKontribusi.class);
			i.putExtra("POSSITION", pos);
			// The page comes from the clicked item, not from mIntPage, because the list can hold
			// rows from several pages.
			i.putExtra("PAGE", mArrayList.get(pos).getPage());
			i.putExtra("FUNCTION", mFunction);
			i.putExtra("is_show_menu", true);
			startActivity(i);
		}
	};
	
	private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			Utils.writeLog(TAG, "OnRefresh");
			// A pull reloads page 1 even while another load is pending. On success the receiver
			// replaces the list, and on failure the shown rows stay.
			mIntPage = 1;
			contributionsDoLoad(mIntPage);

		}
	}
	
	private class LoadMoreListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView aView, int aScrollState) {
		}

		@Override
		public void onScroll(AbsListView aView, int aFirstVisibleItem,
				int aVisibleItemCount, int aTotalItemCount) {
			// The next page is requested when the last visible row is within two rows of the end.
			// For example, with 20 rows, first visible row 12 and 6 visible, 12+6+2 = 20 reaches
			// the end.
			int lastInScreen = aFirstVisibleItem + aVisibleItemCount + 2;
			if ((lastInScreen >= aTotalItemCount) && (aTotalItemCount > 0)) {
				// mIntPage is raised before the download, and the receiver lowers it again if the
				// download fails.
				if ((mIntPage < mIntPageTotal) && (!mIsDownload)) {
					Utils.writeLog(TAG, "OnLoadMore");
					mIntPage = mIntPage + 1;
					mIsDownload = true;
					contributionsDoLoad(mIntPage);
				}
			}
		}
	}
	
	/**
	 * Both views are inflated fresh on every call. The text comes from mSpinnerValues by position,
	 * not from the adapter's own items.
	 */
	public class ContributionTypeSpinnerAdapter extends ArrayAdapter<String> {

        public ContributionTypeSpinnerAdapter (Context aContext, int aTxtViewResourceId, String[] aItems) {
            super(aContext, aTxtViewResourceId, aItems);
        }

        @Override
		public View getView(int aPosition, View aConvertView, ViewGroup aParent) 
        {
            View view = null;
            view = activity.getLayoutInflater().inflate(R.layout.spinner_contribution_type_item, aParent, false);
            // The closed spinner shows white text on the base color, with its divider hidden.
            view.setBackgroundResource(R.color.base);
            TextView typeText = (TextView) view.findViewById(R.id.type_text);
            typeText.setText(mSpinnerValues[aPosition]);
            typeText.setTextColor(getResources().getColor(R.color.white));
            View leftLine = view.findViewById(R.id.left_line);
            leftLine.setBackgroundResource(R.color.base);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
            return view;
        }

        @Override
		public View getDropDownView(int aPosition, View aConvertView, ViewGroup aParent) {
            View Item = null;
            Item = activity.getLayoutInflater().inflate(R.layout.spinner_contribution_type_item, aParent, false);
            Item.setBackgroundResource(R.drawable.gray_selector);
            TextView typeText = (TextView) Item.findViewById(R.id.type_text);
            View divider = Item.findViewById(R.id.divider);
            typeText.setText(mSpinnerValues[aPosition]);
            typeText.setTextColor(getResources().getColor(R.color.actionbar_bg));
            // Position 4 is drawn as a red rounded label with white text and no divider. The other
            // rows use the gray style with the divider shown.
            if(aPosition == 4) {
            	typeText.setBackgroundResource(R.drawable.round_rect_red);
            	typeText.setTextColor(getResources().getColor(R.color.white));
            	divider.setVisibility(View.GONE);
            } else {
            	typeText.setBackgroundResource(R.drawable.gray_selector);
            	typeText.setTextColor(getResources().getColor(R.color.actionbar_bg));
            	divider.setVisibility(View.VISIBLE);
            }
            ImageView arrow = (ImageView) Item.findViewById(R.id.arrow);
            arrow.setVisibility(View.GONE);
            Item.findViewById(R.id.left_line).setBackgroundResource(R.drawable.spinner_selector);
            return Item;
        }
    }
	
	@Override
    public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) 
    {
        super.onCreateOptionsMenu(aMenu, aInflater);
        aInflater.inflate(R.menu.kontribusi_menu_wp, aMenu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) 
    {
        boolean result = true;  
        
        // Search opens with the kontribusi tab selected. The home item is consumed without doing
        // anything, and other items go to the superclass.
        switch (aItem.getItemId()) 
        {                            
        case R.id.action_search:
			Intent i = new Intent(getActivity(), Search.class);
			i.putExtra("tab_selected", "kontribusi");
			startActivity(i);
        	break;
        case android.R.id.home:
        	break;
        default:
            result = super.onOptionsItemSelected(aItem);
            break;    
        }     
        
        return result;                
    }
}
