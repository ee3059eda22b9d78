package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.gear.mobilereplica.model.Issue;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Table helper for the Documenti table. Every method takes the caller's open database, and rows
 * are always matched by column name, never by position.
 */
final class IssuesTable {
	/*---------------- Nomi colonne della tabella Documenti ----------------*/
	private static final String COLUMN_NAME_CODE            			= "Operasez";
	private static final String COLUMN_NAME_TITLE           			= "Titolo";
	private static final String COLUMN_NAME_PDF_NAME        			= "NomePdf";
	private static final String COLUMN_NAME_COVER           			= "Copertina";
	private static final String COLUMN_NAME_ID              			= "ID";
	private static final String COLUMN_NAME_PUBLICATION_DATE			= "DataPubblicazione";
	private static final String COLUMN_NAME_LAST_OPENED_DATE			= "UltimaApertura";
	private static final String COLUMN_NAME_PRODUCT_TITLE	  			= "TitoloDocumento";
	private static final String COLUMN_NAME_CATEGORY        	  		= "Categoria";
	private static final String COLUMN_NAME_ISSUE_NUMBER     			= "NumeroDocumento";
	private static final String COLUMN_NAME_ISSUE_YEAR       			= "AnnoDocumento";
	private static final String COLUMN_NAME_ISSUE_TITLE_SUFFIX     		= "SuffissoTitoloDocumento";
	private static final String COLUMN_NAME_DOWNLOAD_DATE     			= "DataDownload";
    private static final String COLUMN_NAME_SKU     					= "Sku";
    private static final String COLUMN_NAME_HASH     					= "LastIssueHash";
    private static final String COLUMN_NAME_ONLY_SHOP					= "OnlyShop";
	private static final String COLUMN_NAME_SIGNATURE     				= "Signature";
	private static final String COLUMN_NAME_DOUBLE_PAGE    				= "DoublePage";
	private static final String COLUMN_NAME_HAS_ATTACHMENTS     		= "HasAttachments";
	private static final String COLUMN_NAME_VERSION_NUMBER				= "VersionNumber";
	private static final String COLUMN_NAME_LAST_OPENED					= "UltimaPaginaAperta";
    private static final String COLUMN_NAME_ISSUE_COUNTRY				= "IssueCountry";
    private static final String COLUMN_NAME_RESERVED					= "Reserved";
    private static final String COLUMN_NAME_URI							= "Uri";
	private static final String COLUMN_NAME_COMMANDS					= "Commands";
	private static final String COLUMN_NAME_FRONT_COVER_COUNT			= "FrontCoverCount";
	private static final String COLUMN_NAME_SHARE						= "Share";

	/*--------------- Nomi della tabella vecchia e di quella nuova --------------*/
    static final String OLD_TABLE_NAME = "Fascicoli";
	/**
	 * The create statement below reads this name once, when the class is loaded, so a later change
	 * to it does not alter the created table.
	 */
	static String TABLE_NAME = "Documenti";

	private static final String COMMA_SEP     = ",";
	private static final String TEXT_TYPE     = " TEXT";
	private static final String INTEGER       = " INTEGER";
	private static final String BOOLEAN       = " BOOLEAN";
	private static final String DATE          = " DATE";
	private static final String NOT_NULL      = " NOT NULL";

	/** Stringa usata per la creazione della tabella. */
	static final String ISSUES_CREATE_ENTRIES =
			"CREATE TABLE " + TABLE_NAME + " ("
					                            + COLUMN_NAME_CODE + TEXT_TYPE + COMMA_SEP
					                            + COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP
					                            + COLUMN_NAME_PDF_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP
					                            + COLUMN_NAME_COVER + " BLOB" + NOT_NULL + COMMA_SEP
					                            + COLUMN_NAME_ID + TEXT_TYPE + NOT_NULL + " PRIMARY KEY" + COMMA_SEP
					                            + COLUMN_NAME_PUBLICATION_DATE + DATE + COMMA_SEP
					                            + COLUMN_NAME_LAST_OPENED_DATE + DATE + COMMA_SEP
					                            + COLUMN_NAME_PRODUCT_TITLE + TEXT_TYPE + COMMA_SEP
					                            + COLUMN_NAME_LAST_OPENED + INTEGER + " DEFAULT 0" + COMMA_SEP
					                            + COLUMN_NAME_CATEGORY + TEXT_TYPE + COMMA_SEP
					                            + COLUMN_NAME_ISSUE_NUMBER + TEXT_TYPE + COMMA_SEP
					                            + COLUMN_NAME_ISSUE_YEAR + TEXT_TYPE + COMMA_SEP
					                            + COLUMN_NAME_ISSUE_TITLE_SUFFIX + TEXT_TYPE + COMMA_SEP
					                            + COLUMN_NAME_DOWNLOAD_DATE + DATE + COMMA_SEP
								                + COLUMN_NAME_SKU + TEXT_TYPE + COMMA_SEP
								                + COLUMN_NAME_HASH + TEXT_TYPE + COMMA_SEP
												+ COLUMN_NAME_ONLY_SHOP + BOOLEAN + COMMA_SEP
												+ COLUMN_NAME_SIGNATURE + TEXT_TYPE + COMMA_SEP
												+ COLUMN_NAME_DOUBLE_PAGE + INTEGER +  COMMA_SEP
												+ COLUMN_NAME_HAS_ATTACHMENTS + BOOLEAN + COMMA_SEP
												+ COLUMN_NAME_VERSION_NUMBER + TEXT_TYPE + COMMA_SEP
                                                + COLUMN_NAME_ISSUE_COUNTRY + TEXT_TYPE + COMMA_SEP
												+ COLUMN_NAME_RESERVED + BOOLEAN + COMMA_SEP
												+ COLUMN_NAME_URI + TEXT_TYPE + COMMA_SEP
												+ COLUMN_NAME_COMMANDS + TEXT_TYPE + COMMA_SEP
												+ COLUMN_NAME_SHARE + BOOLEAN + COMMA_SEP
												+ COLUMN_NAME_FRONT_COVER_COUNT + INTEGER
					                            + ")";

	/** Array contenente i nomi di tutte le colonne. */
	private static String[] mProjectionAll =
			{
					COLUMN_NAME_CODE,
					COLUMN_NAME_TITLE,
					COLUMN_NAME_COVER,
                    COLUMN_NAME_PDF_NAME,
					COLUMN_NAME_ID,
					COLUMN_NAME_PUBLICATION_DATE,
					COLUMN_NAME_PRODUCT_TITLE,
					COLUMN_NAME_LAST_OPENED,
					COLUMN_NAME_CATEGORY,
					COLUMN_NAME_ISSUE_NUMBER,
					COLUMN_NAME_ISSUE_YEAR,
					COLUMN_NAME_ISSUE_TITLE_SUFFIX,
					COLUMN_NAME_LAST_OPENED_DATE,
					COLUMN_NAME_DOWNLOAD_DATE,
                    COLUMN_NAME_SKU,
                    COLUMN_NAME_HASH,
                    COLUMN_NAME_ONLY_SHOP,
					COLUMN_NAME_SIGNATURE,
					COLUMN_NAME_DOUBLE_PAGE,
					COLUMN_NAME_HAS_ATTACHMENTS,
					COLUMN_NAME_VERSION_NUMBER,
                    COLUMN_NAME_ISSUE_COUNTRY,
					COLUMN_NAME_RESERVED,
					COLUMN_NAME_URI,
					COLUMN_NAME_COMMANDS,
					COLUMN_NAME_FRONT_COVER_COUNT,
					COLUMN_NAME_SHARE
			};

	public IssuesTable(){}

	/**
	 * Inserimento di un fascicolo.
	 * @param db database da utilizzare per l'operazione
	 * @param issue fascicolo da inserire
	 */
	static void insertIssue(SQLiteDatabase db, Issue issue) {
		// Errors are only printed. A duplicate ID makes SQLiteDatabase.insert return -1 without
		// throwing, so the caller sees no failure either way.
		try {
			db.insert(TABLE_NAME, null, buildContentValues(issue, true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update di un fascicolo.
	 * @param db database da utilizzare per l'operazione
	 * @param issue fascicolo da aggiornare
	 */
	static void updateIssue(SQLiteDatabase db, Issue issue) {
		try {
            // Only rows with the same ID change; an unknown ID updates nothing.
            db.update(TABLE_NAME, buildContentValues(issue, false), COLUMN_NAME_ID + "=?",
                    new String[]{ issue.getId() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancellazione di un fascicolo.
	 * @param db database da utilizzare per l'operazione
	 * @param id identificativo del fascicolo da eliminare
	 */
	static void deleteIssue(SQLiteDatabase db, String id) {
		try {
			db.delete(TABLE_NAME, COLUMN_NAME_ID + "=?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ottieni tutti i fascicoli nella libreria dell'utente.
	 * @param db database da utilizzare per l'operazione
	 * @return un vettore di fascicoli
	 */
	static Issue[] getAllIssues(SQLiteDatabase db) {
		Issue[] result = null;

		try {
			Cursor cursor = db.query(TABLE_NAME, mProjectionAll, null, null, null, null, null);


			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// If there are no rows, the method returns null, not an empty array.
					result = new Issue[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						result[i] = readFromCursor(cursor);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Prendi tutti i fascicoli del prodotto indicato.
	 * @param db database da utilizzare per l'operazione finale
	 * @param productCode codice del prodotto di cui prendere i fascicoli
	 * @return vettore di fascicoli
	 */
	static Issue[] getProductIssues(SQLiteDatabase db, String productCode) {
		Issue[] result = null;

		try {
			Cursor cursor = db.query(TABLE_NAME,
					mProjectionAll, COLUMN_NAME_CODE + "=?", new String[]{productCode},
					null, null, COLUMN_NAME_PUBLICATION_DATE + " DESC");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = new Issue[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						result[i] = readFromCursor(cursor);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * I fascicoli della libreria di primo livello sono: i prodotti con più di un fascicolo posseduto
	 * oppure il fascicolo singolo di prodotto se non c'è più di un fascicolo posseduto.
	 * @param db database da utilizzare per l'operazione finale
	 * @return vettore di fascicoli
	 */
	static Issue[] getLibraryLevel1Issues(SQLiteDatabase db, int libraryLevels) {
	    Issue[] result = null;

		try {
			// Grouped by product code, this gives one row per product. Because max() is the only
			// min/max aggregate, SQLite takes the bare columns of SELECT * from the row with the
			// latest download date. COUNT(*) minus COUNT(last opened date) counts the rows whose
			// date is NULL, that is, issues never opened. For example, three issues with one
			// opened gives lastOpened = 2 and BooksCount = 3.
			String query = "SELECT *," +
					"max(" + COLUMN_NAME_DOWNLOAD_DATE + ") as last_download_timestamp, " +
					"COUNT(*) - COUNT(" + COLUMN_NAME_LAST_OPENED_DATE + ") as lastOpened, " +
					"COUNT(" + COLUMN_NAME_CODE + ") as BooksCount " +
					"FROM (SELECT * FROM " + TABLE_NAME +
					" ORDER BY " + COLUMN_NAME_PUBLICATION_DATE + ", " + COLUMN_NAME_CODE + " DESC) " +
					"GROUP BY " + COLUMN_NAME_CODE +
					" ORDER BY " + COLUMN_NAME_PUBLICATION_DATE + " DESC";
			Cursor cursor = db.rawQuery(query, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
				    /* Quando c'è solo un prodotto in libreria non si vuole visualizzare il prodotto perché
				       è preferibile visualizzare subito i relativi fascicoli ma questo solo se il prodotto
				       ha più di un fascicolo posseduto. */
					if (cursor.getCount() == 1 && (cursor.getInt(cursor.getColumnIndex("BooksCount")) > 1) && (libraryLevels == 1)) {
						String productCode = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CODE));
						// The cursor must be closed here, because the early return skips the close
						// further down.
						cursor.close();
					    return getProductIssues(db, productCode);
					}

				    result = new Issue[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						result[i] = readFromCursor(cursor);
						result[i].setCountNotOpened(cursor.getInt(cursor.getColumnIndex("lastOpened")));
						// An entry counts as a book only when its product has exactly one issue in
						// the table.
						result[i].setBook(cursor.getInt(cursor.getColumnIndex("BooksCount")) == 1 ? true : false);
						result[i].setBooksCount(cursor.getInt(cursor.getColumnIndex("BooksCount")));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	static Issue[] getProductsLastIssue(SQLiteDatabase db) {
		Issue[] result = null;

		try {
			String[] proj = Arrays.copyOf(mProjectionAll, mProjectionAll.length + 1);
			// The extra MAX() column makes SQLite fill the other columns of each group from the
			// row with the latest publication date. readFromCursor ignores this column, since it
			// only looks up known names.
			proj[proj.length - 1] = "MAX(" + COLUMN_NAME_PUBLICATION_DATE + ")";

			Cursor cursor = db.query(TABLE_NAME, proj, null, null, COLUMN_NAME_CODE, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = new Issue[cursor.getCount()];

					for (int i = 0; i < cursor.getCount(); i++) {
						result[i] = readFromCursor(cursor);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Ottieni un fascicolo conoscendone l'id.
	 * @param db database da utilizzare per l'operazione
	 * @param uniqueIdentifier id del fascicolo di cui prendere
	 * @return il fascicolo con l'id preso in ingresso
	 */
	static Issue getIssue(SQLiteDatabase db, String uniqueIdentifier) {
		Issue result = null;

		try {
			// An issue matches either by exact ID or by a PDF name containing the identifier. Only
			// the first matching row is returned, in no defined order. An empty identifier turns
			// the pattern into "%%", which matches any non-null PDF name.
			Cursor cursor = db.query(TABLE_NAME, mProjectionAll,
                    COLUMN_NAME_ID + "=? OR " + COLUMN_NAME_PDF_NAME + " LIKE ?",
                    new String[]{uniqueIdentifier, "%" + uniqueIdentifier + "%"}, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst())
					result = readFromCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Ottieni la copertina del fascicolo con l'id in ingresso.
	 * @param db database da utilizzare per l'operazione
	 * @param id id relativo al fascicolo di cui prendere la copertina
	 * @return un array di byte relativo alla copertina del fascicolo richiesto
	 */
	static byte[] getIssueCover(SQLiteDatabase db, String id) {
		byte[] result = null;

		try {
			Cursor cursor = db.query(TABLE_NAME, new String[]{ COLUMN_NAME_COVER }, COLUMN_NAME_ID + "=?",
					new String[] { id }, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst())
					result = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_COVER));
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

    /**
     * The map goes from issue hash to version number. When two rows share a hash, the one read
     * last wins. The result is null, not empty, when the table has no rows.
     */
    static HashMap getIssuesVersion(SQLiteDatabase db) {
        HashMap result = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{ COLUMN_NAME_HASH, COLUMN_NAME_VERSION_NUMBER },
                    null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new HashMap<String, String>();
                    for (int i = 0; i < cursor.getCount(); i++){
                        result.put(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HASH)),
                                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_VERSION_NUMBER)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

	static boolean doesUriExist(SQLiteDatabase db, String uri) {
		boolean result = false;
		try {
			Cursor cursor = db.query(TABLE_NAME, new String[]{ COLUMN_NAME_URI },
					COLUMN_NAME_URI + "=?", new String[] { uri }, null, null, null);

			if (cursor != null) {
				// Existence is decided from the row count alone, and no column is read.
				if (cursor.getCount() > 0)
					result = true;
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Operazione eseguita da chi proviene da una versione precedente della app, si eseguono i passaggi per
	 * ogni fascicolo presente nella libreria vecchia: lettura dei dati dal DB e poi inserimento nel nuovo
	 * database in modo da creare la nuova tabella contenente i fascicoli posseduti dell'utente.
	 * Bisogna fare attenzione a mantenere gli stessi campi essendo una migrazione da una struttura della
	 * tabella ad un'altra.
	 * @param db database da cui migrare la tabella dei fascicoli
	 */
	static void migrateFromOldVersion(SQLiteDatabase db) {
		try {
			// The old table uses different names for several columns, which are spelled out as
			// literals below. If one of them is missing, getColumnIndex returns -1 and the whole
			// migration stops in the catch.
			Cursor cursor = db.rawQuery("SELECT * FROM " + OLD_TABLE_NAME, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						Issue oldIssue = new Issue();
						oldIssue.setProdCode(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CODE)));
                        oldIssue.setIssueTitle(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TITLE)));
                        oldIssue.setPdfFileName(cursor.getString(cursor.getColumnIndex("PdfName")));
                        oldIssue.setCover(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_COVER)));
						oldIssue.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
						oldIssue.setProdTitle(cursor.getString(cursor.getColumnIndex("ProductTitle")));
                        oldIssue.setCategory(cursor.getString(cursor.getColumnIndex("Category")));
                        // A NULL date reads as 0, so it becomes the epoch rather than null.
                        oldIssue.setIssueDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PUBLICATION_DATE))));
                        oldIssue.setIssueNumber(cursor.getString(cursor.getColumnIndex("IssueNumber")));
                        oldIssue.setIssueYear(cursor.getString(cursor.getColumnIndex("IssueYear")));
                        oldIssue.setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex("IssueTitleSuffix")));
						oldIssue.setLastOpenedDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED_DATE))));
                        oldIssue.setDownloadDate(new Date(cursor.getLong(cursor.getColumnIndex("DownloadDate"))));
						oldIssue.setHasAttachments((cursor.getInt(cursor.getColumnIndex("HaNoteOPreferiti")) > 0));
						oldIssue.setLastOpenedPage(cursor.getInt(cursor.getColumnIndex("LastOpenedPage")));
                        // Migrated issues always start shareable and with double page state 0.
                        oldIssue.setShare(true);
						oldIssue.setDoublePageState(0);
						oldIssue.setFree((cursor.getInt(cursor.getColumnIndex("Gratuito")) > 0));
						// The insert path stores the last opened date as NULL and the download date
						// as the current time, so the old row's dates are written back after it.
						insertIssue(db, oldIssue);
						ContentValues oldDates = new ContentValues();
						oldDates.put(COLUMN_NAME_LAST_OPENED_DATE, cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED_DATE)) ? null : oldIssue.getLastOpenedDate().getTime());
						oldDates.put(COLUMN_NAME_DOWNLOAD_DATE, oldIssue.getDownloadDate().getTime());
						db.update(TABLE_NAME, oldDates, COLUMN_NAME_ID + "=?", new String[] { oldIssue.getId() });
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Unlike the methods above, these single-column updates have no catch, so database errors
	 * reach the caller. A null date throws here, before any write happens.
	 */
	static void updateLastOpenedDate(SQLiteDatabase db, String id, Date newLastOpenedDate) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_LAST_OPENED_DATE, newLastOpenedDate.getTime());
		db.update(TABLE_NAME, values, COLUMN_NAME_ID + "=?", new String[] { id });
	}

	static void updateLastOpenedPage(SQLiteDatabase db, String id, int newLastOpenedPageNumber) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_LAST_OPENED, newLastOpenedPageNumber);
		db.update(TABLE_NAME, values, COLUMN_NAME_ID + "=?", new String[] { id });
	}

	/**
	 * Aggiorna il nome del pdf del fascicolo indicato.
	 * @param db database usato per l'operazione
	 * @param id identificativo del fascicolo
	 * @param pdfFileName nome del pdf
	 */
	static void updateIssueFileName(SQLiteDatabase db, String id, String pdfFileName) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_PDF_NAME, pdfFileName);
		db.update(TABLE_NAME, values, COLUMN_NAME_ID + "=?", new String[] { id });
	}

    static void updateIssuesProductTitle(SQLiteDatabase db, String productTitle, String productCode) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_PRODUCT_TITLE, productTitle);
        db.update(TABLE_NAME, values, COLUMN_NAME_CODE + "=?", new String[] { productCode });
    }

    static void updateIssueRenderStyle(SQLiteDatabase db, String uniqueIdentifier, int renderStyle) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_DOUBLE_PAGE, renderStyle);
        db.update(TABLE_NAME, values, COLUMN_NAME_ID + "=?", new String[] { uniqueIdentifier });
	}

	/**
	 * The flag is written as given; readFromCursor treats any value above 0 as true.
	 */
	static void updateIssueShareFlag(SQLiteDatabase db, String uniqueIdentifier, int shareFlag) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_SHARE, shareFlag);
		db.update(TABLE_NAME, values, COLUMN_NAME_ID + "=?", new String[] { uniqueIdentifier });
	}

	/**
	 * Costruisci il ContentValue con i dati da inserire nel database nelle colonne di competenza.
	 * @param issue fascicolo necessario per reperire le informazioni utili da salvare
	 * @param insert true per un nuovo inserimento (la data di ultima apertura viene azzerata)
	 * @return l'oggetto da inserire nella query per l'inserimento del fascicolo
	 */
    private static ContentValues buildContentValues(Issue issue, boolean insert) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_CODE, issue.getProdCode());
        values.put(COLUMN_NAME_TITLE, issue.getIssueTitle());
        values.put(COLUMN_NAME_PDF_NAME, issue.getPdfFileName());
		values.put(COLUMN_NAME_COVER, issue.getCover());
		values.put(COLUMN_NAME_ID, issue.getId());
        // A null publication date leaves the column out of the values. On insert it stays NULL; on
        // update the stored value is kept.
        if (issue.getIssueDate() != null)
		    values.put(COLUMN_NAME_PUBLICATION_DATE, issue.getIssueDate().getTime());
		values.put(COLUMN_NAME_PRODUCT_TITLE, issue.getProdTitle());
		values.put(COLUMN_NAME_CATEGORY, issue.getCategory());
		values.put(COLUMN_NAME_ISSUE_NUMBER, issue.getIssueNumber());
		values.put(COLUMN_NAME_ISSUE_YEAR, issue.getIssueYear());
		values.put(COLUMN_NAME_ISSUE_TITLE_SUFFIX, issue.getIssueTitleSuffix());
        // A new row always starts with a NULL last opened date, which is what the unopened count
        // in getLibraryLevel1Issues relies on. On update, a null date leaves the stored value
        // unchanged.
        if (insert)
		    values.putNull(COLUMN_NAME_LAST_OPENED_DATE);
        else if (issue.getLastOpenedDate() != null)
            values.put(COLUMN_NAME_LAST_OPENED_DATE, issue.getLastOpenedDate().getTime());
		values.put(COLUMN_NAME_LAST_OPENED, issue.getLastOpenedPage());
		// The download date is rewritten to the current time on every insert and update, so any
		// update also changes which row getLibraryLevel1Issues picks as a product's latest
		// download.
		values.put(COLUMN_NAME_DOWNLOAD_DATE, System.currentTimeMillis());
		values.put(COLUMN_NAME_SKU, issue.getSku());
        values.put(COLUMN_NAME_HASH, issue.getLastIssueHash());
        values.put(COLUMN_NAME_ONLY_SHOP, issue.isOnlyShop());
        values.put(COLUMN_NAME_SIGNATURE, issue.getSignature());
        values.put(COLUMN_NAME_DOUBLE_PAGE, issue.getDoublePageState());
        values.put(COLUMN_NAME_HAS_ATTACHMENTS, issue.isHasAttachments());
		values.put(COLUMN_NAME_VERSION_NUMBER, issue.getIssueVersion());
        values.put(COLUMN_NAME_ISSUE_COUNTRY, issue.getIssueCountry());
        values.put(COLUMN_NAME_RESERVED, issue.isReserved());
        values.put(COLUMN_NAME_URI, issue.getUri());
        values.put(COLUMN_NAME_COMMANDS, issue.getCommands());
        values.put(COLUMN_NAME_FRONT_COVER_COUNT, issue.getFrontCoverCount());
        values.put(COLUMN_NAME_SHARE, issue.isShare());

		return values;
	}

	/**
	 * Popola un oggetto Issue con i valori contenuti nel DB.
	 * @param cursor cursore su cui posizionarsi
	 * @return fascicolo in base ai valori del cursore
	 */
    private static Issue readFromCursor(Cursor cursor) {
		Issue issue = new Issue();
		issue.setProdCode(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CODE)));
        issue.setIssueTitle(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TITLE)));
        issue.setPdfFileName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PDF_NAME)));
        issue.setCover(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_COVER)));
		issue.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
		issue.setProdTitle(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_TITLE)));
		issue.setCategory(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CATEGORY)));
		issue.setIssueDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PUBLICATION_DATE))));
		issue.setIssueNumber(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_NUMBER)));
		issue.setIssueYear(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_YEAR)));
		issue.setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_TITLE_SUFFIX)));
		// A never-opened issue (NULL date) reads as null, so saving it again keeps it unopened.
		issue.setLastOpenedDate(cursor.isNull(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED_DATE)) ? null
				: new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED_DATE))));
		issue.setDownloadDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DOWNLOAD_DATE))));
        issue.setSku(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SKU)));
        issue.setLastIssueHash(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HASH)));
        // Boolean columns are stored as integers; any value above 0 reads as true and NULL reads
        // as false.
        issue.setOnlyShop((cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ONLY_SHOP))) > 0);
        issue.setSignature(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SIGNATURE)));
		issue.setDoublePageState(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_DOUBLE_PAGE)));
		issue.setHasAttachments(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HAS_ATTACHMENTS)) > 0);
		issue.setIssueVersion(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_VERSION_NUMBER)));
		// The version is shown with exactly one decimal, for example "2" gives "2.0" and "1.56"
		// gives "1.6". A non-numeric version throws NumberFormatException, which aborts the whole
		// read in the caller's catch.
		if (!TextUtils.isEmpty(issue.getIssueVersion())) {
			DecimalFormat df = new DecimalFormat("#0.0");
			issue.setIssueVersionToShow(df.format(Double.parseDouble(issue.getIssueVersion())));
		}
        issue.setIssueCountry(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_COUNTRY)));
        issue.setReserved(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_RESERVED)) > 0);
        issue.setUri(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_URI)));
		issue.setCommands(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMMANDS)));
		issue.setLastOpenedPage(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED)));
		issue.setFrontCoverCount(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FRONT_COVER_COUNT)));
		issue.setShare(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SHARE)) > 0);

		return issue;
	}
}
