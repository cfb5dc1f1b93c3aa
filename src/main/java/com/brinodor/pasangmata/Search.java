/*
 * Runs a keyword search over either contributions or topics, picked by a tab string, and shows the
 * results in one paged list whose first item is a header row. A submit, refresh or tab click
 * resets the page to 1 and calls a DoLoad method. That method registers a broadcast receiver and
 * starts a Loader. When the receiver fires, it reads the page back from a local SQLite table keyed
 * by function name and page, and the setItems methods append rows to mList. If page 1 of a keyword
 * search finds no rows, mIsNoResultSearch is set and the same path loads the latest list instead.
 * Scrolling near the end asks for the next page while the matching download flag is clear.
 */
package com.brinodor.pasangmata;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.pasangmata.adapter.SearchAdapter;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Search contributions or topics with a keyword
 */
public class Search extends PasangMataActivity implements SearchAdapter.SearchAdapterCallbacks {

    private static final String TAG = "Search";

    /**
     * Contribution paging state. mIntPage is 1-based, mIntPageTotal comes from the cached rows,
     * and mIsDownload keeps the scroll listener from starting a second load while one is running.
     */
    private int mIntPage = 1;
    private int mIntPageTotal = 1;
    private boolean mIsDownload = false;

    /**
     * Copied from the search view on submit, refresh or tab click, and passed to the Loader for
     * keyword searches; the latest lists ignore it.
     */
    private String mKeyword = "";

    /**
     * Topic counterparts of the contribution paging fields, changed only by the topic methods and
     * listeners.
     */
    private boolean mIsTopicDownload = false;
    private int mIntTopikPage = 1;
    private int mIntTopikPageTotal = 1;

    /**
     * Set from the broadcast's total_data extra before a page is read, so the page 1 header can
     * show it; the setItems methods then overwrite it from the last cached row.
     */
    private int mTotalKontribusiData = 0;
    private int mTotalTopikData = 0;

    /**
     * Either "kontribusi" or any other value, which is treated as topics. It is read from the
     * launch intent and must be non-null, since equals is called on it.
     */
    private String mTabSelected;
    /**
     * Chooses between the keyword keys and the latest keys in the Loader call, the cache query and
     * the detail intent, so all three stay in step.
     */
    private boolean mIsNoResultSearch = false;

    /**
     * Function keys are both sent to the Loader and matched against the function column of the
     * cache tables; a key changed in one place must match the other.
     */
    private String searchContribution = "searchContribution";
    private String searchTopic = "searchTopic";
    private String latestSearchContribution = "latestSearchContribution";
    private String latestSearchTopic = "latestSearchTopic";

    /**
     * Handed to the adapter at construction. The code changes it directly and then calls
     * notifyDataSetChanged; index 0 holds the header item.
     */
    private ArrayList<Object> mList;
    private SearchAdapter mAdapter;

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Assigned in onCreateOptionsMenu. The refresh listener, the tab callbacks and the page 1
     * headers read its query text, so they rely on the menu having been created.
     */
    private MenuItem mSearchViewItem;
    private SearchView mSearchView;
    
    private ListView mListView;

    /**
     * settings runs after setContentView because it looks up the refresh layout and list view in
     * that layout.
     */
    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.search);

        settings();
    }

    /**
     * Reports the start to the analytics library for activity tracking, and sends a screen-view
     * hit on every start, not just on first creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
        t.setScreenName("Views/Search");
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Pairs with reportActivityStart in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Both release calls catch the exception from unregisterReceiver, so they are harmless when no
     * load is registered.
     */
    @Override
    protected void onDestroy() {
        // Both receivers are removed only when the activity goes: a load that ends while it is
        // paused or stopped still clears its flags and shows its page.
        super.onDestroy();
        contributionsDidLoad();
        topikDidLoad();
    }

    /**
     * Starts a download of the current page only when the list holds just the header and no
     * contribution download is running.
     */
    private void loadContributions() {
        Utils.writeLog(TAG, "loadContributions");

        if (mList.size() == 1 && mIsDownload == false) {
            mIsDownload = true;
            contributionsDoLoad(mIntPage);
        }
    }

    /**
     * Clears old results on page 1 and shows a blank header while loading. It then registers the
     * receiver for the "tbl_kontribusi" action, which is the same name given to the Loader, and
     * starts the request.
     */
    private void contributionsDoLoad(int aPage) {
        Utils.writeLog(TAG, "contributionsDoLoad");

        if (mIntPage == 1) {
            mList.clear();
            mAdapter.clear();

            KontribusiItem item = new KontribusiItem();
            item.setItemTypeUI(2);

            item.setTitle("");
            item.setContent("");

            if (mTabSelected.equals("kontribusi")) {
                item.setLocation("kontribusi");
            } else {
                item.setLocation("topik");
            }

            mList.add(item);
        }

        // Set here as well because submit, refresh and tab clicks call this without setting the
        // flag first; the scroll listener sets it itself.
        mIsDownload = true;
        mRefreshLayout.setRefreshing(true);

        // Register a BroadcastReceiver to receive a response from other
        // threads
        registerReceiver(receiver, new IntentFilter("tbl_kontribusi"));

        // Start loading
        Loader loader = new Loader(this, "tbl_kontribusi", 0);
        // A keyword search sends mKeyword; after an empty first page the latest list is requested
        // without it.
        if (!mIsNoResultSearch) {
            loader.loadSearchContributions(searchContribution, aPage, mKeyword);
        } else {
            loader.loadSearchContributionsLatest(latestSearchContribution, aPage);
        }
    }

    /**
     * Reads one cached page of contributions and returns true when rows were found. Page 1 first
     * replaces the list with a header; other pages append under the existing rows.
     */
    private boolean loadContributionDB(int aIntPage) {
        Utils.writeLog(TAG, "loadContributionDB");
        boolean dBoolLoad = false;

        // Get database
        Splash.instanceDB(this);

        SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();

        String query = "";
        // With the keyword key and page 2 this builds function='searchContribution' and  page='2'.
        // Only the class's fixed keys and an int go into the string.
        if (!mIsNoResultSearch)
            query = "function=" + "'" + searchContribution + "'" + " and " + " page=" + "'" + aIntPage + "'";
        else
            query = "function=" + "'" + latestSearchContribution + "'" + " and " + " page=" + "'" + aIntPage + "'";

        Utils.writeLog(TAG, "DB Query = " + query);

        // Query to see if it has data in database
        Cursor row = mDbMain.query("tbl_kontribusi", KontribusiWP.col, query, null, null, null, null);

        // If cursor has data
        if (row.moveToFirst()) {

            Utils.writeLog(TAG, "There is records on DB");

            // Only page 1 rebuilds the header, so scrolling to page 2 or later appends without
            // losing earlier rows.
            if (mIntPage == 1) {
                mList.clear();
                mAdapter.clear();

                KontribusiItem item = new KontribusiItem();
                item.setItemTypeUI(2);

                String resultString = "";
                String recentString = "";
                if (!mIsNoResultSearch) {
                    // The count comes from the broadcast value stored by the receiver, because
                    // setItemsObject, which overwrites it, runs after the header is built.
                    resultString = getResources().getString(R.string.search_contribution_result,
                        mTotalKontribusiData, mSearchView.getQuery().toString());
                } else {
                    // Uses the current text in the search view, not mKeyword, so text edited after
                    // submitting shows in the header.
                    resultString = getResources().getString(R.string.search_contribution_not_found_result, mSearchView
                        .getQuery().toString());
                    recentString = getResources().getString(R.string.recent_contribution);
                }

                item.setTitle(resultString);
                item.setContent(recentString);

                if (mTabSelected.equals("kontribusi")) {
                    item.setLocation("kontribusi");
                } else {
                    item.setLocation("topik");
                }

                mList.add(item);
            }

            // The returned total is what the scroll listener compares mIntPage against before
            // loading more.
            mIntPageTotal = setItemsObject(aIntPage, row, mList, mIntPage, this);

            mAdapter.notifyDataSetChanged();

            dBoolLoad = true;

        } else {
            // Page 1 found no cached rows for this key, so the search switches to the
            // latest-contributions list and loads it. The same function key must then be used for
            // both the loader and the cache query. Later pages, and an empty latest list, do
            // nothing.
            Utils.writeLog(TAG, "No records on DB");
            if (mIntPage == 1 && !mIsNoResultSearch) {

                mIsNoResultSearch = true;

                mIntPage = 1;
                contributionsDoLoad(mIntPage);
            }
        }

        // Closed on both the found and the empty branch before returning.
        row.close();

        return dBoolLoad;
    }

    /**
     * Turns every cursor row into a KontribusiItem and appends it to list. Column indexes are
     * positional and must follow the order of KontribusiWP.col. The caller has already called
     * moveToFirst, so the loop starts on the first row. It returns the total-page column of the
     * last row, or 1 when the cursor is empty.
     */
    public int setItemsObject(int dIntPage, Cursor row, List<Object> list, int mIntPage, Context ctx) {

        int totalPage = 1;

        int count = row.getCount();

        if (dIntPage == 0) {
            int pageTotal = count / 10;
            int remainder = count % 10;
            if (remainder > 0) {
                pageTotal = pageTotal + 1;
            }
        }

        // A thumbnail width of 96 is converted with the current resources before being appended to
        // photo URLs.
        int imageWidth = 96;
        imageWidth = Utils.convertDensityPixel(imageWidth, ctx.getResources());

        for (int x = 0; x < count; x++) {

            KontribusiItem item = new KontribusiItem();

            item.setContent(row.getString(0)); // content
            item.setType(row.getString(1)); // type
            String thumb = row.getString(2);
            // A null or empty photo leaves files_photo unset. A URL that already holds "?w=" is
            // kept as is; any other gets "?w=" and the converted width appended.
            if (thumb != null && !thumb.equals("")) {
                if (!thumb.contains("?w=")) {
                    item.setFiles_photo(row.getString(2) + "?w=" + imageWidth); // files_photo
                } else {
                    item.setFiles_photo(row.getString(2));
                }
            }

            item.setCreator_avatar(row.getString(3)); // creator_avatar
            item.setCreator_name(row.getString(4)); // creator_name
            item.setTopic_title(row.getString(5)); // topic_title
            item.setPublish_pd(row.getString(6)); // publish_pd
            item.setImagePreloader(row.getBlob(7)); // image preloader
            item.setStats_comment(row.getString(8)); // stats_comment
            item.setContributionId(row.getString(9)); // contribution id
            item.setTopicId(row.getString(10)); // topic id
            item.setVideo_hls(row.getString(11)); // video hls
            // Overwritten on each row, so the last row's value is returned.
            totalPage = row.getInt(12); // total page
            item.setPage(row.getInt(13)); // page
            item.setTitle(row.getString(14)); // title
            item.setUrl(row.getString(15)); // url
            item.setUsedByDetikcom(row.getInt(16)); // used by detik.com
            item.setStatus(row.getString(17)); // status
            item.setLocation(row.getString(18)); // location
            item.setChosen(row.getInt(19)); // chosen
            // 0 marks a data row; the header items built in this class use 2.
            item.setItemTypeUI(0);

            // Also overwritten per row, so after the loop it holds the last row's total.
            mTotalKontribusiData = row.getInt(20); // total data

            list.add(item);
            row.moveToNext();
        }

        return totalPage;
    }

    /**
     * Called after every contribution broadcast and from onDestroy.
     */
    private void contributionsDidLoad() {
        Utils.writeLog(TAG, "contributionsDidLoad");
        // unregisterReceiver throws if the receiver is not registered, for example when onDestroy
        // runs with no load in progress. That exception is ignored here.
        try {
            unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles the end of a contribution download, clears the flag and spinner, releases itself and
     * usually shows the cached page.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Utils.writeLog(TAG, "BroadcastReceiver onReceive");
            // The error extra defaults to false, so a broadcast without it is handled as a
            // success.
            boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);

            // On every error the spinner stops and the receiver is released. With total_data 0,
            // whatever is cached for the current page is then shown.
            if (error) {
                Utils.writeLog(TAG, "Error onReceive");
                int totalData = intent.getIntExtra("total_data", 0);
                if (totalData == 0) {
                    mIsDownload = false;
                    mRefreshLayout.setRefreshing(false);

                    contributionsDidLoad();
                    loadContributionDB(mIntPage);
                } else {
                    mIsDownload = false;
                    mRefreshLayout.setRefreshing(false);

                    contributionsDidLoad();
                }

                // The scroll listener increments mIntPage before loading. After a failed page 3,
                // the page goes back to 2, so the next scroll asks for page 3 again. Page 1 is not
                // lowered.
                if (mIntPage > 1) {
                    mIntPage--;
                }
            } else {

                // Stored before loadContributionDB so the page 1 header can show the count.
                mTotalKontribusiData = intent.getIntExtra("total_data", 0);

                // Released before the page is read: an empty first page starts the latest list,
                // which registers this receiver again and must keep it.
                mIsDownload = false;
                mRefreshLayout.setRefreshing(false);

                contributionsDidLoad();
                loadContributionDB(mIntPage);
            }
        }
    };

    /**
     * Unlike the contribution path, this tries the cache first and downloads only on a miss. If an
     * empty page 1 already started the latest list, topikDoLoad has set mIsTopicDownload, so no
     * second download starts.
     */
    private void loadTopik() {
        Utils.writeLog(TAG, "loadTopik");

        if (mList.size() == 1) {

            if (!loadTopikDB(mIntTopikPage)) {
                if (mIsTopicDownload == false) {
                    mIsTopicDownload = true;
                    topikDoLoad(mIntTopikPage);
                }
            }
        }
    }

    /**
     * Same steps as contributionsDoLoad, but on the "tbl_topik" action and with the topic keys.
     */
    private void topikDoLoad(int aPage) {
        Utils.writeLog(TAG, "topikDoLoad");

        if (mIntTopikPage == 1) {
            mList.clear();
            mAdapter.clear();

            KontribusiItem item = new KontribusiItem();
            item.setItemTypeUI(2);

            item.setTitle("");
            item.setContent("");

            if (mTabSelected.equals("kontribusi")) {
                item.setLocation("kontribusi");
            } else {
                item.setLocation("topik");
            }

            mList.add(item);
        }

        mIsTopicDownload = true;
        mRefreshLayout.setRefreshing(true);

        // Register a BroadcastReceiver to receive a response from other
        // threads
        registerReceiver(receiverTopic, new IntentFilter("tbl_topik"));

        // Start loading
        Loader loader = new Loader(this, "tbl_topik", 0);
        if (!mIsNoResultSearch) {
            loader.loadSearchTopik(searchTopic, aPage, mKeyword);
        } else {
            loader.loadLatestSearchTopik(latestSearchTopic, aPage);
        }
    }

    /**
     * Reads one cached page of topics with the KontribusiWP.colTopic columns and returns true when
     * rows were found, building a header on page 1 just as the contribution reader does.
     */
    private boolean loadTopikDB(int dIntPage) {
        Utils.writeLog(TAG, "loadTopikDB");
        boolean dBoolLoad = false;

        Splash.instanceDB(this);

        SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();

        String query = "";

        if (!mIsNoResultSearch) {
            // With the topic key and page 1 this gives function='searchTopic' and  page='1'.
            query = "function=" + "'" + searchTopic + "'" + " and " + " page=" + "'" + dIntPage + "'";
        } else {
            query = "function=" + "'" + latestSearchTopic + "'" + " and " + " page=" + "'" + dIntPage + "'";
        }

        Utils.writeLog(TAG, "Query Topic DB : " + query);

        // Query to see if it has data in database
        Cursor row = mDbMain.query("tbl_topik", KontribusiWP.colTopic, query, null, null, null, null);

        if (row.moveToFirst()) {
            Utils.writeLog(TAG, "There is topic records on DB");
            if (mIntTopikPage == 1) {

                mList.clear();
                mAdapter.clear();

                KontribusiItem item = new KontribusiItem();
                item.setItemTypeUI(2);

                String resultString = "";
                String recentString = "";
                if (!mIsNoResultSearch) {
                    // mTotalTopikData here is the broadcast value, read before setItemsTopic
                    // overwrites it.
                    resultString = getResources().getString(R.string.search_topic_result, mTotalTopikData, mSearchView.getQuery().toString());
                } else {
                    resultString = getResources().getString(R.string.search_topic_not_found_result,
                        mSearchView.getQuery().toString());
                    recentString = getResources().getString(R.string.recent_topic);
                }

                item.setTitle(resultString);
                item.setContent(recentString);

                if (mTabSelected.equals("kontribusi")) {
                    item.setLocation("kontribusi");
                } else {
                    item.setLocation("topik");
                }

                mList.add(item);
            }

            // Sets the total that limits topic paging in the scroll listener.
            mIntTopikPageTotal = setItemsTopic(dIntPage, row, mList, mIntTopikPage);

            mAdapter.notifyDataSetChanged();

            dBoolLoad = true;
        } else {
            Utils.writeLog(TAG, "No topic records on DB");
            // This mirrors the contribution path. An empty first page switches to the latest
            // topics and loads them, unless it already is the latest topics.
            if (mIntTopikPage == 1 && !mIsNoResultSearch) {

                mIsNoResultSearch = true;

                mIntTopikPage = 1;
                topikDoLoad(mIntTopikPage);
            }
        }

        row.close();

        return dBoolLoad;
    }

    /**
     * Turns each cursor row into a TopikItem in KontribusiWP.colTopic column order, returning the
     * last row's total-page value, or 1 when empty. It also leaves mTotalTopikData set from the
     * last row.
     */
    private int setItemsTopic(int dIntPage, Cursor row, List<Object> list, int mIntPage) {
        int totalPage = 1;

        int count = row.getCount();

        if (dIntPage == 0) {
            int pageTotal = count / 10;
            int remainder = count % 10;
            if (remainder > 0) {
                pageTotal = pageTotal + 1;
            }
        }

        // The cover width is the screen width capped at 720. A 1080-wide screen gives "?w=720"; a
        // 480-wide one gives "?w=480".
        int imageSize = Splash.getScreenWidth();

        if (imageSize > 720)
            imageSize = 720;

        for (int x = 0; x < count; x++) {

            TopikItem item = new TopikItem();

            item.setTitle(row.getString(0)); // title
            item.setDescription(row.getString(1)); // description
            item.setPublish_pd(row.getString(2)); // published date
            item.setCreator_name(row.getString(3)); // creator_name
            item.setCreator_avatar(row.getString(4)); // creator_avatar
            // Appended with no check for an existing "?w=", unlike the contribution photo.
            item.setCover(row.getString(5) + "?w=" + imageSize); // cover
            item.setContributions_total(row.getString(6)); // total contribution
            item.setTopicId(row.getString(7)); // topic id
            item.setImagePreloader(row.getBlob(8)); // image preloader
            totalPage = row.getInt(9); // total page
            item.setUrl(row.getString(10)); // url

            mTotalTopikData = row.getInt(11); // total data
            item.setStatus(row.getString(12)); // status

            list.add(item);
            row.moveToNext();
        }

        return totalPage;
    }

    /**
     * Unlike contributionsDidLoad, this prints the stack trace when the receiver was not
     * registered, for example from onDestroy.
     */
    private void topikDidLoad() {
        try {
            unregisterReceiver(receiverTopic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same shape as the contribution receiver, working on the topic flag, page and total.
     */
    private BroadcastReceiver receiverTopic = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);

            if (error) {
                int totalData = intent.getIntExtra("total_data", 0);
                if (totalData == 0) {
                    mIsTopicDownload = false;
                    mRefreshLayout.setRefreshing(false);

                    topikDidLoad();
                    loadTopikDB(mIntTopikPage);
                } else {

                    mIsTopicDownload = false;
                    mRefreshLayout.setRefreshing(false);

                    topikDidLoad();
                }

                // Rolls back the page that the scroll listener advanced, so the failed page is
                // asked for again on the next scroll.
                if (mIntTopikPage > 1)
                    mIntTopikPage--;

            } else {
                // Stored before loadTopikDB so the page 1 header can show it.
                mTotalTopikData = intent.getIntExtra("total_data", 0);

                mIsTopicDownload = false;
                mRefreshLayout.setRefreshing(false);

                topikDidLoad();
                loadTopikDB(mIntTopikPage);
            }

        }
    };

    /**
     * Reads the tab, wires the refresh layout, seeds mList with a blank header for that tab,
     * attaches the adapter and listeners, and sets a custom action bar view. It runs from
     * onCreate, before the menu and search view exist.
     */
    @SuppressLint("NewApi")
    private void settings() {
        mTabSelected = getIntent().getStringExtra("tab_selected");

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setOnRefreshListener(new RefreshListener());
        // The four arguments are color resource ids that the spinner cycles through.
        mRefreshLayout.setColorScheme(R.color.actionbar_bg, R.color.base, R.color.actionbar_bg, R.color.base);

        mList = new ArrayList<Object>();

        KontribusiItem item = new KontribusiItem();

        item.setTitle("");
        item.setContent("");
        item.setItemTypeUI(2);
        if (mTabSelected.equals("kontribusi")) {

            item.setLocation("kontribusi");
        } else {
            item.setLocation("topik");
        }
        mList.add(item);

        // ListView and its adapter
        mListView = (ListView) this.findViewById(R.id.swipe_refresh_list_view);
        
        mAdapter = new SearchAdapter(this, R.layout.small_contribution_item, mList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(listItemClick);
        mListView.setOnScrollListener(new LoadMoreListener());

        // The title bar view keeps its layout but hides its image before becoming the custom
        // action bar view.
        View v = mInflater.inflate(R.layout.title_bar, null);
        ImageView titleBar = (ImageView) v.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);

        mActionBar.setCustomView(v);
    }

    /**
     * Creates the search view, expanded and hinted for the current tab, and hooks submit to start
     * a search. Until this runs, mSearchView is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, aMenu);

        mSearchViewItem = aMenu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchViewItem.getActionView();
        // A large max width lets the expanded field use the available action bar width.
        mSearchView.setMaxWidth(10000);
        // Not iconified, so the text field is open as soon as the menu appears.
        mSearchView.setIconified(false);
        
        if (mTabSelected.equals("kontribusi")) {
            mSearchView.setQueryHint(getString(R.string.search_contribution_hint));
        } else {
            mSearchView.setQueryHint(getString(R.string.search_topic_hint));
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String aQuery) {
                // Hides the keyboard through the window's focused view, which has to exist for
                // getWindowToken to be called.
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);

                // An empty query starts nothing, but true is still returned so the submit counts
                // as handled.
                if (mSearchView.getQuery().toString().length() > 0) {

                    Utils.writeLog(TAG, "on Search Click");

                    // Cleared so a new search starts with the keyword key rather than the latest
                    // list.
                    mIsNoResultSearch = false;

                    mKeyword = mSearchView.getQuery().toString();

                    if (mTabSelected.equals("kontribusi")) {

                        mIntPage = 1;
                        contributionsDoLoad(mIntPage);
                    } else {
                        mIntTopikPage = 1;
                        topikDoLoad(mIntTopikPage);
                    }

                    // Track the search event
                    Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
                    // The same label goes to both trackers; tab "topik" with keyword "rain" gives
                    // "Search/topik/rain".
                    t.send(new HitBuilders.EventBuilder().setCategory("Views/Search").setAction("search")
                        .setLabel(String.format("Search/%s/%s", mTabSelected, mKeyword)).build());
                    FocusPoint focusPoint = new FocusPoint(String.format("Search/%s/%s", mTabSelected, mKeyword));
                    ((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the search view's default handling;
                // nothing loads while typing.
                return false;
            }
        });

        /** HACKY - MODIFY SEARCH DIALOG UI */
        int searchPlateId = mSearchView.getContext().getResources()
            .getIdentifier("android:id/search_close_btn", null, null);
        // Looks up the framework's close, search and hint icon views by resource name and swaps in
        // white drawables.
        ImageView searchPlate = (ImageView) mSearchView.findViewById(searchPlateId);
        searchPlate.setImageResource(R.drawable.ic_close_white_24dp);

        searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButton = (ImageView) mSearchView.findViewById(searchPlateId);
        searchButton.setImageResource(R.drawable.ic_search_white_36dp);

        searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchHintButton = (ImageView) mSearchView.findViewById(searchPlateId);
        searchHintButton.setImageResource(R.drawable.ic_search_white_36dp);

        return super.onCreateOptionsMenu(aMenu);
    }

    /**
     * Delegates to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {

        return super.onOptionsItemSelected(aItem);
    }

    /**
     * Position 0 is the header and is ignored. Topic rows open DetailTopik with the item and its
     * id. Every other row opens DetailKontribusi with its place among the results, its page and
     * the active function key.
     */
    private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> aAdapter, View aView, int aPosition, long aId) {
            Utils.writeLog(TAG, "OnItemClickListener");
            Object item = mList.get(aPosition);
            if (aPosition != 0) {
                // Compares simple class names to tell topic rows from contribution rows, since
                // both sit in the same Object list.
                if (item.getClass().getSimpleName().equals(TopikItem.class.getSimpleName())) {
                    Intent intent = new Intent(Search.this, DetailTopik.class);
                    intent.putExtra(TopikItem.class.getName(), (TopikItem) mList.get(aPosition));
                    intent.putExtra("data", ((TopikItem) mList.get(aPosition)).getTopicId());
                    intent.putExtra("is_show_menu", false);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(Search.this, DetailKontribusi.class);
                    // One is subtracted to skip the header, so a tap on list position 5 sends 4.
                    intent.putExtra("POSSITION", aPosition - 1);
                    intent.putExtra("PAGE", ((KontribusiItem) item).getPage());

                    if (!mIsNoResultSearch) {
                        intent.putExtra("FUNCTION", searchContribution);
                    } else {
                        intent.putExtra("FUNCTION", latestSearchContribution);
                    }

                    intent.putExtra("is_show_menu", false);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Prefetches the next page when the last visible row comes near the end, within 4 rows for
     * contributions and 2 for topics.
     */
    private class LoadMoreListener implements AbsListView.OnScrollListener {
        public LoadMoreListener() {
        }

        @Override
        public void onScrollStateChanged(AbsListView aView, int aScrollState) {
        }

        @Override
        public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount) {
            if (mTabSelected.equals("kontribusi")) {
                // With first visible 10 and 6 visible, 10+6+4 = 20, so a list of 20 items starts
                // the next page if mIntPage is below mIntPageTotal and no download is running.
                int lastInScreen = aFirstVisibleItem + aVisibleItemCount + 4;
                if ((lastInScreen >= aTotalItemCount) && (aTotalItemCount > 0)) {
                    if (mIntPage < mIntPageTotal) {
                        if (mIsDownload == false) {
                            // The page advances before the request; the receiver steps it back if
                            // the download fails.
                            mIntPage++;
                            mIsDownload = true;
                            contributionsDoLoad(mIntPage);
                        }
                    }
                }
            } else {
                int lastInScreen = aFirstVisibleItem + aVisibleItemCount + 2;
                if ((lastInScreen >= aTotalItemCount) && (aTotalItemCount > 0)) {
                    if (mIntTopikPage < mIntTopikPageTotal) {
                        if (mIsTopicDownload == false) {
                            mIntTopikPage++;
                            mIsTopicDownload = true;
                            topikDoLoad(mIntTopikPage);
                        }
                    }
                }
            }
        }
    }

    /**
     * A pull to refresh reruns the current search text from page 1 for the active tab.
     */
    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        public RefreshListener() {
            super();
        }

        @Override
        public void onRefresh() {

            if (mSearchView.getQuery().toString().length() > 0) {

                Utils.writeLog(TAG, "on Refresh");
                mKeyword = mSearchView.getQuery().toString();

                mIsNoResultSearch = false;

                if (mTabSelected.equals("kontribusi")) {

                    mIntPage = 1;
                    contributionsDoLoad(mIntPage);
                } else {
                    mIntTopikPage = 1;
                    topikDoLoad(mIntTopikPage);
                }
            } else {

                // With no text there is nothing to reload, so the spinner the gesture started is
                // stopped here.
                mRefreshLayout.setRefreshing(false);

            }
        }
    }

    /**
     * Called through the SearchAdapter callbacks. It switches to contributions, updates the hint
     * and, if there is text, reruns the search from page 1 and tracks it as a new search.
     */
    @Override
    public void onKontribusiTabClick() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
            InputMethodManager.RESULT_UNCHANGED_SHOWN);

        // Set before the load, because contributionsDoLoad and the header it builds read
        // mTabSelected.
        mTabSelected = "kontribusi";

        mSearchView.setQueryHint(getString(R.string.search_contribution_hint));

        if (mSearchView.getQuery().toString().length() > 0) {

            Utils.writeLog(TAG, "on Kontribusi Tab Click");

            // Cleared so the tab switch searches by keyword again, rather than keeping the latest
            // list from the other tab.
            mIsNoResultSearch = false;

            mKeyword = mSearchView.getQuery().toString();

            mIntPage = 1;
            contributionsDoLoad(mIntPage);

            // Track the search event
            Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Views/Search").setAction("search")
                .setLabel(String.format("Search/%s/%s", mTabSelected, mKeyword)).build());
            FocusPoint focusPoint = new FocusPoint(String.format("Search/%s/%s", mTabSelected, mKeyword));
            ((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);

        }
    }

    /**
     * Topic counterpart of onKontribusiTabClick, with the same keyboard, hint, reload and tracking
     * steps.
     */
    @Override
    public void onTopikTabClick() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
            InputMethodManager.RESULT_UNCHANGED_SHOWN);

        // Any value other than "kontribusi" routes the list, scroll listener and clicks to the
        // topic path.
        mTabSelected = "topik";

        mSearchView.setQueryHint(getString(R.string.search_topic_hint));

        if (mSearchView.getQuery().toString().length() > 0) {

            Utils.writeLog(TAG, "on Topik Tab Click");

            mIsNoResultSearch = false;

            mKeyword = mSearchView.getQuery().toString();

            mIntTopikPage = 1;
            // Starts at page 1 so topikDoLoad clears the old contribution rows and puts a topic
            // header first.
            topikDoLoad(mIntTopikPage);

            // Track the search event
            Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Views/Search").setAction("search")
                .setLabel(String.format("Search/%s/%s", mTabSelected, mKeyword)).build());
            FocusPoint focusPoint = new FocusPoint(String.format("Search/%s/%s", mTabSelected, mKeyword));
            ((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);

        }
    }

}
