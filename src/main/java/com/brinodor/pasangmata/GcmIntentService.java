/*
 * Handles incoming GCM pushes on the IntentService worker thread and turns contribution and topic
 * messages into notifications that open DetailKontribusi or DetailTopik. Each regular message is
 * held for about 25 seconds. The "jenis" and "url" extras then pick the target screen. The push
 * ID, the URL and a per-notification number travel in the notification's intent, so the opened
 * screen can report and cancel it.
 */
package com.brinodor.pasangmata;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService
    extends IntentService
{    
	public final static String   TAG                                    = "GCM Demo";
	private NotificationManager  mNotificationManager;
	NotificationCompat.Builder   builder;
	
    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Utils.writeLog(TAG, "___onHandleIntent");
    	
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty())
        {
            // Only regular messages produce a notification
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                // Five 5-second sleeps delay each regular message by about 25 seconds before its
                // notification. An interrupt only cuts one sleep short.
                for (int i=0; i<5; i++)
                {
                	Utils.writeLog(TAG, "Working... " + (i+1)+"/5 @ " + SystemClock.elapsedRealtime());
                	try
                	{
                		Thread.sleep(5000);
                	}
                	catch (InterruptedException e)
                	{}
                }
                
                sendNotification(intent);
            }
        }
        // Runs on every path, including empty extras and other message types, so the wakeful start
        // made through GcmBroadcastReceiver is always completed.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
        
    private void sendNotification(Intent aIntent)
    {
    	Utils.writeLog(TAG, "___Response : " + aIntent.getExtras().toString());
    	this.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	String content = aIntent.getStringExtra("content");
    	String url 	   = aIntent.getStringExtra("url");
    	String id 	   = aIntent.getStringExtra("id");
    	String jenis   = aIntent.getStringExtra("jenis");
    	
    	// Current time truncated to int. It serves as the notification ID, the PendingIntent
    	// request code and the "id" extra. Distinct request codes stop one notification's extras
    	// from replacing another's, because with flags 0 a matching PendingIntent would be reused.
    	int myNum = (int) System.currentTimeMillis();
    	// Only "Kontribusi" with a "/contribution/" URL and "Topik" with a "/topic/" URL produce a
    	// notification. Any other message, also one without "jenis" or "url", is dropped without one.
    	if ("Kontribusi".equals(jenis))
    	{
    		if (url != null && url.contains("/contribution/"))
    		{    			
    			Intent mIntent  = new Intent(this, DetailKontribusi.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("push_notification_id", id);
    			bundle.putString("url", url);
    			// Same extras layout as the topic branch: push ID, URL and the notification
    			// number.
    			bundle.putInt("id", myNum);
    	        mIntent.putExtras(bundle);
    	        
    	        Utils.writeLog(TAG, "___PUSH ID : " + id);
    	        Utils.writeLog(TAG, "___URL ID : " + url);
    	        Utils.writeLog(TAG, "___TIMESTAMP : " + myNum);
    			
    			PendingIntent contentIntent = PendingIntent.getActivity(this, myNum, mIntent, 0);
    			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    													.setSmallIcon(R.drawable.left_icon)
    													.setContentTitle(getString(R.string.kontribusi_terbaru))
    													.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
    													.setContentText(content);
    			mBuilder.setContentIntent(contentIntent);
    	        
    	        this.mNotificationManager.notify(myNum, mBuilder.build());
    		}
    	}
    	else if ("Topik".equals(jenis))
    	{
    		if (url != null && url.contains("/topic/"))
    		{    			
    			Intent mIntent  = new Intent(this, DetailTopik.class);
    	        Bundle bundle = new Bundle();
    	        bundle.putString("push_notification_id", id);
    	        bundle.putString("url", url);
    	        // DetailTopik reads this number back and cancels the notification the user tapped.
    	        bundle.putInt("id", myNum);
    	        mIntent.putExtras(bundle);
    			
    			PendingIntent contentIntent = PendingIntent.getActivity(this, myNum, mIntent, 0);
    			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    													.setSmallIcon(R.drawable.left_icon)
    													.setContentTitle(getString(R.string.topik_terhangat))
    													.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
    													.setContentText(content);
    			mBuilder.setContentIntent(contentIntent);
    	        
    	        this.mNotificationManager.notify(myNum, mBuilder.build());    				
    		}    		
    	}
    }
}
