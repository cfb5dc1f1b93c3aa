/*
 * Robolectric tests for the topic screen (DetailTopik) and the contribution screen
 * (DetailKontribusi), run against the replacement HTTP server whose in-memory backend the tests
 * read by reflection. Each test builds a screen from an intent: a topic id, a row tapped in a
 * topic list, or a contribution link. It then waits through Host for the screen's network loads
 * before checking views, dialogs and started intents. Some tests swap one server path for an empty
 * answer to force a failure, or hold the backend's lock to delay an answer, and undo this before
 * going on.
 */
package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.brinodor.detikconnect.DetikID;
import com.brinodor.pasangmata.fragments.MapFragment;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpContext;

import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/** The contribution and topic detail screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * Host.start runs before every test and Host.settle after it, so each test begins and ends
	 * through the same Host calls; some tests also call Host.settle midway before checking a
	 * finished load.
	 */
	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		Host.settle();
	}

	/** The detail opened from the second row of topic 1's list (contribution 105). */
	private static DetailKontribusi secondOfTopicOne() {
		DetailTopik topic = topicById("1");
		ListView list = (ListView) topic.findViewById(R.id.list);
		// Position 0 holds the topic header, as the topic test below also reads it, so position 1
		// is the first contribution; clicking before all seven entries arrive could hit a row that
		// is not there yet.
		assertTrue(Host.waitFor(() -> list.getCount() == 7));
		list.performItemClick(row(list, 1), 1, 0);
		// Host.follow yields the activity started by the click, which must be a DetailKontribusi
		// or the cast fails.
		DetailKontribusi detail = (DetailKontribusi) Host.follow();
		// Gives the pager time to lay out its pages before callers read them through Host.page.
		Host.pump(200);
		return detail;
	}

	private static DetailTopik topicById(String id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailTopik.class);
		i.putExtra("data", id);
		// setup() takes the activity through create, start and resume, so the topic load has
		// already begun when this returns.
		return Robolectric.buildActivity(DetailTopik.class, i).setup().get();
	}


	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The visible row of list position pos. */
	private static View row(ListView list, int pos) {
		// setSelection scrolls pos into view, and the pump lets the list lay out before its
		// children are read.
		list.setSelection(pos);
		Host.pump(100);
		// Children are indexed from the first visible row, not from the adapter: with pos 10 and
		// first visible position 6, the row is child 4.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	@Test
	public void contributionFromListSwipesSharesAndShowsItsPlace() {
		DetailKontribusi detail = secondOfTopicOne();

		View p = Host.page(detail);
		assertEquals("Banjir rendam permukiman", text(p, R.id.title));
		assertEquals("Puluhan rumah terendam, warga mengungsi ke masjid.", text(p, R.id.description));
		assertEquals("Andi Pratama", text(p, R.id.tvUser));
		// The pattern leaves the day number and the clock digits open, so the check does not
		// depend on the exact time shown.
		assertTrue(text(p, R.id.date).matches("\\d+ Jun 2024 \\d\\d:\\d\\d WIB"));
		assertEquals("#BANJIR JAKARTA", text(p, R.id.topik_title));
		assertEquals("Ancol, Jakarta Utara", text(p, R.id.location));
		assertEquals("398 views", text(p, R.id.views_count));
		// the comments page of the contribution
		String comments = shadowOf((WebView) p.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The trailing "&" requires more query parameters after topicId; the URL itself is the
		// failure message.
		assertTrue(comments, comments.startsWith(System.getProperty("pasangmata.api") + "comment?contributionId=105&topicId=1&"));

		// the user dialog
		p.findViewById(R.id.tvUser).performClick();
		Dialog user = ShadowDialog.getLatestDialog();
		assertEquals("Andi Pratama", ((TextView) user.findViewById(R.id.tvUser)).getText().toString());
		user.findViewById(R.id.ivClose).performClick();

		// share: title, link, handle
		p.findViewById(R.id.shareLayout).performClick();
		// The share intent is wrapped in a chooser, so the ACTION_SEND intent is read from the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Banjir rendam permukiman " + System.getProperty("pasangmata.api") + "contribution/105 via @eyewitness_app",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// its place on the map, with the info window of its marker
		p.findViewById(R.id.location_layout).performClick();
		Host.pump(200);
		// The map fragment is found by the tag it is added under, its class's simple name.
		Fragment map = detail.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getSimpleName());
		assertEquals("Ancol, Jakarta Utara", text(map.getView(), R.id.address));
		GoogleMap gmap = ((MapView) map.getView().findViewById(R.id.map)).getMap();
		// Reflection reads the map's marker list and info window adapter, so the test can check
		// that exactly one marker is placed and render its info contents directly.
		List<Marker> markers = ReflectionHelpers.getField(gmap, "mMarkers");
		assertEquals(1, markers.size());
		assertEquals(-6.1223, markers.get(0).getPosition().latitude, 1e-6);
		GoogleMap.InfoWindowAdapter info = ReflectionHelpers.getField(gmap, "mInfoWindowAdapter");
		View window = info.getInfoContents(markers.get(0));
		assertEquals("Banjir rendam permukiman", text(window, R.id.title));
		assertEquals("Puluhan rumah terendam, warga mengungsi ke masjid.", text(window, R.id.caption));
		// Back leaves the map so the pager and its pages are reachable again for the swipe below.
		detail.onBackPressed();
		Host.pump(200);

		// a swipe shows the next contribution of the list: a text one, without picture
		((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
		Host.pump(200);
		p = Host.page(detail);
		assertEquals("Genangan mulai surut", text(p, R.id.title));
		assertEquals("Budi Santoso", text(p, R.id.tvUser));
		assertEquals(View.GONE, p.findViewById(R.id.image_layout).getVisibility());
	}

	@Test
	public void contributionByLinkPlaysVideoAndTakesReport() {
		// signed in as the app keeps a user: DetikID in the "settings" preferences
		DetikID me = new DetikID(RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE));
		// The user must be saved before the activity is built, because the comments URL checked
		// below already carries this user's act key as accessToken.
		me.setId("u1001");
		me.setName("Budi Santoso");
		me.setUsername("budi");
		me.setActKey("seed-token-budi");
		me.saveDetikID();

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://citizen.example/contribution/119"));
		// setClass sends the ACTION_VIEW link straight to DetailKontribusi; the contribution id
		// comes from the link's path.
		link.setClass(RuntimeEnvironment.getApplication(), DetailKontribusi.class);
		DetailKontribusi detail = Robolectric.buildActivity(DetailKontribusi.class, link).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// A link loads a single contribution, so the pager holds exactly one page once the load is
		// done.
		assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() == 1));
		Host.pump(200);
		View p = Host.page(detail);
		assertEquals("Video banjir di Kemang", text(p, R.id.title));
		assertEquals(View.VISIBLE, p.findViewById(R.id.ivPlay).getVisibility());
		assertTrue(shadowOf((WebView) p.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("&accessToken=seed-token-budi"));

		// the video opens in a player
		p.findViewById(R.id.image_layout).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals(System.getProperty("pasangmata.api") + "files/video.mp4", play.getDataString());

		// report abuse: "Spam" reaches the server under the signed-in user
		p.findViewById(R.id.reportLayout).performClick();
		// Item 0 of the report dialog arrives at the server as reportType "1", one more than the
		// item index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Host.waitFor(() -> reports().size() == 1));
		JSONObject report = reports().get(0);
		assertEquals("119", report.optString("contributionId"));
		assertEquals("u1001", report.optString("reporterId"));
		assertEquals("1", report.optString("reportType"));
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& getString(R.string.success_send_report).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));

		// a report that fails, then one that goes through: one answer each
		HttpContext empty = Host.answer("/reportAbuses", "");
		try {
			p.findViewById(R.id.reportLayout).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			assertTrue(Host.waitFor(() -> getString(R.string.failed_send_report).equals(
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		} finally {
			empty.getServer().removeContext(empty);
		}
		// Counting from here isolates the third report: its type chooser plus one result dialog
		// make exactly two, so a result shown twice would raise the count to shown + 3.
		int shown = ShadowDialog.getShownDialogs().size();
		p.findViewById(R.id.reportLayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Host.waitFor(() -> reports().size() == 2));
		// The pump leaves time for a late extra dialog to appear before the count is checked.
		Host.pump(500);
		assertEquals(shown + 2, ShadowDialog.getShownDialogs().size()); // the report types and one answer
	}

	/** With the device's location off, the contribution's map asks for the location settings. */
	@Test
	public void mapAsksForLocationSettingsWhenLocationIsOff() {
		// Location is switched off before the screen opens, so tapping the place shows the
		// settings alert instead of the map.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLocationEnabled(false);
		DetailKontribusi detail = secondOfTopicOne();
		Host.page(detail).findViewById(R.id.location_layout).performClick();
		Host.pump(200);
		assertEquals(getString(R.string.location_setting_not_yet_activated),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void linkToAMissingContributionShowsNoPage() {
		// the server answers 404 with an error body, which is no contribution
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://citizen.example/contribution/999"));
		link.setClass(RuntimeEnvironment.getApplication(), DetailKontribusi.class);
		DetailKontribusi detail = Robolectric.buildActivity(DetailKontribusi.class, link).setup().get();
		// Settling first ensures the 404 load has finished; a zero count before that could only
		// mean the page had not arrived yet.
		Host.settle();
		assertEquals(0, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
	}

	/** The abuse reports the replacement server has taken. */
	@SuppressWarnings("unchecked")
	private static List<JSONObject> reports() {
		// The list is read under the backend's lock and copied, so callers iterate a snapshot
		// while server threads may add more reports.
		Object backend = ReflectionHelpers.getStaticField(ReplacementServer.class, "backend");
		synchronized (backend) {
			return new ArrayList<>((List<JSONObject>) ReflectionHelpers.getField(backend, "reports"));
		}
	}

	@Test
	public void topicByIdPagesExpandsSharesAndTakesContribution() {
		DetailTopik topic = topicById("2");
		ListView list = (ListView) topic.findViewById(R.id.list);
		// Topic 2's first load fills 11 entries, the header included.
		assertTrue(Host.waitFor(() -> list.getCount() == 11));
		assertEquals("#LALU LINTAS", ((TextView) topic.findViewById(R.id.action_bar_title)).getText().toString());
		// Child 0 is the header only while the list is scrolled to its top; once scrolled, child
		// indexes shift.
		View header = list.getChildAt(0); // the list is at its top
		assertEquals("#LALU LINTAS", text(header, R.id.title));
		assertEquals("Kemacetan, kecelakaan dan jalan rusak.", text(header, R.id.description));
		assertEquals("Ojek pangkalan tertib", ((KontribusiItem) list.getItemAtPosition(1)).getTitle());

		// expand / collapse of the description
		TextView desc = (TextView) header.findViewById(R.id.description);
		header.findViewById(R.id.expand_indicator).performClick();
		// Expanding raises the description's limit to 500 lines, and collapsing restores 3.
		assertEquals(500, desc.getMaxLines());
		header.findViewById(R.id.expand_indicator).performClick();
		assertEquals(3, desc.getMaxLines());

		// share
		header.findViewById(R.id.llShare).performClick();
		Intent share = shadowOf(topic).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Berikan kontribusi Anda dalam topik Lalu Lintas " + System.getProperty("pasangmata.api")
				+ "topic/2 di @pasangmata", share.getStringExtra(Intent.EXTRA_TEXT));

		// add a contribution to it (storage permission granted earlier): the type dialog, text -> the form
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		header.findViewById(R.id.llAddKontribusi).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_layout).performClick();
		Intent send = shadowOf(topic).getNextStartedActivity();
		assertEquals(SendKontribusi.class.getName(), send.getComponent().getClassName());
		assertEquals("Lalu Lintas", send.getStringExtra("topik_selected"));

		// scrolled to its end, the list loads the topic's second page
		row(list, 10);
		assertTrue(Host.waitFor(() -> list.getCount() == 13));
		assertEquals("Macet total di Semanggi", ((KontribusiItem) list.getItemAtPosition(11)).getTitle());
		// a row without photo shows no photo of a recycled row
		((KontribusiItem) list.getItemAtPosition(4)).setFiles_photo("");
		// The view bound for position 2 is passed back as the recycled view for position 4, whose
		// photo was just cleared; the image must still end up GONE.
		assertEquals(View.GONE, list.getAdapter().getView(4, list.getAdapter().getView(2, null, list), list).findViewById(R.id.image).getVisibility());
	}

	/** Job 7 rule: a page that arrives while the topic screen is away still ends the spinner, and paging goes on. */
	@Test
	public void topicPageArrivingWhileAwayStillLoads() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailTopik.class).putExtra("data", "2");
		ActivityController<DetailTopik> c = Robolectric.buildActivity(DetailTopik.class, i).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) c.get().findViewById(R.id.swipe_refresh_layout);
		assertTrue(Host.waitFor(() -> list.getCount() == 11 && !swipe.isRefreshing()));
		// Holding the backend's lock while scrolling and stopping the screen keeps the server from
		// answering until the activity is stopped, as the server takes the same lock that
		// reports() uses.
		synchronized (ReflectionHelpers.getStaticField(ReplacementServer.class, "backend")) { // the server answers later
			row(list, 10);
			c.pause().stop();
		}
		// Settling after the lock is released lets the delayed page arrive while the activity is
		// stopped.
		Host.settle();
		// After restart and resume, the page that arrived while stopped must show up and the
		// spinner must be off.
		c.restart().resume();
		assertTrue(Host.waitFor(() -> list.getCount() == 13 && !swipe.isRefreshing()));
	}

	/**
	 * Resolves string resources through the test application, so checks compare against the same
	 * text the screens use.
	 */
	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
