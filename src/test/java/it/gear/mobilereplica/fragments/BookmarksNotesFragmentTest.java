/*
 * Covers the bookmarks-and-notes list from two starting points. From the main screen menu, the
 * first test checks the empty message, the coach mark, search, opening a page in the reader and
 * deletion. The second builds BookmarksNotesActivity directly from DataHolder.mBookmarksNotes and
 * checks that a search result survives a trip to the reader and a restart, and that an entry
 * deleted during the search drops out of the results. Both tests download the demo_mag issues
 * through AppRun and run startPdfOptimization on each before saving attachments.
 */
package it.gear.mobilereplica.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.BookmarksNotesActivity;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

@RunWith(RobolectricTestRunner.class)
public class BookmarksNotesFragmentTest {

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		DataHolder.mUser = "";
	}

	@Test
	public void listSearchOpenAtThePageAndDelete() throws Exception {
		PDFController pdf = PDFController.getInstance();
		DataHolder.goToScaffale = true;
		AppCompatActivity main = Robolectric.buildActivity(MobileReplicaActivity.class).setup().get();
		Issue[] demo = AppRun.download(main, "demo_mag");
		shadowOf(main).clickMenuItem(R.id.fav_notes);
		// With nothing stored, the menu item shows a dialog with the empty-list message instead of
		// opening the list.
		assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView()).contains(main.getString(R.string.no_notes_bookmarks_message)));
		AppRun.dialog().dismiss();

		// the reader opened both issues (which makes their .pdf), bookmarked a page of No. 1 and noted one of No. 2
		for (Issue issue : demo)
			pdf.startPdfOptimization(main, issue);
		pdf.insertBookmark(main, "demo_mag_2024_01.pdf", 2, "Edicola Demo", "1 - 2024", "demo_mag");
		pdf.insertNote(main, "demo_mag_2024_02.pdf", 3, "Interview with the mayor", "Edicola Demo", "2 - 2024", "demo_mag");
		shadowOf(main).clickMenuItem(R.id.fav_notes);
		// The activity started by the menu item is obtained through AppRun.follow.
		AppCompatActivity list = AppRun.follow(5);
		GridView grid = list.findViewById(R.id.bookmarks_notes_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// back closes the coach mark first
		BookmarksNotesFragment fragment = (BookmarksNotesFragment) list.getSupportFragmentManager().findFragmentById(R.id.bookmarks_container);
		assertTrue(fragment.isShowCaseActive());
		// The first back press only closes the coach mark, and the activity keeps running.
		list.onBackPressed();
		AppRun.until(() -> !fragment.isShowCaseActive(), 5);
		assertFalse(list.isFinishing());

		Toolbar toolbar = list.findViewById(R.id.toolbar);
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.fav_search).getActionView();
		// Submitting the query keeps only the note whose text contains it; an empty query restores
		// both entries.
		search.setQuery("mayor", true);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Interview with the mayor", ((PageAttachments) grid.getAdapter().getItem(0)).getNote());
		search.setQuery("", false);
		assertEquals(2, grid.getAdapter().getCount());

		// by document name: 0 the bookmark on page 2 of No. 1, 1 the note on page 3 of No. 2
		AppRun.settle(1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent[] reader = new Intent[1];
		AppRun.until(() -> (reader[0] = AppRun.nextStarted()) != null, 20);
		assertEquals(pdf.getAppPdfFolderPath(main, "demo_mag_2024_01.pdf") + "demo_mag_2024_01.pdf", reader[0].getStringExtra("pdfPath"));
		// The bookmark was saved on page 2, but the reader intent carries 1, the attachment's page
		// minus one.
		assertEquals(1, reader[0].getIntExtra("page", -1));

		// A long click on the note asks for confirmation, which is answered with the continue
		// button.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
		AppRun.press(AppRun.dialog().getWindow().getDecorView(), main.getString(R.string.note_deletion_confirm),
				main.getString(R.string.button_continue));
		AppRun.settle(1);
		assertEquals(1, grid.getAdapter().getCount());
		PageAttachments[] left = pdf.getAllNotesAndBookmarks(main, null);
		assertEquals(1, left.length);
		// Only the bookmark remains, both in the grid and in the database.
		assertTrue(left[0].isBookmarked());
	}

	@Test
	public void searchResultsStayAfterReadingOneAndLoseADeletedOne() throws Exception {
		PDFController pdf = PDFController.getInstance();
		// A plain created activity is enough to download issues and save attachments.
		Activity reader = Robolectric.buildActivity(Activity.class).create().get();
		for (Issue issue : AppRun.download(reader, "demo_mag"))
			pdf.startPdfOptimization(reader, issue);
		pdf.insertBookmark(reader, "demo_mag_2024_01.pdf", 2, "Edicola Demo", "1 - 2024", "demo_mag");
		pdf.insertNote(reader, "demo_mag_2024_02.pdf", 3, "Interview with the mayor", "Edicola Demo", "2 - 2024", "demo_mag");
		// Filled before the list activity is built, which takes its entries from this field.
		DataHolder.mBookmarksNotes = pdf.getAllNotesAndBookmarks(reader, null);
		ActivityController<BookmarksNotesActivity> list = Robolectric.buildActivity(BookmarksNotesActivity.class).setup();
		GridView grid = list.get().findViewById(R.id.bookmarks_notes_grid);
		Toolbar toolbar = list.get().findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.fav_search).getActionView()).setQuery("mayor", true);
		AppRun.settle(1);

		// the result opens in the reader; back from it, the list shows the result again
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppRun.until(() -> AppRun.nextStarted() != null, 20);
		// Takes the list through leaving for the reader and coming back, which must not reset the
		// search.
		list.pause().stop().restart().start().resume();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Interview with the mayor", ((PageAttachments) grid.getAdapter().getItem(0)).getNote());

		// deleted while the search is on, it leaves the results
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		AppRun.press(AppRun.dialog().getWindow().getDecorView(), reader.getString(R.string.note_deletion_confirm),
				reader.getString(R.string.button_continue));
		AppRun.settle(1);
		// The deleted note leaves the filtered results empty.
		assertEquals(0, grid.getAdapter().getCount());
	}
}
