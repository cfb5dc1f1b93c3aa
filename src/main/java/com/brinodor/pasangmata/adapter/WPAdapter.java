/*
 * Renders a mixed list of topic rows and contribution rows for an Android ListView.
 * getItemViewType picks type 0 for TopikItem objects and type 1 for anything else, and getView
 * inflates or recycles the matching layout through a holder kept in the row view's tag before
 * binding the item's fields. Both row kinds first reset their banner slot and may then fill it
 * with a fresh Banner, and only the list's final row shows its footer. Contribution rows get a
 * bookmark click listener that casts the adapter's context to PasangMataActivity, so the adapter
 * has to be built with that activity.
 */
package com.brinodor.pasangmata.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinodor.pasangmata.PasangMataActivity;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.items.Banner;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class WPAdapter extends ArrayAdapter<Object> {
	private static final String TAG = "WPAdapter";
	
	LayoutInflater inflater = null;
	private Context mContext = null;
	private ImageLoader mImageLoader = null;
		
	private int mTopicCount = 0;
	
	public WPAdapter(Context context, int resource, List<Object> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mImageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Items are matched by simple class name, so any class named TopikItem gets type 0. Every
	 * other class, and a position for which getItem throws IndexOutOfBoundsException, gets type 1.
	 */
	public int getItemViewType(int position) {
		int viewTypeResult = 1;
		try {
			Object object = getItem(position);
			String className = object.getClass().getSimpleName();
			if (className.equals(TopikItem.class.getSimpleName())) {
				viewTypeResult = 0;
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return viewTypeResult;
	}
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns. The ListView keeps one recycle pool
		// per type, so a convertView handed to getView always came from the same type's layout.
		return 2; //topic + contribution
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		boolean isFooter = false;
		
		// With 10 items, only position 9 is the footer row.
		if (position == getCount() - 1) {
			isFooter = true;
		}
		
		if (viewType == 0) {
			TopikItem item = (TopikItem) getItem(position);
			ViewHolderTopic holder;
			// Inflating and looking up the child views happens once per row view; later binds read
			// the cached holder from the tag. A recycled view is from the same type, so its tag is
			// a ViewHolderTopic.
			if (convertView == null) {
				holder = new ViewHolderTopic();
				
				convertView = inflater.inflate(R.layout.topik_item_small, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.topicBadge = (TextView) convertView.findViewById(R.id.badge);
				holder.footer = convertView.findViewById(R.id.footer);
				holder.frontView = convertView.findViewById(R.id.front);
				holder.item = convertView.findViewById(R.id.topic_item);
				holder.header = (TextView) convertView.findViewById(R.id.header_title);
				holder.headerDivider = convertView.findViewById(R.id.header_divider);
				
				holder.bannerView = (RelativeLayout) convertView.findViewById(R.id.banner_ads);
				holder.topicTitleLayout = convertView.findViewById(R.id.topic_title_layout);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolderTopic) convertView.getTag();
			}
			if (item != null) {
				if (holder.title != null) {
					// getTitle must not be null here; a title of "banjir" is shown as "#BANJIR".
					holder.title.setText("#" + item.getTitle().toUpperCase());
				}
				
				if (holder.footer != null) {
					if (isFooter) {
						holder.footer.setVisibility(View.VISIBLE);
					} else {
						holder.footer.setVisibility(View.GONE);
					}
				}
				if (holder.topicBadge != null) {
					holder.topicBadge.setText(item.getTopicLabel());
					// A null or empty label has already been set as the text, and the badge is
					// then hidden.
					if (item.getTopicLabel() != null && !item.getTopicLabel().equals("")) {
						holder.topicBadge.setVisibility(View.VISIBLE);
					} else {
						holder.topicBadge.setVisibility(View.GONE);
					}
				}
				
				if (holder.item != null) {
					// Padding and header are reset on every bind so a recycled row that once sat
					// at position 0 loses its top padding and header. Only position 0 gets top
					// padding and a visible header.
					int eightDp = mContext.getResources().getDimensionPixelOffset(R.dimen.eight_dp);	
					holder.item.setPadding(eightDp, 0, eightDp, 0);
					
					if (holder.header != null) {
						holder.header.setVisibility(View.GONE);
					}
					
					if (position == 0) {
						holder.item.setPadding(eightDp, eightDp, eightDp, 0);
						if (holder.header != null) {
							holder.header.setVisibility(View.VISIBLE);
						}
					}
				}
				
				if (holder.bannerView != null) {
					// Hidden and emptied first so a recycled row does not keep a banner; it is shown
					// only when the item is marked "last".
					holder.bannerView.setVisibility(View.GONE);
					holder.bannerView.removeAllViews();
					// getIsLastItem must not be null. Each bind of such a row builds and downloads
					// a new Banner.
					if (item.getIsLastItem().equals("last")) {
						Banner adsBanner = new Banner(mContext);
						adsBanner.downloadBanner("home/topbanner");
						
						holder.bannerView.setVisibility(View.VISIBLE);
						holder.bannerView.addView(adsBanner.getBanner());
					}
				}
			}
			
		} else {
			ViewHolderSmall holder;
			if (convertView == null) {
				holder = new ViewHolderSmall();
				
				convertView = inflater.inflate(R.layout.small_contribution_item, null);
				
				holder.kutip = (ImageView) convertView.findViewById(R.id.kutip);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
				holder.footer = convertView.findViewById(R.id.footer);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.popularBadge = (TextView) convertView.findViewById(R.id.popular_badge);
				
				holder.bannerView = (RelativeLayout) convertView.findViewById(R.id.banner_ads);
                holder.bookmarkButton = (ImageView) convertView.findViewById(R.id.bookmark_button);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderSmall) convertView.getTag();
			}
			
			KontribusiItem wpItem = (KontribusiItem) getItem(position);
			if (wpItem != null) {
				if (holder.title != null) {
					holder.title.setText(wpItem.getTitle());
				}
				if (holder.image != null) {
					if (wpItem.getImagePreloader() != null) {
						// The preloader bytes are decoded only to size the image view to at least
						// 96 dp before the real photo arrives, so the row height holds while
						// loading.
						Bitmap bmp = Utils.getBitmapFromByteArray(wpItem.getImagePreloader());
						int dpHeight = 96;	// dp
                        Utils.setImageViewMinHeight(mContext, bmp, holder.image, dpHeight);
					}
					
					// Type "3" rows show the kutip view instead of a photo. Other types show the
					// photo only when the URL is non-empty, and neither view otherwise.
					if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
						holder.kutip.setVisibility(View.VISIBLE);
						holder.image.setVisibility(View.GONE);
					} else {
						if (wpItem.getFiles_photo() != null 
								&& !wpItem.getFiles_photo().equalsIgnoreCase("")) {
							
							holder.kutip.setVisibility(View.GONE);
							
							String image = wpItem.getFiles_photo();
							Utils.writeLog(TAG, "___WP Image URL : " + image);
				            mImageLoader.displayImage(image, holder.image);
							holder.image.setVisibility(View.VISIBLE);
						} else {
							holder.kutip.setVisibility(View.GONE);
							holder.image.setVisibility(View.GONE);
						}
					}
				}
				
				if (holder.footer != null) {
					if (isFooter) {
						holder.footer.setVisibility(View.VISIBLE);
					} else {
						holder.footer.setVisibility(View.GONE);
					}
				}
				
				if (holder.date != null) {
					// getPublish_pd is shown as given, with no formatting.
					holder.date.setText(wpItem.getPublish_pd());
				}
				
				// getType must not be null. INVISIBLE keeps the play icon's space in the layout,
				// unlike GONE.
				if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
                    holder.ivPlay.setVisibility(View.VISIBLE);
                } else {
                    holder.ivPlay.setVisibility(View.INVISIBLE);
                }
				
				if (holder.popularBadge != null) {
					// An itemTypeUI of 0 hides the badge; any other value shows it.
					if (wpItem.getItemTypeUI() == 0) {
						holder.popularBadge.setVisibility(View.GONE);
					} else {
						// Kontribusi populer
						holder.popularBadge.setVisibility(View.VISIBLE);
					}
				}
				
				if (holder.bannerView != null) {
					holder.bannerView.setVisibility(View.GONE);
					holder.bannerView.removeAllViews();
					// Positions 0, 20, 40 and so on carry a mid-headline banner; position 41 does
					// not. The position counts every list item, topic rows included.
					if ((position % 20) == 0) {
						Banner adsBanner = new Banner(mContext);
						adsBanner.downloadBanner("home/midheadline");
						
						holder.bannerView.setVisibility(View.VISIBLE);
						holder.bannerView.addView(adsBanner.getBanner());
					}
				}

                if (holder.bookmarkButton != null) {
                    // A new listener is set on every bind so a recycled row bookmarks its current
                    // item rather than the one it showed before.
                    holder.bookmarkButton.setOnClickListener(new BookmarkClickListener(wpItem));
                }
			}
		}
		return convertView;
	}

    /**
     * Non-static so it can read the adapter's mContext.
     */
    private class BookmarkClickListener implements View.OnClickListener {
        KontribusiItem item;

        public BookmarkClickListener(KontribusiItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Throws ClassCastException if the context is not a PasangMataActivity; the activity
            // is needed only to reach the application's tracker.
            PasangMataActivity activity = (PasangMataActivity) mContext;

            PasangMataActivity.bookmarkContribution(mContext, item);

            // A contribution id of 123 titled "Banjir" gives the label "Bookmark/123/Banjir".
            String eventName = String.format("Bookmark/%s/%s", item.getContributionId(), item.getTitle());
            Tracker t = ((PasangMataApp) activity.getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Views/Home")
                    .setAction("bookmark")
                    .setLabel(eventName)
                    .build());
        }
    }
	
	/**
	 * Filled once when a topic row is inflated. A field stays null when the layout lacks its id,
	 * which is why getView checks most of them before use.
	 */
	public static class ViewHolderTopic {
		TextView title;
		TextView topicBadge;
		
		View footer;
		View frontView;
		View item;
		TextView header;
		View headerDivider;
		
		RelativeLayout bannerView;
		
		View topicTitleLayout;
	}
	
	/**
	 * Filled once when a contribution row is inflated. kutip and ivPlay are used without a null
	 * check, so the layout must contain them.
	 */
	public static class ViewHolderSmall {
		ImageView kutip;
		ImageView image;
		TextView title;
		ImageView ivPlay;
		View footer;
		TextView date;
		TextView popularBadge;
		
		RelativeLayout bannerView;

        ImageView bookmarkButton;
	}
}
