package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brinodor.pasangmata.fragments.KontribusiAjaFragment;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.fragments.TopikWP;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.sun.net.httpserver.HttpContext;

import java.util.ArrayList;
import java.util.List;


/** The lists behind the bottom menu (contributions, topics) and the search screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Before
	public void setUp() {
		Host.start();
		// Without it Robolectric's AbsSpinner calls the listener at once on setSelection(int),
		// besides the call the layout makes as on Android, and each list is asked for twice.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		Host.settle();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Home as Splash opens it on a later start, once its feed tab is in. (Robolectric still hands
	 * a fragment a broadcast sent before its receiver was unregistered; Android drops it.)
	 */
	private static Home home() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Home.class);
		i.putExtra("id", KontribusiWP.class.getSimpleName());
		Home home = Robolectric.buildActivity(Home.class, i).setup().get();
		Fragment feed = tab(home, KontribusiWP.class);
		assertTrue(Host.waitFor(() -> !loading(feed)
				&& DatabaseUtils.queryNumEntries(Splash.mRSSDB.getReadableDatabase(), "tbl_topik") > 0));
		return home;
	}

	private static Fragment tab(Home home, Class<?> c) {
		return home.getSupportFragmentManager().findFragmentByTag(c.getSimpleName());
	}

	private static void refresh(View root) {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
	}

	private static String title(ListView list, int pos) {
		return ((KontribusiItem) list.getItemAtPosition(pos)).getTitle();
	}

	/** The visible row of list position pos. */
	private static View row(ListView list, int pos) {
		list.setSelection(pos);
		Host.pump(100);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static boolean loading(Fragment f) {
		return ((SwipeRefreshLayout) f.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing();
	}

	/** The types of the list's contributions, one digit each. */
	private static String types(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			sb.append(((KontribusiItem) list.getItemAtPosition(i)).getType());
		return sb.toString();
	}

	@Test
	public void contributionsTabFiltersPagesOpensAndBookmarks() {
		Home home = home();
		home.findViewById(R.id.btnCont).performClick();
		Host.pump(100);
		Fragment f = tab(home, KontribusiAjaFragment.class);
		assertEquals(getString(R.string.kontribusi), ((TextView) home.findViewById(R.id.action_bar_title)).getText().toString());
		ListView list = (ListView) f.getView().findViewById(R.id.swipe_refresh_list_view);
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && !loading(f)));
		assertEquals("Penanaman mangrove", title(list, 0));
		assertEquals("Bakso gerobak keliling", title(list, 9));
		// a row without photo shows no photo or quote mark of a recycled row
		((KontribusiItem) list.getItemAtPosition(3)).setFiles_photo("");
		assertEquals(View.GONE, list.getAdapter().getView(3, list.getAdapter().getView(0, null, list), list).findViewById(R.id.image).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list).findViewById(R.id.kutip).getVisibility());

		// scrolled to its end, the list loads page 2 below page 1; a pull to refresh goes back to page 1
		row(list, 9);
		assertTrue(Host.waitFor(() -> list.getCount() == 20 && !loading(f)));
		assertEquals("Es selendang mayang", title(list, 10));
		refresh(f.getView());
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && !loading(f)));
		assertEquals("Penanaman mangrove", title(list, 0));

		// "Video": the video contributions only, newest first
		((Spinner) f.getView().findViewById(R.id.contribution_type_spinner)).setSelection(2);
		assertTrue(Host.waitFor(() -> types(list).equals("2222222222") && !loading(f)));
		assertEquals("Penanaman mangrove", title(list, 0));
		assertEquals("Pasar takjil ramai", title(list, 1));

		// the bookmark icon of a row saves it
		row(list, 1).findViewById(R.id.bookmark_contribution).performClick();
		assertEquals(getString(R.string.bookmark_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DatabaseUtils.queryNumEntries(Splash.mRSSDB.getReadableDatabase(), "tbl_kontribusi",
				"function='bookmark' and contributionId='127'"));

		// a tap opens that contribution in the detail pager
		list.performItemClick(row(list, 1), 1, 0);
		DetailKontribusi detail = (DetailKontribusi) Host.follow();
		Host.pump(200);
		assertTrue(Host.texts(Host.page(detail)).contains("Pasar takjil ramai"));
	}

	@Test
	public void topicsTabSwitchesOpensAndAddsToOpenTopic() {
		Home home = home();
		home.findViewById(R.id.btnTopic).performClick();
		Host.pump(100);
		Fragment f = tab(home, TopikWP.class);
		assertEquals(getString(R.string.topik), ((TextView) home.findViewById(R.id.action_bar_title)).getText().toString());
		ListView list = (ListView) f.getView().findViewById(R.id.swipe_refresh_list_view);
		// hottest first: the most contributions (the 5 topics are one page: no more to load)
		assertTrue(Host.waitFor(() -> list.getCount() == 5 && !loading(f)));
		assertEquals("#LALU LINTAS\n12\n", rowTexts(list, 0, R.id.title, R.id.tvKon));
		assertEquals("#BANJIR JAKARTA\n6\n", rowTexts(list, 3, R.id.title, R.id.tvKon));
		assertEquals(getString(R.string.contribution_closed),
				((TextView) row(list, 4).findViewById(R.id.textKontribusi)).getText().toString());

		// "Terbaru": the latest topics are loaded in their place (the seed's order is the same)
		((Spinner) f.getView().findViewById(R.id.contribution_type_spinner)).setSelection(1);
		assertTrue(Host.waitFor(() -> DatabaseUtils.queryNumEntries(Splash.mRSSDB.getReadableDatabase(), "tbl_topik",
				"function='latest'") == 5 && !loading(f)));
		assertEquals(5, list.getCount());
		assertEquals("#PEMILU 2024\n0\n", rowTexts(list, 4, R.id.title, R.id.tvKon));

		// "add contribution" on an open topic: storage permission, then the type dialog; text -> the form
		row(list, 3).findViewById(R.id.btnAdd).performClick();
		Host.allow(home, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_layout).performClick();
		Intent send = shadowOf(home).getNextStartedActivity();
		assertEquals(SendKontribusi.class.getName(), send.getComponent().getClassName());
		assertEquals("Banjir Jakarta", send.getStringExtra("topik_selected"));

		// a tap opens the topic with its item
		list.performItemClick(row(list, 3), 3, 0);
		DetailTopik topic = (DetailTopik) Host.follow();
		assertEquals("#BANJIR JAKARTA", ((TextView) topic.findViewById(R.id.action_bar_title)).getText().toString());
	}

	/**
	 * The lists take a load that ends while Home is away or after a newer load was started, and a
	 * failed refresh keeps the pages shown.
	 */
	@Test
	public void listsTakeLoadsEndingAwayOrOverlappedAndKeepPagesOnFailedRefresh() {
		resetTypes();
		ActivityController<Home> c = Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(),
				Home.class).putExtra("id", KontribusiWP.class.getSimpleName())).setup();
		Home home = c.get();
		assertTrue(Host.waitFor(() -> !loading(tab(home, KontribusiWP.class))));
		home.findViewById(R.id.btnCont).performClick();
		Host.pump(100);
		Fragment f = tab(home, KontribusiAjaFragment.class);
		ListView list = (ListView) f.getView().findViewById(R.id.swipe_refresh_list_view);
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && !loading(f)));
		row(list, 9);
		assertTrue(Host.waitFor(() -> list.getCount() == 20 && !loading(f)));

		// a refresh that fails keeps pages 1 and 2: the next scroll brings page 3
		HttpContext empty = Host.answer("/contributions/latest", "");
		try {
			refresh(f.getView());
			assertTrue(Host.waitFor(() -> !loading(f)));
		} finally {
			empty.getServer().removeContext(empty);
		}
		row(list, 19);
		assertTrue(Host.waitFor(() -> list.getCount() == 30 && !loading(f)));
		assertEquals("Kerja bakti warga", title(list, 20));

		// a refresh that ends while Home is away is shown
		refresh(f.getView());
		c.pause().stop();
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && !loading(f)));
		c.restart().resume();

		// a filter picked while a load more runs: its list comes
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScroll(list, 0, 10, 10);
		((Spinner) f.getView().findViewById(R.id.contribution_type_spinner)).setSelection(2);
		assertTrue(Host.waitFor(() -> types(list).equals("2222222222") && !loading(f)));

		// a filter without contributions: the list empties
		HttpContext none = Host.answer("/contributions/latestByType", "{\"info\":{\"allPage\":0,\"allData\":0},\"result\":[]}");
		try {
			((Spinner) f.getView().findViewById(R.id.contribution_type_spinner)).setSelection(1);
			assertTrue(Host.waitFor(() -> !loading(f)));
			Host.pump(500);
			assertEquals(0, list.getCount());
		} finally {
			none.getServer().removeContext(none);
		}

		// the topics tab: the same while away
		home.findViewById(R.id.btnTopic).performClick();
		Host.pump(100);
		Fragment t = tab(home, TopikWP.class);
		assertTrue(Host.waitFor(() -> !loading(t)));
		refresh(t.getView());
		c.pause().stop();
		assertTrue(Host.waitFor(() -> !loading(t)));
		c.restart().resume();
		ListView topics = (ListView) t.getView().findViewById(R.id.swipe_refresh_list_view);
		assertEquals(5, topics.getCount());

		// "Terbaru" without topics: the list empties
		HttpContext noTopic = Host.answer("/topics/latest", "{\"info\":{\"allPage\":0,\"allData\":0},\"result\":[]}");
		try {
			((Spinner) t.getView().findViewById(R.id.contribution_type_spinner)).setSelection(1);
			assertTrue(Host.waitFor(() -> !loading(t)));
			Host.pump(500);
			assertEquals(0, topics.getCount());
		} finally {
			noTopic.getServer().removeContext(noTopic);
			resetTypes();
		}
	}

	/** The list types a start of the app picks (Splash keeps them in static fields, so they outlive a test). */
	private static void resetTypes() {
		Splash.setContributionTypeOnSpinner("semua");
		Splash.setTopicTypeOnSpinner("hot");
	}

	/** The texts of the given views of list row pos, one a line. */
	private static String rowTexts(ListView list, int pos, int... ids) {
		View row = row(list, pos);
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(((TextView) row.findViewById(id)).getText()).append('\n');
		return sb.toString();
	}

	private static Search search() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Search.class);
		i.putExtra("tab_selected", "kontribusi");
		return Robolectric.buildActivity(Search.class, i).setup().get();
	}

	private static void submit(Search s, String keyword) {
		Host.pump(100);
		((SearchView) ReflectionHelpers.getField(s, "mSearchView")).setQuery(keyword, true);
	}

	@Test
	public void searchCountsHitsOnBothTabsAndOpensThem() {
		Search s = search();
		ListView list = (ListView) s.findViewById(R.id.swipe_refresh_list_view);
		submit(s, "banjir");
		assertTrue(Host.waitFor(() -> list.getCount() == 4));
		assertEquals("3 kontribusi untuk \"banjir\"\n", rowTexts(list, 0, R.id.result));
		assertEquals("Banjir rendam permukiman", title(list, 1));
		assertEquals("Posko banjir butuh bantuan", title(list, 3));

		// a hit opens in the detail pager
		list.performItemClick(row(list, 3), 3, 0);
		DetailKontribusi detail = (DetailKontribusi) Host.follow();
		Host.pump(200);
		assertTrue(Host.texts(Host.page(detail)).contains("Posko banjir butuh bantuan"));

		// the topic tab runs the same keyword on the topics
		row(list, 0).findViewById(R.id.topic_tab).performClick();
		assertTrue(Host.waitFor(() -> list.getCount() == 2 && list.getItemAtPosition(1) instanceof TopikItem));
		assertEquals("1 topik untuk \"banjir\"\n", rowTexts(list, 0, R.id.result));
		assertEquals("#BANJIR JAKARTA\n6\n", rowTexts(list, 1, R.id.title, R.id.tvKon));
		list.performItemClick(row(list, 1), 1, 0);
		DetailTopik topic = (DetailTopik) Host.follow();
		assertEquals("#BANJIR JAKARTA", ((TextView) topic.findViewById(R.id.action_bar_title)).getText().toString());
	}

	/** Rule: when page 1 of a keyword search finds nothing, the latest contributions are shown. */
	@Test
	public void searchWithoutHitsShowsLatest() {
		Search s = search();
		ListView list = (ListView) s.findViewById(R.id.swipe_refresh_list_view);
		submit(s, "zzz");
		assertTrue(Host.waitFor(() -> list.getCount() == 11));
		assertEquals("Kontribusi untuk \"zzz\" tidak ditemukan\n" + getString(R.string.recent_contribution) + "\n",
				rowTexts(list, 0, R.id.result, R.id.recent));
		assertEquals("Penanaman mangrove", title(list, 1));
		// an untitled text row recycled for a titled one without photo: its title shows, the quote mark doesn't
		((KontribusiItem) list.getItemAtPosition(2)).setTitle("");
		((KontribusiItem) list.getItemAtPosition(4)).setFiles_photo("");
		View recycled = list.getAdapter().getView(4, list.getAdapter().getView(2, null, list), list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.kutip).getVisibility());

		// the same on the topic tab: the latest topics
		row(list, 0).findViewById(R.id.topic_tab).performClick();
		assertTrue(Host.waitFor(() -> list.getCount() == 6));
		assertEquals("Topik untuk \"zzz\" tidak ditemukan\n" + getString(R.string.recent_topic) + "\n",
				rowTexts(list, 0, R.id.result, R.id.recent));
		assertEquals("#LALU LINTAS\n", rowTexts(list, 1, R.id.title));
	}

	/** Rule: a page that arrives while the search screen is paused still ends its load. */
	@Test
	public void searchPausedWhileLoadingShowsItsHits() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("tab_selected", "kontribusi");
		ActivityController<Search> c = Robolectric.buildActivity(Search.class, i).setup();
		ListView list = (ListView) c.get().findViewById(R.id.swipe_refresh_list_view);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) c.get().findViewById(R.id.swipe_refresh_layout);
		submit(c.get(), "banjir");
		c.pause();
		Host.pump(500);
		c.resume();
		assertTrue(Host.waitFor(() -> list.getCount() == 4 && !swipe.isRefreshing()));
	}

	/** Rule: a failed search stops its spinner; with nothing cached the latest list is asked for once. */
	@Test
	public void failedSearchStopsItsSpinner() {
		Search s = search();
		ListView list = (ListView) s.findViewById(R.id.swipe_refresh_list_view);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) s.findViewById(R.id.swipe_refresh_layout);
		List<HttpContext> failing = new ArrayList<>();
		for (String path : new String[] { "/search/contribution", "/search/topic", "/contributions/latest", "/topics/latest" })
			failing.add(Host.answer(path, ""));
		try {
			submit(s, "banjir");
			assertTrue(Host.waitFor(() -> !swipe.isRefreshing()));
			assertEquals(1, list.getCount());
			row(list, 0).findViewById(R.id.topic_tab).performClick();
			assertTrue(Host.waitFor(() -> !swipe.isRefreshing()));
			assertEquals(1, list.getCount());
		} finally {
			failing.forEach(c -> c.getServer().removeContext(c));
		}
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
