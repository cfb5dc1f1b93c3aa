package com.brinodor.pasangmata.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodor.pasangmata.R;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies info-window contents for map markers from a list of contributions, using one view
 * inflated once and reused for every marker.
 */
public class adapter_infowindows implements GoogleMap.InfoWindowAdapter
{
	private Context mcontext;
	private List<KontribusiItem> mlist;
	private ImageLoader mimageloader;
	private View mview;
	
	public adapter_infowindows(Context ctx, List<KontribusiItem> mitems)
	{
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mview 				= inflater.inflate(R.layout.layout_markerinfo, null);
		this.mlist 				= new ArrayList<KontribusiItem>();
		this.mlist 				= mitems;
		this.mcontext 			= ctx;
		this.mimageloader 		= ImageLoader.getInstance();
	}

	@Override
	public View getInfoWindow(Marker marker) 
	{
		// Returning null makes the map use its default frame around getInfoContents. Hiding and
		// reshowing an open window makes the map render it again.
		if(marker != null && marker.isInfoWindowShown())
		{
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
		
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) 
	{
		ImageView photo 			= (ImageView) mview.findViewById(R.id.photo);
		TextView title 				= (TextView) mview.findViewById(R.id.title);
		TextView caption 				= (TextView) mview.findViewById(R.id.caption);
		
		// The view is reused for every marker, so the last marker's texts and photo go first.
		title.setText(null);
		caption.setText(null);
		mimageloader.cancelDisplayTask(photo);
		photo.setImageDrawable(null);
		
		if(marker.getId() != null && mlist != null && mlist.size() > 0)
		{
			if(marker.getTitle() != null)
				title.setText(marker.getTitle());
			
			if(marker.getSnippet() != null)
				caption.setText(marker.getSnippet());

			// The item is the one at the marker's position: marker ids need not follow the list's
			// order, as after the map is cleared or beside other markers.
			KontribusiItem model = null;
			for (KontribusiItem item : mlist) {
				if (item.getLatitude() == marker.getPosition().latitude
						&& item.getLongitude() == marker.getPosition().longitude) {
					model = item;
					break;
				}
			}
			
			if (model != null && model.getImagePreloader() != null) {
                Bitmap bmp = Utils.getBitmapFromByteArray(model.getImagePreloader());
                Utils.setImageViewMinHeight(mcontext, bmp, photo, 96);
            }
			if (model != null && model.getFiles_photo() != null 
					&& !model.getFiles_photo().equalsIgnoreCase("")) {
				
				String image = model.getFiles_photo();
				// The map draws the window once, as a picture, when this returns. A photo from memory
				// is set before that; one that arrives later has the window, if still shown, drawn
				// again.
				final Marker shown = marker;
				final boolean[] returned = { false };
				mimageloader.displayImage(image, photo, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (returned[0] && shown.isInfoWindowShown()) {
							shown.showInfoWindow();
						}
					}
				});
				returned[0] = true;
				
			}
		}
		
		return mview;
	}
}
