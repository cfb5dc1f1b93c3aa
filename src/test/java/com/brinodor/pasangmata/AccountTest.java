/*
 * Robolectric tests of the signed-in user's features. Each test works through the screens a user
 * touches and checks what they show, the app's "settings" preferences and the replacement server's
 * state. Every test runs between Host.start and Host.settle. Several tests begin by writing an
 * earlier sign-in straight into those preferences instead of going through the sign-in page. The
 * private helpers open Home's drawer, follow a drawer row to the activity it starts, collect the
 * drawer rows' texts, copy the server's push device set and fetch a page over HTTP; waits on
 * asynchronous replies go through Host.waitFor, and its result is asserted each time.
 */
package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodor.detikconnect.Login;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.KontribusiItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ReplacementServer;

/** The signed-in user's side of the drawer: sign in / out (11), status lists (13), activity (14), settings (15), about (16). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The app's "settings" preferences; tests both seed them (signIn) and assert on them
	 * afterwards, for the keys id, pushStatus and registration_id.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Written before any activity is launched, so every test starts with start=false; commit
		// writes synchronously, so the activity launched next already reads the new value.
		prefs.edit().putBoolean("start", false).commit();
	}

	@After
	public void tearDown() {
		// Being @After, this runs after every test, whether it passed or failed.
		Host.settle();
	}

	/** Job 11: drawer header -> sign-in page -> token and profile; name and signed-in menu; profile page; LOGOUT. */
	@Test
	public void signInFromDrawerShowsProfileThenLogoutSignsOut() throws Exception {
		Home home = Host.startHome();
		openDrawer(home);
		TextView header = (TextView) home.findViewById(R.id.tvSignUp);
		// The signed-out header text; the same text is expected again after LOGOUT.
		assertEquals("MASUK / DAFTAR", header.getText().toString());

		header.performClick();
		// follow returns the activity that the header click started, cast here to Login.
		Login login = (Login) Host.follow();
		WebView web = (WebView) login.findViewById(R.id.web_view);
		// what the WebView does when the user taps "Masuk sebagai Budi Santoso" on the page the app loaded:
		// it follows the link, whose answer redirects to the app's success page with a code
		String page = get(shadowOf(web).getLastLoadedUrl());
		// Captures the href of the anchor whose text is the sign-in choice; in the HTML the
		// ampersands of that URL are written as &amp;, which the next line turns back into &
		// before opening it.
		Matcher link = Pattern.compile("href=\"([^\"]+)\">Masuk sebagai Budi Santoso").matcher(page);
		assertTrue(link.find());
		HttpURLConnection c = (HttpURLConnection) new URL(link.group(1).replace("&amp;", "&")).openConnection();
		// Redirects are not followed, so the Location header (the success URL with its code) can
		// be read instead of the page it points to; getHeaderField makes the request itself.
		c.setInstanceFollowRedirects(false);
		String redirect = c.getHeaderField("Location");
		c.disconnect();
		// Passes that URL to the WebViewClient's onPageFinished, the callback whose success-page
		// handling Login reacts to, as the rejected-code test below also relies on.
		shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
		assertTrue(Host.waitFor(login::isFinishing));
		// Robolectric does not route the finished Login's result back to Home, so receiveResult
		// delivers it with the result code Login set.
		shadowOf(home).receiveResult(new Intent(home, Login.class), shadowOf(login).getResultCode(), null);

		// After the result, Home shows the user's name in upper case in the header.
		assertEquals("BUDI SANTOSO", header.getText().toString());
		// the drawer's own rows show the points once they arrive
		ListView rows = (ListView) home.findViewById(R.id.list_drawer);
		// The points arrive in a later reply, so the drawer rows are polled instead of read once.
		assertTrue(Host.waitFor(() -> Host.texts(rows).contains("TUKAR POIN\n2550 pt\n")));
		String menu = drawerTexts(home);
		assertTrue(menu, menu.contains("My ACTIVITY") && menu.contains("DALAM MODERASI") && menu.contains("LOGOUT"));
		// Signing in stores the user's id; logout later leaves it empty.
		assertEquals("u1001", prefs.getString("id", ""));

		// Once signed in, the same header opens the profile in AboutDetail instead of Login.
		header.performClick();
		Activity profile = Host.follow();
		assertTrue(profile instanceof AboutDetail);
		// The profile URL is Login.mStrConnect followed by the username and the ui=apps query.
		assertEquals(Login.mStrConnect + "budi/about?ui=apps",
				shadowOf((WebView) profile.findViewById(R.id.web_view)).getLastLoadedUrl());

		// LOGOUT undoes all three effects of sign-in: header text, signed-in rows and stored id.
		Host.clickRow((ListView) home.findViewById(R.id.list_drawer), "LOGOUT");
		assertEquals("MASUK / DAFTAR", header.getText().toString());
		assertFalse(drawerTexts(home).contains("LOGOUT"));
		assertEquals("", prefs.getString("id", ""));
	}

	/** Job 11 rule: on start a token the sign-in service no longer knows signs the user out. */
	@Test
	public void unknownTokenOnStartSignsOut() {
		// Seeds a sign-in whose token the sign-in service rejects, so Home's start-up check must
		// clear it.
		signIn("u1001", "budi", "Budi Santoso", "tok-revoked");
		Home home = Host.startHome();
		// The sign-out follows a server reply, so the stored id is polled; pump(200) then runs
		// before the header is read.
		assertTrue(Host.waitFor(() -> prefs.getString("id", "").isEmpty()));
		Host.pump(200);
		assertEquals("MASUK / DAFTAR", ((TextView) home.findViewById(R.id.tvSignUp)).getText().toString());
		assertFalse(drawerTexts(home).contains("LOGOUT"));
	}

	/** Job 11 rule: a sign-in whose code the service no longer knows is cancelled, not reported as success. */
	@Test
	public void signInWithAnUnknownCodeIsCancelled() {
		// Login is launched on its own, not from Home, so only its handling of the returned code
		// is under test.
		Login login = (Login) Host.launch(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		WebView web = (WebView) login.findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().onPageFinished(web, Login.mStrConnect + "signinSuccess.html?code=code-used");
		assertTrue(Host.waitFor(login::isFinishing));
		// Besides the cancelled result, nothing may be stored: the id stays empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertEquals("", prefs.getString("id", ""));
	}

	/** Job 13: the drawer's status lists show the user's own contributions; a moderation item opens its status page. */
	@Test
	public void statusListsShowOwnContributionsByStatus() {
		signIn("u1001", "budi", "Budi Santoso", "seed-token-budi");
		Home home = Host.startHome();

		// openFromDrawer returns the list activity that the row started; the moderation list holds
		// three of the user's contributions.
		ListView list = (ListView) openFromDrawer(home, "DALAM MODERASI").findViewById(R.id.swipe_refresh_list_view);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3));
		// moderation rows show the text
		Host.clickRow(list, "Warung soto ini sudah buka sejak 1970.");
		// Host.texts over the whole window gathers every visible text, so the title, status line
		// and topic tag can be checked in one string.
		String status = Host.texts(Host.follow().getWindow().getDecorView());
		assertTrue(status, status.contains("Soto Betawi legendaris") && status.contains("Kontribusi ini sedang dalam moderasi")
				&& status.contains("#KULINER NUSANTARA"));
		// a recycled row shows neither picture nor quote mark for a contribution that has neither
		KontribusiItem noPhoto = new KontribusiItem();
		noPhoto.setType("1");
		noPhoto.setContent("Foto menyusul");
		@SuppressWarnings("unchecked")
		ArrayAdapter<KontribusiItem> rows = (ArrayAdapter<KontribusiItem>) list.getAdapter();
		rows.add(noPhoto);
		for (int shown = 0; shown < 3; shown++) {
			// Each real row is first built fresh, then passed as convertView for position 3;
			// whatever picture or quote mark it showed must be hidden for the photo-less item.
			View row = rows.getView(3, rows.getView(shown, null, list), list);
			assertTrue(row.findViewById(R.id.kutip).getVisibility() != View.VISIBLE && row.findViewById(R.id.image).getVisibility() != View.VISIBLE);
		}

		// The detikcom list has a single item; its detail screen loads the full text after it
		// starts, so that text is polled.
		ListView detikcom = (ListView) openFromDrawer(home, "MASUK detikcom").findViewById(R.id.swipe_refresh_list_view);
		assertTrue(Host.waitFor(() -> detikcom.getAdapter().getCount() == 1));
		Host.clickRow(detikcom, "Ajakan kurangi plastik");
		Activity detail = Host.follow();
		assertTrue(detail instanceof DetailKontribusi);
		assertTrue(Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("Mari bawa tas belanja sendiri ke pasar.")));
	}

	/** Job 13: a user without contributions gets each list's own empty message. */
	@Test
	public void statusListsWithoutContributionsShowTheirMessage() {
		signIn("u1009", "baru", "Pengguna Baru", "tok-baru");
		// Each entry: drawer title, the Home constant used as the list key, and the empty message
		// expected for that list.
		String[][] menus = {{"DALAM MODERASI", Home.moderasi, "Tidak ada kontribusi dalam moderasi"},
				{"APPROVED", Home.approved, "Belum ada kontribusi yang disetujui"},
				{"MASUK detikcom", Home.detikcom, "Belum ada kontribusi yang tampil di detikcom"}};
		for (String[] m : menus) {
			// StatusList is launched directly with a DrawerMenu built from the same title and key,
			// with the path "Views/" plus the key.
			Intent i = new Intent(RuntimeEnvironment.getApplication(), StatusList.class)
					.putExtra(DrawerMenu.KEY, new DrawerMenu(0, m[0], m[1], "Views/" + m[1], true));
			TextView empty = (TextView) Host.launch(i).findViewById(R.id.no_item_textview);
			// m[2] labels a failed assertion with the message that list was expected to show.
			assertTrue(m[2], Host.waitFor(() -> empty.getVisibility() == View.VISIBLE && empty.getText().toString().equals(m[2])));
		}
	}

	/** Job 14: activities paged; a row offers topic or contribution, each opens its detail. */
	@Test
	public void myActivityPagesAndOpensTopicOrContribution() {
		signIn("u1001", "budi", "Budi Santoso", "seed-token-budi");
		Home home = Host.startHome();
		Activity activity = openFromDrawer(home, "My ACTIVITY");
		ListView list = (ListView) activity.findViewById(R.id.swipe_refresh_list_view);
		// The first page holds 10 activities; selecting the last row (index 9) loads the next
		// page, 6 more, for 16 in all.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 10));
		list.setSelection(9);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 16));

		// newest first: contribution 109 "Kerak telor di Kota Tua" in topic "Kuliner Nusantara"
		Host.clickRow(list, "Kontribusimu disetujui dan tayang");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity detail = Host.follow();
		assertTrue(detail instanceof DetailKontribusi);
		assertTrue(Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("Kerak telor di Kota Tua")));

		Host.clickRow(list, "Kontribusimu disetujui dan tayang");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity topic = Host.follow();
		assertTrue(topic instanceof DetailTopik);
		assertTrue(Host.waitFor(() -> Host.texts(topic.getWindow().getDecorView()).contains("#KULINER NUSANTARA")));
	}

	/** Job 15: push off / on reaches the push server and is kept; feedback opens an e-mail. */
	@Test
	public void settingsTogglePushAndSendFeedback() {
		Home home = Host.startHome();
		// Home registers for push on its own start; the id shows up first in the preferences, then
		// in the server's device set.
		assertTrue(Host.waitFor(() -> !prefs.getString("registration_id", "").isEmpty()));
		String regId = prefs.getString("registration_id", "");
		assertTrue(Host.waitFor(() -> pushDevices().contains(regId)));

		Activity settings = openFromDrawer(home, "SETTINGS");
		ListView list = (ListView) settings.findViewById(R.id.lvAbout);
		// Row 0 of the settings list is the push toggle; it reads On before any change.
		assertTrue(Host.texts(list.getAdapter().getView(0, null, list)).contains("On"));
		Host.clickRow(list, "Push Notifications");
		assertTrue(Host.waitFor(() -> !pushDevices().contains(regId)));
		assertTrue(Host.waitFor(() -> Host.texts(list.getAdapter().getView(0, null, list)).contains("Off")));
		// The default passed to getBoolean is the opposite of the expected value, so a missing key
		// also fails the check; the switch back below uses false for the same reason.
		assertFalse(prefs.getBoolean("pushStatus", true));

		// A newly opened SETTINGS screen must read Off too, which shows the state is read back
		// from storage and not only held by the old row.
		ListView again = (ListView) openFromDrawer(home, "SETTINGS").findViewById(R.id.lvAbout);
		assertTrue(Host.texts(again.getAdapter().getView(0, null, again)).contains("Off"));
		Host.clickRow(again, "Push Notifications");
		assertTrue(Host.waitFor(() -> pushDevices().contains(regId)));
		assertTrue(Host.waitFor(() -> Host.texts(again.getAdapter().getView(0, null, again)).contains("On")));
		assertTrue(prefs.getBoolean("pushStatus", false));

		Host.clickRow(again, "Kirim Feedback");
		// Feedback starts an ACTION_SEND intent; the shadow application records it as the next
		// started activity.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Job 15 rule: the push reply that comes while the settings screen is away still sets the row and the setting. */
	@Test
	public void pushReplyWhileSettingsIsAwayStillArrives() {
		ActivityController<SettingsActivity> c;
		ListView list;
		// While the test holds the backend's monitor, the replacement server cannot answer the
		// toggle, so its reply can only arrive after the screen has been paused and stopped.
		synchronized (ReflectionHelpers.getStaticField(ReplacementServer.class, "backend")) { // the server answers later
			c = Robolectric.buildActivity(SettingsActivity.class).setup();
			list = (ListView) c.get().findViewById(R.id.lvAbout);
			Host.clickRow(list, "Push Notifications");
			c.pause().stop();
		}
		// pushStatus turns false while the screen is stopped; after restart and resume, the same
		// ListView's row must already read Off.
		assertTrue(Host.waitFor(() -> !prefs.getBoolean("pushStatus", true)));
		c.restart().resume();
		assertTrue(Host.texts(list.getAdapter().getView(0, null, list)).contains("Off"));
	}

	/** Job 16: about rows open their web pages; the walkthrough row opens the walkthrough. */
	@Test
	public void aboutRowsOpenPagesAndWalkthrough() {
		Home home = Host.startHome();
		ListView list = (ListView) openFromDrawer(home, "TENTANG PASANG MATA").findViewById(R.id.lvAbout);

		Host.clickRow(list, "Cara Berkontribusi");
		Activity page = Host.follow();
		assertTrue(page instanceof AboutDetail);
		// The howto row loads a fixed page address in AboutDetail's WebView.
		assertEquals("http://m.newsportal.example/pasangmata/page/howto/1",
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

		Host.clickRow(list, "Walkthrough");
		Activity walkthrough = Host.follow();
		assertTrue(walkthrough instanceof WalkthroughActivity);
		// The walkthrough's own texts include this title, which identifies the screen that opened.
		assertTrue(Host.texts(walkthrough.getWindow().getDecorView()).contains("Lihat Kejadian Terkini"));
	}

	// ---- the user's hands ---------------------------------------------------------------------

	/** A user who signed in earlier, as the sign-in left it in the app's preferences. */
	private void signIn(String id, String username, String name, String token) {
		// Writes the four keys a sign-in leaves behind; actKey holds the token, and commit makes
		// them visible before Home starts.
		prefs.edit().putString("id", id).putString("username", username).putString("name", name)
				.putString("actKey", token).commit();
	}

	private static void openDrawer(Home home) {
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Host.pump(300);
	}

	private static Activity openFromDrawer(Home home, String row) {
		openDrawer(home);
		Host.clickRow((ListView) home.findViewById(R.id.list_drawer), row);
		// The pump after follow gives the new screen time before the caller queries its views.
		Activity a = Host.follow();
		Host.pump(200);
		return a;
	}

	private static String drawerTexts(Home home) {
		ListView list = (ListView) home.findViewById(R.id.list_drawer);
		StringBuilder sb = new StringBuilder();
		// getView with a null convertView builds a fresh row for every position, so all rows are
		// read, not only those laid out on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(Host.texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static Set<String> pushDevices() {
		// backend is a static field of the replacement server read through reflection; the device
		// set is copied while holding the backend's lock, so the caller works on a copy that later
		// changes do not reach.
		Object backend = ReflectionHelpers.getStaticField(ReplacementServer.class, "backend");
		synchronized (backend) {
			return new java.util.HashSet<>((Set<String>) ReflectionHelpers.getField(backend, "pushDevices"));
		}
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The whole response body is read as UTF-8; the connection is closed in finally, even
			// when reading fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}
}
