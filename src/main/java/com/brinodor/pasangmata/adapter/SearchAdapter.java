/*
 * Drives one search list whose rows come in three kinds: topic results (TopikItem), contribution
 * results, and a header row that is also carried in a KontribusiItem. getItemViewType sorts each
 * item into kind 0, 1 or 2, and getView branches on that kind, inflating a different layout with
 * its own holder for each. The header row draws two tabs and reports taps through
 * SearchAdapterCallbacks, which the context has to implement. Topic rows open the add-contribution
 * flow on PasangMataActivity, and contribution rows bookmark through it, so the context has to be
 * that activity as well. The list may hold only TopikItem and KontribusiItem objects, because
 * anything else is cast to KontribusiItem.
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
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Typed to Object because topic and contribution rows share one list; each branch of getView casts
 * getItem to the class its view type implies.
 */
public class SearchAdapter extends ArrayAdapter<Object> {

    private static final String TAG  = "SearchAdapter";

    private LayoutInflater mInflater = null;
    private Context mContext = null;

    private ImageLoader mImageLoader = null;

    /**
     * Receives the tab taps from the header row. It is the same object as the context, cast when
     * the adapter is built.
     */
    private SearchAdapterCallbacks mSearchAdapterCallbacks;

    public SearchAdapter(Context context, int textViewResourceId, List<Object> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        mImageLoader = ImageLoader.getInstance();

        // The context has to implement SearchAdapterCallbacks, or construction fails with
        // ClassCastException.
        mSearchAdapterCallbacks = (SearchAdapterCallbacks)context;
    }

    /**
     * The host implements these to switch between contribution and topic results. The header's
     * click handlers have already recoloured the tabs before calling them.
     */
    public interface SearchAdapterCallbacks{
        void onKontribusiTabClick();
        void onTopikTabClick();
    }
    @Override
    public int getItemViewType(int position) {
        // Kind 0 is a topic, kind 1 is a contribution whose itemTypeUI is 0, and kind 2 is any
        // other KontribusiItem, which is treated as the header. For example, a KontribusiItem with
        // itemTypeUI 1 gives 2. The item must not be null, because getClass is called on it.
        Object obj = getItem(position);

        int flag = 0;

        // The classes are compared by simple name, so a subclass of TopikItem, which has a
        // different simple name, would go on to the KontribusiItem cast.
        if(obj.getClass().getSimpleName().equals(TopikItem.class.getSimpleName())) {
            flag = 0;
        }else {
            KontribusiItem ki = (KontribusiItem) obj;
            if(ki.getItemTypeUI() == 0) {
                flag = 1;
            }else {// header item
                flag = 2;
            }
        }

        return flag;
    }

    /**
     * This must equal the number of distinct values from getItemViewType, 0 to 2. The list then
     * hands back a convertView only for a row of the same kind, which is what makes each branch's
     * tag cast hold.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        // Only the last row in the whole list gets its footer shown, whichever kind it is.
        boolean isFooter = false;
        if(position == getCount()-1) {
            isFooter = true;
        }

        // Contribution row. Its binding matches the nearby list, but there is no distance label
        // and no special padding for row 0.
        if(type == 1) {

            ViewHolderSmall holder = null;

            if(convertView == null) {
                holder = new ViewHolderSmall();
                // Inflated with a null parent, which gives the same row layout that the nearby
                // list uses.
                convertView = mInflater.inflate(R.layout.small_contribution_item, null);

                holder.kutip = (ImageView) convertView.findViewById(R.id.kutip);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
                holder.footer = convertView.findViewById(R.id.footer);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.bookmarkButton = (ImageView) convertView.findViewById(R.id.bookmark_button);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolderSmall) convertView.getTag();
            }

            KontribusiItem wpItem = (KontribusiItem) getItem(position);
            if (null != wpItem) {

                //set title
                if (null != holder.title && null != wpItem.getTitle() && !wpItem.getTitle().equals("")) {

                    holder.title.setText(wpItem.getTitle());
                    holder.title.setVisibility(View.VISIBLE);
                }else {
                    holder.title.setVisibility(View.GONE);
                }

                // preload image
                if(holder.image != null) {
                    // The preloader bitmap sizes the image view before the photo arrives, so the
                    // row does not jump when it loads.
                    if(wpItem.getImagePreloader() != null) {
                        final Bitmap bmp = Utils.getBitmapFromByteArray(wpItem.getImagePreloader());
                        Utils.setImageViewMinHeight(mContext, bmp, holder.image, 96);
                    }
                    // Type "3" shows the kutip view instead of the image; other rows without a
                    // photo show neither.
                    if(wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
                        holder.kutip.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.GONE);
                    }else if((wpItem.getFiles_photo() != null && !wpItem.getFiles_photo().equalsIgnoreCase(""))) {
                        holder.kutip.setVisibility(View.GONE);
                        String image = wpItem.getFiles_photo();
                        Utils.writeLog(TAG, "___Search Image Kontribusi URL : "+image);
                        mImageLoader.displayImage(image, holder.image);
                        holder.image.setVisibility(View.VISIBLE);
                    }else {
                        holder.kutip.setVisibility(View.GONE);
                        holder.image.setVisibility(View.GONE);
                    }
                }

                // Set in both branches so that a recycled view does not keep a footer that
                // belonged to the last row.
                if(holder.footer != null) {
                    if(isFooter) {
                        holder.footer.setVisibility(View.VISIBLE);
                    }else {
                        holder.footer.setVisibility(View.GONE);
                    }
                }

                holder.date.setText(wpItem.getPublish_pd());

                // type play and contribution
                if(wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
                    holder.ivPlay.setVisibility(View.VISIBLE);
                }else {
                    holder.ivPlay.setVisibility(View.INVISIBLE);
                }

                if(null != holder.bookmarkButton) {
                    // Rebuilt on each bind so that a recycled button bookmarks the current item.
                    holder.bookmarkButton.setOnClickListener(new BookmarkClickListener(wpItem));
                }

            }

        }else if(type == 2) { // SearchHeader

            // The header row reuses KontribusiItem fields: location marks the active tab, title
            // holds the result text and content holds the recent text. None of the three may be
            // null, because each is dereferenced below.
            final KontribusiItem wpItem = (KontribusiItem) getItem(position);

            final ViewHolderHeader holder;

            // The header view is cached like the other kinds, so binding again only updates
            // colours, listeners and text.
            if (convertView == null) {

                holder = new ViewHolderHeader();
                convertView = mInflater.inflate(R.layout.search_header, null);

                holder.kontribusi = (TextView) convertView.findViewById(R.id.contribution_tab);
                holder.topik = (TextView) convertView.findViewById(R.id.topic_tab);

                holder.result = (TextView) convertView.findViewById(R.id.result);
                holder.recent = (TextView) convertView.findViewById(R.id.recent);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolderHeader) convertView.getTag();
            }

            // A location of "kontribusi" highlights the contribution tab (base_text on base_light)
            // and dims the topic tab (white on base). Any other value does the reverse.
            if (null != holder.kontribusi && null != holder.topik) {

                if(wpItem.getLocation().equals("kontribusi")) {
                    holder.kontribusi.setTextColor(mContext.getResources().getColor(R.color.base_text));
                    holder.kontribusi.setBackgroundResource(R.color.base_light);
                    holder.topik.setTextColor(mContext.getResources().getColor(R.color.white));
                    holder.topik.setBackgroundResource(R.color.base);
                }else {
                    holder.kontribusi.setTextColor(mContext.getResources().getColor(R.color.white));
                    holder.kontribusi.setBackgroundResource(R.color.base);
                    holder.topik.setTextColor(mContext.getResources().getColor(R.color.base_text));
                    holder.topik.setBackgroundResource(R.color.base_light);
                }

                // Each tap recolours both tabs at once and then calls the host. The active tab
                // therefore changes on screen before the host reloads the results.
                holder.kontribusi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.kontribusi.setTextColor(mContext.getResources().getColor(R.color.base_text));
                        holder.kontribusi.setBackgroundResource(R.color.base_light);
                        holder.topik.setTextColor(mContext.getResources().getColor(R.color.white));
                        holder.topik.setBackgroundResource(R.color.base);
                        mSearchAdapterCallbacks.onKontribusiTabClick();
                    }
                });

                holder.topik.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.kontribusi.setTextColor(mContext.getResources().getColor(R.color.white));
                        holder.kontribusi.setBackgroundResource(R.color.base);
                        holder.topik.setTextColor(mContext.getResources().getColor(R.color.base_text));
                        holder.topik.setBackgroundResource(R.color.base_light);
                        mSearchAdapterCallbacks.onTopikTabClick();
                    }
                });
            }
            // The view is hidden first and shown only when the text is not empty, so an empty
            // title leaves no blank line behind from an earlier bind.
            if(holder.result != null) {
                holder.result.setVisibility(View.GONE);
                String result = wpItem.getTitle();
                if(result.length() > 0) {
                    holder.result.setText(result);
                    holder.result.setVisibility(View.VISIBLE);
                }
            }
            // The same hide-then-show rule applies to the recent text, which comes from the item's
            // content.
            if(holder.recent != null) {
                holder.recent.setVisibility(View.GONE);
                String recentString = wpItem.getContent();
                if(recentString.length() > 0) {
                    holder.recent.setText(recentString);
                    holder.recent.setVisibility(View.VISIBLE);
                }
            }

        }else { // SearchTopic

            // Topic row. Its binding matches TopikAdapter, with an added badge.
            final TopikItem topikItem = (TopikItem) getItem(position);

            ViewHolder holder = null;

            if(convertView == null) {

                // Normal topic item
                holder = new ViewHolder();
                // Topic rows use topik_item_search, and their holder is the static ViewHolder.
                convertView = mInflater.inflate(R.layout.topik_item_search, null);

                holder.cover = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.tvKon = (TextView) convertView.findViewById(R.id.tvKon);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.footer = convertView.findViewById(R.id.footer);
                holder.buttonAdd = convertView.findViewById(R.id.btnAdd);

                holder.topicBadge = (TextView) convertView.findViewById(R.id.topik_badge_2);

                holder.imageAdd = (ImageView) convertView.findViewById(R.id.imageAdd);
                holder.textKontribusi = (TextView)convertView.findViewById(R.id.textKontribusi);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (null != topikItem) {

                // Normal topic item
                if (null != holder.title) {
                    // The title is shown upper-cased with a leading hash, so "banjir" becomes
                    // "#BANJIR". getTitle must not be null.
                    holder.title.setText("#"+ topikItem.getTitle().toUpperCase());
                }

                // The preloader bitmap sets the cover's height first, and then the cover URL is
                // loaded into the same view.
                if(holder.cover != null) {
                    if(topikItem.getImagePreloader() != null) {
                        final Bitmap bmp = Utils.getBitmapFromByteArray(topikItem.getImagePreloader());
                        Utils.setImageViewHeight(mContext, bmp, holder.cover);
                    }
                    Utils.writeLog(TAG, "___Search Topik Image URL : "+topikItem.getCover());
                    mImageLoader.displayImage(topikItem.getCover(), holder.cover);
                }

                if(holder.footer != null) {
                    if(isFooter) {
                        holder.footer.setVisibility(View.VISIBLE);
                    }else {
                        holder.footer.setVisibility(View.GONE);
                    }
                }

                // Only a status of exactly "200" enables the add button. Any other value greys it
                // out and shows the closed text.
                if(holder.buttonAdd != null) {
                    if (topikItem.getStatus().equals("200")) {
                        holder.imageAdd.setVisibility(View.VISIBLE);
                        holder.textKontribusi.setText(R.string.beri_kontribusi);
                        holder.buttonAdd.setBackgroundResource(R.drawable.button_selector);
                        holder.buttonAdd.setOnClickListener(new AddContributionClickListener(topikItem));
                    } else {
                        holder.imageAdd.setVisibility(View.GONE);
                        holder.textKontribusi.setText(R.string.contribution_closed);
                        holder.buttonAdd.setBackgroundResource(R.color.gray);
                        // The listener is cleared so that a recycled button taken from an open
                        // topic cannot start a contribution on a closed one.
                        holder.buttonAdd.setOnClickListener(null);
                    }
                }
                if(holder.tvKon != null) {
                    holder.tvKon.setText(topikItem.getContributions_total());
                }

                if(holder.tvDate != null) {
                    holder.tvDate.setText(topikItem.getPublish_pd());
                }

                // topic badge
                if(null != holder.topicBadge) {
                    // The badge is hidden first and then shown as "Hot" only at list position 0.
                    // If a header or contribution row takes position 0, no topic gets the badge.
                    holder.topicBadge.setVisibility(View.GONE);
                    if(position == 0) {
                        holder.topicBadge.setText("Hot");
                        holder.topicBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Keeps the topic it was bound to and uses its title when starting a contribution.
     */
    private class AddContributionClickListener implements View.OnClickListener {

        TopikItem item;

        public AddContributionClickListener(TopikItem item) {
            this.item = item;
        }
        @Override
        public void onClick(View v) {

            // The status is checked again at tap time and must be "200". The context has to be a
            // PasangMataActivity for the call to go through.
            if (item.getStatus().equals("200")) {
                ((PasangMataActivity)mContext).buttonAddHandlerWithPermission(this.item.getTitle());
            }

        }
    }

    /**
     * Views of the header row: the two tab labels plus the result and recent text lines.
     */
    public class ViewHolderHeader
    {
        TextView kontribusi;
        TextView topik;
        TextView result;
        TextView recent;

    }

    /**
     * Views of a contribution row. It has no distance field, because search rows show no distance.
     */
    public class ViewHolderSmall
    {
        ImageView kutip;
        ImageView image;
        TextView title;
        ImageView ivPlay;
        View footer;
        TextView date;
        ImageView bookmarkButton;
    }

    /**
     * Views of a topic row, including the badge and the parts of the add button.
     */
    public static class ViewHolder
    {
        ImageView cover;
        TextView title;
        TextView tvKon;
        TextView tvDate;
        View footer;
        View buttonAdd;
        TextView topicBadge;

        ImageView imageAdd;
        TextView textKontribusi;

    }

    /**
     * Bookmarks the item it was built with and logs the event under the category "Views/Search".
     */
    private class BookmarkClickListener implements View.OnClickListener {

        KontribusiItem item;

        public BookmarkClickListener(KontribusiItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            PasangMataActivity activity = (PasangMataActivity) mContext;
            PasangMataActivity.bookmarkContribution(mContext, item);
            // The label has the form "Bookmark/<contributionId>/<title>", for example
            // "Bookmark/42/Banjir".
            String eventName = String.format("Bookmark/%s/%s", item.getContributionId(), item.getTitle());
            Tracker t = ((PasangMataApp) activity.getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Views/Search")
                    .setAction("bookmark")
                    .setLabel(eventName)
                    .build());
        }
    }
}
