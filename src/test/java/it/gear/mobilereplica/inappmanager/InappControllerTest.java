/*
 * Robolectric tests exercise InappController's local purchase records and its filtering of the
 * newsstand list by the store's answer, plus one full first-level newsstand load in which the
 * store answers late. setUp signs a user in through DataHolder's static fields, and tearDown
 * clears those fields and the product list, because statics outlive each test. Purchases are
 * written and read through the controller's static methods on the application Context. The restore
 * test also checks the record that PublisherServer.purchases holds under the purchase token.
 */
package it.gear.mobilereplica.inappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.BackgroundTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.server.PublisherServer;

/** The Purchases table (issue 10) and the store sync of the newsstand load (J32). */
@RunWith(RobolectricTestRunner.class)
public class InappControllerTest {

	/**
	 * The application Context is enough for the purchases table, so no activity is built.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		DataHolder.mUser = "reader@company.example";
		DataHolder.mPassword = "Reader2024";
	}

	@After
	public void tearDown() {
		DataHolder.mUser = null;
		DataHolder.mPassword = null;
		DataHolder.mEdicolaProducts = null;
	}

	@Test
	public void savedPurchaseIsFoundByProductIdAndFlaggedSynced() {
		// The trailing arguments are 1000, 2000 and 365. The 365 comes back as the subscription
		// duration, and the order number is read from the receipt's orderId.
		InappController.updatePurchaseInfo(context, "weekly_news_1y", "{\"orderId\":\"GPA.10\",\"productId\":\"weekly_news_1y\"}", 1000, 2000, 365);

		// A new record starts unsynced, and FlagRecordAsSynchronized marks it as synced.
		assertFalse(InappController.isPurchaseSynced(context, "weekly_news_1y"));
		assertEquals(365, InappController.getSubscriptionDuration(context, "weekly_news_1y"));
		assertEquals("GPA.10", InappController.getPurchaseOrderNumber(context, "weekly_news_1y"));
		InappController.FlagRecordAsSynchronized(context, "weekly_news_1y");
		assertTrue(InappController.isPurchaseSynced(context, "weekly_news_1y"));
		// saved again (a restore), it stays one record and keeps its sync state
		InappController.updatePurchaseInfo(context, "weekly_news_1y", "{\"orderId\":\"GPA.10\",\"productId\":\"weekly_news_1y\"}", 1000, 2000, 365);
		// Every stored record is returned, so a size of 1 shows that the second save added no row.
		List<PurchaseInfo> rows = InappController.queryPurchaseInfo(context);
		assertEquals(1, rows.size());
		assertEquals("weekly_news_1y", rows.get(0).getProductId());
		assertTrue(rows.get(0).isSyncd());
	}

	@Test
	public void restoredStorePurchaseReachesServerAndReplacesTheStoredOnes() throws Exception {
		InappController.updatePurchaseInfo(context, "weekly_news_1y", "{\"orderId\":\"GPA.old\"}", 1000, 2000, 365);
		// Each server entry is a product id and a day count joined by §; the restored monthly id
		// maps to 30 days, as checked below.
		DataHolder.mServerProdIdsDur = new ArrayList<>(Arrays.asList("weekly_news_1y§365", "weekly_news_1m§30"));
		// nanoTime makes the token unique, so the server's map, keyed by token, holds no entry
		// from another run.
		String token = "j32-" + System.nanoTime();
		// a store receipt without orderId, as test purchases come
		InappPurchase restored = new InappPurchase("subs", "{\"productId\":\"weekly_news_1m\",\"purchaseTime\":"
				+ System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}");

		// The call returns true. Afterwards the table holds only the restored monthly purchase,
		// marked synced, and the earlier yearly record is gone. The server stored the purchase
		// under the signed-in user with a non-empty order_id, even though the receipt had none.
		assertTrue(InappController.handleRestoredPurchaseInfo(context, Collections.singletonList(restored)));

		assertEquals("reader@company.example", PublisherServer.purchases.get(token).getString("identity"));
		assertEquals("weekly_news_1m", PublisherServer.purchases.get(token).getString("sku"));
		List<PurchaseInfo> rows = InappController.queryPurchaseInfo(context);
		assertEquals(1, rows.size());
		assertEquals("weekly_news_1m", rows.get(0).getProductId());
		assertTrue(rows.get(0).isSyncd());
		assertEquals(30, InappController.getSubscriptionDuration(context, "weekly_news_1m"));
		assertFalse(PublisherServer.purchases.get(token).getString("order_id").isEmpty());
	}

	@Test
	public void storeAnswerFiltersTheNewsstand() throws Exception {
		// sub has two ids the store will know and one it will not; unsold has only an unknown id;
		// inapp is inactive; owned is an active in-app product.
		Product sub = product("subscription", "inactive", "weekly_news_1y", "weekly_news_1m", "gone_1m");
		Product unsold = product("subscription", "inactive", "gone_1y");
		Product inapp = product("inapp", "inactive", "issue_1");
		Product owned = product("inapp", "active", "issue_2");
		DataHolder.mEdicolaProducts = new Vector<>(Arrays.asList(sub, unsold, inapp, owned));

		// the store knows: its prices replace the server's, the cheapest period's shows; unknown entries go
		InappController.filterProductsBasedOnStore(Arrays.asList(sku("weekly_news_1y", "44,99 €"), sku("weekly_news_1m", "4,49 €"),
				sku("issue_1", "1,99 €")), null);
		// unsold loses its only entry and leaves the list. sub keeps the two known ids in the
		// server's order, each with the store's price. The shown price becomes 4.49 €, with the
		// decimal comma changed to a dot.
		assertEquals(Arrays.asList(sub, inapp, owned), DataHolder.mEdicolaProducts);
		assertEquals(2, sub.getStoreInfos().size());
		assertEquals("44,99 €", sub.getStoreInfos().get(0).getStorePrice());
		assertEquals("4.49 €", sub.getPriceToShow());
		assertEquals("weekly_news_1m", sub.getStoreInfos().get(1).getStoreDetails().getSku());

		// the store cannot be asked: in-app products not bought leave the newsstand
		assertTrue(InappController.filterProductsBasedOnStatus());
		// Without store access, filterProductsBasedOnStatus returns true and drops inapp; owned
		// and sub stay.
		assertEquals(Arrays.asList(sub, owned), DataHolder.mEdicolaProducts);
	}

	@Test
	public void purchaseRestoredWhenTheStoreAnswersLaterReloadsTheNewsstand() throws Exception {
		// Empty credentials in this test, unlike the signed-in user from setUp.
		DataHolder.mUser = "";
		DataHolder.mPassword = "";
		Purchase bought = new Purchase("{\"productId\":\"weekly_news_1m\",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"purchaseToken\":\"j04-" + System.nanoTime() + "\"}", "");
		AppRun.store(true);
		// billingClient is a private static field of PurchaseManager. It is replaced by reflection
		// after AppRun.store(true), and the finally block turns the store off even when the wait
		// fails.
		Field client = PurchaseManager.class.getDeclaredField("billingClient");
		client.setAccessible(true);
		client.set(null, new LaterStore(bought));
		try {
			// The task runs through BackgroundManager, and the test waits for FINISHED before
			// reading the list the load left in DataHolder.
			LoadEdicolaLevel1Task task = new LoadEdicolaLevel1Task(Robolectric.setupActivity(Activity.class), null, false);
			new BackgroundManager().execute(task);
			AppRun.until(() -> task.getStatus() == BackgroundTask.Status.FINISHED, 30);
		} finally {
			AppRun.store(false);
		}
		String weeklyNews = null;
		// Keeps the status of the last product whose code is weekly_news, or null when there is
		// none; null then fails the assertion.
		for (Product p : DataHolder.mEdicolaProducts)
			weeklyNews = p.getProductCode().equals("weekly_news") ? p.getStatus() : weeklyNews;
		assertEquals("active", weeklyNews);
	}

	/** Play as it answers: the store stand-in's entries on the main thread, after the query has returned; it holds one purchase. */
	private static final class LaterStore extends AppRun.Store {
		private final Purchase bought;

		LaterStore(Purchase bought) {
			this.bought = bought;
		}

		@Override
		public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
			// Posting to the main looper delays the SKU answer until the main thread runs again,
			// after this query call has returned.
			new Handler(Looper.getMainLooper()).post(() -> super.querySkuDetailsAsync(params, listener));
		}

		@Override
		public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
			// Purchases, by contrast, are answered at once with response code OK and the single
			// purchase.
			listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(bought));
		}
	}

	/**
	 * Builds a product of the given type and status with one StoreInfo per id. An id ending in 1y
	 * gets 365 days and any other id 30. Every price starts as the literal "server price", so a
	 * replaced price is easy to tell apart.
	 */
	private static Product product(String type, String status, String... skus) {
		Product p = new Product();
		p.setType(type);
		p.setStatus(status);
		List<StoreInfo> infos = new ArrayList<>();
		for (String id : skus) {
			StoreInfo si = new StoreInfo();
			si.setStoreProductId(id);
			si.setSubscriptionDays(id.endsWith("1y") ? 365 : 30);
			si.setStorePrice("server price");
			infos.add(si);
		}
		p.setStoreInfos(infos);
		return p;
	}

	/**
	 * Builds SkuDetails from minimal JSON with type subs for every id, issue_1 included; the
	 * constructor parses the JSON and can throw.
	 */
	private static SkuDetails sku(String id, String price) throws Exception {
		return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price + "\"}");
	}
}
