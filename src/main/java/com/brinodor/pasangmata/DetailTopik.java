/*
 * Shows one topic and a paged list of its contributions. The topic either arrives as a parcelled
 * TopikItem, or is fetched by an ID taken from a deep-link URI, a push-notification URL or a
 * "data" extra. In the fetch case the screen is only built once the broadcast answer reaches
 * receiver. Contributions are read from the sqlite table tbl_kontribusi, keyed by the formatted
 * mFunction and a page number; a page missing there is downloaded, and its answer broadcast makes
 * the screen read it from sqlite. mIsDownload, mIntPage and mIntPageTotal are shared by the
 * scroll, refresh and receiver code to allow one download at a time and to stop paging past the
 * last page.
 */
package com.brinodor.pasangmata;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.pasangmata.adapter.DetailTopikAdapter;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.parser.TopikParser;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * mListData holds the TopikItem at index 0, followed by KontribusiItem rows; the click handler and
 * loadContributions both rely on that layout.
 */
public class DetailTopik
	extends PasangMataActivity
{	
    public final static int             NOTIFICATION_ID             = 1;
    
	private final static String         TAG                         = "DetailTopik";
	/**
	 * 1-based page last requested; it is decremented again if its download fails.
	 */
	private int                         mIntPage                    = 1;
	/**
	 * Page count taken from column 12 of the cached rows; it bounds load-more scrolling.
	 */
	private int                         mIntPageTotal               = 1;
	/**
	 * True while a contribution download is in flight, so neither the scroll listener nor
	 * loadContributions starts a second one.
	 */
	private boolean                     mIsDownload                 = false;
	private DetailTopikAdapter          mListAdapter                = null;
	private List<Object>                mListData                   = null;
	private SwipeRefreshLayout          mRefreshLayout              = null;
	/**
	 * Format pattern; settings() fills in the topic ID, and the result is both the server call and
	 * the function column used to look up cached pages.
	 */
	private String                      mFunction                   = "latestByTopic?topicId=%s";
	private TopikItem                   mTopikItem                  = null;
    /**
     * Deep-link URI of the launching intent; null when the screen is started from inside the app
     * or from a notification.
     */
    private Uri                         mData                       = null;
    private GoogleApiClient             mClient;
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		Utils.writeLog(TAG, "onCreate");
		
		setContentView(R.layout.topik_detail);
		
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
        
        mData = getIntent().getData();
		
		String topicID = "";
		// Without a URI, a parcelled TopikItem lets the screen be built at once; otherwise the
		// topic must be fetched, and settings() runs later from receiver.
		if (mData == null)
		{
    		mTopikItem = getIntent().getParcelableExtra(TopikItem.class.getName());
    		if (mTopikItem != null)
    		{
    		    settings();
    		}
    		else
    		{
    		    Bundle bundle = getIntent().getExtras();
                String url = bundle.getString("url");
                String notificationId = "";
                if (Utils.assertValue(bundle.getString("push_notification_id")))
                {
                    notificationId = bundle.getString("push_notification_id"); 
                }
                
                // Notification launch: the topic ID follows the URL's "/topic/", which is 7
                // characters long, so ".../topic/42" yields "42".
                if (url!=null && url.contains("/topic/"))
                {
                    int pos = url.indexOf("/topic/");
                    
                    topicID = url.substring(pos+7);    
                    
                    // The notification was posted under the number stored in "id", so this removes
                    // the one that was tapped.
                    int myNum = bundle.getInt("id");
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
                    nMgr.cancel(myNum);
                    
                    doOpenNotification(notificationId);
                }
                else
                {
                    topicID = getIntent().getStringExtra("data");
                }
                
                // receiver tells this lookup answer apart from contribution answers because
                // mTopikItem is still null when it arrives.
                registerReceiver(receiver, new IntentFilter("tbl_topik"));
                Loader loader = new Loader(this, "tbl_topik", 1);
                loader.loadTopikByID(topicID);
    		}
		}
		else
		{
		    // Deep link: the topic ID is extracted the same way as from a notification URL.
		    String url = mData.toString();
            int pos = url.indexOf("/topic/");
            topicID = url.substring(pos+7);
            registerReceiver(receiver, new IntentFilter("tbl_topik"));
            Loader loader = new Loader(this, "tbl_topik", 1);
            loader.loadTopikByID(topicID);    
		}
	}
	
	@Override
	protected void onNewIntent(Intent aIntent)
	{
		super.onNewIntent(aIntent);
		Utils.writeLog(TAG, "onNewIntent");
	}
	
	/**
	 * Builds the list UI once mTopikItem is known. It must run before loadContributions, because
	 * it creates mListData, mListAdapter and mRefreshLayout and fills the topic ID into mFunction.
	 */
	private void settings()
	{
	    Utils.writeLog(TAG, "settings");
	    
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setOnRefreshListener(new RefreshListener());
        mRefreshLayout.setColorSchemeResources(R.color.actionbar_bg, R.color.base, R.color.actionbar_bg, R.color.base);		
		
		ListView topikListView = (ListView) this.findViewById(R.id.list);
        // Once the %s is filled, formatting again finds no specifier and returns the string
        // unchanged.
        mFunction = String.format(mFunction, mTopikItem.getTopicId());
		initListData();
        
		mListAdapter = new DetailTopikAdapter(this, R.layout.topik_detail_item, mListData, mTopikItem);
		topikListView.setAdapter(mListAdapter);
		topikListView.setOnScrollListener(new LoadMoreListener());
		topikListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
		    {
		    	// Row 0 is the topic header; row n is contribution n-1, and that index is what
		    	// DetailKontribusi receives along with the item's page and mFunction.
		    	if (pos != 0)
		    	{
		    		final KontribusiItem item = (KontribusiItem) mListData.get(pos);
		        	int kontribusiPos = pos - 1;
		        	final Intent i = new Intent(DetailTopik.this, DetailKontribusi.class);
		        	i.putExtra("PAGE", item.getPage());
		        	i.putExtra("POSSITION", kontribusiPos);
		        	i.putExtra("FUNCTION", mFunction);
		        	// A deep link always hides the menu in the detail screen; otherwise this
		        	// screen's own "is_show_menu" extra is passed on.
		        	if (mData == null)
		        	{
		        	    i.putExtra("is_show_menu", getIntent().getExtras().getBoolean("is_show_menu"));
                    }
                    else
                    {
                        i.putExtra("is_show_menu", false);
                    }
		        	
		        	startActivity(i);
		    	}	    			
		    }
		});

		mPasangMataImage.setVisibility(View.GONE);
		mPasangMataTitle.setVisibility(View.VISIBLE);
		mPasangMataTitle.setText("#" + mTopikItem.getTitle().toUpperCase());
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Utils.writeLog(TAG, "onStart");
		
		// Google Analytics
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    
	    // App Indexing
	    mClient.connect();
	    
	    // Rebuilds the topic ID for App Indexing, either from the "data" extra or from the
	    // deep-link URI after "/topic/".
	    String topicID = "";
	    if (mData == null)
        {
	        topicID = getIntent().getStringExtra("data");
	    }
	    else
	    {
	        String url = mData.toString();
            int pos = url.indexOf("/topic/");
            topicID = url.substring(pos + 7);
	    }
        Uri APP_URI = Uri.parse("android-app://com.brinodor.pasangmata/citizen.example/topic/" + topicID);  
        Uri WEB_URL = Uri.parse("https://citizen.example/topic/" + topicID);         
	    Utils.writeLog(TAG, "___Topik Indexing Start " + topicID);
	    AppIndex.AppIndexApi.view(mClient, this, APP_URI, "", WEB_URL, null);
	    
	    // Only the parcel path has the topic by now. In the fetch path, receiver does the same
	    // tracking and loading once the topic arrives.
	    if (Utils.assertValue(mTopikItem))
	    {
	        Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
	        t.setScreenName("Views/Detail_Topik/" + mTopikItem.getTopicId() + "/" + mTopikItem.getTitle());
	        t.send(new HitBuilders.AppViewBuilder().build());    
	        FocusPoint focusPoint = new FocusPoint("Views/Detail_Topik/" + mTopikItem.getTopicId() + "/" + mTopikItem.getTitle());
	        ((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint); // Google JAnalytic

    		loadContributions();	        
	    }
	}
	
	@Override
	  protected void onStop()
	  {
	    super.onStop();
	    
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    
	    if (Utils.assertValue(mTopikItem) && Utils.assertValue(mTopikItem.getUrl()))
	    {
	        String urlWithoutHttps = mTopikItem.getUrl();
	        if (mTopikItem.getUrl().contains("https://"))
	        {
	            urlWithoutHttps = mTopikItem.getUrl().replace("https://", "");
	        }
	        Uri APP_URI = Uri.parse("android-app://com.brinodor.pasangmata/" + urlWithoutHttps);
	        AppIndex.AppIndexApi.viewEnd(mClient, this, APP_URI);
	    }
	    mClient.disconnect();
	  }
	
	/**
	 * Load the current page of contributions, from sqlite or else from the server
	 */
	private void loadContributions()
    {
		// Only the header is present, so nothing has been loaded yet. On a later onStart with rows
		// already shown, this does nothing.
		if (mListData.size() == 1)
		{
			final boolean isFound = loadContributionDB(mIntPage);
			// The cache is tried first; a download starts only on a miss and only when none is
			// already running.
			if (!isFound && !mIsDownload)
			{
				mIsDownload = true;
				contributionsDoLoad(mIntPage);
			}
		}
    }
	
	/**
	 * Download a page of contributions
	 * 
	 * @param aIntPage
	 *			:: Page of contributions to download
	 */
	private void contributionsDoLoad(final int aIntPage)
	{
		if (mTopikItem != null)
		{
			mRefreshLayout.setRefreshing(true);
			// The answer returns to receiver under the action "tbl_kontribusi", and receiver
			// unregisters itself after handling it.
			registerReceiver(receiver, new IntentFilter("tbl_kontribusi"));
			Loader loader = new Loader(this, "tbl_kontribusi", 0);
			loader.loadContributions(mFunction, aIntPage);
		}
	}

	/**
     * Initialisation list data
     */
    private void initListData()
    {
        // Resets the list to just the topic header. It reuses the same list object, so the
        // adapter, which holds this list, sees the change.
        if (mListData == null)
        {
            mListData = new ArrayList<Object>();
        }
        mListData.clear();
        mListData.add(mTopikItem);
    }
    
    @Override
    protected void onDestroy()
    {	
    	// Both receivers are dropped only when the screen goes away, so responses that arrive
    	// while it is paused or stopped are still delivered here.
    	contributionsDidLoad();
        didSend();
    	super.onDestroy();
    }
    
    /**
     * Destroy event contribution Receiver
     */
	private void contributionsDidLoad()
	{
		try
		{
			// unregisterReceiver throws when the receiver is not registered, which happens
			// whenever no request is pending. Swallowing the exception lets onDestroy and receiver
			// call this at any time.
			unregisterReceiver(receiver);			
		}
		catch(Exception e)
		{
			// Not register yet...
		}
	}
	
	/**
	 * Load a page of contributions from sqlite
	 * 
	 * @param aIntPage :: position paging
	 * @return boolean Found or not
	 */
	private boolean loadContributionDB(int aIntPage)
	{		
		// Makes sure the shared Splash.mRSSDB helper exists before it is read.
		Splash.instanceDB(this);
		final SQLiteDatabase   mDbMain = Splash.mRSSDB.getReadableDatabase();
		boolean             dBoolLoad = false;
		
		final String query = "function=? and  page=?";
		final String[] queryArgs = new String[] { mFunction, String.valueOf(aIntPage) };
		// Rows are selected by the formatted mFunction and the page number. The KontribusiWP.col
		// projection fixes the column order that setItems reads by index.
		final Cursor cursor = mDbMain.query("tbl_kontribusi", KontribusiWP.col, query, queryArgs, null, null, null);
	    if (cursor.moveToFirst())
	    {
	    	// setItems expects the cursor to be on its first row already, which moveToFirst has
	    	// just done.
	    	mIntPageTotal = setItems(aIntPage, cursor, mListData, mIntPage);
	    	mListAdapter.notifyDataSetChanged();	    	
	    	dBoolLoad = true;
	    }
	    cursor.close();
	    
	    return dBoolLoad;
	}

	/**
	 * Add the cursor rows to the list data
	 * 
	 * @param aIntPage            :: position paging
	 * @param aCursor             :: Cursor Sqlite
	 * @param aListData           :: List View base data
	 * @param aIntCurrentPage     :: Current page (unused)
	 * @return int Total pages
	 */
	private int setItems(int aIntPage, Cursor aCursor, List<Object> aListData, int aIntCurrentPage)
	{	    
		final int mIntMaxRow = 10;
		int pageTotal = 1;
		int totalRow = aCursor.getCount();
		
		if (aIntPage==0)
		{
			int pageCount = totalRow / mIntMaxRow;
			if (totalRow % mIntMaxRow > 0)
			{
				pageCount++;
			}
		}
		
		// Photo width is the screen width less a 10 dp margin, capped at 720 px. For example, a
		// 1080 px screen where 10 dp is 30 px gives 1050, which is capped to 720.
		int mScreenWidth = Utils.getScreenWidth(this) - Utils.convertDensityPixel(10, getResources());
		if (mScreenWidth > 720)
		{
			mScreenWidth = 720;
		}    
		
		String photo;
		for (int i = 0; i < totalRow; i++)
		{			
		    KontribusiItem item = new KontribusiItem();
		    item.setContent(aCursor.getString(0));
            item.setType(aCursor.getString(1));
            
            photo = aCursor.getString(2);
            if (photo!=null && !photo.equals(""))
			{
            	// A width is appended only when the URL has none: "a.jpg" becomes "a.jpg?w=720",
            	// while a URL that already contains "?w=" is kept as it is.
            	if (!photo.contains("?w="))
            	{
            		item.setFiles_photo(aCursor.getString(2) + "?w=" + mScreenWidth);
            		
            	}
            	else
                {
            		item.setFiles_photo(aCursor.getString(2));	
				}	
                
			}
            
            item.setCreator_avatar(aCursor.getString(3));
            item.setCreator_name(aCursor.getString(4));
            item.setTopic_title(aCursor.getString(5));
            item.setPublish_pd(aCursor.getString(6));
            item.setImagePreloader(aCursor.getBlob(7));
            
            item.setStats_comment(aCursor.getString(8));
            
            item.setContributionId(aCursor.getString(9));
            item.setTopicId(aCursor.getString(10));
            item.setVideo_hls(aCursor.getString(11));
            
            // Every row carries the total page count, and the last row's value is the one
            // returned.
            pageTotal = aCursor.getInt(12);
            
            item.setPage(aCursor.getInt(13));
            item.setTitle(aCursor.getString(14));
            item.setUrl(aCursor.getString(15));
            item.setUsedByDetikcom(aCursor.getInt(16));
            item.setStatus(aCursor.getString(17));
            item.setLocation(aCursor.getString(18));
            item.setChosen(aCursor.getInt(19));
		    aListData.add(item);
		    // The loop advances the cursor itself, reading getCount() rows starting from the
		    // first.
		    aCursor.moveToNext();
		}
		
		return pageTotal;
	}	
	
    /**
     * Pull to refresh contributions
     */
    private class RefreshListener
        implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh()
        {
            // Pull-to-refresh always restarts at page 1. receiver then clears the list before
            // reading page 1 again.
            mIntPage = 1;
            contributionsDoLoad(mIntPage);
        }
    }
	
	/**
     * Load more contributions
     */
    private class LoadMoreListener
        implements AbsListView.OnScrollListener
    {
		@Override
		public void onScrollStateChanged(AbsListView aView, int aScrollState)
		{}

		@Override
		public void onScroll(AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount)
		{
			// Loads the next page when the last visible row is within 3 rows of the end. For
			// example, first row 5 with 8 visible gives 16, which is at least a total of 15. The
			// total includes the header row; the page and download checks stop loads past
			// mIntPageTotal and prevent two at once.
			int last  = aFirstVisibleItem + aVisibleItemCount + 3;
			if (last >= aTotalItemCount && aTotalItemCount > 0 && mIntPage < mIntPageTotal && !mIsDownload)
			{
				mIntPage++;
				mIsDownload = true;
				contributionsDoLoad(mIntPage);
			}
		}
    }

	/**
	 * Handles the answer to the opened-notification report. Only a success unregisters it; after a
	 * failure it stays registered until onDestroy.
	 */
	private BroadcastReceiver openNotificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isError = intent.getBooleanExtra("HTTP_ERROR_CODE", false);
			if (isError)
			{
				Utils.writeLog(TAG, "___ Open Notification Failed");
			}
			else
			{
				Utils.writeLog(TAG, "___ Open Notification Success");
				didSend();
			}
		}
	};

	private void doOpenNotification(String aNotificationId)
	{
		Utils.writeLog(TAG, "___ doOpenNotification" + aNotificationId);
		// Uses its own action "8" and its own receiver, so this answer is never taken for a topic
		// or contribution answer.
		registerReceiver(openNotificationReceiver, new IntentFilter("8"));
		Loader loader = new Loader(this, "8", 8);
		loader.postOpenNotification(aNotificationId);

	}

	private void didSend()
	{
		try
		{
			unregisterReceiver(openNotificationReceiver);
		}
		catch(Exception e)
		{
			// Not register yet...
		}
	}

	/**
	 * Handles both the topic lookup and contribution downloads. While mTopikItem is null an answer
	 * is taken as the topic; after that, as a page of contributions.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{
			final boolean isError = aIntent.getBooleanExtra("HTTP_ERROR_CODE", false);
			if (!isError && mTopikItem == null)
			{
				final String info = aIntent.getStringExtra("info");
				TopikParser parser = new TopikParser();
				// If parsing yields no item, the screen stays unbuilt and this receiver is not
				// unregistered here.
				mTopikItem = parser.parseItem(info);
				if (Utils.assertValue(mTopikItem))
				{
					settings();

					// Google Analytics
					Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
					t.setScreenName("Views/Detail_Topik/" + mTopikItem.getTopicId() + "/" + mTopikItem.getTitle());
					t.send(new HitBuilders.AppViewBuilder().build());
					FocusPoint focusPoint = new FocusPoint("Views/Detail_Topik/" + mTopikItem.getTopicId() + "/" + mTopikItem.getTitle());
					((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint); // Google JAnalytic

					loadContributions();
				}
			}
			else
			{
				if (isError)
				{
					// A failed page is un-counted so that scrolling can request it again; the page
					// never drops below 1.
					if (mIntPage>1)
					{
						mIntPage--;
					}
				}
				else
				{
					// Page 1 means a first load or a refresh, so old rows are dropped before the
					// page is appended from sqlite.
					if (mIntPage == 1)
					{
						initListData();
					}
					loadContributionDB(mIntPage);
				}

				mIsDownload = false;
				// mRefreshLayout is only set by settings(), so a failed topic lookup reaches this
				// point with it still null.
				if (Utils.assertValue(mRefreshLayout))
				{
					mRefreshLayout.setRefreshing(false);
				}
				contributionsDidLoad();
			}
		}
	};
}
