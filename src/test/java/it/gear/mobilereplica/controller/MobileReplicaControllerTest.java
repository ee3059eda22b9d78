/*
 * Exercises MobileReplicaController and PDFController after AppRun.host(). The tests cover loading
 * the product catalogue into DataHolder, the domain chosen for each kind of user, sorting by order
 * code, the migration that copies hashes onto stored issues, automatic download of new issues, and
 * PDF download with its size check and logging. State is shared through static fields:
 * DataHolder.mUser and mEdicolaProducts are reset before each test, and most tests load the
 * catalogue first so the product helper can find products in it. Issues go into the database
 * through stored, which builds a minimal Issue.
 */
package it.gear.mobilereplica.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

/** The newsstand's controller against the server stand-in: catalogue, sort rules, hash migration, auto-download. */
@RunWith(RobolectricTestRunner.class)
public class MobileReplicaControllerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final MobileReplicaController controller = MobileReplicaController.getNewInstance();
	private final PDFController pdf = PDFController.getInstance();

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		DataHolder.mUser = "";
		DataHolder.mEdicolaProducts = null;
	}

	@Test
	public void catalogueGivesTheServersProductsOrItsError() {
		// An empty string means success; on failure the server's message is returned instead, as
		// the end of this test shows.
		assertEquals("", controller.getEdioclaLevel1Products(ctx, ""));
		Product news = product("weekly_news");
		assertEquals(Arrays.asList("demo_mag", "weekly_news", "city_guide"), codes(DataHolder.mEdicolaProducts));
		assertEquals("Weekly News", news.getProductTitle());
		assertEquals("subscription", news.getType());
		assertEquals("News", news.getCategory());
		assertEquals("inactive", news.getStatus());
		assertEquals("11", news.getLastIssueNumber());
		assertEquals("2024", news.getLastIssueYear());
		assertEquals("News of the week, every Monday", news.getDescription());
		assertTrue(news.getIssuesUrl().startsWith("/ws/issues?prod_code=weekly_news"));
		// getIssuesCount returns an Integer, so it is cast to pick the long overload of
		// assertEquals over the Object one.
		assertEquals(2, (int) news.getIssuesCount());
		// the price of the shortest period; the store ids not active, and each with its days
		assertEquals("3,99\u00A0€", news.getPriceToShow());
		assertEquals(Arrays.asList("weekly_news_1m", "weekly_news_1y", "city_guide_1m", "city_guide_1y"), DataHolder.mServerProductIds);
		// Each duration entry is the store id, a section sign and the period in days: 30 for the
		// monthly ids and 365 for the yearly ones.
		assertEquals(Arrays.asList("weekly_news_1m§30", "weekly_news_1y§365", "city_guide_1m§30", "city_guide_1y§365"), DataHolder.mServerProdIdsDur);
		// Only demo_mag is recorded as a demo product code in the default preferences.
		assertEquals(Collections.singleton("demo_mag"),
				PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet("DEMO_PROD_CODES", null));

		// test accounts go to the test domain
		DataHolder.mUser = "demoreader";
		assertEquals(ctx.getString(R.string.wki_test_domain), controller.getUserDomainRedirect(ctx));
		DataHolder.mUser = "tester@company.example";
		assertEquals(ctx.getString(R.string.wki_test_domain), controller.getUserDomainRedirect(ctx));

		// a session the server no longer knows: its err_code comes back as the server's message
		DataHolder.mUser = "reader@company.example";
		// An ordinary address goes to the production domain.
		assertEquals(ctx.getString(R.string.wki_production_domain), controller.getUserDomainRedirect(ctx));
		// Storing an access token the server does not recognise makes the next catalogue call be
		// refused.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ACCESS_TOKEN", "no.such.session").commit();
		assertEquals("Your session has expired, please sign in again", controller.getEdioclaLevel1Products(ctx, DataHolder.mUser));
	}

	@Test
	public void eachOrderCodeSortsTheProducts() {
		// Example for order code 4: the times 100, 300 and 200 give alpha (300), then Gamma (200),
		// then Beta (100).
		Vector<Product> products = new Vector<>(Arrays.asList(
				product("Beta", "subscription", "active", "News", 100),
				product("alpha", "inapp", "inactive", "News", 300),
				product("Gamma", "inapp", "active", "Arts", 200)));
		// 4 newest first, 5 title, 6 owned (subscriptions, active in-app) first, 3 category then title
		assertEquals(Arrays.asList("alpha", "Gamma", "Beta"), codes(controller.orderProducts(ctx, products, 4)));
		// Title order ignores case: alpha comes before Beta even though lowercase letters follow
		// uppercase ones in plain string order.
		assertEquals(Arrays.asList("alpha", "Beta", "Gamma"), codes(controller.orderProducts(ctx, products, 5)));
		// Beta is a subscription and Gamma is an active in-app product, so both come before the
		// inactive in-app alpha.
		assertEquals(Arrays.asList("Beta", "Gamma", "alpha"), codes(controller.orderProducts(ctx, products, 6)));
		// Arts sorts before News, and within News alpha precedes Beta, again without regard to
		// case.
		assertEquals(Arrays.asList("Gamma", "alpha", "Beta"), codes(controller.orderProducts(ctx, products, 3)));
	}

	@Test
	public void migrationFillsInTheHashesOfOldIssues() {
		assertEquals("", controller.getEdioclaLevel1Products(ctx, ""));
		// Three issues without a hash: one of a known product, one of the demo product under an id
		// that does not follow the code-year-number form, and one of a product missing from the
		// catalogue.
		stored("weekly_news_2024_11", "weekly_news", null);
		stored("Demo_old", "demo_mag", null);
		stored("gone_2020_01", "gone", null);

		controller.migrateToEdicolaMaterial(ctx);
		// The migration runs in the background, so the test polls until the MIGRATION_DONE key
		// exists, whatever its value.
		AppRun.until(() -> PreferenceManager.getDefaultSharedPreferences(ctx).contains("MIGRATION_DONE"), 20);

		Issue migrated = pdf.getIssueInfo(ctx, "weekly_news_2024_11");
		assertEquals(product("weekly_news").getLastIssueHash(), migrated.getLastIssueHash());
		// The migrated issue also gets a title built from the product title, issue number and
		// year, and it takes the product's category.
		assertEquals("Weekly News 11/2024", migrated.getIssueTitle());
		assertEquals("News", migrated.getCategory());
		assertNull(pdf.getIssueInfo(ctx, "Demo_old").getLastIssueHash());
		// the last issue looked up was unknown to the server: the migration runs again at the next start
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("MIGRATION_DONE", true));
	}

	@Test
	public void newIssueOfAProductOnTheShelfDownloadsItselfOnWifi() {
		assertEquals("", controller.getEdioclaLevel1Products(ctx, ""));
		// A stored demo_mag issue whose hash differs from the catalogue's latest one marks a newer
		// issue to fetch.
		stored("demo_mag_2024_01", "demo_mag", "an older hash");
		// The automatic-download setting is keyed by the text of a string resource, not by a fixed
		// key.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.pref_automatic_download_title), true).commit();

		controller.downloadLatestIssues(ctx);
		AppRun.settle(2);
		// Before the network is switched to Wi-Fi, the call downloads nothing.
		assertNull("mobile data", pdf.getIssueInfo(ctx, "demo_mag_2024_02"));

		AppRun.network(ConnectivityManager.TYPE_WIFI);
		controller.downloadLatestIssues(ctx);
		// The download runs in the background, so the test polls for the new issue's record before
		// checking it.
		AppRun.until(() -> pdf.getIssueInfo(ctx, "demo_mag_2024_02") != null, 20);
		Issue issue = pdf.getIssueInfo(ctx, "demo_mag_2024_02");
		assertEquals(product("demo_mag").getLastIssueHash(), issue.getLastIssueHash());
		File file = new File(pdf.getAppPdfFolderPath(ctx, issue.getPdfFileName()) + issue.getPdfFileName());
		// The saved file has the same length as the PDF the server sends.
		assertEquals(new File("stubs/server/data/demo_mag_2024_02.pdf").length(), file.length());
	}

	@Test
	public void aNewDemoCodeIsAddedToTheStoredOnes() throws Exception {
		// Seeding an existing demo code means the catalogue call has to add to the stored set
		// rather than replace it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putStringSet("DEMO_PROD_CODES", Collections.singleton("old_demo")).commit();
		assertEquals("", controller.getEdioclaLevel1Products(ctx, ""));
		// Reads the preferences XML file, so the check covers what reached disk and not only the
		// in-memory set.
		File file = new File(ctx.getDataDir(), "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(ctx) + ".xml");
		String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("old_demo") && written.contains("demo_mag"));
	}

	@Test
	public void aProductWhoseIssueCannotBeHadLeavesTheOthersToDownload() {
		assertEquals("", controller.getEdioclaLevel1Products(ctx, ""));
		stored("city_guide_2024_04", "city_guide", "an older hash");
		stored("demo_mag_2024_01", "demo_mag", "an older hash");
		// Points city_guide's last-issue address at a product the server cannot supply; the test
		// passes only if demo_mag's issue still arrives.
		product("city_guide").setLastIssueUrl("/ws/issues?prod_code=withdrawn");
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.pref_automatic_download_title), true).commit();
		AppRun.network(ConnectivityManager.TYPE_WIFI);
		controller.downloadLatestIssues(ctx);
		AppRun.until(() -> pdf.getIssueInfo(ctx, "demo_mag_2024_02") != null, 20);
	}

	@Test
	public void aDownloadCutShortIsNoSuccess() {
		int size = (int) new File("stubs/server/data/demo_mag_2024_02.pdf").length();
		// Expecting one byte more than the file holds gives an empty result, while the exact size
		// gives DONE.
		assertEquals("", pdf.downloadPDF(ctx, "/ws/download?file=demo_mag_2024_02.pdf", "demo_mag_2024_02.pdf.dr", size + 1, null));
		assertEquals("DONE", pdf.downloadPDF(ctx, "/ws/download?file=demo_mag_2024_02.pdf", "demo_mag_2024_02.pdf.dr", size, null));
	}

	@Test
	public void theDownloadIsLoggedWithoutTheAccessToken() {
		DataHolder.mUser = "reader@company.example";
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ACCESS_TOKEN", "the.access.token").commit();
		pdf.downloadPDF(ctx, "/ws/download?file=demo_mag_2024_02.pdf", "demo_mag_2024_02.pdf.dr", 1000, null);
		// Every logged message is checked, and the failure message shows the offending line.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("the.access.token"));
	}

	private void stored(String id, String prodCode, String hash) {
		Issue issue = new Issue();
		issue.setId(id);
		issue.setProdCode(prodCode);
		// Names the file the way the downloads in these tests are named, with a .pdf.dr suffix.
		issue.setPdfFileName(id + ".pdf.dr");
		issue.setLastIssueHash(hash);
		issue.setIssueDate(new Date(0));
		issue.setCover(new byte[1]);
		pdf.insertIssue(ctx, issue);
	}

	/**
	 * Looks up a product by code in the last loaded catalogue and fails the test naming the code
	 * if it is absent; with no catalogue loaded, the loop throws a NullPointerException.
	 */
	private static Product product(String code) {
		for (Product p : DataHolder.mEdicolaProducts)
			if (p.getProductCode().equals(code))
				return p;
		throw new AssertionError("no product " + code);
	}

	/**
	 * The title is also used as the code, so codes() returns titles for the sort checks.
	 */
	private static Product product(String title, String type, String status, String category, long time) {
		Product p = new Product();
		p.setProductTitle(title);
		p.setProductCode(title);
		p.setType(type);
		p.setStatus(status);
		p.setCategory(category);
		p.setLastIssueDateUtc(time);
		return p;
	}

	private static List<String> codes(Vector<Product> products) {
		List<String> out = new ArrayList<>();
		for (Product p : products)
			out.add(p.getProductCode());
		return out;
	}
}
