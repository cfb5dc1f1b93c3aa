/*
 * Robolectric tests of saved contributions. A contribution is saved from the detail screen's
 * button, from a topic list row's button or through PasangMataActivity.bookmarkContribution. The
 * tests then check the database's tbl_kontribusi rows, the drawer's bookmark list, its order and
 * deletion, and what remains after Home is destroyed. Each test runs between Host.start and
 * Host.settle. The helpers open a detail by id, start Home, reach the bookmark list through the
 * drawer, and read toasts, resources, row titles and confirmation dialogs.
 */
package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.items.KontribusiItem;

/** Saved contributions: the bookmark buttons, the drawer's list of them, and what survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		// Being @After, this runs after every test, whether it passed or failed.
		Host.settle();
	}

	/** A contribution opened by its id alone, as from a push. */
	private static DetailKontribusi detailById(String id) {
		// Only the id goes in the "data" extra, so the detail must fetch the contribution itself;
		// a pager adapter with one page shows it has arrived.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailKontribusi.class);
		i.putExtra("data", id);
		DetailKontribusi detail = Robolectric.buildActivity(DetailKontribusi.class, i).setup().get();
		assertTrue(Host.waitFor(() -> ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount() == 1));
		Host.pump(200);
		return detail;
	}

	private static Home home() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Home.class);
		// Home is started with the extra "id" set to KontribusiWP's simple class name.
		i.putExtra("id", KontribusiWP.class.getSimpleName());
		return Robolectric.buildActivity(Home.class, i).setup().get();
	}

	/** The drawer's "KONTRIBUSI TERSIMPAN" row. */
	private static BookmarkList bookmarksFromDrawer(Home home) {
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		drawer.openDrawer(home.findViewById(R.id.left_drawer), false);
		Host.pump(100);
		ListView menu = (ListView) home.findViewById(R.id.list_drawer);
		// Only rows already laid out (getChildAt) are searched; the first whose text starts with
		// the title is clicked through performItemClick, with its child index as position.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (Host.texts(menu.getChildAt(i)).startsWith("KONTRIBUSI TERSIMPAN")) {
				menu.performItemClick(menu.getChildAt(i), i, 0);
				return (BookmarkList) Host.follow();
			}
		}
		// Fails the test when the drawer has no laid-out bookmark row.
		throw new AssertionError("no bookmark row in the drawer");
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String titles(ListView list) {
		// Each laid-out row's title is followed by a newline, so expected strings end with "\n"
		// and list order is part of the comparison.
		Host.pump(100);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			sb.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('\n');
		return sb.toString();
	}

	private static void yes() {
		// Confirms the latest dialog with its positive button, then pumps so the list can update.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump(100);
	}

	@Test
	public void bookmarksSavedOnceListedNewestFirstAndDeleted() {
		// from the detail's button
		View p = Host.page(detailById("101"));
		p.findViewById(R.id.bookmarkLayout).performClick();
		assertEquals(getString(R.string.bookmark_sucess), toast());
		assertEquals(getString(R.string.bookmarked), ((TextView) p.findViewById(R.id.bookmark_text)).getText().toString());
		// a text contribution has no photo: it is saved all the same
		Host.page(detailById("144")).findViewById(R.id.bookmarkLayout).performClick();

		// from a list row's button; a second time is refused
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailTopik.class);
		i.putExtra("data", "1");
		DetailTopik topic = Robolectric.buildActivity(DetailTopik.class, i).setup().get();
		ListView rows = (ListView) topic.findViewById(R.id.list);
		assertTrue(Host.waitFor(() -> rows.getChildCount() > 1));
		// The same row's button is pressed twice: the first press saves, the second is refused
		// with exist_bookmark.
		rows.getChildAt(1).findViewById(R.id.bookmark_contribution).performClick();
		assertEquals(getString(R.string.bookmark_sucess), toast());
		rows.getChildAt(1).findViewById(R.id.bookmark_contribution).performClick();
		assertEquals(getString(R.string.exist_bookmark), toast());
		// Even after the refused press, exactly one bookmark row exists for contribution 105.
		assertEquals(1, DatabaseUtils.queryNumEntries(Splash.mRSSDB.getReadableDatabase(), "tbl_kontribusi",
				"function='bookmark' and contributionId='105'"));

		// the drawer's list: newest first; a tap opens that one
		BookmarkList saved = bookmarksFromDrawer(home());
		assertEquals("KONTRIBUSI TERSIMPAN", ((TextView) saved.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) saved.findViewById(R.id.swipe_refresh_list_view);
		// Three saved items, listed with the one saved last first.
		assertEquals("Banjir rendam permukiman\nSaluran air tersumbat\nGenangan di Jalan Thamrin\n", titles(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		View opened = Host.page((DetailKontribusi) Host.follow());
		assertEquals("Banjir rendam permukiman", ((TextView) opened.findViewById(R.id.title)).getText().toString());

		// delete one, then all
		list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
		yes();
		assertEquals("Saluran air tersumbat\nGenangan di Jalan Thamrin\n", titles(list));
		saved.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		yes();
		assertEquals(0, list.getCount());
		TextView none = (TextView) saved.findViewById(R.id.no_item_textview);
		assertEquals(View.VISIBLE, none.getVisibility());
		// An empty list shows the no_bookmark_yet message in the visible no-item view.
		assertEquals(getString(R.string.no_bookmark_yet), none.getText().toString());
	}

	/** Rule: a recycled row shows neither picture nor quote mark for a bookmark that has neither. */
	@Test
	public void recycledRowShowsNothingForABookmarkWithoutPhoto() {
		Host.page(detailById("101")).findViewById(R.id.bookmarkLayout).performClick();
		Host.page(detailById("144")).findViewById(R.id.bookmarkLayout).performClick();
		KontribusiItem noPhoto = new KontribusiItem();
		noPhoto.setContributionId("199");
		noPhoto.setType("1");
		noPhoto.setTitle("Foto menyusul");
		// Saved directly, with only id, type and title set, so it is the newest and must head the
		// list.
		PasangMataActivity.bookmarkContribution(RuntimeEnvironment.getApplication(), noPhoto);
		ListView list = (ListView) bookmarksFromDrawer(home()).findViewById(R.id.swipe_refresh_list_view);
		assertEquals("Foto menyusul\nSaluran air tersumbat\nGenangan di Jalan Thamrin\n", titles(list));
		ListAdapter rows = list.getAdapter();
		for (int shown = 1; shown < 3; shown++) {
			// Rows 1 and 2 are built fresh and then passed as convertView for row 0; the
			// photo-less item must hide the picture and quote mark those rows had shown.
			View row = rows.getView(0, rows.getView(shown, null, list), list);
			assertTrue(row.findViewById(R.id.kutip).getVisibility() != View.VISIBLE && row.findViewById(R.id.image).getVisibility() != View.VISIBLE);
		}
	}

	/** Rule: the cache clear at Home.onDestroy (Database.deleteAllData) drops the lists and keeps the bookmarks. */
	@Test
	public void closingHomeKeepsBookmarksAcrossRestart() {
		Host.page(detailById("101")).findViewById(R.id.bookmarkLayout).performClick();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Home.class);
		i.putExtra("id", KontribusiWP.class.getSimpleName());
		ActivityController<Home> home = Robolectric.buildActivity(Home.class, i).setup();
		SQLiteDatabase db = Splash.mRSSDB.getReadableDatabase();
		SwipeRefreshLayout feed = (SwipeRefreshLayout) home.get().findViewById(R.id.swipe_refresh_layout);
		// Before destroying Home, the test waits for the feed to load, so topics and "latest" rows
		// are in the database and the clear has something to remove.
		assertTrue(Host.waitFor(() -> !feed.isRefreshing() && DatabaseUtils.queryNumEntries(db, "tbl_topik") > 0));
		assertTrue(DatabaseUtils.queryNumEntries(db, "tbl_kontribusi", "function='latest'") > 0);

		home.pause().stop().destroy();
		// After destroy, only bookmark rows are left in tbl_kontribusi and tbl_topik is empty.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "tbl_kontribusi", "function<>'bookmark'"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "tbl_topik"));

		// the next start (a new database handle) still lists it
		Host.start();
		BookmarkList saved = bookmarksFromDrawer(home());
		// Only the bookmark saved from contribution 101 survives, so its title is the single row.
		assertEquals("Genangan di Jalan Thamrin\n", titles((ListView) saved.findViewById(R.id.swipe_refresh_list_view)));
	}
}
