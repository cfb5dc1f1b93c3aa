/*
 * Shows a fullscreen splash image sized to three quarters of the screen width, waits SPLASH_TIME,
 * then opens either the walkthrough or Home and finishes itself. It also holds process-wide static
 * state that other screens read through its getters and setters: the shared Database, the measured
 * screen sizes, the spinner selections, the popular contribution id and the selected bottom menu.
 * onCreate measures the screen and resets the spinner types. onStart creates the database and
 * posts the navigation runnable. onPause cancels that runnable and onResume reposts it.
 */
package com.brinodor.pasangmata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.utils.Database;
import com.brinodor.pasangmata.utils.Utils;

public class Splash extends Activity {
	private final static String TAG = "Splash";

	public static Database mRSSDB;
	
	/**
	 * Delay before navigating, in milliseconds.
	 */
	private static final int SPLASH_TIME = 1500;
	
	private Handler mHandler = new Handler();

	/**
	 * Screen width less 10dp converted to pixels; for example, a 1080 px screen at density 3 gives
	 * 1050.
	 */
	public static int mScreenWidth = 0;
	
	public static int mScreenHeight = 0;
	
	public static int mRealScreenWidth = 0;
	
	private static String mContributionSpinnerType = "semua";
	private static String mTopicSpinnerType = "hot";
	
	private static String mPopularKontribusiId = "";

	private static String mBottomMainMenu = "menu_wp";

	private Runnable mRunSplash;
	private SharedPreferences mPref;
	
	private boolean isFirstTime;

	private ImageView ivImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		
		ivImage = (ImageView) findViewById(R.id.ivImage);
		
		int width = Utils.getScreenWidth(this);
		int height = Utils.getScreenHeight(this);
		
		// The image is a square; a 1080 px wide screen gives an 810 x 810 image.
		int size = (int) (width * 0.75);
		ivImage.getLayoutParams().height = size;
		ivImage.getLayoutParams().width = size;
		
		mPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// A missing key counts as a first run, so the walkthrough is shown until "start" is stored
		// as false; nothing in this file writes that key.
		isFirstTime = mPref.getBoolean("start", true);
		
		mRealScreenWidth = width;
		mScreenHeight = height;
		mScreenWidth = width - Utils.convertDensityPixel(10, getResources());
		
		// Static fields outlive the activity while the process lives, so each splash restores the
		// default spinner selections.
		Splash.setContributionTypeOnSpinner("semua");
		Splash.setTopicTypeOnSpinner("hot");
	}

	@Override
	protected void onStart() {
		super.onStart();
		instanceDB(this);
		mRunSplash = new Runnable() {
			
			@Override
			public void run() {
				Intent intent;
				if (isFirstTime) {
					intent = new Intent(Splash.this, WalkthroughActivity.class);
					intent.putExtra("from", "splash");
					
				} else {
					intent = new Intent(Splash.this, Home.class);
					intent.putExtra("id", KontribusiWP.class
							.getSimpleName());

				}
				startActivity(intent);
				finish();
			}
		};
		
		mHandler.postDelayed(mRunSplash, SPLASH_TIME);
	}

	@Override
	protected void onPause() {
		// Cancels the pending navigation so it cannot start a new screen while this one is paused.
		if (Utils.assertValue(mRunSplash)) {
			mHandler.removeCallbacks(mRunSplash);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// onResume follows onStart, so the callback posted in onStart is removed and posted again
		// here. Removing it first leaves only one pending callback, and each resume restarts the
		// full 1500 ms wait.
		if (Utils.assertValue(mRunSplash)) {
			mHandler.removeCallbacks(mRunSplash);
			mHandler.postDelayed(mRunSplash, SPLASH_TIME);
		}
		super.onResume();
	}

	/**
	 * Builds the shared database only while none exists; later calls keep the first instance,
	 * which holds the first caller's context.
	 */
	public static void instanceDB(Context context) {
		if (mRSSDB == null) {
			mRSSDB = new Database(context);
		}
	}
	
	public static int getScreenWidth() {
		return mScreenWidth;
	}
	
	public static int getScreenHeight() {
		return mScreenHeight;
	}
	
	public static int getRealScreenWidth() {
		return mRealScreenWidth;
	}
	
	public static String getContributionTypeOnSpinner() {
		Utils.writeLog(TAG, "___getContributionTypeOnSpinner : " + mContributionSpinnerType);
		return mContributionSpinnerType;
	}
	
	public static void setContributionTypeOnSpinner(String aType) {
		mContributionSpinnerType = aType;
		Utils.writeLog(TAG, "___setContributionTypeOnSpinner : " + mContributionSpinnerType);
	}
	
	public static String getTopicTypeOnSpinner() {
		Utils.writeLog(TAG, "___getTopicTypeOnSpinner : " + mTopicSpinnerType);
		return mTopicSpinnerType;
	}
	
	public static void setTopicTypeOnSpinner(String aType) {
		mTopicSpinnerType = aType;
		Utils.writeLog(TAG, "___setTopicTypeOnSpinner : " + mTopicSpinnerType);
	}
	
	public static String getPopularKontribusiId() {
		return mPopularKontribusiId;
	}
	
	public static void setPopularKontribusiId(String aKontribusiId) {
		mPopularKontribusiId = aKontribusiId;
	}
	
	public static String getSelectedMainMenu() {
		return mBottomMainMenu;
	}

	public static void setSelectedMainMenu(String aMenu) {
		mBottomMainMenu = aMenu;
	}
}
