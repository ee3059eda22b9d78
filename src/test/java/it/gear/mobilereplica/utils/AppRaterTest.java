/*
 * Drives AppRater.app_launched on a Robolectric activity and reads the shown dialog through
 * AppRun.dialog(). Elapsed time is faked through the default SharedPreferences keys launch_count
 * and date_firstlaunch. The first test covers the launch-count trigger together with the
 * remind-later and no-thanks answers. The second covers the two-day trigger and the rate button
 * opening the store page.
 */
package it.gear.mobilereplica.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import it.gear.mobilereplica.AppRun;

/** J34: the rating prompt at launch and its three answers. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	@Test
	public void tenthLaunchAsksRemindLaterWaitsAndNoThanksStops() {
		// Launches one to nine show no dialog; the tenth call, after the loop, shows the prompt.
		for (int launch = 1; launch < 10; launch++) {
			AppRater.app_launched(activity);
			assertNull(AppRun.dialog());
		}
		AppRater.app_launched(activity);
		AlertDialog prompt = (AlertDialog) AppRun.dialog();
		assertEquals("Rate Edicola", shadowOf(prompt).getTitle().toString());
		assertEquals("If you enjoy using Edicola, please take a moment to rate it. Thank you!", shadowOf(prompt).getMessage().toString());

		press(prompt, AlertDialog.BUTTON_NEUTRAL); // remind me later
		// Right after remind-later, the next launch shows nothing; the prompt comes back only
		// after twoDaysPass.
		AppRater.app_launched(activity);
		assertNull(AppRun.dialog());

		twoDaysPass();
		AppRater.app_launched(activity);
		press((AlertDialog) AppRun.dialog(), AlertDialog.BUTTON_NEGATIVE); // no, thanks
		twoDaysPass();
		AppRater.app_launched(activity);
		assertNull(AppRun.dialog());
		// Thirteen launches are made but 12 are counted, so the launch after "no thanks" leaves
		// the counter unchanged.
		assertEquals(12, prefs.getLong("launch_count", 0));
	}

	@Test
	public void twoDaysAfterFirstLaunchAsksAndRateOpensTheStore() {
		AppRater.app_launched(activity);
		assertNull(AppRun.dialog());
		twoDaysPass();
		AppRater.app_launched(activity);

		press((AlertDialog) AppRun.dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
		twoDaysPass();
		AppRater.app_launched(activity);
		assertNull(AppRun.dialog());
	}

	private void twoDaysPass() {
		// Moves the stored first-launch time back by two days plus one second (2 × 86400000 ms +
		// 1000 ms), so the next launch sees more than two days passed; a missing value starts from
		// 0.
		prefs.edit().putLong("date_firstlaunch", prefs.getLong("date_firstlaunch", 0) - 2 * 86400000L - 1000).commit();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper before the next assertion reads the
		// dialog state.
		ShadowLooper.idleMainLooper();
	}
}
