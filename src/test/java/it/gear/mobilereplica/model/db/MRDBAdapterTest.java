package it.gear.mobilereplica.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;

@RunWith(RobolectricTestRunner.class)
public class MRDBAdapterTest {

	/**
	 * Columns the Purchases table must have, both after a fresh open and after an upgrade.
	 */
	private static final List<String> PURCHASES = List.of("ProductId", "Receipt", "Active", "Syncd", "SubsDuration",
			"PurchaseDate", "PurchaseExpireDate");

	private final Context context = RuntimeEnvironment.getApplication();
	private final File file = new File(Common.getDBFolderPath(context) + "DigitalReplica.db");

	@Test
	public void firstOpenCopiesTheSeedAndAddsThePurchasesTable() {
		// The file must not exist yet, so this test relies on starting with an empty app data
		// directory.
		assertFalse(file.exists());

		// The adapter is closed before the file is reopened read-only.
		new MRDBAdapter().createOrOpenDB(context).close();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertTrue(columns(db, "Documenti").containsAll(List.of("Operasez", "NomePdf", "Copertina", "LastIssueHash")));
		assertTrue(columns(db, "Users").contains("current"));
		assertTrue(columns(db, "Attachments").contains("AttachmentCutsJson"));
		assertTrue(columns(db, "Purchases").containsAll(PURCHASES));
		db.close();
	}

	@Test
	public void anOldDatabaseGetsItsFascicoliMovedToDocumentiAndTheNewColumns() {
		// The old database is written by hand before the adapter ever runs. Purchases has only its
		// four original columns and one row, and Fascicoli holds one issue with a
		// notes-or-bookmarks flag of 1 and 7 as its last opened page.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE Users (username text, password text, url text, current boolean)");
		old.execSQL("CREATE TABLE Attachments (IsBookmarked boolean, AttachmentDate date, PageNum integer, Note text, PdfName text, "
				+ "PdfnumYear text, PdfCode text, PdfTitle text)");
		old.execSQL("CREATE TABLE Purchases (id integer PRIMARY KEY, ProductId text UNIQUE, Receipt text, Active boolean)");
		old.execSQL("INSERT INTO Purchases (ProductId, Receipt, Active) VALUES ('weekly_news_1m', 'receipt', 1)");
		old.execSQL("CREATE TABLE Fascicoli (Operasez text, Titolo text, PdfName text, Copertina blob, ID text, DataPubblicazione date, "
				+ "UltimaApertura date, ProductTitle text, Category text, IssueNumber text, IssueYear text, IssueTitleSuffix text, "
				+ "DownloadDate date, HaNoteOPreferiti boolean, LastOpenedPage integer, Gratuito boolean)");
		old.execSQL("INSERT INTO Fascicoli VALUES ('weekly_news', 'Weekly News 10/2024', 'weekly_news_2024_10.pdf', x'89504e47', "
				+ "'weekly_news_2024_10', 1709510400000, 1709600000000, 'Weekly News', 'News', '10', '2024', 'Extra', 1709520000000, 1, 7, 0)");
		old.close();

		// Opening through the adapter must move the Fascicoli row into Documenti, keep the
		// purchase row and add the missing columns.
		MRDBAdapter adapter = new MRDBAdapter().createOrOpenDB(context);
		Issue[] issues = adapter.getAllIssues();
		adapter.close();

		assertEquals(1, issues.length);
		Issue issue = issues[0];
		assertEquals("weekly_news_2024_10", issue.getId());
		assertEquals("weekly_news", issue.getProdCode());
		assertEquals("Weekly News 10/2024", issue.getIssueTitle());
		assertEquals("weekly_news_2024_10.pdf", issue.getPdfFileName());
		assertEquals("Weekly News", issue.getProdTitle());
		assertEquals("News", issue.getCategory());
		// Number, year and suffix are joined with spaces so all three are compared at once.
		assertEquals("10 2024 Extra", issue.getIssueNumber() + " " + issue.getIssueYear() + " " + issue.getIssueTitleSuffix());
		// The stored publication time in milliseconds comes back unchanged as the issue date.
		assertEquals(1709510400000L, issue.getIssueDate().getTime());
		assertEquals(7, issue.getLastOpenedPage());
		assertTrue(issue.isHasAttachments());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// No sqlite_master entry named Fascicoli may remain after the upgrade.
		Cursor fascicoli = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'Fascicoli'", null);
		assertEquals(0, fascicoli.getCount());
		fascicoli.close();
		assertTrue(columns(db, "Purchases").containsAll(PURCHASES));
		Cursor purchase = db.rawQuery("SELECT Receipt FROM Purchases WHERE ProductId = 'weekly_news_1m'", null);
		assertTrue(purchase.moveToFirst());
		purchase.close();
		assertTrue(columns(db, "Attachments").contains("AttachmentCutsJson"));
		db.close();
	}

	@Test
	public void aNeverOpenedIssueSavedAgainStaysUnopened() {
		// The issue is inserted without dates or a page, read back and saved again unchanged. The
		// first-level query with argument 0 must still count it as not opened.
		MRDBAdapter adapter = new MRDBAdapter().createOrOpenDB(context);
		Issue issue = new Issue();
		issue.setId("weekly_news_2024_11");
		issue.setProdCode("weekly_news");
		issue.setPdfFileName("weekly_news_2024_11.pdf");
		issue.setCover(new byte[]{1});
		adapter.insertIssue(issue);
		adapter.updateIssue(adapter.getIssueInfo("weekly_news_2024_11"));
		Issue[] shelf = adapter.getLibraryLevel1Issues(0);
		adapter.close();

		assertEquals(1, shelf[0].getCountNotOpened());
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			names.add(c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
		return names;
	}
}
