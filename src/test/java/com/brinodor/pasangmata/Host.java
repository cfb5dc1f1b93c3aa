package com.brinodor.pasangmata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import com.brinodor.pasangmata.http.ThreadPoolMaster;
import com.brinodor.pasangmata.http.ThreadPoolSlave;
import com.brinodor.pasangmata.http.URLConnector;

import stubserver.ReplacementServer;

/** The host's part, as Android would do it: the server on loopback, time passing, started activities launched. */
public class Host {

	/** Starts (or resets) the replacement server and forgets the database of an earlier run in this JVM. */
	public static void start() {
		ReplacementServer.start();
		Splash.mRSSDB = null;
	}

	/**
	 * Ends a test only when the app's requests are answered and their broadcasts delivered, so that no
	 * answer outlives its test and reaches the next one (every test class calls it after each test).
	 */
	public static void settle() {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean running = URLConnector.getInstance().getStackSize() > 0 || Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t instanceof ThreadPoolMaster || t instanceof ThreadPoolSlave);
			if (!running && shadowOf(Looper.getMainLooper()).isIdle()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("the app's requests did not end");
	}

	/** Lets the main looper run for ms of app time while the worker threads and the server do real work. */
	public static void pump(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Pumps until cond holds (at most 15 s of app time); returns whether it did. */
	public static boolean waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 300; i++) {
			if (cond.getAsBoolean()) return true;
			pump(50);
		}
		return cond.getAsBoolean();
	}

	/** Launches the activity the app started last, as Android would; null when it started none. */
	public static Activity follow() {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // newest first
		if (last == null) return null;
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		return launch(last);
	}

	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible TextViews under v, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/**
	 * Starts the app from the launcher on a later start and returns Home once its feed has loaded:
	 * the feed's "tbl_kontribusi" broadcasts would otherwise reach a list opened meanwhile.
	 */
	public static Home startHome() {
		Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		pump(1600);
		Home home = (Home) follow();
		ListView feed = (ListView) home.findViewById(R.id.swipe_refresh_list_view);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout);
		if (!waitFor(() -> feed.getCount() == 14 && !swipe.isRefreshing())) throw new AssertionError("feed not loaded");
		return home;
	}

	/** Draws the activity's window into a PNG file. */
	public static void picture(Activity a, String file) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Taps the first row of list showing text. */
	public static void clickRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				pump(200);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The page DetailKontribusi's pager shows now. */
	public static View page(DetailKontribusi detail) {
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		return detail.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
	}

	/** The user allows the permission a asked for last: the system's prompt closes, a gets the answer. */
	public static void allow(Activity a, String permission) {
		ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
		if (!permission.equals(ask.requestedPermissions[0])) throw new AssertionError("asked for " + ask.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	/**
	 * Until it is removed (context.getServer().removeContext(context)), the replacement server answers path with
	 * 200 and body, or with no body when body is empty.
	 */
	public static HttpContext answer(String path, String body) {
		HttpServer server = ReflectionHelpers.getStaticField(ReplacementServer.class, "server");
		return server.createContext(path, ex -> {
			byte[] b = body.getBytes();
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			if (b.length > 0) ex.getResponseBody().write(b);
			ex.close();
		});
	}
}
