/*
 * Robolectric tests of the nearby-contributions screen: its list filtered by date, distance and
 * topic, its map markers and info panel, and its handling of pause, re-creation and a missing
 * location. Each test starts the replacement server through Host.start and ends with Host.settle,
 * and drives time with Host.pump and Host.waitFor while real requests run. The device location is
 * set on the shadow LocationManager before the screen opens; the last test instead sends a fix
 * afterwards. The helpers nearby, pickDate and search wrap the taps and waits that each step of a
 * test repeats.
 */
package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinodor.pasangmata.fragments.NearbyFragment;
import com.brinodor.pasangmata.items.DrawerMenu;
import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 9: contributions near the device, as a list and on the map. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	@Before
	public void setUp() {
		Host.start();
		// commit writes the preference synchronously, so "start" is false before any activity of
		// the test is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putBoolean("start", false).commit();
	}

	@After
	public void tearDown() {
		Host.settle();
	}

	@Test
	public void nearbyListFiltersByDateDistanceTopicAndShowsMap() {
		// the device stands at Monas, Jakarta
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-6.1754);
		here.setLongitude(106.8272);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The location is set before Home starts, so the nearby screen finds a last known location
		// as soon as it opens.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Home home = Host.startHome();
		home.findViewById(R.id.btnNearby).performClick();
		// the system's permission prompt comes up; the user allows
		Host.allow(home, Manifest.permission.ACCESS_FINE_LOCATION);
		NearbyList nearby = (NearbyList) Host.follow();

		TextView title = (TextView) nearby.findViewById(R.id.title);
		TextView empty = (TextView) nearby.findViewById(R.id.no_item_textview);
		ListView list = (ListView) nearby.findViewById(R.id.swipe_refresh_list_view);
		// Robolectric's Geocoder knows no address for any place
		assertTrue(Host.waitFor(() -> title.getText().toString().equals("Anda berada di Alamat tidak ditemukan")));
		// today: nothing near
		assertTrue(Host.waitFor(() -> empty.getVisibility() == View.VISIBLE));
		assertEquals("Tidak ada kontribusi dalam jarak ini", empty.getText().toString());
		shadowOf(nearby).clickMenuItem(1); // LIST
		Host.pump(300);

		pickDate(nearby, R.id.date_from);
		pickDate(nearby, R.id.date_to);
		assertEquals("11/06/2024", ((TextView) nearby.findViewById(R.id.date_from)).getText().toString());
		search(nearby);
		// Both dates are the same day, so four rows is the count for that single day at the
		// default distance.
		assertEquals(4, list.getAdapter().getCount());
		String rows = rows(list);
		assertTrue(rows, rows.contains("Arus balik lancar") && rows.contains("4.73Km") && rows.contains("Perbaikan jalan malam hari"));
		// an untitled text row recycled for a titled one without photo: its title shows, the quote mark doesn't
		((KontribusiItem) list.getAdapter().getItem(0)).setTitle("");
		((KontribusiItem) list.getAdapter().getItem(1)).setFiles_photo("");
		// Passing the view built for row 0 as convertView makes the adapter reuse it for row 1,
		// which is how a recycled row is reproduced here.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.kutip).getVisibility());

		((SeekBar) nearby.findViewById(R.id.distance_seekbar)).setProgress(4);
		// Progress 4 reads as "5 km"; progress 10 further down gives the 11 km range.
		assertEquals("5 km", ((TextView) nearby.findViewById(R.id.distance_textview)).getText().toString());
		search(nearby);
		assertEquals(2, list.getAdapter().getCount());

		Spinner topics = (Spinner) nearby.findViewById(R.id.topic_spinner);
		// Every match is selected in turn, so the last row titled "Lalu Lintas" wins; with no
		// match the selection stays and the count check below fails.
		for (int i = 0; i < topics.getCount(); i++) {
			if (((TopikItem) topics.getItemAtPosition(i)).getTitle().equals("Lalu Lintas")) {
				topics.setSelection(i);
			}
		}
		// The pump lets the spinner's selection reach the screen before the search reads it.
		Host.pump(300);
		search(nearby);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rows(list).contains("Arus balik lancar"));

		shadowOf(nearby).clickMenuItem(2); // MAP
		Host.pump(300);
		NearbyFragment map = (NearbyFragment) nearby.getSupportFragmentManager().findFragmentByTag(NearbyFragment.class.getSimpleName());
		GoogleMap googleMap = ((MapView) map.getView().findViewById(R.id.map)).getMap();
		// The markers are read from the map's private list by reflection; waitFor is needed
		// because they are added only after the map and its data load.
		List<Marker> markers = ReflectionHelpers.getField(googleMap, "mMarkers");
		assertTrue(Host.waitFor(() -> markers.size() == 1));
		assertEquals("Arus balik lancar", markers.get(0).getTitle());
		// This first tap goes through the listener the map registered; the tap further down calls
		// the fragment's onMarkerClick directly.
		GoogleMap.OnMarkerClickListener tap = ReflectionHelpers.getField(googleMap, "mOnMarkerClickListener");
		tap.onMarkerClick(markers.get(0));
		Host.pump(500);
		String panel = Host.texts(map.getView().findViewById(R.id.infowindow));
		assertTrue(panel, panel.contains("Arus balik lancar") && panel.contains("4.73Km"));

		// within 11 km: a marker with a photo, then one without: the panel shows no photo for it
		shadowOf(nearby).clickMenuItem(1); // LIST
		((SeekBar) nearby.findViewById(R.id.distance_seekbar)).setProgress(10);
		shadowOf(nearby).clickMenuItem(2); // MAP
		Host.pump(300);
		// The fragment is looked up by tag again after the menu switch rather than reusing map, so
		// the test works on whatever instance holds the tag now.
		NearbyFragment map11 = (NearbyFragment) nearby.getSupportFragmentManager().findFragmentByTag(NearbyFragment.class.getSimpleName());
		GoogleMap googleMap11 = ((MapView) map11.getView().findViewById(R.id.map)).getMap();
		List<Marker> markers11 = ReflectionHelpers.getField(googleMap11, "mMarkers");
		assertTrue(Host.waitFor(() -> markers11.size() == 2));
		ImageView photo = (ImageView) map11.getView().findViewById(R.id.photo);
		// The marker with a photo is tapped first and the one without it last, so a photo kept
		// from the first tap would still be in the panel and fail the null check.
		for (String name : new String[] { "Perbaikan jalan malam hari", "Arus balik lancar" }) {
			for (Marker m : markers11) {
				if (m.getTitle().equals(name)) map11.onMarkerClick(m);
			}
			Host.pump(500);
		}
		assertTrue(Host.texts(map11.getView().findViewById(R.id.infowindow)).contains("Arus balik lancar"));
		assertEquals(null, photo.getDrawable());
	}

	/** Rules: a search that ends while the screen is paused still stops its spinner; an open date picker survives a re-creation. */
	@Test
	public void nearbyPausedWhileSearchingAndRecreatedWithDatePickerOpen() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, monas());
		ActivityController<NearbyList> c = nearby();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) c.get().findViewById(R.id.swipe_refresh_layout);
		// The screen's first load must end before search is tapped, so that the pause falls on the
		// search's own load.
		assertTrue(Host.waitFor(() -> !swipe.isRefreshing()));
		c.get().findViewById(R.id.search_image).performClick();
		c.pause();
		Host.pump(500);
		c.resume();
		assertTrue(Host.waitFor(() -> !swipe.isRefreshing()));

		c.get().findViewById(R.id.date_from).performClick();
		Host.pump(200);
		// The date dialog is opened before recreate and picked on afterwards; the date must then
		// appear in the field of the new activity that c.get() returns.
		c.recreate();
		Host.pump(200);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2024, 5, 11);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump(200);
		assertEquals("11/06/2024", ((TextView) c.get().findViewById(R.id.date_from)).getText().toString());
	}

	/** Rule: without a last known location the list waits for the device's first fix. */
	@Test
	public void nearbyWithoutLastLocationLoadsAtFirstFix() {
		NearbyList nearby = nearby().get();
		TextView title = (TextView) nearby.findViewById(R.id.title);
		Host.pump(300);
		// With no last known location and no fix yet, the title shows the searching text.
		assertEquals("Mencari lokasi...", title.getText().toString());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation delivers the first fix; the title then changes to the address line.
		shadowOf(lm).simulateLocation(monas());
		assertTrue(Host.waitFor(() -> title.getText().toString().equals("Anda berada di Alamat tidak ditemukan")));
		TextView empty = (TextView) nearby.findViewById(R.id.no_item_textview);
		assertTrue(Host.waitFor(() -> empty.getVisibility() == View.VISIBLE));
	}

	/** The nearby screen as the bottom menu's button opens it. */
	private static ActivityController<NearbyList> nearby() {
		// The extra carries a DrawerMenu item, the same kind the bottom menu's button passes.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NearbyList.class).putExtra(DrawerMenu.KEY,
				new DrawerMenu(R.drawable.ic_my_location_white_36dp, "DI SEKITAR ANDA", "nearby", "Views/DiSekitarAnda", true));
		return Robolectric.buildActivity(NearbyList.class, i).setup();
	}

	/**
	 * The same coordinates as the first test, so distances and results match there.
	 */
	private static Location monas() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-6.1754);
		here.setLongitude(106.8272);
		return here;
	}

	/** Taps the date field and picks 11 June 2024 in the date dialog. */
	private static void pickDate(Activity a, int field) {
		a.findViewById(field).performClick();
		Host.pump(200);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so 5 is June and the field reads "11/06/2024".
		dialog.updateDate(2024, 5, 11);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump(200);
	}

	/** Taps the search button and waits for the answer. */
	private static void search(Activity a) {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout);
		a.findViewById(R.id.search_image).performClick();
		// The short pump lets the refresh start first; without it waitFor could see the spinner
		// not yet running and return before the answer arrives.
		Host.pump(100);
		assertTrue(Host.waitFor(() -> !swipe.isRefreshing()));
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no convertView, so rows scrolled off screen are
			// included too.
			sb.append(Host.texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}
}
