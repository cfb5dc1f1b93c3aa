/*
 * Shows a paged list of topics of one type, "hot" or "latest", which the user picks in a spinner.
 * Each page is read from the local table tbl_topik by type and page number, and the matching
 * TopikItems are added to mArrayList, which backs the list adapter. When a page has no rows, a
 * Loader download is started and a receiver waits for the "tbl_topik" broadcast, then reads the
 * page from the table again. The page counters, the download flag and the type are shared by the
 * scroll, refresh and spinner listeners. onCreateView must run before onStart, because loading
 * uses the views and the adapter built there.
 */
package com.brinodor.pasangmata.fragments;

import android.annotation.SuppressLint;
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
import com.brinodor.pasangmata.DetailTopik;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.Search;
import com.brinodor.pasangmata.Splash;
import com.brinodor.pasangmata.adapter.TopikAdapter;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Loader;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class TopikWP extends PasangMataFragment {

	private final static String TAG = TopikWP.class.getSimpleName();
	
	/**
	 * The same list instance is handed to TopikAdapter, so each change needs notifyDataSetChanged.
	 * Page 1 replaces its contents and later pages append to it.
	 */
	private ArrayList<TopikItem> mArrayList;
	private ProgressBar mProgressBar;
	private TopikAdapter mTopikAdapter;
	/**
	 * The current page number, starting at 1. Scrolling raises it, refresh and the spinner reset
	 * it to 1, and a failed download lowers it again.
	 */
	private int mIntPage = 1;
	/**
	 * Holds the totalPage column of the last row read. It starts at 1, so scrolling loads no
	 * further pages until a page has been read from the table.
	 */
	private int mIntPageTotal = 1;
	/**
	 * Stops onScroll and loadTopik from starting a second download. Refresh and the spinner do not
	 * check it, which is why mIntLoads counts answers.
	 */
	private boolean mIsDownload = false;
	/**
	 * Loads started and not yet answered. The receiver stays registered until the last of them
	 * has answered.
	 */
	private int mIntLoads = 0;
	private String mFunction;
	private Spinner mSpinner;
	private ListView mListView;
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * The order matters, because setItems reads the columns by index, from title at 0 to status at
	 * 12.
	 */
	String[] col={"title","description","publish_pd","creator_name"
			,"creator_avatar","cover","contributions_total","topicId"
			,"imagePreloader", "totalPage", "url", "totalData", "status"};
	/**
	 * Position 0 stands for "hot" and position 1 for "latest", both here and in onResume. The
	 * labels also name the analytics events.
	 */
	private String[] mSpinnerValues = {"Terhangat", "Terbaru"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArrayList = new ArrayList<TopikItem>();
		// The type last chosen, kept in Splash, decides the first page shown.
		mFunction = Splash.getTopicTypeOnSpinner();
		setHasOptionsMenu(true);
	}// end method

	@Override
	public void onStart() {
		super.onStart();
		
		// GA
		Tracker t = ((PasangMataApp) this.getActivity().getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		t.setScreenName("Views/Topik");
		t.send(new HitBuilders.AppViewBuilder().build());

		// Runs on every start, but loadTopik does nothing while the list has items, so returning
		// from a detail screen keeps the list as it is.
		loadTopik();
	}// end method
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		topikDidLoad();
	}// end method
	
	@Override
	public void onResume() {
		super.onResume();
		// set spinner position
		if (this.mSpinner != null) {
			// A stored type other than "latest" leaves the position at 0.
			String itemSelected = Splash.getTopicTypeOnSpinner();
			int pos = 0;
			if (itemSelected.equals("hot"))
				pos = 0;
			else if (itemSelected.equals("latest"))
				pos = 1;
			this.mSpinner.setSelection(pos);
		}// end if
	}// end method

	private void loadTopik() {
		// Works in three steps: only an empty list is filled, the cached page is tried first, and
		// a download starts only if the table has no rows for it and none is already running.
		if (mArrayList.size() == 0) if (!loadTopikNewestDB(this.mIntPage)) if (!this.mIsDownload) {
			this.mIsDownload = true;
			topikDoLoad(this.mIntPage);
		}// end if
	}// end method

	private void topikDoLoad(int aPage) {
		// Set again here because refresh and the spinner call this method directly, not through
		// loadTopik.
		mIsDownload = true;
		mRefreshLayout.setRefreshing(true);
		mProgressBar.setVisibility(View.VISIBLE);
		// The receiver is registered by the first of the downloads in flight. It is removed in
		// topikDidLoad once the "tbl_topik" broadcast of the last of them arrives.
		if (mIntLoads++ == 0)
			getActivity().registerReceiver(this.receiver, new IntentFilter("tbl_topik"));
		Loader loader = new Loader(this.getActivity(), "tbl_topik", 0);
		loader.loadTopik(this.mFunction, aPage);
	}// end method

	/**
	 * Runs both after a broadcast and from onDestroy. Unregistering a receiver that is not
	 * registered throws IllegalArgumentException, for example on a destroy with no download in
	 * flight, so the exception is caught.
	 */
	private void topikDidLoad() {
		// Resetting the counter lets the next download register the receiver again.
		mIntLoads = 0;
		try {
			getActivity().unregisterReceiver(this.receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}// end try-catch
	}// end method

	private boolean loadTopikNewestDB(int dIntPage) {
		Splash.instanceDB(getActivity());
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		boolean dBoolLoad = false;
		// For type "hot" and page 2 this builds function='hot' and  page='2'.
		String query = "function='"+this.mFunction+"' and  page='"+dIntPage+"'";
		Cursor row = mDbMain.query("tbl_topik", col, query, null,null, null, null);
		// Rows are appended without clearing the list. The result is true only if at least one row
		// matched.
		if (row.moveToFirst()) {
			mIntPageTotal=this.setItems(dIntPage, row, mArrayList,mIntPage);

			mTopikAdapter.notifyDataSetChanged();
			dBoolLoad = true;
			// A first page scrolls the list back to the top.
			if(mIntPage==1) mListView.setSelection(0);
		}
		row.close();
		return dBoolLoad;
	}// end method

	private int setItems(int dIntPage, Cursor row, List<TopikItem> list,
			int mIntPage) {
		int totalPage = 1;
		int dRowCount = row.getCount();
		if (dIntPage == 0) {
			int dIntPages = dRowCount / 10;
			int dIntRest = (dRowCount % 10);
			if (dIntRest > 0)
				dIntPages = dIntPages + 1;
		}

		int screenWidth = Splash.getScreenWidth();
		// The width is capped at 720 and sent as the w parameter of the cover URL, so a 1080-pixel
		// screen asks for cover?w=720.
		if(screenWidth>720) screenWidth=720;
		// The caller has already moved the cursor to its first row, so the loop reads first and
		// then moves on.
		for (int i = 0; i < dRowCount; i++) {
			TopikItem item = new TopikItem();
			item.setTitle(row.getString(0));
			item.setDescription(row.getString(1));
			item.setPublish_pd(row.getString(2));
			item.setCreator_name(row.getString(3));
			item.setCreator_avatar(row.getString(4));
			item.setCover(row.getString(5)+"?w="+screenWidth);
			item.setContributions_total(row.getString(6));
			item.setTopicId(row.getString(7));
			item.setImagePreloader(row.getBlob(8));
			// Each row overwrites the value, so the last row's totalPage is returned.
			totalPage = row.getInt(9);
			item.setUrl(row.getString(10));
			item.setStatus(row.getString(12));
			list.add(item);

			row.moveToNext();
		}
		return totalPage;
	}// end method

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh or a filter change can start while a download is still running. Only the
			// last answer is taken: it reads the rows of the current type and page, which are
			// stored by then.
			if (--mIntLoads > 0)
				return;
			// After an error the page number steps back, so the next scroll asks for the same page
			// again. Page 1 stays at 1.
			if (intent.getBooleanExtra("HTTP_ERROR_CODE", false)) {
				if (mIntPage > 1)
					mIntPage -= 1;
			} else {
				// A successful first page, from a refresh or a filter change, replaces the whole
				// list. Later pages append to it.
				if (mIntPage == 1) {
					mArrayList.clear();
					// A first page without rows adds nothing below, so the list is told here.
					mTopikAdapter.notifyDataSetChanged();
				}
				loadTopikNewestDB(mIntPage);
			}// end if
			// The flag, the spinner and the progress bar are reset whatever the result, and the
			// receiver is released.
			mIsDownload = false;
			mRefreshLayout.setRefreshing(false);
			mProgressBar.setVisibility(View.GONE);
			topikDidLoad();
		}// end method
	};// end object

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.spinner_contribution_type_listview, null);
		this.settings(rootView, savedInstanceState);
		return rootView;
	}// end method

	@SuppressLint("DefaultLocale")
	private void settings(View aRootView, Bundle aSavedInstanceState) {
		mRefreshLayout = (SwipeRefreshLayout) aRootView.findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setOnRefreshListener(new RefreshListener());
		mRefreshLayout.setColorScheme(R.color.actionbar_bg, R.color.base, R.color.actionbar_bg, R.color.base);
		mProgressBar = (ProgressBar) aRootView.findViewById(R.id.progress_bar);
		mTopikAdapter = new TopikAdapter(this.getActivity(), R.layout.topik_item, this.mArrayList);
		mListView = (ListView) aRootView.findViewById(R.id.swipe_refresh_list_view);
		mListView.setAdapter(mTopikAdapter);
		mListView.setOnItemClickListener(this.listItemClick);
		mListView.setOnScrollListener(new LoadMoreListener());
		mListView.setTag(mFunction);
		
		// Spinner
		this.mSpinner = (Spinner) aRootView.findViewById(R.id.contribution_type_spinner);
		mSpinner.setAdapter(new ContributionTypeSpinnerAdapter(activity, R.layout.spinner_contribution_type_item, mSpinnerValues));

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Kept per listener, so only this spinner's first callback is skipped.
				private boolean isFirst = true;

				@Override
				public void onItemSelected(AdapterView<?> aParentView, View aSelectedItemView, int aPosition, long aId) {

					if (aPosition == 0)
						mFunction = "hot";
					else if (aPosition == 1)
						mFunction = "latest";

					// The list is not cleared here. It is cleared only when the download for page
					// 1 answers without error.
					mIntPage = 1;

					// remember the selected topic type
					Splash.setTopicTypeOnSpinner(mFunction);

					// GA
					Tracker t = ((PasangMataApp) getActivity().getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
					.setCategory("Views/Topik")
					.setAction("filter")
					.setLabel(String.format("Filter_Topik/%s", mSpinnerValues[aPosition]))
					.build());

					// GA
					FocusPoint focusPoint = new FocusPoint(String.format("Filter_Topik/%s", mSpinnerValues[aPosition]));
					((PasangMataApp) getActivity().getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);

					// the first call comes from the initial selection, not from the user
					if (!isFirst) {
						topikDoLoad(mIntPage);
					}

					isFirst = false;
				}// end method

				@Override
				public void onNothingSelected(AdapterView<?> aParentView) {}
				});
	}// end method
	
	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			Intent i = new Intent(getActivity(), DetailTopik.class);
			// The position indexes mArrayList directly, because the adapter shows that list in the
			// same order.
			i.putExtra(TopikItem.class.getName(), mArrayList.get(position));
			i.putExtra("data", mArrayList.get(position).getTopicId());
			i.putExtra("is_show_menu", true);
			startActivity(i);
		}// end method
	};// end object

	private class LoadMoreListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView aView, int aScrollState) {}

		@Override
		public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount) {

			// Loading starts once the visible rows come within two rows of the end. With first 5,
			// visible 4 and total 11, lastInScreen is 11, which is at least 11, so the next page
			// loads.
			int lastInScreen = aFirstVisibleItem + aVisibleItemCount +2;
			// An empty list, the last page already reached, or a download still running each block
			// a new load.
			if ((lastInScreen >= aTotalItemCount) && (aTotalItemCount > 0) && (mIntPage < mIntPageTotal) && (!mIsDownload)) {
				mIntPage += 1;
				mIsDownload = true;
				topikDoLoad(mIntPage);
			}// end if
		}// end method
	}// end object
	
	private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			// Overlapping downloads are allowed here, and the receiver acts only on the last
			// answer.
			mIntPage = 1;
			topikDoLoad(mIntPage);
		}// end method
	}// end object
	
	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) {
		super.onCreateOptionsMenu(aMenu, aInflater);
		aInflater.inflate(R.menu.kontribusi_menu_wp, aMenu);
	}// end method

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// Search and home count as handled. Home is consumed and does nothing.
		boolean isResult = true;

		switch (aItem.getItemId()) {
		case R.id.action_search:
			Intent i = new Intent(getActivity(), Search.class);
			i.putExtra("tab_selected", "topik");
			startActivity(i);
			break;
		case android.R.id.home:
			break;
		default:
			isResult = super.onOptionsItemSelected(aItem);
		}// end switch

		return isResult;
	}// end method
	
	public class ContributionTypeSpinnerAdapter extends ArrayAdapter<String> {

		public ContributionTypeSpinnerAdapter(Context aContext, int aTxtViewResourceId, String[] aItems) {
			super(aContext, aTxtViewResourceId, aItems);
		}

		@Override
		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
			// A new view is inflated on each call, and aConvertView is not reused. The closed
			// spinner shows white text on the base colour, with its divider hidden.
			View view = activity.getLayoutInflater().inflate(R.layout.spinner_contribution_type_item, aParent, false);

			view.setBackgroundResource(R.color.base);
			TextView typeText = (TextView) view.findViewById(R.id.type_text);
			typeText.setText(mSpinnerValues[aPosition]);
			typeText.setTextColor(getResources().getColor(R.color.white));
			View leftLine = view.findViewById(R.id.left_line);

			leftLine.setBackgroundResource(R.color.base);

			View divider = view.findViewById(R.id.divider);

			divider.setVisibility(View.GONE);

			return view;
		}// end method

		@Override
		public View getDropDownView(int aPosition, View aConvertView, ViewGroup aParent) {
			// Rows in the open list use the gray selector, with the arrow hidden and the divider
			// shown.
			View view = activity.getLayoutInflater().inflate(R.layout.spinner_contribution_type_item, aParent, false);
			view.setBackgroundResource(R.drawable.gray_selector);
			TextView typeText = (TextView) view.findViewById(R.id.type_text);
			View divider = view.findViewById(R.id.divider);

			typeText.setText(mSpinnerValues[aPosition]);
			typeText.setTextColor(getResources().getColor(R.color.actionbar_bg));

			if (aPosition == 4) {
				typeText.setBackgroundResource(R.drawable.round_rect_red);
				typeText.setTextColor(getResources().getColor(R.color.white));
				divider.setVisibility(View.GONE);
			} else {
				typeText.setBackgroundResource(R.drawable.gray_selector);
				typeText.setTextColor(getResources().getColor(R.color.actionbar_bg));
				divider.setVisibility(View.VISIBLE);
			}// end if-else

			// Hide dropdown image
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			arrow.setVisibility(View.GONE);

			View leftLine = view.findViewById(R.id.left_line);

			leftLine.setBackgroundResource(R.drawable.spinner_selector);

			return view;
		}// end method
	}// end object

}// end class
