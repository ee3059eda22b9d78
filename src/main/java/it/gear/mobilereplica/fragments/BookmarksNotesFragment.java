/*
 * Shows the product's saved notes and bookmarked pages as a grid of cards, where a tap opens the
 * page's PDF, a long press deletes the entry, and a search view filters the list. The result set
 * lives in the shared DataHolder.mBookmarksNotes. prepareDataToShow copies it into mPages, or
 * shows an empty message, and initCards puts a fresh adapter on the grid and starts thumbnail
 * loading. refreshContent reloads the set from PDFController and repeats those two steps; search,
 * deletion and the return from a PDF all go through it. Thumbnails load in chained background
 * tasks, each splitting its cards between two threads by odd and even index.
 */
package it.gear.mobilereplica.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.adapter.BookmarkNoteAdapter;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.BackgroundTask;
import it.gear.mobilereplica.tasks.PdfOptimizationTask;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class BookmarksNotesFragment extends Fragment {

    /**
     * Tutorial overlay last built by showCaseView; a rotation hides it and builds it again.
     */
    private ShowcaseView mCaseView;

    private View mFragmentView;

    /**
     * Cards currently shown, also read by index from the thumbnail threads; null when the result
     * set is empty, which makes initCards do nothing.
     */
    private ArrayList<PageAttachments> mPages;

    private BookmarkNoteAdapter mAdapter;

    private String mProdCode;

    /**
     * When true, refreshContent runs mQuery again instead of loading every note and bookmark.
     */
    private boolean mSearchActive;

    private String mQuery;

    /**
     * Set when a PDF is opened, so the next onStart reloads the list once.
     */
    private boolean needToRefresh = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSearchActive = false;
        setHasOptionsMenu(true);
        // Both steps run before mProdCode is read, so the first grid shows whatever
        // DataHolder.mBookmarksNotes already holds; later refreshes pass the product code to
        // PDFController.
        prepareDataToShow();
        initCards();
        mProdCode = getActivity().getIntent().getStringExtra("PROD_CODE");

        // The tutorial appears only over a non-empty grid; with forRotation false it is built as
        // single-shot.
        if(mPages != null && mPages.size() > 0)
            showCaseView(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because initCards looks up the grid in it, not in the activity.
        return mFragmentView = inflater.inflate(R.layout.bookmarks_notes_layout, container, false);
    }

    @Override
    public void onStart(){
        super.onStart();
        if(needToRefresh) {
            refreshContent();
            needToRefresh = false;
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // The shared result set is cleared on stop, so the next refresh or start does not show
        // stale results; the refresh reloads them, running the search again when one is active.
        // The keep-screen-on flag set when a PDF is opened is also cleared here.
        DataHolder.mBookmarksNotes = null;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilding the cards also recomputes the grid padding, which depends on the action bar
        // height of the new configuration.
        initCards();

        // The overlay is rebuilt after 150 ms with forRotation true, which skips singleShot, so an
        // overlay already counted as shown still comes back after the rotation.
        if(isShowCaseActive()) {
            hideShowCase();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCaseView(true);
                }
            }, 150);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuItem searchItem = menu.findItem(R.id.fav_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit ends the search, so the refresh below reloads the full list; a
                // non-empty one stores the query that later refreshes run again.
                if(StringUtils.isNotEmpty(query)) {
                    mSearchActive = true;
                    mQuery = query;
                    DataHolder.mBookmarksNotes = PDFController.getInstance().searchNotesAndBookmarks(BookmarksNotesFragment.this.getContext(), query, mProdCode);
                    searchView.clearFocus();
                } else
                    mSearchActive = false;

                refreshContent();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text acts as an empty submit and restores the full list; typing
                // other text returns false and changes nothing until it is submitted.
                if(StringUtils.isEmpty(newText)){
                    onQueryTextSubmit(newText);
                    return true;
                }

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view ends the search and reloads every note and bookmark.
                mSearchActive = false;
                refreshContent();
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search field only clears the flag; the grid keeps its cards until a
                // query is submitted or something else refreshes it.
                mSearchActive = false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // These items come from the menu inflated by the host; this screen hides notes and the
        // language filter and shows only search.
        MenuItem notesItem = menu.findItem(R.id.fav_notes);
        notesItem.setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.fav_search);
        searchItem.setVisible(true);

        MenuItem languageItem = menu.findItem(R.id.language_filter_item);
        languageItem.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    public void refreshContent(){

        if(mPages != null) {
            // The current list is emptied in place before prepareDataToShow replaces mPages with a
            // new one.
            mPages.removeAll(mPages);
        }

        // During a search the last query is run again, so a deletion or the return from a PDF
        // (whose stop cleared the results) shows the current results; outside a search the full
        // set of notes and bookmarks is reloaded.
        if(!mSearchActive)
            DataHolder.mBookmarksNotes = PDFController.getInstance().getAllNotesAndBookmarks(getActivity(), mProdCode);
        else
            DataHolder.mBookmarksNotes = PDFController.getInstance().searchNotesAndBookmarks(getActivity(), mQuery, mProdCode);

        prepareDataToShow();
        initCards();
    }

    public void showCaseView(boolean forRotation) {

        // No tutorial over an empty grid.
        if(mPages == null || mPages.size() == 0)
            return;

        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
        builder.setStyle(R.style.MRShowcaseTheme);
        // Target.NONE shows the title and text without pointing at any view.
        builder.setTarget(Target.NONE);
        builder.setContentTitle(R.string.case_4_title);
        builder.setContentText(R.string.case_4_message);

        if(!forRotation)
            builder.singleShot(45);

        mCaseView = builder.build();
    }

    public boolean isShowCaseActive(){
        return mCaseView != null && mCaseView.isShowing();
    }

    public void hideShowCase(){
        if(mCaseView != null)
            mCaseView.hide();
    }

    /**
     * Returns true when the click was used to dismiss a showing overlay, so the caller can stop
     * handling it; false leaves the click to the caller.
     */
    public boolean performShowCaseClick() {

        if (isShowCaseActive() && mCaseView != null) {
            mCaseView.hide();
            return true;
        }

        return false;
    }

    private void prepareDataToShow(){

        try {
            // Reset first, so an empty or failing load leaves mPages null and initCards then
            // leaves the grid alone.
            mPages = null;

            if (DataHolder.mBookmarksNotes == null || DataHolder.mBookmarksNotes.length == 0) {
                TextView emptyMessage = getActivity().findViewById(R.id.empty_message);
                String message = getString(R.string.no_notes_bookmarks_message);
                SpannableString spanString = new SpannableString(message);
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                emptyMessage.setText(spanString);
                emptyMessage.setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);

                if (mAdapter != null) {
                    // Old cards are removed one at a time from the end, so the grid empties even
                    // though no new adapter is built.
                    while (mAdapter.getCount() > 0)
                        mAdapter.remove(mAdapter.getItem(mAdapter.getCount() - 1));

                    mAdapter.notifyDataSetChanged();
                }

                return;
            }

            getActivity().findViewById(R.id.empty_message).setVisibility(View.GONE);
            // The array is copied into an ArrayList because Arrays.asList is fixed-size, and the
            // removeAll in refreshContent would throw on it.
            mPages = new ArrayList<>(Arrays.asList(DataHolder.mBookmarksNotes));
        }
        catch(Exception e){
            e.getMessage();
        }
    }

    private void initCards() {

        try {
            if (mPages != null) {
                // A new adapter is built on each call; the listeners read mAdapter when clicked,
                // so they always use the latest one.
                mAdapter = new BookmarkNoteAdapter(getActivity(), mPages);
                GridView gridView = mFragmentView.findViewById(R.id.bookmarks_notes_grid);
                if (gridView != null) {

                    gridView.setAdapter(mAdapter);

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            showPdf((PageAttachments) mAdapter.getItem(position));
                        }
                    });

                    gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // A long press after the fragment is detached is ignored.
                            if(getActivity() == null)
                                return false;

                            final PageAttachments attachment = (PageAttachments)mAdapter.getItem(position);

                            // The dialog title depends on the entry type; the same test picks
                            // which delete call runs below.
                            String questionTitle = attachment.isBookmarked() ? getString(R.string.bookmark_deletion_confirm) : getString(R.string.note_deletion_confirm);

                            final MobileReplicaDialog confirmationQuestionDialog = new MobileReplicaDialog(getActivity(), questionTitle,
                                    getString(R.string.button_continue), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(attachment.isBookmarked())
                                        PDFController.getInstance().deleteBookmark(getActivity(), attachment.getPdfName(), attachment.getPageNum());
                                    else
                                        PDFController.getInstance().deleteNote(getActivity(), attachment.getPdfName(), attachment.getPageNum());

                                    // The deleted entry disappears through a full reload, which
                                    // runs the current search again if one is active.
                                    refreshContent();
                                }}, getString(R.string.button_cancel), null);

                            confirmationQuestionDialog.show();

                            return true;
                        }
                    });

                    TypedValue typedValue = new TypedValue();
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Top padding is the theme's action bar height plus 17 dp, bottom padding 10
                    // dp. For example, with a 112 px action bar at density 2.0, the top is 112 +
                    // 34 = 146 px and the bottom is 20 px. If the attribute is not resolved, the
                    // padding is left unchanged.
                    boolean gotValue = getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
                    if(gotValue) {
                        int actionbarHeightPixels = TypedValue.complexToDimensionPixelSize(typedValue.data, metrics);
                        gridView.setPadding(0, actionbarHeightPixels + (int)(17*metrics.density), 0, (int)(10*metrics.density));
                    }
                }

                // Thumbnails start loading even when no grid view was found, as long as there are
                // pages.
                prepareCardsThumbs();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void showPdf(PageAttachments attachment){

        // An entry without a PDF name cannot be opened and the tap does nothing.
        if(attachment.getPdfName() == null)
            return;

        String issuePdfPath = PDFController.getInstance().getAppPdfFolderPath(getActivity(), attachment.getPdfName()) + attachment.getPdfName();

        File pdfFile = new File(issuePdfPath);

        if(!pdfFile.exists())
        {
            // When the file is not found, every ".dr" in the whole path is removed and that path
            // is tried instead; for example "/a/b.dr.pdf" becomes "/a/b.pdf".
            issuePdfPath = issuePdfPath.replace(".dr", "");
            pdfFile = new File(issuePdfPath);
        }

        if(pdfFile.exists()) {

            attachment.getIssue().setSamplePages(-1);

            // Page numbers on the attachment count from 1 and the task takes a 0-based index, so
            // page 5 opens at index 4.
            new BackgroundManager().execute(new PdfOptimizationTask(requireContext(), attachment.getIssue(), attachment.getPageNum() - 1, issuePdfPath));
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Returning from the PDF goes through onStop, which clears the shared results, so
            // onStart must reload them.
            needToRefresh = true;
        }
    }

    /**
     * Loads thumbnails for mThreshold cards starting at mStartIndex, then queues a task for the
     * next batch.
     */
    class CardThumbnailLoaderTask extends BackgroundTask<Void, Void> {

        private final int mStartIndex;

        private final int mThreshold;

        /**
         * The count comes first and the start index second, as in the call in prepareCardsThumbs.
         */
        CardThumbnailLoaderTask(final int count, final int startIndex) {
            mStartIndex = startIndex;
            mThreshold = count;
        }

        @Override
        public Void call() {

            try {
                // Odd pages load on a separate thread while even pages load on this one
                Thread oddLoader = new DownloadHalfOddEven(true);
                Thread evenLoader = new DownloadHalfOddEven(false);
                oddLoader.start();
                // The even half runs on this task's own thread and the odd half on a new thread
                // that is never joined, so call can return while odd cards are still loading.
                evenLoader.run();
            }
            catch (Exception e){
                e.getMessage();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Chaining: the first task (6, 0) gives index 6; with 10 cards, tasks (2, 6) and (2,
            // 8) follow, and index 10 ends the chain. With 6 or fewer cards, no task follows.
            final int index = mStartIndex + mThreshold;
            if(mPages != null && index > 0 && index < mPages.size()) {
                new BackgroundManager().execute(new CardThumbnailLoaderTask(2, index));
            }
        }

        class DownloadHalfOddEven extends Thread {
            private final boolean loadOdd;

            DownloadHalfOddEven(final boolean odd) {
                loadOdd = odd;
            }

            @Override
            public void run() {

                try {
                    // Both threads walk the same index range, and each one counts the cards it
                    // skips. For example, start 6 and count 2 gives the odd thread card 7 and the
                    // even thread card 6. The loop also stops if mPages becomes null or shrinks.
                    for (int idx = mStartIndex, count = 0; mPages != null && idx < mPages.size() && count < mThreshold; idx++, count++) {

                        // Checked before each card, so a cancelled task stops between cards.
                        if (isCancelled()) {
                            return;
                        }

                        // The low bit of the index decides which thread owns a card.
                        if(loadOdd && (idx & 1) == 0)
                            continue;

                        if(!loadOdd && (idx & 1) != 0)
                            continue;

                        PageAttachments attachment = mPages.get(idx);

                        // Each thumbnail load sets the issue held in DataHolder.mIssueToView, so
                        // after this loop the holder points at whichever page was loaded last, and
                        // both threads write it concurrently; the hash is therefore read from the
                        // attachment's own issue.
                        DataHolder.mIssueToView = attachment.getIssue();
                        DataHolder.mIssueToView.setShare(true);

                        Bitmap pageBitmap = PDFController.getInstance().getPageThumbnailBitmap(getActivity(), attachment.getPdfName(), attachment.getPageNum(), attachment.getIssue().getLastIssueHash(), null);
                        // A page that gives no bitmap gets no thumbnail; the others still load.
                        if(pageBitmap == null)
                            continue;

                        // The page is drawn through a clamped shader as a rectangle with 4 px
                        // rounded corners into a same-size ARGB_8888 bitmap, so the corners stay
                        // transparent.
                        Bitmap output = Bitmap.createBitmap(pageBitmap.getWidth(), pageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(output);
                        final Paint paint = new Paint();
                        paint.setAntiAlias(true);

                        final BitmapShader shader = new BitmapShader(pageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        paint.setShader(shader);

                        canvas.drawRoundRect(new RectF(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight()), 4, 4, paint);

                        // The thumbnail is stored on the attachment as bytes, after which the
                        // source page bitmap is no longer needed.
                        attachment.setThumbnail(Common.convertBitmapToByteArray(getActivity(), output));
                        pageBitmap.recycle();

                        // If the fragment is detached, the thumbnail stays on the attachment but
                        // the grid is not told.
                        if(getActivity() == null)
                            continue;

                        // The grid is redrawn on the UI thread after each card, so thumbnails
                        // appear one by one.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mAdapter != null)
                                    mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                catch (Exception e){
                  e.getMessage();
                }
            }
        }
    }

    private void prepareCardsThumbs(){
        // The first batch covers six cards from the top; later batches add two at a time.
        new BackgroundManager().execute(new CardThumbnailLoaderTask(6, 0));
    }
}
