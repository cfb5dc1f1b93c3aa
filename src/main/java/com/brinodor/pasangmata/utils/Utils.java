package com.brinodor.pasangmata.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.UUID;
import java.util.WeakHashMap;

public final class Utils {
	private static final int ANIMATION_DURATION = 300;	// ms, collapse and expand
	private static final long DROP_PIN_DURATION = 1500;	// ms
	private static final double EARTH_RADIUS = 6371;	// km

	/**
	 * The running collapse or expand animation of each view, so a new one can cancel it.
	 */
	private static final WeakHashMap<View, ValueAnimator> mAnimators = new WeakHashMap<View, ValueAnimator>();

	private Utils() {
	}

	public static void writeLog(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * True when the object is present: not null, and for a String also not empty.
	 */
	public static boolean assertValue(Object o) {
		if (o == null)
			return false;
		if (o instanceof String)
			return !((String) o).equals("");
		return true;
	}

	/**
	 * Decodes the preloader image; null for null, empty or undecodable bytes.
	 */
	public static Bitmap getBitmapFromByteArray(byte[] b) {
		if (b == null || b.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * Shows the preloader bitmap and sizes the view to the screen width with the bitmap's aspect
	 * ratio, so the row keeps its height while the full image loads. Does nothing for a null
	 * bitmap.
	 */
	public static void setImageViewHeight(Context ctx, Bitmap bmp, ImageView iv) {
		setImageViewHeightForWidth(getScreenWidth(ctx), bmp, iv);
	}

	/**
	 * Same as setImageViewHeight for a view that is dp narrower than the screen.
	 */
	public static void setImageViewHeightMinusWidth(Context ctx, Bitmap bmp, ImageView iv, int dp) {
		setImageViewHeightForWidth(getScreenWidth(ctx) - convertDensityPixel(dp, ctx.getResources()), bmp, iv);
	}

	private static void setImageViewHeightForWidth(int width, Bitmap bmp, ImageView iv) {
		if (bmp == null || bmp.getWidth() == 0)
			return;
		iv.getLayoutParams().height = Math.round((float) width * bmp.getHeight() / bmp.getWidth());
		iv.setImageBitmap(bmp);
		iv.requestLayout();
	}

	/**
	 * Thumbnail version: shows the preloader bitmap with a minimum height of dp. Does nothing for
	 * a null bitmap.
	 */
	public static void setImageViewMinHeight(Context ctx, Bitmap bmp, ImageView iv, int dp) {
		if (bmp == null)
			return;
		iv.setMinimumHeight(convertDensityPixel(dp, ctx.getResources()));
		iv.setImageBitmap(bmp);
	}

	public static int convertDensityPixel(int dp, Resources res) {
		return (int) (dp * res.getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A unique token that is safe in a file name.
	 */
	public static String getRandomStr() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * File path of a picked or recorded media Uri, read from the given MediaStore column. A file
	 * Uri gives its own path; a null Uri gives null.
	 */
	public static String getRealPathFromURI(Context ctx, Uri uri, String column) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		Cursor cursor = ctx.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor == null)
			return uri.getPath();

		String path = null;
		try {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(column));
		} finally {
			cursor.close();
		}
		return path;
	}

	/**
	 * Animates the view's height down to 0, then hides it (GONE) and gives it back a wrap_content
	 * height.
	 */
	public static void collapse(final View v) {
		cancelAnimation(v);
		animateHeight(v, v.getHeight(), 0, View.GONE);
	}

	/**
	 * Shows the view and animates its height from the current height (0 when hidden) up to its
	 * wrap_content height, which it keeps at the end.
	 */
	public static void expand(final View v) {
		cancelAnimation(v);
		int parentWidth = ((View) v.getParent()).getWidth();
		int widthSpec = parentWidth > 0
				? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int targetHeight = v.getMeasuredHeight();
		int startHeight = v.getVisibility() == View.VISIBLE ? v.getHeight() : 0;

		v.getLayoutParams().height = startHeight;
		v.setVisibility(View.VISIBLE);
		v.requestLayout();
		animateHeight(v, startHeight, targetHeight, View.VISIBLE);
	}

	/**
	 * Animates the height of v's existing LayoutParams from one value to another. At the end, unless
	 * a later collapse or expand cancelled it, v gets endVisibility and a wrap_content height.
	 */
	private static void animateHeight(final View v, int from, int to, final int endVisibility) {
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		ValueAnimator anim = ValueAnimator.ofInt(from, to);
		anim.setDuration(ANIMATION_DURATION);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				v.requestLayout();
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimators.remove(v);
				// A cancelled animation was replaced by the next collapse or expand, which owns the
				// view now.
				if (!cancelled) {
					v.setVisibility(endVisibility);
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					v.requestLayout();
				}
			}
		});
		mAnimators.put(v, anim);
		anim.start();
	}

	private static void cancelAnimation(View v) {
		ValueAnimator running = mAnimators.remove(v);
		if (running != null)
			running.cancel();
	}

	/**
	 * "Cek koneksi": true when there is an active, connected network.
	 */
	public static boolean cekConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Ad text for display: HTML entities decoded and markup removed.
	 */
	public static String replace(String s) {
		return Html.fromHtml(s).toString();
	}

	/**
	 * Great-circle (haversine) distance in km, rounded to 2 decimals; 0 when a point is unknown.
	 */
	public static double calculateByDistance(LatLng from, LatLng to) {
		if (from == null || to == null)
			return 0;
		double dLat = Math.toRadians(to.latitude - from.latitude);
		double dLng = Math.toRadians(to.longitude - from.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double km = EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return Math.round(km * 100) / 100.0;
	}

	/**
	 * Drops the marker onto the map with a bounce by moving its anchor down to its tip (0.5, 1).
	 * Runs on the calling (UI) thread's looper.
	 */
	public static void dropPinEffect(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new BounceInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = Math.max(1 - interpolator.getInterpolation((float) elapsed / DROP_PIN_DURATION), 0);
				marker.setAnchor(0.5f, 1.0f + 14 * t);
				if (t > 0.0) {
					handler.postDelayed(this, 15);
				}
			}
		});
	}

	/**
	 * Caches in memory and on disk. No loading image and no reset before loading: the lists put
	 * the preloader bitmap in the view first and it must stay until the real image arrives.
	 */
	public static DisplayImageOptions getDefaultDisplayImageOption() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
