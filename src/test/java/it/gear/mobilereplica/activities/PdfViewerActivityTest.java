package it.gear.mobilereplica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.radaee.pdf.Global;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.dialogs.BookmarksNotesDialog;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.ReaderHandler;
import it.gear.wki.edicolapro.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The reader's jobs (J16-J24) on an encrypted three-page issue opened through Common.goToPdfViewer. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

	/**
	 * Only the third body mentions bananas, which the search test relies on; "orchard" and
	 * "autumn" in the first body are what the speech test expects to hear.
	 */
	private static final String[] PAGES = {
			"Apples grow on trees in the orchard.\nThey are picked in autumn.",
			"Pears are sweet and juicy.\nThey ripen after picking.",
			"Bananas come from warm countries.\nThey are shipped green."};

	/**
	 * A plain Activity that starts the reader; its shadow records the intents that open reads
	 * back.
	 */
	private Activity mLauncher;
	private Issue mIssue;
	private String mPath;

	@Before
	public void setUp() throws Exception {
		mLauncher = Robolectric.buildActivity(Activity.class).setup().get();
		// The storage is reported as mounted before the PDF folder path is asked for.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mIssue = new Issue();
		mIssue.setId("42");
		mIssue.setPdfFileName("42.pdf");
		mIssue.setLastIssueHash("hash42");
		mIssue.setProdTitle("Weekly");
		mIssue.setProdCode("WK");
		mIssue.setIssueNumber("7");
		mIssue.setIssueYear("2024");
		mIssue.setIssueCountry("en");
		// The preview test changes this -1 to 2 to limit the pages that can be read.
		mIssue.setSamplePages(-1);
		mIssue.setCover(new byte[1]);
		// The issue is stored so that getIssueInfo can read it back, including the last opened
		// page the reader saves on destroy.
		PDFController.getInstance().insertIssue(mLauncher, mIssue);
		// The file name is appended directly to the folder path, so that path is expected to end
		// with a separator.
		mPath = PDFController.getInstance().getAppPdfFolderPath(mLauncher, "42.pdf") + "42.pdf";
		// The same derived string serves as both the user and the owner password, so only this
		// derivation opens the file.
		String password = Common.getPdfPassword(mIssue.getLastIssueHash() + Common.getDeviceId(mLauncher), mLauncher.getPackageName());
		try (PDDocument doc = new PDDocument()) {
			for (String text : PAGES) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					// a heading and a footer in other sizes end the body's paragraph
					writeLines(cs, 24, 72, 720, "Fruit");
					// The body is set at y 680 in PDF points from the bottom, between the heading
					// at 720 and the footer at 60.
					writeLines(cs, 14, 72, 680, text.split("\n"));
					writeLines(cs, 8, 72, 60, "Weekly 7");
				}
			}
			PDPageFitDestination dest = new PDPageFitDestination();
			// Page index 2 is the third page, which the contents test expects as page number 2 in
			// the index data.
			dest.setPage(doc.getPage(2));
			PDOutlineItem chapter = new PDOutlineItem();
			chapter.setTitle("Bananas");
			chapter.setDestination(dest);
			PDDocumentOutline outline = new PDDocumentOutline();
			outline.addLast(chapter);
			doc.getDocumentCatalog().setDocumentOutline(outline);
			doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
			doc.save(mPath);
		}
	}

	/**
	 * Starts the text at (x, y) and moves down one leading per line; the leading is 1.3 times the
	 * size, so 14-point body lines sit 18.2 points apart.
	 */
	private static void writeLines(PDPageContentStream cs, float size, float x, float y, String... lines) throws IOException {
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, size);
		cs.setLeading(size * 1.3f);
		cs.newLineAtOffset(x, y);
		for (String line : lines) {
			cs.showText(line);
			cs.newLine();
		}
		cs.endText();
	}

	/**
	 * goToPdfViewer only starts an intent on the launcher; open takes that intent and builds the
	 * reader through setup and visible so the PDF view gets laid out; page -1 asks the reader to
	 * resume.
	 */
	private ActivityController<PdfViewerActivity> open(int page) {
		Common.goToPdfViewer(mLauncher, mPath, page, mIssue);
		Intent intent = shadowOf(mLauncher).getNextStartedActivity();
		return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().visible();
	}

	private static PDFView view(Activity reader) {
		return reader.findViewById(R.id.pdf_view);
	}

	/** Runs the main looper until the background task has posted what cond waits for. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds of real time; the looper is idled before
		// each check so work already posted is counted.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The next activity started that matches, once a background task has started it. */
	private static Intent waitForStarted(Activity activity, Predicate<Intent> match) throws InterruptedException {
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		Intent[] started = new Intent[1];
		waitFor(() -> {
			// Drains the started intents in order; intents that do not match are dropped, so a
			// later call will not see them.
			for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (match.test(next)) {
					started[0] = next;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	private static Predicate<Intent> to(Class<?> target) {
		// Matches only explicit intents by class name, so a chooser or view intent, which has no
		// component, never matches.
		return intent -> intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName());
	}

	/** The next activity started for a result that matches. */
	private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> target) throws InterruptedException {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor(() -> {
			// Works like waitForStarted, but for activities started for a result, so the request
			// code stays available.
			for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
				if (to(target).test(next.intent)) {
					started[0] = next;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	@Test
	public void opensAtThePageTurnsPagesAndResumesWhereLeft() {
		// open(1) shows index 1, the second page; the first next goes to index 2, and a second
		// next stays there because it is the last page.
		ActivityController<PdfViewerActivity> controller = open(1);
		PdfViewerActivity reader = controller.get();
		assertEquals(1, view(reader).vGetCurrentPage());
		shadowOf(reader).clickMenuItem(R.id.reader_next);
		assertEquals(2, view(reader).vGetCurrentPage());
		shadowOf(reader).clickMenuItem(R.id.reader_next);
		assertEquals(2, view(reader).vGetCurrentPage());
		// Tearing the reader down stores the page it was on, which the assertion reads back from
		// the issue store.
		controller.pause().stop().destroy();
		assertEquals(2, PDFController.getInstance().getIssueInfo(mLauncher, "42").getLastOpenedPage());

		// The issue is reloaded so that open(-1) sees the stored last page; samplePages is set
		// back to -1 as in setUp.
		mIssue = PDFController.getInstance().getIssueInfo(mLauncher, "42");
		mIssue.setSamplePages(-1);
		assertEquals(2, view(open(-1).get()).vGetCurrentPage());
	}

	@Test
	public void anIssueTheServerLaysOutAsDoublePagesShowsTwoUntilSwitchedToSingleAndStaysSo() throws Exception {
		AppRun.host();
		DataHolder.mUser = "";
		// Index 1 of the downloaded issues is the one stored as "demo_mag_2024_01", which is read
		// back below.
		Issue january = AppRun.download(mLauncher, "demo_mag")[1];
		mPath = PDFController.getInstance().getAppPdfFolderPath(mLauncher, january.getPdfFileName()) + january.getPdfFileName();
		// as the library opens it
		mIssue = PDFController.getInstance().getIssueInfo(mLauncher, "demo_mag_2024_01");
		ActivityController<PdfViewerActivity> controller = open(-1);
		PDFView pdfView = view(controller.get());
		// A point three quarters across at mid-height lands on the right-hand page, and finding
		// page 1 there while at the start means two pages are shown side by side.
		assertEquals(1, pdfView.vGetPos(pdfView.getWidth() * 0.75f, pdfView.getHeight() / 2f).pageno);
		shadowOf(controller.get()).clickMenuItem(R.id.reader_next);
		assertEquals(2, pdfView.vGetCurrentPage());

		shadowOf(controller.get()).clickMenuItem(R.id.reader_double_page);
		// Once switched to single pages, the right-hand point falls on the only page shown, index
		// 2.
		assertEquals(2, pdfView.vGetPos(pdfView.getWidth() * 0.75f, pdfView.getHeight() / 2f).pageno);
		controller.pause().stop().destroy();
		mIssue = PDFController.getInstance().getIssueInfo(mLauncher, "demo_mag_2024_01");
		pdfView = view(open(-1).get());
		// After reopening, the single-page choice and the resumed page are both kept.
		assertEquals(2, pdfView.vGetPos(pdfView.getWidth() * 0.75f, pdfView.getHeight() / 2f).pageno);
	}

	@Test
	public void pageCurlTickedInTheSettingsPutsTheViewInCurlModeAlsoAfterARestart() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Idling lets the preference fragment attach before it is looked up in content_frame.
		ShadowLooper.idleMainLooper();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
		((CheckBoxPreference) fragment.findPreference(settings.getString(R.string.page_curl_effect))).setChecked(true);
		// Ticking the checkbox must put a new reader into view mode 2.
		assertEquals(2, view(open(0).get()).vGetViewMode());
		// a new process: the saved choice
		Global.def_view = 0;
		assertEquals(2, view(open(0).get()).vGetViewMode());
	}

	@Test
	public void previewEndsAtTheSamplePagesAndAsksForThePurchase() {
		mIssue.setSamplePages(2);
		// Cleared first so the assertion cannot pass on a flag left set by an earlier test.
		DataHolder.mStartPurchaseProcedures = false;
		PdfViewerActivity reader = open(0).get();
		// With two sample pages, moving to index 1 is allowed; the second next goes past the
		// sample, finishes the reader and flags the purchase.
		shadowOf(reader).clickMenuItem(R.id.reader_next);
		assertFalse(reader.isFinishing());
		shadowOf(reader).clickMenuItem(R.id.reader_next);
		assertTrue(reader.isFinishing());
		assertTrue(DataHolder.mStartPurchaseProcedures);
	}

	@Test
	public void contentsOpenTheOutlineAndGoToTheChosenPage() throws Exception {
		PdfViewerActivity reader = open(0).get();
		shadowOf(reader).clickMenuItem(R.id.reader_contents);
		// The outline is loaded in the background before TocActivity starts, so the index data is
		// checked only after that start is seen.
		ShadowActivity.IntentForResult toc = startedForResult(reader, TocActivity.class);
		assertEquals(MRConstants.TOC_ACTIVITY_REQUEST_CODE, toc.requestCode);
		assertEquals(2, DataHolder.getIndexData().getFigli().get(0).getNumeroPagina());
		// An INDEX of 2 in the result moves the view to page index 2.
		shadowOf(reader).receiveResult(toc.intent, Activity.RESULT_OK, new Intent().putExtra("INDEX", 2));
		assertEquals(2, view(reader).vGetCurrentPage());
	}

	@Test
	public void searchListsTheHitsGoesToThePickedOneAndClosesTheListWithTheReader() throws Exception {
		ActivityController<PdfViewerActivity> controller = open(0);
		PdfViewerActivity reader = controller.get();
		shadowOf(reader).clickMenuItem(R.id.reader_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("bananas");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent results = waitForStarted(reader, to(PDFSearchResultActivity.class));
		// The first hit is page number 3, counting from 1, the only page whose body mentions
		// bananas.
		assertEquals(3, PDFController.getInstance().getSearchResultsVector().get(0).getPageNumber());

		// The result list is built for real so that destroying the reader has an open list to
		// finish.
		Activity list = Robolectric.buildActivity(PDFSearchResultActivity.class, results).setup().get();
		// Picking hit 3 moves the view to index 2.
		PDFController.getInstance().getSearchResultCallback().onSearchResultItemSelected(3);
		assertEquals(2, view(reader).vGetCurrentPage());
		controller.pause().stop().destroy();
		assertTrue(list.isFinishing());
	}

	@Test
	public void bookmarkTogglesAndTheListGoesToThePage() throws Exception {
		PdfViewerActivity reader = open(1).get();
		// Bookmarking view index 1 stores page 2 under the issue's file name and product code,
		// with the product title as its PDF title.
		shadowOf(reader).clickMenuItem(R.id.reader_bookmark);
		assertTrue(PDFController.getInstance().doesBookmarkExists(mLauncher, "42.pdf", 2));
		PageAttachments stored = PDFController.getInstance().getAllNotesAndBookmarks(mLauncher, "WK")[0];
		assertEquals("Weekly", stored.getPdfTitle());
		// Searching on the issue's number and year text finds this one bookmark.
		assertEquals(1, PDFController.getInstance().searchNotesAndBookmarks(mLauncher, "7 - 2024", "WK").length);

		shadowOf(reader).clickMenuItem(R.id.reader_prev);
		shadowOf(reader).clickMenuItem(R.id.reader_bookmarks_list);
		// Waiting for the dialog's start ensures the list, thumbnails included, has been built.
		waitForStarted(reader, to(BookmarksNotesDialog.class));
		PageAttachments listed = PDFController.getInstance().getNotesBookmarks().get(0);
		assertEquals(2, listed.getPageNum());
		assertNotNull(listed.getThumbnail());
		// Choosing page 2 as a bookmark (false) moves the view back to index 1.
		PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(2, false);
		assertEquals(1, view(reader).vGetCurrentPage());

		// A second tap on the same page removes the bookmark again.
		shadowOf(reader).clickMenuItem(R.id.reader_bookmark);
		assertFalse(PDFController.getInstance().doesBookmarkExists(mLauncher, "42.pdf", 2));
	}

	@Test
	public void notesAreWrittenChangedAndDeleted() throws Exception {
		// open(2) shows the third page, whose notes are stored as page 3.
		PdfViewerActivity reader = open(2).get();
		shadowOf(reader).clickMenuItem(R.id.reader_note);
		ShadowActivity.IntentForResult editor = startedForResult(reader, MRNoteActivity.class);
		assertEquals(MRConstants.NOTE_ACTIVITY_REQUEST_CODE, editor.requestCode);
		assertEquals("", editor.intent.getStringExtra("OldNote"));
		// The note text comes back as the result's data Uri, and an empty OldNote marks it as a
		// new note.
		shadowOf(reader).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("ripe")).putExtra("OldNote", ""));
		assertEquals("ripe", PDFController.getInstance().getPageNote(mLauncher, "42.pdf", 3));

		// the note icon of the bookmarks and notes list opens the editor on that page
		shadowOf(reader).clickMenuItem(R.id.reader_prev);
		// The reader is registered as the callback, as the bookmarks and notes dialog would do.
		PDFController.getInstance().setBookmarksNotesCallback(reader);
		// true selects the note icon, which opens the editor already filled with the page's note.
		reader.onBookmarksNotesItemSelected(3, true);
		editor = startedForResult(reader, MRNoteActivity.class);
		assertEquals("ripe", editor.intent.getStringExtra("OldNote"));
		shadowOf(reader).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("green")).putExtra("OldNote", "ripe"));
		assertEquals("green", PDFController.getInstance().getPageNote(mLauncher, "42.pdf", 3));
		// Editing replaces the note, so there is still a single entry for the product.
		assertEquals(1, PDFController.getInstance().getAllNotesAndBookmarks(mLauncher, "WK").length);

		shadowOf(reader).clickMenuItem(R.id.reader_note);
		editor = startedForResult(reader, MRNoteActivity.class);
		// A cancelled result with no data deletes the page's note.
		shadowOf(reader).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", PDFController.getInstance().getPageNote(mLauncher, "42.pdf", 3));
	}

	@Test
	public void pageGoesByMailAndToThePhotoViewer() throws Exception {
		PdfViewerActivity reader = open(1).get();
		shadowOf(reader).clickMenuItem(R.id.reader_send_page);
		// The chooser wraps a SEND_MULTIPLE intent whose first attachment is named after page
		// number 2 for view index 1.
		Intent chooser = waitForStarted(reader, intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.intent.action.SEND_MULTIPLE", mail.getAction());
		ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(attachments.get(0).toString().endsWith("_2.jpg"));

		shadowOf(reader).clickMenuItem(R.id.reader_page_image);
		Intent photo = waitForStarted(reader, to(PhotoViewerActivity.class));
		assertTrue(photo.hasExtra("Reserved"));
		// The page bitmap reaches the photo viewer through the static DataHolder.mMediaBitmap, not
		// through the intent.
		assertEquals(918, DataHolder.mMediaBitmap.getWidth());
	}

	@Test
	public void aReusedRowOfTheBookmarksListGoesToThePageItShows() throws Exception {
		PdfViewerActivity reader = open(0).get();
		shadowOf(reader).clickMenuItem(R.id.reader_bookmark);
		shadowOf(reader).clickMenuItem(R.id.reader_next);
		// Bookmarks on indexes 0 and 1 give the list two rows.
		shadowOf(reader).clickMenuItem(R.id.reader_bookmark);
		shadowOf(reader).clickMenuItem(R.id.reader_bookmarks_list);
		Intent intent = waitForStarted(reader, to(BookmarksNotesDialog.class));
		int shown = PDFController.getInstance().getNotesBookmarks().get(1).getPageNum();
		List<String> picked = new ArrayList<>();
		// The callback is replaced by one that only records each selection as "page isNote".
		PDFController.getInstance().setBookmarksNotesCallback((page, isNote) -> picked.add(page + " " + isNote));
		Robolectric.buildActivity(BookmarksNotesDialog.class, intent).setup();
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ListAdapter adapter = list.getAdapter();
		// the first row's view shows the second row, as when the list scrolls
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		for (int button : new int[]{R.id.list_bookmark_btn, R.id.list_note_btn, R.id.list_thumbnail})
			row.findViewById(button).performClick();
		// The bookmark button and the thumbnail report false, and only the note button reports
		// true.
		assertEquals(List.of(shown + " false", shown + " true", shown + " false"), picked);
	}

	private static void longPress(PDFView pdfView, float x, float y) {
		long down = SystemClock.uptimeMillis();
		pdfView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving the looper past the long-press timeout, with 100 ms to spare, fires the long
		// press before the up event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		pdfView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aParagraphPressedWhileTheSpeechEngineStartsShutsTheEarlierEngineDown() {
		PdfViewerActivity reader = open(0).get();
		PDFView pdfView = view(reader);
		PDFVPage vpage = pdfView.vGetPage(0);
		// Page units 100 and 684 are turned into view pixels, relative to the page's origin in the
		// view, to press on the first body line near its start.
		float x = vpage.GetVX(0) + vpage.ToDIBX(100);
		float y = vpage.GetVY(0) + vpage.ToDIBY(684);
		longPress(pdfView, x, y);
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The second press comes before the first engine has had onInit, so a new engine must
		// replace it and the first must be shut down.
		longPress(pdfView, x, y);
		assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(shadowOf(first).isShutdown());
	}

	@Test
	public void aPressOnAPageWithNoTextLeavesNoHighlight() throws Exception {
		// The file is replaced by one blank page under the same password, so it still opens.
		String password = Common.getPdfPassword(mIssue.getLastIssueHash() + Common.getDeviceId(mLauncher), mLauncher.getPackageName());
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
			doc.save(mPath);
		}
		PDFView pdfView = view(open(0).get());
		// A press on a page with no text must turn speech on nowhere and leave mParaRect null.
		longPress(pdfView, pdfView.getWidth() / 2f, pdfView.getHeight() / 2f);
		assertFalse(ReaderHandler.mTextToSpeechActive);
		assertNull(ReaderHandler.mParaRect);
	}

	@Test
	public void longPressReadsTheParagraphAloudAndDoubleTapZoomsOnIt() {
		PdfViewerActivity reader = open(0).get();
		PDFView pdfView = view(reader);
		PDFVPage vpage = pdfView.vGetPage(0);
		float x = vpage.GetVX(0) + vpage.ToDIBX(100);
		float y = vpage.GetVY(0) + vpage.ToDIBY(684);

		longPress(pdfView, x, y);
		assertTrue(ReaderHandler.mTextToSpeechActive);
		assertNotNull(ReaderHandler.mParaRect);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// the engine is ready
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		String spoken = String.join(" ", shadowOf(tts).getSpokenTextList());
		assertTrue(spoken, spoken.contains("orchard") && spoken.contains("autumn") && !spoken.contains("Fruit"));

		// Two taps 50 ms apart at the same point form a double tap on the paragraph.
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Zooming is detected as a scale more than 0.01 away from 1.
		assertNotEquals(1f, pdfView.getScaleX(), 0.01f);
	}
}
