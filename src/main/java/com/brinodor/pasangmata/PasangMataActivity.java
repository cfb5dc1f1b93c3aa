/*
 * Provides a base activity that sets up a custom action bar, places a bottom navigation menu over
 * the content view, and runs the flows for adding a contribution or opening the nearby list. Menu
 * taps go through navButtonClickListener. The add and nearby paths first check a runtime
 * permission; when it is missing, they resume from onRequestPermissionsResult. Choosing photo or
 * video launches a camera or gallery activity whose request code is one of the ACTION_ constants,
 * and onActivityResult turns the result into a SendKontribusi launch. onCreate must run before
 * addRootViewMenu, and addRootViewMenu before the focus and visibility methods, because those use
 * the inflater, buttons and menu view set there.
 */
package com.brinodor.pasangmata;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinodor.pasangmata.fragments.KontribusiAjaFragment;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.fragments.TopikWP;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class PasangMataActivity extends ActionBarActivity {
	protected SharedPreferences mPref;
	protected SharedPreferences.Editor mEditor;
	protected ActionBar				 mActionBar;
	protected LayoutInflater      	 mInflater;
	/**
	 * Each constant serves twice: as the request code given to startActivityForResult and as the
	 * ACTION_TYPE extra sent to SendKontribusi. ACTION_TEXT is only used as the extra, since the
	 * text path starts SendKontribusi directly and waits for no result.
	 */
	public static final int 		 ACTION_TAKE_PICTURE 		 = 0;		
	public static final int 		 ACTION_SELECT_PICTURE 	    	= 1;
	public static final int 		 ACTION_TAKE_VIDEO 		    	= 2;	
	public static final int 		 ACTION_SELECT_VIDEO 		    = 3;
	public static final int 		 ACTION_TEXT 		    	    = 4;    
	
	/**
	 * Labels for the camera/gallery chooser, built on first use and shared by getPicture and
	 * getVideo. Index 0 is camera and 1 is gallery, matching the switch cases in both chooser
	 * listeners.
	 */
	private String[] mCameraOrGallery;
	/**
	 * Topic passed to buttonAddHandlerWithPermission, kept so that onRequestPermissionsResult can
	 * open the add dialog with the same topic once storage access is granted.
	 */
	private String   mTopikId;
	/**
	 * Topic copied in buttonAddHandler and forwarded as topik_selected to SendKontribusi, both for
	 * text and for media results that arrive later in onActivityResult.
	 */
	private String	 mTopikSelectedOnAddContribution;
	protected View mLayout;
	protected ImageButton mBtnWP;
	protected ImageButton mBtnTopic;
	protected ImageButton mBtnAdd;
	protected ImageButton mBtnCont;
	protected ImageButton mBtnNearby;
	protected ImageView mPasangMataImage;
	protected TextView mPasangMataTitle;
	/**
	 * Permission request codes, distinct from the ACTION_ codes, so onRequestPermissionsResult can
	 * tell the storage request from the location request.
	 */
	private final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS = 123;
	private final int REQUEST_CODE_LOCATION_PERMISSIONS = 125;
	private static final String TAG = "PasangMataActivity";
	/**
	 * Absolute path of the file the camera was told to write to. It is set before the capture
	 * starts, and onActivityResult reads it for ACTION_TAKE_PICTURE instead of looking at the
	 * result intent.
	 */
	private String imgPath;
	/**
	 * Holds the user info dialog most recently built by showUserInfo; the ivClose case of
	 * navButtonClickListener dismisses whatever this holds.
	 */
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActionBar = getSupportActionBar();
		// DISPLAY_SHOW_CUSTOM must be on for the action bar to draw the title_bar view set as the
		// custom view below.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		
		mActionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.actionbar_bg)));
	    
		/*Home button*/
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		
		//dan ini tittle bar nya
		View v = mInflater.inflate(R.layout.title_bar, null);
		
		// The logo image and the text title both live in the custom view; each btn*ReqFocus method
		// shows one of them and hides the other for the chosen section.
		mPasangMataImage = (ImageView) v.findViewById(R.id.title_bar);
        mPasangMataTitle = (TextView) v.findViewById(R.id.action_bar_title);
               
        mActionBar.setCustomView(v);
		mPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	/*====================================== Menu ===================================*/
	protected void addRootViewMenu(){
		// Looks in the activity's content frame for a menu that was already added, so repeated
		// calls add it only once; the button fields are assigned only on the call that inflates
		// it.
		ViewGroup g = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		mLayout = g.findViewById(R.id.menu_layout);
		if(mLayout == null){
			mLayout = mInflater.inflate(R.layout.main_menu, null);
			mBtnWP = (ImageButton)mLayout.findViewById(R.id.btnWP);
			mBtnTopic = (ImageButton)mLayout.findViewById(R.id.btnTopic);
			mBtnAdd = (ImageButton)mLayout.findViewById(R.id.btnAdd);
			mBtnCont = (ImageButton)mLayout.findViewById(R.id.btnCont);
			mBtnNearby = (ImageButton)mLayout.findViewById(R.id.btnNearby);
			
			// Only the add button gets the listener here; navButtonClickListener also has cases
			// for the other buttons and for ivClose, which take effect wherever it is set as their
			// listener.
			mBtnAdd.setOnClickListener(navButtonClickListener);
			g.addView(mLayout);
			
			// Replaces the default params the parentless view got from addView, stretching the
			// menu to full width and pinning it to the bottom of the content frame.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			mLayout.setLayoutParams(params);
		}
	}
	protected View.OnClickListener navButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the tapped view's id, so one listener instance serves the menu buttons
            // and the user dialog's close icon; ids with no case do nothing.
            int id = v.getId();
            switch (id) {
            case R.id.btnAdd:
            	// An empty topic is passed, so a contribution started from the menu carries an
            	// empty topik_selected.
            	buttonAddHandlerWithPermission("");
                break;
            case R.id.btnWP:
				buttonWPHandler();
				break;
			case R.id.btnCont:
				buttonKontribusiHandler();
				break;
			case R.id.btnTopic:
				buttonTopikHandler();
				break;
			case R.id.btnNearby:
				buttonNearbyHandlerWithLocationPermission();
				break;	
			case R.id.ivClose:
				dialog.dismiss();
				break;
            }
        }
    };
	
	
	/*Change Focus*/
	protected void btnWPReqFocus(){
		// Makes the WP button the focusable, focused one so it marks the current section, records
		// the choice through Splash.setSelectedMainMenu and shows the logo in place of a text
		// title.
		Utils.writeLog(TAG, "btnWPReqFocus");
		mBtnWP.setFocusable(true);
	    mBtnWP.setFocusableInTouchMode(true);
	    mBtnWP.requestFocus();
		
	    mBtnCont.setFocusable(false);
	    mBtnCont.setFocusableInTouchMode(false);
	    mBtnCont.clearFocus();
	    
	    mBtnTopic.setFocusable(false);
	    mBtnTopic.setFocusableInTouchMode(false);
	    mBtnTopic.clearFocus();
	    
	    mBtnNearby.setFocusable(false);
	    mBtnNearby.setFocusableInTouchMode(false);
	    mBtnNearby.requestFocus();
	    
		Splash.setSelectedMainMenu("menu_wp");
		mPasangMataImage.setVisibility(View.VISIBLE);
        mPasangMataTitle.setVisibility(View.GONE);
        mPasangMataTitle.setText("");
		
		
	}
	/**
	 * Same focus pattern as btnWPReqFocus for the contribution section, but hides the logo and
	 * shows the kontribusi title string.
	 */
	protected void btnKonReqFocus(){
		Utils.writeLog(TAG, "btnKonReqFocus");
		mBtnCont.setFocusable(true);
	    mBtnCont.setFocusableInTouchMode(true);
	    mBtnCont.requestFocus();
		
	    mBtnWP.setFocusable(false);
	    mBtnWP.setFocusableInTouchMode(false);
	    mBtnWP.clearFocus();
	    
	    mBtnTopic.setFocusable(false);
	    mBtnTopic.setFocusableInTouchMode(false);
	    mBtnTopic.clearFocus();
	    
	    mBtnNearby.setFocusable(false);
	    mBtnNearby.setFocusableInTouchMode(false);
	    mBtnNearby.requestFocus();
	    
		Splash.setSelectedMainMenu("menu_kontribusi");
		mPasangMataImage.setVisibility(View.GONE);
        mPasangMataTitle.setVisibility(View.VISIBLE);
        mPasangMataTitle.setText(R.string.kontribusi);
		
	}
	/**
	 * Same focus pattern for the topic button; records menu_topik and shows the topik title.
	 */
	protected void btnTopikReqFocus(){
		Utils.writeLog(TAG, "btnTopikReqFocus");
		mBtnTopic.setFocusable(true);
	    mBtnTopic.setFocusableInTouchMode(true);
	    mBtnTopic.requestFocus();
		
	    mBtnWP.setFocusable(false);
	    mBtnWP.setFocusableInTouchMode(false);
	    mBtnWP.clearFocus();
	    
	    mBtnCont.setFocusable(false);
	    mBtnCont.setFocusableInTouchMode(false);
	    mBtnCont.clearFocus();
	    
	    mBtnNearby.setFocusable(false);
	    mBtnNearby.setFocusableInTouchMode(false);
	    mBtnNearby.requestFocus();
	    
		Splash.setSelectedMainMenu("menu_topik");
		mPasangMataImage.setVisibility(View.GONE);
        mPasangMataTitle.setVisibility(View.VISIBLE);
        mPasangMataTitle.setText(R.string.topik);
	}
	
	/**
	 * Gives focus to the nearby button and clears it from the other three; the menu key and title
	 * it sets are the topic ones.
	 */
	protected void btnNearbyReqFocus(){
		Utils.writeLog(TAG, "btnNearbyReqFocus");
		mBtnNearby.setFocusable(true);
	    mBtnNearby.setFocusableInTouchMode(true);
	    mBtnNearby.requestFocus();
		
	    mBtnWP.setFocusable(false);
	    mBtnWP.setFocusableInTouchMode(false);
	    mBtnWP.clearFocus();
	    
	    mBtnCont.setFocusable(false);
	    mBtnCont.setFocusableInTouchMode(false);
	    mBtnCont.clearFocus();
	    
	    mBtnTopic.setFocusable(false);
	    mBtnTopic.setFocusableInTouchMode(false);
	    mBtnTopic.clearFocus();
	    
	    
		Splash.setSelectedMainMenu("menu_topik");
		mPasangMataImage.setVisibility(View.GONE);
        mPasangMataTitle.setVisibility(View.VISIBLE);
        mPasangMataTitle.setText(R.string.topik);
	}
	
	
	
	/*Button WP*/
	private void buttonWPHandler(){
		Utils.writeLog(TAG, "buttonWPHandler");
		Intent intent = new Intent(this, Home.class);
		// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing Home in the task. The
		// id extra carries the simple class name of a fragment class, here KontribusiWP.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", KontribusiWP.class.getSimpleName());
		startActivity(intent);		
	}
	private void buttonKontribusiHandler(){
		Utils.writeLog(TAG, "buttonKontribusiHandler");
		// Same launch as buttonWPHandler, with the KontribusiAjaFragment name as the id extra.
		Intent intent = new Intent(this, Home.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", KontribusiAjaFragment.class.getSimpleName());
		startActivity(intent);		
	}
	private void buttonTopikHandler(){
		Utils.writeLog(TAG, "buttonTopikHandler");
		// Same launch again, with the TopikWP name as the id extra.
		Intent intent = new Intent(this, Home.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", TopikWP.class.getSimpleName());
		startActivity(intent);
				
	}
	private void buttonNearbyHandler(){
		// Menu entry object handed to NearbyList under DrawerMenu.KEY. This method is reached only
		// after fine location access is confirmed or granted.
		DrawerMenu drawMenu = new DrawerMenu(R.drawable.ic_my_location_white_36dp, "DI SEKITAR ANDA", "nearby", "Views/DiSekitarAnda", true);
		Utils.writeLog(TAG, "buttonNearbyHandlerWithLocationPermission");
		Intent i = new Intent(PasangMataActivity.this, NearbyList.class);
		i.putExtra(DrawerMenu.KEY, drawMenu);
		startActivity(i);	
	}

	public void buttonNearbyHandlerWithLocationPermission(){
		String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
		// When the permission is already granted, the list opens at once; otherwise a request is
		// made and the list opens later from onRequestPermissionsResult.
		int hasLocationPermission = ContextCompat.checkSelfPermission(this, locationPermission);
		if(hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
			// The rationale toast appears only when the system reports that the user denied
			// earlier without blocking further prompts; the request itself follows in both cases.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission)) {
				Utils.showToast(this, getString(R.string.location_permission_description));
			}
			ActivityCompat.requestPermissions(this, new String[]{locationPermission}, REQUEST_CODE_LOCATION_PERMISSIONS);
		}else{
			buttonNearbyHandler();
		}

	}
	/*Button Add*/
	private void buttonAddHandler(final String aTopik){
		Utils.writeLog(TAG, "buttonAddHandlerWithPermission");
		mTopikSelectedOnAddContribution = aTopik;
		final AlertDialog.Builder builder = new AlertDialog.Builder(PasangMataActivity.this);
		final View dialogLayout = mInflater.inflate(R.layout.dialog_send_contribution_type, null);
		builder.setView(dialogLayout);
		// The dialog is created before the option listeners so each option can dismiss it right
		// after starting its own flow.
		final AlertDialog alertDialog=builder.create();
		
		View fotoView = dialogLayout.findViewById(R.id.foto_layout);
		fotoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View aV) {
				getPicture();
				alertDialog.dismiss();
			}
		});
		
		View videoView = dialogLayout.findViewById(R.id.video_layout);
		videoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View aV) {
				getVideo();
				alertDialog.dismiss();
			}
		});
		
		View textView = dialogLayout.findViewById(R.id.text_layout);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View aV) {
				getText();
				alertDialog.dismiss();
			}
		});
		
		alertDialog.show();
	}
	
	
	
	
	public void buttonAddHandlerWithPermission(String aTopik) {
		// The check covers the whole add dialog, the text option included; the camera option later
		// writes its file under external storage.
		mTopikId = aTopik;
		String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasStoragePermission = ContextCompat.checkSelfPermission(this, storagePermission);
		if(hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
				Utils.showToast(this, getString(R.string.external_storage_permission_description));
			}
			ActivityCompat.requestPermissions(this, new String[]{storagePermission}, REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS);
		}else{
			// Already granted: the dialog opens directly with the stored topic.
			buttonAddHandler(mTopikId);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode){
			case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS:
				// Only the first entry of grantResults is read, since each request made here asks
				// for a single permission.
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					buttonAddHandler(mTopikId);
				}else{
					// After a denial, a true rationale flag means the user can still be prompted,
					// so only a toast is shown. A false flag after a denial means further requests
					// will not prompt, so a dialog offers the app's page in system settings
					// instead.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
						Utils.showToast(this, getString(R.string.external_storage_permission_description));
					}else{
						AlertDialog dialog = new AlertDialog.Builder(this)
								.setMessage(getString(R.string.setting_external_storage_permission))
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										Intent intent = new Intent();
										intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										// A package URI built from this app's package name points
										// the details-settings action at this app.
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								})
								.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										Utils.showToast(PasangMataActivity.this, getString(R.string.denied_external_storage_permission));
									}
								}).create();
						dialog.show();
					}
				}
				break;
			case REQUEST_CODE_LOCATION_PERMISSIONS:
				// The location result takes the same steps as the storage one, opening the nearby
				// list on grant and using the location strings on denial.
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					buttonNearbyHandler();
				}else{
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
						Utils.showToast(this, getString(R.string.location_permission_description));
					}else{
						AlertDialog dialog = new AlertDialog.Builder(this)
								.setMessage(getString(R.string.setting_location_permission))
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										Intent intent = new Intent();
										intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									}
								})
								.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										Utils.showToast(PasangMataActivity.this, getString(R.string.denied_location_permission));
									}
								}).create();
						dialog.show();
					}
				}
				break;
			default:
				// Request codes not issued by this class are passed on to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/*Button Add: Send Picture*/
	 
    private void getPicture(){
        Utils.writeLog(TAG, "getPicture");
        if (mCameraOrGallery == null) {
            mCameraOrGallery = new String[]{getString(R.string.kamera), getString(R.string.galery)};
        }
        AlertDialog.Builder builder =
          new AlertDialog.Builder(PasangMataActivity.this);
           ArrayAdapter<String> adapter =
                  new ArrayAdapter<String>(PasangMataActivity.this,
                  android.R.layout.simple_list_item_1, mCameraOrGallery);

         builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       switch (which) {
                       case 0:
    					   // The camera target folder is a hidden .PasangMata directory at the
    					   // external storage root, created on first use.
    					   File photo=new File(Environment.getExternalStorageDirectory()+File.separator+".PasangMata");
	   	            	   if(!photo.exists())
	   	            	   {
	   	            		   photo.mkdir();
	   	            	   }
   	            		   
   		            	   // Each shot gets a name of the form PM_ plus a random string plus .jpg.
   		            	   // The absolute path is saved before launching the camera.
   		            	   photo=new File(photo,"PM_"+Utils.getRandomStr()+".jpg");
   		            	   imgPath=photo.getAbsolutePath();
   		            	  Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write the image to this file URI, and
                        // ACTION_TAKE_PICTURE routes the result back to onActivityResult.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                               Uri.fromFile(photo));
                        startActivityForResult(intent, ACTION_TAKE_PICTURE);
                        break;
                       case 1:
   	            		// A gallery pick returns a content URI in the result data, which
   	            		// onActivityResult resolves to a file path.
   	            		Intent intent1 = new Intent(Intent.ACTION_PICK,
	                               MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                           startActivityForResult(intent1, ACTION_SELECT_PICTURE);
                      break;
                       }
                  }
            });

          builder.show();
    }
    /*Button Add: Send Video*/
    private void getVideo(){
        Utils.writeLog(TAG, "getVideo");
        if (mCameraOrGallery == null) {
            mCameraOrGallery = new String[]{getString(R.string.kamera), getString(R.string.galery)};
        }
        AlertDialog.Builder builder =
          new AlertDialog.Builder(PasangMataActivity.this);
           ArrayAdapter<String> adapter =
                  new ArrayAdapter<String>(PasangMataActivity.this,
                  android.R.layout.simple_list_item_1, mCameraOrGallery);

         builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       switch (which) {
                       case 0:
                        // Video capture gets no output file, so the recording's URI comes back in
                        // the result data.
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);       

                        startActivityForResult(intent, ACTION_TAKE_VIDEO);
                        break;
                       case 1:
   	            		Intent intent1 = new Intent(Intent.ACTION_PICK,
	                               MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

                           startActivityForResult(intent1, ACTION_SELECT_VIDEO);
                    break;
                       }
                  }
            });

          builder.show();
    }
    /*Button Add: Send Text*/
    private void getText(){
    	
    	Utils.writeLog(TAG, "getText");
    	Intent intent = new Intent(PasangMataActivity.this, SendKontribusi.class);
    	// Text needs no media, so SendKontribusi is opened at once with ACTION_TEXT and the topic
    	// chosen when the add dialog opened.
    	intent.putExtra("ACTION_TYPE", ACTION_TEXT);
    	intent.putExtra("topik_selected", mTopikSelectedOnAddContribution);
        startActivity(intent);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any OK result opens SendKontribusi with the request code as ACTION_TYPE; canceled or
    	// failed results go to the superclass instead.
    	if (resultCode == Activity.RESULT_OK) {
    		Intent sendKontribusi = new Intent(PasangMataActivity.this, SendKontribusi.class);
    		sendKontribusi.putExtra("ACTION_TYPE", requestCode);
    		sendKontribusi.putExtra("topik_selected", mTopikSelectedOnAddContribution);
    		switch(requestCode) { 
	    		case ACTION_TAKE_PICTURE: 
	    			
	    			// The camera photo is taken from the path stored in getPicture, not from the
	    			// result intent.
	    			sendKontribusi.putExtra("data", imgPath);
	    		    break;
	    		    
	    		case ACTION_SELECT_PICTURE:
	    			// The returned URI is resolved through its _data column to a file path. For
	    			// example, a gallery photo arrives with request code 1, so SendKontribusi gets
	    			// ACTION_TYPE 1 and that path under data.
	    			String picturePath = Utils.getRealPathFromURI(this, data.getData(), "_data");
	    			sendKontribusi.putExtra("data", picturePath);
				    break;
	                		           
	    		case ACTION_TAKE_VIDEO: 
	    			// A recorded video is resolved the same way, from the URI the camera returned.
	    			String videoPath = Utils.getRealPathFromURI(this, data.getData(), "_data");
	    			sendKontribusi.putExtra("data", videoPath);
	    		    break;
	            		           
	    		case ACTION_SELECT_VIDEO: 
	    			String videoPath2 = Utils.getRealPathFromURI(this, data.getData(), "_data");
	    			sendKontribusi.putExtra("data", videoPath2);
	    		    break;
    		}
    		startActivity(sendKontribusi);
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate behaves like the back button.
                onBackPressed();
                handled=true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

	
	/*====================================== Dialog User Information =================================*/
	public void showUserInfo(KontribusiItem kontribusi, String views, Context context){
		View dialogLayout = mInflater.inflate(R.layout.show_user, null);
		View ivClose = dialogLayout.findViewById(R.id.ivClose);
		ImageView ivUser = (ImageView)dialogLayout.findViewById(R.id.ivUser);
		TextView tvUser = (TextView) dialogLayout.findViewById(R.id.tvUser);
		ivClose.setOnClickListener(navButtonClickListener);
		
		// Stored in the field so the shared click listener can dismiss it from the ivClose case;
		// each call replaces the earlier reference.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogLayout);
		// 314 density-independent pixels are converted to pixels for this screen and used for both
		// sides, so the dialog is square.
		int width = Utils.convertDensityPixel(314, getResources());
		int height = width;
		dialog.getWindow().setLayout(width, height);

		// The default icon is set first. It stays when the avatar is null or empty, and
		// ImageLoader replaces it when an avatar URL is present.
		ivUser.setImageResource(R.drawable.ic_user);

		if (!(kontribusi.getCreator_avatar() == null) && !kontribusi.getCreator_avatar().equals("")) {
			ImageLoader imgLoader = ImageLoader.getInstance();
			imgLoader.displayImage(kontribusi.getCreator_avatar(), ivUser);
		}

		String creator = kontribusi.getCreator_name();
		
		// A null or empty creator name is shown as the anonymous string.
		if(creator == null || creator.equals("")){
			creator = getString(R.string.anonymous);
		}
		
		tvUser.setText(creator);
	    
		dialog.show();
		
		// for analytics purposes
		Tracker t = ((PasangMataApp)getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);

		// The views argument becomes the event category. The label uses the raw creator name, so a
		// null name is sent as Kontributor/null rather than the anonymous text.
		t.send(new HitBuilders.EventBuilder()
		    .setCategory(views)
		    .setAction("kontributor")
		    .setLabel(String.format("Kontributor/%s", kontribusi.getCreator_name()))
		    .build());
		
	}
	
	/*============================== Menu Visibilty ================================================*/
	public void setMenuVisibility(int aV) {
		// GONE collapses the menu; VISIBLE, INVISIBLE or any other value expands it. mLayout must
		// already have been set by addRootViewMenu.
		if(aV == View.GONE){
			Utils.collapse(mLayout);
		}
		else{
			Utils.expand(mLayout);
		}
	}
	
	
	/*================================== Save Kontribusi =========================== */
	public static boolean bookmarkContribution(Context aContext, KontribusiItem aItem){
		// Starts as success; only the duplicate and exception paths below change it and the
		// message the toast shows.
		boolean bookmarkSuccess = true;
		Splash.instanceDB(aContext);
		SQLiteDatabase dbMain = Splash.mRSSDB.getWritableDatabase();
		int intError = R.string.bookmark_sucess;
		if(aItem!=null){
			try {
					String[] col1={"contributionId"};
					// A bookmark is a tbl_kontribusi row with function='bookmark'. Matching on
					// that and the contributionId turns a second bookmark of the same item into a
					// duplicate, reported with exist_bookmark and a false result.
					Cursor row =  dbMain.query("tbl_kontribusi", col1, "function='bookmark' and contributionId=?", new String[]{String.valueOf(aItem.getContributionId())}, null, null, null);
					if(row.moveToFirst()){
						intError = R.string.exist_bookmark;
						bookmarkSuccess = false;
					}
					else{
						String imagePhoto = aItem.getFiles_photo();
						// The "?w=" query and everything after it are dropped, so "a.jpg?w=300" is
						// stored as "a.jpg". A null photo (a text contribution) is stored as it is.
						if(imagePhoto!=null && imagePhoto.indexOf("?w=")!=-1)
						{
							imagePhoto=imagePhoto.substring(0,imagePhoto.indexOf("?w="));
						}
						
						ContentValues value = new ContentValues();
						value.put("title", aItem.getTitle());
						value.put("contributionId", aItem.getContributionId());
			            value.put("url", aItem.getUrl());
			            value.put("type", aItem.getType());
			            value.put("creator_name", aItem.getCreator_name());
			            value.put("creator_avatar", aItem.getCreator_avatar());
			            value.put("content", aItem.getContent());
			            value.put("files_photo", imagePhoto);
			            value.put("topic_title", aItem.getTopic_title());
			            value.put("topicId", aItem.getTopicId());
			            value.put("publish_pd", aItem.getPublish_pd());
			            value.put("imagePreloader", aItem.getImagePreloader());		            
			            value.put("stats_comment", aItem.getStats_comment());
			            value.put("video_hls", aItem.getVideo_hls());
			            value.put("usedByDetikcom", aItem.getUsedByDetikcom());
			            value.put("status", aItem.getStatus());			            
			            // The function value marks this row as a bookmark, which both lookups
			            // filter on; page and totalPage are fixed at 1.
			            value.put("function", "bookmark");
			            value.put("page", 1);
			            value.put("totalPage", 1);
			            value.put("location", aItem.getLocation());
			            
			            value.put("chosen", aItem.getChosen());
			            
			            dbMain.insert("tbl_kontribusi", null, value);
			            
			            Log.i("PasangMataActivity", String.valueOf(aItem.getFiles_photo()));
						
					}
					row.close();
				
			} catch (Exception e) {
				// Any exception from the query or the insert reports bookmark_failed and returns
				// false.
				intError = R.string.bookmark_failed;
				bookmarkSuccess = false;
			}			
		}
		// A single toast reports the outcome, using the caller's context.
		Toast.makeText(aContext, aContext.getString(intError), -1).show();
		return bookmarkSuccess;
	}
	
	/**
	 * Returns true only when a bookmark row exists for the item's contributionId; a null item or
	 * any database exception yields false, and no toast is shown.
	 */
	public static boolean checkBookmark(Context aContext, KontribusiItem aItem){
		boolean isBookmarked = false;
		Splash.instanceDB(aContext);
		SQLiteDatabase dbMain = Splash.mRSSDB.getWritableDatabase();
		if(aItem!=null){
			try {
					String[] col1={"contributionId"};
					Cursor row =  dbMain.query("tbl_kontribusi", col1, "function='bookmark' and contributionId=?", new String[]{String.valueOf(aItem.getContributionId())}, null, null, null);
					if(row.moveToFirst()){
						isBookmarked = true;
					}
					row.close();
				
			} catch (Exception e) {
			}
		}
		
		return isBookmarked;
	}

}
