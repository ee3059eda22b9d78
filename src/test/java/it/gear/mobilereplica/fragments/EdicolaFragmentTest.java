/*
 * Robolectric tests drive the newsstand fragment through the real MobileReplicaActivity. setUp
 * resets the static DataHolder and PurchaseManager flags these tests depend on, and start builds
 * the activity and finds the fragment by its tag. Most assertions compare the visible product
 * titles, which the helpers grid, shown, titles and cell read from the GridView under
 * edicola_container. titles returns an empty list whenever the grid is hidden or the fragment's
 * edicolaActive flag is false, so waiting on titles also waits for the first level to be back on
 * screen. The after-hook turns the store off again, because one test turns it on.
 */
package it.gear.mobilereplica.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SubscriptionActivity;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.inappmanager.PurchaseManager;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

/** The newsstand's own logic on the main screen: refresh, a product's issues, the preview of a product not bought. */
@RunWith(RobolectricTestRunner.class)
public class EdicolaFragmentTest {

	/**
	 * Kept so a test can drive the lifecycle of the same activity, as pause().resume(), after
	 * start has built it.
	 */
	private ActivityController<MobileReplicaActivity> controller;
	private MobileReplicaActivity activity;
	/**
	 * Found by the tag "edicola" in start. Tests read its edicolaActive flag and issues array
	 * directly, so those fields must stay visible to this package.
	 */
	private EdicolaFragment edicola;

	@Before
	public void setUp() throws Exception {
		// Building a new activity does not reset static fields, so each static that these tests
		// read or expect is set before every test.
		AppRun.host();
		DataHolder.mUser = "";
		DataHolder.mEdicolaProducts = null;
		DataHolder.issues = null;
		DataHolder.mShouldReloadEdicola = false;
		DataHolder.goToScaffale = false;
		DataHolder.mStartPurchaseProcedures = false;
		DataHolder.setShowDialogRefresh(true);
		// With billing reported as disconnected, start() expects exactly two products on the grid.
		PurchaseManager.billingConnected = false;
	}

	@Test
	public void refreshReloadsInTheSavedOrderAndOfflineOffersRetry() throws Exception {
		start();
		// billing not connected: the product sold in the app (City Guide) is not offered
		assertEquals(Arrays.asList("Weekly News", "Edicola Demo"), titles());
		// Order type 5 is saved before the refresh, and the wait below shows that it yields title
		// order, with Edicola Demo before Weekly News.
		activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("OrderType", 5).commit();

		// pull to refresh: the reload applies the saved order (title)
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid().getParent();
		// SwipeRefreshLayout keeps its refresh listener in a private field, so the test reads it
		// by reflection and calls onRefresh itself instead of simulating a pull gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// The reload finishes later than onRefresh returns, so the new order is checked through
		// AppRun.until, with 30 as its argument, instead of being asserted at once.
		AppRun.until(() -> titles().equals(Arrays.asList("Edicola Demo", "Weekly News")), 30);

		// After network(-1) the refresh fails, and the dialog text is the two strings joined with
		// a trailing "!".
		AppRun.network(-1);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		assertEquals(activity.getString(R.string.impossibile_aggiornare) + activity.getString(R.string.connectivity_error_message) + "!",
				shadowOf((AlertDialog) AppRun.dialog()).getMessage().toString());

		// the purchase screen asks for a reload while offline: the message and the retry button
		edicola.onActivityResult(11111, Activity.RESULT_OK, new Intent().putExtra("REFRESH", true));
		// Offline, the reload request replaces the grid with the empty message: the message is
		// shown and grid() finds no visible GridView.
		TextView message = activity.findViewById(R.id.empty_message);
		assertTrue(message.isShown());
		assertEquals(activity.getString(R.string.connectivity_error_message), message.getText().toString());
		assertNull(grid());

		// Back on a mobile network, the retry button must load both products again and hide the
		// message.
		AppRun.network(ConnectivityManager.TYPE_MOBILE);
		activity.findViewById(R.id.retry_button).performClick();
		AppRun.until(() -> titles().size() == 2, 30);
		assertFalse(message.isShown());
	}

	@Test
	public void productOpensItsIssuesOrSaysWhyNot() throws Exception {
		// This demo_mag issue has a cover and page 7 as its last opened page. It is stored locally
		// once the activity exists, so the product's list can report it as downloaded.
		Issue onDevice = new Issue();
		onDevice.setId("demo_mag_2024_01");
		onDevice.setProdCode("demo_mag");
		onDevice.setPdfFileName("demo_mag_2024_01.pdf.dr");
		onDevice.setIssueDate(new Date());
		onDevice.setCover(new byte[1]);
		onDevice.setLastOpenedPage(7);
		start();
		// Inserted only after start, because the activity is the Context that insertIssue takes.
		PDFController.getInstance().insertIssue(activity, onDevice);

		cell("Edicola Demo").findViewById(R.id.button_open).performClick();
		// Opening a product leaves the first level, so the wait ends when edicolaActive turns
		// false.
		AppRun.until(() -> !edicola.edicolaActive, 20);
		// The product gives two entries, newest first. The older one matches the stored issue, so
		// it counts as downloaded and keeps page 7. The newer one takes its size from the length
		// of the file served from stubs/server/data, so changing that file needs no edit here.
		assertEquals(2, edicola.issues.length);
		Issue newest = edicola.issues[0], older = edicola.issues[1];
		assertEquals("demo_mag_2024_02", newest.getId());
		assertEquals("Edicola Demo February 2024", newest.getIssueTitle());
		assertEquals("demo_mag_2024_02.pdf.dr", newest.getPdfFileName());
		assertEquals(new File("stubs/server/data/demo_mag_2024_02.pdf").length(), newest.getPdfSize());
		assertFalse(newest.isAlreadyDownloaded());
		assertTrue(older.isAlreadyDownloaded());
		assertEquals(7, older.getLastOpenedPage());
		// The cell labels follow the same state: Download for the issue not on the device and Read
		// for the one that is.
		AppRun.until(() -> grid().getChildCount() == 2, 5);
		assertEquals("Download", ((TextView) grid().getChildAt(0).findViewById(R.id.button_open)).getText().toString());
		assertEquals("Read", ((TextView) grid().getChildAt(1).findViewById(R.id.button_open)).getText().toString());

		// a product not bought lists only the preview of its newest issue
		activity.onBackPressed();
		// Back returns to the first level, where titles() sees both products again.
		AppRun.until(() -> titles().size() == 2, 20);
		cell("Weekly News").findViewById(R.id.button_open).performClick();
		AppRun.until(() -> !edicola.edicolaActive, 20);
		// Weekly News is not owned, so exactly one entry comes back, and its id ends in -preview.
		assertEquals(1, edicola.issues.length);
		assertEquals("weekly_news_2024_11-preview", edicola.issues[0].getId());

		// the server does not know the product; then no connection
		Product gone = new Product();
		// The task is run directly, outside the grid, for a product code the server does not know.
		// The server's answer appears as a MobileReplicaDialog with the message "Unknown product".
		gone.setIssuesUrl("/ws/issues?prod_code=gone");
		new BackgroundManager().execute(new LoadEdicolaLevel2Task(activity, gone, edicola));
		AppRun.until(() -> AppRun.dialog() instanceof MobileReplicaDialog, 20);
		assertEquals("Unknown product", shadowOf((AlertDialog) AppRun.dialog()).getMessage().toString());
		// Offline, the same task reports the connectivity message, and the test checks it right
		// after execute returns, without waiting.
		AppRun.network(-1);
		new BackgroundManager().execute(new LoadEdicolaLevel2Task(activity, gone, edicola));
		assertEquals(activity.getString(R.string.connectivity_error_message), shadowOf((AlertDialog) AppRun.dialog()).getMessage().toString());
	}

	@Test
	public void previewOpensTheSampleThenThePurchaseStarts() throws Exception {
		// billing connected: the store's entries keep the product sold in the app on the newsstand, with Preview and Buy
		AppRun.store(true);
		// Three cells are expected here. The City Guide cell's visible texts are compared as a
		// whole list, including the price with a no-break space before the euro sign.
		start(3);
		assertEquals(Arrays.asList("City Guide", "No. 5 - 2024", "Travel", "Walks through the town", "From 1.99\u00A0€", "Preview", "Buy"), AppRun.texts(cell("City Guide")));

		cell("City Guide").findViewById(R.id.preview_button).performClick();
		// A one-element array, so the lambda can store the intent it receives; local variables
		// captured by a lambda must be effectively final.
		Intent[] reader = new Intent[1];
		AppRun.until(() -> (reader[0] = AppRun.nextStarted()) != null, 20);
		assertEquals("it.gear.mobilereplica.activities.PdfViewerActivity", reader[0].getComponent().getClassName());
		// The issue being viewed is the preview, with 2 sample pages, and the file passed as
		// pdfPath has the same length as the served preview.
		assertEquals("city_guide_2024_05-preview", DataHolder.mIssueToView.getId());
		assertEquals(2, DataHolder.mIssueToView.getSamplePages());
		assertEquals(new File("stubs/server/data/city_guide_2024_05-preview.pdf").length(), new File(reader[0].getStringExtra("pdfPath")).length());
		// a preview does not go on the shelf
		assertNull(PDFController.getInstance().getIssueInfo(activity, "city_guide_2024_05"));

		// back from the sample, asked to buy: billing has dropped, a message
		PurchaseManager.billingConnected = false;
		DataHolder.mStartPurchaseProcedures = true;
		// Pausing and resuming makes the activity act on mStartPurchaseProcedures. With billing
		// down it shows the cannot-connect dialog and sets the flag back to false.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.inapp_cannot_connect_title), shadowOf((AlertDialog) AppRun.dialog()).getTitle().toString());
		assertFalse(DataHolder.mStartPurchaseProcedures);
		AppRun.dialog().dismiss();

		// Buy with billing connected: the purchase screen, its offers with the price a month
		PurchaseManager.billingConnected = true;
		cell("City Guide").findViewById(R.id.purchase_button).performClick();
		// The Buy click starts SubscriptionActivity and leaves the product in
		// DataHolder.mProductToPurchase. The screen is then built from that very intent so its
		// offers can be read.
		Intent buy = AppRun.nextStarted();
		assertEquals(SubscriptionActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("city_guide", DataHolder.mProductToPurchase.getProductCode());
		SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, buy).setup().get();
		List<String> offers = AppRun.texts(screen.findViewById(R.id.subscription_formulas));
		// The four texts only have to be present, in any order. The whole list is the failure
		// message, so a failing run shows what was there.
		assertTrue(offers.toString(), offers.containsAll(Arrays.asList("1.99\u00A0€", "1.99 € per month", "19.99\u00A0€", "1.66 € per month")));
	}

	@Test
	public void aRecycledCellShowsNoDescriptionOfTheProductBefore() {
		start();
		// getView with a null convertView creates a fresh cell for position 0, and that cell shows
		// its description.
		View cell = grid().getAdapter().getView(0, null, grid());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.descr).getVisibility());
		// The Edicola Demo description is emptied in the shared product list. The same cell is
		// then passed back as convertView for position 1, as a GridView does when it reuses a
		// cell; descr must turn GONE instead of keeping the earlier product's text.
		for (Product product : DataHolder.mEdicolaProducts)
			if (product.getProductTitle().equals("Edicola Demo"))
				product.setDescription("");
		grid().getAdapter().getView(1, cell, grid());
		assertEquals("Edicola Demo", ((TextView) cell.findViewById(R.id.image_title)).getText().toString());
		assertEquals(View.GONE, cell.findViewById(R.id.descr).getVisibility());
	}

	@After
	public void disconnectStore() throws Exception {
		// Runs after every test, including tests that never turned the store on.
		AppRun.store(false);
	}

	private void start() {
		start(2);
	}

	private void start(int products) {
		// the main screen's coach mark was seen once already (it would take the first back and the clicks)
		RuntimeEnvironment.getApplication().getSharedPreferences("showcase_internal", Context.MODE_PRIVATE).edit().putBoolean("hasShot42", true).commit();
		// setup() takes the activity through create, start and resume, so the fragment can be
		// found by its tag right after.
		controller = Robolectric.buildActivity(MobileReplicaActivity.class).setup();
		activity = controller.get();
		edicola = (EdicolaFragment) activity.getSupportFragmentManager().findFragmentByTag("edicola");
		// Waits until exactly the given number of product cells are on the grid.
		AppRun.until(() -> titles().size() == products, 30);
	}

	/** The newsstand's grid on screen, or null. */
	private GridView grid() {
		return shown(activity.findViewById(R.id.edicola_container));
	}

	/**
	 * Searches depth-first. It returns v when v is a GridView that isShown; otherwise it returns
	 * the first match among the children, in order. For a view that is not a ViewGroup the loop
	 * never runs, and the result is null.
	 */
	private static GridView shown(View v) {
		if (v instanceof GridView && v.isShown())
			return (GridView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = shown(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	private List<String> titles() {
		List<String> out = new ArrayList<>();
		// grid() is looked up again on every pass. The loop stops at once when no grid is visible
		// or the fragment is not on its first level, so a product's issue list never yields any
		// titles.
		for (int i = 0; grid() != null && edicola.edicolaActive && i < grid().getChildCount(); i++)
			out.add(((TextView) grid().getChildAt(i).findViewById(R.id.image_title)).getText().toString());
		return out;
	}

	private View cell(String title) {
		// For a title not on screen, indexOf gives -1 and getChildAt(-1) returns null, so the
		// caller then fails with a NullPointerException when it uses the cell.
		return grid().getChildAt(titles().indexOf(title));
	}
}
