package it.gear.mobilereplica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.inappmanager.InappController;
import it.gear.mobilereplica.inappmanager.PurchaseManager;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.server.PublisherServer;
import it.gear.wki.edicolapro.R;

/** J31: buying a product sold in the app, from the purchase screen the newsstand opens to the server's record of the store's purchase. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		DataHolder.mUser = null;
		// Signed out, so the purchase goes through the registration screen first.
		DataHolder.mPassword = null;
		PurchaseManager.getInstance().initializeBilling(context);
		AppRun.settle(1);
	}

	@After
	public void tearDown() {
		// The flag is static; resetting it keeps the true set during the test from reaching other
		// tests.
		PurchaseManager.billingConnected = false; // as billing answered
	}

	@Test
	public void storePurchaseHandedToTheAppReachesServerAndPurchases() throws Exception {
		// Loads the newsstand into DataHolder.mEdicolaProducts, from which the product to buy is
		// picked.
		assertEquals("", MobileReplicaController.getNewInstance().getEdioclaLevel1Products(context, null));
		Product guide = null;
		for (Product p : DataHolder.mEdicolaProducts)
			guide = "city_guide".equals(p.getProductCode()) ? p : guide;
		// Prices come in the store's local format: "2,49 €" here is shown as "2.49 €" on the card.
		InappController.filterProductsBasedOnStore(Arrays.asList(sku("city_guide_1m", "2,49\u00A0€"), sku("city_guide_1y", "24,99\u00A0€")), null);
		DataHolder.mProductToPurchase = guide;

		SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
				new Intent(context.getString(R.string.subscription_activity_action))).setup().get();
		RecyclerView cards = screen.findViewById(R.id.subscription_formulas);
		// the store's prices, from the store sync (J32), on the cards
		assertEquals(Arrays.asList("Monthly subscription", "2.49\u00A0€"), AppRun.texts(cards).subList(0, 2));
		cards.getChildAt(0).findViewById(R.id.purchase_button).performClick();

		// not signed in: the registration screen, which the user skips
		Intent register = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(RegistrationActivity.class.getName(), register.getComponent().getClassName());
		PurchaseManager.billingConnected = true; // as if Play had connected: the app's purchase flow then asks billing
		// RESULT_OK with no data: the user skipped registration and the purchase goes on.
		shadowOf(screen).receiveResult(register, Activity.RESULT_OK, null);
		AppRun.settle(2);
		// the store has no connection under Robolectric: its answer is shown
		assertEquals(context.getString(R.string.inapp_purchase_canceled) + ": Service connection is disconnected.",
				shadowOf((AlertDialog) AppRun.dialog()).getMessage().toString());

		// the store's answers, handed to the app's listener as Play would: first a payment still pending, then paid
		String token = "j31-" + System.nanoTime();
		// The same token both times: one purchase moving from pending to paid.
		handIn(token, 4);
		assertEquals(context.getString(R.string.inapp_purchase_pending), shadowOf((AlertDialog) AppRun.dialog()).getMessage().toString());
		handIn(token, 0);
		AppRun.until(screen::isFinishing, 20);

		// an anonymous purchaser: the server made a CDS identity, which the app keeps
		JSONObject recorded = PublisherServer.purchases.get(token);
		assertEquals("city_guide", recorded.getString("prod_code"));
		// -1 is the default, so a missing CDS_USER_ID fails unless the server recorded -1.
		assertEquals(recorded.getInt("cds_user_id"), PreferenceManager.getDefaultSharedPreferences(context).getInt("CDS_USER_ID", -1));
		assertTrue(InappController.isPurchaseSynced(context, "city_guide_1m"));
		// 30 for the monthly product.
		assertEquals(30, InappController.getSubscriptionDuration(context, "city_guide_1m"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("REFRESH", false));
	}

	private static void handIn(String token, int state) throws Exception {
		Purchase purchase = new Purchase("{\"orderId\":\"GPA.31\",\"packageName\":\"it.gear.wki.edicolapro\",\"productId\":\"city_guide_1m\","
				+ "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}", "signature");
		// The response is OK, so the listener goes on to the purchases.
		PurchaseManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Collections.singletonList(purchase));
	}

	private static SkuDetails sku(String id, String price) throws Exception {
		// Both products are subscriptions with the same title; only the id and price differ.
		return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price + "\",\"title\":\"City Guide\"}");
	}
}
