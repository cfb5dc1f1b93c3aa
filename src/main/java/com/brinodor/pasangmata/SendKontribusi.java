package com.brinodor.pasangmata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinodor.detikconnect.DetikID;
import com.brinodor.pasangmata.http.HttpMultiPartPost;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.parser.SendKontribusiParser;
import com.brinodor.pasangmata.utils.Loader;
import com.brinodor.pasangmata.utils.Utils;
import com.brinodor.pasangmata.widget.TopikiSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Form for a new contribution. The starting intent carries "ACTION_TYPE" (the PasangMataActivity
 * ACTION_* values), "data" (the photo or video file path, absent for text) and "topik_selected"
 * (the title of the topic to preselect, "" for none).
 */
public class SendKontribusi extends PasangMataActivity {

	private static final String TAG = "SendKontribusi";

	private int mActionType;
	private String mPath;
	private String mTopikSelected;

	private ImageView mImageView;
	private EditText mTitleEditText;
	private EditText mContentEditText;
	private Button mSendButton;
	private View mProgressLayout;
	private ProgressBar mProgressBar;
	private TextView mProgressText;

	// SPINNER
	private Spinner spnTopik;
	private ArrayList<TopikItem> spnItem;
	private TopikiSpinnerAdapter spnAdapter;
	private boolean spnrenew = false;
	private String spnfunction = "latest?limit=0";
	String[] col = new String[] { "title", "topicId" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_kontribusi);
		settings();
		initTopik();
	}

	@Override
	protected void onDestroy() {
		topikDidLoad();
		super.onDestroy();
	}

	private void settings() {
		mActionType = getIntent().getIntExtra("ACTION_TYPE", ACTION_TEXT);
		mPath = getIntent().getStringExtra("data");
		mTopikSelected = getIntent().getStringExtra("topik_selected");

		mPasangMataImage.setVisibility(View.GONE);
		mPasangMataTitle.setText(R.string.send_kontribusi_title);
		mPasangMataTitle.setVisibility(View.VISIBLE);

		mImageView = (ImageView) findViewById(R.id.image);
		switch (mActionType) {
		case ACTION_TAKE_PICTURE:
		case ACTION_SELECT_PICTURE:
			mImageView.setImageBitmap(decodePicture(mPath));
			mImageView.setVisibility(View.VISIBLE);
			break;
		case ACTION_TAKE_VIDEO:
		case ACTION_SELECT_VIDEO:
			// The thumbnail is null when the video cannot be read; the video icon shows instead.
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Video.Thumbnails.MINI_KIND);
			if (thumb != null) {
				mImageView.setImageBitmap(thumb);
			} else {
				mImageView.setImageResource(R.drawable.icon_video);
			}
			mImageView.setVisibility(View.VISIBLE);
			break;
		default:
			mImageView.setVisibility(View.GONE);
			break;
		}

		mTitleEditText = (EditText) findViewById(R.id.title);
		mContentEditText = (EditText) findViewById(R.id.content);

		mProgressLayout = findViewById(R.id.progress_layout);
		mProgressLayout.setVisibility(View.GONE);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setMax(100);
		mProgressText = (TextView) findViewById(R.id.progress_text);

		mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSend();
			}
		});
	}

	/**
	 * Decodes the photo halved as often as it stays at least the screen width, so a camera photo
	 * is not held at full size. Returns null when the file cannot be decoded.
	 */
	private Bitmap decodePicture(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int width = Utils.getScreenWidth(this);
		int sample = 1;
		while (opt.outWidth / (sample * 2) > width) {
			sample *= 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opt);
	}

	/*====================================== Topik ===================================*/
	private void initTopik() {
		spnItem = new ArrayList<TopikItem>();
		spnTopik = (Spinner) findViewById(R.id.topic_spinner);
		spnAdapter = new TopikiSpinnerAdapter(this, spnItem);
		spnTopik.setAdapter(spnAdapter);
		loadTopikAll();
	}

	/**
	 * A cache hit shows the open topics at once and refreshes them in the background with spnrenew
	 * set, so the receiver leaves the spinner alone. A cache miss downloads and fills the spinner
	 * from the broadcast.
	 */
	private void loadTopikAll() {
		if (!loadTopikDB()) {
			topikDoLoad();
		} else {
			showTopik();
			spnrenew = true;
			topikDoLoad();
		}
	}

	private void topikDoLoad() {
		registerReceiver(spnreceiver, new IntentFilter("tbl_topik"));
		Loader loader = new Loader(this, "tbl_topik", 1);
		loader.loadTopik(spnfunction);
	}

	private void topikDidLoad() {
		// unregisterReceiver throws when the receiver is not registered.
		try {
			unregisterReceiver(spnreceiver);
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver spnreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (spnrenew == false) {
				loadTopikDB();
				showTopik();
			}
			topikDidLoad();
		}
	};

	/**
	 * Reads the cached open topics (status '200') into a new spnItem list.
	 */
	private boolean loadTopikDB() {
		Utils.writeLog(TAG, "loadTopikDB");
		boolean dBoolLoad = false;
		spnItem = new ArrayList<TopikItem>();
		Splash.instanceDB(this);
		SQLiteDatabase mDbMain = Splash.mRSSDB.getReadableDatabase();
		Cursor row = mDbMain.query("tbl_topik", col, "function=? and page=? and status=?",
				new String[] { spnfunction, "0", "200" }, null, null, null);
		if (row.moveToFirst()) {
			int count = row.getCount();
			for (int i = 0; i < count; i++) {
				TopikItem item = new TopikItem();
				item.setTitle(row.getString(0));
				item.setTopicId(row.getString(1));
				spnItem.add(item);
				row.moveToNext();
			}
			dBoolLoad = true;
		}
		row.close();
		return dBoolLoad;
	}

	/**
	 * The adapter does not notify the spinner, so it is set again after the list changes. The topic
	 * whose title equals topik_selected is chosen.
	 */
	private void showTopik() {
		spnAdapter.setList(spnItem);
		spnTopik.setAdapter(spnAdapter);
		for (int i = 0; i < spnItem.size(); i++) {
			if (spnItem.get(i).getTitle().equals(mTopikSelected)) {
				spnTopik.setSelection(i);
				break;
			}
		}
	}

	/*====================================== Send ===================================*/
	private void doSend() {
		DetikID detikID = new DetikID(mPref);
		if (detikID.getID().equals("")) {
			Utils.showToast(this, getString(R.string.send_belum_login));
			return;
		}
		String title = mTitleEditText.getText().toString().trim();
		if (title.equals("")) {
			Utils.showToast(this, getString(R.string.send_judul_kosong));
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		switch (mActionType) {
		case ACTION_TAKE_PICTURE:
		case ACTION_SELECT_PICTURE:
			params.put("file", mPath);
			params.put("type", KontribusiItem.TYPE_FOTO);
			break;
		case ACTION_TAKE_VIDEO:
		case ACTION_SELECT_VIDEO:
			params.put("file", mPath);
			params.put("type", KontribusiItem.TYPE_VIDEO);
			break;
		default:
			params.put("type", KontribusiItem.TYPE_TEXT);
			break;
		}
		params.put("title", title);
		params.put("content", mContentEditText.getText().toString());
		// With no topic loaded nothing is selected; a null value is left out of the upload.
		TopikItem topik = (TopikItem) spnTopik.getSelectedItem();
		params.put("topicId", topik != null ? topik.getTopicId() : null);
		params.put("dcId", detikID.getID());
		params.put("accessToken", detikID.getActKey());

		new HttpMultiPartPost(Loader.mStrDomain + "contributions", params, progressListener).execute();
	}

	private HttpMultiPartPost.OnProgressUpdate progressListener = new HttpMultiPartPost.OnProgressUpdate() {

		@Override
		public void beforeSend() {
			mSendButton.setEnabled(false);
			mProgressBar.setProgress(0);
			mProgressText.setText(getString(R.string.send_progress, 0));
			mProgressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onUpdate(long transferred, long total) {
			// The total is unknown (0 or less) until the upload body has been measured.
			int percent = total > 0 ? (int) (transferred * 100 / total) : 0;
			mProgressBar.setProgress(percent);
			mProgressText.setText(getString(R.string.send_progress, percent));
		}

		@Override
		public void afterSend(SendKontribusiParser parser) {
			mProgressLayout.setVisibility(View.GONE);
			mSendButton.setEnabled(true);
			if (parser.getE() == null && parser.getStatus()) {
				Utils.showToast(SendKontribusi.this, getString(R.string.send_sukses));
				finish();
			} else {
				Utils.showToast(SendKontribusi.this, getString(R.string.send_gagal));
			}
		}

		@Override
		public void onCancelled() {
			mProgressLayout.setVisibility(View.GONE);
			mSendButton.setEnabled(true);
		}
	};
}
