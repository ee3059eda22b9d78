/*
 * Starts the app from its splash activity and follows it to the main screen, checking that the
 * first-run flag is cleared and that the stored user's newsstand is loaded into DataHolder. The
 * first test signs a user in beforehand by requesting the sign-in page with credentials and
 * handing the query of its redirect to TokenController, then clears mUser so that the splash must
 * restore the user itself. With AppRun.network(-1) in force, the second test expects the
 * connection-problem dialog, whose positive button starts the main screen with the shelf flag set.
 */
package it.gear.mobilereplica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.TokenController;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

/** The app's start (J01): splash, first-run setup, the stored user, the newsstand load, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		// Resets the static user, the loaded products and the shelf flag so no test sees another's
		// state.
		DataHolder.mUser = "";
		DataHolder.mEdicolaProducts = null;
		DataHolder.goToScaffale = false;
	}

	@Test
	public void startLoadsTheStoredUsersNewsstandAndOpensTheMainScreen() throws Exception {
		// a One ID user signed in on an earlier run: the sign-in page's deep link hands the app its tokens
		HttpURLConnection page = (HttpURLConnection) new URL(ctx.getString(R.string.one_id_login) + "?user=reader@company.example&pwd=Reader2024").openConnection();
		// Redirects are not followed so that the Location header, which carries the tokens in its
		// query, can be read.
		page.setInstanceFollowRedirects(false);
		TokenController.onTokensReceived(ctx, Uri.parse(page.getHeaderField("Location")).getEncodedQuery(), null);
		// With mUser cleared after the tokens are stored, the user can only come back through the
		// splash.
		DataHolder.mUser = "";

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A one-slot array lets the lambda keep the intent it found, since a lambda cannot assign
		// a local variable.
		Intent[] next = new Intent[1];
		AppRun.until(() -> (next[0] = AppRun.nextStarted()) != null, 30);
		assertEquals(MobileReplicaActivity.class.getName(), next[0].getComponent().getClassName());
		AppRun.until(splash::isFinishing, 5);
		// FIRSTRUN is read with a default of true, so false shows the first-run setup ran and
		// stored it.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("FIRSTRUN", true));

		// the stored user's newsstand, newest first: the subscription the user owns is active
		assertEquals("reader@company.example", DataHolder.mUser);
		List<String> shown = new ArrayList<>();
		for (Product p : DataHolder.mEdicolaProducts)
			shown.add(p.getProductCode() + " " + p.getStatus());
		assertEquals(Arrays.asList("weekly_news active", "demo_mag active"), shown);
	}

	@Test
	public void offlineStartOffersTheShelf() throws Exception {
		AppRun.network(-1);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits, with a limit of 10, until the current dialog is a MobileReplicaDialog.
		AppRun.until(() -> AppRun.dialog() instanceof MobileReplicaDialog, 10);
		AlertDialog dialog = (AlertDialog) AppRun.dialog();
		assertEquals(ctx.getString(R.string.connection_problem_message), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.until(splash::isFinishing, 5);
		assertEquals(MobileReplicaActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
		// goToScaffale starts false in setUp, so true here shows the positive button set it.
		assertTrue(DataHolder.goToScaffale);
	}
}
