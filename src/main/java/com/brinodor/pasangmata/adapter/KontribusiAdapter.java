/*
 * Binds a flat list of contributions to rows of one layout, with each row's child views cached in
 * a ViewHolder on its tag. Each row shows the photo or quote mark chosen by contribution type, the
 * creator's avatar and name, the topic title and date, a play overlay for video and a badge. The
 * last row also shows a footer. Tapping the topic title opens that topic's DetailTopik screen,
 * while avatar, name and bookmark clicks go through listener classes that cast the adapter's
 * Context to PasangMataActivity.
 */
package com.brinodor.pasangmata.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodor.pasangmata.DetailTopik;
import com.brinodor.pasangmata.PasangMataActivity;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.PasangMataApp.TrackerName;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.Splash;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class KontribusiAdapter extends ArrayAdapter<KontribusiItem> {
    
    private static final String TAG = "KontribusiAdapter";
    
    private LayoutInflater inflater = null;
    private Context mContext = null;
    private ImageLoader mImageLoader  = null;
    /**
     * The popular contribution id is read from Splash once, at construction; later changes there
     * do not reach this adapter.
     */
    private String mPopularId;

    public KontribusiAdapter(Context context, int resource, List<KontribusiItem> objects) {
	super(context, resource, objects);
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	this.mContext = context;
	mImageLoader = ImageLoader.getInstance();
	mPopularId = Splash.getPopularKontribusiId();
    }

    /**
     * Every row uses the same layout, so each position reports type 0.
     */
    @Override
    public int getItemViewType(int position) {
	return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	ViewHolder holder;

	boolean isFooter = false;
	// Only the last position shows the footer: with 10 items, position 9 gets it and positions 0
	// to 8 hide it, which also clears it from a view recycled from the last row.
	if (position == getCount() - 1) {
	    isFooter = true;
	}

	if (convertView == null) {
	    holder = new ViewHolder();
	    convertView = inflater.inflate(R.layout.kontribusi_item_new, null);
	    holder.kutip = (ImageView) convertView.findViewById(R.id.kutip);
	    holder.image = (ImageView) convertView.findViewById(R.id.image);
	    holder.title = (TextView) convertView.findViewById(R.id.title);
	    holder.img_user = (ImageView) convertView.findViewById(R.id.img_user);
	    holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
	    holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
	    holder.footer = convertView.findViewById(R.id.footer);
	    holder.topic_title = (TextView) convertView.findViewById(R.id.topic_title);
	    holder.date = (TextView) convertView.findViewById(R.id.date);
	    holder.topik_title_layout = convertView.findViewById(R.id.topik_title_layout);
	    holder.bookmark = (ImageView) convertView.findViewById(R.id.bookmark_contribution);
	    holder.badge = (TextView) convertView.findViewById(R.id.topik_badge);

	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}

	final KontribusiItem wpItem = getItem(position);
	// A null item skips all binding and returns the view as it is.
	if (wpItem != null) {
	    holder.title.setText(wpItem.getTitle());
	    if (wpItem.getImagePreloader() != null) {
		Bitmap bmp = Utils.getBitmapFromByteArray(wpItem.getImagePreloader());
		Utils.setImageViewHeight(mContext, bmp, holder.image);
	    }
	    // Type "3" rows show the quote mark and hide the image; other rows without a photo hide
	    // both, so a recycled row drops the previous photo or quote mark.
	    if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
		holder.kutip.setVisibility(View.VISIBLE);
		holder.image.setVisibility(View.GONE);
	    } else if (wpItem.getFiles_photo() != null && !wpItem.getFiles_photo().equalsIgnoreCase("")) {
		holder.kutip.setVisibility(View.GONE);
		
		Utils.writeLog(TAG, "___Kontribusi aja Image Kontribusi URL : " + wpItem.getFiles_photo());
		
		mImageLoader.displayImage(wpItem.getFiles_photo(), holder.image);
		holder.image.setVisibility(View.VISIBLE);
	    } else {
		holder.kutip.setVisibility(View.GONE);
		holder.image.setVisibility(View.GONE);
	    }

	    // The placeholder and listener are reset before loading so a recycled row does not show or
	    // open the previous avatar's user.
	    holder.img_user.setImageResource(R.drawable.ic_user);
	    holder.img_user.setOnClickListener(null);
	    if (wpItem.getCreator_avatar() != null && !wpItem.getCreator_avatar().equals("")) {
		holder.img_user.setOnClickListener(new UserClickListener(wpItem));
		mImageLoader.displayImage(wpItem.getCreator_avatar(), holder.img_user);
	    }

	    String creator = wpItem.getCreator_name();
	    if (creator == null || creator.equals("")) {
		creator = mContext.getString(R.string.anonymous);
	    }
	    holder.user_name.setText(creator);
	    // The name gets a user listener even when it shows the anonymous fallback; the avatar gets
	    // one only when an avatar URL exists.
	    holder.user_name.setOnClickListener(new UserClickListener(wpItem));
	    if (isFooter) {
		holder.footer.setVisibility(View.VISIBLE);
	    } else {
		holder.footer.setVisibility(View.GONE);
	    }
	    // The topic title gets a '#' prefix and is upper-cased.
	    holder.topic_title.setText("#" + wpItem.getTopic_title().toUpperCase());
	    holder.date.setText(wpItem.getPublish_pd());

	    // Opens DetailTopik with the topic id under 'data' and 'is_show_menu' set to true.
	    holder.topik_title_layout.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    Intent i = new Intent(mContext, DetailTopik.class);
		    i.putExtra("data", wpItem.getTopicId());
		    i.putExtra("is_show_menu", true);
		    mContext.startActivity(i);
		}
	    });

	    if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
		holder.ivPlay.setVisibility(View.VISIBLE);
	    } else {
		holder.ivPlay.setVisibility(View.GONE);
	    }
	    
	    holder.bookmark.setOnClickListener(new BookmarkClickListener(wpItem));
	    
	    // The badge is hidden first so a recycled row loses it. It is shown again when the UI type
	    // is 4 or the contribution id matches the popular id from Splash.
	    holder.badge.setVisibility(View.GONE);
	    if (wpItem.getItemTypeUI() == 4) {
	        holder.badge.setVisibility(View.VISIBLE);
	    } else if (mPopularId.equals(wpItem.getContributionId())) {
	        holder.badge.setVisibility(View.VISIBLE);
	    }
	}

	return convertView;
    }

    private class UserClickListener implements OnClickListener {
        
        KontribusiItem item;
        
        public UserClickListener(KontribusiItem item) {
            this.item = item;
        }

	@Override
	public void onClick(View v) {

	    // The analytics view name follows the type: photo and video get their own names, and every
	    // other type, including unknown ones, counts as text.
	    String views = "";
	    if (item.getType().equalsIgnoreCase(KontribusiItem.TYPE_FOTO)) {
		views = "Views/Kontribusi/Foto";
	    } else if (item.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
		views = "Views/Kontribusi/Video";
	    } else {
		views = "Views/Kontribusi/Text";
	    }

	    ((PasangMataActivity) mContext).showUserInfo(item, views, mContext);

	}
    }
    
    /**
     * Bookmarks the bound contribution, then logs an event labeled 'Bookmark/<contribution
     * id>/<title>' under 'Views/Kontribusi'.
     */
    private class BookmarkClickListener implements OnClickListener {
        
        KontribusiItem item;
        
        public BookmarkClickListener(KontribusiItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            
            ((PasangMataActivity) mContext).bookmarkContribution(mContext, item);
            
            String eventName = String.format("Bookmark/%s/%s", item.getContributionId(), item.getTitle());
            Tracker t = ((PasangMataApp)((PasangMataActivity) mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Views/Kontribusi").setAction("bookmark").setLabel(eventName).build());
        }
        
    }

    /**
     * Cached child views for a row, stored as the row's tag and reused when the list recycles that
     * row.
     */
    public static class ViewHolder {
	ImageView kutip, image;
	TextView title, user_name, topic_title, date;
	ImageView img_user, ivPlay;
	View footer, topik_title_layout;
	
	ImageView bookmark;
	TextView badge;
    }
}
