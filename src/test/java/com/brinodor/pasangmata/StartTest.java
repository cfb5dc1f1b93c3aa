/*
 * Checks the launcher Splash screen and the walkthrough under Robolectric. The first test launches
 * Splash twice, before and after skipping the walkthrough, to cover the first-start route and the
 * later route to Home's KontribusiWP tab. The second test builds WalkthroughActivity directly and
 * moves its pager, checking the dots, arrow, skip control and final start button. The shadow of
 * app records started activities, which the tests read one at a time.
 */
package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.widget.CustomViewPager;
import com.brinodor.pasangmata.widget.IndicatorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen and the walkthrough (jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.settle();
	}

	/**
	 * The MAIN/LAUNCHER intent is the one a home screen sends; setup runs create, start and
	 * resume.
	 */
	private Activity startFromLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Splash.class, main).setup().get();
	}

	/** Job 1: the first start makes the database and leads to the walkthrough after 1.5 s, later starts to Home's feed tab. */
	@Test
	public void firstStartShowsWalkthroughLaterStartsOpenHomeFeed() {
		Activity splash = startFromLauncher();
		assertNotNull(Splash.mRSSDB);
		// On first start the database exists with an empty tbl_kontribusi.
		assertEquals(0, Splash.mRSSDB.getReadableDatabase().query("tbl_kontribusi", null, null, null, null, null, null).getCount());

		// The 1.5 s delay is checked from both sides: nothing has started at 1200 ms, and the
		// walkthrough has started by 1600 ms (1200 + 400).
		Host.pump(1200);
		assertNull(shadowOf(app).getNextStartedActivity());
		Host.pump(400);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("splash", next.getStringExtra("from"));
		assertTrue(splash.isFinishing());

		// the user skips the walkthrough; the next start goes straight to Home
		Host.launch(next).findViewById(R.id.skip_layout).performClick();
		// This discards the Home intent that skip starts, so it is not mistaken for the one the
		// second launch starts.
		shadowOf(app).getNextStartedActivity();

		startFromLauncher();
		// 1600 ms is past the 1.5 s delay, so the second launch has already moved on to Home.
		Host.pump(1600);
		Home home = (Home) Host.follow();
		assertEquals(KontribusiWP.class.getSimpleName(), home.getIntent().getStringExtra("id"));
		Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(tab instanceof KontribusiWP);
		// The feed loads from the server asynchronously; a topic tag appearing in the tab's text
		// shows the data arrived.
		assertTrue(Host.waitFor(() -> Host.texts(tab.getView()).contains("#BANJIR JAKARTA")));
	}

	/** Job 2: the dots and the skip control follow the slides; the last slide's start button opens Home and keeps "start". */
	@Test
	public void walkthroughDotsFollowSlidesAndLastSlideStartsHome() {
		Intent intent = new Intent(app, WalkthroughActivity.class).putExtra("from", "splash");
		WalkthroughActivity walk = Robolectric.buildActivity(WalkthroughActivity.class, intent).setup().get();
		CustomViewPager pager = walk.findViewById(R.id.pager);
		IndicatorView dots = walk.findViewById(R.id.index_gallery);
		View skip = walk.findViewById(R.id.skip_layout);
		ImageView arrow = walk.findViewById(R.id.arrow);
		// Eight slides give eight dots, with the first dot red at the start.
		assertEquals(8, dots.getChildCount());
		assertEquals(R.drawable.dot_red, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_chevron_right_white_36dp, shadowOf(arrow.getDrawable()).getCreatedFromResId());

		// After moving to slide 3, dot 0 turns grey, dot 3 turns red, the arrow turns red and skip
		// stays visible.
		pager.setCurrentItem(3);
		Host.pump(100);
		assertEquals(R.drawable.dot_grey, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dot_red, shadowOf(((ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertEquals(R.drawable.ic_chevron_right_red_36dp, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		assertTrue(Host.texts(slide(walk, 3)).contains(walk.getString(R.string.walktrough_3_title)));

		// Index 7 is the last of eight slides, where skip is hidden and the start button shows.
		pager.setCurrentItem(7);
		Host.pump(100);
		assertEquals(7, dots.getCurrent());
		// dots made again, fewer than the current one: the first is current
		dots.setMaxItem(4);
		assertEquals(R.drawable.dot_red, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, skip.getVisibility());
		slide(walk, 7).findViewById(R.id.start_button).performClick();

		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals(KontribusiWP.class.getSimpleName(), home.getStringExtra("id"));
		assertTrue(walk.isFinishing());
		// The default passed here is true, so false proves the walkthrough wrote "start" as false.
		assertFalse(app.getSharedPreferences("settings", 0).getBoolean("start", true));
	}

	/**
	 * Finds the slide by its "position" argument. Null fragments and arguments are skipped, and
	 * the -1 default matches no slide. An AssertionError makes a missing slide fail the test.
	 */
	private static View slide(WalkthroughActivity walk, int position) {
		for (Fragment f : walk.getSupportFragmentManager().getFragments())
			if (f != null && f.getArguments() != null && f.getArguments().getInt("position", -1) == position) return f.getView();
		throw new AssertionError("no slide " + position);
	}
}
