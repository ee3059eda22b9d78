/*
 * Process-wide mutable statics that screens and tasks read and write directly, with no accessors
 * except for the refresh flag and the PDF outline. Fields start at Java defaults (null, 0, false)
 * unless they are initialized here. Only indexData is volatile, so only its cross-thread
 * visibility is guaranteed by this class.
 */
package it.gear.mobilereplica.utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.Product;

/**
 * State shared between the screens and tasks of the app, for the life of the process.
 */
public final class DataHolder {

	/**
	 * The private constructor keeps the class a namespace for static fields only.
	 */
	private DataHolder() {
	}

	// current user ("" = anonymous) and the login state
	public static String mUser;
	public static String mPassword;
	public static String mOldUser;
	public static String mAppId;
	public static int mUserVerified;
	public static boolean sWrongPasswordMode;
	public static int mRegistrationAdvance;

	// newsstand (edicola)
	public static boolean mShouldReloadEdicola;
	public static boolean mStartPurchaseProcedures;
	public static boolean mShowGoogleError;
	public static Vector<Product> mEdicolaProducts;
	public static List<String> mServerProductIds;
	public static List<String> mServerProdIdsDur;
	public static Product mProductToPurchase;
	public static Issue[] issues;
	public static Vector<Vector<Product>> categorizedProducts;
	/**
	 * The sort order starts at MRConstants.ORDER_BY_DATE rather than 0.
	 */
	public static int currentOrder = MRConstants.ORDER_BY_DATE;
	public static int firstVisibleItem;
	public static int visibleItemCount;
	/**
	 * The languages map is created eagerly, so callers can put into it without a null check; the
	 * other collections stay null until some screen or task assigns them.
	 */
	public static Map<String, String> mLanguagesMap = new HashMap<>();

	// library (scaffale)
	public static boolean goToScaffale;
	public static Issue[] mLibraryIssues;
	public static Vector<Vector<Issue>> categorizedIssues;
	public static PageAttachments[] mBookmarksNotes;
	public static List<String> mUpdatedIssues;

	// reader
	public static Issue mIssueToView;
	public static Bitmap mMediaBitmap;
	public static String mCommandBaseUrl;
	public static HashMap<String, String> mCommandUrls;

	/**
	 * This starts true, so the refresh dialog is on until setShowDialogRefresh(false) is called.
	 */
	private static boolean showDialogRefresh = true;
	/**
	 * It is volatile so an outline written on the worker thread is seen by the reading thread
	 * without locking; it stays null until the index task sets it.
	 */
	private static volatile PDFIndex indexData;

	public static boolean isShowDialogRefresh() { return showDialogRefresh; }
	public static void setShowDialogRefresh(boolean show) { showDialogRefresh = show; }

	/** Outline of the open PDF; set by the index task on a worker thread. */
	public static PDFIndex getIndexData() { return indexData; }
	public static void setIndexData(PDFIndex index) { indexData = index; }
}
