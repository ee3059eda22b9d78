/*
 * Runs a two-level newsstand grid: level one lists DataHolder.mEdicolaProducts, and opening a
 * product with several issues loads those issues into a second level drawn through the superclass
 * setters, with edicolaActive telling each method which level is shown. Level one keeps parallel
 * vectors indexed as [category][position] (categorizedProducts, types, imageUrls, hash,
 * categorizedCoverPending, categorizedIssuesCovers); updateDataToShow builds them, and the cover
 * loaders and ImageAdapter read and update them. Covers load lazily through
 * EdicolaDetailsImageLoaderTask runs that report to handleImageDownloaded. A download passes
 * through RetrieveIssueDetailsTask, onIssueInfoLoaded, a token check, DownloadPdfTask and
 * onDownloadFinishedSuccessfully, and is tracked in downloadProgressInfo or
 * mLvl2DownloadProgressInfo while the screen is kept on.
 */
package it.gear.mobilereplica.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.TokenController;
import it.gear.mobilereplica.inappmanager.PurchaseManager;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.BackgroundTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.tasks.EdicolaDetailsImageLoaderTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.tasks.PdfOptimizationTask;
import it.gear.mobilereplica.tasks.RetrieveIssueDetailsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.widgets.TextProgressBar;
import it.gear.wki.edicolapro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class EdicolaFragment extends EdicolaMasterGridFragment implements Callbacks.EdicolaListener
{
    /**
     * Product code of the item last picked for download or purchase. startDownloadProcess and the
     * purchase button write it, and startPurchaseProcedure looks the product up by it.
     */
    private String mPurchaseProdCode;
    /**
     * Level-one product list as taken from DataHolder.mEdicolaProducts. Null means nothing is
     * loaded, and updateScreenData and renewSession treat that as a reason to reload.
     */
    private Vector<Product> products;
    /**
     * Static, so the level-two title outlives a single fragment instance. updateScreenTitle
     * overwrites it only when the issues array is non-empty.
     */
    private static String title;
    /**
     * One flag per level-two issue, true while that issue is not on the device. It is passed to
     * setShowDownloadIcon and updated by index when an issue is downloaded or found missing.
     */
    private Vector<Boolean> notDownloaded;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EdicolaFragment.ImageAdapter mGridAdapter;
    private GridView mEdicolaGrid;
    /**
     * Level-one transfers in progress, matched by product code. updateDataToShow only creates it
     * when it is null, so running downloads keep their progress bars across a reload.
     */
    private Vector<DownloadProgressInfo> downloadProgressInfo;
    /**
     * Self reference for use inside anonymous classes, where this would mean the inner object.
     */
    private EdicolaFragment edicola = this;
    private TextView warning;
    /**
     * Cover loader tasks started by this fragment. It is null between a reset and the next
     * restoreCoversDownload, which is why every addition checks for null first.
     */
    private Vector<EdicolaDetailsImageLoaderTask> runningImageLoaderTasks;
    /**
     * For each category and position, true while the cover still has to arrive and its spinner
     * should show.
     */
    private Vector<Vector<Boolean>> categorizedCoverPending;
    /**
     * Decoded covers per category and position, null until loaded. getView reads them directly.
     */
    private Vector<Vector<Bitmap>> categorizedIssuesCovers;
    /**
     * Last-issue hash per category and position, handed to the cover loader tasks together with
     * imageUrls and types.
     */
    private Vector<Vector<String>> hash;
    private Vector<Vector<String>> imageUrls;		// links to issues covers
    private Vector<Vector<String>> types;           // doc type + product code
    /**
     * Currently a single category at index 0 holding the products vector itself, as built in
     * updateDataToShow.
     */
    private Vector<Vector<Product>> categorizedProducts;
    /**
     * Level-two covers, each issue counted once through downloadedCoversIndexes.
     */
    private int downloadedCovers = 0;
    /**
     * Level-one covers available. It counts cached covers found by updateDataToShow plus covers
     * loaded later; reaching products.size() stops the refresh spinner and releases the
     * orientation lock.
     */
    private int downloadedCoversLvl1 = 0;
    /**
     * Base cover count for a loader run: half of it on scroll and one and a half times it at
     * start, which gives 4 and 12 for the value 8.
     */
    private int grid1VisibleThreshold = 8;
    /**
     * Items before the first visible one that a scroll-triggered load also covers. With 2, an idle
     * stop at item 7 loads from item 5.
     */
    private int coverToLoadBefore = 2;
    private double diagonalInch;
    /**
     * Time of the last showPdf call, used to drop repeated download-triggered opens within 6000
     * ms.
     */
    private long lastPDFShownTime = 0;
    /**
     * Set while a level-one reload runs so renewSession is not entered twice. onEdicolaLoaded and
     * showErrorInEdicola clear it.
     */
    private boolean isLoading = false;
    /**
     * When true, ImageAdapter starts or clears spinner animations. updateScreenData raises it on
     * level one, and opening level two lowers it.
     */
    private boolean activateSpinner;
    private boolean isTablet = true;
    /**
     * True while level one is shown. Most callbacks branch on it.
     */
    public boolean edicolaActive = true;
    /**
     * Starts true and is lowered by updateDataToShow when any product lacks a cached cover.
     * handleImageDownloaded raises it again once every cover is counted.
     */
    private boolean allCoversDownloaded = true;
    /**
     * Indexes already counted as loaded, so a cover delivered twice does not raise the counters
     * twice.
     */
    private Vector<Integer> downloadedCoversIndexes = new Vector<>();

    /**
     * True while any level-one or level-two transfer is still listed. It blocks refresh and level
     * changes, and removeDownloadTask uses it to decide when the keep-screen-on flag can be
     * cleared.
     */
    public boolean checkDownloadInProgress()
    {
        return ((downloadProgressInfo != null && downloadProgressInfo.size() > 0) ||
            (mLvl2DownloadProgressInfo != null && mLvl2DownloadProgressInfo.size() > 0));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // calculate screen diagonal in inches
        DisplayMetrics dm = getResources().getDisplayMetrics();
        isTablet = Common.isTablet(getContext(), dm);
        // Diagonal in inches from pixel size and dpi. For 1080x1920 at 480 dpi: sqrt(4852800) is
        // about 2203 px, divided by 480 gives about 4.59, which is above the 4.5 message-holder
        // limit and below the 6.5 phone limit used on level two.
        diagonalInch = Math.sqrt(dm.widthPixels*dm.widthPixels+dm.heightPixels*dm.heightPixels)/dm.densityDpi;

        // Rebuilds the data of whichever level was shown when the fragment attaches again.
        if(edicolaActive)
            updateDataToShow();
        else
            updateDetailDataToShow();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(edicolaActive)
        {
            initEdicolaLayout(inflater);
            // Ribbon bitmap that getView paints over the covers of products typed "demo".
            mBadgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_demo);

            // The swipe layout wraps the level-one grid; level two uses the superclass view
            // instead.
            return mSwipeRefreshLayout;
        }
        else
        {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // May start a reload through renewSession and refreshes the title and download indications
        // before the view's parent is captured below.
        updateScreenData();

        try
        {
            // Keeps the container FrameLayout so later rebuilds can empty it and add the swipe
            // layout back. A failure here only leaves the previous value in place.
            if((fragmentLayout == null || !edicolaActive) && getView() != null && getView().getParent() != null)
                fragmentLayout = (FrameLayout) getView().getParent();
        }
        catch(Exception e)
        {
            e.getMessage();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A purchase requested elsewhere through DataHolder runs once, and the flag is then
        // cleared so a later resume does not repeat it.
        if(DataHolder.mStartPurchaseProcedures)
        {
            startPurchaseProcedure();
            DataHolder.mStartPurchaseProcedures = false;
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Stops the cover loaders and drops the keep-screen-on flag that downloads set. An
            // exception here is printed, and the super call still runs.
            cancelImageLoadingTasks();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if(fragmentLayout != null)
        {
            // Dropping the swipe layout makes initEdicolaLayout inflate a new one next time,
            // because it reuses any existing instance.
            mSwipeRefreshLayout = null;
            fragmentLayout.removeAllViews();
            fragmentLayout = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(edicolaActive)
        {
            // handle refresh spinner
            if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);

            // empty layout
            if(fragmentLayout != null)
                fragmentLayout.removeAllViews();

            // The grid is rebuilt with a new adapter so it takes the new configuration's column
            // width and padding. fragmentLayout must already be set for the addView below.
            initEdicolaLayout(getActivity().getLayoutInflater());
            fragmentLayout.addView(mSwipeRefreshLayout);
        }
        else
        {
            // empty layout
            if(fragmentLayout != null)
                fragmentLayout.removeAllViews();
            // On level two the superclass rebuilds from its reset state.
            resetFragmentVariables();
        }

        // arrange message holder depending on screen size and orientation
        LinearLayout holder = getActivity().findViewById(R.id.message_holder);
        // Small phones in portrait stack the message and retry button vertically. The 4.5 inch cut
        // is the same one used in showErrorInEdicola.
        if(diagonalInch < 4.5 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            holder.setOrientation(LinearLayout.VERTICAL);
        else
            holder.setOrientation(LinearLayout.HORIZONTAL);

        updateScreenTitle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 11111 is the request code that startPurchaseProcedure and checkPendingPurchase use for
        // the purchase activity.
        if(requestCode == 11111 && resultCode == Activity.RESULT_OK)
        {
            try
            {
                // The purchase screen asks for a level-one reload through the REFRESH extra. The
                // return keeps this result from reaching the superclass.
                if(data != null && data.getBooleanExtra("REFRESH", false))
                    onRefreshEdicola(false);

                return;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // show products stored in DataHolder
    public void updateDataToShow()
    {
        // An empty list shows the warning and releases the orientation lock. Otherwise the
        // background task below rebuilds the cover vectors and then refreshes the grid.
        try
        {
            if(getActivity() == null)
                return;

            // Loaders from the previous list would otherwise write into vectors that are about to
            // be replaced.
            cancelImageLoadingTasks();

            products = DataHolder.mEdicolaProducts;

            // no products were returned
            if(products == null || products.size() < 1)
            {
                // Clears any level-two images so nothing stale stays under the warning.
                setImagesToShow(null);

                // show warning
                String noEdicola = DataHolder.mShowGoogleError? getString(R.string.edicola_empty_google_warning) : getString(R.string.edicola_empty_warning);
                // showErrorInEdicola also hides the swipe layout; the visibility check below
                // brings it back once products exist.
                showErrorInEdicola(noEdicola);

                // handle refresh spinner
                if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
                // Releases the sensor lock that onRefreshEdicola set.
                if(getResources().getBoolean(R.bool.portrait_only))
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                return;
            }
            else
            {
                if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.getVisibility() == View.GONE)
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            }

            // Hides the empty-list message and retry button left over from an earlier error.
            warning = getActivity().findViewById(R.id.empty_message);
            if(warning != null)
            {
                warning.setVisibility(View.GONE);
                View button = getActivity().findViewById(R.id.retry_button);
                button.setVisibility(View.GONE);
            }

            edicolaActive = true;

            // Level one holds a single category, the whole product list, so every [category] index
            // filled below is 0.
            categorizedProducts = new Vector<>();
            categorizedProducts.add(products);

            // onPreExecute shows a blocking dialog and puts the grid in place, call fills the
            // per-category vectors, and onPostExecute starts cover loading and refreshes the
            // screen.
            new BackgroundManager().execute(new BackgroundTask<Void, Void>()
            {
                ProgressDialog mProgressDialog;

                @Override
                public void onPreExecute()
                {
                    try
                    {
                        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_wait_message), true, false);

                        // A container left empty, or holding a bare GridView or LinearLayout as
                        // its first child, is cleared and gets a freshly built swipe layout.
                        if(fragmentLayout != null &&
                            ((fragmentLayout.getChildCount() > 0 && (fragmentLayout.getChildAt(0) instanceof GridView || fragmentLayout.getChildAt(0) instanceof LinearLayout)) ||
                                fragmentLayout.getChildCount() == 0))
                        {
                            fragmentLayout.removeAllViews();
                            initEdicolaLayout(getActivity().getLayoutInflater());
                            fragmentLayout.addView(mSwipeRefreshLayout);
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.getMessage();
                    }
                }

                @Override
                public Void call()
                {
                    try
                    {
                        // Level-one cover size; updateDetailDataToShow switches these fields to
                        // the level-two sizes.
                        mCoverWidth = getResources().getDimensionPixelSize(R.dimen.cover_width);
                        mCoverHeight = getResources().getDimensionPixelSize(R.dimen.cover_height);

                        // Counters, loader list and index set are reset before the vectors are
                        // rebuilt, so entries from the old list are not counted against the new
                        // one.
                        downloadedCovers = 0;
                        handleLoadTask = false;
                        downloadedCoversLvl1 = 0;
                        runningImageLoaderTasks = null;

                        imageUrls = new Vector<>();
                        types = new Vector<>();
                        hash = new Vector<>();
                        downloadedCoversIndexes = new Vector<>();
                        categorizedCoverPending = new Vector<>();
                        categorizedIssuesCovers = new Vector<>();
                        // Kept when non-null so transfers running across a reload keep their
                        // entries.
                        if(downloadProgressInfo == null)
                            downloadProgressInfo = new Vector<>();

                        // collect cover urls, hashes and cached covers for each category
                        for(int j = 0; categorizedProducts != null && j < categorizedProducts.size(); j++)
                        {
                            Vector<String> category = new Vector<>();
                            Vector<String> urls = new Vector<>();
                            Vector<String> hashes = new Vector<>();
                            Vector<Boolean> coverPending = new Vector<>();
                            Vector<Bitmap> covers = new Vector<>();

                            Vector<Product> products = categorizedProducts.get(j);
                            for(int i = 0; i < products.size(); i++)
                            {
                                category.add(categorizedProducts.get(j).get(i).getType() + "\u00a7" + categorizedProducts.get(j).get(i).getProductCode());
                                hashes.add(categorizedProducts.get(j).get(i).getLastIssueHash());

                                byte[] coverByteArray = categorizedProducts.get(j).get(i).getCover();
                                // A cached cover skips the download. Otherwise a url is built and
                                // a null placeholder keeps covers aligned with products.
                                if(coverByteArray == null)
                                {
                                    allCoversDownloaded = false;
                                    // Full cover address: the user's domain redirect, then the
                                    // product's image path, then the cover command string.
                                    urls.add(MobileReplicaController.getNewInstance().getUserDomainRedirect(getContext()) + categorizedProducts.get(j).get(i).getImageUrl() + getString(R.string.cover_command));
                                    covers.add(null);
                                    // In categorizedCoverPending, true means the cover is still to
                                    // be loaded, which shows the spinner. It does not mean the
                                    // cover is downloaded.
                                    coverPending.add(true);
                                }
                                else
                                {
                                    Bitmap cover = BitmapFactory.decodeByteArray(coverByteArray, 0, coverByteArray.length);
                                    // "NoLoad" marks an entry whose cover is already present,
                                    // instead of a download address.
                                    urls.add("NoLoad");
                                    // Cached covers count as loaded, so a list whose covers are
                                    // all cached reaches products.size() without any download.
                                    downloadedCoversLvl1++;
                                    covers.add(cover);
                                    coverPending.add(false);
                                }
                            }

                            // All five vectors get one entry per category, which keeps
                            // [category][position] lookups aligned.
                            types.add(category);
                            imageUrls.add(urls);
                            hash.add(hashes);
                            categorizedCoverPending.add(coverPending);
                            categorizedIssuesCovers.add(covers);
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.getMessage();
                    }

                    return null;
                }

                @Override
                public void onPostExecute(Void result)
                {
                    try
                    {
                        // launch image loading tasks
                        if(!allCoversDownloaded)
                            restoreCoversDownload();

                        // Runs after the vectors exist, so updateScreenTitle sees the new
                        // categorizedProducts.
                        updateScreenData();
                        if(mGridAdapter != null)
                            mGridAdapter.notifyDataSetChanged();

                        mProgressDialog.dismiss();
                        if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
                            mSwipeRefreshLayout.setRefreshing(false);

                        // Half a second later the orientation lock is released, unless the
                        // activity's case view is showing.
                        new Handler().postDelayed(() -> {
                            if(getActivity() != null && !((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
                            {
                                if(getResources().getBoolean(R.bool.portrait_only))
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                else
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                        }, 500);

                        // An interrupted purchase leaves CHECK_PENDING_PURCHASE set, and
                        // checkPendingPurchase then offers to resume it.
                        boolean checkPendingPurchase = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("CHECK_PENDING_PURCHASE", false);
                        if(checkPendingPurchase)
                            checkPendingPurchase();
                    }
                    catch(Exception ex)
                    {
                        ex.getMessage();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // show issues of the selected product
    public void updateDetailDataToShow()
    {
        // Builds level two from DataHolder.issues and falls back to level one when there are none.
        // The titles, file names, bitmaps, cover urls, hashes and download flags built here are
        // parallel by issue index and go to the superclass setters.
        try
        {
            // Level-one loaders are cancelled so they stop reporting to a list that is no longer
            // shown.
            cancelEdicola1ImageLoadingTasks();
            // DataHolder.issues is taken once and cleared at the end, so a later call without new
            // DataHolder.issues reuses the issues already in the field.
            if(DataHolder.issues != null)
                issues = DataHolder.issues;

            if(issues == null || issues.length == 0)
            {
                // With no issues, the backed-up level-one list is restored and shown instead.
                MobileReplicaController controller = MobileReplicaController.getNewInstance();
                products = controller.getEdicolaProductsBackup();
                updateDataToShow();

                return;
            }

            edicolaActive = false;
            downloadedCovers = 0;
            // handleLoadTask and noMoreImagedownload are reset here so level-two cover loading
            // starts again.
            handleLoadTask = true; // start to load images flag
            noMoreImagedownload = false;
            downloadedCoversIndexes = new Vector<>();

            String[] hashes = new String[issues.length];
            String[] covers = new String[issues.length];
            Vector<String> items = new Vector<>();
            Vector<String> names = new Vector<>();
            Vector<Bitmap> image = new Vector<>();
            notDownloaded = new Vector<>();
            Vector<Boolean> showImageDownload = new Vector<>();
            mLvl2DownloadProgressInfo = new Vector<>();

            // Day, full month name and year in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault());
            mCoverWidth = getResources().getDimensionPixelSize(R.dimen.cover_width_lvl_2);
            mCoverHeight = getResources().getDimensionPixelSize(R.dimen.cover_height_lvl_2);

            for(int i = 0; i < issues.length; i++)
            {
                Bitmap bitmap = null;
                names.add(issues[i].getPdfFileName());

                // handle title - add issue number if present
                String numberAndTitle = getString(R.string.number) + " " + issues[i].getIssueNumber();
                // Issue 12 with suffix "Special" gives "<number label> 12 (Special)", followed by
                // a second line for the date.
                if(issues[i].getIssueTitleSuffix() != null && issues[i].getIssueTitleSuffix().length() > 0)
                    numberAndTitle += " (" + issues[i].getIssueTitleSuffix() + ")";

                // Dates whose year is past 2100 are shown as the issue year alone instead of a
                // formatted date.
                if(Common.getYearFromDate(issues[i].getIssueDate()) > 2100)
                    numberAndTitle += "\n" + issues[i].getIssueYear();
                else
                    numberAndTitle += "\n" + sdf.format(issues[i].getIssueDate());

                // Phones under 6.5 inches get titles without the leading spaces and a first batch
                // of 6 items.
                if (!isTablet && diagonalInch < 6.5)
                {
                    items.add(numberAndTitle);
                    gridVisibleThreshold = 6;
                }
                else
                    items.add("  " + numberAndTitle);

                // Cached covers are decoded now and marked "NoLoad". The others get a download url
                // built the same way as on level one.
                byte[] coverByteArray = issues[i].getCover();
                if(coverByteArray == null)
                    covers[i] = MobileReplicaController.getNewInstance().getUserDomainRedirect(getContext()) + issues[i].getImageUrl() + getString(R.string.cover_command);
                else
                {
                    bitmap = BitmapFactory.decodeByteArray(coverByteArray, 0, coverByteArray.length);
                    covers[i] = "NoLoad";
                }

                hashes[i] = issues[i].getLastIssueHash();
                image.add(bitmap);
                // True means the issue still has to be downloaded, so its download icon shows.
                notDownloaded.add(!issues[i].isAlreadyDownloaded());
                // True asks for a loading indicator on a cover that is still missing.
                showImageDownload.add(coverByteArray == null);
            }

            DataHolder.issues = null;
            // For example, 20 issues on a small phone give 6 items at first.
            setItemsCount(Math.min(issues.length, gridVisibleThreshold));
            setImagesTitles(items);
            setFileNames(names);
            setImagesToShow(image);
            setShowIcon(showImageDownload);
            setShowDownloadIcon(notDownloaded);
            setImageUrls(covers);
            setHash(hashes);
            // The first issue's category stands for the whole list. issues has at least one entry
            // by this point.
            setIssueCategory(issues[0].getCategory());
            startAnimatedSpinner();

            // refresh screen data
            updateScreenData();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadFinishedSuccessfully(int index, int downloadMode, String code)
    {
        try
        {
            // For whole-product downloads, every product with this code is marked downloaded, and
            // an analytics event records its product title and issue title.
            if(downloadMode == MRConstants.DOWNLOAD_BOOK)
            {
                for(int k = 0; categorizedProducts != null && k < categorizedProducts.size(); k++)
                {
                    Vector<Product> products = categorizedProducts.get(k);
                    for(int i = 0; i < products.size(); i++)
                    {
                        if(categorizedProducts.get(k).get(i).getProductCode().equals(code))
                        {
                            categorizedProducts.get(k).get(i).setDownloaded(true);
                            // Redraws level-one cells so the button text turns from download to
                            // read, play or start.
                            mGridAdapter.notifyDataSetChanged();

                            // index is the product's position here; the issue downloaded is the
                            // product's details, not an entry of the issue level's array.
                            Map<String, String> articleParams = new HashMap<>();
                            articleParams.put("Rivista", products.get(i).getProductDetails().getProdTitle() + " / " + products.get(i).getProductDetails().getIssueTitle());
                            FlurryAgent.logEvent(getString(R.string.flurry_download_event), articleParams);
                        }
                    }
                }
            }
            else
            {
                // handle issue level item
                notDownloaded.setElementAt(false, index);
                // Level-two completion is tracked by index into issues, so that index must still
                // point to the same issue.
                issues[index].setAlreadyDownloaded(true);
                setShowDownloadIcon(notDownloaded);

                Map<String, String> articleParams = new HashMap<>();
                articleParams.put("Rivista", issues[index].getProdTitle() + " / " + issues[index].getIssueTitle());
                FlurryAgent.logEvent(getString(R.string.flurry_download_event), articleParams);
            }

            // Removes the tracking entry and, when none are left, the keep-screen-on flag.
            removeDownloadTask(index, code);
            invalidateGridView();
        }
        catch(Exception ex)
        {
            ex.getMessage();
        }
    }

    /**
     * Synchronized because transfers report completion independently. Level-one entries are
     * removed by code and level-two entries by position, the first match of each.
     */
    @Override
    public synchronized void removeDownloadTask(int index, String code)
    {
        // handle first level items
        for(int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++)
        {
            if(downloadProgressInfo.get(i).getCode().equals(code))
            {
                downloadProgressInfo.remove(i);
                break;
            }
        }

        // handle issue level items
        for(int i = 0; mLvl2DownloadProgressInfo != null && i < mLvl2DownloadProgressInfo.size(); i++)
        {
            if(mLvl2DownloadProgressInfo.get(i).getPosition() == index)
            {
                mLvl2DownloadProgressInfo.remove(i);
                break;
            }
        }

        try
        {
            // The screen may turn off again only once both lists are empty.
            if(!checkDownloadInProgress())
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception e)
        {
            e.getMessage();
        }
    }

    // update title, warning visibility and download indications
    public void updateScreenTitle()
    {
        // Resets the download state of items whose files are gone, sets the level-two title, hides
        // the empty message when there is content, and updates the drawer indicator.
        if(getActivity() == null)
            return;

        warning = getActivity().findViewById(R.id.empty_message);

        if(edicolaActive)
        {
            // The warning is hidden only when level one has products, so an error message stays
            // visible.
            if(warning != null && products != null && products.size() > 0)
            {
                warning.setVisibility(View.GONE);
                View button = getActivity().findViewById(R.id.retry_button);
                button.setVisibility(View.GONE);
            }

            // update download indications
            for(int k = 0; categorizedProducts != null && k < categorizedProducts.size(); k++)
            {
                Vector<Product> products = categorizedProducts.get(k);

                for(int i = 0; i < products.size(); i++)
                {
                    // A product marked downloaded whose issue info is no longer stored is reset:
                    // the flag is cleared and the details dropped, so getView shows the download
                    // button again.
                    boolean shouldChange = categorizedProducts.get(k).get(i).isDownloaded() &&
                            PDFController.getInstance().getIssueInfo(getActivity(), categorizedProducts.get(k).get(i).getProductDetails().getId()) == null;

                    if(shouldChange)
                    {
                        categorizedProducts.get(k).get(i).setDownloaded(false);
                        categorizedProducts.get(k).get(i).setProductDetails(null);
                        mGridAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else
        {
            // Stored in the static title, so an empty issues array keeps the previous title.
            if(issues != null && issues.length != 0)
                title = issues[0].getProdTitle();

            getActivity().setTitle(title);

            // update download indications
            for(int i = 0; i < issues.length; i++)
            {
                // Same check on level two, using the stored cover as the sign that the issue is
                // still on the device.
                boolean shouldChange = issues[i].isAlreadyDownloaded() && PDFController.getInstance().getIssueCover(getActivity(), issues[i].getId()) == null;

                if(shouldChange)
                {
                    issues[i].setAlreadyDownloaded(false);
                    notDownloaded.setElementAt(true, i);
                    setShowDownloadIcon(notDownloaded);
                }
            }

            if(warning != null)
            {
                warning.setVisibility(View.GONE);
                View button = getActivity().findViewById(R.id.retry_button);
                button.setVisibility(View.GONE);
            }

            invalidateGridView();
        }

        ((MobileReplicaActivity) getActivity()).toggleDrawerIndicator();
    }

    /**
     * Maps an index inside a category to the position of the first product with the same code in
     * products, or -1 when none matches or a lookup throws. With the single category built in
     * updateDataToShow, index and position agree unless an earlier product repeats the code.
     */
    public int getProductPosition(int level, int index)
    {
        try
        {
            for(int i = 0; products != null && i < products.size(); i++)
            {
                if(products.get(i).getProductCode().equals(categorizedProducts.get(level).get(index).getProductCode()))
                    return i;
            }
        }
        catch(Exception e)
        {
            e.getMessage();
        }

        return -1;
    }

    /**
     * Keeps the maps whose value under key contains searchString, ignoring case. Maps without the
     * key or with a null value are skipped, and an empty searchString keeps every map that has a
     * value.
     */
    public Vector<HashMap<String, String>> filterSearch(Vector<HashMap<String, String>> products, String key, String searchString)
    {
        Vector<HashMap<String, String>> results = new Vector<>();

        for(HashMap<String, String> product : products)
        {
            if(product.containsKey(key) && product.get(key) != null && product.get(key).toLowerCase().contains(searchString.toLowerCase()))
                results.add(product);
        }

        return results;
    }

    /**
     * Stores a loaded cover and returns true once all covers of the current level are counted. A
     * cover whose url does not contain the item's image path is ignored, which drops results meant
     * for an older list.
     */
    @Override
    public boolean onImageLoadingComplete(int level, int index, Bitmap cover, String url)
    {
        // handle issue level items
        if(!edicolaActive && issues != null && issues.length > index && url.contains(issues[index].getImageUrl()))
        {
            // Kept as bytes on the issue so a later rebuild finds the cover cached.
            issues[index].setCover(Common.convertBitmapToByteArray(getActivity(), cover));

            if(!downloadedCoversIndexes.contains(index))
            {
                downloadedCoversIndexes.add(index);
                downloadedCovers++;
            }

            // handle end of loading cover process
            if(downloadedCovers >= issues.length && getActivity() != null)
            {
                // Level two stops reacting to scrolls once every issue has its cover.
                setGridLoadOnScrollListener(null);
                return true;
            }

            return false;
        }
        // handle first level items
        else if(edicolaActive)
        {
            // The cache and backup are keyed by position in products, while the vectors use
            // category and index.
            int position = getProductPosition(level, index);

            // check the loaded url still belongs to the product at that position
            if(products != null && position != -1 && url.contains(products.get(position).getImageUrl()))
            {
                products.get(position).setCover(Common.convertBitmapToByteArray(getActivity(), cover));
                categorizedIssuesCovers.get(level).setElementAt(cover, index);
                categorizedCoverPending.get(level).setElementAt(false, index);

                // The backup now holds the cover bytes, so coming back from level two rebuilds
                // with this cover cached.
                MobileReplicaController.setEdicolaProductsBackup(products);

                if(!downloadedCoversIndexes.contains(position))
                {
                    downloadedCoversIndexes.add(position);
                    downloadedCoversLvl1++;
                }

                // handle end of loading cover process
                return downloadedCoversLvl1 >= products.size();
            }
        }

        // Also returned when the url check fails or neither level branch applies.
        return false;
    }

    /**
     * Reloads level one when nothing is loaded or a reload is flagged. It clears the data, copies
     * the stored credentials into DataHolder and queues LoadEdicolaLevel1Task, whose results come
     * back through onEdicolaLoaded or showErrorInEdicola.
     */
    public void renewSession()
    {
        // isLoading prevents a second load while one is running.
        if(getActivity() == null || isLoading)
            return;

        boolean online = SettingsController.isOnline(getActivity());
        // Offline with a list already present only warns; the checks below decide whether to
        // reload.
        if(!online && products != null)
            new MobileReplicaDialog(getActivity(), getString(R.string.connection_problem_message)).show();

        // check if it is necessary to load user data
        boolean shouldLoadNewData =
                ((products == null || products.size() == 0) && (issues == null || issues.length == 0)) ||
                DataHolder.mShouldReloadEdicola;

        // Nothing is reloaded while data exists and no reload is flagged.
        if(!shouldLoadNewData)
            return;

        // reset data before reloading
        products = null;
        categorizedProducts = null;
        issues = null;
        edicolaActive = true;
        // From here until onEdicolaLoaded or showErrorInEdicola, other calls return early.
        isLoading = true;

        MobileReplicaController controller = MobileReplicaController.getNewInstance();
        String[] creds = controller.getUserData(getActivity());

        // The offline path ends in showErrorInEdicola, which clears isLoading so the retry button
        // can call this method again.
        if(!SettingsController.isOnline(getActivity()))
        {
            showErrorInEdicola(getString(R.string.connectivity_error_message));
            return;
        }

        // Credentials that are both the literal string "null" mean no user, and are stored as
        // empty strings.
        if(creds[0].equals("null") && creds[1].equals("null"))
        {
            DataHolder.mUser = "";
            DataHolder.mPassword = "";
        }
        else
        {
            DataHolder.mUser = creds[0];
            DataHolder.mPassword = creds[1];
        }

        // load first level products
        new BackgroundManager().execute(new LoadEdicolaLevel1Task(requireContext(), this, false));
        // Cleared only after the load is queued, so the offline return above leaves the reload
        // flagged.
        DataHolder.mShouldReloadEdicola = false;
    }

    @Override
    public void onEdicolaLoaded()
    {
        // Rebuilds the grid from the freshly loaded products before the title and reload checks
        // run.
        updateDataToShow();
        updateScreenData();

        ((MobileReplicaActivity) getActivity()).handleSocial();
        ((MobileReplicaActivity) getActivity()).updateLoginStatus(StringUtils.isNotEmpty(DataHolder.mUser));
        // Reloads are allowed again from here.
        isLoading = false;
    }

    // show error message with retry button
    @Override
    public void showErrorInEdicola(String errorMessage)
    {
        // An error always returns to level one and ends any load. The grid is hidden so only the
        // message and retry button show.
        edicolaActive = true;
        isLoading = false;
        if(mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setVisibility(View.GONE);

        if(getActivity() == null)
            return;

        warning = getActivity().findViewById(R.id.empty_message);
        if(warning != null)
        {
            SpannableString content = new SpannableString(errorMessage);
            // The whole message, from 0 to its length, is made bold.
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, errorMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make message bold
            warning.setText(content);
            warning.setTextColor(Color.BLACK);
            warning.setVisibility(View.VISIBLE);
        }

        LinearLayout holder = getActivity().findViewById(R.id.message_holder);
        if(holder != null)
        {
            Button button = holder.findViewById(R.id.retry_button);
            // Same 4.5 inch portrait rule as in onConfigurationChanged.
            if(diagonalInch < 4.5 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                holder.setOrientation(LinearLayout.VERTICAL);
            else
                holder.setOrientation(LinearLayout.HORIZONTAL);

            button.setVisibility(View.VISIBLE);
            // Retry calls renewSession, which reloads only when no data is held or a reload is
            // flagged.
            button.setOnClickListener(v -> renewSession());
        }
    }

    /**
     * Receives issue details from RetrieveIssueDetailsTask. It then opens a preview that is
     * already present, asks before a large download without wifi, downloads the file, or, for an
     * issue with no positive file size, opens a web view and counts it as done.
     */
    @Override
    public void onIssueInfoLoaded(Issue issue, int index, boolean needsDownload, View view, int downloadMode)
    {
        try
        {
            // With nothing to download, only previews are opened here; other modes stop.
            if(!needsDownload && downloadMode != MRConstants.DOWNLOAD_BOOK)
            {
                if(downloadMode != MRConstants.DOWNLOAD_PREVIEW)
                    return;

                view.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
                showPdf(issue, true, 0, index, view);
                return;
            }

            // attach issue details to the matching first level product
            if(downloadMode == MRConstants.DOWNLOAD_BOOK)
            {
                // Level-one downloads attach the details to each product with the issue's code so
                // later clicks can open it. An issue without a file takes the product's cover.
                for(int k = 0; categorizedProducts != null && k < categorizedProducts.size(); k++)
                {
                    Vector<Product> products = categorizedProducts.get(k);
                    for(int i = 0; i < products.size(); i++)
                    {
                        if(products.get(i).getProductCode().equals(issue.getProdCode()))
                        {
                            products.get(i).setProductDetails(issue);
                            if(issue.getPdfSize() == 0)
                                issue.setCover(products.get(i).getCover());
                            break;
                        }
                    }
                }
            }

            // ask for confirmation before downloading more than 5 MB without wifi
            if(issue.getPdfSize() > 5242880 && !SettingsController.wifiConnection(getActivity()))
            {
                // The continue button runs the same downloadPdf call as the path below.
                View.OnClickListener okButton = v -> downloadPdf(view, issue, index, downloadMode);
                MobileReplicaDialog dialog = new MobileReplicaDialog(getActivity(), getString(R.string.download_pdf_confirm), getString(R.string.button_continue), okButton, getString(R.string.button_cancel), null);
                dialog.show();
                return;
            }

            // Any positive size means there is a file to fetch.
            if(issue.getPdfSize() > 0)
            {
                downloadPdf(view, issue, index, downloadMode);
                return;
            }

            // A size of zero or less opens the issue in a web view and counts it as downloaded at
            // once.
            view.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
            MobileReplicaController.getNewInstance().downloadWebView(getActivity(), issue);
            onDownloadFinishedSuccessfully(index, downloadMode, issue.getProdCode());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Locks the current orientation, flags a reload and runs renewSession. updateDataToShow or
     * handleImageDownloaded release the lock when the reload ends.
     */
    @Override
    public void onRefreshEdicola(boolean showRefreshing)
    {
        try
        {
            // lock orientation while reloading
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !getResources().getBoolean(R.bool.portrait_only))
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // Forces renewSession past its "data already present" check.
            DataHolder.mShouldReloadEdicola = true;
            if(showRefreshing)
            {
                DataHolder.setShowDialogRefresh(false);
                // Posted so the spinner starts once the layout can run it.
                mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
            }

            // With products cleared, renewSession sees nothing loaded.
            products = null;
            renewSession();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the current level by one of four order types and rebuilds it. Other values and an
     * empty product list are ignored, and ORDER_BY_ISSUES does nothing on level two.
     */
    public void orderScreenContent(int orderType)
    {
        MobileReplicaController controller = MobileReplicaController.getNewInstance();
        if(orderType != MRConstants.ORDER_BY_CATEGORY && orderType != MRConstants.ORDER_BY_DATE && orderType != MRConstants.ORDER_BY_TITLE && orderType != MRConstants.ORDER_BY_ISSUES)
            return;

        if(products == null || products.size() == 0)
            return;

        // The order is kept in DataHolder and stored under "OrderType" in "MyPref". When saving
        // the last order is disabled, ORDER_BY_DATE is stored instead.
        DataHolder.currentOrder = orderType;

        // store last order only if enabled
        if(getResources().getBoolean(R.bool.save_last_oder))
            getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("OrderType", DataHolder.currentOrder).commit();
        else
            getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("OrderType", MRConstants.ORDER_BY_DATE).commit();

        if(edicolaActive)
        {
            // The sorted list replaces both the field and DataHolder.mEdicolaProducts, which
            // updateDataToShow reads back.
            DataHolder.mEdicolaProducts = products = controller.orderProducts(getActivity(), products, orderType);
            updateDataToShow();
        }
        else if(orderType != MRConstants.ORDER_BY_ISSUES)
        {
            issues = controller.orderIssues(issues, orderType);
            DataHolder.issues = issues;
            // updateDetailDataToShow reads DataHolder.issues, which was set just above.
            updateDetailDataToShow();
        }
    }

    /**
     * Validates the access token before any transfer starts. A result of -1 ends the request here
     * without a message.
     */
    private void downloadPdf(View view, Issue issue, int index, int downloadMode)
    {
        new BackgroundManager().execute(new BackgroundTask<Void, Integer>() {
            @Override
            public Integer call() {

                return TokenController.validateAccessToken(requireContext(), true);
            }

            @Override
            public void onPostExecute(Integer ret)
            {
                if(ret == -1)
                    return;

                startDownload(view, issue, index, downloadMode);
            }
        });
    }

    /**
     * Starts a DownloadPdfTask and registers its progress entry. Level one is keyed by product
     * code; level two is keyed by index and proceeds only when the view still shows that index.
     */
    private void startDownload(View view, Issue issue, int index, int downloadMode)
    {
        // handle level 1 items
        if(downloadMode == MRConstants.DOWNLOAD_BOOK || downloadMode == MRConstants.DOWNLOAD_PREVIEW)
        {
            // The view's tag is the holder set in getView. Progress goes both to the holder stored
            // in the entry, which getView replaces when the cell is redrawn, and to the one
            // captured here.
            EdicolaViewHolder viewHolder = (EdicolaViewHolder) view.getTag();
            DownloadPdfTask pdfTask = new DownloadPdfTask(getActivity(), issue, index, edicola, new Callbacks.DownloadProgressListener()
            {
                @Override
                public void onProgressUpdate(int position, int downloadProgress, String code)
                {
                    // Updates are dropped while level two is shown, since no level-one cell is on
                    // screen then.
                    if(!edicolaActive)
                        return;

                    // handle level 1 items
                    for(int i = 0; i < downloadProgressInfo.size(); i++)
                    {
                        if(downloadProgressInfo.get(i).getCode().equals(code))
                        {
                            downloadProgressInfo.get(i).setLastProgress(downloadProgress);
                            downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setProgress(downloadProgress);
                            viewHolder.progressBar.setProgress(downloadProgress);
                            break;
                        }
                    }
                }

                @Override
                public void onProgressFinished(int position, String code)
                {
                    if(!edicolaActive)
                        return;

                    // handle level 1 items
                    for(int i = 0; i < downloadProgressInfo.size(); i++)
                    {
                        if(downloadProgressInfo.get(i).getCode().equals(code))
                        {
                            downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setVisibility(View.GONE);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }, downloadMode);

            new BackgroundManager().execute(pdfTask);

            // The entry is added right after the task is queued. The listeners above find it by
            // product code.
            DownloadProgressInfo progressInfo = new DownloadProgressInfo();
            progressInfo.setCode(issue.getProdCode());
            progressInfo.setEdicolaViewHolder(viewHolder);
            downloadProgressInfo.add(progressInfo);
        }
        else
        {
            Level2ViewHolder viewHolder = (Level2ViewHolder) view.getTag();
            // A recycled cell now showing another issue starts no download.
            if(viewHolder.position == index)
            {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setTag("");
                viewHolder.progressBar.setProgress(0);
                // Tablets get the larger spinner drawable, as in getView.
                if(isTablet)
                    viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin));
                else
                    viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin_small));
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
                viewHolder.spinner.startAnimation(rotation);

                // Level two downloads issues[index] rather than the issue passed in.
                DownloadPdfTask pdfTask = new DownloadPdfTask(getActivity(), issues[index], index, edicola, new Callbacks.DownloadProgressListener()
                {
                    @Override
                    public void onProgressUpdate(int position, int downloadProgress, String code)
                    {
                        // Level-two entries are matched by the position stored when the entry was
                        // added.
                        for(int i = 0; i < mLvl2DownloadProgressInfo.size(); i++)
                        {
                            if(mLvl2DownloadProgressInfo.get(i).getPosition() == position)
                            {
                                mLvl2DownloadProgressInfo.get(i).setLastProgress(downloadProgress);
                                mLvl2DownloadProgressInfo.get(i).getViewHolder().progressBar.setProgress(downloadProgress);
                                viewHolder.progressBar.setProgress(downloadProgress);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onProgressFinished(int position, String code)
                    {
                        for(int i = 0; i < mLvl2DownloadProgressInfo.size(); i++)
                        {
                            if(mLvl2DownloadProgressInfo.get(i).getPosition() == position)
                            {
                                mLvl2DownloadProgressInfo.get(i).getViewHolder().progressBar.setVisibility(View.GONE);
                                mLvl2DownloadProgressInfo.get(i).getViewHolder().spinner.clearAnimation();
                                viewHolder.progressBar.setVisibility(View.GONE);
                                viewHolder.spinner.clearAnimation();
                                break;
                            }
                        }
                    }
                }, downloadMode);

                new BackgroundManager().execute(pdfTask);

                DownloadProgressInfo progressInfo = new DownloadProgressInfo();
                progressInfo.setPosition(index);
                progressInfo.setViewHolder(viewHolder);
                // Registering the index lets handleItemClickAction refuse a second download of the
                // same issue.
                mLvl2DownloadProgressInfo.add(progressInfo);
            }
        }

        // make sure screen stays on-!
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Opens a stored issue. Page state 3 goes to openWebView; otherwise an existing file opens by
     * extension as video, viewer or goToYouTube, and a missing file or any other extension opens
     * nothing.
     */
    @Override
    public void showPdf(Issue issueInfo, boolean fromDownload, int level, int index, View view)
    {
        if(issueInfo.getPdfFileName() == null)
            return;

        // Download-triggered opens within 6000 ms of the previous call are dropped; one arriving
        // 4000 ms later is ignored. Clicks pass false and are never dropped.
        if(fromDownload && System.currentTimeMillis() - lastPDFShownTime < 6000)
            return;

        PDFController pdf = PDFController.getInstance();
        // The full path is the app folder for that file name followed by the name itself.
        String path = pdf.getAppPdfFolderPath(getActivity(), issueInfo.getPdfFileName()) + issueInfo.getPdfFileName();

        if(issueInfo.getDoublePageState() == 3)
            pdf.openWebView(getActivity(), issueInfo.getUri());
        else
        {
            File pdfFile = new File(path);
            if(pdfFile.exists())
            {
                switch (Common.getFileExtension(path))
                {
                    case "mp4" :
                        Common.goToVideoPlayer(getActivity(), path, issueInfo.getId());
                        break;
                    case "pdf" :
                    case "dr" :
                        // After a download the viewer opens at once. A click first runs
                        // PdfOptimizationTask with -1 sample pages and keeps the screen on for it.
                        if(fromDownload)
                            Common.goToPdfViewer(getActivity(), path, -1, issueInfo);
                        else
                        {
                            issueInfo.setSamplePages(-1);
                            PdfOptimizationTask optimizationTask = new PdfOptimizationTask(requireContext(), issueInfo, -1, path);
                            new BackgroundManager().execute(optimizationTask);
                            // make sure screen stays on-!
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        break;
                    case "you" :
                        Common.goToYouTube(getActivity(), path);
                        break;
                }
            }
        }

        // Set even when nothing was opened, so the 6000 ms window restarts anyway.
        lastPDFShownTime = System.currentTimeMillis();
    }

    // Handle click event on the grid's elements -launch 2nd level grid or the PdfViewerActivity for the issue selected in first level
    @Override
    protected void handleItemClickAction(int level, int index, View clickedView)
    {
        // Routes a grid click. Level one opens level two, shows the product or downloads it; level
        // two shows, reuses a stored file, asks for confirmation, or downloads the issue. Clicks
        // are ignored while the activity's case view is shown.
        try
        {
            if(((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
                return;

            if(edicolaActive)
            {
                if(categorizedProducts.get(level).get(index).getIssuesCount() > 1)
                {
                    // Switching level while transfers run is refused, because their progress bars
                    // belong to level-one cells.
                    if(checkDownloadInProgress())
                    {
                        new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning)).show();
                        return;
                    }

                    // Level-one spinner animations stop before the level-two load.
                    stopAnimatedSpinner();
                    activateSpinner = false;
                    // retrieve 2nd level products
                    new BackgroundManager().execute(new LoadEdicolaLevel2Task(getActivity(), categorizedProducts.get(level).get(index), edicola));
                    // The backup is what updateDetailDataToShow restores when the level-two load
                    // brings no issues.
                    MobileReplicaController.setEdicolaProductsBackup(products);
                    DataHolder.categorizedProducts = categorizedProducts;
                }
                else
                {
                    Issue productDetails = categorizedProducts.get(level).get(index).getProductDetails();
                    // The grandparent of the clicked button is the cell passed to showPdf.
                    if(productDetails != null && categorizedProducts.get(level).get(index).isDownloaded())
                        showPdf(productDetails, false, level, index, (View) clickedView.getParent().getParent());
                    else
                        startDownloadProcess(level, index, MRConstants.DOWNLOAD_BOOK, clickedView);
                }
            }
            else
            {
                if(issues[index].isAlreadyDownloaded())
                    showPdf(issues[index], false, 0, index, clickedView);
                else
                {
                    boolean online = SettingsController.isOnline(getActivity());
                    if(!online)
                    {
                        new MobileReplicaDialog(getActivity(), getString(R.string.connectivity_error_message)).show();
                        return;
                    }

                    // A cover marked as failed is cleared on the issue.
                    if(getImageUrls()[index].contains("NoLoad--Error"))
                        issues[index].setCover(null);

                    // check item is not currently being downloaded
                    for(int i = 0; mLvl2DownloadProgressInfo != null && i < mLvl2DownloadProgressInfo.size(); i++)
                        if(mLvl2DownloadProgressInfo.get(i).getPosition() == index)
                            return;

                    FragmentActivity currentActivity = getActivity();
                    // A file already on the device with the expected size is registered and opened
                    // without a download, and the issue is then shown as downloaded.
                    boolean fileExists = PDFController.getInstance().checkPreviewFile(currentActivity, issues[index].getPdfFileName(), issues[index].getPdfSize());
                    if(fileExists)
                    {
                        PDFController.getInstance().insertIssue(currentActivity, issues[index]);
                        showPdf(issues[index], false, 0, index, clickedView);
                        notDownloaded.setElementAt(false, index);
                        issues[index].setAlreadyDownloaded(true);
                        setShowDownloadIcon(notDownloaded);
                        invalidateGridView();

                        return;
                    }

                    int pdfSize = issues[index].getPdfSize();
                    // ask for confirmation before downloading more than 5 MB without wifi
                    if(pdfSize > 5242880 && !SettingsController.wifiConnection(currentActivity))
                    {
                        // Same confirmation as in onIssueInfoLoaded, with DOWNLOAD_LEVEL_2 as the
                        // mode.
                        View.OnClickListener okButton = v -> downloadPdf(clickedView, issues[index], index, MRConstants.DOWNLOAD_LEVEL_2);
                        MobileReplicaDialog dialog = new MobileReplicaDialog(currentActivity, getString(R.string.download_pdf_confirm), getString(R.string.button_continue), okButton, getString(R.string.button_cancel), null);
                        dialog.show();
                    }
                    else
                    {
                        if(pdfSize > 0)
                            downloadPdf(clickedView, issues[index], index, MRConstants.DOWNLOAD_LEVEL_2);
                        else
                        {
                            MobileReplicaController controller = MobileReplicaController.getNewInstance();
                            controller.downloadWebView(currentActivity, issues[index]);
                            // Zero-size issues open as web views and are marked done at once
                            // through the non-book branch of onDownloadFinishedSuccessfully.
                            onDownloadFinishedSuccessfully(index, 3, issues[index].getProdCode());
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void startDownloadProcess(int level, int index, int downloadMode, View clickedView)
    {
        // Finds the product and skips it if a transfer for its code is listed. Otherwise it queues
        // RetrieveIssueDetailsTask and shows an empty progress bar in the cell; onIssueInfoLoaded
        // takes over from there.
        try
        {
            // store product code for in-app purchase
            mPurchaseProdCode = categorizedProducts.get(level).get(index).getProductCode();

            // check item is not currently being downloaded
            for(int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++)
            {
                if(downloadProgressInfo.get(i).getCode().equals(mPurchaseProdCode))
                    return;
            }

            // The clicked button sits two levels inside the cell that holds download_progressBar.
            View view = (View) clickedView.getParent().getParent();
            Product product = categorizedProducts.get(level).get(index);

            RetrieveIssueDetailsTask theTask = new RetrieveIssueDetailsTask(getActivity(), product.getIssuesUrl(), index, this, view, downloadMode, product.getProductCode(), product.getProductTitle());
            new BackgroundManager().execute(theTask);

            ProgressBar progressBar = view.findViewById(R.id.download_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setTag("");
            progressBar.setProgress(0);
        }
        catch(Exception e)
        {
            e.getMessage();
        }
    }

    /**
     * Starts a reload when one is flagged or nothing is loaded, unless the library section is
     * current. It then sets the spinner mode and refreshes the title and download flags.
     */
    public void updateScreenData()
    {
        boolean reload = (DataHolder.mShouldReloadEdicola || products == null) && !((MobileReplicaActivity) getActivity()).isLibraryCurrentSection();
        if(reload)
            renewSession();

        // Level two, or level one without products, clears the superclass state through
        // resetFragmentVariables.
        if(edicolaActive && products != null)
            activateSpinner = true;
        else
            resetFragmentVariables();

        updateScreenTitle();
    }

    /**
     * Cancels and removes each loader; k-- after each removal keeps the index on the next element,
     * so the whole list is walked.
     */
    public void cancelEdicola1ImageLoadingTasks()
    {
        for(int k = 0; runningImageLoaderTasks != null && k < runningImageLoaderTasks.size(); k++)
        {
            EdicolaDetailsImageLoaderTask task = runningImageLoaderTasks.get(k);
            task.cancel();
            // cancel and drop every running cover loader
            runningImageLoaderTasks.remove(k);
            k--;
        }

        // Null marks that no loaders exist, which lets restoreCoversDownload start new ones.
        if(runningImageLoaderTasks != null)
            runningImageLoaderTasks = null;
    }

    /**
     * True only on level one with products and every cover counted.
     */
    public boolean canShowCaseView()
    {
        return edicolaActive && allCoversDownloaded && products != null && products.size() > 0;
    }

    /**
     * Returns the preview button of the first visible cell for an inactive in-app product,
     * otherwise its open button. Returns null without a grid or on any error.
     */
    public View getFirstItemButton()
    {
        try
        {
            if(mEdicolaGrid != null)
            {
                // getChildAt(0) is the cell for this position, because child views are numbered
                // from the first visible item.
                int firstPosition = mEdicolaGrid.getFirstVisiblePosition();
                // child views are indexed from the first visible one
                if(categorizedProducts.get(0).get(firstPosition).getType().equalsIgnoreCase("inapp") &&
                    !categorizedProducts.get(0).get(firstPosition).getStatus().equalsIgnoreCase("active"))
                    return mEdicolaGrid.getChildAt(0).findViewById(R.id.preview_button);

                return mEdicolaGrid.getChildAt(0).findViewById(R.id.button_open);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    //-------------------------------------------------------------------------------------------
    // *** IMAGE ADAPTER INNER CLASS ***
    //-------------------------------------------------------------------------------------------
    public class ImageAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        /**
         * Category index this adapter shows; initEdicolaLayout creates it with 0.
         */
        private int    positionInList;

        ImageAdapter(Context context, int position)
        {
            positionInList = position;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * As a side effect of the grid asking for its size, an empty category also shows the empty
         * warning, but only once the warning view has been found.
         */
        public int getCount()
        {
            try
            {
                if((categorizedProducts == null || categorizedProducts.get(positionInList).size() == 0) && warning != null)
                {
                    String noEdicola = DataHolder.mShowGoogleError? getString(R.string.edicola_empty_google_warning) : getString(R.string.edicola_empty_warning);
                    showErrorInEdicola(noEdicola);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return categorizedProducts == null? 0 : categorizedProducts.get(positionInList).size();
        }

        /**
         * Cells read categorizedProducts directly, so no item object or id is supplied.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Builds or reuses a cell. A new cell gets its views, click listeners and sizes once;
         * every call then binds the product's texts, cover, buttons, price, flag, spinner and any
         * running download progress for this position.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                EdicolaViewHolder viewHolder;
                if(convertView == null)
                {
                    // Integer resource that chooses the cell layout: 2 selects edicola_layout_2,
                    // and any other value selects image_edicola.
                    int layout = getResources().getInteger(R.integer.edicola_layout);
                    if (layout == 2)
                        convertView = inflater.inflate(R.layout.edicola_layout_2, null);
                    else//default layout
                        convertView = inflater.inflate(R.layout.image_edicola, null);

                    viewHolder = new EdicolaViewHolder();
                    viewHolder.background = convertView.findViewById(R.id.background);
                    viewHolder.price = convertView.findViewById(R.id.price);
                    viewHolder.cover = convertView.findViewById(R.id.cover);
                    viewHolder.country = convertView.findViewById(R.id.country);
                    viewHolder.description = convertView.findViewById(R.id.descr);
                    viewHolder.title = convertView.findViewById(R.id.image_title);
                    viewHolder.category = convertView.findViewById(R.id.category);
                    viewHolder.numYear = convertView.findViewById(R.id.number_year);
                    viewHolder.openButton = convertView.findViewById(R.id.button_open);
                    viewHolder.spinner = convertView.findViewById(R.id.spinner_icon);
                    viewHolder.previewButton = convertView.findViewById(R.id.preview_button);
                    viewHolder.purchaseButton = convertView.findViewById(R.id.purchase_button);
                    viewHolder.rettangolo = convertView.findViewById(R.id.details_holder);
                    viewHolder.progressBar = convertView.findViewById(R.id.download_progressBar);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.cover.getLayoutParams();
                    ViewGroup.LayoutParams progressParams = viewHolder.progressBar.getLayoutParams();
                    // The progress bar is six sevenths of the cover width; a 280 px cover gives
                    // 280 - 40 = 240 px.
                    progressParams.width = layoutParams.width - layoutParams.width/7;
                    viewHolder.progressBar.setLayoutParams(progressParams);

                    // wire click listeners
                    viewHolder.cover.setOnClickListener(v -> {
                        try
                        {
                            // Listeners read the position from the tag at click time, since
                            // getView retags recycled cells.
                            int pos = (int)v.getTag();
                            if(categorizedProducts != null && categorizedProducts.get(positionInList) != null && categorizedProducts.get(positionInList).get(pos) != null)
                            {
                                if(categorizedProducts.get(0).get(pos).getType().equalsIgnoreCase("inapp") &&
                                    !categorizedProducts.get(0).get(pos).getStatus().equalsIgnoreCase("active"))
                                    return;

                                handleItemClickAction(positionInList, pos, v);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    });

                    // The open button goes through the same routing as a cover click.
                    viewHolder.openButton.setOnClickListener(v -> handleItemClickAction(positionInList, (int)v.getTag(), v));
                    viewHolder.previewButton.setOnClickListener(v ->
                    {
                        // check main case screen is not shown yet
                        if(!((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
                            startDownloadProcess(positionInList, (int)v.getTag(), MRConstants.DOWNLOAD_PREVIEW, v);
                    });
                    viewHolder.purchaseButton.setOnClickListener(v -> {
                        try
                        {
                            // check main case screen is not shown yet
                            if(!((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
                            {
                                // The purchase acts on the product at the tagged position.
                                mPurchaseProdCode = categorizedProducts.get(positionInList).get((int)v.getTag()).getProductCode();
                                startPurchaseProcedure();
                            }
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    });

                    // adapt rettangolo height to match cover height
                    ViewGroup.LayoutParams relativeParams = viewHolder.rettangolo.getLayoutParams();
                    // The details block matches the cover height.
                    relativeParams.height = layoutParams.height;
                    viewHolder.rettangolo.setLayoutParams(relativeParams);

                    // adapt background height to match cover
                    ViewGroup.LayoutParams backgroundParams = viewHolder.background.getLayoutParams();
                    backgroundParams.height = layoutParams.height;
                    if(getResources().getBoolean(R.bool.handle_shadow))
                    {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        backgroundParams.width = relativeParams.width;
                        // With shadow handling, the background loses 7 dp of height (14 px at
                        // density 2) and takes the details block's width.
                        backgroundParams.height = (int)(layoutParams.height - 7 * dm.density);
                    }

                    viewHolder.background.setLayoutParams(backgroundParams);
                    convertView.setTag(viewHolder);
                }
                else
                    viewHolder = (EdicolaViewHolder) convertView.getTag();

                // position changed - reset loading bar - new product is there now
                if(viewHolder.position != position)
                    viewHolder.progressBar.setVisibility(View.GONE);

                // The holder keeps the bound position and code; the progress listeners and the
                // reset check above rely on them.
                viewHolder.position = position;
                viewHolder.code = categorizedProducts.get(positionInList).get(position).getProductCode();
                viewHolder.cover.setTag(position);
                viewHolder.openButton.setTag(position);
                viewHolder.previewButton.setTag(position);
                viewHolder.purchaseButton.setTag(position);

                // check number of issues to open correct activity
                if(categorizedProducts.get(positionInList).get(position).getIssuesCount() > 1)
                {
                    // Products with several issues open level two, so the button reads "open".
                    viewHolder.openButton.setText(R.string.open);
                    if(getResources().getBoolean(R.bool.special_handle_docs_2_levels))
                        viewHolder.openButton.setBackgroundColor(getResources().getColor(R.color.edicola_button_color));
                }
                else
                {
                    // set open button text depending on download state and document type
                    if(categorizedProducts.get(positionInList).get(position).isDownloaded())
                    {
                        // A downloaded product needs its details here; updateScreenTitle clears
                        // the flag together with the details.
                        String fileName = categorizedProducts.get(positionInList).get(position).getProductDetails().getPdfFileName();
                        int pdfState = categorizedProducts.get(positionInList).get(position).getProductDetails().getDoublePageState();

                        if (Common.getFileExtension(fileName).equalsIgnoreCase("pdf") ||
                                Common.getFileExtension(fileName).equalsIgnoreCase("dr"))
                        {
                            // pdf and dr files show "start" for page state 3 and "read" otherwise;
                            // other file types show "play".
                            if(pdfState == 3)
                                viewHolder.openButton.setText(R.string.start);
                            else
                                viewHolder.openButton.setText(R.string.read);
                        }
                        else
                            viewHolder.openButton.setText(R.string.play);

                        viewHolder.openButton.setBackgroundColor(getResources().getColor(R.color.edicola_button_color));
                    }
                    else if (categorizedProducts.get(positionInList).get(position).getOnlyShop() != null && categorizedProducts.get(positionInList).get(position).getOnlyShop() == 1)
                    {
                        // An only-shop value of 1 labels the button as a preview.
                        viewHolder.openButton.setText(R.string.preview_btn);
                        viewHolder.openButton.setBackgroundColor(getResources().getColor(R.color.edicola_button_color));
                    }
                    else
                    {
                        viewHolder.openButton.setText(R.string.download);
                        viewHolder.openButton.setBackgroundColor(getResources().getColor(R.color.edicola_button_color));
                    }
                }

                String prodTitle = categorizedProducts.get(positionInList).get(position).getProductTitle();
                if(prodTitle != null)
                    viewHolder.title.setText(prodTitle);

                if(categorizedIssuesCovers != null && categorizedIssuesCovers.size() > positionInList && categorizedIssuesCovers.get(positionInList) != null)
                {
                    // Demo products get the ribbon painted on the cover, with its text, size and
                    // offsets taken from resources.
                    if(categorizedProducts.get(positionInList).get(position).getType().equals("demo"))
                        viewHolder.cover.setImageBitmap(Common.addBitmapEffects(categorizedIssuesCovers.get(positionInList).get(position), mBadgeBitmap, getString(R.string.demo),
                            getResources().getDimensionPixelOffset(R.dimen.demo_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.demo_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.demo_ribbon_y)));
                    else
                        viewHolder.cover.setImageBitmap(categorizedIssuesCovers.get(positionInList).get(position));
                }

                // show issue title if requested
                String numberYear = getResources().getBoolean(R.bool.show_title_in_first_level) ? categorizedProducts.get(positionInList).get(position).getLastIssueTitle() :
                        getString(R.string.number) + " " + categorizedProducts.get(positionInList).get(position).getLastIssueNumber() + " - " + categorizedProducts.get(positionInList).get(position).getLastIssueYear();

                // Shows either the last issue title or its number and year, chosen by
                // show_title_in_first_level.
                viewHolder.numYear.setText(numberYear);
                viewHolder.numYear.setVisibility(View.VISIBLE);

                if(!getResources().getBoolean(R.bool.handle_order_by))
                {
                    // Without ordering support, the title becomes the issue number and the line
                    // below becomes the upper-cased category label plus the year.
                    viewHolder.title.setText(getString(R.string.number) + " " + categorizedProducts.get(positionInList).get(position).getLastIssueNumber());
                    viewHolder.numYear.setText(getString(R.string.order_by_category).toUpperCase(Locale.getDefault()) + " " + categorizedProducts.get(positionInList).get(position).getLastIssueYear());
                }
                else
                {
                    viewHolder.category.setVisibility(View.VISIBLE);
                    viewHolder.category.setText(categorizedProducts.get(positionInList).get(position).getCategory());
                }

                // If product is in-app but not active we enable Preview and Buy buttons and disable Open button
                if(categorizedProducts.get(positionInList).get(position).getType().equalsIgnoreCase("inapp") &&
                        !categorizedProducts.get(positionInList).get(position).getStatus().equalsIgnoreCase("active"))
                {
                    // Inactive in-app products can only be previewed or bought.
                    viewHolder.openButton.setVisibility(View.GONE);
                    viewHolder.previewButton.setVisibility(View.VISIBLE);

                    viewHolder.purchaseButton.setVisibility(View.VISIBLE);
                    viewHolder.price.setVisibility(View.VISIBLE);
                    String priceText = getString(R.string.price);

                    // More than one store entry turns the price label into a "starting from"
                    // label.
                    if(categorizedProducts.get(positionInList).get(position).getStoreInfos() != null && categorizedProducts.get(positionInList).get(position).getStoreInfos().size() > 1)
                        priceText = getString(R.string.starting_from);

                    // check if we are handling a subscription
                    if(categorizedProducts.get(positionInList).get(position).getType().equalsIgnoreCase("subscription"))
                        viewHolder.purchaseButton.setText(R.string.subscribe_btn);
                    else
                        viewHolder.purchaseButton.setText(R.string.purchase_btn);

                    // Price label followed by the product's price text.
                    viewHolder.price.setText(priceText + " " + categorizedProducts.get(positionInList).get(position).getPriceToShow());
                }
                else
                {
                    viewHolder.price.setVisibility(View.GONE);
                    viewHolder.openButton.setVisibility(View.VISIBLE);
                    viewHolder.previewButton.setVisibility(View.GONE);
                    viewHolder.purchaseButton.setVisibility(View.GONE);
                }

                // When enabled and present, the version number takes over the price line.
                if(getResources().getBoolean(R.bool.show_document_version_number) && StringUtils.isNotEmpty(categorizedProducts.get(positionInList).get(position).getLastIssueVersion()))
                {
                    viewHolder.price.setVisibility(View.VISIBLE);
                    viewHolder.price.setText(getString(R.string.version_number, categorizedProducts.get(positionInList).get(position).getLastIssueVersionToShow()));
                }

                // handle nation: a recycled row drops the flag of the product it showed before
                viewHolder.country.setVisibility(View.GONE);
                if(getResources().getBoolean(R.bool.support_multi_language_docs) && StringUtils.isNotEmpty(categorizedProducts.get(positionInList).get(position).getLastIssueCountry()))
                {
                    String country = categorizedProducts.get(positionInList).get(position).getLastIssueCountry();
                    MobileReplicaController controller = MobileReplicaController.getNewInstance();
                    String imageName = controller.getLangImageName(getActivity(), country, false);
                    // The flag is loaded from the file path returned for the country; without a
                    // drawable it stays hidden.
                    Drawable drawable = Drawable.createFromPath(imageName);
                    if(drawable != null)
                    {
                        viewHolder.country.setVisibility(View.VISIBLE);
                        viewHolder.country.setImageDrawable(drawable);
                    }
                }

                if(StringUtils.isNotEmpty(categorizedProducts.get(positionInList).get(position).getDescription()))
                {
                    viewHolder.description.setVisibility(View.VISIBLE);
                    viewHolder.description.setText(categorizedProducts.get(positionInList).get(position).getDescription());
                }
                else
                    viewHolder.description.setVisibility(View.GONE);

                // Multi-issue products hide the detail lines and show the number of available
                // documents in the price line.
                if(getResources().getBoolean(R.bool.special_handle_docs_2_levels))
                {
                    if(categorizedProducts.get(positionInList).get(position).getIssuesCount() > 1)
                    {
                        viewHolder.numYear.setVisibility(View.GONE);
                        viewHolder.description.setVisibility(View.GONE);
                        viewHolder.country.setVisibility(View.GONE);

                        String priceText = getString(R.string.available_documents, categorizedProducts.get(positionInList).get(position).getIssuesCount());
                        viewHolder.price.setText(priceText);
                    }
                }

                // set visibility/animation for each spinning icon depending on download status
                if(categorizedCoverPending != null && positionInList < categorizedCoverPending.size() && categorizedCoverPending.get(positionInList) != null && categorizedCoverPending.get(positionInList).size() > 0 && position < categorizedCoverPending.get(positionInList).size())
                {
                    // The spinner shows only for covers still pending; animations start or clear
                    // only while activateSpinner is set.
                    if(categorizedCoverPending.get(positionInList).get(position))
                    {
                        if(activateSpinner)
                        {
                            if(isTablet)
                                viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin));
                            else
                                viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin_small));
                            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
                            viewHolder.spinner.startAnimation(rotation);
                        }
                        viewHolder.spinner.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(activateSpinner)
                            viewHolder.spinner.clearAnimation();
                        viewHolder.spinner.setVisibility(View.GONE);
                    }
                }
                // update download progressBar and relative info for current item
                for(int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++)
                {
                    // A cell of a product being downloaded shows the bar at its last progress and
                    // becomes that entry's holder, so later updates reach the visible cell.
                    if(downloadProgressInfo.get(i).getCode().equals(categorizedProducts.get(positionInList).get(position).getProductCode()))
                    {
                        viewHolder.progressBar.setTag("");
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setProgress(downloadProgressInfo.get(i).getLastProgress());
                        downloadProgressInfo.get(i).setEdicolaViewHolder(viewHolder);
                    }
                }
            }
            catch(Exception e)
            {
                e.getMessage();
            }

            return convertView;
        }

        /**
         * Receives a loaded cover, or null on failure. The url entry is overwritten with a marker,
         * the cover is stored through onImageLoadingComplete, and the grid is redrawn on the UI
         * thread.
         */
        public void handleImageDownloaded(int level, int index, Bitmap cover, String url)
        {
            try
            {
                // cover failed to load - show error cover and mark its url
                if(cover == null)
                {
                    // A failed cover shows the error drawable and its entry is marked
                    // "NoLoad--Error".
                    cover = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover);
                    imageUrls.get(level).setElementAt("NoLoad--Error", index);
                }
                else
                    imageUrls.get(level).setElementAt("NoLoad", index);

                // store cover and check if all covers are loaded
                if(onImageLoadingComplete(level, index, cover, url))
                    allCoversDownloaded = true;

                // refresh grid on UI thread
                if(getActivity() != null)
                {
                    getActivity().runOnUiThread(() -> {
                        try
                        {
                            if(mEdicolaGrid != null)
                                mEdicolaGrid.invalidateViews();

                            // After the last cover of a pull-to-refresh, the spinner stops and the
                            // orientation lock is released.
                            if(downloadedCoversLvl1 >= products.size() && mSwipeRefreshLayout.isRefreshing())
                            {
                                mSwipeRefreshLayout.setRefreshing(false);
                                if(getResources().getBoolean(R.bool.portrait_only))
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                else
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    });
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Starts one loader from firstVisibleItem using half of grid1VisibleThreshold. Positions
         * outside the list or past the visible range plus coverToLoadBefore are ignored; with 10
         * as the recorded first item and 6 visible, the limit is 18.
         */
        public void startNewCoverLazyDownloadTask(int firstVisibleItem)
        {
            int theoreticalThreshold = grid1VisibleThreshold / 2;
            int actualThreshold = theoreticalThreshold;

            if (products == null ||
                firstVisibleItem < 0 ||
                firstVisibleItem >= products.size() ||
                firstVisibleItem > DataHolder.firstVisibleItem + DataHolder.visibleItemCount + coverToLoadBefore)
                return;

            // No loader is started once all covers are in.
            if (!allCoversDownloaded)
            {
                // launch background task to load covers starting from the given item
                EdicolaDetailsImageLoaderTask imageLoaderTask = new EdicolaDetailsImageLoaderTask(getActivity(), actualThreshold, imageUrls, hash, types, mGridAdapter, firstVisibleItem);
                new BackgroundManager().execute(imageLoaderTask);

                // add task to list
                if(runningImageLoaderTasks != null)
                    runningImageLoaderTasks.add(imageLoaderTask);
            }
        }

        /**
         * Removes a finished loader by identity, the first match only.
         */
        public void removeDownloadTask(EdicolaDetailsImageLoaderTask task)
        {
            for(int i = 0; runningImageLoaderTasks != null && i < runningImageLoaderTasks.size(); i++)
                if(runningImageLoaderTasks.get(i) == task)
                {
                    runningImageLoaderTasks.remove(i);
                    break;
                }
        }
    }

    //-------------------------------------------------------------------------------------------
    // *** HELPER CLASSES ***
    //-------------------------------------------------------------------------------------------
    public static class EdicolaViewHolder
    {
        /**
         * Position and product code currently bound to this cell.
         */
        int position;
        View background;
        ImageView cover;
        ImageView country;
        Button openButton;
        Button previewButton;
        Button purchaseButton;
        TextView price;
        TextView numYear;
        TextView category;
        TextView title;
        TextView description;
        RelativeLayout rettangolo;
        String code;
        public TextProgressBar progressBar;
        ImageView spinner;
    }

    /**
     * Starts the first loader run 150 ms later, from item 0, with one and a half times the
     * threshold (12 for 8). It runs only if no loader is listed and covers are still missing.
     */
    public void restoreCoversDownload()
    {
        // check there are no tasks still running and there are still covers to be downloaded
        if((runningImageLoaderTasks == null || runningImageLoaderTasks.size() == 0) && !allCoversDownloaded)
        {
            new Handler().postDelayed(() -> {
                int actualThreshold = grid1VisibleThreshold;
                actualThreshold += actualThreshold / 2;

                // A fresh list replaces a null or empty one so the new task can be tracked.
                runningImageLoaderTasks = new Vector<>();
                EdicolaDetailsImageLoaderTask imageLoaderTask = new EdicolaDetailsImageLoaderTask(getActivity(), actualThreshold, imageUrls, hash, types, mGridAdapter, 0);
                new BackgroundManager().execute(imageLoaderTask);

                // add task to list
                runningImageLoaderTasks.add(imageLoaderTask);
            }, 150);
        }
    }

    /**
     * Opens the purchase activity for the in-app product matching mPurchaseProdCode. Without a
     * billing connection, a dialog shows billingError instead.
     */
    private void startPurchaseProcedure()
    {
        try
        {
            // check In App billing service available
            if (!PurchaseManager.billingConnected)
            {
                new MobileReplicaDialog(getActivity(), getString(R.string.inapp_cannot_connect_title), PurchaseManager.billingError).show();
                return;
            }

            for(int k = 0; categorizedProducts != null && k < categorizedProducts.size(); k++)
            {
                Vector<Product> products = categorizedProducts.get(k);
                for(int i = 0; i < products.size(); i++)
                {
                    if(categorizedProducts.get(k).get(i).getProductCode().equals(mPurchaseProdCode))
                    {
                        // Only in-app products are purchased here; the product reaches the
                        // purchase activity through DataHolder.
                        if(categorizedProducts.get(k).get(i).getType().equalsIgnoreCase("inapp"))
                        {
                            DataHolder.mProductToPurchase = categorizedProducts.get(k).get(i);

                            FlurryAgent.logEvent(getString(R.string.flurry_show_purchase_options));

                            // show Billing Activity to perform the purchase
                            Intent intent = new Intent(getString(R.string.subscription_activity_action));
                            startActivityForResult(intent, 11111);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the swipe layout if needed, then wires refresh, grid, adapter, scroll handling and
     * padding, and restarts cover loading.
     */
    private void initEdicolaLayout(LayoutInflater inflater)
    {
        if(mSwipeRefreshLayout == null)
            mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.edicola_list, null);


        // Set the scheme colors for animation
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN);

        // pull to refresh listener
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Pull-to-refresh is refused offline or during transfers, and in those cases the
            // spinner is stopped at once.
            if(SettingsController.isOnline(getActivity()))
            {
                if(checkDownloadInProgress())
                {
                    new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning)).show();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                else
                {
                    DataHolder.setShowDialogRefresh(false);
                    onRefreshEdicola(false);
                }
            }
            else
            {
                new MobileReplicaDialog(getActivity(), getString(R.string.dialog_title), getString(R.string.impossibile_aggiornare) + getString(R.string.connectivity_error_message) + "!").show();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mEdicolaGrid = mSwipeRefreshLayout.findViewById(R.id.grid_view);
        // A new adapter for category 0 on every call.
        mGridAdapter = new EdicolaFragment.ImageAdapter(getActivity(), 0);
        mEdicolaGrid.setAdapter(mGridAdapter);
        // The level passed on comes from the grid's own tag.
        mEdicolaGrid.setOnItemClickListener((parent, clickedView, position, databaseID) -> handleItemClickAction((int) parent.getTag(), position, clickedView));
        mEdicolaGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));

        // adjust view when the listview is scrolled
        mEdicolaGrid.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            int lastFvi = 0;
            // Number of leading items within which the list counts as at the top.
            static final int ITEMS_THRESHOLD = 1;

            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // if there are new visible items in the InfoItems grid - start new loading tasks
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    // Shifts the start back by coverToLoadBefore so covers just above the view
                    // load too. This changes the shared DataHolder value in place.
                    if(DataHolder.firstVisibleItem >= edicola.coverToLoadBefore)
                        DataHolder.firstVisibleItem -= edicola.coverToLoadBefore;

                    mGridAdapter.startNewCoverLazyDownloadTask(DataHolder.firstVisibleItem);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // check if the first items are visible
                boolean firstTimeItemVisible = firstVisibleItem < ITEMS_THRESHOLD;
                // 0 at the top of the list, MAX_VALUE elsewhere.
                int topFlag = firstTimeItemVisible ? 0 : Integer.MAX_VALUE;

                int scrollingFlag = 0;
                // The sign of the change in first visible item gives the direction: MIN_VALUE for
                // up, 0 for none, MAX_VALUE for down.
                if(lastFvi - firstVisibleItem > 0)
                    scrollingFlag = Integer.MIN_VALUE; // user is scrolling up
                else if(lastFvi == firstVisibleItem)
                    scrollingFlag = 0; // nothing changes
                else
                    scrollingFlag = Integer.MAX_VALUE; // user is scrolling down

                // notify
                Common.onMainContentScrolled(topFlag, scrollingFlag, getActivity().findViewById(R.id.toolbar));

                lastFvi = firstVisibleItem;
                // Shared with the range check in startNewCoverLazyDownloadTask.
                DataHolder.firstVisibleItem = firstVisibleItem;
                DataHolder.visibleItemCount = visibleItemCount;
            }
        });

        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);

            // With a 56 dp bar at density 3, the top padding is 168 + 51 = 219 px and the bottom
            // padding 30 px.
            int additionalPadding = (int) (17*metrics.density);
            mEdicolaGrid.setPadding(0, actionBarHeight + additionalPadding, 0, (int)(10*metrics.density));
            mSwipeRefreshLayout.setProgressViewOffset(false, 0, actionBarHeight + additionalPadding);
        }

        // Restarts cover loading for the rebuilt grid when covers are still missing.
        restoreCoversDownload();
    }

    /**
     * Offers to resume a purchase whose store id is stored under INTERRUPTED_PURCHASE_ITEM. Cancel
     * clears both the stored id and DataHolder.mProductToPurchase.
     */
    private void checkPendingPurchase()
    {
        String sku = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("INTERRUPTED_PURCHASE_ITEM", "");
        if(!sku.isEmpty() && categorizedProducts != null)
        {
            Product product = null;
            // The break leaves only the store-info loop, so when several products list the sku,
            // the last one is kept.
            for(Product prod : categorizedProducts.get(0))
            {
                if(prod.getStoreInfos() != null)
                {
                    for(StoreInfo info : prod.getStoreInfos())
                    {
                        if(info.getStoreProductId().equals(sku))
                        {
                            product = prod;
                            break;
                        }
                    }
                }
            }

            if(product != null)
            {
                // Continue reopens the purchase activity with the same 11111 request code that
                // onActivityResult handles.
                View.OnClickListener okClick = v -> startActivityForResult(new Intent(getString(R.string.subscription_activity_action)), 11111);
                View.OnClickListener cancelClick = v ->
                {
                    DataHolder.mProductToPurchase = null;
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("INTERRUPTED_PURCHASE_ITEM").apply();
                };

                String message = getString(R.string.pending_subscription, product.getProductTitle());
                MobileReplicaDialog dialog = new MobileReplicaDialog(requireContext(), message, getString(R.string.button_continue), okClick, getString(R.string.button_cancel), cancelClick);
                // Not cancelable, so the user must pick continue or cancel.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

}
