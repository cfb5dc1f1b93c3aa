package com.brinodor.pasangmata;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (mvn -Pstart test): the replacement server, then the launcher activity
 * Splash, following the activities the app starts. With -Dlater=true the walkthrough is closed
 * through its skip control and the app is started a second time. Each screen's texts are printed
 * and its picture written to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.start();
		Activity screen = launchFromLauncher();
		show(screen, "first-start");
		if (Boolean.getBoolean("later")) {
			screen.findViewById(R.id.skip_layout).performClick();
			Host.follow();
			screen = launchFromLauncher();
			Host.pump(8000);
			show(screen, "later-start");
		}
	}

	private Activity launchFromLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(Splash.class, main).setup();
		Host.pump(1600);
		return Host.follow();
	}

	private void show(Activity a, String name) throws Exception {
		String file = "target/" + name + ".png";
		Host.picture(a, file);
		System.out.println("== " + a.getClass().getSimpleName() + " (" + file + ")\n" + Host.texts(a.getWindow().getDecorView()));
	}
}
