/*
 * Drives the contribution flow end to end through the UI under Robolectric with native graphics,
 * so the JPEG that ImageIO writes can be decoded into a real bitmap. Each test starts from a
 * signed-in user seeded into the "settings" preferences and opens Home. It then taps the add
 * button, picks a contribution type in the dialog, and fills and sends SendKontribusi. The result
 * is checked both on screen and through the server's moderation endpoint, whose query uses the
 * same seeded user id.
 */
package com.brinodor.pasangmata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.brinodor.pasangmata.items.KontribusiItem;
import com.brinodor.pasangmata.items.TopikItem;
import com.brinodor.pasangmata.utils.Loader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Job 17, in native graphics mode as the start runs it: "+" -> permission -> type -> gallery -> SendKontribusi -> multipart upload -> in moderation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendKontribusiTest {

	@Before
	public void setUp() {
		// Host.start runs before the preferences are written, and Host.settle runs after every
		// test.
		Host.start();
		// The id u1001 must match the dcId that moderation() queries. commit writes synchronously,
		// so the values are in place before Home reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putBoolean("start", false)
				.putString("id", "u1001").putString("username", "budi").putString("name", "Budi Santoso")
				.putString("actKey", "seed-token-budi").commit();
	}

	@After
	public void tearDown() {
		Host.settle();
	}

	@Test
	public void photoFromGalleryIsUploadedAndWaitsInModeration() throws Exception {
		Home home = Host.startHome();
		// Tapping add first raises the storage permission prompt; the type dialog comes only after
		// the permission is allowed.
		home.findViewById(R.id.btnAdd).performClick();
		// the system's storage permission prompt; the user allows
		Host.allow(home, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Choosing the photo type opens a second, list dialog of photo sources, whose item 1 is
		// clicked next.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.foto_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Galeri
		// The pick intent is only recorded here; its result is delivered later by receiveResult,
		// once the picked file exists.
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// the device's gallery holds a small JPEG photo (in its media store); the user picks it
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 64 by 48 image. These sizes are checked after the form decodes the file, which
		// proves the form shows this photo.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0001.jpg");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		// Inserting into the media store only yields a content Uri. Its DATA column gives the file
		// path where the JPEG bytes must be written, because the form decodes from that file.
		Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File stored;
		try (Cursor c = home.getContentResolver().query(picked, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			c.moveToFirst();
			stored = new File(c.getString(0));
		}
		// The parent directory may not exist yet; without mkdirs, Files.write would fail with
		// NoSuchFileException.
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), jpeg.toByteArray());
		// RESULT_OK with the picked Uri as data is what a gallery returns. Home then starts
		// SendKontribusi, which Host.follow hands back.
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		SendKontribusi send = (SendKontribusi) Host.follow();

		ImageView image = (ImageView) send.findViewById(R.id.image);
		// the form shows the picked photo, decoded from its file
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		Spinner topics = (Spinner) send.findViewById(R.id.topic_spinner);
		// Topics arrive asynchronously from the server. The assertion fails unless all four are
		// loaded before one is chosen.
		assertTrue(Host.waitFor(() -> topics.getCount() == 4));
		// Selecting by title keeps the test independent of the order the server returns topics in.
		// If no title matches, the spinner keeps its default selection.
		for (int i = 0; i < topics.getCount(); i++) {
			if (((TopikItem) topics.getItemAtPosition(i)).getTitle().equals("Banjir Jakarta")) {
				topics.setSelection(i);
			}
		}
		((EditText) send.findViewById(R.id.title)).setText("Jalan Sudirman tergenang");
		((EditText) send.findViewById(R.id.content)).setText("Air setinggi lutut di depan halte.");
		send.findViewById(R.id.send_button).performClick();
		// The activity finishing marks the end of the upload. Only after that are the toast and
		// the full progress bar, 100, meaningful.
		assertTrue(Host.waitFor(send::isFinishing));
		assertEquals("Kontribusi berhasil dikirim dan sedang dimoderasi", ShadowToast.getTextOfLatestToast());
		assertEquals(100, ((ProgressBar) send.findViewById(R.id.progress_bar)).getProgress());

		// the user's "in moderation" list now holds it
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Host.pump(300);
		Host.clickRow((ListView) home.findViewById(R.id.list_drawer), "DALAM MODERASI");
		ListView moderation = (ListView) Host.follow().findViewById(R.id.swipe_refresh_list_view);
		// The moderation list loads asynchronously. Once it reaches four rows, the new entry is
		// found by its content text.
		assertTrue(Host.waitFor(() -> moderation.getAdapter().getCount() == 4));
		Host.clickRow(moderation, "Air setinggi lutut di depan halte.");
		Activity status = Host.follow();
		String texts = Host.texts(status.getWindow().getDecorView());
		// The screen text doubles as the failure message. The topic appears upper-cased behind
		// "#".
		assertTrue(texts, texts.contains("Jalan Sudirman tergenang") && texts.contains("#BANJIR JAKARTA")
				&& texts.contains("Kontribusi ini sedang dalam moderasi"));
		// the photo on the server is the picked file
		String photoUrl = ((KontribusiItem) status.getIntent().getParcelableExtra("data")).getFiles_photo();
		try (InputStream in = new URL(photoUrl).openStream()) {
			assertTrue(Arrays.equals(jpeg.toByteArray(), in.readAllBytes()));
		}
	}

	@Test
	public void textWithoutTitleIsRefusedThenSent() throws Exception {
		// Granting the permission up front means no prompt appears after add, unlike the photo
		// test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Home home = Host.startHome();
		home.findViewById(R.id.btnAdd).performClick();
		AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
		type.findViewById(R.id.text_layout).performClick();
		SendKontribusi send = (SendKontribusi) Host.follow();
		// The text type hides the image view.
		assertEquals(View.GONE, send.findViewById(R.id.image).getVisibility());

		((EditText) send.findViewById(R.id.content)).setText("Lampu jalan di Jalan Kenari padam sejak semalam.");
		send.findViewById(R.id.send_button).performClick();
		// The pump gives a wrongly started send time to reach the server, so the checks below that
		// nothing was sent mean something.
		Host.pump(500);
		assertEquals("Judul belum diisi", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());
		assertFalse(moderation().contains("Lampu jalan di Jalan Kenari"));

		((EditText) send.findViewById(R.id.title)).setText("Lampu jalan padam – Kenari");
		send.findViewById(R.id.send_button).performClick();
		assertTrue(Host.waitFor(send::isFinishing));
		String onServer = moderation();
		// Text contributions are stored with type "3".
		assertTrue(onServer, onServer.contains("\"title\":\"Lampu jalan padam – Kenari\"") && onServer.contains("\"type\":\"3\""));
	}

	/** Budi's contributions in moderation, as the server holds them. */
	private static String moderation() throws Exception {
		// Returns the raw response body, decoded as UTF-8, for callers to search.
		try (InputStream in = new URL(Loader.mStrDomain + "contributions/getByDCId?dcId=u1001&status=moderation").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
