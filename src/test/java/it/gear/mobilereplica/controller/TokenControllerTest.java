/*
 * Checks how the main screen handles the deep links the sign-in page redirects to, and how
 * TokenController.validateAccessToken renews or refuses a session. signIn opens the page named by
 * R.string.one_id_login with user and password in the query, expects a 302, and hands the Location
 * header to the running activity as a new VIEW intent. Tokens and the sign-in flag live in the
 * default shared preferences, which the tests rewrite to force expiry and token retirement.
 */
package it.gear.mobilereplica.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

/** The One ID sign-in's answers reaching the main screen (J26) and the session's renewal (J36). */
@RunWith(RobolectricTestRunner.class)
public class TokenControllerTest {

	private ActivityController<MobileReplicaActivity> screen;
	private MobileReplicaActivity main;
	private SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		AppRun.host();
		DataHolder.mUser = "";
		screen = Robolectric.buildActivity(MobileReplicaActivity.class).setup();
		main = screen.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
		AppRun.settle(2);
	}

	/** Signs in on the One ID page and hands the deep link it redirects to to the main screen. */
	private void signIn(String user, String pwd) throws Exception {
		HttpsURLConnection page = (HttpsURLConnection) new URL(main.getString(R.string.one_id_login) + "?user=" + user + "&pwd=" + pwd).openConnection();
		// Redirects are not followed because the Location header itself is the deep link the app
		// has to receive.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// newIntent delivers the link to the activity that is already running.
		screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		AppRun.settle(1);
	}

	private String message() {
		AppRun.until(() -> AppRun.dialog() instanceof MobileReplicaDialog, 5);
		return String.join("|", AppRun.texts(AppRun.dialog().getWindow().getDecorView()));
	}

	@Test
	public void oneIdRefusalsShowTheirMessage() throws Exception {
		signIn("reader@company.example", "Wrong2024");
		assertTrue(message().contains("Wrong username or password"));
		// A refused sign-in leaves no token and no stored user.
		assertEquals("", TokenController.loadAccessToken(main));
		assertArrayEquals(new String[]{"null", "null"}, MobileReplicaController.getNewInstance().getUserData(main));
		AppRun.dialog().dismiss();

		// another One ID user while one is signed in: only a logout is offered
		signIn("reader@company.example", "Reader2024");
		// A second user signs in while the first is still stored.
		signIn("tester@company.example", "Tester2024");
		assertTrue(message().contains(String.format(main.getString(R.string.renew_user_not_match), "reader@company.example")));
		// The mismatch dialog cannot be cancelled, and the token is already cleared before the
		// user answers; its positive button then logs the stored user out.
		assertFalse(shadowOf(AppRun.dialog()).isCancelable());
		assertEquals("", TokenController.loadAccessToken(main));
		((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[]{"null", "null"}, MobileReplicaController.getNewInstance().getUserData(main));
		assertEquals("", DataHolder.mUser);
	}

	@Test
	public void expiredTokenIsRenewedElseTheUserSignsInAgain() throws Exception {
		signIn("reader@company.example", "Reader2024");
		MobileReplicaController.getNewInstance().getUserData(main);
		// As asserted here: 1 means the token is valid or was renewed, -1 means the user must sign
		// in again, and 0 means nobody is signed in.
		assertEquals(1, TokenController.validateAccessToken(main, false));

		String refresh = prefs.getString("REFRESH_TOKEN", "");
		// resetExpireDate makes the stored token count as expired, so the next validation renews
		// it with the refresh token, and both tokens are replaced.
		TokenController.resetExpireDate(main);
		String expired = TokenController.loadAccessToken(main);
		assertEquals(1, TokenController.validateAccessToken(main, false));
		assertNotEquals(expired, TokenController.loadAccessToken(main));
		assertNotEquals(refresh, prefs.getString("REFRESH_TOKEN", ""));
		assertEquals(1, TokenController.validateAccessToken(main, false));

		// the server has retired the old refresh token: the session must be renewed on the One ID page
		prefs.edit().putString("REFRESH_TOKEN", refresh).commit();
		TokenController.resetExpireDate(main);
		// With true, the failure also shows the renew-session dialog, whose button opens the
		// sign-in page.
		assertEquals(-1, TokenController.validateAccessToken(main, true));
		assertTrue(message().contains(main.getString(R.string.renew_user_session)));
		((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse(main.getString(R.string.one_id_login)), AppRun.nextStarted().getData());

		// a user signed in with a password only has no session to renew; nobody signed in needs none
		prefs.edit().putBoolean("ONE_ID_LOGIN", false).commit();
		// With the sign-in flag off, the stored user has nothing to renew and validation gives -1;
		// after the user is cleared, it gives 0.
		assertEquals(-1, TokenController.validateAccessToken(main, false));
		DataHolder.mUser = "";
		assertEquals(0, TokenController.validateAccessToken(main, false));
	}
}
