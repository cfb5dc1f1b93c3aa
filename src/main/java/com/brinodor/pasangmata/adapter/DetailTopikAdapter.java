/*
 * Backs a list that shows one topic header row followed by contribution rows, all drawn from a
 * single mixed list of objects. getItemViewType tells the two kinds apart by the item's class.
 * getView then inflates and binds either the topic layout or the contribution layout, caching
 * child views in ViewHolder or ViewHolderKon on each row's tag. Click handling is split between a
 * shared listener for the header's share and add-contribution buttons and small listener classes
 * that carry the bound item or holder. The listeners cast the adapter's Context to
 * PasangMataActivity, and the share path also casts it to DetailTopik, so the adapter is meant to
 * be built with such an activity as its context.
 */
package com.brinodor.pasangmata.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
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
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Items are held as Object because the list mixes a TopikItem with KontribusiItem entries;
 * mTopikItem is the topic kept apart from the list for the add-contribution branch of click.
 */
public class DetailTopikAdapter extends ArrayAdapter<Object> {
    
    private static final String TAG = "DetailTopikAdapter";
    
    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private ImageLoader mImageLoader  = null;
    private TopikItem mTopikItem = null;
    
    public DetailTopikAdapter(Context context, int resource, List<Object> objects, TopikItem aTopikItem) {
	super(context, resource, objects);
	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	this.mContext = context;
	mImageLoader = ImageLoader.getInstance();
	this.mTopikItem = aTopikItem;
    }
    
    /**
     * Any item whose class simple name differs from TopikItem's is treated as a contribution (type
     * 1) and cast to KontribusiItem in getView; a subclass of TopikItem has a different simple
     * name and so would also land in type 1.
     */
    @Override
    public int getItemViewType(int position) {
	Object item = getItem(position);
	if (item.getClass().getSimpleName().equals(TopikItem.class.getSimpleName())) {
	    return 0;
	} else {
	    return 1;
	}
    }
    
    /**
     * The topic header row is not selectable; only contribution rows respond to list item clicks.
     */
    @Override
    public boolean isEnabled(int aPosition) {
	Object item = getItem(aPosition);
	if (item.getClass().getSimpleName().equals(TopikItem.class.getSimpleName())) {
	    return false;
	} else {
	    return true;
	}
    }
    
    /**
     * Returning false makes the list ask isEnabled for each position instead of treating every row
     * as clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Must equal the number of distinct values getItemViewType returns (0 and 1), so the list only
     * hands back a convertView inflated from the matching layout, which the holder casts in
     * getView depend on.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object obj = getItem(position);

        int type = getItemViewType(position);

        // Type 0 is the topic header; a reused convertView here was built from topik_detail_item
        // and carries a ViewHolder tag.
        if (type == 0) {
            TopikItem topikItem = (TopikItem) obj;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.topik_detail_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.desc = (TextView) convertView.findViewById(R.id.description);
                holder.tvKon1 = (TextView) convertView.findViewById(R.id.tvKon1);
                holder.tvKon2 = (TextView) convertView.findViewById(R.id.tvKon2);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.cover = (ImageView) convertView.findViewById(R.id.image);
                holder.expand = (ImageView) convertView.findViewById(R.id.expand_indicator);
                holder.llAddKont = convertView.findViewById(R.id.llAddKontribusi);
                holder.llShare = (ImageView) convertView.findViewById(R.id.llShare);
                holder.footer = convertView.findViewById(R.id.footer);
                holder.imageAdd = (ImageView) convertView.findViewById(R.id.imageAdd);
                holder.textKontribusi = (TextView) convertView.findViewById(R.id.textKontribusi);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The title gets a leading '#' and is upper-cased, so 'banjir' shows as '#BANJIR'.
            holder.title.setText("#" + topikItem.getTitle().toUpperCase());
            holder.desc.setText(topikItem.getDescription());

            if (holder.cover != null) {
                if (topikItem.getImagePreloader() != null) {
                    Bitmap bmp = Utils.getBitmapFromByteArray(topikItem.getImagePreloader());
                    Utils.setImageViewHeight(mContext, bmp, holder.cover);
                }
            }

            String cover = topikItem.getCover();
            // A width parameter is appended only when the URL has none yet, and the screen width
            // is capped at 720: a 1080-pixel-wide screen appends '?w=720', while a 480-pixel
            // screen appends '?w=480'.
            if (cover.indexOf("?w=") == -1) {
                int screenWidth = Splash.getScreenWidth();
                if (screenWidth > 720) {
                    screenWidth = 720;
                }
                cover = cover + "?w=" + screenWidth;
                Utils.writeLog(TAG, "___Topik Image URL : " + cover);
            }

            mImageLoader.displayImage(cover, holder.cover);

            // The tag holds the expanded flag that ExpandClickListener reads and flips. It starts
            // false on a new row and is kept on a rebind, where the description keeps its lines.
            if (holder.expand != null) {
                if (holder.expand.getTag() == null) {
                    holder.expand.setTag(false);
                }
                // A new listener tied to this row's holder replaces the one from the row's
                // previous use.
                holder.expand.setOnClickListener(new ExpandClickListener(holder));
            }

            // Both counters show the same total; each is set only if the layout has that view.
            if (holder.tvKon1 != null) {
                holder.tvKon1.setText(topikItem.getContributions_total());
            }

            if (holder.tvKon2 != null) {
                holder.tvKon2.setText(topikItem.getContributions_total());
            }

            if (holder.tvDate != null) {
                holder.tvDate.setText(topikItem.getPublish_pd());
            }

            // Status "200" opens contributions: the button shows its icon and routes to click. Any
            // other status grays the button and removes the listener, so a recycled header does
            // not keep an earlier enabled state.
            if (holder.llAddKont != null) {
                if (topikItem.getStatus().equals("200")) {
                    holder.imageAdd.setVisibility(View.VISIBLE);
                    holder.textKontribusi.setText(R.string.beri_kontribusi);
                    holder.llAddKont.setBackgroundResource(R.drawable.button_selector);
                    holder.llAddKont.setOnClickListener(click);
                } else {
                    holder.imageAdd.setVisibility(View.GONE);
                    holder.textKontribusi.setText(R.string.contribution_closed);
                    holder.llAddKont.setBackgroundResource(R.color.gray);
                    holder.llAddKont.setOnClickListener(null);
                }
            }

            // The tag carries the topic so the shared click listener can read it back for sharing.
            if (holder.llShare != null) {
                holder.llShare.setTag(topikItem);
                holder.llShare.setOnClickListener(click);
            }

        } else {
            // Type 1 is a contribution row, bound from the topik_detail_item_kon layout and its
            // ViewHolderKon.
            KontribusiItem wpItem = (KontribusiItem) obj;
            ViewHolderKon holder;

            if (convertView == null) {
                holder = new ViewHolderKon();
                convertView = mInflater.inflate(R.layout.topik_detail_item_kon, null);
                holder.kutip = (ImageView) convertView.findViewById(R.id.kutip);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.img_user = (ImageView) convertView.findViewById(R.id.img_user);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
                holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
                holder.bookmark = (ImageView) convertView.findViewById(R.id.bookmark_contribution);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderKon) convertView.getTag();
            }

            if (holder.title != null) {
                holder.title.setText(wpItem.getTitle());
            }
            // Type "3" rows hide both the quote mark and the image. Rows with a photo URL show the
            // image instead; rows without one hide it, so a recycled row drops the previous photo.
            if (holder.image != null) {

                if (wpItem.getImagePreloader() != null) {
                    Bitmap bmp = Utils.getBitmapFromByteArray(wpItem.getImagePreloader());
                    Utils.setImageViewHeightMinusWidth(mContext, bmp, holder.image, 56);
                }
                if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
                    holder.kutip.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                } else if (wpItem.getFiles_photo() != null && !wpItem.getFiles_photo().equalsIgnoreCase("")) {
                    holder.kutip.setVisibility(View.GONE);

                    Utils.writeLog(TAG, "___Kontribusi Image URL : " + wpItem.getFiles_photo());

                    mImageLoader.displayImage(wpItem.getFiles_photo(), holder.image);
                    holder.image.setVisibility(View.VISIBLE);
                } else {
                    holder.kutip.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                }
            }

            // The placeholder and no listener are set first so a recycled row does not show or open
            // the previous contributor while the new one loads. The click listener is attached only
            // when an avatar URL exists.
            if (holder.img_user != null) {
                holder.img_user.setImageResource(R.drawable.ic_user);
                holder.img_user.setOnClickListener(null);
                if (wpItem.getCreator_avatar() != null && !wpItem.getCreator_avatar().equals("")) {
                    holder.img_user.setOnClickListener(new UserClickListener(wpItem));
                    mImageLoader.displayImage(wpItem.getCreator_avatar(), holder.img_user);
                }
            }

            // A null or empty creator name falls back to the anonymous string; the name stays
            // clickable either way, unlike the avatar.
            if (holder.user_name != null) {
                String creator = wpItem.getCreator_name();
                if (creator == null || creator.equals("")) {
                    creator = mContext.getString(R.string.anonymous);
                }
                holder.user_name.setText(creator);
                holder.user_name.setOnClickListener(new UserClickListener(wpItem));
            }

            if (holder.date != null) {
                holder.date.setText(wpItem.getPublish_pd());
            }

            // Text rows get the quote icon and video rows the video icon; every other type,
            // including unknown ones, gets the camera icon.
            if (holder.indicator != null) {
                if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
                    holder.indicator.setImageResource(R.drawable.icon_kutip);
                } else if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
                    holder.indicator.setImageResource(R.drawable.icon_video);
                } else {
                    holder.indicator.setImageResource(R.drawable.icon_kamera);
                }
            }

            // The play overlay is shown only for video rows and hidden otherwise, so a recycled
            // row loses it.
            if (holder.ivPlay != null) {
                if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
                    holder.ivPlay.setVisibility(View.VISIBLE);
                } else {
                    holder.ivPlay.setVisibility(View.GONE);
                }
            }

            // A new listener on each bind ties the bookmark button to the contribution now in the
            // row.
            if (holder.bookmark != null) {
                holder.bookmark.setOnClickListener(new BookmarkClickListener(wpItem));
            }

        }
        return convertView;
    }

    // Shared by the share button (tagged with the topic) and the add-contribution
    // button (no tag), which ends up in the catch branches.
    private OnClickListener click = new OnClickListener() {
	@Override
	public void onClick(View v) {
	    // When the tag is a TopikItem, the share chooser opens; if the tag is null, item.getTitle
	    // throws a NullPointerException, and a non-TopikItem tag throws a ClassCastException, both
	    // of which lead to the add-contribution branches.
	    try {
	    	
		TopikItem item = (TopikItem) v.getTag();
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Berikan kontribusi Anda dalam topik "+item.getTitle()+" " + item.getUrl() + " di @pasangmata");
		emailIntent.putExtra(Intent.EXTRA_TITLE, item.getTitle());
		mContext.startActivity(Intent.createChooser(emailIntent, "Share via"));
		
		// The analytics event is sent only after the chooser has been started, with the label
		// 'Detail_Topik/Share/<topic id>/<title>'.
		Tracker t = ((PasangMataApp)((DetailTopik)mContext).getApplication()).getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Views/Detail_Topik/").setAction("share").setLabel(String.format("Detail_Topik/Share/%s/%s", item.getTopicId(), item.getTitle())).build());

	    } catch (ClassCastException e) {
		// The status is checked again here because this branch does not look at the row; for a
		// topic whose status is not "200" the click does nothing.
		if (mTopikItem.getStatus().equals("200")) {
		    ((PasangMataActivity) mContext).buttonAddHandlerWithPermission(mTopikItem.getTitle());
		}
	    } catch (NullPointerException e) {
		if (mTopikItem.getStatus().equals("200")) {
		    ((PasangMataActivity) mContext).buttonAddHandlerWithPermission(mTopikItem.getTitle());
		}
	    }
	}
    };
    
    /**
     * Cached child views of a contribution row; any field is null when the layout lacks that id,
     * which is why getView checks each one before use.
     */
    private static class ViewHolderKon {
        ImageView kutip, image;
        TextView title, user_name, date;
        ImageView img_user, indicator, ivPlay;
        ImageView bookmark;
    }
      
    /**
     * Holds the contribution bound when the row was drawn, so a click bookmarks that item; getView
     * replaces the listener whenever the row is reused.
     */
    private class BookmarkClickListener implements OnClickListener {
        
        KontribusiItem item;
        
        public BookmarkClickListener(KontribusiItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Bookmarks first, then sends an analytics event labeled 'Bookmark/<contribution
            // id>/<title>' under the Detail_Topik category.
            PasangMataActivity activity = (PasangMataActivity) mContext;
            PasangMataActivity.bookmarkContribution(mContext, item);
            String eventName = String.format("Bookmark/%s/%s", item.getContributionId(), item.getTitle());
            Tracker t = ((PasangMataApp) activity.getApplication()).getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Views/Detail_Topik/").setAction("bookmark").setLabel(eventName).build());
        }
        
    }
    
    /**
     * Opens the creator's user info for the bound contribution, passing the Detail_Topik view
     * category.
     */
    private class UserClickListener implements OnClickListener {
        
        KontribusiItem item;
        
        public UserClickListener(KontribusiItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            ((PasangMataActivity) mContext).showUserInfo(item, "Views/Detail_Topik/", mContext);
        }
        
    }

    /**
     * Toggles the topic description between collapsed and expanded, keeping the state as a Boolean
     * in the expand button's tag; being static, it holds only the row's ViewHolder and no adapter
     * reference.
     */
    public static class ExpandClickListener implements OnClickListener {

	ViewHolder holder;

	public ExpandClickListener(ViewHolder holder) {
	    this.holder = holder;
	}

	@Override
	public void onClick(View v) {
	    // getView sets the tag to false before attaching this listener, so the tag is a Boolean
	    // whenever a click arrives here.
	    boolean isExpand = (Boolean) v.getTag();
	    if (isExpand) {
		// Collapsed means at most 3 lines ending in an ellipsis, shown with the 'more' arrow.
		holder.desc.setMaxLines(3);
		holder.desc.setEllipsize(TextUtils.TruncateAt.END);
		holder.expand.setImageResource(R.drawable.ic_expand_more_white_36dp);
		v.setTag(false);
	    } else {
		// Expanded allows up to 500 lines with no ellipsis, shown with the 'less' arrow.
		holder.desc.setMaxLines(500);
		holder.desc.setEllipsize(null);
		holder.expand.setImageResource(R.drawable.ic_expand_less_white_36dp);
		v.setTag(true);
	    }

	    holder.desc.invalidate();
	    holder.expand.invalidate();
	}

    }
    
    

    /**
     * Cached child views of the topic header row; ExpandClickListener reads desc and expand from
     * it.
     */
    public static class ViewHolder {
	TextView title;
	TextView desc;
	TextView tvKon1;
	TextView tvKon2;
	TextView tvDate;
	ImageView cover;
	ImageView expand;
	View llAddKont;
	ImageView llShare;
	View footer;
	ImageView imageAdd;
	TextView textKontribusi;
    }

}
