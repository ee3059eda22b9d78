package it.gear.mobilereplica.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SplashActivity;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.DataHolder;

@RunWith(RobolectricTestRunner.class)
public class DownloadPdfTaskTest {

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		// Resets the user field so that no user from another test carries over.
		DataHolder.mUser = "";
	}

	@Test
	public void downloadFromTheIssueLevelStoresTheIssueAndTellsTheShelf() throws Exception {
		// the newsstand's coach mark was seen once already (it would take the taps)
		RuntimeEnvironment.getApplication().getSharedPreferences("showcase_internal", Context.MODE_PRIVATE).edit().putBoolean("hasShot42", true).commit();
		// The splash screen is built and AppRun.follow then picks up the activity it starts.
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity main = AppRun.follow(30);
		View root = main.getWindow().getDecorView();
		AppRun.until(() -> AppRun.texts(root).contains("Edicola Demo"), 10);
		AppRun.press(root, "Edicola Demo", "Open");
		AppRun.until(() -> AppRun.texts(root).contains("No. 1"), 10);
		AppRun.press(root, "No. 1", "Download");
		AppRun.until(() -> finished() != null, 20);

		assertEquals("demo_mag", finished().getStringExtra("PROD_CODE"));
		List<String> texts = AppRun.texts(root);
		// The button text two entries after the issue title turns to "Read" once the issue is
		// stored.
		assertEquals("Read", texts.get(texts.indexOf("No. 1") + 2));
		ProgressBar progress = (ProgressBar) AppRun.find(root, "No. 1", v -> v instanceof ProgressBar);
		// The bar must have moved during the download and be hidden once it ends.
		assertTrue(progress.getProgress() > 0);
		assertEquals(View.GONE, progress.getVisibility());
		Issue[] shelf = PDFController.getInstance().getProductIssues(main, "demo_mag");
		assertEquals(1, shelf.length);
		assertEquals("demo_mag_2024_01", shelf[0].getId());
		assertNotNull(shelf[0].getCover());
		// The folder path is joined to the file name directly, so it has to end in a separator.
		File file = new File(PDFController.getInstance().getAppPdfFolderPath(main, shelf[0].getPdfFileName()) + shelf[0].getPdfFileName());
		// The stored file must be byte for byte as long as the one the server sent.
		assertEquals(new File("stubs/server/data/demo_mag_2024_01.pdf").length(), file.length());
	}

	@Test
	public void anIssueTheUserMayNotReadShowsTheServerMessageAndIsNotStored() {
		Activity activity = Robolectric.buildActivity(MobileReplicaActivity.class).setup().get();
		// an anonymous reader is offered only the preview; ask for the full issue instead
		Issue issue = AppRun.issues(activity, "weekly_news")[0];
		issue.setPdfUrl(issue.getPdfUrl().replace("-preview", ""));

		DownloadPdfTask task = new DownloadPdfTask(activity, issue, 0, null, null, 3);
		new BackgroundManager().execute(task);
		AppRun.until(() -> task.getStatus() == BackgroundTask.Status.FINISHED, 20);

		assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView()).contains("You have no subscription for this issue"));
		// Nothing stored for a product gives null, not an empty array.
		assertNull(PDFController.getInstance().getProductIssues(activity, "weekly_news"));
		// A refused download sends no DOWNLOAD_FINISHED broadcast.
		assertNull(finished());
	}

	/**
	 * Gives the first DOWNLOAD_FINISHED broadcast sent so far, or null when there is none.
	 */
	private static Intent finished() {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("it.gear.mobilereplica.DOWNLOAD_FINISHED".equals(intent.getAction()))
				return intent;
		return null;
	}
}
