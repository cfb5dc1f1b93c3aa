/*
 * Runs the first-launch walkthrough as eight full-screen pages in a ViewPager, with dot indicators
 * and a skip control. Each page change updates the indicator and the skip control's colours, and
 * the back key steps back one page before it leaves the screen. When the screen was opened with
 * "from" set to "splash", leaving it by the skip control or the final start button opens Home on
 * the KontribusiWP tab and stores a flag in the "settings" preferences that marks the walkthrough
 * as done. Each page is a fragment that reads its index from its arguments and builds its layout
 * from that index.
 */
package com.brinodor.pasangmata;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodor.detikconnect.Login;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.widget.CustomViewPager;
import com.brinodor.pasangmata.widget.IndicatorView;
import com.brinodor.pasangmata.widget.MyTextView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WalkthroughActivity extends FragmentActivity {
	
	/**
	 * Page count shared by the adapter, the indicator and the fragments: page 0 is the intro,
	 * pages 1 to 6 are content, and page 7 holds the start button.
	 */
	private static final int MAX_ITEM = 8;
	
	protected SharedPreferences mPref;
	
	private CustomViewPager 	mPager;
	private IndicatorView 		mIndicatorView;
	private View 				mSkipLayout;
	private ImageView 			mArrow;
	private MyTextView 			btnRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.walkthrough);
        settings();
	}

	@Override
	protected void onStart() {
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		// Using new GA
		String screenName = "Views/Walkthrough";
    	Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
    	t.setScreenName(screenName);
    	t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		
	}
	
	private void settings() {
		// The same "settings" preferences file is where markWalkthroughDone clears the "start"
		// flag.
		mPref = getSharedPreferences("settings", MODE_PRIVATE);
		
		mPager = (CustomViewPager) findViewById(R.id.pager);
		btnRight = (MyTextView) findViewById(R.id.btn_right);
		
		mIndicatorView = (IndicatorView) findViewById(R.id.index_gallery);
		mArrow = (ImageView) findViewById(R.id.arrow);		
		mSkipLayout = findViewById(R.id.skip_layout);
		
		mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
		// A limit of seven keeps all eight pages alive, so swiping never rebuilds a page.
		mPager.setOffscreenPageLimit(MAX_ITEM - 1);
		
		mIndicatorView.setMaxItem(MAX_ITEM);
		mIndicatorView.setCurrent(0);
		
		mSkipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From the splash screen, skipping goes on to Home and records completion. Opened
				// from elsewhere, skipping only closes this screen.
				if(WalkthroughActivity.this.getIntent().getStringExtra("from").equals("splash")) {
					Intent intentHome = new Intent(v.getContext(), Home.class);
	    			intentHome.putExtra("id", KontribusiWP.class.getSimpleName());
					startActivity(intentHome);
					markWalkthroughDone();
				}
				
				finish();
			}
		});
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updatePages(position);
				mIndicatorView.setCurrent(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		
		// The listener fires only on changes, so the first page's styling is applied here.
		updatePages(mPager.getCurrentItem());
	}
	
	/**
	 * Sets "start" to false; commit writes synchronously, so the flag is stored before the screen
	 * finishes.
	 */
	public void markWalkthroughDone() {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putBoolean("start", false);
		edit.commit();
	}

	/**
	 * Page 0 uses white text and a white arrow, middle pages use the base colour and a red arrow,
	 * and the last page hides the skip control, because its own button ends the walkthrough.
	 */
	private void updatePages(int pos) {
		if(pos == 0) {
			mSkipLayout.setVisibility(View.VISIBLE);
			btnRight.setTextColor(getResources().getColor(R.color.white));
			mArrow.setImageResource(R.drawable.ic_chevron_right_white_36dp);
		} else if(pos == MAX_ITEM - 1) {
			mSkipLayout.setVisibility(View.GONE);
		} else {
			mSkipLayout.setVisibility(View.VISIBLE);
			btnRight.setTextColor(getResources().getColor(R.color.base));
			mArrow.setImageResource(R.drawable.ic_chevron_right_red_36dp);
		}
	}
	
    @Override
    public void onBackPressed() {
    	// Back steps to the previous page with animation; only on the first page does it close the
    	// screen.
    	int pos = mPager.getCurrentItem();
    	if(pos > 0) {
    		mPager.setCurrentItem(pos - 1, true);
    	} else {
    		finish();
    	}
    }
	
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	return ScreenSlidePageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return MAX_ITEM;
        }
        
        @Override
        public int getItemPosition(Object object) {
        	// POSITION_NONE makes the pager rebuild every page whenever the adapter's data set
        	// changes.
        	return POSITION_NONE;
        }
    }
	
	public static class ScreenSlidePageFragment extends Fragment {
		private int position;

        /**
         * The index is passed through arguments, so it is restored when the system recreates the
         * fragment.
         */
        static Fragment newInstance(int num) {
        	ScreenSlidePageFragment f = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putInt("position", num);
            f.setArguments(args);
            
            return f;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	// Without arguments the fragment falls back to the intro page.
        	position = getArguments() != null ? getArguments().getInt("position") : 0;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	View v = null;
        	
        	// The index picks the layout: 0 is the intro, 1 to 6 share one layout filled in below,
        	// and MAX_ITEM - 1 is the start page.
        	if(position == 0) {
        		v = inflater.inflate(R.layout.walkthrough_item_1, container, false);
        	} else if(position > 0 && position < MAX_ITEM - 1) {
        		v = inflater.inflate(R.layout.walkthrough_item_2, container, false);
        		
        		TextView titleText = (TextView) v.findViewById(R.id.title);
        		TextView contentText = (TextView) v.findViewById(R.id.content_text);
        		ImageView imageBottom = (ImageView) v.findViewById(R.id.bottom_image);
        		
        		// Each content page index has its own matching title, text and image resources;
        		// adding a page means adding a case here and raising MAX_ITEM.
        		switch(position) {
	        		case 1 :
	        			titleText.setText(R.string.walktrough_1_title);
	        			contentText.setText(R.string.walktrough_1_content);
	        			imageBottom.setImageResource(R.drawable.walkthrough1);
	        			break;
	        		case 2 :
	        			titleText.setText(R.string.walktrough_2_title);
	        			contentText.setText(R.string.walktrough_2_content);
	        			imageBottom.setImageResource(R.drawable.walkthrough2);
	        			break;
	        		case 3 :
	        			titleText.setText(R.string.walktrough_3_title);
	        			contentText.setText(R.string.walktrough_3_content);
	        			imageBottom.setImageResource(R.drawable.walkthrough3);
	        			break;
	        		case 4 :
	        			titleText.setText(R.string.walktrough_4_title);
	        			contentText.setText(R.string.walktrough_4_content);
	        			imageBottom.setImageResource(R.drawable.walkthrough4);
	        			break;
	        		case 5 :
	        			titleText.setText(R.string.walktrough_5_title);
	        			contentText.setText(R.string.walktrough_5_content);
	        			imageBottom.setImageResource(R.drawable.walkthrough5);
	        			break;
	        		case 6 :
	        			titleText.setText(R.string.walktrough_6_title);
	        			contentText.setText(R.string.walktrough_6_content);
	        			imageBottom.setImageResource(R.drawable.walkthrough6);
	        			break;
        		}
        	} else if(position == MAX_ITEM - 1) {
        		v = inflater.inflate(R.layout.walkthrough_item_3, container, false);
        		
        		TextView startButton = (TextView) v.findViewById(R.id.start_button);
        		startButton.setOnClickListener(new View.OnClickListener() {
 			
					@Override
					public void onClick(View v) {
						WalkthroughActivity act = (WalkthroughActivity) getActivity();
						// This follows the skip control in the activity: only a launch from the
						// splash screen opens Home and marks the walkthrough done before the
						// screen closes.
						if(act.getIntent().getStringExtra("from").equals("splash")) {
							Intent intentHome = new Intent(v.getContext(), Home.class);
			    			intentHome.putExtra("id", KontribusiWP.class.getSimpleName());
							startActivity(intentHome);
							act.markWalkthroughDone();
						}
						
						act.finish();
					}
				});
        		
        	} else {
        		v = inflater.inflate(R.layout.walkthrough_item_last, container, false);
        		Button btnDaftar = (Button) v.findViewById(R.id.btnDaftar);
        		Button btnLogin = (Button) v.findViewById(R.id.btnLogin);
        		Button btnMasukApps = (Button) v.findViewById(R.id.btnMasukApps);
        		
    			View.OnClickListener clickListener = new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					WalkthroughActivity act = (WalkthroughActivity) getActivity();
    					Intent intentHome = new Intent(v.getContext(), Home.class);
    	    			intentHome.putExtra("id", KontribusiWP.class.getSimpleName());
    	    			
    	    			if(v.getId() == R.id.btnLogin) {
    	    				Intent intent = new Intent(getActivity(), Login.class);
    						Intent[] intents = { intentHome, intent };
    						act.startActivities(intents);
    		        	} else if(v.getId() == R.id.btnDaftar) {
    			    		Intent intent = new Intent(getActivity(), AboutDetail.class);
    						intent.putExtra("url", Login.mStrConnect + "accounts/register?ui=apps");
    						Intent[] intents = { intentHome, intent };
    						act.startActivities(intents);
    		    		} else {
    		    			startActivity(intentHome);
    		    		}
    	    			
    	    			act.markWalkthroughDone();
    	    			act.finish();
    		    	}
    			};
    			
    			btnDaftar.setOnClickListener(clickListener);
    			btnLogin.setOnClickListener(clickListener);
    			btnMasukApps.setOnClickListener(clickListener);
        	}
            return v;
        }
    }
}
