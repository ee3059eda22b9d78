/*
 * Wraps one SQLite database file holding issues, purchases, users, page bookmarks and notes,
 * social links and search tables, and maps its rows to and from model objects. createOrOpenDB must
 * run first: it copies a bundled asset file into place when none exists, opens it read-write into
 * the shared db field, then creates missing tables and adds missing columns according to resource
 * flags. Issue calls are passed unchanged to IssuesTable with the same handle, while every other
 * method builds ContentValues or reads cursors itself. Rows from insertBookmark carry only the
 * bookmark flag and rows from insertNote only a note, and the reading methods merge them by
 * document name and page.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.KeyManager;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.utils.Common;
import it.gear.wki.edicolapro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Manages the access to the DB data.
 */
public class MRDBAdapter {

	/**
	 * No method of this class creates Attachments or Users, yet several read and write them, so
	 * both are expected to exist in the file that createOrOpenDB opens.
	 */
	private static final String PURCHASES_TABLE_NAME = "Purchases";
	private static final String TEXT_CUTS_TABLE_NAME = "TextCuts";
	private static final String CONFIG_TABLE_NAME = "Config";
	private static final String ATTACHMENTS_TABLE_NAME = "Attachments";
	private static final String USERS_TABLE_NAME = "Users";
	private static final String SYNCDEVICE_TABLE_NAME = "SyncDevice";
	private static final String SOCIAL_TABLE_NAME = "Social";
	private static final String SEARCH_MANAGER_TABLE_NAME = "SearchManager";
	private static final String SEARCH_FIELDS_TABLE_NAME = "SearchFields";

	private static final String SYNCDEVICE_KEY = "Key";
	private static final String SYNCDEVICE_USER_ID = "UserId";
	private static final String SYNCDEVICE_ACTION = "Action";
	private static final String SYNCDEVICE_PLATFORM = "Platform";
	private static final String SYNCDEVICE_UUID = "Uuid";

	private static final String SOCIAL_ID = "ProductId";
	private static final String SOCIAL_DESCR = "Descr";
	private static final String SOCIAL_URL = "Url";
	private static final String SOCIAL_HTML = "Html";
	private static final String SOCIAL_TARGET = "Target";
	private static final String SOCIAL_WIDTH = "Width";
	private static final String SOCIAL_HEIGHT = "Height";
	private static final String SOCIAL_ICON_ID = "IconId";
	private static final String SOCIAL_NAME = "SocialName";
	private static final String SOCIAL_BACKGROUND_COLOR = "BackgroundColor";

	private static final String SEARCH_MANAGER_ID = "Id";
	private static final String SEARCH_MANAGER_SKU = "Sku";
	private static final String SEARCH_MANAGER_DATA = "Data";

	private static final String SEARCH_FIELDS_ID = "Id";
	private static final String SEARCH_FIELDS_FIELD = "Field";
	private static final String SEARCH_FIELDS_LABEL = "Label";

	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_URL = "url";
	private static final String KEY_CURRENT = "current";

	private static final String KEY_CONFIG_NAME = "Name";
	private static final String KEY_CONFIG_VALUE = "Value";
	private static final String PURCHASES_PRODUCT_ID = "ProductId";
	private static final String PURCHASES_RECEIPT = "Receipt";
	private static final String PURCHASES_ACTIVE = "Active";
	private static final String PURCHASES_SYNCD = "Syncd";
	private static final String PURCHASES_SUBS_DUR = "SubsDuration";
	private static final String PURCHASES_DATE = "PurchaseDate";
	private static final String PURCHASES_EXPIRE_DATE = "PurchaseExpireDate";

	private static final String TEXT_CUTS_DOC_ID = "DocId";
	private static final String TEXT_CUTS_DOC_PAGE = "DocPage";
	private static final String TEXT_CUTS_CUT_TEXT = "CutText";
	private static final String TEXT_CUTS_CUT_RECT = "CutRect";

	private static final String ATTACHMENTS_IS_BOOKMARKED = "IsBookmarked";
	private static final String ATTACHMENTS_DATE = "AttachmentDate";
	private static final String ATTACHMENTS_PAGE_NUM = "PageNum";
	private static final String ATTACHMENTS_NOTE = "Note";
	private static final String ATTACHMENTS_PDF_NAME = "PdfName";
	private static final String ATTACHMENTS_PDF_NUM_YEAR = "PdfnumYear";
	private static final String ATTACHMENTS_PDF_CODE = "PdfCode";
	private static final String ATTACHMENTS_PDF_TITLE = "PdfTitle";
	private static final String ATTACHMENTS_CUTS_JSON = "AttachmentCutsJson";

	/**
	 * The single open handle shared by every method; it stays null until createOrOpenDB succeeds.
	 * The purchase and table-creation methods check it for null, but the user, attachment and
	 * social methods use it directly and need a successful open first.
	 */
	private SQLiteDatabase db;

	/**
	 * ProductId is UNIQUE, so a second plain insert with the same id is rejected;
	 * insertUpdatePurchaseInfo therefore checks for the row and updates it instead. The two date
	 * columns receive epoch milliseconds from Date.getTime().
	 */
	private static String PURCHASES_TABLE_CREATE = "CREATE TABLE "
			+ PURCHASES_TABLE_NAME + " (" + "id integer PRIMARY KEY, "
			+ PURCHASES_PRODUCT_ID + " text UNIQUE, " + PURCHASES_RECEIPT
			+ " text, " + PURCHASES_ACTIVE + " boolean, " + PURCHASES_SYNCD
			+ " boolean, " + PURCHASES_SUBS_DUR + " integer, "
			+ PURCHASES_DATE + " date, " + PURCHASES_EXPIRE_DATE + " date);";

	private static String CONFIG_TABLE_CREATE = "CREATE TABLE "
			+ CONFIG_TABLE_NAME + " (" + KEY_CONFIG_NAME + " text, "
			+ KEY_CONFIG_VALUE + " text);";

	private static String SYNCDEVICE_TABLE_CREATE = "CREATE TABLE "
			+ SYNCDEVICE_TABLE_NAME + " (" + SYNCDEVICE_KEY
			+ " text PRIMARY KEY, " + SYNCDEVICE_USER_ID + " text, "
			+ SYNCDEVICE_ACTION + " text, " + SYNCDEVICE_PLATFORM + " text, "
			+ SYNCDEVICE_UUID + " text);";

	private static String SOCIAL_TABLE_CREATE = "CREATE TABLE "
			+ SOCIAL_TABLE_NAME + " (" + SOCIAL_ID + " integer PRIMARY KEY, "
			+ SOCIAL_DESCR + " text UNIQUE, " + SOCIAL_URL + " text, "
			+ SOCIAL_HTML + " text, " + SOCIAL_TARGET + " text, "
			+ SOCIAL_WIDTH + " text, " + SOCIAL_HEIGHT + " text, "
			+ SOCIAL_ICON_ID + " text, " + SOCIAL_NAME + " text, "
			+ SOCIAL_BACKGROUND_COLOR + " text);";

	private static String TEXT_CUTS_TABLE_CREATE = "CREATE TABLE "
			+ TEXT_CUTS_TABLE_NAME + " (" + TEXT_CUTS_DOC_ID
			+ " integer PRIMARY KEY, " + TEXT_CUTS_DOC_PAGE + " integer, "
			+ TEXT_CUTS_CUT_TEXT + " text, " + TEXT_CUTS_CUT_RECT + " text);";

	/**
	 * AUTOINCREMENT makes SQLite hand out a new, never reused id for each row of the search
	 * tables.
	 */
	private static String SEARCH_MANAGER_TABLE_CREATE = "CREATE TABLE "
			+ SEARCH_MANAGER_TABLE_NAME + " (" + SEARCH_MANAGER_ID
			+ " integer PRIMARY KEY AUTOINCREMENT, " + SEARCH_MANAGER_SKU
			+ " text, " + SEARCH_MANAGER_DATA + " blob);";

	private static String SEARCH_FIELDS_TABLE_CREATE = "CREATE TABLE "
			+ SEARCH_FIELDS_TABLE_NAME + " (" + SEARCH_FIELDS_ID
			+ " integer PRIMARY KEY AUTOINCREMENT, " + SEARCH_FIELDS_FIELD
			+ " text, " + SEARCH_FIELDS_LABEL + " text);";

	/**
	 * Streams the bundled asset database into path, creating the data folder first, so a fresh
	 * install starts from a prebuilt schema. Any failure shows the generic error dialog and
	 * returns normally, so createOrOpenDB still goes on to open path.
	 */
	private void copyDB(Context ctx, String path) {
		InputStream is = null;
		OutputStream os = null;
		try {

			// Create the data folder
			File f = new File(Common.getDBFolderPath(ctx));
			// mkdir creates only the last folder of the path, so its parent must already exist for
			// the copy to find a place to write.
			if (f != null && !f.exists()) {
				f.mkdir();
			}
			is = ctx.getAssets().open("digitalreplica.db");
			os = new FileOutputStream(path);
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream; the loop also stops on a zero-length read. Each
			// pass writes only the bytes actually read, so the final partial chunk is not padded
			// from the previous one.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			// Close the streams
			is.close();
			os.close();

		} catch (Exception e) {
			new MobileReplicaDialog(ctx,
					ctx.getString(R.string.unhandled_exception_message)).show();
		} finally {
			// a failed copy skips the closes above
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the DB, copying it from the assets first if it is missing, and
	 * creates or upgrades the needed tables.
	 * 
	 * @param ctx
	 * @return this adapter, or null if the DB is locked by the current thread
	 *         or cannot be opened
	 */
	public MRDBAdapter createOrOpenDB(Context ctx) {
		try {

			// The folder path from Common is joined directly to the file name, so it has to end
			// with a separator for the name to land inside the folder.
			String dbPath = Common.getDBFolderPath(ctx) + "DigitalReplica.db";

			File f = new File(dbPath);
			// The asset is copied only when no file exists at that path; an existing database is
			// never overwritten, which keeps user data across launches.
			if (!f.exists()) {

				// Copy db from assets folder to db folder
				copyDB(ctx, dbPath);

			}
			// A new handle is opened when none exists or when the current one is not locked by
			// this thread; if the calling thread holds the lock, nothing is opened and null is
			// returned.
			if (db == null || !db.isDbLockedByCurrentThread()) {
				db = SQLiteDatabase.openDatabase(dbPath, null,
						SQLiteDatabase.OPEN_READWRITE);

				// Purchases is created before upgradeDB because upgradeDB queries that table at
				// once and a missing table would throw, sending the whole call to the catch that
				// returns null.
				createPurchasesTable();

				upgradeDB();

				// The optional tables follow resource flags, so the same code builds a different
				// schema per app build; each create call does nothing when its table is already
				// there.
				if (ctx.getResources().getBoolean(R.bool.users_sync)) {
					createSyncDeviceTable();
				}
				if (ctx.getResources().getBoolean(R.bool.show_twitter)) {
					createSocialTable();
				}
				if (ctx.getResources().getBoolean(R.bool.enable_search)) {
					createSearchManagerTable();
					createSearchFieldsTable();
				}
			} else
				return null;

			return this;
		} catch (Exception e) {

			// Any failure, including a missing Attachments table during upgradeDB, is printed and
			// turned into a null result, so callers must check for null before using the adapter.
			e.printStackTrace();
			return null;

		}
	}

	/**
	 * Close the db
	 */
	public void close() {
		// Uses db without a null check, so it needs an earlier successful createOrOpenDB.
		db.close();
	}

	/**
	 * Migrate DB
	 */
	private void upgradeDB() {
		// Runs on every open. Each step is skipped when already done, so repeated runs leave the
		// schema unchanged.
		if (db != null) {
			// A Fascicoli table marks the older schema; its rows are moved to the Issues table
			// before the column checks below.
			if (existsFascicoli()) {
				migrateToIssuesTable();
			}
			// LIMIT 0,1 fetches at most one row; only the cursor's column names are needed, and
			// these are present even when the table is empty. getColumnIndex returns -1 for a
			// column the table lacks, which triggers the ALTER TABLE.
			Cursor c = db.rawQuery("SELECT * FROM " + PURCHASES_TABLE_NAME
					+ " LIMIT 0,1", null);
			if (c != null) {
				if (c.getColumnIndex(PURCHASES_DATE) == -1) {
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME
							+ " ADD COLUMN " + PURCHASES_DATE + " date");
				}
				if (c.getColumnIndex(PURCHASES_EXPIRE_DATE) == -1) {
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME
							+ " ADD COLUMN " + PURCHASES_EXPIRE_DATE + " date");
				}
				if (c.getColumnIndex(PURCHASES_SUBS_DUR) == -1) {
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME
							+ " ADD COLUMN " + PURCHASES_SUBS_DUR + " integer");
				}
				if (c.getColumnIndex(PURCHASES_SYNCD) == -1) {
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME
							+ " ADD COLUMN " + PURCHASES_SYNCD + " boolean");
				}
				c.close();
			}

			// The same column check for Attachments adds the cuts JSON column to files that
			// predate it.
			c = db.rawQuery("SELECT * FROM " + ATTACHMENTS_TABLE_NAME
					+ " LIMIT 0,1", null);
			if (c != null) {
				if (c.getColumnIndex(ATTACHMENTS_CUTS_JSON) == -1) {
					db.execSQL("ALTER TABLE " + ATTACHMENTS_TABLE_NAME
							+ " ADD COLUMN " + ATTACHMENTS_CUTS_JSON + " text");
				}
				c.close();
			}
		}
	}

	/**
	 * This and the following issue methods only forward the shared handle and their arguments to
	 * IssuesTable and return its result unchanged.
	 */
	public void insertIssue(Issue issue) {

		IssuesTable.insertIssue(db, issue);

	}

	public Issue[] getProductIssues(String productId) {
		return IssuesTable.getProductIssues(db, productId);

	}

	public Issue[] getProductsLastIssue() {
		return IssuesTable.getProductsLastIssue(db);

	}

	public void updateIssue(Issue issue) {
		IssuesTable.updateIssue(db, issue);

	}

	public void deleteIssue(String id) {
		IssuesTable.deleteIssue(db, id);

	}

	public void updateIssueFileName(String id, String newFileName) {
		IssuesTable.updateIssueFileName(db, id, newFileName);

	}

	public void updateLastOpenedDate(String id, Date d) {
		IssuesTable.updateLastOpenedDate(db, id, d);

	}

	public void updateIssuesProductTitle(String productTitle, String productCode) {
		IssuesTable
				.updateIssuesProductTitle(db, productTitle, productCode);

	}

	public void updateIssueRenderStyle(String id, int renderStyle) {
		IssuesTable.updateIssueRenderStyle(db, id, renderStyle);

	}

	public void updateIssueShareFlag(String id, int shareFlag) {
		IssuesTable.updateIssueShareFlag(db, id, shareFlag);

	}

	public byte[] getIssueCover(String id) {
		return IssuesTable.getIssueCover(db, id);

	}

	public boolean doesUriExist(String uri) {
		return IssuesTable.doesUriExist(db, uri);

	}

	public Issue[] getAllIssues() {
		return IssuesTable.getAllIssues(db);

	}

	public Issue[] getLibraryLevel1Issues(int libraryLevels) {
		return IssuesTable.getLibraryLevel1Issues(db, libraryLevels);

	}

	public void updateLastOpenedPage(String id, int currentPage) {
		IssuesTable.updateLastOpenedPage(db, id, currentPage);

	}

	public Issue getIssueInfo(String filename) {

		return IssuesTable.getIssue(db, filename);
	}

	/**
	 * Check if old version
	 * 
	 * @return
	 */
	private boolean existsFascicoli() {
		if (db != null) {

			// Looks the name up in sqlite_master, the catalog of schema objects, instead of
			// querying the table itself, which would throw when the table does not exist.
			Cursor c = db.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'Fascicoli'",
					null);
			if (c != null) {
				if (c.moveToFirst()) {
					String s = c.getString(0);
					// The query already filters on the name; the comparison just confirms the
					// first row before reporting true.
					if (s.equalsIgnoreCase("Fascicoli")) {
						c.close();
						return true;
					}
				}
				c.close();
			}
		}
		return false;
	}

	public HashMap getDocumentsVersion() {
		return IssuesTable.getIssuesVersion(db);

	}

	/**
	 * Migrate documents info from Fascicoli to Issues
	 */
	private void migrateToIssuesTable() {
		if (db != null) {
			// The Issues table is created before the copy and Fascicoli is dropped only after
			// migrateFromOldVersion returns, so the old rows remain in place while they are being
			// copied.
			db.execSQL(IssuesTable.ISSUES_CREATE_ENTRIES);
			IssuesTable.migrateFromOldVersion(db);
			db.execSQL("DROP TABLE IF EXISTS Fascicoli");
		}
	}

	/**
	 * Insert new user
	 * 
	 * @param username
	 * @param password
	 * @param url
	 * @param current
	 */
	public void insertIntoUsers(String username, String password, String url,
			boolean current) {
		// ContentValues stores the boolean as the integer 1 or 0, which is why the reads below
		// test current > 0.
		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_PASSWORD, password);
		values.put(KEY_URL, url);
		values.put(KEY_CURRENT, current);
		db.insert(USERS_TABLE_NAME, null, values);
	}

	/**
	 * Get the current user
	 * 
	 * @return
	 */
	public User getCurrentUser() {
		// Takes the first row with current > 0; if several rows are marked current, which of them
		// comes first is not fixed because the query has no ORDER BY.
		Cursor c = db.query(USERS_TABLE_NAME, new String[] { KEY_USERNAME,
				KEY_PASSWORD, KEY_URL }, KEY_CURRENT + " > 0", null, null,
				null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				User user = new User();
				user.setUsername(c.getString(c.getColumnIndex(KEY_USERNAME)));
				user.setPassword(c.getString(c.getColumnIndex(KEY_PASSWORD)));
				user.setUrl(c.getString(c.getColumnIndex(KEY_URL)));
				c.close();
				return user;
			} else {
				c.close();
			}
		}
		// Null means no current user, or a cursor that could not be obtained.
		return null;
	}

	/**
	 * Update the current user
	 * 
	 * @param username
	 * @param password
	 */
	public void updateCurrentUser(String username, String password) {

		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_PASSWORD, password);
		// Changes username and password on every row marked current; url and the current flag stay
		// as they are.
		db.update(USERS_TABLE_NAME, values, KEY_CURRENT + " > 0", null);
	}

	/**
	 * Delete the current user
	 */
	public void deleteCurrentUser() {
		db.delete(USERS_TABLE_NAME, KEY_CURRENT + " > 0", null);
	}

	/**
	 * A bookmark row sets IsBookmarked to 1 and leaves Note null, so the note queries that require
	 * Note IS NOT NULL never return it. The date is the insert time in epoch milliseconds.
	 */
	public void insertBookmark(int pageNum, String pdfName, String pdfTitle,
			String pdfnumYear, String pdfCode) {
		ContentValues values = new ContentValues();
		values.put(ATTACHMENTS_IS_BOOKMARKED, true);
		values.put(ATTACHMENTS_DATE, System.currentTimeMillis());
		values.put(ATTACHMENTS_PAGE_NUM, pageNum);
		values.put(ATTACHMENTS_PDF_NAME, pdfName);
		values.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
		values.put(ATTACHMENTS_PDF_NUM_YEAR, pdfnumYear);
		values.put(ATTACHMENTS_PDF_CODE, pdfCode);
		db.insert(ATTACHMENTS_TABLE_NAME, null, values);

	}

	public boolean doesBookmarkExists(int pageNum, String pdfName) {
		boolean found = false;
		// pdfName is matched as a substring through LIKE '%name%', so "abc" matches rows for "abc"
		// and also for "xabcy". The page number is concatenated into the SQL as an int, while the
		// name is passed as a bound argument.
		Cursor c = db.query(ATTACHMENTS_TABLE_NAME,
				new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PAGE_NUM
						+ " = " + pageNum + " AND " + ATTACHMENTS_PDF_NAME
						+ " LIKE ?" + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0",
				new String[] { "%" + pdfName + "%" }, null, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				found = true;
			}
			c.close();
		}
		return found;
	}

	/**
	 * Counts bookmark rows for the document; when there are none, moveToFirst fails and 0 is
	 * returned.
	 */
	public int getBookmarksCount(String pdfName) {
		int count = 0;
		Cursor c = db.query(ATTACHMENTS_TABLE_NAME,
				new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PDF_NAME
						+ " LIKE ?" + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0",
				new String[] { "%" + pdfName + "%" }, null, null, null);
		if (c.moveToFirst()) {
			count = c.getCount();
		}
		c.close();
		return count;
	}

	/**
	 * Returns one entry per bookmark row holding only its page number, or null when the document
	 * has no bookmarks.
	 */
	public PageAttachments[] getAllBookmarks(String pdfName) {
		PageAttachments[] pa = null;
		Cursor c = db.query(ATTACHMENTS_TABLE_NAME,
				new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PDF_NAME
						+ " LIKE ?" + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0",
				new String[] { "%" + pdfName + "%" }, null, null, null);
		if (c.moveToFirst()) {
			pa = new PageAttachments[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				pa[i] = new PageAttachments();
				pa[i].setPageNum(c.getInt(c
						.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
				c.moveToNext();
			}
		}
		c.close();
		return pa;
	}

	/**
	 * Returns page and text for every note row of the document, or null when it has none.
	 */
	public PageAttachments[] getAllNotes(String pdfName) {
		PageAttachments[] pa = null;
		Cursor c = db.query(ATTACHMENTS_TABLE_NAME, new String[] {
				ATTACHMENTS_PAGE_NUM, ATTACHMENTS_NOTE }, ATTACHMENTS_PDF_NAME
				+ " LIKE ?" + " AND " + ATTACHMENTS_NOTE + " IS NOT NULL",
				new String[] { "%" + pdfName + "%" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				pa = new PageAttachments[c.getCount()];
				for (int i = 0; i < c.getCount(); i++) {
					pa[i] = new PageAttachments();
					pa[i].setPageNum(c.getInt(c
							.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
					pa[i].setNote(c.getString(c
							.getColumnIndex(ATTACHMENTS_NOTE)));
					c.moveToNext();
				}
			}
			c.close();
		}
		return pa;
	}

	public void deleteBookmark(int pageNum, String pdfName) {
		// Removes only bookmark rows for the page; a note on the same page is kept because note
		// rows have IsBookmarked null and fail the > 0 test.
		db.delete(ATTACHMENTS_TABLE_NAME, ATTACHMENTS_PAGE_NUM + " = "
				+ pageNum + " AND " + ATTACHMENTS_PDF_NAME + " LIKE ?" + " AND "
				+ ATTACHMENTS_IS_BOOKMARKED + " > 0", new String[] { "%" + pdfName + "%" });
	}

	/**
	 * A note row leaves IsBookmarked null, so bookmark counts and deletes ignore it.
	 */
	public void insertNote(int pageNum, String noteText, String pdfName,
			String pdfTitle, String pdfnumYear, String pdfCode) {
		ContentValues values = new ContentValues();
		values.put(ATTACHMENTS_NOTE, noteText);
		values.put(ATTACHMENTS_DATE, System.currentTimeMillis());
		values.put(ATTACHMENTS_PAGE_NUM, pageNum);
		values.put(ATTACHMENTS_PDF_NAME, pdfName);
		values.put(ATTACHMENTS_PDF_NUM_YEAR, pdfnumYear);
		values.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
		values.put(ATTACHMENTS_PDF_CODE, pdfCode);
		db.insert(ATTACHMENTS_TABLE_NAME, null, values);

	}

	/**
	 * Rewrites text and date of the note rows for that page; bookmark rows are not touched because
	 * the filter requires a non-null note. When the page has no note, no row changes and nothing
	 * is inserted.
	 */
	public void updateNote(int pageNum, String noteText, String pdfName) {
		ContentValues values = new ContentValues();
		values.put(ATTACHMENTS_NOTE, noteText);
		values.put(ATTACHMENTS_DATE, System.currentTimeMillis());

		db.update(ATTACHMENTS_TABLE_NAME, values, ATTACHMENTS_PAGE_NUM + " = "
				+ pageNum + " AND " + ATTACHMENTS_PDF_NAME + " LIKE ?" + " AND "
				+ ATTACHMENTS_NOTE + " IS NOT NULL", new String[] { "%" + pdfName + "%" });

	}

	/**
	 * Returns the first matching note, or an empty string rather than null when the page has none.
	 */
	public String getPageNote(String pdfName, int currentPage) {
		Cursor c = db.query(ATTACHMENTS_TABLE_NAME,
				new String[] { ATTACHMENTS_NOTE }, ATTACHMENTS_PAGE_NUM
						+ " = " + currentPage + " AND " + ATTACHMENTS_PDF_NAME
						+ " LIKE ?" + " AND " + ATTACHMENTS_NOTE + " IS NOT NULL",
				new String[] { "%" + pdfName + "%" }, null, null, null);
		if (c.moveToFirst()) {
			String note = c.getString(c.getColumnIndex(ATTACHMENTS_NOTE));
			c.close();
			return note;
		}
		c.close();
		return "";
	}

	/**
	 * Deletes only note rows for the page, leaving any bookmark on it in place.
	 */
	public void deleteNote(String pdfName, int currentPage) {
		db.delete(ATTACHMENTS_TABLE_NAME, ATTACHMENTS_PAGE_NUM + " = "
				+ currentPage + " AND " + ATTACHMENTS_PDF_NAME + " LIKE ?" + " AND "
				+ ATTACHMENTS_NOTE + " IS NOT NULL", new String[] { "%" + pdfName + "%" });
	}

	/**
	 * Merges all attachment rows of a document into one entry per page; ordering by page number
	 * keeps the result sorted. Returns null when nothing matches.
	 */
	public Vector<PageAttachments> getNotesAndBookmarks(String pdfName) {
		Vector<PageAttachments> result = null;
		Cursor c = db.query(ATTACHMENTS_TABLE_NAME, new String[] {
				ATTACHMENTS_PAGE_NUM, ATTACHMENTS_IS_BOOKMARKED,
				ATTACHMENTS_NOTE },
				ATTACHMENTS_PDF_NAME + " LIKE ?", new String[] { "%" + pdfName + "%" }, null,
				null, ATTACHMENTS_PAGE_NUM);
		if (c != null) {
			if (c.moveToFirst()) {
				result = new Vector<PageAttachments>();
				for (int i = 0; i < c.getCount(); i++) {
					int page = c.getInt(c
							.getColumnIndex(ATTACHMENTS_PAGE_NUM));
					boolean added = false;
					// Linear search for an entry already made for this page. Example: rows (page
					// 3, bookmarked 1, note null) and (page 3, bookmarked null, note "hi") give
					// one entry for page 3, bookmarked with note "hi": the first row creates it
					// and the second fills in the note.
					for (int r = 0; r < result.size(); r++) {
						if (result.get(r).getPageNum() == page) {
							String note = c.getString(c
									.getColumnIndex(ATTACHMENTS_NOTE));
							// Null or empty notes are skipped, so a later bookmark row cannot
							// erase a note already set for the page.
							if (note != null && !note.equals(""))
								result.get(r).setNote(note);
							if (c.getInt(c
									.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0) {
								result.get(r).setBookmarked(true);
							}
							added = true;
						}
					}
					// A new entry takes the row's values as they are, so its note may be null; a
					// null IsBookmarked reads as 0 and gives false.
					if (!added) {
						PageAttachments itemPage = new PageAttachments();
						itemPage.setPageNum(page);
						itemPage.setNote(c.getString(c
								.getColumnIndex(ATTACHMENTS_NOTE)));
						itemPage.setBookmarked(c.getInt(c
								.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
						result.add(itemPage);
					}
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}

	/**
	 * Lists every note and bookmark across documents, or only those whose code equals
	 * currentDocCode when it is non-empty. Results are grouped per document and page, sorted by
	 * name and then newest date first; null is returned when nothing matches.
	 */
	public PageAttachments[] getAllNotesAndBookmarks(String currentDocCode) {
		// group_concat joins the non-null values of each group with commas and skips nulls. For a
		// page with one bookmark row and one note row, IsBookmarked becomes "1" and Note becomes
		// the note text; two notes on the same page are joined into one string.
		Cursor notesBookmarks = db
				.query(ATTACHMENTS_TABLE_NAME,
						new String[] {
								ATTACHMENTS_PDF_NAME,
								ATTACHMENTS_PDF_TITLE,
								ATTACHMENTS_PDF_NUM_YEAR,
								ATTACHMENTS_PAGE_NUM,
								ATTACHMENTS_PDF_CODE,
								"group_concat("+ATTACHMENTS_IS_BOOKMARKED+") as "+ATTACHMENTS_IS_BOOKMARKED,
								"group_concat("+ATTACHMENTS_NOTE+") as "+ATTACHMENTS_NOTE,
								ATTACHMENTS_DATE },
						TextUtils.isEmpty(currentDocCode) ? null : ATTACHMENTS_PDF_CODE
								+ " = ?",
						TextUtils.isEmpty(currentDocCode) ? null
								: new String[] { currentDocCode },
						ATTACHMENTS_PDF_NAME + ", " + ATTACHMENTS_PAGE_NUM, null,
						ATTACHMENTS_PDF_NAME + " ASC, " + ATTACHMENTS_DATE
								+ " DESC");
		PageAttachments[] notesBookmarksArray = null;
		if (notesBookmarks != null) {
			if (notesBookmarks.moveToFirst()) {
				// initializes notesBookmarksArray to Notes' count
				notesBookmarksArray = new PageAttachments[notesBookmarks
						.getCount()];

				// get Notes' columns and set them on the array
				for (int i = 0; i < notesBookmarks.getCount(); i++) {
					notesBookmarksArray[i] = new PageAttachments();
					notesBookmarksArray[i]
							.setPageNum(notesBookmarks.getInt(notesBookmarks
									.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
					notesBookmarksArray[i].setNote(notesBookmarks
							.getString(notesBookmarks
									.getColumnIndex(ATTACHMENTS_NOTE)));
					// The concatenated flag is read as an int; text like "1" or "1,1" gives 1 from
					// its leading digits, and an all-null group gives 0, so the page counts as
					// bookmarked when any of its rows is.
					notesBookmarksArray[i].setBookmarked(notesBookmarks
									.getInt(notesBookmarks
											.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
					notesBookmarksArray[i]
							.setPdfName(notesBookmarks.getString(notesBookmarks
									.getColumnIndex(ATTACHMENTS_PDF_NAME)));
					notesBookmarksArray[i]
							.setPdfTitle(notesBookmarks.getString(notesBookmarks
									.getColumnIndex(ATTACHMENTS_PDF_TITLE)));
					notesBookmarksArray[i]
							.setModificationDate(notesBookmarks.getLong(notesBookmarks
									.getColumnIndex(ATTACHMENTS_DATE)));
					notesBookmarks.moveToNext();
				}
			}
			notesBookmarks.close();
		}
		return notesBookmarksArray;
	}
	
	/**
	 * Matches the text as a substring of the title, the number/year or the note, with quotes
	 * stripped from it. When a document code is given, results are also restricted
	 * to that exact code. The grouping and shape of the result are the same as in
	 * getAllNotesAndBookmarks.
	 */
	public PageAttachments[] searchNotesAndBookmarks(String textToSearch,String currentDocCode) {
		
		// DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles any quote
		// inside it; removing every quote afterwards drops both. Example: l'arte becomes 'l''arte'
		// and then larte, which is placed between the % wildcards.
		String where = "("
			+ ATTACHMENTS_PDF_TITLE
			+ " LIKE '%" + sqlEscapeString(textToSearch).replace("'", "")
			+ "%' OR " + ATTACHMENTS_PDF_NUM_YEAR + " LIKE '%"
			+ sqlEscapeString(textToSearch).replace("'", "") + "%' OR " + ATTACHMENTS_NOTE
			+ " LIKE '%" + sqlEscapeString(textToSearch).replace("'", "")
			+ "%')";
		
		// The code goes through the same escape-and-strip step and is compared exactly, not with
		// LIKE.
		if(!TextUtils.isEmpty(currentDocCode))
			where += " AND "+ATTACHMENTS_PDF_CODE+" = '"+sqlEscapeString(currentDocCode).replace("'", "")+"'";
		
		// The selection is fully built into the string, so no bound arguments are passed;
		// grouping, aggregation and sort order are the same as in getAllNotesAndBookmarks.
		Cursor notesBookmarks = db
				.query(ATTACHMENTS_TABLE_NAME,
						new String[] {
								ATTACHMENTS_PDF_NAME,
								ATTACHMENTS_PDF_TITLE,
								ATTACHMENTS_PDF_NUM_YEAR,
								ATTACHMENTS_PAGE_NUM,
								ATTACHMENTS_PDF_CODE,
								"group_concat("+ATTACHMENTS_IS_BOOKMARKED+") as "+ATTACHMENTS_IS_BOOKMARKED,
								"group_concat("+ATTACHMENTS_NOTE+") as "+ATTACHMENTS_NOTE,
								ATTACHMENTS_DATE },
						where,
						null,
						ATTACHMENTS_PDF_NAME + ", " + ATTACHMENTS_PAGE_NUM, null,
						ATTACHMENTS_PDF_NAME + " ASC, " + ATTACHMENTS_DATE
								+ " DESC");
		
		PageAttachments[] notesBookmarksArray = null;
		if (notesBookmarks != null) {
			if (notesBookmarks.moveToFirst()) {
				// initializes notesBookmarksArray to Notes' count
				notesBookmarksArray = new PageAttachments[notesBookmarks
						.getCount()];

				// get Notes' columns and set them on the array
				for (int i = 0; i < notesBookmarks.getCount(); i++) {
					notesBookmarksArray[i] = new PageAttachments();
					notesBookmarksArray[i]
							.setPageNum(notesBookmarks.getInt(notesBookmarks
									.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
					notesBookmarksArray[i].setNote(notesBookmarks
							.getString(notesBookmarks
									.getColumnIndex(ATTACHMENTS_NOTE)));
					notesBookmarksArray[i].setBookmarked(notesBookmarks
									.getInt(notesBookmarks
											.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
					notesBookmarksArray[i]
							.setPdfName(notesBookmarks.getString(notesBookmarks
									.getColumnIndex(ATTACHMENTS_PDF_NAME)));
					notesBookmarksArray[i]
							.setPdfTitle(notesBookmarks.getString(notesBookmarks
									.getColumnIndex(ATTACHMENTS_PDF_TITLE)));
					notesBookmarksArray[i]
							.setModificationDate(notesBookmarks.getLong(notesBookmarks
									.getColumnIndex(ATTACHMENTS_DATE)));
					notesBookmarks.moveToNext();
				}
			}
			notesBookmarks.close();
		}
		return notesBookmarksArray;
	}

	/**
	 * Deletes every bookmark and note whose document name contains pdfName, using the same
	 * substring match as the other attachment methods.
	 */
	public void deleteFromAttachments(String pdfName) {
		db.delete(ATTACHMENTS_TABLE_NAME, ATTACHMENTS_PDF_NAME + " LIKE ?",
				new String[] { "%" + pdfName + "%" });
	}

	/**
	 * Creates the table only when sqlite_master has no entry under its name, so the call can
	 * repeat on every open. The sync device, social and search table methods below follow the same
	 * check.
	 */
	private void createPurchasesTable() {
		if (db != null) {
			Cursor c = db
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
									+ PURCHASES_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(PURCHASES_TABLE_CREATE);
			}
			if (c != null)
				c.close();
		}
	}

	/**
	 * Writes or refreshes one purchase and marks it active. A null date throws inside the try, and
	 * the exception is swallowed, so nothing is written.
	 */
	public void insertUpdatePurchaseInfo(String purchaseId,
			String purchaseReceipt, Date purchaseDate,
			Date purchaseExpireDate, int durationInYear) {
		try {
			if (db != null) {
				ContentValues cv = new ContentValues();
				cv.put(PURCHASES_PRODUCT_ID, purchaseId);
				cv.put(PURCHASES_RECEIPT, purchaseReceipt);
				cv.put(PURCHASES_SUBS_DUR, durationInYear);
				cv.put(PURCHASES_DATE, purchaseDate.getTime());
				cv.put(PURCHASES_EXPIRE_DATE, purchaseExpireDate.getTime());
				cv.put(PURCHASES_ACTIVE, true);
				// The row is looked up by the raw purchaseId; an existing row is updated in place,
				// which keeps the UNIQUE ProductId constraint from rejecting a second insert.
				if (isProductInserted(purchaseId)) {
					db.update(PURCHASES_TABLE_NAME,  cv, PURCHASES_PRODUCT_ID + " = ?",new String[]{ purchaseId });
				} else {
					// Syncd is set to false only on insert, so updating an existing purchase keeps
					// whatever sync state it already had.
					cv.put(PURCHASES_SYNCD, false);
					db.insert(PURCHASES_TABLE_NAME, null, cv);
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * False when the product has no row, when Syncd is 0 or null, or when the query throws.
	 */
	public boolean isPurchaseSynced(String currentProductId) {
		boolean bSynced = false;
		try {
			if (db != null) {
				Cursor c = db.query(PURCHASES_TABLE_NAME,
						new String[] { PURCHASES_SYNCD },
						PURCHASES_PRODUCT_ID + " = ?",
						new String[] { currentProductId }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						if (c.getInt(c.getColumnIndex(PURCHASES_SYNCD)) > 0) {
							bSynced = true;
						}
					}
					c.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bSynced;
	}

	/**
	 * Returns 0 when the product is missing, when the column is null, or on any exception.
	 */
	public int getSubscriptionDuration(String currentProductId) {
		int durationInYear = 0;
		try {
			if (db != null) {
				Cursor c = db.query(PURCHASES_TABLE_NAME,
						new String[] { PURCHASES_SUBS_DUR },
						PURCHASES_PRODUCT_ID + " = ?",
						new String[] { currentProductId }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						durationInYear = c
								.getInt(c.getColumnIndex(PURCHASES_SUBS_DUR));
					}
					c.close();
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return durationInYear;
	}

	/**
	 * Returns null if the row is missing or if any of the decrypt, JSON parse and key lookup steps
	 * throws.
	 */
	public String getPurchaseOrderNumber(Context context,
			String currentProductId) {

		String pread = null;

		try {

			if (db != null) {
				Cursor c = db
						.query(PURCHASES_TABLE_NAME,
								new String[] { PURCHASES_RECEIPT },
								PURCHASES_PRODUCT_ID + " = ?",
								new String[] { currentProductId }, null, null,
								null);
				if (c != null) {
					if (c.moveToFirst()) {

						String encString = c.getString(c
								.getColumnIndex(PURCHASES_RECEIPT));

						// The stored receipt is trimmed and passed to KeyManager's decrypt, and
						// the output is parsed as JSON from which orderId is read; getString
						// throws when that key is absent, which leads to the null result.
						String result = KeyManager.getInstance(context)
								.decrypt(context, encString.trim());

						JSONObject recJson = new JSONObject(result);

						pread = recJson.getString("orderId");

					}
					c.close();
				}
			}

		} catch (Exception e) {

			e.getMessage();
		}
		return pread;
	}

	/**
	 * Sets Syncd to 1 for the given product id; an unknown id updates no rows.
	 */
	public void FlagRecordAsSynchronized(String currentProductId) {
		try {
			if (db != null) {
				ContentValues cv = new ContentValues();
				cv.put(PURCHASES_SYNCD, true);
				db.update(PURCHASES_TABLE_NAME, cv, PURCHASES_PRODUCT_ID
						+ " = ?", new String[] { currentProductId });
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Clears Active on every purchase row. insertUpdatePurchaseInfo sets it back to true for each
	 * product it writes, and removeInactivePurchases deletes the rows still at 0.
	 */
	public void deactivatePurchaseInfo() {
		try {
			if (db != null) {
				ContentValues cv = new ContentValues();
				cv.put(PURCHASES_ACTIVE, false);
				db.update(PURCHASES_TABLE_NAME, cv, null, null);
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	public void removeInactivePurchases() {
		try {
			if (db != null) {
				// Rows whose Active is null do not match = 0 and are kept.
				db.delete(PURCHASES_TABLE_NAME, PURCHASES_ACTIVE + " = 0",
						null);
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * True when a row with exactly this product id exists. The id is compared as passed, with no
	 * decrypt step.
	 */
	public boolean isProductInserted(String productId) {
		boolean bInserted = false;
		try {
			if (db != null) {
				Cursor c = db.query(PURCHASES_TABLE_NAME,
						new String[] { PURCHASES_PRODUCT_ID },
						PURCHASES_PRODUCT_ID + " = ?",
						new String[] { productId }, null, null, null);
				if (c != null) {
					bInserted = c.moveToFirst();
					c.close();
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return bInserted;
	}

	/**
	 * Returns every purchase with product id and receipt run through KeyManager's decrypt, or null
	 * when the table is empty, the handle is null, or any row throws, since the catch covers the
	 * whole loop.
	 */
	public List<PurchaseInfo> queryPurchaseInfo(Context ctx) {
		List<PurchaseInfo> piList = null;
		try {
			if (db != null) {
				Cursor c = db
						.query(PURCHASES_TABLE_NAME,
								new String[] { PURCHASES_PRODUCT_ID,
										PURCHASES_RECEIPT, PURCHASES_ACTIVE,
										PURCHASES_SYNCD, PURCHASES_DATE,
										PURCHASES_EXPIRE_DATE }, null, null,
								null, null, null);
				if (c != null && c.moveToFirst()) {
					piList = new ArrayList<PurchaseInfo>();
					for (int i = 0; i < c.getCount(); i++) {
						PurchaseInfo pi = new PurchaseInfo();
						// A null date column reads as 0 here, which becomes the epoch start once
						// wrapped in a Date.
						long L = c.getLong(c
								.getColumnIndex(PURCHASES_DATE));
						// getString returns null for a null column, and trim then throws, aborting
						// the whole list.
						pi.setProductId(KeyManager.getInstance(ctx)
								.decrypt(
										ctx,
										c.getString(
												c.getColumnIndex(PURCHASES_PRODUCT_ID))
												.trim()));
						pi.setPurchaseReceipt(KeyManager.getInstance(ctx)
								.decrypt(
										ctx,
										c.getString(
												c.getColumnIndex(PURCHASES_RECEIPT))
												.trim()));
						pi.setActive(c.getInt(c
								.getColumnIndex(PURCHASES_ACTIVE)) > 0);
						pi.setSyncd(c.getInt(c
								.getColumnIndex(PURCHASES_SYNCD)) > 0);
						pi.setPurchaseDate(new Date(L));
						pi.setPurchaseExpireDate(new Date(
								c.getLong(c
										.getColumnIndex(PURCHASES_EXPIRE_DATE))));
						piList.add(pi);
						c.moveToNext();
					}
					c.close();
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return piList;
	}

	private void createSyncDeviceTable() {
		if (db != null) {
			Cursor c = db
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
									+ SYNCDEVICE_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SYNCDEVICE_TABLE_CREATE);
			}
			if (c != null)
				c.close();
		}
	}

	private void createSocialTable() {
		if (db != null) {
			Cursor c = db
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
									+ SOCIAL_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SOCIAL_TABLE_CREATE);
			}
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns every social row as a SocialItem in cursor order, or null when the table has no
	 * rows.
	 */
	public SocialItem[] getSocial() {
		Cursor c = db.query(SOCIAL_TABLE_NAME, new String[] { SOCIAL_ID,
				SOCIAL_DESCR, SOCIAL_URL, SOCIAL_HTML, SOCIAL_TARGET,
				SOCIAL_WIDTH, SOCIAL_HEIGHT, SOCIAL_ICON_ID, SOCIAL_NAME,
				SOCIAL_BACKGROUND_COLOR }, null, null, null, null, null);
		if (c != null && c.moveToFirst()) {
			SocialItem[] socialItems = new SocialItem[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				socialItems[i] = new SocialItem();
				socialItems[i].setBackgroundColor(c.getString(c
						.getColumnIndex(SOCIAL_BACKGROUND_COLOR)));
				socialItems[i].setDescr(c.getString(c
						.getColumnIndex(SOCIAL_DESCR)));
				socialItems[i].setHeight(c.getString(c
						.getColumnIndex(SOCIAL_HEIGHT)));
				socialItems[i]
						.setHtml(c.getString(c.getColumnIndex(SOCIAL_HTML)));
				socialItems[i].setIcondId(c.getString(c
						.getColumnIndex(SOCIAL_ICON_ID)));
				// The integer id column is read with getString, so the item receives its decimal
				// text, for example "12".
				socialItems[i].setId(c.getString(c.getColumnIndex(SOCIAL_ID)));
				socialItems[i].setSocialName(c.getString(c
						.getColumnIndex(SOCIAL_NAME)));
				socialItems[i].setTarget(c.getString(c
						.getColumnIndex(SOCIAL_TARGET)));
				socialItems[i]
						.setUrl(c.getString(c.getColumnIndex(SOCIAL_URL)));
				socialItems[i].setWidth(c.getString(c
						.getColumnIndex(SOCIAL_WIDTH)));
				c.moveToNext();
			}
			c.close();
			return socialItems;
		} else {
			if (c != null)
				c.close();
			return null;
		}
	}

	private void createSearchManagerTable() {
		if (db != null) {
			Cursor c = db
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
									+ SEARCH_MANAGER_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SEARCH_MANAGER_TABLE_CREATE);
			}
			if (c != null)
				c.close();
		}
	}

	private void createSearchFieldsTable() {
		if (db != null) {
			Cursor c = db
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
									+ SEARCH_FIELDS_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SEARCH_FIELDS_TABLE_CREATE);
			}
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Delegates to DatabaseUtils, which returns the value in single quotes with each embedded
	 * quote doubled, ready to place inside SQL text.
	 */
	private String sqlEscapeString(String value) {
		return DatabaseUtils.sqlEscapeString(value);
	}
}
