/*
 * Builds request URLs for the app's REST API (contributions, topics, users, activities,
 * notifications, abuse reports, push registration) and hands each one to URLConnectionReceiver by
 * broadcasting an explicit Intent with the url and HTTP method as extras. An instance is bound at
 * construction to a Context, a callerId and an actionId, and every broadcast it sends carries
 * those two ids. Most GET builders append the API key through addedAPIKeyUrl after logging, so
 * logged URLs lack the key. POST requests send their parameters in a "content" extra instead of
 * the query. Because sendBroadcast is asynchronous, the methods only queue work and return
 * nothing.
 */
package com.brinodor.pasangmata.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.brinodor.pasangmata.http.URLConnectionReceiver;

/**
 * 
 * Memberi instruksi kepada URLCnnectionReceiver, list API terdapat di class ini
 * 
 */

public class Loader {
	private static final String TAG = "Loader";
	/**
	 * Base URL taken from the "pasangmata.api" system property, falling back to the literal
	 * default. Every builder appends a path with no separator, so any override must end with "/".
	 */
	public static final String mStrDomain = System.getProperty("pasangmata.api", "https://apps.citizenapp.example/");
	private static final String mStrUser = "YOUR_USER"; 
	private static final String mStrPass = "YOUR_PASSWORD";
	/**
	 * HTTP Basic style "user:pass" credential, computed once at class load. Base64.DEFAULT adds
	 * line breaks, including a trailing newline, so callers get the encoded text with that
	 * newline.
	 */
	public static final String mStrAuth = Base64.encodeToString((mStrUser+":"+mStrPass).getBytes(),Base64.DEFAULT);
	/**
	 * Template with one %s slot, meant to be filled with String.format before use.
	 */
	public static final String profileUrl = "https://connect.citizenapp.example/%s/about?ui=apps";
    
    /**
     * Fixed page links that are opened as they are. Unlike the API calls, they never pass through
     * addedAPIKeyUrl.
     */
    public static final String aboutUrl = "http://m.citizenapp.example/page/about/1";
    public static final String howToUrl = "http://m.citizenapp.example/page/howto/1";
    public static final String disclaimerUrl = "http://m.citizenapp.example/page/disclaimer/1";
    public static final String touUrl = "http://m.citizenapp.example/page/tos/1";
    
	/**
	 * Used both as the component context of the explicit Intent and as the sender of the
	 * broadcast.
	 */
	private Context context;
	/**
	 * Copied unchanged into every Intent's "callerId" extra, together with actionId.
	 */
	private String callerId;
	private int actionId;

	public Loader(Context context, String callerId, int actionId) {
		this.context = context;
		this.callerId = callerId;
		this.actionId = actionId;
	}

	/**
	 * function is the path after "contributions/" and may already hold a query. The ternary joins
	 * paging with "&" or "?". For example, "latest?topicId=5" with page 2 becomes
	 * "contributions/latest?topicId=5&page=2&limit=10", and the key is then added with "&".
	 */
	public void loadContributions(String function,int dintPage) {
		Utils.writeLog(TAG, "loadContributions");
        String url = mStrDomain+"contributions/"+function + ((function.contains("?")? "&page=" + dintPage + "&limit=10" : "?page=" + dintPage + "&limit=10"));
        Utils.writeLog(TAG, "___Load List Kontribusi: " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", dintPage);
        i.putExtra("mode", function);
        // save and delete_db are both true here. loadContributionsLatest differs only by sending
        // delete_db false.
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
	}
	
	public void loadContributionsLatest(String function,int dintPage) {
		// used to get list of latest 
		Utils.writeLog(TAG, "loadContributionsLatest");
        String url = mStrDomain+"contributions/"+function + ((function.contains("?")? "&page=" + dintPage + "&limit=10" : "?page=" + dintPage + "&limit=10"));
        Utils.writeLog(TAG, "Load List Kontribusi: " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", dintPage);
        i.putExtra("mode", function);
        i.putExtra("save", true);
        // This false value is the only extra that distinguishes this method from
        // loadContributions.
        i.putExtra("delete_db", false);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
	}

	/**
	 * The URL path is fixed, and function only travels as the "mode" extra. Because the query
	 * already starts with "?", the key is joined with "&".
	 */
	public void loadSearchContributionsLatest(String function,int aPage) {
		/*
		 * used to get list of latest contributions for search
		 */
		String url = mStrDomain+"contributions/latest?limit=10&page="+aPage;
		Utils.writeLog(TAG, "loadSearchContributionsLatest : " + url);
		url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", aPage);
        i.putExtra("mode", function);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i);		
	}
	
	/**
	 * Requests one item per page (limit=1). mode is always "special", whatever the caller wants.
	 */
	public void loadContributionsPopular(int dintPage) {
		Utils.writeLog(TAG, "loadContributionsPopular");
		String pages = "?page="+dintPage+"&limit=1";
        String url = mStrDomain+"contributions/popular" + pages;
        Utils.writeLog(TAG, "Load List Kontribusi Populer: " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", dintPage);
        i.putExtra("mode", "special");
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
	}
	
	/**
	 * Maps function to an endpoint: "semua" goes to latest, "foto", "video" and "text" go to
	 * latestByType with type 1, 2 and 3, and any other value goes to popular. For example, "video"
	 * with page 3 gives "contributions/latestByType?page=3&limit=10&type=2". function must be
	 * non-null, or equals throws.
	 */
	public void loadContributionsByType(String function,int dintPage) {
		Utils.writeLog(TAG, "loadContributionsByType");
        String url;
        String pages;
        if(function.equals("semua")){
        	// pages has no leading "?" here, because each url literal below already ends in one.
        	pages = "page="+dintPage+"&limit=10";
        	url = mStrDomain+"contributions/latest?"+pages;
        }else if(function.equals("foto")){
        	pages = "page="+dintPage+"&limit=10&type=1";
        	url = mStrDomain+"contributions/latestByType?"+pages;
        }else if(function.equals("video")){
        	pages = "page="+dintPage+"&limit=10&type=2";
        	url = mStrDomain+"contributions/latestByType?"+pages;
        }else if(function.equals("text")){
        	pages = "page="+dintPage+"&limit=10&type=3";
        	url = mStrDomain+"contributions/latestByType?"+pages;
        }else{
        	pages = "page="+dintPage+"&limit=10";
        	url = mStrDomain+"contributions/popular?"+pages;
        }
        
        Utils.writeLog(TAG, "Load List Kontribusi By Type: " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", dintPage);
        // mode keeps the caller's original function string, not the chosen endpoint.
        i.putExtra("mode", function);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i);		
	}
	

	/**
	 * Builds a keyword search over contributions, ten results per page.
	 */
	public void loadSearchContributions(String aFunction,int aPage, String aKeyword) {
		// used to search contribution
		String keyword = Uri.encode(aKeyword, "UTF-8");
		
    	String pages = "&page="+aPage+"&limit=10";
        String url = mStrDomain+"search/contribution?q="+keyword+pages;
        Utils.writeLog(TAG, "Search Kontribusi API: " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", aPage);
        i.putExtra("mode", aFunction);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i);
	}
	
	
	/**
	 * Coordinates and times are concatenated as given, unencoded, with 100 results per page. A
	 * topic filter is added only when aTopik is non-null, non-empty and not "all". For example,
	 * "7" adds "&topicId=7", while "all" leaves results unfiltered by topic.
	 */
	public void loadNearbyContributions(String aFunction,String aLongitude, String aLatitude, int aMaxDistance, int aPage,long aFromTime, long aToTime, String aTopik) {
	// used to search for contributions near a location
		Utils.writeLog(TAG, "loadNearbyContributions");
        String url = mStrDomain+"search/near?long="+aLongitude+"&lat="+aLatitude+"&maxDistance="+aMaxDistance+"&page="+aPage+"&limit=100&fromTime="+aFromTime+"&toTime="+aToTime;

        if(aTopik!=null && !aTopik.equals("") && !aTopik.equals("all")){
        	url += "&topicId="+aTopik;
      		Utils.writeLog(TAG, "loadNearbyContributions"+url);
        }
        
		Utils.writeLog(TAG, "___Load List Nearby Kontribusi: " + url);

        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", aPage);
        i.putExtra("mode", aFunction);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
	}

	
	/**
	 * Overload that fetches one contribution by id. It sends only the ids, url and method, with no
	 * page, mode, save or delete_db extras.
	 */
	public void loadContributions(String contributionID){
		String url = mStrDomain+"contributions/"+contributionID;
		Utils.writeLog(TAG, "Load Kontribusi : "+url);
		url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("method","GET");
        context.sendBroadcast(i);
	}
	
	/**
	 * Uses the same "?" or "&" joining as loadContributions, but under "topics/".
	 */
	public void loadTopik(String function,int dintPage) {
		// Used to get list of topic
		String url = mStrDomain+"topics/"+ function + ((function.contains("?")? "&page=" + dintPage + "&limit=10" : "?page=" + dintPage + "&limit=10"));
		Utils.writeLog(TAG, "Load List Topik : "+url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", dintPage);
        i.putExtra("mode", function);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
		
	}
	
	/**
	 * Always requests "topics/menu". function and dintPage do not change the URL and are only
	 * forwarded as extras.
	 */
	public void loadWPTopik(String function,int dintPage) {
		String url = mStrDomain+"topics/menu";
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", dintPage);
        i.putExtra("mode", function);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
		
	}
	
	/**
	 * Topic counterpart of loadSearchContributions, with the same keyword encoding and
	 * ten-per-page paging.
	 */
	public void loadSearchTopik(String aFunction,int aPage, String aKeyword) {
		String keyword = Uri.encode(aKeyword, "UTF-8");
    	
    	String pages = "&page="+aPage+"&limit=10";
    	
		String url = mStrDomain+"search/topic?q="+keyword+pages;
		Utils.writeLog(TAG, "Load List Topik : "+url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", aPage);
        i.putExtra("mode", aFunction);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
		
	}
	
	/**
	 * Fixed path. aFunction only sets the "mode" extra.
	 */
	public void loadLatestSearchTopik(String aFunction, int aPage) {
		// used to get list of latest topics for search
		String url = mStrDomain+"topics/latest?limit=10&page="+aPage;
		Utils.writeLog(TAG, "loadLatestSearchTopik : " + url);
		url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", aPage);
        i.putExtra("mode", aFunction);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 

	}
	
    /**
     * Unpaged topic request. The page extra is pinned to 0 while mode still carries function.
     */
    public void loadTopik(String function) {
        String url = mStrDomain+"topics/"+function;
		Utils.writeLog(TAG, "Load List Topik : " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", 0);
        i.putExtra("mode", function);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
        
    }
    
    /**
     * The only builder that sends save false, while delete_db stays true.
     */
    public void loadTopikByID(String topicID) {
		// Gets a topic by its id
        String url = mStrDomain+"topics/"+topicID;
		Utils.writeLog(TAG, "Load Topik : " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("save", false);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");
        context.sendBroadcast(i); 
    }
    
    /**
     * Appends detikid directly to "users/" with no encoding, so it must be path-safe.
     */
    public void loadPoint(String detikid) {
		// Gets specific user from API
        String url = mStrDomain+"users/"+detikid;
		Utils.writeLog(TAG, "Load Point : " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
        
    }
    
    public void loadActivities(String function,int dintPage){
		// Gets list of user activities
    	Utils.writeLog(TAG, "loadActivities");
    	String url = mStrDomain + "activities/" + function + ((function.contains("?")? "&page=" + dintPage + "&limit=10" : "?page=" + dintPage + "&limit=10"));
        Utils.writeLog(TAG, "Load Activities : " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("page", dintPage);
        i.putExtra("mode", function);
        i.putExtra("save", true);
        i.putExtra("delete_db", true);
        i.putExtra("method","GET");
        context.sendBroadcast(i); 
    }
    
    
    /**
     * Asks for limit=0, joined with "&" when function already has a query.
     */
    public void loadNotifications(String function){

    	String url = mStrDomain+"notifications/"+function+ ((function.contains("?")? "&limit=0"  :"?limit=0"));
		Utils.writeLog(TAG, "Load Notification : " + url);
        url = addedAPIKeyUrl(url);
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",url);
        i.putExtra("method","GET");

        context.sendBroadcast(i); 
    }
	
    /**
     * Sends aUrl exactly as given. No API key is appended and no paging or mode extras are set, so
     * the caller must supply a complete URL.
     */
    public void getResultByte(String aUrl){
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url",aUrl);
        i.putExtra("method","GET");
        
        context.sendBroadcast(i); 
    }
    
    
    /**
     * POST with a form-encoded body. Here the API key goes in the body rather than the URL. Values
     * are inserted as given, so they must not contain raw "&" or "=".
     */
    public void postReport(String contributionId, String reporterId, String reportType){
		// Reports a contribution
    	String URL = mStrDomain+"reportAbuses";
		String content = "contributionId="+contributionId+
 						"&reporterId="+reporterId+
 						"&reportType="+reportType+
		 				"&apiKey=YOUR_API_KEY";
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url", URL);
        i.putExtra("method", "POST");
        i.putExtra("content", content);
        
        context.sendBroadcast(i); 
    }
    
    public void postPushRegistration(String aRegistrationId){
		// Used when devices registers to receive push notification
		String URL = System.getProperty("pasangmata.push", "http://push.citizenapp.example/") + "push/register";
    	String content = "app=pasangmata&device_id="+aRegistrationId+"&platform=android";
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url", URL);
        i.putExtra("method", "POST");
        i.putExtra("content", content);
        
        context.sendBroadcast(i); 
    }

    /**
     * Same body as postPushRegistration, differing only in the "push/unregister" path.
     */
    public void postPushUnregister(String aRegistrationId){

		String URL = System.getProperty("pasangmata.push", "http://push.citizenapp.example/") + "push/unregister";
    	String content = "app=pasangmata&device_id="+aRegistrationId+"&platform=android";
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url", URL);
        i.putExtra("method", "POST");
        i.putExtra("content", content);
        
        context.sendBroadcast(i); 
        
    }
    
    public void postOpenNotification(String aNotificationId){

		// Identifies the opened notification in the body's id field, not in the URL.
		String URL = System.getProperty("pasangmata.push", "http://push.citizenapp.example/") + "push/app_open";
    	String content = "app=pasangmata&platform=android&id="+aNotificationId;
        Intent i = new Intent(context, URLConnectionReceiver.class);
        i.putExtra("callerId", callerId);
        i.putExtra("actionId", actionId);
        i.putExtra("url", URL);
        i.putExtra("method", "POST");
        i.putExtra("content", content);
        
        context.sendBroadcast(i); 
        // Logged after the broadcast is queued, not after the request completes.
        Utils.writeLog(TAG, "___Loader postOpenNotification");
        
    }
    
    /**
     * Static, so it works without an instance. It returns the URL for the caller to load instead
     * of broadcasting. accessToken is appended last and unencoded.
     */
    public static String getCommentURL(String contributionId, String topicId, String accessToken) {
        String params = "contributionId=" + contributionId + "&topicId=" + topicId + "&appId=YOUR_APP_ID"
                 + "&appSecret=YOUR_APP_SECRET" + "&apiKey=YOUR_API_KEY" + "&accessToken="
                 + accessToken;
         return mStrDomain+"comment?" + params;

     }
    
    /**
     * Picks the separator from whether a query already exists. For example, "users/42" gets
     * "?apiKey=" and the key, while "search/topic?q=x&page=1&limit=10" gets "&apiKey=".
     */
    private String addedAPIKeyUrl(String url){
        return url.contains("?") ? url+"&apiKey=YOUR_API_KEY" : url+"?apiKey=YOUR_API_KEY";
    }
    
}
