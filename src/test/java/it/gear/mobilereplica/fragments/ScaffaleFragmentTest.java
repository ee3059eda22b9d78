/*
 * Robolectric tests open the main activity directly on the library shelf. They cover what the
 * shelf shows for issues downloaded through AppRun, how a product opens to its issues, how opening
 * a book starts the reader, deletion through the action mode, the download-finished receiver and
 * the sort menu. openShelf sets DataHolder.goToScaffale before building the activity and answers
 * the coach mark when the fragment reports one. It also stores the activity and its decor view in
 * fields that sort, delete, label and assertOrder read, so it must run before them. Most checks
 * read the visible texts of the decor view rather than the adapter.
 */
package it.gear.mobilereplica.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

@RunWith(RobolectricTestRunner.class)
public class ScaffaleFragmentTest {

	/**
	 * Application Context, used for database and file work that needs no activity; pdf is the
	 * shared PDFController instance.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final PDFController pdf = PDFController.getInstance();
	private AppCompatActivity main;
	private View root;

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		DataHolder.mUser = "";
	}

	/** The main screen opened on the library, as MobileReplicaController.goToScaffale does. */
	private ScaffaleFragment openShelf() {
		// Set before buildActivity so the activity opens on the library; the fragment is then
		// found by the tag "scaffale".
		DataHolder.goToScaffale = true;
		main = Robolectric.buildActivity(MobileReplicaActivity.class).setup().get();
		root = main.getWindow().getDecorView();
		AppRun.settle(1);
		ScaffaleFragment shelf = (ScaffaleFragment) main.getSupportFragmentManager().findFragmentByTag("scaffale");
		// a full shelf shows its coach mark first: tap its button
		if (shelf.isShowCaseActive()) {
			AppRun.press(root, "OK", "OK");
			AppRun.settle(1);
		}
		return shelf;
	}

	@Test
	public void shelfShowsWhatIsDownloadedAndAProductOpensToItsIssues() {
		openShelf();
		TextView empty = main.findViewById(R.id.empty_message);
		assertEquals(main.getString(R.string.scaffale_empty_warning), empty.getText().toString());

		// an anonymous reader gets the preview of Weekly News and both issues of the demo
		AppRun.download(main, "weekly_news");
		AppRun.download(main, "demo_mag");
		AppRun.settle(1);

		// With content on the shelf, the empty message is GONE. Weekly News holds one issue and
		// shows Read; Edicola Demo holds two and shows Open.
		assertEquals(View.GONE, empty.getVisibility());
		assertOrder("Weekly News", "Edicola Demo");
		assertEquals("Read", label("Weekly News"));
		assertEquals("Open", label("Edicola Demo"));

		AppRun.press(root, "Edicola Demo", "Open");
		AppRun.settle(1);
		assertEquals("Edicola Demo", main.getTitle().toString());
		// The first six texts are the two issues, newest first, each shown as its number, its date
		// and Read.
		assertEquals(List.of("NO. 2", "15 February, 2024", "Read", "NO. 1", "15 January, 2024", "Read"), AppRun.texts(root).subList(0, 6));

		main.onBackPressed();
		AppRun.settle(1);
		// Back restores the library's section title and keeps the same product order.
		assertEquals(main.getString(R.string.main_section_scaffale), main.getTitle().toString());
		assertOrder("Weekly News", "Edicola Demo");
	}

	@Test
	public void openingABookDecryptsItForThisDeviceAndStartsTheReader() throws Exception {
		// The issue is downloaded before the shelf opens, so the shelf starts with content.
		Issue preview = AppRun.download(app, "weekly_news")[0];
		openShelf();

		AppRun.press(root, "Weekly News", "Read");
		Intent[] reader = new Intent[1];
		AppRun.until(() -> (reader[0] = AppRun.nextStarted()) != null, 20);

		// The reader gets a .pdf copy in the issue's folder. The downloaded file under the name
		// first stored on the issue is no longer there, and the stored file name now points at the
		// copy.
		String folder = pdf.getAppPdfFolderPath(app, preview.getPdfFileName());
		File file = new File(folder + "weekly_news_2024_11-preview.pdf");
		assertEquals("it.gear.mobilereplica.activities.PdfViewerActivity", reader[0].getComponent().getClassName());
		assertEquals(file.getPath(), reader[0].getStringExtra("pdfPath"));
		assertEquals(-1, reader[0].getIntExtra("page", 0));
		assertEquals("weekly_news_2024_11-preview", DataHolder.mIssueToView.getId());
		assertFalse(new File(folder + preview.getPdfFileName()).exists());
		assertEquals(file.getName(), pdf.getProductIssues(app, "weekly_news")[0].getPdfFileName());
		// the copy opens with the password of this issue on this device, and not without it
		assertThrows(InvalidPasswordException.class, () -> PDDocument.load(file).close());
		// The password comes from the issue's last hash joined with this device's id, with the
		// package name as the second argument. A different device id therefore gives a different
		// input.
		String password = Common.getPdfPassword(preview.getLastIssueHash() + Common.getDeviceId(app), app.getPackageName());
		// try-with-resources closes both documents even when the page counts differ and the
		// assertion throws.
		try (PDDocument copy = PDDocument.load(file, password);
				PDDocument sent = PDDocument.load(new File("stubs/server/data/weekly_news_2024_11-preview.pdf"))) {
			assertEquals(sent.getNumberOfPages(), copy.getNumberOfPages());
		}
	}

	@Test
	public void deleteRemovesTheSelectedIssuesWithTheirFilesAndNotesButNeverAProduct() {
		AppRun.download(app, "weekly_news");
		// both demo issues were read (which makes their .pdf) and have a bookmark
		Activity reader = Robolectric.buildActivity(Activity.class).create().get();
		for (Issue issue : AppRun.download(app, "demo_mag")) {
			pdf.startPdfOptimization(reader, issue);
			pdf.insertBookmark(app, issue.getPdfFileName(), 2, "Edicola Demo", issue.getIssueNumber() + " - 2024", "demo_mag");
		}
		ScaffaleFragment shelf = openShelf();
		GridView grid = (GridView) shelf.getView();

		// first level, newest first: 0 Weekly News (one issue), 1 Edicola Demo (two issues)
		grid.setItemChecked(1, true);
		// Checking a product that holds several issues is refused with a toast. In category order,
		// position 1 is refused with the category message and the action mode stays off. Sorting
		// back by date restores the positions noted above before anything is deleted.
		assertEquals("Edicola Demo holds several issues: open it to delete them one by one.", ShadowToast.getTextOfLatestToast());
		sort(R.id.main_sort_category);
		grid.setItemChecked(1, true);
		assertEquals(main.getString(R.string.cannot_delete_category_issue_message), ShadowToast.getTextOfLatestToast());
		assertFalse(shelf.isActionModeON);
		sort(R.id.main_sort_date);

		// Deleting Weekly News removes its folder under files, its database rows and its card.
		delete(shelf, grid, 0);
		assertFalse(new File(app.getFilesDir(), "weekly_news_2024_11-preview").exists());
		assertNull(pdf.getProductIssues(app, "weekly_news"));
		assertFalse(AppRun.texts(root).contains("Weekly News"));

		// a product's issues, newest first: 0 No. 2, 1 No. 1
		AppRun.press(root, "Edicola Demo", "Open");
		// Deleting No. 1 removes only that folder and that bookmark; the one bookmark left points
		// at the No. 2 .pdf.
		delete(shelf, grid, 1);
		assertFalse(new File(app.getFilesDir(), "demo_mag_2024_01").exists());
		assertTrue(new File(app.getFilesDir(), "demo_mag_2024_02").exists());
		assertEquals("demo_mag_2024_02", pdf.getProductIssues(app, "demo_mag")[0].getId());
		PageAttachments[] bookmarks = pdf.getAllNotesAndBookmarks(app, null);
		assertEquals(1, bookmarks.length);
		assertEquals("demo_mag_2024_02.pdf", bookmarks[0].getPdfName());

		// deleting the last one goes back to the (now empty) first level
		delete(shelf, grid, 0);
		assertTrue(shelf.isScaffaleActive());
		assertEquals(main.getString(R.string.scaffale_empty_warning), AppRun.texts(root).get(0));
	}

	@Test
	public void openingAProductAndItsReloadKeepOneDownloadReceiver() {
		AppRun.download(app, "demo_mag");
		ScaffaleFragment shelf = openShelf();
		AppRun.press(root, "Edicola Demo", "Open");
		AppRun.settle(1);
		// The download-finished broadcast for demo_mag is sent while its issues are open. Exactly
		// one registration of the fragment's receiver must match it, even after the reload the
		// broadcast causes.
		Intent finished = new Intent("it.gear.mobilereplica.DOWNLOAD_FINISHED").putExtra("PROD_CODE", "demo_mag");
		app.sendBroadcast(finished);
		AppRun.settle(1);
		assertEquals(1, Collections.frequency(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(finished), shelf.mDownloadFinishedReceiver));
	}

	@Test
	public void sortMenuReordersTheShelf() {
		AppRun.download(app, "weekly_news");
		AppRun.download(app, "demo_mag");
		openShelf();
		assertOrder("Weekly News", "Edicola Demo");

		sort(R.id.main_sort_title);
		// Title order is alphabetical, and date order puts the newest product first.
		assertOrder("Edicola Demo", "Weekly News");
		sort(R.id.main_sort_date);
		assertOrder("Weekly News", "Edicola Demo");
	}

	/**
	 * Clicks the activity's options menu item through its shadow, then settles.
	 */
	private void sort(int item) {
		shadowOf(main).clickMenuItem(item);
		AppRun.settle(1);
	}

	/**
	 * Checks one position, which must open the action mode titled "1 selected". It then runs menu
	 * action 210584 and presses Continue in the dialog that shows the deletion confirmation text.
	 */
	private void delete(ScaffaleFragment shelf, GridView grid, int position) {
		grid.setItemChecked(position, true);
		assertEquals("1 " + main.getString(R.string.selected), shelf.actionMode.getTitle().toString());
		shelf.actionMode.getMenu().performIdentifierAction(210584, 0);
		AppRun.press(AppRun.dialog().getWindow().getDecorView(), main.getString(R.string.pdf_deletion_confirm),
				main.getString(R.string.button_continue));
		AppRun.settle(1);
	}

	private String label(String card) {
		// Text of the visible Button that AppRun.find locates for the card with this title.
		return ((Button) AppRun.find(root, card, v -> v.isShown() && v instanceof Button)).getText().toString();
	}

	/**
	 * Both titles must appear in the decor view's text order, first before second. If second is
	 * missing, indexOf gives -1 and the check fails as well.
	 */
	private void assertOrder(String first, String second) {
		List<String> texts = AppRun.texts(root);
		int at = texts.indexOf(first);
		assertTrue(texts.toString(), at >= 0 && at < texts.indexOf(second));
	}
}
