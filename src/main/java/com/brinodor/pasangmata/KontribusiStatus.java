/*
 * Shows one contribution passed in through the launching intent, along with the drawer menu entry
 * it was opened from. onCreate inflates the layout, then settings() reads both parcelable extras
 * and fills the author, date, title, location, image, topic and content views. The contribution's
 * type decides which media widgets appear. The shared click listener reads the same contribution:
 * tapping the author area opens user info, and tapping the media area of a video hands its stream
 * URL to an external player. The menu entry's id picks the status message at the bottom.
 */
package com.brinodor.pasangmata;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class KontribusiStatus extends PasangMataActivity {

	/**
	 * Set once in settings() from the "data" extra; the click listener reads it later, so
	 * settings() must have run before any click arrives.
	 */
	private KontribusiItem kontribusi;
	private TextView tvUser;
	private TextView tvDate;
	private TextView tvPageTitle;
	private TextView tvTopik;
	private TextView tvContent;
	private TextView tvMessage;
	private ImageView ivUser;
	private ImageView ivImage;
	private ImageLoader imageLoader;
	private ImageView ivPlay;
	private View icon_layout;
	private View imageLayout;
	private TextView location;
	private View locationLayout;
	/**
	 * Drawer entry from the "menu" extra; only its id is read, to choose the status message.
	 */
	private DrawerMenu drawMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kontribusi_status);
		// settings() looks views up by id, so it has to follow setContentView.
		settings();
	}

	/**
	 * Dispatches on the clicked view's id. The image area gets this listener only for video
	 * contributions (see settings), so the second case runs only for videos.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.icon_layout:
				showUserInfo(kontribusi, "Views/Detail_Kontribusi/", KontribusiStatus.this);
				break;
				
			case R.id.image_layout:
				// A null stream URL makes Uri.parse throw NullPointerException, which is caught so
				// the tap simply does nothing.
				try {
					String videoURL = kontribusi.getVideo_hls();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
					// setDataAndType replaces the data set by the constructor and adds the MIME
					// type, so the system offers apps that play video.
					intent.setDataAndType(Uri.parse(videoURL), "video/mp4");
					startActivity(intent);
				} catch (NullPointerException e) { 
					//No need to do anything
				}
				break;

			default:
				break;
			}
		}
	};
	
	@SuppressLint("DefaultLocale")
	private void settings(){
		kontribusi = (KontribusiItem) getIntent().getParcelableExtra("data");
		imageLoader = ImageLoader.getInstance();
		drawMenu = (DrawerMenu) getIntent().getParcelableExtra("menu");
		
		ivUser = (ImageView) findViewById(R.id.ivUser);
		// The default icon is set first, so it stays when the avatar URL is null or empty and
		// shows while the loader fetches the avatar.
		ivUser.setImageResource(R.drawable.ic_user);
		if(kontribusi.getCreator_avatar()!=null&& !kontribusi.getCreator_avatar().equals(""))
			imageLoader.displayImage(kontribusi.getCreator_avatar(), ivUser);

		icon_layout = findViewById(R.id.icon_layout);
		icon_layout.setOnClickListener(clickListener);
		
		tvUser = (TextView) findViewById(R.id.tvUser);
		String creator = kontribusi.getCreator_name();
		if(creator==null || creator.equals("")) creator =  getString(R.string.anonymous);
		tvUser.setText(creator);
		
		tvDate = (TextView) findViewById(R.id.date);
		tvDate.setText(kontribusi.getPublish_pd());
		
		tvPageTitle = (TextView) findViewById(R.id.title);
		// A title equal to "untitled" in any letter case hides the title view.
		if(kontribusi.getTitle().equalsIgnoreCase("untitled")){
			tvPageTitle.setVisibility(View.GONE);
		}else{
			tvPageTitle.setVisibility(View.VISIBLE);
			tvPageTitle.setText(kontribusi.getTitle());
		}

		// Lokasi Kejadian
		location = (TextView) findViewById(R.id.location);
		locationLayout = findViewById(R.id.location_layout);
		if(kontribusi.getLocation() != null && !kontribusi.getLocation().equals(""))
			location.setText(kontribusi.getLocation());
		else
			locationLayout.setVisibility(View.GONE);
		
		// Feed Image
		ivImage = (ImageView) findViewById(R.id.image);
		
		// The preloader bytes are decoded only to set the image view's height from their bitmap
		// before the full photo is loaded into it.
		Bitmap bmpPreLoad = Utils.getBitmapFromByteArray(kontribusi.getImagePreloader());
		Utils.setImageViewHeight(this, bmpPreLoad, ivImage);

		imageLoader.displayImage(kontribusi.getFiles_photo(), ivImage);
		ivPlay = (ImageView) findViewById(R.id.ivPlay);
		
		imageLayout = findViewById(R.id.image_layout);
		// Type checks ignore case: video shows the area with a play icon and makes it clickable,
		// text hides the area, and any other type shows the image without the play icon.
		if(kontribusi.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)){
			imageLayout.setVisibility(View.VISIBLE);
			ivPlay.setVisibility(View.VISIBLE);
			imageLayout.setOnClickListener(clickListener);
		} else if(kontribusi.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)){
			imageLayout.setVisibility(View.GONE);
			ivPlay.setVisibility(View.GONE);
		} else {
			imageLayout.setVisibility(View.VISIBLE);
			ivPlay.setVisibility(View.GONE);
		}
			
		tvContent = (TextView) findViewById(R.id.description);
		tvContent.setText(kontribusi.getContent());		
		
		tvTopik = (TextView) findViewById(R.id.topik_title);
		// The topic is upper-cased with the default locale (hence the lint suppression) and
		// prefixed with '#', so "banjir" becomes "#BANJIR"; a null topic gives empty text.
		tvTopik.setText(kontribusi.getTopic_title()==null?"":"#"+kontribusi.getTopic_title().toUpperCase());
		
		tvMessage = (TextView)findViewById(R.id.tvMessage);
		// Stays empty for any menu id other than the three matched below.
		String message = "";
		if( drawMenu.getId().equals("moderasi")){
			message = getString(R.string.moderasi_message);
		} else if(drawMenu.getId().equals("approved")){
			message = getString(R.string.moderasi_message);
			message = "Kontribusi ini sudah diapprove";
		} else if(drawMenu.getId().equals("detikcom")){
			message = "Kontribusi ini tampil di detikcom";
		}
		tvMessage.setText(message);
	}

}
