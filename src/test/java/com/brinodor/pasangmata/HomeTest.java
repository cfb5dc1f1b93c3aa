package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.brinodor.detikconnect.DetikID;
import com.brinodor.pasangmata.fragments.KontribusiWP;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/** Home: the feed tab, the drawer and push (jobs 3, 12, 18) and the feed's paging rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Application app;
	private Home home;
	private ListView feed;
	private SwipeRefreshLayout swipe;

	@Before
	public void setUp() {
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.settle();
	}

	/** Home on the feed tab, as Splash opens it, once its first page is shown (3 topics, the popular pick, 10 latest). */
	private void openFeed() {
		home = (Home) Host.launch(new Intent(app, Home.class).putExtra("id", KontribusiWP.class.getSimpleName()));
		feed = (ListView) home.findViewById(R.id.swipe_refresh_list_view);
		swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout);
		assertTrue(Host.waitFor(() -> feed.getCount() == 14 && !swipe.isRefreshing()));
	}

	/** Scrolls the feed to its end and waits until it holds rows. */
	private void scrollToEndFor(int rows) {
		feed.setSelection(feed.getCount() - 1);
		assertTrue(Host.waitFor(() -> feed.getCount() == rows && !swipe.isRefreshing()));
	}

	private String title(int position) {
		return ((KontribusiItem) feed.getItemAtPosition(position)).getTitle();
	}

	/** Binds the row of position twice, as the list does while it scrolls, and waits for the one banner it should hold. */
	private void assertBannersAfterRebind(int position) {
		ViewGroup banners = (ViewGroup) feed.getAdapter().getView(position, feed.getAdapter().getView(position, null, feed), feed)
				.findViewById(R.id.banner_ads);
		assertEquals(1, banners.getChildCount());
		assertTrue(Host.waitFor(() -> banners.getChildAt(0).findViewById(R.id.layout_banner).getVisibility() == View.VISIBLE));
	}

	private View row(int position) {
		return feed.getChildAt(position - feed.getFirstVisiblePosition());
	}

	/** Job 3: topic rows, the popular pick, the latest, the ad; taps, search, load more and pull to refresh. */
	@Test
	public void feedShowsTopicsPopularLatestAndAdAndLeadsOn() {
		openFeed();
		assertTrue(Host.texts(row(0)).startsWith(app.getString(R.string.topik_terhangat) + "\n#LALU LINTAS\nBARU"));
		assertTrue(Host.texts(row(1)).contains("#LINGKUNGAN KITA"));
		assertTrue(Host.texts(row(2)).contains("#BANJIR JAKARTA"));
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.popular_badge).getVisibility());
		assertTrue(Host.texts(row(3)).contains("Ajakan kurangi plastik"));
		// the ad under the last topic row, from the ads server
		View ad = ((ViewGroup) row(2).findViewById(R.id.banner_ads)).getChildAt(0);
		assertTrue(Host.waitFor(() -> ad.findViewById(R.id.layout_banner).getVisibility() == View.VISIBLE));
		assertTrue(((String) ad.findViewById(R.id.banner_img).getTag()).endsWith("files/banner-top.png"));
		// a row bound again keeps one banner; a row without photo shows no photo or quote mark of a recycled one
		assertBannersAfterRebind(2);
		((KontribusiItem) feed.getItemAtPosition(7)).setFiles_photo("");
		assertEquals(View.GONE, feed.getAdapter().getView(7, feed.getAdapter().getView(4, null, feed), feed).findViewById(R.id.image).getVisibility());
		assertEquals(View.GONE, feed.getAdapter().getView(7, feed.getAdapter().getView(5, null, feed), feed).findViewById(R.id.kutip).getVisibility());

		feed.performItemClick(row(0), 0, 0);
		Intent topic = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailTopik.class.getName(), topic.getComponent().getClassName());
		assertEquals("2", topic.getStringExtra("data"));
		feed.setSelection(3);
		Host.pump(100);
		assertEquals(View.GONE, row(4).findViewById(R.id.popular_badge).getVisibility());
		assertTrue(Host.texts(row(4)).contains("Penanaman mangrove"));
		feed.performItemClick(row(4), 4, 0);
		Activity detail = Host.follow();
		assertTrue(detail instanceof DetailKontribusi);
		assertTrue(Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("Penanaman mangrove")));

		shadowOf(home).clickMenuItem(R.id.action_search);
		assertEquals(Search.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		scrollToEndFor(24);
		assertEquals("Es selendang mayang", title(14));
		assertBannersAfterRebind(20);

		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		assertTrue(Host.waitFor(() -> feed.getCount() == 14 && !swipe.isRefreshing()));
		assertEquals("Penanaman mangrove", title(4));
	}

	/** Job 12: the signed-in drawer, its notifications (count, expand/collapse, newest mark kept and sent) and points. */
	@Test
	public void drawerShowsSignedInMenuNotificationsAndPoints() {
		DetikID user = new DetikID(app.getSharedPreferences("settings", Context.MODE_PRIVATE));
		user.setId("u1001");
		user.setName("Budi Santoso");
		user.setUsername("budi");
		user.setEmail("budi@mail.example");
		user.setActKey("seed-token-budi");
		user.saveDetikID();
		openFeed();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		View left = home.findViewById(R.id.left_drawer);
		ListView menu = (ListView) home.findViewById(R.id.list_drawer);

		drawer.openDrawer(left, false);
		assertTrue(Host.waitFor(() -> Host.texts(menu).startsWith("NOTIFIKASI\n4\nMy ACTIVITY\nDALAM MODERASI\n")));
		assertTrue(Host.texts(left).contains("BUDI SANTOSO"));
		assertEquals(View.GONE, home.findViewById(R.id.login_daftar).getVisibility());
		Host.pump(1000);

		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Host.pump(100);
		assertTrue(Host.texts(menu).startsWith("NOTIFIKASI\n4\nKontribusimu disetujui dan tayang: Kerak telor di Kota Tua\n"));
		assertEquals("1718193300", app.getSharedPreferences("settings", 0).getString("lower", null));
		menu.setSelection(10);
		Host.pump(100);
		assertTrue(Host.texts(menu).contains("TUKAR POIN\n2550 pt\n"));
		menu.setSelection(0);
		Host.pump(100);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Host.pump(100);
		assertTrue(Host.texts(menu).startsWith("NOTIFIKASI\n4\nMy ACTIVITY\n"));

		// the next load sends the mark: nothing newer, so no notification group
		drawer.closeDrawer(left, false);
		drawer.openDrawer(left, false);
		assertTrue(Host.waitFor(() -> Host.texts(menu).startsWith("My ACTIVITY\n")));
	}

	/** Job 18: Home registers for push with the push server; a message becomes a notification that opens the contribution and reports app_open. */
	@Test
	public void pushRegistersAndAMessageOpensTheContribution() throws Exception {
		openFeed();
		SharedPreferences prefs = app.getSharedPreferences("settings", 0);
		assertTrue(Host.waitFor(() -> !prefs.getString(Home.PROPERTY_REG_ID, "").isEmpty()));
		String regId = prefs.getString(Home.PROPERTY_REG_ID, "");
		assertTrue(Host.waitFor(() -> serverHas("pushDevices", regId)));

		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("jenis", "Kontribusi").putExtra("id", "push-77").putExtra("content", "Penanaman mangrove di Muara Angke")
				.putExtra("url", System.getProperty("pasangmata.api") + "contribution/130");
		app.sendBroadcast(message);
		Host.pump(100);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		// the service works for 5 x 5 s before it posts the notification
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		for (int i = 0; i < 400 && notifications.size() == 0; i++) Thread.sleep(100);
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.kontribusi_terbaru), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Penanaman mangrove di Muara Angke", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Activity opened = Host.launch(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(opened instanceof DetailKontribusi);
		assertTrue(Host.waitFor(() -> Host.texts(opened.getWindow().getDecorView()).contains("Penanaman mangrove")));
		assertTrue(Host.waitFor(() -> serverHas("pushOpens", "push-77")));
	}

	/** Job 18 rule: a message without type or url is dropped without a notification, and the service does not crash. */
	@Test
	public void pushWithoutTypeOrUrlPostsNothing() {
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "push-78")
				.putExtra("content", "Penanaman mangrove di Muara Angke")); // works 5 x 5 s first
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	/** A load more that fails (the server answers an empty body) steps the page back: the next one asks the same page again. */
	@Test
	public void failedLoadMoreStepsThePageBack() {
		openFeed();
		HttpContext empty = Host.answer("/contributions/latest", "");
		try {
			feed.setSelection(13);
			Host.pump(1000);
			assertTrue(Host.waitFor(() -> !swipe.isRefreshing()));
			assertEquals(14, feed.getCount());
		} finally {
			empty.getServer().removeContext(empty);
		}
		scrollToEndFor(24);
		assertEquals("Es selendang mayang", title(14));
	}

	/** Load more stops at the server's last page (allPage 4): no further page is asked for. */
	@Test
	public void loadMoreStopsAtTheLastPage() {
		openFeed();
		scrollToEndFor(24);
		scrollToEndFor(33);
		scrollToEndFor(42);
		AtomicInteger asked = new AtomicInteger();
		HttpContext counter = server().createContext("/contributions/latest", ex -> {
			asked.incrementAndGet();
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		try {
			feed.setSelection(41);
			Host.pump(1000);
			assertEquals(0, asked.get());
			assertEquals(42, feed.getCount());
			assertFalse(swipe.isRefreshing());
		} finally {
			server().removeContext(counter);
		}
	}

	/** A refresh whose topics fail keeps the pages loaded; one that ends while Home is away is shown. */
	@Test
	public void failedRefreshKeepsPagesAndOneEndingAwayIsShown() {
		ActivityController<Home> c = Robolectric.buildActivity(Home.class,
				new Intent(app, Home.class).putExtra("id", KontribusiWP.class.getSimpleName())).setup();
		home = c.get();
		feed = (ListView) home.findViewById(R.id.swipe_refresh_list_view);
		swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout);
		assertTrue(Host.waitFor(() -> feed.getCount() == 14 && !swipe.isRefreshing()));
		scrollToEndFor(24);
		SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
		HttpContext empty = Host.answer("/topics/menu", "");
		try {
			refresh.onRefresh();
			assertTrue(Host.waitFor(() -> !swipe.isRefreshing()));
		} finally {
			empty.getServer().removeContext(empty);
		}
		scrollToEndFor(33);

		refresh.onRefresh();
		c.pause().stop();
		assertTrue(Host.waitFor(() -> feed.getCount() == 14 && !swipe.isRefreshing()));
		c.restart().resume();
		scrollToEndFor(24);
	}

	private static HttpServer server() {
		return ReflectionHelpers.getStaticField(ReplacementServer.class, "server");
	}

	/** Whether the replacement server's collection field (push registrations, push opens) holds value. */
	private static boolean serverHas(String field, String value) {
		Object backend = ReflectionHelpers.getStaticField(ReplacementServer.class, "backend");
		synchronized (backend) {
			return ((Collection<?>) ReflectionHelpers.getField(backend, field)).contains(value);
		}
	}
}
