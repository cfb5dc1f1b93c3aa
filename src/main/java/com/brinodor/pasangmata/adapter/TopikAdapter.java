/*
 * Binds a list of TopikItem topics to recycled topik_item_new_3 rows, showing a hash-prefixed
 * title, a cover image, the contribution total, the publish date and an add-contribution button.
 * getView caches each row's children in a ViewHolder tag and rebinds every field on each call. The
 * add button is enabled only for topics whose status is "200". Its listener sends the topic title
 * to PasangMataActivity.buttonAddHandlerWithPermission, so the context has to be that activity.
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
import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopikAdapter extends ArrayAdapter<TopikItem> {

	private static final String TAG = "TopikAdapter";

	private LayoutInflater inflater = null;
	private Context mContext = null;
	private ImageLoader mImageLoader = null;

	/**
	 * Cached child views of one row; a field is null when the layout has no view with that id.
	 */
	public static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView tvKon;
		TextView tvDate;
		View footer;
		View buttonAdd;
		ImageView imageAdd;
		TextView textKontribusi;
	}

	/**
	 * ArrayAdapter keeps the list and serves getItem and getCount from it.
	 */
	public TopikAdapter(Context context, int resources, List<TopikItem> objects) {
		super(context, resources, objects);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mImageLoader = ImageLoader.getInstance();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		TopikItem topikItem = getItem(position);

		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();
			// Children are looked up only once, when a row is first inflated; recycled rows reuse
			// the holder kept in the tag.
			convertView = inflater.inflate(R.layout.topik_item_new_3, null);

			holder.cover = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.tvKon = (TextView) convertView.findViewById(R.id.tvKon);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.footer = convertView.findViewById(R.id.footer);
			holder.buttonAdd = convertView.findViewById(R.id.btnAdd);
			holder.imageAdd = (ImageView) convertView.findViewById(R.id.imageAdd);
			holder.textKontribusi = (TextView)convertView.findViewById(R.id.textKontribusi);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// When the item is null nothing is rebound, so a recycled view keeps its previous content.
		if (null != topikItem)
		{
			// Only the last row shows the footer; with 5 topics that is position 4.
			boolean isFooter = false;
			if(position == getCount()-1) {
				isFooter = true;
			}

			if (null != holder.title)
			{
				// The title is shown upper-cased with a "#" in front, so "banjir" becomes
				// "#BANJIR". getTitle must not be null.
				holder.title.setText("#"+ topikItem.getTitle().toUpperCase());
			}

			if(holder.cover != null) {
				// The preloader bitmap fixes the cover's height before the cover URL finishes
				// loading into the same view.
				if(topikItem.getImagePreloader() != null) {
					final Bitmap bmp = Utils.getBitmapFromByteArray(topikItem.getImagePreloader());
					Utils.setImageViewHeight(mContext, bmp, holder.cover);
				}
				Utils.writeLog(TAG, "___Topik Image URL : "+topikItem.getCover());
				mImageLoader.displayImage(topikItem.getCover(), holder.cover);
			}



			if(holder.footer != null) {
				if(isFooter) {
					holder.footer.setVisibility(View.VISIBLE);
				}else {
					holder.footer.setVisibility(View.GONE);
				}
			}
			if(holder.buttonAdd != null) {
				// Only the exact status "200" gives an active button with the add icon and the
				// beri_kontribusi text. Any other status gives a grey button showing
				// contribution_closed.
				if (topikItem.getStatus().equals("200")) {
					holder.imageAdd.setVisibility(View.VISIBLE);
					holder.textKontribusi.setText(R.string.beri_kontribusi);
					holder.buttonAdd.setBackgroundResource(R.drawable.button_selector);
					holder.buttonAdd.setOnClickListener(new AddContributionClickListener(topikItem));
				} else {
					holder.imageAdd.setVisibility(View.GONE);
					holder.textKontribusi.setText(R.string.contribution_closed);
					holder.buttonAdd.setBackgroundResource(R.color.gray);
					// The listener is cleared so that a recycled button taken from an open topic
					// stops starting contributions.
					holder.buttonAdd.setOnClickListener(null);
				}
			}
			if(holder.tvKon != null) {
				holder.tvKon.setText(topikItem.getContributions_total());
			}

			if(holder.tvDate != null) {
				holder.tvDate.setText(topikItem.getPublish_pd());
			}
		}
		return convertView;
	}

	private class AddContributionClickListener implements View.OnClickListener {

		TopikItem item;

		public AddContributionClickListener(TopikItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// The status is checked again at tap time. The context has to be a PasangMataActivity
			// for the cast to succeed.
			if (item.getStatus().equals("200")) {
				((PasangMataActivity)mContext).buttonAddHandlerWithPermission(this.item.getTitle());
			}

		}
	}
}
