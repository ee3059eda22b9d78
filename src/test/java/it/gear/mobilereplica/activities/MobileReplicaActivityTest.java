/*
 * Drives MobileReplicaActivity under Robolectric through three user flows. The first covers
 * newsstand sorting, opening a product and moving between drawer sections. The second is a One ID
 * sign-in by deep link that resumes an interrupted purchase. The third is the library's empty
 * message, both offline and after sign-out. Each test clears static DataHolder fields in setUp,
 * builds the activity through startAndLoadNewsstand and then polls with waitFor, which idles the
 * main looper in short slices so that background loads and server replies can post their results.
 * shownGrid and texts walk the view tree recursively, and PublisherServer is stopped once after
 * the whole class.
 */
package it.gear.mobilereplica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.fragments.ScaffaleFragment;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.server.PublisherServer;
import it.gear.wki.edicolapro.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen against the publisher server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileReplicaActivityTest {

	/**
	 * Kept so that newIntent can deliver the deep link to the same running activity;
	 * startAndLoadNewsstand sets it together with activity.
	 */
	private ActivityController<MobileReplicaActivity> controller;
	private MobileReplicaActivity activity;

	@Before
	public void setUp() throws Exception {
		// started inside the sandbox, where Conscrypt is the TLS provider
		AppRun.host();
		// DataHolder fields are static, so a signed-in user, a cached product list or a pending
		// reload or library flag could otherwise steer the next test.
		DataHolder.mUser = "";
		DataHolder.mEdicolaProducts = null;
		DataHolder.mShouldReloadEdicola = false;
		DataHolder.goToScaffale = false;
	}

	@AfterClass
	public static void stopServer() {
		// Runs once after every test in the class has finished, not after each one.
		PublisherServer.stop();
	}

	@Test
	public void newsstandSortsOpensAProductAndSwitchesToTheLibraryAndBack() throws Exception {
		// This returns only once the visible grid holds exactly two cells, so the title and
		// coach-mark checks run on a loaded newsstand.
		startAndLoadNewsstand();
		assertEquals(activity.getString(R.string.main_section_edicola), activity.getTitle().toString());

		// the coach mark on the first item, closed by back
		waitFor("coach mark", activity::isMainCaseViewShown);
		activity.onBackPressed();
		waitFor("coach mark hidden", () -> !activity.isMainCaseViewShown());
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.main_sort_title);
		// Each sort is told apart by its first cell: by title "Edicola Demo" comes first, and by
		// date "Weekly News" does.
		waitFor("sorted by title", () -> firstCellTitle().equals("Edicola Demo"));
		shadowOf(activity).clickMenuItem(R.id.main_sort_date);
		waitFor("sorted by date", () -> firstCellTitle().equals("Weekly News"));

		// a product's issues: its title and the up arrow; up goes back to the products
		EdicolaFragment edicola = (EdicolaFragment) activity.getSupportFragmentManager().findFragmentByTag("edicola");
		// Scans the visible cells and clicks the open button of every cell titled "Edicola Demo";
		// the loop does not stop at the first match.
		GridView grid = shownGrid(activity.findViewById(R.id.edicola_container));
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.image_title)).getText().toString().equals("Edicola Demo"))
				grid.getChildAt(i).findViewById(R.id.button_open).performClick();
		// edicolaActive going false is the sign that the fragment now lists one product's issues
		// instead of the products.
		waitFor("issues of the product", () -> !edicola.edicolaActive);
		assertEquals("Edicola Demo", activity.getTitle().toString());
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// Inside a product the navigation icon is no longer the drawer toggle, which the test
		// detects through its content description.
		assertNotEquals(activity.getString(R.string.main_drawer_open), toolbar.getNavigationContentDescription());
		// android.R.id.home is the up arrow; it must return to the product list, restore the
		// drawer toggle and leave the activity running.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor("products again", () -> edicola.edicolaActive && firstCellTitle().equals("Weekly News"));
		assertEquals(activity.getString(R.string.main_section_edicola), activity.getTitle().toString());
		assertEquals(activity.getString(R.string.main_drawer_open), toolbar.getNavigationContentDescription());
		assertFalse(activity.isFinishing());

		ListView drawer = activity.findViewById(R.id.drawer_list);
		// The drawer positions used by these tests are 0 newsstand, 1 library, 2 settings and 3
		// login or logout.
		drawer.performItemClick(null, 1, 1);
		idle();
		assertTrue(activity.isLibraryCurrentSection());
		assertEquals(activity.getString(R.string.main_section_scaffale), activity.getTitle().toString());
		// Nothing has been downloaded in this test, so the library shows its empty warning in
		// place of the newsstand container.
		assertFalse(activity.findViewById(R.id.edicola_container).isShown());
		TextView message = activity.findViewById(R.id.empty_message);
		assertTrue(message.isShown());
		assertEquals(activity.getString(R.string.scaffale_empty_warning), message.getText().toString());

		drawer.performItemClick(null, 0, 0);
		idle();
		assertFalse(activity.isLibraryCurrentSection());
		assertEquals(activity.getString(R.string.main_section_edicola), activity.getTitle().toString());
		assertFalse(message.isShown());
		// Coming back from the library must show the same two products without a fresh wait.
		assertEquals(2, shownGrid(activity.findViewById(R.id.edicola_container)).getCount());

		drawer.performItemClick(null, 2, 2);
		// Robolectric only records the started intent, so the test checks its target class and
		// does not launch SettingsActivity.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onBackPressed();
		// With no coach mark and no product open, back now finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneIdReturnLogsTheUserInAndResumesTheInterruptedPurchase() throws Exception {
		// Stored before the activity starts, so that the pending purchase is already there when
		// sign-in completes.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("INTERRUPTED_PURCHASE_ITEM", "weekly_news_1m").commit();
		startAndLoadNewsstand();
		ListView drawer = activity.findViewById(R.id.drawer_list);
		// With no user stored, drawer item 3 carries the login label.
		assertEquals(activity.getString(R.string.login_btn_enter), drawer.getAdapter().getItem(3));

		// the login entry opens the One ID page in the browser
		drawer.performItemClick(null, 3, 3);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.one_id_login), browser.getDataString());

		// the page signs in and sends the browser to the app's deep link
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString() + "?user=reader@company.example&pwd=Reader2024").openConnection();
		// Redirects are turned off so that the Location header, which carries the app's deep link,
		// can be read instead of followed.
		page.setInstanceFollowRedirects(false);
		String deepLink = page.getHeaderField("Location");
		assertTrue(deepLink, deepLink.startsWith("edicolapro://oneid?access_token="));
		// The deep link goes to the existing instance through newIntent, as it would when the
		// browser hands it back.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));

		waitFor("signed in", () -> activity.getString(R.string.logout).equals(drawer.getAdapter().getItem(3)));
		assertEquals("reader@company.example", DataHolder.mUser);
		// The stored ACCESS_TOKEN must appear in the link directly after "access_token=" and be
		// followed by a comma.
		assertTrue(deepLink.contains("access_token=" + prefs.getString("ACCESS_TOKEN", "") + ","));
		assertTrue(prefs.getBoolean("CHECK_PENDING_PURCHASE", false));

		// the reloaded newsstand offers to finish the interrupted purchase
		String pending = activity.getString(R.string.pending_subscription, "Weekly News");
		// The dialog is matched on its text, using texts to gather every TextView under its
		// window.
		waitFor("pending purchase dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(pending));
	}

	@Test
	public void libraryShowsItsEmptyMessageOfflineAndAfterSignOut() throws Exception {
		// started offline, the splash's OK opens the main screen on the library
		AppRun.network(-1);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Waits up to ten seconds for the splash's offline dialog, whose positive button leads to
		// the main screen.
		AppRun.until(() -> AppRun.dialog() != null, 10);
		((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity = AppRun.follow(5);
		AppRun.settle(1);
		TextView message = activity.findViewById(R.id.empty_message);
		assertTrue(message.isShown());
		assertEquals(activity.getString(R.string.scaffale_empty_warning), message.getText().toString());

		// two issues on the shelf, the newsstand loaded, a user stored as the sign-in leaves it; the library open under its coach mark
		AppRun.network(ConnectivityManager.TYPE_WIFI);
		// Puts issues of "demo_mag" on the shelf so that the library is no longer empty.
		AppRun.download(activity, "demo_mag");
		// Cleared so that the second activity loads the newsstand again instead of reusing the
		// earlier products.
		DataHolder.mEdicolaProducts = null;
		startAndLoadNewsstand();
		waitFor("coach mark", activity::isMainCaseViewShown);
		activity.onBackPressed();
		waitFor("coach mark hidden", () -> !activity.isMainCaseViewShown());
		// With user data saved, drawer item 3 acts as sign-out rather than as login.
		MobileReplicaController.getNewInstance().saveUserData(activity, "reader@company.example", "Reader2024", true);
		ListView drawer = activity.findViewById(R.id.drawer_list);
		drawer.performItemClick(null, 1, 1);
		AppRun.settle(1);
		ScaffaleFragment scaffale = (ScaffaleFragment) activity.getSupportFragmentManager().findFragmentByTag("scaffale");
		// The library opens under its coach mark, and because issues are on the shelf the empty
		// message stays hidden.
		assertTrue(scaffale.isShowCaseActive());
		message = activity.findViewById(R.id.empty_message);
		assertFalse(message.isShown());

		// sign out from the drawer, Continue: the library empties and says so; back closes the coach mark
		drawer.performItemClick(null, 3, 3);
		((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After Continue the shelf is emptied, so the same message view becomes visible with the
		// empty warning.
		AppRun.settle(1);
		assertTrue(message.isShown());
		assertEquals(activity.getString(R.string.scaffale_empty_warning), message.getText().toString());
		activity.onBackPressed();
		waitFor("library coach mark hidden", () -> !scaffale.isShowCaseActive());
		assertFalse(activity.isFinishing());
	}

	private void startAndLoadNewsstand() throws Exception {
		// setup() runs create, start and resume, so the newsstand load starts before the wait
		// below.
		controller = Robolectric.buildActivity(MobileReplicaActivity.class).setup();
		activity = controller.get();
		// The grid is looked up again on each poll, because the visible grid can be replaced while
		// loading.
		waitFor("newsstand", () -> shownGrid(activity.findViewById(R.id.edicola_container)) != null
				&& shownGrid(activity.findViewById(R.id.edicola_container)).getChildCount() == 2);
	}

	/**
	 * Returns "" when there is no visible grid or it has no cells, so the waitFor predicates can
	 * call equals without null checks.
	 */
	private String firstCellTitle() {
		GridView grid = shownGrid(activity.findViewById(R.id.edicola_container));
		return grid == null || grid.getChildCount() == 0 ? "" : ((TextView) grid.getChildAt(0).findViewById(R.id.image_title)).getText().toString();
	}

	/**
	 * Depth-first search that returns the first GridView whose isShown is true; since isShown also
	 * needs every ancestor to be visible, grids in hidden containers are skipped.
	 */
	private static GridView shownGrid(View v) {
		if (v instanceof GridView && v.isShown())
			return (GridView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = shownGrid(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	/**
	 * Gives each TextView's text on its own line, including subclasses such as Button, and does
	 * not look inside a TextView; any other non-group view adds nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/**
	 * Advances the main looper by 200 ms of simulated time, which is enough for the drawer's
	 * section switch to run.
	 */
	private static void idle() {
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper while the app's background tasks and the server work. */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The 30-second deadline is wall-clock time; each round sleeps 20 ms so background threads
		// can run, then moves the main looper on by 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}
}
