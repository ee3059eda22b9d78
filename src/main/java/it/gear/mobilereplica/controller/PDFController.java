/*
 * Manages downloaded issue files through one shared controller. It downloads each PDF into a
 * folder named after the file's stem, and it wraps MRDBAdapter for issue, note and bookmark
 * records, opening its own adapter in each database method. It renders page thumbnails and email
 * attachments with the Radaee PDF library, builds the email share and a zipped bug report, and
 * turns protected ".dr" files into password-encrypted PDFs with their embedded media pulled out.
 * The singleton keeps the last search results, a notes list and UI callbacks, and it reads and
 * writes static fields in DataHolder. Several methods call Global.Init with the context cast to
 * Activity before opening a Document, so those methods need an Activity context.
 */
package it.gear.mobilereplica.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.PageContent;
import com.radaee.pdf.Path;
import com.radaee.pdf.ResFont;

import it.gear.mobilereplica.activities.WebViewActivity;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.inappmanager.InappController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.EmailHandler;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.Zipper;
import it.gear.wki.edicolapro.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance, so the search results, notes list and callbacks
 * stored here are seen by every caller.
 */
public final class PDFController {
	
	/**
	 * getInstance creates this lazily on first use, without locking.
	 */
	private static PDFController instance;
	private Callbacks.ISearchResultCallback searchResultCallback;
	/**
	 * searchPDF replaces this on each call. When a search finds nothing, searchPDF returns null
	 * but this field still holds the empty vector.
	 */
	private Vector<PDFSearchResult> searchResultsVector;
	private Callbacks.IBookmarksNotesCallback bookmarksNotesCallback;
	private Callbacks.ICloseActivityCallback closeActivityCallback;
	/**
	 * This is only stored and returned here; nothing in this class fills it.
	 */
	private Vector<PageAttachments> notesBookmarks;
	
	private PDFController() {
	}

	/**
	 * The null check is not synchronized, so the first call is expected before any concurrent use.
	 */
	public static PDFController getInstance() {
		if (instance == null) {
			instance = new PDFController();
		}
		return instance;
	}

	public Vector<PageAttachments> getNotesBookmarks() {
		return notesBookmarks;
	}

	public void setNotesBookmarks(Vector<PageAttachments> notesBookmarks) {
		this.notesBookmarks = notesBookmarks;
	}

	public Vector<PDFSearchResult> getSearchResultsVector() {
		return searchResultsVector;
	}

	/**
	 * getAppPdfFolderPath creates the issue folder as a side effect. The result is true only when
	 * the file exists and its byte length equals the expected size exactly, so a truncated
	 * download counts as missing.
	 */
	public boolean checkPreviewFile(Context context, String pdfName, int sizeToCompare) {
		File file = new File(getAppPdfFolderPath(context, pdfName) + pdfName);

		if (file.exists() == false) {
			return false;
		}
		return file.length() == sizeToCompare;
	}

	/**
	 * Returns "DONE" on success and "" on any failure. When the server answers with a JSON
	 * err_code, it returns a localized error text instead. The URL is the user's redirect domain
	 * plus pdfUrl, with the access token appended only for the request itself. The read loop stops
	 * once the expected byte count has arrived.
	 */
	public String downloadPDF(Context context, String pdfUrl, String pdfFileName, int sizeToCompare, DownloadPdfTask task) {
		InputStream in = null;
		OutputStream output = null;
		try {
			String url = MobileReplicaController.getNewInstance().getUserDomainRedirect(context) + pdfUrl;
			int count;

			// logged without the access token
			Log.d("--++++--url--++++--", url);

			in = WebserviceController.getNewInstance().returnInStream(url + TokenController.getAccessToken(context));

			// Returning here leaves any earlier copy of the issue in place, because nothing has
			// been deleted yet.
			if (in == null) {
				return "";
			}
			// The old issue folder and its media folder are wiped before the first byte is
			// written, so an earlier copy is gone even if this download then fails.
			removeDocumentDirectory(context, pdfFileName);

			// getAppPdfFolderPath recreates the folder that was just removed.
			File out = new File(getAppPdfFolderPath(context, pdfFileName) + pdfFileName);

			output = new FileOutputStream(out);

			byte[] data = new byte[4096];
			double total = 0;
			int progress = 0;
			int counter = 0;
			// The loop is bounded by the expected size, not by end of stream. With sizeToCompare 0
			// it never runs, and the method returns "DONE" with an empty file.
			while (total < (double) sizeToCompare) {
				// A read of zero or -1 before the expected size is reached means the stream ended
				// early, so the partial file is closed and the download is reported as failed.
				if ((count = in.read(data)) <= 0) {
					in.close();
					output.flush();
					output.close();
					return "";
				} else if (counter == 0) {
					// The whole 4096-byte buffer is decoded as text and trimmed, so the prefix
					// checks below look at the start of the response.
					String firstBlock = new String(data).trim();

					if (firstBlock.startsWith("Impossibile trovare il file") || firstBlock.startsWith("<body")) {
						in.close();
						output.flush();
						output.close();
						return "";
					} else if (firstBlock.startsWith("{")) {
						JSONObject json = new JSONObject(firstBlock.trim());

						if (!json.isNull("err_code") && json.getInt("err_code") != 0) {
							in.close();
							output.flush();
							output.close();
							int errCode = Common.getErrorDescr(context, json.getInt("err_code"));
							// A result of -1 from getErrorDescr means no local string exists for
							// that code, so the server's err_descr text is returned as it stands.
							if (errCode == -1) {
								return json.getString("err_descr");
							} else {
								return context.getString(errCode);
							}
						}

					}
				}

				counter++;
				total += count;
				// Example: with an expected 10000 bytes, the first 4096-byte chunk gives 40.96,
				// the second 81.92, and the last 1808 bytes bring it to exactly 100, which returns
				// "DONE".
				double percentage = (total * 100) / (double) sizeToCompare;
				output.write(data, 0, count);
				// If the final chunk pushes the total past the expected size, the percentage
				// exceeds 100. The loop condition then fails, and the method returns "DONE" after
				// the loop.
				if (percentage == 100) {
					in.close();
					output.flush();
					output.close();
					return "DONE";
				} else {
					if (task != null) {
						task.updateProgressbar((int) percentage);
					}

					// The notification is refreshed only when the progress moves more than 10
					// points past the last reported value. In the 10000-byte example, 40 is
					// reported (40 > 10), then 81 is reported (81 > 50).
					int toCompare = (int) percentage;
					if (toCompare > progress + 10) {
						if (task != null) {
							task.updateNotificationProgress(toCompare);
						}
						progress = toCompare;
					}
				}
			}
			in.close();
			output.flush();
			output.close();
			return "DONE";

		} catch (Exception e) {
			// Any exception, including a JSON parse failure on the first block, ends in the ""
			// return below.
			e.printStackTrace();
		} finally {
			// a failed read, parse or write skips the closes above
			try {
				if (in != null) in.close();
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Wraps getPageThumbnailBitmap and converts the bitmap to bytes. If the conversion throws, it
	 * returns null.
	 */
	private byte[] getPageThumbnail(Context context, String pdfName, int page, String encKey, Document doc) {
		Bitmap bitmap;
		byte[] bytes = null;
		try {
			bitmap = getPageThumbnailBitmap(context, pdfName, page, encKey, doc);
			bytes = Common.convertBitmapToByteArray(context, bitmap);
		} catch (Exception e) {
			e.getMessage();
		}
		return bytes;
	}

	/**
	 * Thumbnails are cached as files named by the 1-based page number under Thumbs in the issue
	 * folder. Example: page 3 is rendered as index 2 by createPageThumbnail, which saves it as
	 * Thumbs/3, so later calls decode that file. The method is synchronized on the singleton,
	 * together with createPageThumbnail.
	 */
	public synchronized Bitmap getPageThumbnailBitmap(Context context, String pdfName, int page, String encKey, Document doc) {
		try {
			String path = getAppPdfFolderPath(context, pdfName);
			String imgPath = path + "Thumbs" + File.separator + page;

			boolean mustClose = false;

			File thumbsFolder = new File(path + "Thumbs");
			if (!thumbsFolder.exists()) {
				thumbsFolder.mkdirs();
			}

			File thumbFile = new File(imgPath);
			if (thumbFile.exists()) {
				return BitmapFactory.decodeFile(imgPath);

			} else {
				Bitmap bitmap;
				// Without a caller's document, one is opened here and closed after rendering. A
				// caller-supplied document is left open for reuse.
				if (doc == null) {
					mustClose = true;
					doc = new Document();
					Global.Init((Activity) context);
				}

				if (!doc.IsOpened()) {
					openDocument(context, doc, path + File.separator + pdfName, encKey);
				}

				bitmap = createPageThumbnail(page - 1, doc, path + File.separator + "Thumbs");
				if (mustClose) {
					doc.Close();
				}
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Only this insert is synchronized; the other database wrappers rely on MRDBAdapter for
	 * concurrency.
	 */
	public synchronized void insertIssue(Context context, Issue item) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.insertIssue(item);
		db.close();
	}

	/**
	 * The LIBRARY_LEVELS preference, -1 when unset, is passed straight to the query. For each
	 * non-book entry, hashChildren is filled with the last-issue hash of every issue sharing its
	 * product code. Book entries keep whatever hashChildren they came with.
	 */
	public Issue[] getLibraryLevel1Issues(Context context) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		int numsOfLevels = PreferenceManager.getDefaultSharedPreferences(context).getInt("LIBRARY_LEVELS", -1);

		Issue[] items = db.getLibraryLevel1Issues(numsOfLevels);
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (!items[i].isBook()) {
					items[i].setHashChildren(new ArrayList<>());

					Issue[] children = db.getProductIssues(items[i].getProdCode());
					for (int j = 0; j < children.length; j++) {

						items[i].getHashChildren().add(children[j].getLastIssueHash());
					}
				}
			}
		}
		db.close();
		return items;
	}

	public Issue[] getProductIssues(Context context, String prodCode) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		Issue[] item = db.getProductIssues(prodCode);
		db.close();
		return item;
	}

	public Issue[] getProductsLastIssue(Context context) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		Issue[] item = db.getProductsLastIssue();
		db.close();
		return item;
	}

	public Issue getIssueInfo(Context context, String id) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		Issue item = db.getIssueInfo(id);
		db.close();
		return item;
	}

	private Issue[] getAllIssues(Context context) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		Issue[] item = db.getAllIssues();
		db.close();
		return item;
	}

	/**
	 * On a failed open it waits 100 ms and tries once more before giving up. Thread.interrupted()
	 * reads and clears the interrupt flag, so the retry still runs after an interruption.
	 */
	public void updateLastOpenedDate(Context context, String id, Date date) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				Thread.interrupted();
			}
			if (db.createOrOpenDB(context) == null) {
				return;
			}
		}

		db.updateLastOpenedDate(id, date);
		db.close();
	}

	public byte[] getIssueCover(Context context, String id) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		byte[] blob = db.getIssueCover(id);

		db.close();
		return blob;
	}

	public boolean doesUriExist(Context context, String id) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return false;
		}

		boolean exist = db.doesUriExist(id);

		db.close();
		return exist;
	}

	public void updateIssueFileName(Context context, String id, String pdfFileName) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.updateIssueFileName(id, pdfFileName);
		db.close();
	}

	/**
	 * The page is stored by PDF file name rather than by issue id.
	 */
	public void updateLastOpenedPage(Context context, String pdfName, int page) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.updateLastOpenedPage(pdfName, page);
		db.close();
	}

	public void updateIssueRenderStyle(Context context, String id, int renderStyle) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.updateIssueRenderStyle(id, renderStyle);
		db.close();
	}

	public void insertNote(Context context, String pdfName, int page, String note, String pdfHash, String domain, String userDomain) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.insertNote(page, note, pdfName, pdfHash, domain, userDomain);
		db.close();
	}

	public void updateNote(Context context, String pdfName, int page, String note) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.updateNote(page, note, pdfName);
		db.close();
	}

	public String getPageNote(Context context, String pdfName, int page) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		String note = db.getPageNote(pdfName, page);

		db.close();
		return note;
	}

	public void deleteNote(Context context, String pdfName, int page) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.deleteNote(pdfName, page);
		db.close();
	}

	public void insertBookmark(Context context, String pdfName, int page, String pdfHash, String domain, String userDomain) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.insertBookmark(page, pdfName, pdfHash, domain, userDomain);
		db.close();
	}

	public boolean doesBookmarkExists(Context context, String pdfName, int page) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return false;
		}

		boolean exist = db.doesBookmarkExists(page, pdfName);

		db.close();
		return exist;
	}

	public void deleteBookmark(Context context, String pdfName, int page) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		db.deleteBookmark(page, pdfName);
		db.close();
	}

	/**
	 * The issue id is the name before the last dot, so "123.pdf" looks up issue "123". Thumbnails
	 * are produced only for items that lack one, using the on-disk cache or the caller's open
	 * document.
	 */
	public Vector<PageAttachments> getNotesAndBookmarks(Context context, String pdfName, String encKey, Document doc) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		Vector<PageAttachments> items = db.getNotesAndBookmarks(pdfName);
		for (int i = 0; items != null && i < items.size(); i++) {
			String id = pdfName.substring(0, pdfName.lastIndexOf('.'));
			items.get(i).setIssue(db.getIssueInfo(id));
			if (items.get(i).getThumbnail() == null) {
				items.get(i).setThumbnail(getPageThumbnail(context, pdfName, items.get(i).getPageNum(), encKey, doc));
			}
		}
		db.close();
		return items;
	}

	/**
	 * Unlike getNotesAndBookmarks, the id comes from each item's own file name, before its first
	 * dot. createBugReport calls this with a null pdfName.
	 */
	public PageAttachments[] getAllNotesAndBookmarks(Context context, String pdfName) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		PageAttachments[] items = db.getAllNotesAndBookmarks(pdfName);
		for (int i = 0; items != null && i < items.length; i++) {
			String id = items[i].getPdfName().substring(0, items[i].getPdfName().indexOf('.'));
			items[i].setIssue(db.getIssueInfo(id));
		}
		db.close();
		return items;
	}

	public PageAttachments[] searchNotesAndBookmarks(Context context, String pdfName, String searchString) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return null;
		}

		PageAttachments[] items = db.searchNotesAndBookmarks(pdfName, searchString);
		for (int i = 0; items != null && i < items.length; i++) {
			String id = items[i].getPdfName().substring(0, items[i].getPdfName().indexOf('.'));
			items[i].setIssue(db.getIssueInfo(id));
		}
		db.close();
		return items;
	}

	/**
	 * Page 0 shares every bookmark of the issue, plus all its notes as a text file. A positive
	 * page shares that one page, with its note in the body. Returns null when the database cannot
	 * be opened, "" when there is nothing to attach or an exception occurs, and "Done" once the
	 * email is launched or the size warning is posted.
	 */
	public String sendByMail(Context context, String pdfName, String subject, int page, Handler handler, String encKey) {
		PageAttachments[] items = null;
		String message = "";
		String attachments = "";
		try {
			MRDBAdapter db = new MRDBAdapter();
			if (db.createOrOpenDB(context) == null) {
				return null;
			}
			if (page == 0) {
				items = db.getAllBookmarks(pdfName);
				if (items == null) {
					db.close();
					return "";
				} else {
					// Page images are rendered only when the license type is below 2. With type 2,
					// extractPageToPDF needs only the page numbers.
					if (items.length > 0 && context.getResources().getInteger(R.integer.pdf_license_type) < 2) {
						for (PageAttachments pageAttachments : items) {
							pageAttachments.setThumbnail(createImageAttachment(context, pdfName, pageAttachments.getPageNum() - 1, encKey));
						}
					}
				}
				PageAttachments[] listNotes = db.getAllNotes(pdfName);
				if (listNotes != null) {
					// Passing true empties the temp folder first, before any image or PDF is
					// written there with false, so the notes file is not deleted by those later
					// steps. Dots and slashes in the subject become dashes, for example "N.5/A"
					// becomes "N-5-A.txt".
					attachments = createAttachmentPublicPath(context, true) + subject.replace(".", "-").replace("/", "-") + ".txt";
					FileWriter fw = new FileWriter(attachments, false);
					for (PageAttachments pageAttachments : listNotes) {
						fw.write(context.getString(R.string.text_page) + ": " + pageAttachments.getPageNum() + "\n\n" + pageAttachments.getNote() + "\n\n");
					}
					fw.flush();
					fw.close();
				}
			} else if (page > 0) {
				// The page argument is 1-based, while createImageAttachment takes a 0-based index.
				items = new PageAttachments[]{new PageAttachments(page, createImageAttachment(context, pdfName, page - 1, encKey))};
				message = db.getPageNote(pdfName, page) + "<br>";
			}
			db.close();
			message += "<br>" + context.getString(R.string.sent_by_app);
			List<String> attachmentPaths = null;

			// License type 2 sends the pages as a watermarked PDF instead of JPEG images.
			if (context.getResources().getInteger(R.integer.pdf_license_type) == 2) {
				attachmentPaths = extractPageToPDF(context, pdfName, subject, encKey, items);
			} else if (items != null) {
				attachmentPaths = prepareEmailAttachments(items, context, subject);
			}

			if (StringUtils.isNotEmpty(attachments)) {
				if (attachmentPaths == null) {
					attachmentPaths = new ArrayList<>();
					attachmentPaths.add("0");
				}
				// The notes file is inserted just before the size marker, so the size stays last
				// and does not include the notes file. Example: [a.jpg, b.jpg, "5000"] becomes
				// [a.jpg, b.jpg, notes.txt, "5000"]. With no other attachments, a "0" marker is
				// created first.
				attachmentPaths.add(attachmentPaths.size() - 1, attachments);

			}

			if (attachmentPaths == null) {
				return "";
			}
			// The last element holds the total size of the attachments
			int attachmentSize = Integer.parseInt(attachmentPaths.get(attachmentPaths.size() - 1));
			attachmentPaths.remove(attachmentPaths.size() - 1);

			// Over the size limit, the email is not sent directly. A confirmation dialog is posted
			// through the handler, and only its OK button sends the email; cancel has no listener.
			if (attachmentSize >= MRConstants.EMAIL_ATTACHMENT_SIZE_CHECK_LIMIT) {
				final List<String> finalArray = attachmentPaths;
				final String finalMessage = message;
				// The lambda needs effectively final copies of the list and message, which is why
				// they are copied into new variables.
				final View.OnClickListener onSendClickListener = v -> EmailHandler.sendEmail(context, "", "", subject, finalMessage, "message/rfc822", finalArray);

				handler.post(() -> {
					MobileReplicaDialog dialog = new MobileReplicaDialog(context, context.getString(R.string.send_email_attachments_size_check), context.getString(R.string.button_ok), onSendClickListener, context.getString(R.string.button_cancel), null);
					dialog.show();
				});
			} else {
				EmailHandler.sendEmail(context, "", "", subject, message, "message/rfc822", attachmentPaths);
			}

			return "Done";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * Copies the given pages, in items order, into a new PDF, converting their 1-based page
	 * numbers to 0-based. One item is named subject_<page>.pdf; several are named subject.pdf. The
	 * result is [path, byte size], returned only when the last ImportPage call succeeded;
	 * otherwise, or on any exception, it returns null.
	 */
	public List<String> extractPageToPDF(Context context, String pdfName, String subject, String encKey, PageAttachments[] items) {
		if (items == null) {
			return null;
		}
		Document doc = null;
		Document tmpDoc = null;
		try {
			// Passing false keeps files already in the temp folder, such as the notes text written
			// by sendByMail.
			String attachments = createAttachmentPublicPath(context, false);
			if (StringUtils.isNotEmpty(attachments)) {
				doc = new Document();
				Global.Init((Activity) context);
				openDocument(context, doc, getAppPdfFolderPath(context, pdfName) + File.separator + pdfName, encKey);

				String path = attachments + subject.replace(".", "-").replace("/", "-") + ".pdf";
				if (items.length == 1) {
					path = attachments + subject.replace(".", "-").replace("/", "-") + "_" + items[0].getPageNum() + ".pdf";
				}
				boolean pageImported = false;
				// The cache file uses the raw subject, while the output file name uses the dashed
				// form.
				String cache = Global.tmp_path + "/" + subject + ".dat";
				tmpDoc = new Document();
				tmpDoc.Create(path);
				tmpDoc.Open(path, null);
				tmpDoc.SetCache(cache);
				Document.ImportContext importContext = tmpDoc.ImportStart(doc);
				for (int page = 0; page < items.length; page++) {
					pageImported = tmpDoc.ImportPage(importContext, items[page].getPageNum() - 1, page);
				}
				importContext.Destroy();
				tmpDoc.Save();
				tmpDoc.Close();

				// The watermark step reopens the saved file, so tmpDoc must be saved and closed
				// first.
				addWatermark(context, path, cache);

				doc.Close();

				if (pageImported) {
					List<String> array = new ArrayList<>();
					array.add(path);
					array.add(Long.toString(new File(path).length()));
					return array;
				}
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			// a failed open, import or watermark skips the closes above; closing twice does nothing
			if (doc != null) doc.Close();
			if (tmpDoc != null) tmpDoc.Close();
		}
		return null;
	}

	/**
	 * Draws on the left edge of each page a white strip holding the rotated watermark text and the
	 * logo, then saves the file. The username is appended only when DataHolder.mUser is not empty.
	 * Exceptions are printed and the method returns without saving.
	 */
	private void addWatermark(Context context, String path, String cache) {
		try {
			String watermark = context.getString(R.string.watermark);
			if (StringUtils.isNotEmpty(DataHolder.mUser)) {
				watermark = watermark + context.getString(R.string.watermark_username, DataHolder.mUser);
			}
			Document doc = new Document();
			doc.Open(path, null);
			doc.SetCache(cache);

			for (int page = 0; page < doc.GetPageCount(); page++) {
				Page pdfPage = doc.GetPage(page);
				PageContent pc = new PageContent();
				pc.Create();

				ResFont font = pdfPage.AddResFont(doc.NewFontCID("Roboto-Regular", 8));
				float size = 12;

				// dim[0] is the text's width and becomes the strip's height, plus 17 for the logo
				// and 10 of spacing. Example: width 300 gives a height of 327, and on an 842-high
				// page startDim is (842 - 327) / 2 = 257, centering the strip.
				float[] dim = pc.TextGetSize(font, watermark, size, size, (float) 0, (float) 0.2);
				int heightDimension = (int) dim[0] + 17 + 10;
				int startDim = (int) ((doc.GetPageHeight(page) - (float) heightDimension) / 2f);
				pc.GSSave();
				Path backgroundPath = new Path();
				// The rectangle spans x 10 to 27, which is 17 wide and matches the logo size, and
				// y from startDim to startDim plus the height.
				backgroundPath.MoveTo(10, startDim);
				backgroundPath.LineTo(10, startDim + heightDimension);
				backgroundPath.LineTo(27, startDim + heightDimension);
				backgroundPath.LineTo(27, startDim);
				backgroundPath.ClosePath();

				// The background is filled inside its own GSSave/GSRestore pair, so the fill
				// colour does not carry over into the text state.
				pc.SetFillColor(0xFFFFFFFF);
				pc.FillPath(backgroundPath, true);
				pc.GSRestore();
				backgroundPath.Destroy();

				pc.GSSave();
				// This matrix turns the text a quarter turn so it runs up the strip. It starts at
				// x 21, 22 units above the strip's bottom: 17 for the logo plus a 5-unit gap.
				Matrix textMatrix = new Matrix((float) 0.0, (float) 1.0, (float) -1.0, (float) 0.0, 21, startDim + 17 + 5);
				pc.GSSetMatrix(textMatrix);
				textMatrix.Destroy();
				pc.TextBegin();
				pc.TextSetFont(font, size);
				// The fill colour is reset from the strip's white before the text is drawn.
				pc.SetFillColor(0);
				pc.TextSetCharSpace(0);
				pc.TextSetWordSpace((float) 0.2);

				pc.TextSetLeading(16);
				pc.TextSetRenderMode(0);
				pc.TextSetHScale(100);
				pc.DrawText(watermark);
				pc.TextEnd();
				pc.GSRestore();

				Document.DocImage logoImage = doc.NewImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.wki), false);
				pc.GSSave();
				// This scales the image to 17 by 17 at (10, startDim), filling the bottom of the
				// strip below the text.
				Matrix logoMatrix = new Matrix(17, 17, 10, startDim);
				pc.GSSetMatrix(logoMatrix);
				logoMatrix.Destroy();
				pc.DrawImage(pdfPage.AddResImage(logoImage));
				pc.GSRestore();

				// The new content stream is added to the page, and the page is released before the
				// next one is processed.
				pdfPage.AddContent(pc, true);
				pc.Destroy();
				pdfPage.Close();
			}

			doc.Save();
			doc.Close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the issue afresh and renders the 0-based page at the given scale. Example: a 595 by
	 * 842 page at rate 1.5 gives an 892 by 1263 bitmap. The matrix flips the y axis and shifts by
	 * the scaled height so the page is not drawn upside down. Returns null on any exception.
	 */
	public Bitmap createImageAttachmentBitmap(Context context, String pdfName, int pageNum, float rate, String encKey) {
		try {
			Document doc = new Document();
			Global.Init((Activity) context);
			openDocument(context, doc, getAppPdfFolderPath(context, pdfName) + File.separator + pdfName, encKey);

			Bitmap bitmap = Bitmap.createBitmap((int) (doc.GetPageWidth(pageNum) * rate), (int) (doc.GetPageHeight(pageNum) * rate), Bitmap.Config.ARGB_8888);

			Page page = doc.GetPage(pageNum);
			bitmap.eraseColor(MRConstants.BITMAP_ERASE_COLOR);
			page.RenderToBmp(bitmap, new Matrix(rate, -rate, 0, doc.GetPageHeight(pageNum) * rate));

			doc.Close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private byte[] createImageAttachment(Context context, String pdfName, int pageNum, String encKey) {
		Bitmap bitmap = createImageAttachmentBitmap(context, pdfName, pageNum, 1.5f, encKey);

		if (bitmap == null) {
			return null;
		} else {
			return Common.convertBitmapToByteArray(context, bitmap);
		}
	}

	/**
	 * Writes each thumbnail as subject_<page>.jpg in the temp folder, stopping at the first item
	 * without a thumbnail. It appends the total bytes written as the last list element, which
	 * sendByMail reads back. Returns null when external storage is unavailable.
	 */
	private List<String> prepareEmailAttachments(PageAttachments[] attachments, Context context, String subject) {
		String folder = createAttachmentPublicPath(context, false);
		if (StringUtils.isNotEmpty(folder)) {
			List<String> attachmentsArray = new ArrayList<>();
			int byteSize = 0;
			for (int i = 0; i < attachments.length; i++) {
				if (attachments[i].getThumbnail() == null) {
					break;
				}
				String toSave = folder + subject.replace(".", "-").replace("/", "-") + "_" + attachments[i].getPageNum() + ".jpg";
				try {
					byte[] imageBytes = attachments[i].getThumbnail();

					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, attachments[i].getThumbnail().length);
					File toAdd = Common.saveBitmapToFile(bitmap, toSave);
					if (toAdd != null) {
						// Only files that saveBitmapToFile reports as written count toward the
						// size and are listed.
						byteSize += (int) toAdd.length();
						attachmentsArray.add(toSave);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			attachmentsArray.add(Integer.toString(byteSize));
			return attachmentsArray;
		}
		return null;
	}

	/**
	 * The folder is Android/data/<package>/temp on external storage. Returns its path with a
	 * trailing separator, or null when storage is not mounted. Old files are removed only when the
	 * folder already existed and the flag is true.
	 */
	public String createAttachmentPublicPath(Context context, boolean checkForOldAttachments) {
		String externalStorage = Environment.getExternalStorageState();
		File attachmentsFolder;
		// We can read and write the media
		if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
			attachmentsFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/temp");
			if (!attachmentsFolder.exists()) {
				attachmentsFolder.mkdirs();
			} else {
				if (checkForOldAttachments) {
					String[] childrenName = attachmentsFolder.list();
					if (childrenName != null) {
						for (String aChildrenName : childrenName) {
							File oldAttachment = new File(attachmentsFolder + File.separator + aChildrenName);
							oldAttachment.delete();
						}
					}
				}
			}
			return attachmentsFolder.getPath() + File.separator;
		} else {
			return null;
		}
	}

	/**
	 * Database rows are removed only when the issue folder was deleted. Attachments are keyed by
	 * file name and the issue row by id.
	 */
	public void deletePdf(Context context, String pdfName, String id) {
		if (removeDocumentDirectory(context, pdfName)) {
			MRDBAdapter db = new MRDBAdapter();
			if (db.createOrOpenDB(context) == null) {
				return;
			}

			db.deleteFromAttachments(pdfName);
			db.deleteIssue(id);

			db.close();
		}
	}

	/**
	 * Only the issue folder's result is returned; the media folder's removal result is ignored.
	 * For "123.pdf" both paths are the same folder, but "a.b.pdf" gives folder "a" and media
	 * folder "a.b".
	 */
	private boolean removeDocumentDirectory(Context context, String pdfName) {

		boolean deleted = Common.removeDirectory(new File(getAppPdfFolderPath(context, pdfName)));
		// Delete media folder
		Common.removeDirectory(new File(getDocumentMediaPath(context, pdfName)));

		return deleted;
	}

	/**
	 * This adapter stays open while deletePdf opens its own adapter for each issue.
	 */
	public void deleteAll(Context context) {
		MRDBAdapter db = new MRDBAdapter();
		if (db.createOrOpenDB(context) == null) {
			return;
		}

		Issue[] issues = db.getAllIssues();
		if (issues != null) {
			for (Issue item : issues) {
				deletePdf(context, item.getPdfFileName(), item.getId());
			}
		}
		db.close();
	}

	/**
	 * Copies the four map files from the app assets into cmaps and umaps folders on every call,
	 * overwriting earlier copies. It only creates the fonts folder.
	 */
	public void configureRadaeeLibraryMaps(Context context) {
		AssetManager assetManager = context.getAssets();
		String path = Common.getAppFolderPath(context) + "cmaps";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		copyAssets(assetManager, "cmaps1", path + "/cmaps1");
		copyAssets(assetManager, "cmaps2", path + "/cmaps2");

		path = Common.getAppFolderPath(context) + "umaps";
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		copyAssets(assetManager, "umaps1", path + "/umaps1");
		copyAssets(assetManager, "umaps2", path + "/umaps2");
		
		path = Common.getAppFolderPath(context) + "fonts";
		dir = new File(path);
		if (!dir.exists()) {

			dir.mkdirs();
		}
	}

	/**
	 * The folder name is the file name before its first dot, or the whole name when there is none,
	 * so "123.pdf" and "123" both map to <app folder>/123/. The folder is created on every lookup,
	 * and the returned path ends with a separator.
	 */
	public String getAppPdfFolderPath(Context context, String pdfFileName) {
		String path;
		if (pdfFileName.indexOf('.') == -1) {
			path = Common.getAppFolderPath(context) + pdfFileName;
		} else {
			path = Common.getAppFolderPath(context) + pdfFileName.substring(0, pdfFileName.indexOf('.'));
		}

		File dir = new File(path);
		if (!dir.exists()) {

			dir.mkdirs();
		}
		return path + File.separator;
	}

	/**
	 * Any failure is swallowed, so a missing asset or a partly written file raises no error.
	 */
	private void copyAssets(AssetManager assetManager, String assetName, String path) {
		InputStream in = null;
		OutputStream fout = null;
		try {
			in = assetManager.open(assetName);
			fout = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				fout.write(buffer, 0, length);
			}
			in.close();

			fout.flush();
			fout.close();
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) in.close();
				if (fout != null) fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the document with an empty password if it is not open yet. Each hit yields a snippet
	 * of up to 25 characters either side, widened to whole words, with line breaks turned to
	 * spaces, and 1-based page numbers. Example: a hit at character 10 starts the snippet at
	 * max(-15, 0) = 0. Returns null on an exception or when nothing was found.
	 */
	public Vector<PDFSearchResult> searchPDF(Context context, String pdfName, Document doc, String keyword, String documentPath) {
		try {
			if (!doc.IsOpened()) {
				doc.Open(documentPath, "");
			}
			int numOfPages = doc.GetPageCount();
			searchResultsVector = new Vector<>();

			for (int i = 0; i < numOfPages; i++) {
				Page page = doc.GetPage(i);
				// This prepares the page's text objects before the finder and the Objs calls below
				// read characters from them.
				page.ObjsStart();
				Page.Finder finder = page.FindOpen(keyword, false, false);
				if (finder != null) {
					int numOfSearchResults = finder.GetCount();
					for (int j = 0; j < numOfSearchResults; j++) {
						int firstCharPosition = finder.GetFirstChar(j);
						int index = Math.max(firstCharPosition - 25, 0);
						int endIndex = firstCharPosition + 25;
						// The end is clamped to the last character index so the word alignment and
						// string extraction stay within the page text.
						if (endIndex >= page.ObjsGetCharCount()) {
							endIndex = page.ObjsGetCharCount() - 1;

						}
						index = page.ObjsAlignWord(index, -1);
						endIndex = page.ObjsAlignWord(endIndex, 1) + 1;
						String pageText = page.ObjsGetString(index, endIndex);
						PDFSearchResult searchResult = new PDFSearchResult();
						searchResult.setPageNumber(i + 1);
						searchResult.setLineSnippet(pageText.replaceAll("\n", " ").replaceAll("\r", ""));
						// Duplicate results are skipped, as decided by PDFSearchResult's own
						// equality.
						if (!searchResultsVector.contains(searchResult)) {
							searchResultsVector.addElement(searchResult);
						}
					}
				}
				if (finder != null) {
					finder.Close();
				}
				page.Close();
			}

		} catch (Exception e) {
			return null;
		}
		if (searchResultsVector.size() == 0) {
			return null;
		}
		return searchResultsVector;
	}
	
	/**
	 * Renders the 0-based page at half scale and saves it under the 1-based page number, so pno 0
	 * is saved as file 1. This is the name getPageThumbnailBitmap looks for.
	 */
	public synchronized Bitmap createPageThumbnail(int pno, Document doc, String path) {

		Bitmap bitmap;
		float rate = 0.5f;

		bitmap = Bitmap.createBitmap((int) (doc.GetPageWidth(pno) * rate), (int) (doc.GetPageHeight(pno) * rate), Bitmap.Config.ARGB_8888);
		Page page = doc.GetPage(pno);
		bitmap.eraseColor(MRConstants.BITMAP_ERASE_COLOR);
		page.RenderToBmp(bitmap, new Matrix(rate, -rate, 0, doc.GetPageHeight(pno) * rate));
		Common.saveBitmapToFile(bitmap, path + File.separator + ((pno + 1)));

		return bitmap;
	}

	/**
	 * Builds a JSON report with sections for notes and bookmarks, issues, purchases and device
	 * info; the first three are left out when empty. It empties the temp folder, writes
	 * report.txt, and zips it to report.zip. Returns the zip path, or "" when storage is not
	 * mounted or any step throws.
	 */
	public String createBugReport(Context context) {
		try {
			String externalStorage = Environment.getExternalStorageState();
			String zippedFile;
			// We can read and write the media
			if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
				JSONObject reportJson = new JSONObject();
				JSONArray notesAndBookmarksArray;
				PageAttachments[] items = getAllNotesAndBookmarks(context, null);
				if (items != null && items.length > 0) {
					notesAndBookmarksArray = new JSONArray();
					reportJson.put("Issues_Pages", notesAndBookmarksArray);
					for (int i = 0; i < items.length; i++) {
						JSONObject pageObj = new JSONObject();
						notesAndBookmarksArray.put(pageObj);
						pageObj.put("issue_page", items[i].getPageNum());
						pageObj.put("note", items[i].getNote() == null ? "" : items[i].getNote());
						pageObj.put("is_bookmarked", items[i].isBookmarked());
						// The modification time is written in the device's local time zone.
						pageObj.put("modified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(items[i].getModificationDate())));
						pageObj.put("issue_name", items[i].getPdfName());
					}
				}

				Issue[] issuesItems = getAllIssues(context);// Issues
				if (issuesItems != null && issuesItems.length > 0) {
					JSONArray issuesArray = new JSONArray();
					reportJson.put("Issues", issuesArray);
					for (int i = 0; i < issuesItems.length; i++) {
						JSONObject issuesObj = new JSONObject();
						issuesArray.put(issuesObj);
						issuesObj.put("id", issuesItems[i].getId());
						issuesObj.put("filename", issuesItems[i].getPdfFileName());
						issuesObj.put("prod_title", issuesItems[i].getProdTitle());
						issuesObj.put("year", issuesItems[i].getIssueYear());
						issuesObj.put("category", issuesItems[i].getCategory());
						// Both timestamps are stored in whole seconds, dividing milliseconds by
						// 1000.
						issuesObj.put("download_timestamp_utc", issuesItems[i].getDownloadDate().getTime() / 1000L);
						issuesObj.put("publication_timestamp_utc", issuesItems[i].getIssueDate().getTime() / 1000L);
						issuesObj.put("issue_title", issuesItems[i].getIssueTitle());
						issuesObj.put("last_opened_page", issuesItems[i].getLastOpenedPage());
						issuesObj.put("has_favorites", issuesItems[i].isHasAttachments());
						issuesObj.put("issue_title_suffix", issuesItems[i].getIssueTitleSuffix());
						issuesObj.put("prod_code", issuesItems[i].getProdCode());
						// An issue counts as unread when it has no last-opened date or that date's
						// year is 1970.
						issuesObj.put("was_read", issuesItems[i].getLastOpenedDate() == null ? false : Common.getYearFromDate(issuesItems[i].getLastOpenedDate()) != 1970);
						issuesObj.put("number", issuesItems[i].getIssueNumber());
					}

				}

				List<PurchaseInfo> purchaseList = InappController.queryPurchaseInfo(context);
				if (purchaseList != null && purchaseList.size() > 0) {
					JSONArray purchasesArray = new JSONArray();
					reportJson.put("Purchases", purchasesArray);
					for (int i = 0; i < purchaseList.size(); i++) {
						JSONObject purchaseListObj = new JSONObject();
						purchasesArray.put(purchaseListObj);
						purchaseListObj.put("product_id", purchaseList.get(i).getProductId());
						purchaseListObj.put("receipt", purchaseList.get(i).getPurchaseReceipt());
						purchaseListObj.put("active", purchaseList.get(i).isActive());
						purchaseListObj.put("syncronized", purchaseList.get(i).isSyncd());
					}
				}

				JSONObject deviceInfoObj = new JSONObject();
				reportJson.put("Device_info", deviceInfoObj);
				deviceInfoObj.put("brand", android.os.Build.BRAND);
				deviceInfoObj.put("model", android.os.Build.MODEL);
				deviceInfoObj.put("android_version", android.os.Build.VERSION.RELEASE);
				deviceInfoObj.put("platform", "Google Play");

				NetworkInfo ni = SettingsController.getNetworkInfo(context);
				if (ni == null || !ni.isConnected()) {
					deviceInfoObj.put("connection_type", context.getString(R.string.pref_connection_state_not_connected));
				} else {
					if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
						deviceInfoObj.put("connection_type", "Wi-Fi");
					} else if (ni.getType() != ConnectivityManager.TYPE_WIFI) {

						deviceInfoObj.put("connection_type", "Rete Mobile");
					}
				}

				File myDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/temp");
				if (!myDir.exists()) {
					myDir.mkdirs();
				} else {
					// This clears every file in the shared temp folder, including attachments left
					// by a previous email.
					String[] filesList = myDir.list();
					for (int i = 0; i < filesList.length; i++) {
						File childFile = new File(myDir, filesList[i]);
						childFile.delete();
					}
				}
				String fileToWrite = myDir.getPath() + File.separator + "report.txt";
				File f = new File(fileToWrite);
				FileOutputStream fStream = new FileOutputStream(f);
				byte[] byteOfData = reportJson.toString().getBytes();
				fStream.write(byteOfData);

				fStream.flush();
				fStream.close();

				zippedFile = myDir.getPath() + File.separator + "report.zip";
				Zipper zipper = new Zipper(new String[]{fileToWrite}, zippedFile);
				zipper.zip();

				return zippedFile;
			}

		} catch (Exception e) {

		}

		return "";

	}

	public Callbacks.ISearchResultCallback getSearchResultCallback() {
		return searchResultCallback;
	}

	public void setSearchResultCallback(Callbacks.ISearchResultCallback searchResultCallback) {
		this.searchResultCallback = searchResultCallback;
	}

	public Callbacks.IBookmarksNotesCallback getBookmarksNotesCallback() {
		return bookmarksNotesCallback;
	}

	public void setBookmarksNotesCallback(Callbacks.IBookmarksNotesCallback bookmarksNotesCallback) {
		this.bookmarksNotesCallback = bookmarksNotesCallback;
	}

	public Callbacks.ICloseActivityCallback getCloseActivityCallback() {
		return closeActivityCallback;
	}

	public void setCloseActivityCallback(Callbacks.ICloseActivityCallback closeActivityCallback) {
		this.closeActivityCallback = closeActivityCallback;
	}

	/**
	 * Unlike getAppPdfFolderPath, the stem ends at the last dot, so only names with several dots
	 * give a different folder.
	 */
	public String getDocumentMediaPath(Context context, String pdfFileName) {
		String path;
		if (pdfFileName.lastIndexOf('.') == -1) {
			path = Common.getAppFolderPath(context) + pdfFileName;
		} else {
			path = Common.getAppFolderPath(context) + pdfFileName.substring(0, pdfFileName.lastIndexOf('.'));
		}

		File dir = new File(path);
		if (!dir.exists()) {

			dir.mkdirs();
		}

		return path + File.separator;
	}

	/**
	 * Looks in the media folder first, then the issue folder; for names with a single dot both are
	 * the same place.
	 */
	public boolean doesMediaFileExist(Context context, String pdfFileName, String mediaName) {

		if (new File(getDocumentMediaPath(context, pdfFileName) + mediaName).exists()) {
			return true;
		}

		if (new File(getAppPdfFolderPath(context, pdfFileName) + mediaName).exists()) {
			return true;
		}

		return false;
	}

	/**
	 * A zip download is unpacked into the issue folder and the archive deleted. Every "zip" in the
	 * name becomes "pdf", so "zipfile.zip" turns into "pdffile.pdf". Only the in-memory issue is
	 * renamed here, not the database row.
	 */
	public void manageDocumentsAttachments(Context context, Issue issue) {
		String folderPath = getAppPdfFolderPath(context, issue.getPdfFileName());
		if (Common.getFileExtension(issue.getPdfFileName()).equalsIgnoreCase("zip")) {
			handleZippedFile(folderPath, issue.getPdfFileName());
			String newPdfName = issue.getPdfFileName().replace("zip", "pdf");
			issue.setPdfFileName(newPdfName);
		}

	}

	/**
	 * Opens the issue, converting a .dr file if needed, and extracts its embedded files. A .idx
	 * file becomes the index; other files are copied into the issue folder. The index lists pages
	 * whose rich-media annotations are swapped for video links, after which the document is saved
	 * and rewritten through copyPdf. Errors are printed and the method returns.
	 */
	public void startPdfOptimization(Context context, Issue issue) {
		String folderPath = getAppPdfFolderPath(context, issue.getPdfFileName());

		try {
			Document doc = new Document();
			Global.Init((Activity) context);

			// This must be set before openDocument, because encryptDocument reads
			// DataHolder.mIssueToView to rename the issue and update its stored file name.
			DataHolder.mIssueToView = issue;
			DataHolder.mIssueToView.setShare(true);

			String password = openDocument(context, doc, folderPath + issue.getPdfFileName(), issue.getLastIssueHash());
			// A .dr file was rewritten under the same name without that suffix, so the issue name
			// is changed to match.
			issue.setPdfFileName(issue.getPdfFileName().replace(".dr", ""));
			int count = doc.GetEmbedFilesCount();
			if (count > 0) {
				String indexPath = null;
				for (int i = 0; i < count; i++) {
					String filename = doc.GetEmbedFileName(i);
					Log.w("---File---", filename);
					String fullPath = Global.tmp_path + File.separator + filename;
					// An embedded name that would resolve outside the temp folder or the issue
					// folder, such as one containing "..", is skipped.
					if (!isInsideFolder(Global.tmp_path, fullPath) || !isInsideFolder(folderPath, folderPath + filename)) {
						continue;
					}
					if (doc.GetEmbedFileData(i, fullPath)) {
						if (filename.endsWith(".idx")) {
							indexPath = fullPath;
						} else {
							Common.copyFile(fullPath, folderPath + filename);
							new File(fullPath).delete();
						}
					}
				}

				if (StringUtils.isNotEmpty(indexPath)) {
					String indexText = Common.readFileAsString(indexPath);
					if (StringUtils.isNotEmpty(indexText)) {

						indexText = indexText.trim();
						// Each line is stripped of braces, quotes and commas, and the number after
						// the first colon, or after a tab, is the 1-based page. Example:
						// "a.mp4":5, becomes a.mp4:5, which gives page 5. A non-numeric value
						// throws NumberFormatException and ends the method through the catch.
						String[] lineArray = StringUtils.split(indexText, "\n");

						for (int arrayIndex = 0; arrayIndex < lineArray.length; arrayIndex++) {
							lineArray[arrayIndex] = lineArray[arrayIndex].trim();
							lineArray[arrayIndex] = lineArray[arrayIndex].replace("{", "").replace("}", "").replace("\"", "").replace(",", "");

							if (StringUtils.isNotEmpty(lineArray[arrayIndex])) {

								int pageNumber;
								if (StringUtils.indexOf(lineArray[arrayIndex], ":") != -1) {
									pageNumber = Integer.parseInt(StringUtils.substringAfter(lineArray[arrayIndex], ":"));
								} else {
									pageNumber = Integer.parseInt(StringUtils.substringAfter(lineArray[arrayIndex], "\t"));
								}

								Page page = doc.GetPage(pageNumber - 1);

								handleRichMediaAnnot(page, folderPath);

							}

						}
						// Annotations are changed in place, then the document is saved and copied.
						// copyPdf closes doc, which is why the close below first checks IsOpened.
						new File(indexPath).delete();
						doc.Save();
						copyPdf(doc, folderPath + issue.getPdfFileName(), password);

					}
				}
			}

			if (doc.IsOpened()) {
				doc.Close();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Compares canonical paths, so "..", "." and links are resolved first. A trailing separator is
	 * required on the base, so "/a/bc" is not accepted as inside "/a/b". Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String folder, String fullPath) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unzips into the issue folder, then deletes the archive.
	 */
	private void handleZippedFile(String path, String pdfFileName) {
		Common.unzip(path, pdfFileName, true);
		new File(path + pdfFileName).delete();

	}

	/**
	 * The password is derived from the key, the device id and the package name. A .pdf file is
	 * opened directly; a .dr file is converted by encryptDocument and the new file is opened. Any
	 * other extension leaves the document closed. The password is returned even when opening
	 * failed.
	 */
	private String openDocument(Context context, Document doc, String documentPath, String encKey) {
		String password = Common.getPdfPassword(encKey + Common.getDeviceId(context), context.getPackageName());
		try {
			if (documentPath.endsWith(".pdf")) {
				doc.Open(documentPath, password);
			} else if (documentPath.endsWith(".dr")) {
				documentPath = encryptDocument(context, doc, documentPath, encKey);
				doc.Open(documentPath, Common.getPdfPassword(encKey + Common.getDeviceId(context), context.getPackageName()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return password;

	}

	/**
	 * Loads the decrypted bytes into memory, where 0 from OpenMem means success. It writes an
	 * encrypted copy without the .dr suffix and deletes the .dr file only when that write
	 * succeeded. It also renames the current issue in DataHolder and the database. Returns the new
	 * path, or null on failure.
	 */
	private String encryptDocument(Context context, Document doc, String documentPath, String encKey) {
		try {
			int result = doc.OpenMem(getInstance().decryptFile2array(documentPath), "");
			if (result == 0) {

				String password = Common.getPdfPassword(encKey + Common.getDeviceId(context), context.getPackageName());
				String pdfName = documentPath.replace(".dr", "");

				byte[] id = new byte[32];
				// The 32-byte id is the two 16-byte file ids, in order, so the new file keeps the
				// original identifiers.
				System.arraycopy(doc.GetID(0), 0, id, 0, 16);
				System.arraycopy(doc.GetID(1), 0, id, 16, 16);

				boolean newDoc = doc.EncryptAs(pdfName, password, password, doc.GetPermission(), 4, id);
				if (newDoc) {
					new File(documentPath).delete();
				}

				if (DataHolder.mIssueToView != null) {
					DataHolder.mIssueToView.setPdfFileName(DataHolder.mIssueToView.getPdfFileName().replace(".dr", ""));
					updateIssueFileName(context, DataHolder.mIssueToView.getId(), DataHolder.mIssueToView.getPdfFileName());
				}

				return documentPath.replace(".dr", "");

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	private void handleRichMediaAnnot(Page page, String folderPath) {
		page.ObjsStart();
		for (int j = 0; j < page.GetAnnotCount(); j++) {

			// 26 is the rich media annotation type
			if (page.GetAnnot(j).GetType() == 26) {
				Page.Annotation annot = page.GetAnnot(j);
				String movie = annot.GetMovie();
				if (StringUtils.isNotEmpty(movie)) {
					String videoName = Common.getRichMediaName(movie);
					if (isInsideFolder(folderPath, folderPath + videoName) && Common.getMimeType(videoName).toLowerCase().startsWith("video")) {
						if (annot.GetMovieData(folderPath + videoName)) {
							if (page.AddAnnotURI(annot.GetRect(), "video://" + videoName)) {
								annot.RemoveFromPage();
							}
						}

					}
				}
			}
		}

	}

	/**
	 * Imports every page into a sibling "<name>_copy.pdf", closes and deletes the original, and
	 * writes the result back under the original path. The result is encrypted with the same
	 * password, permissions and id if the original was encrypted; otherwise it is saved plainly.
	 * The copy is then deleted. If Create does not return 0, nothing changes and doc stays open.
	 */
	private void copyPdf(Document doc, String pdfPath, String password) {

		Document newDoc = new Document();

		if (newDoc.Create(pdfPath.replace(".pdf", "_copy.pdf")) == 0) {
			newDoc.SetCache(pdfPath.replace(".pdf", ".dat"));
			Document.ImportContext ic = newDoc.ImportStart(doc);
			int countPage = doc.GetPageCount();
			for (int i = 0; i < countPage; i++) {
				newDoc.ImportPage(ic, i, i);
			}
			ic.Destroy();
			newDoc.Save();

			// Encryption state, id and permissions are read before doc.Close, since they cannot be
			// read from the closed document.
			boolean encrypted = doc.IsEncrypted();
			byte[] id = new byte[32];
			System.arraycopy(doc.GetID(0), 0, id, 0, 16);
			System.arraycopy(doc.GetID(1), 0, id, 16, 16);
			int perm = doc.GetPermission();

			doc.Close();

			new File(pdfPath).delete();

			if (encrypted) {
				newDoc.EncryptAs(pdfPath, password, password, perm, 4, id);
			} else {
				newDoc.SaveAs(pdfPath, false);
			}
			newDoc.Close();
			new File(pdfPath.replace(".pdf", "_copy.pdf")).delete();

		}

	}

	/**
	 * Reads commands_webApp.txt from the issue folder, joining lines without separators before
	 * parsing the JSON. A non-empty baseUrl updates DataHolder.mCommandBaseUrl. The commands array
	 * replaces DataHolder.mCommandUrls, and with a repeated commandName the later URL wins. A
	 * missing commands key throws after the base URL is already set.
	 */
	public void saveUrlAndCommands(Context context, Issue issue) {
		String commandsPath = getAppPdfFolderPath(context, issue.getPdfFileName()) + "commands_webApp.txt";
		File commandFile = new File(commandsPath);
		if (commandFile.exists()) {
			try {
				BufferedReader fileReader = new BufferedReader(new FileReader(commandFile));
				String fileLine;
				String totalLine = "";
				while ((fileLine = fileReader.readLine()) != null) {
					totalLine += fileLine;
				}
				fileReader.close();
				if (StringUtils.isNotEmpty(totalLine)) {

					JSONObject jsonObject = new JSONObject(totalLine);

					Log.d("My App", jsonObject.toString());

					String url = jsonObject.optString("baseUrl");
					if (url.length() > 0) {
						DataHolder.mCommandBaseUrl = url;
					}

					JSONArray commandsArray = jsonObject.getJSONArray("commands");
					HashMap<String, String> urlMap = new HashMap<>();
					for (int i = 0; i < commandsArray.length(); i++) {
						JSONObject element = (JSONObject) commandsArray.get(i);
						urlMap.put(element.optString("commandName"), element.optString("commandUrl"));
					}

					DataHolder.mCommandUrls = urlMap;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Before KitKat only a notice dialog is shown. A null URL does nothing.
	 */
	public void openWebView(Context context, String urlToOpen) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			new MobileReplicaDialog(context, context.getString(R.string.web_app_not_supported)).show();
		} else {
			if (urlToOpen != null) {
				Intent webIntent = new Intent(context, WebViewActivity.class);
				webIntent.putExtra("urlToOpen", urlToOpen);
				context.startActivity(webIntent);
			}
		}
	}

	/**
	 * Reads the whole file into memory in 2,048,000-byte chunks, growing the array by copying on
	 * each chunk. It then lowers selected bytes in place. If reading throws, the bytes read so far
	 * are returned without that adjustment, and a file that cannot be opened gives an empty array,
	 * not null.
	 */
	public byte[] decryptFile2array(String path) {
		byte[] data = new byte[0];
		int bufferSize = 2048000;
		int count;

		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			byte[] chunk = new byte[bufferSize];
			while ((count = in.read(chunk, 0, bufferSize)) != -1) {
				byte[] tmp = new byte[data.length + count];
				System.arraycopy(data, 0, tmp, 0, data.length);
				System.arraycopy(chunk, 0, tmp, data.length, count);
				data = tmp;
			}
			// Undo the byte shifting applied to the protected file
			int idx = 20009, delta = 667, round = 0;
			// Each step lowers the current byte by 2 more than the step before and widens the gap
			// to the next position by one. The first three positions are 20009, 20677 and 21346,
			// lowered by 33, 35 and 37. The byte compound assignment wraps around instead of
			// overflowing.
			while (idx < data.length) {
				data[idx] -= round * 2 + 33;
				round++;
				idx += delta + round;
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e2) {
					e2.getMessage();
				}
		}
		return data;

	}

}
