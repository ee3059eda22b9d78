package it.gear.mobilereplica;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import it.gear.mobilereplica.activities.SplashActivity;

/**
 * Starts the app as a user would (README: mvn -q test -Dtest=LaunchApp): the stand-in server, the splash,
 * the app's own load, then each activity the app starts, printing what the screen shows and saving it under
 * target/screens/. Surefire's default run skips this class by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LaunchApp {

	@Test
	public void start() throws Exception {
		AppRun.host();
		// native graphics first use a buffer here, on the main thread: its lazy set-up, first reached by the
		// cover-loading threads at once, could hang or abort the JVM (a host race; a device sets it up at boot)
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// billing: the splash made its client; the store stand-in takes its place before the newsstand asks the store
		AppRun.store(true);
		show(screen, "splash");
		// the splash waits two seconds, loads the newsstand and starts the main screen; follow what the app starts
		for (int step = 1, wait = 30; ; step++, wait = 5) {
			try {
				// An AssertionError from follow means nothing else was started within the wait.
				// That ends the walk; it is not a test failure.
				screen = AppRun.follow(wait);
			} catch (AssertionError nothingMore) {
				break;
			}
			// This lets the new screen finish loading before its texts are printed and the
			// screenshot is taken.
			AppRun.settle(3);
			show(screen, "screen" + step);
		}
	}

	/**
	 * Prints the class and title, then every text in the window, one per line, then any open
	 * dialog's texts, then the saved screenshot.
	 */
	private static void show(Activity screen, String name) throws Exception {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		System.out.println(String.join("\n", AppRun.texts(screen.getWindow().getDecorView())));
		Dialog dialog = AppRun.dialog();
		// A null dialog means no dialog is showing, so that line is left out.
		if (dialog != null)
			System.out.println("-- dialog: " + String.join(" | ", AppRun.texts(dialog.getWindow().getDecorView())));
		System.out.println("-- saved " + AppRun.screenshot(screen, name));
	}
}
