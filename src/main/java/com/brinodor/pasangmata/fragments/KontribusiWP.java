/*
 * Shows a list that mixes topics with contributions. Topics come first, then one popular
 * contribution, then pages of the latest contributions. Each group is read from the local SQLite
 * cache through Splash.mRSSDB, and a Loader download is started when the cache has no rows for it.
 * Loads run as a chain: topics, then the popular row, then the latest page. A broadcast receiver
 * for each step starts the next step, and registering a receiver before each request is required
 * for the chain to continue. Every step appends to the shared mList and tells WPAdapter to
 * refresh. Flags and page counters keep a second download from starting while one is already
 * running.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brinodor.pasangmata.DetailKontribusi;
import com.brinodor.pasangmata.DetailTopik;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.Search;
import com.brinodor.pasangmata.Splash;
import com.brinodor.pasangmata.adapter.WPAdapter;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class KontribusiWP extends PasangMataFragment {
    private static final String TAG = "KontribusiWP";

    /**
     * Holds TopikItem and KontribusiItem objects in display order. It is created once in onCreate
     * and handed to the adapter in settings, so every loader appends here and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Object> mList;

    /**
     * The order of these columns is the contract for setItems and setItemsObject, which read
     * fields by index (0 content, 9 contributionId, 12 totalPage, and so on), so reordering or
     * inserting entries shifts every field.
     */
    public static String[] col = {
            "content",
            "type",
            "files_photo",
            "creator_avatar",
            "creator_name",
            "topic_title",
            "publish_pd",
            "imagePreloader",
            "stats_comment",
            "contributionId",
            "topicId",
            "video_hls",
            "totalPage",
            "page",
            "title",
            "url",
            "usedByDetikcom",
            "status",
            "location",
            "chosen",
            "totalData",
            "stats_view",
            "latitude",
            "longitude"
    };

    /**
     * setItemsTopic reads these columns by index: 9 is totalPage and 12 is status, and index 11
     * (totalData) is never read.
     */
    public static String[] colTopic = {
            "title",
            "description",
            "publish_pd",
            "creator_name",
            "creator_avatar",
            "cover",
            "contributions_total",
            "topicId",
            "imagePreloader",
            "totalPage",
            "url",
            "totalData",
            "status",
            "topicLabel"
    };
    private SwipeRefreshLayout	mRefreshLayout;
    private ProgressBar			mProgressBar;
    private ListView 			mListView;
    private WPAdapter 			mAdapter;
    /**
     * Set only in onCreate, to latest, and used as the function filter for the
     * latest-contributions query.
     */
    private String				function;
    private String				latest = "latest";
    private String				popular = "popular";
    /**
     * Page of latest contributions shown last. It starts at 1, is raised by LoadMoreListener
     * before a download, is lowered again by receiver on a failed download, and is reset to 1
     * after a successful topic refresh.
     */
    private int 				mIntPage = 1;
    /**
     * Taken from the totalPage column of the last cached latest row; LoadMoreListener stops paging
     * once mIntPage reaches it.
     */
    private int 				mIntPageTotal = 1;
    /**
     * The three flags guard the latest, topic and popular downloads so scrolling or onStart does
     * not start a duplicate request while a broadcast is still pending.
     */
    private boolean 			mIsDownload = false;
    private boolean				mIsTopicDownload = false;
    private boolean 			mIsPopularDownload = false;
    /**
     * Number of topic rows at the head of mList, used to skip them when paging and to turn a list
     * position into a contribution position.
     */
    private int 				mTopicCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.writeLog(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Building the list here rather than in onCreateView lets it outlive view recreation, so
        // onStart finds it non-empty and does not reload.
        this.mList = new ArrayList<Object>();
        this.function = this.latest;
        this.setHasOptionsMenu(true);
    }

    private void loadContributions() {
        Utils.writeLog(TAG, "loadContributions");
        // The cache is tried first; a download starts only when the page has no cached rows and no
        // latest download is pending.
        if(this.loadContributionDB(this.mIntPage) == false && this.mIsDownload == false) {
            this.mIsDownload = true;
            this.contributionsDoLoad(this.mIntPage);
        }
    }

    /**
     * Appends the cached latest rows for dIntPage to mList and records the total page count.
     * Returns false when no row matches, which tells the caller to download.
     */
    private boolean loadContributionDB(int dIntPage) {
        Utils.writeLog(TAG, "loadContributionDB");
        Splash.instanceDB(this.getActivity());
        SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
        boolean dBoolLoad = false;

        // For page 2 this builds function='latest' and  page='2', so the page is compared as text.
        String query = "function='" + this.function + "' and  page='" + dIntPage + "'";
        Cursor row = mDbMain.query("tbl_kontribusi", this.col, query, null, null, null, null);

        Utils.writeLog(TAG, "List Count 1: " + this.mList.size());
        if(row.moveToFirst()) {
            // setItemsObject is called with the cursor already on its first row, because it reads
            // before moving.
            this.mIntPageTotal = setItemsObject(dIntPage, row, this.mList, this.mIntPage, this.getActivity(), this.latest);
            this.mAdapter.notifyDataSetChanged();
            dBoolLoad = true;
        }
        Utils.writeLog(TAG, "List Count 2: " + this.mList.size());
        row.close();

        return dBoolLoad;
    }

    /**
     * Starts a latest-contributions download. Its result comes back only through receiver, which
     * reloads from the database and clears the refresh state.
     */
    private void contributionsDoLoad(int page) {
        Utils.writeLog(TAG, "contributionsDoLoad");
        this.mRefreshLayout.setRefreshing(true);
        // receiverPopular listens for the same tbl_kontribusi action, so whichever receivers are
        // registered when the broadcast arrives will all run.
        this.getActivity().registerReceiver(this.receiver, new IntentFilter("tbl_kontribusi"));
        Loader loader = new Loader(this.getActivity(), "tbl_kontribusi", 0);
        loader.loadContributionsLatest(this.function, page);
    }

    /**
     * Ends a latest-page download. On success it shows the new page from the cache, and in both
     * cases it clears the download flag and the spinners and then unregisters itself.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            Utils.writeLog(TAG, "BroadcastReceiver onReceive");
            boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
            if(error == true) {
                // A failed page download undoes the increment made by LoadMoreListener, so the
                // same page is requested again on the next scroll; page 1 is never lowered.
                if(KontribusiWP.this.function.equalsIgnoreCase(KontribusiWP.this.latest) == true) {
                    if(KontribusiWP.this.mIntPage > 1) {
                        KontribusiWP.this.mIntPage--;
                    }
                }
            } else {
                if(KontribusiWP.this.function.equalsIgnoreCase(KontribusiWP.this.latest) == true) {
                    // The downloaded page is expected in the database by now, so it is read back
                    // from there rather than from the intent.
                    KontribusiWP.this.loadContributionDB(KontribusiWP.this.mIntPage);
                }
            }

            KontribusiWP.this.mIsDownload = false;
            KontribusiWP.this.mRefreshLayout.setRefreshing(false);
            KontribusiWP.this.mProgressBar.setVisibility(View.GONE);
            KontribusiWP.this.contributionsDidLoad();
        }
    };

    private void contributionsDidLoad() {
        Utils.writeLog(TAG, "contributionsDidLoad");
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // swallowed so onDestroy can call this unconditionally.
            this.getActivity().unregisterReceiver(this.receiver);
        } catch(Exception e) {
        }
    }

    /**
     * Converts every row of a cursor already positioned on its first row into a KontribusiItem and
     * appends each to list. Returns the totalPage value of the last row, or 1 for an empty cursor.
     */
    public static int setItems(int dIntPage, Cursor row, List<KontribusiItem> list, int mIntPage, Context ctx) {
        int count = row.getCount();
        int totalPage = 1;
        if(dIntPage == 0) {
            int pages = count / 10;
            if(count % 10 > 0) {
                pages++;
            }
        }

        int photoWidth = Utils.convertDensityPixel(96, ctx.getResources());
        KontribusiItem item;
        // The loop runs getCount times and calls moveToNext at the end, so a cursor not first
        // moved to its first row would read from the wrong position.
        for(int i = 0; i < count; i++) {
            item = new KontribusiItem();
            item.setContent(row.getString(0));
            item.setType(row.getString(1));
            String photo = row.getString(2);
            // A null or empty photo leaves the item's photo unset. Otherwise the URL gets a w
            // query parameter, so a.jpg becomes a.jpg?w= followed by the result of
            // Utils.convertDensityPixel for 96.
            if(photo != null && !photo.equals("")) {
                item.setFiles_photo(row.getString(2) + "?w=" + photoWidth);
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
            // Each row carries the page total, so the last row read wins.
            totalPage = row.getInt(12);
            item.setPage(row.getInt(13));
            item.setTitle(row.getString(14));
            item.setUrl(row.getString(15));
            item.setUsedByDetikcom(row.getInt(16));
            item.setStatus(row.getString(17));
            item.setLocation(row.getString(18));
            item.setChosen(row.getInt(19));
            // Latitude and longitude are looked up by name, so the cursor must include those
            // columns, as col does at its end.
            item.setLatitude(row.getDouble(row.getColumnIndex("latitude")));
            item.setLongitude(row.getDouble(row.getColumnIndex("longitude")));

            list.add(item);
            row.moveToNext();
        }

        return totalPage;
    }

    /**
     * Same mapping as the overload above, for callers that have no page values.
     */
    public static int setItems(Cursor row, List<KontribusiItem> list, Context ctx) {
        int count = row.getCount();
        int totalPage = 1;

        int photoWidth = Utils.convertDensityPixel(96, ctx.getResources());
        KontribusiItem item;
        for(int i = 0; i < count; i++) {
            item = new KontribusiItem();
            item.setContent(row.getString(0));
            item.setType(row.getString(1));
            String photo = row.getString(2);
            if(photo != null && !photo.equals("")) {
                item.setFiles_photo(row.getString(2) + "?w=" + photoWidth);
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
            item.setLatitude(row.getDouble(row.getColumnIndex("latitude")));
            item.setLongitude(row.getDouble(row.getColumnIndex("longitude")));

            list.add(item);
            row.moveToNext();
        }

        return totalPage;
    }

    /**
     * Adds latest or popular rows to the mixed list. For latest it reads every row and drops the
     * one already shown as popular. For any other type it reads only the current row and records
     * its id as the popular one. The result is the totalPage of the last row read.
     */
    public int setItemsObject(int dIntPage, Cursor row, List<Object> list, int mIntPage, Context ctx, String atype) {
        int count = 1;
        // With popular only one row is read, so the first cached latest row becomes the single
        // popular entry.
        if(atype.equals("latest")) {
            count = row.getCount();
        }
        int totalPage = 1;
        if(dIntPage == 0) {
            int pages = count / 10;
            if(count % 10 > 0) {
                pages++;
            }
        }

        int photoWidth = Utils.convertDensityPixel(96, ctx.getResources());
        KontribusiItem item;
        for(int i = 0; i < count; i++) {
            item = new KontribusiItem();
            item.setContent(row.getString(0));
            item.setType(row.getString(1));
            String photo = row.getString(2);
            if(photo != null && !photo.equals("")) {
                item.setFiles_photo(row.getString(2) + "?w=" + photoWidth);
            }
            item.setCreator_avatar(row.getString(3));
            item.setCreator_name(row.getString(4));
            item.setTopic_title(row.getString(5));
            item.setPublish_pd(row.getString(6));
            item.setImagePreloader(row.getBlob(7));
            item.setStats_comment(row.getString(8));
            item.setContributionId(row.getString(9));
            // Storing the id in Splash is what lets later latest loads recognise and skip this
            // contribution.
            if(atype.equals("popular")) {
                Splash.setPopularKontribusiId(row.getString(9));
            }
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
            // The UI type tells WPAdapter which layout to use: 0 for a latest row, 1 for the
            // popular row.
            if(atype.equals("latest")) {
                item.setItemTypeUI(0);
            } else {
                item.setItemTypeUI(1);
            }

            // Example: a cached page of 10 latest rows that includes the popular id adds 9 items.
            // The skip happens only when the type is latest.
            if(Splash.getPopularKontribusiId().equals(row.getString(9)) && atype.equals("latest")) {
                /* skip the popular item, it is already shown */
            } else {
                list.add(item);
            }
            row.moveToNext();
        }

        return totalPage;
    }

    @Override
    public void onStart() {
        Utils.writeLog(TAG, "onStart");
        super.onStart();
        // Sends a screen view hit on each start, including when the user returns to the fragment.
        Tracker t = ((PasangMataApp)this.getActivity().getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
        t.setScreenName("Views/Home");
        t.send(new HitBuilders.AppViewBuilder().build());
        // loadTopik acts only when mList is empty, so restarting the fragment keeps the existing
        // list rather than reloading it.
        this.loadTopik();
    }

    @Override
    public void onDestroy() {
        Utils.writeLog(TAG, "onDestroy");
        super.onDestroy();
        // All three receivers stay while paused, so a download that ends meanwhile is shown.
        // They are removed when the fragment goes.
        this.topikDidLoad();
        this.contributionsPopularDidLoad();
        this.contributionsDidLoad();
    }

    /**
     * Shows the popular row from the cache and continues with the latest page. When the cache is
     * empty the popular download runs, and receiverPopular carries the chain on.
     */
    private void loadPopularContributions() {
        Utils.writeLog(TAG, "loadPopularContributions");
        if(this.loadContributionPopularDB(1) == false && this.mIsPopularDownload == false) {
            this.mIsPopularDownload = true;
            this.contributionsPopularDoLoad(1);
        } else {
            // This branch also runs when the cache is empty but a popular download is already
            // pending.
            this.loadContributions();
        }
    }

    /**
     * Uses the page-1 rows of the latest function and passes the popular type, so only the first
     * cached row is added. The totalPage result is not kept.
     */
    private boolean loadContributionPopularDB(int dIntPage) {
        Utils.writeLog(TAG, "loadContributionPopularDB");
        Splash.instanceDB(this.getActivity());
        SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
        boolean dBoolLoad = false;
        String query = "function='" + this.latest + "' and  page='" + dIntPage + "'";
        Cursor row = mDbMain.query("tbl_kontribusi", this.col, query, null, null, null, null);
        Utils.writeLog(TAG, "List Count 1: " + this.mList.size());
        if(row.moveToFirst()) {
            this.setItemsObject(dIntPage, row, this.mList, this.mIntPage, this.getActivity(), this.popular);
            this.mAdapter.notifyDataSetChanged();
            dBoolLoad = true;
        }
        Utils.writeLog(TAG, "List Count 2: " + this.mList.size());
        row.close();

        return dBoolLoad;
    }

    /**
     * Ends a popular download. On success it adds the popular row from the cache and immediately
     * starts the latest download for the current page. On failure it only clears the spinners.
     */
    private BroadcastReceiver receiverPopular = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
            if(error == false) {
                KontribusiWP.this.loadContributionPopularDB(1);
                // The download flag is set here because contributionsDoLoad is called directly
                // rather than through loadContributions.
                KontribusiWP.this.mIsDownload = true;
                KontribusiWP.this.contributionsDoLoad(KontribusiWP.this.mIntPage);
            } else {
                KontribusiWP.this.mRefreshLayout.setRefreshing(false);
                KontribusiWP.this.mProgressBar.setVisibility(View.GONE);
            }

            // The popular flag is cleared and the receiver unregistered whatever the result, so a
            // later refresh can start again.
            KontribusiWP.this.mIsPopularDownload = false;
            KontribusiWP.this.contributionsPopularDidLoad();
        }
    };

    /**
     * Starts the popular download after clearing cached data through deleteLatestData. The
     * receiver is registered before the Loader runs so the completion broadcast is not missed.
     */
    private void contributionsPopularDoLoad(int page) {
        Utils.writeLog(TAG, "contributionsPopularDoLoad");
        this.mRefreshLayout.setRefreshing(true);
        Splash.instanceDB(this.getActivity());
        Splash.mRSSDB.deleteLatestData();
        this.getActivity().registerReceiver(this.receiverPopular, new IntentFilter("tbl_kontribusi"));
        Loader loader = new Loader(this.getActivity(), "tbl_kontribusi", 0);
        loader.loadContributionsPopular(page);
    }

    private void contributionsPopularDidLoad() {
        try {
            this.getActivity().unregisterReceiver(this.receiverPopular);
        } catch(Exception e) {
        }
    }

	/**
	 * Entry point of the loading chain, run from onStart. Cached topics lead straight to the
	 * popular row; without them a topic download starts and receiverTopic continues the chain.
	 */
	private void loadTopik() {
		Utils.writeLog(TAG, "loadTopik");
		// A non-empty list means the screen is already filled, and a pending topic download will
		// rebuild it when it ends.
		if(this.mList.size() == 0 && this.mIsTopicDownload == false) {
			// load from database
			if(this.loadTopikNewestDB(1) == false) {
				this.mIsTopicDownload = true;
				// download
				this.topikDoLoad(1);
			} else {
				this.loadPopularContributions();
			}
		}
	}

    /**
     * Shows both the pull-to-refresh and the full progress bar; the receivers hide them when the
     * chain ends or fails.
     */
    private void topikDoLoad(int page) {
        this.mRefreshLayout.setRefreshing(true);
        this.mProgressBar.setVisibility(View.VISIBLE);

        this.getActivity().registerReceiver(this.receiverTopic, new IntentFilter("tbl_topik"));
        Loader loader = new Loader(this.getActivity(), "tbl_topik", 0);
        loader.loadWPTopik("topic_wp", page);
    }

    /**
     * Appends the cached topic rows of the given page to mList and returns whether any were found.
     */
    private boolean loadTopikNewestDB(int dIntPage) {
        Splash.instanceDB(this.getActivity());
        SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
        boolean dBoolLoad = false;

        // Topics are filtered by the fixed function topic_wp, matching the loadWPTopik request in
        // topikDoLoad.
        String query = "function" + "='topic_wp' and  page='" + dIntPage + "'";
        Cursor row = mDbMain.query("tbl_topik", this.colTopic, query, null, null, null, null);

        if(row.moveToFirst()) {
            this.setItemsTopic(dIntPage, row, this.mList, 1);
            this.mAdapter.notifyDataSetChanged();
            dBoolLoad = true;
        }
        row.close();

        return dBoolLoad;
    }

    /**
     * Like setItems but for topics. It also records the row count in mTopicCount, which the scroll
     * and click listeners use as the offset of the first contribution.
     */
    private int setItemsTopic(int dIntPage, Cursor row, List<Object> list, int mIntPage) {
        int count = row.getCount();
        this.mTopicCount = count;
        int totalPage = 1;
        if(dIntPage == 0) {
            int pages = count / 10;
            if(count % 10 > 0) {
                pages++;
            }
        }

        TopikItem item;
        for(int i = 0; i < count; i++) {
            item = new TopikItem();
            item.setTitle(row.getString(0));
            item.setDescription(row.getString(1));
            item.setPublish_pd(row.getString(2));
            item.setCreator_name(row.getString(3));
            item.setCreator_avatar(row.getString(4));
            item.setCover(row.getString(5));
            item.setContributions_total(row.getString(6));
            item.setTopicId(row.getString(7));
            item.setImagePreloader(row.getBlob(8));
            // Index 11, totalData, is passed over, so status and label come from 12 and 13.
            totalPage = row.getInt(9);
            item.setUrl(row.getString(10));
            item.setStatus(row.getString(12));
            item.setTopicLabel(row.getString(13));

            // Only the final topic is flagged last, so the adapter can tell where the topic block
            // ends.
            if(i == count - 1) {
                item.setIsLastItem("last");
            } else {
                item.setIsLastItem("");
            }
            list.add(item);
            row.moveToNext();
        }

        return totalPage;
    }

    /**
     * Ends a topic download. On success the whole list is rebuilt, and on failure the old list and
     * spinners are left as they were except that the spinners stop.
     */
    private BroadcastReceiver receiverTopic = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean error = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
            if(error == false) {
                // The list is cleared and paging goes back to page 1 only after a successful topic
                // download, so a failed refresh keeps the old rows and their page. Topics are
                // re-added first so they stay at the head of the list.
                KontribusiWP.this.mIntPage = 1;
                KontribusiWP.this.mList.clear();
                KontribusiWP.this.mAdapter.notifyDataSetChanged();
                KontribusiWP.this.loadTopikNewestDB(1);
                // The popular download goes straight to the network instead of through the cache,
                // so a refresh always fetches it again and then, through receiverPopular, the
                // latest page.
                KontribusiWP.this.contributionsPopularDoLoad(1);
            } else {
                KontribusiWP.this.mRefreshLayout.setRefreshing(false);
                KontribusiWP.this.mProgressBar.setVisibility(View.GONE);
            }

            KontribusiWP.this.mIsTopicDownload = false;
            KontribusiWP.this.topikDidLoad();
        }
    };

    /**
     * Unlike the other two unregister helpers, a failure here is logged with its stack trace
     * rather than ignored.
     */
    private void topikDidLoad() {
        try {
            this.getActivity().unregisterReceiver(this.receiverTopic);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.writeLog(TAG, "onCreateView");
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        View rootView = inflater.inflate(R.layout.swipe_refresh_layout_listview, null);
        this.settings(rootView, savedInstanceState);

        return rootView;
    }

    private void settings(View rootView, Bundle savedInstanceState) {
        this.mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        this.mRefreshLayout.setOnRefreshListener(new RefreshListener());
        this.mRefreshLayout.setColorScheme(R.color.actionbar_bg,
                R.color.base,
                R.color.actionbar_bg,
                R.color.base);
        this.mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        this.mListView = (ListView) rootView.findViewById(R.id.swipe_refresh_list_view);
        // The adapter is given mList itself, so every append elsewhere becomes visible after
        // notifyDataSetChanged.
        this.mAdapter = new WPAdapter(this.getActivity(),
                R.layout.kontribusi_item,
                this.mList);
        this.mListView.setAdapter(this.mAdapter);
        this.mListView.setOnItemClickListener(this.listItemClick);
        this.mListView.setOnScrollListener(new LoadMoreListener());
        this.mListView.setTag(this.latest);
    }

    /**
     * Pull to refresh restarts the full chain from the topic download, even while another download
     * is pending.
     */
    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            Utils.writeLog(TAG, "OnRefresh");
            KontribusiWP.this.topikDoLoad(1);
        }
    }

    /**
     * Loads the next latest page when the user scrolls near the end of the list.
     */
    private class LoadMoreListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView aView, int aScrollState) {

        }

        @Override
        public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount) {
            // Example: first visible 8, 5 visible, 16 total gives 17, which is at least 16, so a
            // load is wanted once the last four rows come into view.
            int last = aFirstVisibleItem + aVisibleItemCount + 4;

            // The list must hold more than the topics plus the popular row, so paging waits until
            // the first latest page is in. It also needs more pages left and no download pending.
            if(last >= aTotalItemCount && aTotalItemCount > KontribusiWP.this.mTopicCount + 1 &&
                    KontribusiWP.this.mIntPage < KontribusiWP.this.mIntPageTotal &&
                    KontribusiWP.this.mIsDownload == false) {
                // The page is raised before the request. On failure, receiver lowers it back.
                KontribusiWP.this.mIntPage++;
                KontribusiWP.this.mIsDownload = true;
                KontribusiWP.this.contributionsDoLoad(KontribusiWP.this.mIntPage);
            }
        }
    }

    /**
     * Opens topic detail for a topic row and contribution detail for any other row.
     */
    private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> aAdapter, View aView, int aPos, long aId) {
            Utils.writeLog(TAG, "OnItemClickListener");
            Object item = KontribusiWP.this.mList.get(aPos);
            // Rows are told apart by simple class name; every other row is cast to KontribusiItem.
            if(item.getClass().getSimpleName().equals(TopikItem.class.getSimpleName())) {
                Utils.writeLog(TAG, "onClickFrontView Topik");
                Intent i = new Intent(KontribusiWP.this.getActivity(), DetailTopik.class);
                i.putExtra("data", ((TopikItem) item).getTopicId());
                i.putExtra("is_show_menu", true);
                KontribusiWP.this.startActivity(i);
            } else {
                // send extra information
                KontribusiItem ki = (KontribusiItem) KontribusiWP.this.mList.get(aPos);
                Intent i = new Intent(KontribusiWP.this.getActivity(), DetailKontribusi.class);
                // With 3 topics, a click at position 5 sends 2. With the list built as topics,
                // then the popular row, then latest rows, the popular row gets 0.
                i.putExtra("POSSITION", aPos - KontribusiWP.this.mTopicCount);
                i.putExtra("PAGE", ki.getPage());
                // The detail screen always receives the latest function, matching the cache this
                // list reads.
                i.putExtra("FUNCTION", KontribusiWP.this.latest);
                i.putExtra("is_show_menu", true);
                KontribusiWP.this.startActivity(i);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater)
    {
        super.onCreateOptionsMenu(aMenu, aInflater);
        aInflater.inflate(R.menu.kontribusi_menu_wp, aMenu);
    }

    /**
     * Search opens the Search screen on its contribution tab, and home is consumed without doing
     * anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        switch (aItem.getItemId())
        {
            case R.id.action_search:
                Intent i = new Intent(getActivity(), Search.class);
                i.putExtra("tab_selected", "kontribusi");
                startActivity(i);
                return true;
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(aItem);
        }
    }

    public void closeAnimateItem(final int aPos) {
    }
}
