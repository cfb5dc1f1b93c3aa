/*
 * Shows the contributions saved with function 'bookmark' as a list, read again from the local
 * tbl_kontribusi table each time the screen starts and after each deletion. onStart reports the
 * screen to two analytics trackers and calls loadContributions, which shows the refresh spinner
 * while loadContributionDB refills mList, the same list the KontribusiAdapter draws from.
 * contributionsDidLoad then stops the spinner and shows a message when nothing was found. Tapping
 * a row opens DetailKontribusi at that position, and the delete menu item or a row's delete button
 * removes bookmarks after a yes/no dialog and then reloads.
 */
package com.brinodor.pasangmata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkList extends PasangMataActivity {

	private final static String TAG = "BookmarkList";
	private SwipeRefreshLayout mRefreshLayout;
	private DrawerMenu mDrawerMenu;
	private TextView mTitleTextView;
	/**
	 * The same list object is handed to mAdapter, so changes to it appear after
	 * notifyDataSetChanged, and the click listener reads tapped positions from it.
	 */
	private ArrayList<KontribusiItem> mList;
	private KontribusiAdapter mAdapter;
	private TextView mNoItemTextView;
	private ListView mListView;
	private ImageLoader mImageLoader;
	/**
	 * mIntPage stays 1 here and is passed to setItems, while mIntPageTotal receives the value
	 * setItems returns.
	 */
	private int mIntPage = 1, mIntPageTotal = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_title);
		// Only views and the adapter are built here. Loading waits for onStart, which runs after
		// onCreate, so mList and mAdapter exist before anything fills them.
		settings();
	}

	/**
	 * The load below runs synchronously and ends in contributionsDidLoad, so the spinner is
	 * switched off again within this same call.
	 */
	private void loadContributions() {
		mRefreshLayout.setRefreshing(true);
		loadContributionDB();
	}

	private void contributionsDidLoad() {
		mRefreshLayout.setRefreshing(false);
		if(mAdapter.isEmpty()) {
			mNoItemTextView.setText(R.string.no_bookmark_yet);
			mNoItemTextView.setVisibility(View.VISIBLE);
		} else {
			mNoItemTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * The selection is a fixed string, so no selection arguments are needed, and only rows of page
	 * 1 are read. Returns true when at least one row was found.
	 */
	private boolean loadContributionDB() {
		Splash.instanceDB(this);
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		boolean dBoolLoad = false;
		String query = "function='bookmark' and  page='1'";
		Cursor row = mDbMain.query("tbl_kontribusi", KontribusiWP.col,
				query, null, null, null, null);
		// Clearing first means an empty result leaves an empty list rather than the previous rows.
		// The adapter was built on mList, so both calls clear the same list.
		mList.clear();
		mAdapter.clear();
		
		if (row.moveToFirst()) {
			mIntPageTotal = KontribusiWP.setItems(1, row, mList, mIntPage, this);
			// Rows are shown in the opposite order to the cursor. DetailKontribusi reverses its
			// bookmark rows the same way, so a tapped position points at the same item there.
			Collections.reverse(mList);
			mAdapter.notifyDataSetChanged();
			dBoolLoad = true;
		}
		mAdapter.notifyDataSetChanged();

		// This runs whether or not rows were found, so the spinner always stops and the empty
		// message appears when nothing is bookmarked.
		contributionsDidLoad();
		row.close();
		return dBoolLoad;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Because loading happens in onStart, coming back from the detail screen re-reads the
		// table and picks up any changes.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
		t.setScreenName("Views/Kontribusi_Tersimpan");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// The same screen name is also sent to a second tracker.
		FocusPoint focusPoint = new FocusPoint("Views/Kontribusi_Tersimpan");
		((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);

		loadContributions();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@SuppressLint("NewApi")
	private void settings() {
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setColorScheme(R.color.actionbar_bg, R.color.base,
				R.color.actionbar_bg, R.color.base);

		// Pull-to-refresh is turned off, so the layout serves only to show the spinner that
		// loadContributions drives.
		mRefreshLayout.setEnabled(false);

		// The launching intent must carry a DrawerMenu under DrawerMenu.KEY, because its name is
		// read straight away for the title.
		mDrawerMenu = getIntent().getParcelableExtra(DrawerMenu.KEY);

		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(mDrawerMenu.getName());

		mList = new ArrayList<KontribusiItem>();
		mAdapter = new KontribusiAdapter(this,
				R.layout.small_contribution_item, mList);

		mNoItemTextView = (TextView) findViewById(R.id.no_item_textview);
		mNoItemTextView.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.swipe_refresh_list_view);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent i = new Intent(BookmarkList.this,
						DetailKontribusi.class);
				// POSSITION is the row's index in the reversed list. FUNCTION "bookmark" makes
				// DetailKontribusi query and reverse the same rows, so that index lands on the
				// tapped item.
				i.putExtra("POSSITION", pos);
				i.putExtra("PAGE", mList.get(pos).getPage());
				i.putExtra("FUNCTION", "bookmark");
				i.putExtra("is_show_menu", false);
				startActivity(i);
			}
		});
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		getMenuInflater().inflate(R.menu.bookmark_menu, aMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {
		case R.id.action_delete:
			// With an empty list no dialog is shown, but the item is still reported as handled.
			if(mList.size() > 0) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.delete_all_bookmark)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Splash.instanceDB(BookmarkList.this);
						// All bookmarks are removed, then the reload empties the list and brings
						// up the no-bookmark message.
						Splash.mRSSDB.deleteBookmarkData();
						loadContributions();
					}
				}).setNegativeButton(R.string.no, null).show();
			}
			return true;

		default:
			return super.onOptionsItemSelected(aItem);
		}
	}

	/**
	 * Draws one row per saved contribution. Every visibility is set in both directions because
	 * recycled rows keep whatever the previous item left.
	 */
	private class KontribusiAdapter extends ArrayAdapter<KontribusiItem> {

		private Context mKontribusiAdapterContext;

		public KontribusiAdapter(Context context, int resource,
				List<KontribusiItem> objects) {
			super(context, resource, objects);
			mKontribusiAdapterContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderSmall holder;
			boolean isFooter;

			// The last row shows the footer, so with a single item that one row is both the first
			// row and the footer.
			if (position == getCount() - 1)
				isFooter = true;
			else
				isFooter = false;

			// Views are looked up once per inflated row and kept in the tag, so a recycled row
			// reuses the holder.
			if (convertView == null) {
				holder = new ViewHolderSmall();
				convertView = mInflater.inflate(
						R.layout.small_contribution_item, null);
				holder.kutip = (ImageView) convertView.findViewById(R.id.kutip);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.ivPlay = (ImageView)convertView.findViewById(R.id.ivPlay);
				holder.footer = convertView.findViewById(R.id.footer);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.deleteButton = (ImageView)convertView.findViewById(R.id.bookmark_button);
				convertView.setTag(holder);
			} else
				holder = (ViewHolderSmall) convertView.getTag();

			KontribusiItem wpItem = getItem(position);

			if (wpItem != null) {

				if (holder.title != null && wpItem.getTitle() != null && !wpItem.getTitle().equals("")){
					holder.title.setText(wpItem.getTitle());
					holder.title.setVisibility(View.VISIBLE);
				}else{
				    holder.title.setVisibility(View.GONE);
				}

				if (holder.image != null) {
					if (wpItem.getImagePreloader() != null) {
						Bitmap bmp = Utils.getBitmapFromByteArray(wpItem
								.getImagePreloader());
						Utils.setImageViewMinHeight(
								mKontribusiAdapterContext, bmp, holder.image,
								96);
					}
					// type "3": quoted contribution
					if (wpItem.getType().equalsIgnoreCase(KontribusiItem.TYPE_TEXT)) {
						holder.kutip.setVisibility(View.VISIBLE);
						holder.image.setVisibility(View.GONE);
					} else if (wpItem.getFiles_photo() != null
							&& !wpItem.getFiles_photo().equalsIgnoreCase("")) {
						holder.kutip.setVisibility(View.GONE);
						
						String image = wpItem.getFiles_photo();
						Utils.writeLog(TAG, "___Bookmark Image URL : " + image);
						// The photo URL goes to the shared ImageLoader, which fills the recycled
						// image view for this item.
						mImageLoader.displayImage(image, holder.image);

						holder.image.setVisibility(View.VISIBLE);

					} else {
						// No photo: neither the quote mark nor a recycled row's picture.
						holder.kutip.setVisibility(View.GONE);
						holder.image.setVisibility(View.GONE);
					}
				}

				if (holder.footer != null) {
					if (isFooter)
						holder.footer.setVisibility(View.VISIBLE);
					else
						holder.footer.setVisibility(View.GONE);
				}

				holder.date.setText(wpItem.getPublish_pd());
				// type "2": video contribution
				if (wpItem.getType()
						.equalsIgnoreCase(KontribusiItem.TYPE_VIDEO)) {
					holder.ivPlay.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the play icon's space in the layout, whereas GONE would
					// collapse it.
					holder.ivPlay.setVisibility(View.INVISIBLE);
				}
				
				if(holder.deleteButton != null) {
					holder.deleteButton.setImageResource(R.drawable.ic_delete_grey600_18dp);
					holder.deleteButton.setBackgroundResource(R.drawable.button_selector_3);
					// A new listener is attached on every bind, so a recycled row deletes the item
					// it currently shows, not the one it first showed.
					holder.deleteButton.setOnClickListener(new DeleteClickListener(wpItem));
				}
			}
			return convertView;
		}
	}

	private class ViewHolderSmall {
		ImageView kutip, image, ivPlay, deleteButton;
		TextView title, date;
		
		View footer;
	}

	/**
	 * Keeps the item from the moment its row was bound. After the user confirms, it deletes that
	 * item by contribution id, sends an event to both trackers and reloads the list.
	 */
	private class DeleteClickListener implements View.OnClickListener {
		KontribusiItem item;
		public DeleteClickListener(KontribusiItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(BookmarkList.this)
			.setMessage(R.string.delete_single_bookmark)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Splash.instanceDB(BookmarkList.this);
					Splash.mRSSDB.deleteSingleBookmark(item.getContributionId());
					Tracker t = ((PasangMataApp) getApplication()).getTracker(PasangMataApp.TrackerName.APP_TRACKER);
					// For example, id "123" and title "Banjir" give the label
					// "Delete_Bookmark/123/Banjir".
					t.send(new HitBuilders.EventBuilder().setCategory("Views/Kontribusi_Tersimpan").setAction("deleteBookmark").setLabel(String.format("Delete_Bookmark/%s/%s",item.getContributionId(),item.getTitle())).build());
					
					FocusPoint focusPoint = new FocusPoint(String.format("Delete_Bookmark/%s/%s",item.getContributionId(),item.getTitle()));
					((PasangMataApp) getApplication()).getJGoogleAnalyticsTracker().trackAsynchronously(focusPoint);	
					
					// The reload rebuilds the list from the table, so the deleted row disappears
					// and the empty message appears if it was the last one.
					loadContributions();
				}
			})
			.setNegativeButton(R.string.no, null).show();
		}
	}
}
