/*
 * Binds a list of contributions to recycled rows of small_contribution_item, showing title, photo
 * or kutip view, a play marker, publish date, distance from the device and a bookmark button.
 * getView caches each row's child views in a ViewHolderSmall kept as the view tag, and it rebinds
 * every field on each call because the list reuses row views for other positions. setLocation
 * stores the device position that getView passes to Utils.calculateByDistance. Rows that are
 * already bound keep their old distance until getView runs for them again. A tap on the bookmark
 * button goes through BookmarkClickListener, which needs the context to be a PasangMataActivity.
 */
package com.brinodor.pasangmata.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodor.pasangmata.PasangMataActivity;
import com.brinodor.pasangmata.PasangMataApp;
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NearbyAdapter extends ArrayAdapter<KontribusiItem> {

    /**
     * Log tag passed to Utils.writeLog.
     */
    private static final String TAG = "NearbyAdapter";

    private LayoutInflater mInflater = null;
    /**
     * Used for dimension lookups and image sizing, and cast to PasangMataActivity when a bookmark
     * is tapped.
     */
    private Context mContext = null;
    private List<KontribusiItem> mmodel;
    /**
     * Device position; it stays null until setLocation is called, and getView passes it to
     * calculateByDistance as it is.
     */
    private LatLng mlocation = null;

    /**
     * Universal Image Loader singleton shared by all rows; displayImage needs the loader to have
     * been configured with init beforehand.
     */
    private ImageLoader mImageLoader = null;

    /**
     * ArrayAdapter keeps the list and answers getItem and getCount from it; the inflater comes
     * from the context's system service.
     */
    public NearbyAdapter(Context context, int textViewResourceId, List<KontribusiItem> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mmodel = objects;

        mImageLoader = ImageLoader.getInstance();
    }

    /**
     * The location must be non-null because it is logged through toString; only rows bound after
     * this call use the new value.
     */
    public void setLocation(LatLng location) {
        mlocation = location ;
        Utils.writeLog(TAG, "device location : "+location.toString());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only the last row shows the footer view; with 10 items that is position 9.
        boolean isFooter = false;
        if(position == getCount()-1) {
            isFooter = true;
        }

        ViewHolderSmall holder = null;

        // A fresh row is inflated and its children are looked up once; a recycled row gets the
        // same holder back from its tag, which avoids repeated findViewById calls.
        if(convertView == null) {
            holder = new ViewHolderSmall();
            convertView = mInflater.inflate(R.layout.small_contribution_item, null);

            holder.kutip = (ImageView) convertView.findViewById(R.id.kutip);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.footer = convertView.findViewById(R.id.footer);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.bookmarkButton = (ImageView) convertView.findViewById(R.id.bookmark_button);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolderSmall) convertView.getTag();
        }

        // When the item is null nothing is rebound, and a recycled view keeps the content it last
        // showed.
        KontribusiItem wpItem = getItem(position);
        if (null != wpItem) {

            int fourDp = mContext.getResources().getDimensionPixelOffset(R.dimen.four_dp);
            int eightDp = mContext.getResources().getDimensionPixelOffset(R.dimen.eight_dp);
            int thirtyDp = mContext.getResources().getDimensionPixelOffset(R.dimen.thirty_dp);
            // The padding is reset on every bind so that a recycled view that used to be row 0
            // loses its tall top gap. Row 0 then overrides the top padding to three times
            // thirty_dp.
            convertView.setPadding(eightDp, eightDp, eightDp, 0);
            if (position == 0) {
                convertView.setPadding(eightDp, 3 * thirtyDp, eightDp, 0);//paddingTop 3x thirty_dp
            }

            //set title
            if (null != holder.title && null != wpItem.getTitle() && !wpItem.getTitle().equals("")) {

                holder.title.setText(wpItem.getTitle());
                holder.title.setVisibility(View.VISIBLE);
            }else {
                holder.title.setVisibility(View.GONE);
            }

            // preload image
            if(holder.image != null) {
                // The preloader bytes are decoded into a Bitmap, and Utils.setImageViewMinHeight
                // sizes the image view from that bitmap before the real photo arrives.
                if(wpItem.getImagePreloader() != null) {
                    final Bitmap bmp = Utils.getBitmapFromByteArray(wpItem.getImagePreloader());
                    Utils.setImageViewMinHeight(mContext, bmp, holder.image, 96);
                }
                // Type "3" shows the kutip view instead of the image. Other types show the photo
                // only when files_photo is non-empty, and neither view otherwise.
                if(wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
                    holder.kutip.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);
                }else if((wpItem.getFiles_photo() != null && !wpItem.getFiles_photo().equalsIgnoreCase(""))) {
                    holder.kutip.setVisibility(View.GONE);
                    String image = wpItem.getFiles_photo();
                    Utils.writeLog(TAG, "___Nearby Image URL : " + image);
                    // displayImage fetches the URL and places the result into the view; the view
                    // is made visible straight away so it holds its place while the photo loads.
                    mImageLoader.displayImage(image, holder.image);
                    holder.image.setVisibility(View.VISIBLE);
                }else {
                    holder.kutip.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                }
            }

            // The footer's visibility is set in both branches because a recycled last row would
            // otherwise leave its footer showing on another position.
            if(holder.footer != null) {
                if(isFooter) {
                    holder.footer.setVisibility(View.VISIBLE);
                }else {
                    holder.footer.setVisibility(View.GONE);
                }
            }

            //distance
            if (null != holder.distance && wpItem.getLatitude() != 0 && wpItem.getLongitude() != 0) {
                LatLng location = new LatLng(wpItem.getLatitude(), wpItem.getLongitude());
                //hitung distance dari device location ke contribution location
                String radius = String.valueOf(Utils.calculateByDistance(mlocation, location));
                holder.distance.setText(radius+"Km");
            }else if (null != holder.distance) {
                holder.distance.setText("");
            }
            holder.date.setText(wpItem.getPublish_pd());

            // type play and contribution
            if(wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
                holder.ivPlay.setVisibility(View.VISIBLE);
            }else {
                holder.ivPlay.setVisibility(View.INVISIBLE);
            }

            // bookmark
            if(null != holder.bookmarkButton) {
                // A new listener is attached on each bind so that a recycled button acts on the
                // item it now shows, not on the one it was first bound to.
                holder.bookmarkButton.setOnClickListener(new BookmarkClickListener(wpItem));
            }

        }

        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row view's tag; a field is null when the layout
     * has no view with that id.
     */
    public class ViewHolderSmall
    {
        ImageView kutip;
        ImageView image;
        TextView title;
        ImageView ivPlay;
        TextView distance;
        View footer;
        TextView date;
        ImageView bookmarkButton;
    }

    /**
     * Holds the item it was created for, so a tap bookmarks that exact contribution.
     */
    private class BookmarkClickListener implements View.OnClickListener {

        KontribusiItem item;

        public BookmarkClickListener(KontribusiItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The context has to be a PasangMataActivity, or this cast throws ClassCastException.
            // bookmarkContribution is called statically with the context and the item.
            final PasangMataActivity activity = (PasangMataActivity) mContext;
            PasangMataActivity.bookmarkContribution(mContext, item);
            // The label has the form "Bookmark/<contributionId>/<title>", for example
            // "Bookmark/42/Banjir" for id 42 and title "Banjir".
            String eventName = String.format("Bookmark/%s/%s", item.getContributionId(), item.getTitle());
            // The application has to be a PasangMataApp to supply the app tracker. The event is
            // sent with category "Views/Search" and action "bookmark".
            Tracker t = ((PasangMataApp) activity.getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Views/Search")
                    .setAction("bookmark")
                    .setLabel(eventName)
                    .build());
        }
    }



}
