package it.gear.mobilereplica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import it.gear.mobilereplica.controller.KeyManager;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.inappmanager.PurchaseManager;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.BackgroundTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.server.PublisherServer;
import it.gear.wki.keystore.AndroidKeyStoreProvider;

/**
 * The host's part for the start and the tests: the stand-in server and key store, the main looper run
 * while the app's background tasks post to it, and the activities the app starts, resolved as Android does.
 */
public final class AppRun {

	private AppRun() {
	}

	/** Starts the publisher's server stand-in and registers the device key-store stand-in. */
	public static void host() throws Exception {
		PublisherServer.start();
		AndroidKeyStoreProvider.install();
		// each test has new preferences, where KeyManager keeps its IV: it must be made again
		Field keyManager = KeyManager.class.getDeclaredField("keyManager");
		keyManager.setAccessible(true);
		keyManager.set(null, null);
	}

	/** Connects billing to a store that sells the server's store entries at their prices and holds no purchase, or disconnects it. */
	public static void store(boolean connected) throws Exception {
		Field client = PurchaseManager.class.getDeclaredField("billingClient");
		client.setAccessible(true);
		// Sets a Store when connected and null when not. The flag below is set with it so that the
		// two agree.
		client.set(null, connected ? new Store() : null);
		PurchaseManager.billingConnected = connected;
	}

	/** Play's side for the start and the tests: the details of the asked store entries from the catalogue the app loaded; nothing bought, nothing paid. */
	public static class Store extends BillingClient {
		/**
		 * One shared OK result that every query answers with.
		 */
		private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

		@Override
		public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
			List<SkuDetails> details = new ArrayList<>();
			try {
				// Reads the catalogue the app loaded into DataHolder. If it is null, the
				// NullPointerException becomes an AssertionError below.
				for (Product product : DataHolder.mEdicolaProducts)
					for (int i = 0; product.getStoreInfos() != null && i < product.getStoreInfos().size(); i++) {
						StoreInfo info = product.getStoreInfos().get(i);
						// Only the asked ids are answered, each with the sku type the query asked
						// for.
						if (params.getSkusList().contains(info.getStoreProductId()))
							details.add(new SkuDetails(new JSONObject().put("productId", info.getStoreProductId()).put("type", params.getSkuType())
									.put("price", info.getStorePrice()).put("title", product.getProductTitle()).toString()));
					}
			} catch (Exception e) {
				// Any JSON or catalogue failure fails the test instead of answering with partial
				// details.
				throw new AssertionError(e);
			}
			// Answers at once on the calling thread, not later.
			listener.onSkuDetailsResponse(OK, details);
		}

		@Override
		public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
			// Always an empty list, so the app sees nothing owned.
			listener.onQueryPurchasesResponse(OK, new ArrayList<>());
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public int getConnectionState() {
			return ConnectionState.CONNECTED;
		}

		@Override
		public BillingResult isFeatureSupported(String feature) {
			return null;
		}

		@Override
		public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
			// Every purchase attempt ends in ERROR, so nothing is ever bought.
			return BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).setDebugMessage("no payment in the store stand-in").build();
		}

		@Override
		public Purchase.PurchasesResult queryPurchases(String skuType) {
			return null;
		}

		/**
		 * Acknowledge, consume, history and connection calls never call their listeners back.
		 */
		@Override
		public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		}

		@Override
		public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		}

		@Override
		public void endConnection() {
		}

		@Override
		public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
		}

		@Override
		public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
		}

		/**
		 * Never reports a connection; store() sets billingConnected directly instead.
		 */
		@Override
		public void startConnection(BillingClientStateListener listener) {
		}
	}

	/** Runs the main looper, its clock 100 ms a step, until the condition holds; fails after the given seconds. */
	public static void until(BooleanSupplier done, int seconds) {
		// The deadline uses the wall clock, not the looper's clock, which moves 100 ms per step.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + seconds + " s");
			// Advances the looper's clock by 100 ms and runs what is due, so delayed posts fire.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				// A real sleep gives the background threads time to post to the looper.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for about the given seconds, letting the app's tasks finish their work. */
	public static void settle(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The limit is one second past the wait, so settle itself never times out.
		until(() -> System.currentTimeMillis() > end, seconds + 1);
	}

	/** The next activity the app started, its intent resolved through the manifest, or null. */
	public static Intent nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An implicit intent has no component. Resolving it through the package manager names the
		// class that would open it.
		if (intent != null && intent.getComponent() == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			// An intent nothing resolves is returned unchanged, with its component still null.
			if (info != null)
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		return intent;
	}

	/** Waits for the app to start an activity, then starts it as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(int seconds) throws Exception {
		Intent[] next = new Intent[1];
		// The array slot lets the lambda hand out the intent it found.
		until(() -> (next[0] = nextStarted()) != null, seconds);
		// An intent that is still unresolved here makes getComponent null, and this line throws.
		Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
		// setup creates, starts, resumes and shows the activity with the intent.
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** Puts the device on a network of the given ConnectivityManager.TYPE_*, or offline with -1. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline. Otherwise the network is connected and available,
		// with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A view that is not visible hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Empty texts are left out. Buttons are text views, so their labels count.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing; a dismissed latest dialog gives null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window must be laid out: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the test run's working directory.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Clicks the visible button with this label on the card (the innermost view group) showing cardText. */
	public static void press(View root, String cardText, String label) {
		// isShown also requires every ancestor to be visible.
		View button = find(root, cardText, v -> v.isShown() && v instanceof Button && ((Button) v).getText().toString().equals(label));
		if (button == null)
			throw new AssertionError("no " + label + " on " + cardText + " in " + texts(root));
		button.performClick();
	}

	/** The first view that matches inside the innermost view group that shows cardText and holds such a view. */
	public static View find(View view, String cardText, Predicate<View> match) {
		if (!(view instanceof ViewGroup) || !view.isShown())
			return null;
		ViewGroup group = (ViewGroup) view;
		// Children are searched first, so the innermost group showing the text wins.
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = find(group.getChildAt(i), cardText, match);
			if (found != null)
				return found;
		}
		// A group with the text but no match returns null, so the parent group gets its turn to
		// match.
		return texts(group).contains(cardText) ? matching(group, match) : null;
	}

	private static View matching(View view, Predicate<View> match) {
		// Tests the view itself, then its children depth first. Nothing here checks visibility, so
		// the predicate must.
		if (match.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = matching(((ViewGroup) view).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The issues of a product that the newsstand's issue level lists for the current user. */
	public static Issue[] issues(Context context, String prodCode) {
		MobileReplicaController controller = MobileReplicaController.getNewInstance();
		// An empty result counts as success here; anything else fails with "no catalogue".
		if (!controller.getEdioclaLevel1Products(context, DataHolder.mUser).isEmpty())
			throw new AssertionError("no catalogue");
		for (Product product : DataHolder.mEdicolaProducts)
			if (product.getProductCode().equals(prodCode) && controller.getEdioclaLevel2Issues(context, product).isEmpty())
				return DataHolder.issues;
		throw new AssertionError("no issues of " + prodCode);
	}

	/** Downloads those issues as their Download button does (DownloadPdfTask, mode 3: file, cover, DB row, broadcast). */
	public static Issue[] download(Context context, String prodCode) {
		Issue[] issues = issues(context, prodCode);
		for (Issue issue : issues) {
			// Mode 3, as the comment above describes, starting at page 0.
			DownloadPdfTask task = new DownloadPdfTask(context, issue, 0, null, null, 3);
			new BackgroundManager().execute(task);
			// Downloads run one at a time, each allowed up to 20 s.
			until(() -> task.getStatus() == BackgroundTask.Status.FINISHED, 20);
		}
		return issues;
	}
}
