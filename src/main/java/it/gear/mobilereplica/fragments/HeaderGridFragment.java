/*
 * Shows a grid of document covers for the library shelf. Each cell is filled from cover bitmaps
 * and titles that callers pass in through the package-level setters, and from the static riviste
 * array, indexed by the same grid position. initLayout inflates the grid, and a fresh ImageAdapter
 * is attached on start, on configuration change and in resetGrids. The adapter reads the
 * fragment's vectors, checked-state array and download list whenever a cell is drawn, so the
 * setters only store data and refresh the grid. Scrolling is reported to
 * Common.onMainContentScrolled together with the toolbar. The static scaffaleActive flag switches
 * between shelf and document rules for labels and ribbons.
 */
package it.gear.mobilereplica.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.widgets.TextProgressBar;
import it.gear.wki.edicolapro.R;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class HeaderGridFragment extends Fragment {

    /**
     * Always replaced by a new adapter with list index 0 rather than reused, so it always reads
     * the first inner vector.
     */
    private ImageAdapter mGridAdapter; // Gestisce il riempiemento della griglia
    /**
     * The outer vector is indexed by the adapter's positionInList and the inner one by grid
     * position. The inner size is the number of cells, and it must follow the same order as
     * riviste.
     */
    private Vector<Vector<Bitmap>> imagesToShow; // Utilizzata per il riempimento della griglia
    /**
     * Parallel to imagesToShow. A title that holds a newline is split into a title line and a
     * number/year line in getView.
     */
    private Vector<Vector<String>> imagesTitles; // Utilizzata per il riempimento della griglia

    /**
     * One flag per grid position, kept by reference. A true flag draws a border around that cell,
     * and positions past the end of the array get no border.
     */
    private boolean[] itemsCheckedState;

    /**
     * The container the grid sits in, captured in onStart. onConfigurationChanged rebuilds the
     * grid inside it and does nothing while it is still null.
     */
    private ViewGroup fragmentView;
    /**
     * Decoded once per view creation and drawn onto covers as the ribbon by
     * Common.addBitmapEffects.
     */
    private Bitmap mBadgeBitmap;

    /**
     * Package-visible. Its item click listener is set outside this class and is invoked by each
     * cell's open button.
     */
    GridView mScaffaleGrid;

    /**
     * Downloads matched to cells by product code. Each matching entry is handed the cell's
     * ViewHolder through setLibraryViewHolder.
     */
    Vector<DownloadProgressInfo> downloadProgressInfo;

    /**
     * Static, so it is shared by every instance. getView indexes it with the grid position and
     * reads it without a bounds check, so it must have at least as many entries as the covers
     * vector.
     */
    protected static Issue[] riviste; // lista dei documenti
    /**
     * True applies the shelf rules (book or non-book labels, child-hash ribbons). False applies
     * the document rules (category always set, date-based new ribbon, title not forced to
     * capitals).
     */
    static boolean scaffaleActive = true;

    /**
     * Returns the grid itself as the fragment's root, so getView().getParent() in onStart is the
     * container. No adapter is set here; onStart sets it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initLayout(inflater, container);
        this.mBadgeBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ribbon_library);
        mScaffaleGrid.setBackgroundColor(getResources().getColor(R.color.library_bg_color));
        return mScaffaleGrid;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The container is stored only once the view is attached, and otherwise the previous value
        // stays.
        if (getView() != null && getView().getParent() != null) {
            fragmentView = (FrameLayout) getView().getParent();
        }
        // Runs on each start, so returning to the fragment rebuilds the adapter and redraws every
        // cell from the current fields.
        resetFragmentVariables();
    }

    /***
     * Reset delle variabili del fragment al cambio di un filtro.
     */
    private void resetFragmentVariables() {
        mGridAdapter = new ImageAdapter(getActivity(), 0);
        mScaffaleGrid.setAdapter(mGridAdapter);
        mScaffaleGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A new grid is inflated with the new configuration's resources. initLayout sets the
        // scroll listener and toolbar padding again, and the data fields are kept, so the new
        // adapter draws the same cells.
        super.onConfigurationChanged(newConfig);
        // we need to re-adapt the layout for the new configuration
        if (fragmentView != null) {
            fragmentView.removeAllViews();
            initLayout(getActivity().getLayoutInflater(), fragmentView);
            mGridAdapter = new ImageAdapter(getActivity(), 0);
            mScaffaleGrid.setAdapter(mGridAdapter);
            fragmentView.addView(mScaffaleGrid);
        }
    }

    /**
     * invalidateViews redraws the visible cells without asking for a new count. It does nothing
     * before onCreateView has created the grid.
     */
    void invalidateGridView() {
        if (mScaffaleGrid != null)
            mScaffaleGrid.invalidateViews();
    }

    /**
     * Resetto lo stato alla situazione iniziale
     */
    void resetGrids() {
        // i vecchi dati contenuti nelle liste imagesToShow/imagesTitles vengono eliminati
        this.imagesToShow = null;
        this.imagesTitles = null;

        // With imagesToShow null, the new adapter reports zero cells, so the grid empties.
        mGridAdapter = new ImageAdapter(getActivity(), 0);
        mScaffaleGrid.setAdapter(mGridAdapter);
    }

    /**
     * Only the visible cells need redrawing, because the cell count does not change with the
     * checked state.
     */
    void setGridItemChecked(boolean[] state) {
        this.itemsCheckedState = state;
        invalidateGridView();
    }

    /**
     * Only stores the titles, which show at the next redraw. Calling this before setImagesToShow
     * lets its notifyDataSetChanged pick up both.
     */
    void setImagesTitles(Vector<Vector<String>> images) {
        this.imagesTitles = images;
    }

    /**
     * notifyDataSetChanged makes the grid ask getCount again, which reads the new vector. Without
     * a grid or adapter the step is skipped, and the adapter attached in onStart reads the vector
     * later.
     */
    void setImagesToShow(Vector<Vector<Bitmap>> images) {
        this.imagesToShow = images;
        if (mScaffaleGrid != null && mGridAdapter != null)
            mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Inflated without a parent, so the caller adds the grid: onCreateView returns it and
     * onConfigurationChanged adds it to fragmentView.
     */
    private void initLayout(LayoutInflater inflater, ViewGroup container) {
        mScaffaleGrid = (GridView) inflater.inflate(R.layout.grid_view, null);
        mScaffaleGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
        mScaffaleGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            // Positions below this count as the top of the content, so only position 0 counts as
            // the top.
            static final int ITEMS_THRESHOLD = 1;
            
            // The first visible position from the previous callback, starting at 0, used to tell
            // the scroll direction.
            int lastFvi = 0;
            
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            // The state is 0 at the top and Integer.MAX_VALUE otherwise. moving is
            // Integer.MIN_VALUE when the first visible position drops, Integer.MAX_VALUE when it
            // rises and 0 when it is unchanged. Example: with lastFvi 4 and firstVisibleItem 2 the
            // state is MAX_VALUE and moving is MIN_VALUE; a next call with 0 gives state 0 and
            // moving MIN_VALUE.
            public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int newScrollState = (firstVisibleItem < ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE);
                int moving = 0;
                if ((this.lastFvi - firstVisibleItem) > 0) {
                    moving = Integer.MIN_VALUE;
                } else if (this.lastFvi != firstVisibleItem) {
                    moving = Integer.MAX_VALUE;
                }
                this.lastFvi = firstVisibleItem;
                Common.onMainContentScrolled(newScrollState, moving, getActivity().findViewById(R.id.toolbar));
            }
        });

        // Calcolo padding e quota di top contenuta nella toolbar.
        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Padding is applied only when the theme resolves actionBarSize; otherwise the layout's
        // own padding stays.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
            // Example at density 2 with a 112 px action bar: extra is 34, the top padding is 146
            // px and the bottom padding is 20 px, so the first row starts below the toolbar.
            int extra = (int) (17 * metrics.density);
            int padding = (int) (10 * metrics.density);
            mScaffaleGrid.setPadding(0, actionBarHeight + extra, 0, padding);
        }
    }

    /**
     * positionInList selects which inner vector of imagesToShow and imagesTitles this adapter
     * reads.
     */
    private class ImageAdapter extends BaseAdapter {

        private int positionInList; 
        private LayoutInflater inflater;

        ImageAdapter(Context ctx, int position) {
            this.positionInList = position;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Zero when no covers are set, so a reset grid shows no cells. Titles are not counted, so
         * a shorter titles list only leaves some titles unset.
         */
        public int getCount() {
            if (imagesToShow != null && imagesToShow.get(positionInList) != null)
                return imagesToShow.get(positionInList).size();
            return 0;
        }

        /**
         * Items and ids are unused; cells are identified by position, which is stored in the view
         * tags.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses convertView and its ViewHolder when given; otherwise it inflates a layout and
         * sizes its parts from the cover's layout params. Every visible property is then set again
         * for this position, because a recycled cell still holds the previous item's state. Any
         * exception ends the filling, and the view as built so far is returned.
         */
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            try {
                if (convertView == null) {
                    holder = new ViewHolder();
                    // A value of 2 selects edicola_layout_2, and any other value selects
                    // image_edicola.
                    if (getResources().getInteger(R.integer.edicola_layout) == 2)
                        view = inflater.inflate(R.layout.edicola_layout_2, null);
                    else
                        view = inflater.inflate(R.layout.image_edicola, null);

                    RelativeLayout rl = view.findViewById(R.id.images_holder);
                    // Children cannot take focus, so focus stays with the grid item rather than
                    // the button inside it.
                    rl.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                    holder.background = view.findViewById(R.id.background);
                    holder.price = view.findViewById(R.id.price);
                    holder.cover = view.findViewById(R.id.cover);
                    holder.country = view.findViewById(R.id.country);
                    holder.title = view.findViewById(R.id.image_title);
                    holder.category = view.findViewById(R.id.category);
                    holder.numYear = view.findViewById(R.id.number_year);
                    holder.openButton = view.findViewById(R.id.button_open);
                    holder.issueInfo = view.findViewById(R.id.details_holder);

                    // Gestione progress issue download.
                    holder.progressBar = view.findViewById(R.id.download_progressBar);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.cover.getLayoutParams();
                    ViewGroup.LayoutParams progressParams = holder.progressBar.getLayoutParams();
                    // Six sevenths of the cover width, using integer division: a 210 px cover
                    // gives 210 - 30 = 180 px.
                    progressParams.width = params.width - params.width / 7;
                    holder.progressBar.setLayoutParams(progressParams);

                    // Gestione cover + details islands.
                    ViewGroup.LayoutParams details_params = holder.issueInfo.getLayoutParams();
                    // The details panel and the background take the cover's height.
                    details_params.height = params.height;
                    holder.issueInfo.setLayoutParams(details_params);
                    RelativeLayout.LayoutParams background_params = (RelativeLayout.LayoutParams) holder.background
                            .getLayoutParams();
                    background_params.height = params.height;
                    // With handle_shadow set, the background takes the details width and is 7 dp
                    // shorter: at density 2, a 300 px cover gives 286 px.
                    if (getResources().getBoolean(R.bool.handle_shadow)) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        background_params.width = details_params.width;
                        background_params.height = (int) (params.height - 7 * metrics.density);
                    }
                    holder.background.setLayoutParams(background_params);

                    // The click is forwarded only while the main case view is not shown.
                    holder.openButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Requires the host to be a MobileReplicaActivity. The item listener
                            // receives the grid, the cell root two levels above the button, the
                            // position from the button tag and id -1, so the button acts like
                            // tapping the cell.
                            if(!((MobileReplicaActivity) getActivity()).isMainCaseViewShown()) {
                                if (mScaffaleGrid != null)
                                    if (mScaffaleGrid.getOnItemClickListener() != null)
                                        mScaffaleGrid.getOnItemClickListener().onItemClick((AdapterView<?>)parent, (View) v.getParent().getParent(), (Integer)v.getTag(), -1);
                            }
                        }
                    });

                    // Applied only when the cell is inflated, so it follows scaffaleActive at that
                    // moment.
                    if (!scaffaleActive)
                        holder.title.setAllCaps(false);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    view = convertView;
                }

                // A cell reused for a different position hides its progress bar, and the download
                // loop below shows it again if this item is downloading.
                if (holder.position != position) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                holder.position = position;
                // The position tags are read by click handlers; the open button's listener takes
                // its position from this tag.
                holder.cover.setTag(position);
                holder.openButton.setTag(position);
                // Number and year are shown again, since a recycled cell may have hidden them for
                // a non-book entry; the checks below hide them where needed.
                holder.numYear.setVisibility(View.VISIBLE);

                // Entries whose file extension is pdf, web or dr get start when the double page
                // state is 3 and read otherwise. Every other extension gets play.
                if (riviste[position] != null &&
                        (Common.getFileExtension(riviste[position].getPdfFileName()).equalsIgnoreCase("pdf") ||
                        Common.getFileExtension(riviste[position].getPdfFileName()).equalsIgnoreCase("web") ||
                        Common.getFileExtension(riviste[position].getPdfFileName()).equalsIgnoreCase("dr"))) {
                    if (riviste[position].getDoublePageState() == 3) {
                        holder.openButton.setText(R.string.start);
                    } else
                        holder.openButton.setText(R.string.read);
                } else
                    holder.openButton.setText(R.string.play);

                // Uses the same position as riviste, so the two must be in the same order.
                Bitmap image2show = imagesToShow.get(positionInList).get(position);
                holder.cover.setImageBitmap(image2show);

                // In shelf mode the label is worked out again: book entries use the extension
                // rules and non-book entries get open.
                if(scaffaleActive) {
                    if(riviste[position].isBook()) {
                        if (riviste[position] != null &&
                                (Common.getFileExtension(riviste[position].getPdfFileName()).equalsIgnoreCase("pdf") ||
                                Common.getFileExtension(riviste[position].getPdfFileName()).equalsIgnoreCase("web") ||
                                Common.getFileExtension(riviste[position].getPdfFileName()).equalsIgnoreCase("dr"))) {
                            if (riviste[position].getDoublePageState() == 3) {
                                holder.openButton.setText(R.string.start);
                            } else
                                holder.openButton.setText(R.string.read);
                        } else
                            holder.openButton.setText(R.string.play);
                    } else {
                        holder.openButton.setText(R.string.open);
                        if (getResources().getBoolean(R.bool.special_handle_docs_2_levels))
                            holder.openButton.setBackgroundColor(getResources().getColor(R.color.edicola_button_color));
                    }
                    if (getResources().getBoolean(R.bool.handle_order_by)) {
                        holder.category.setVisibility(View.VISIBLE);
                        holder.category.setText(riviste[position].getCategory());
                    }
                    // When the set of updated hashes exists, it alone decides the ribbon. A book
                    // gets one if its last issue hash is in the set, and a non-book gets one if
                    // any child hash is. Only without the set do the not-opened counts apply: 3
                    // gives new_issues, 1 gives new_issue and 0 gives none.
                    if(DataHolder.mUpdatedIssues != null) {
                        if(riviste[position].isBook() && DataHolder.mUpdatedIssues.contains(riviste[position].getLastIssueHash())){
                            // The bitmap returned with the ribbon replaces the plain cover in the
                            // image view.
                            image2show = Common.addBitmapEffects(image2show, mBadgeBitmap, getString(R.string.updated), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y));
                            holder.cover.setImageBitmap(image2show);
                        } else if(!riviste[position].isBook()) {
                            for (String lastHash : riviste[position].getHashChildren()) {
                                if (DataHolder.mUpdatedIssues.contains(lastHash)) {
                                    image2show = Common.addBitmapEffects(image2show, mBadgeBitmap, getString(R.string.updated), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y));
                                    holder.cover.setImageBitmap(image2show);
                                    // One ribbon is enough, so the search stops at the first
                                    // updated child.
                                    break;
                                }
                            }
                        }
                    } else if (riviste[position].getCountNotOpened() > 1) {
                        image2show = Common.addBitmapEffects(image2show, mBadgeBitmap, getString(R.string.new_issues), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y));
                        holder.cover.setImageBitmap(image2show);
                    } else if (riviste[position].getCountNotOpened() == 1) {
                        image2show = Common.addBitmapEffects(image2show, mBadgeBitmap, getString(R.string.new_issue), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y));
                        holder.cover.setImageBitmap(image2show);
                    }
                } else {
                    // In document mode the category is always set, whatever the handle_order_by
                    // flag says.
                    holder.category.setText(riviste[position].getCategory());
                    if (getResources().getBoolean(R.bool.special_handle_docs_2_levels))
                        holder.numYear.setVisibility(View.GONE);

                    // The same rule holds here: the updated set decides when present. Otherwise a
                    // missing last-opened date, or one whose year is 1970, marks the entry new.
                    if(DataHolder.mUpdatedIssues != null) {
                        if(DataHolder.mUpdatedIssues.contains(riviste[position].getLastIssueHash())) {
                            image2show = Common.addBitmapEffects(image2show, mBadgeBitmap, getString(R.string.updated), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y));
                            holder.cover.setImageBitmap(image2show);
                        }
                    }
                    else if (riviste[position].getLastOpenedDate() == null || Common.getYearFromDate(riviste[position].getLastOpenedDate()) == 1970) {
                        image2show = Common.addBitmapEffects(image2show, mBadgeBitmap, getString(R.string.new_issue), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.library_ribbon_y));
                        holder.cover.setImageBitmap(image2show);
                    }
                }

                // Gestione numero versione da mostrare.
                if(getResources().getBoolean(R.bool.show_document_version_number) && StringUtils.isNotEmpty(riviste[position].getIssueVersion())) {
                    holder.price.setVisibility(View.VISIBLE);
                    holder.price.setText(getString(R.string.version_number, riviste[position].getIssueVersionToShow()));
                } else {
                    holder.price.setVisibility(View.GONE);
                }

                String country = "";
                Drawable d = null;
                // The flag is hidden first, so a recycled cell does not keep an earlier flag.
                holder.country.setVisibility(View.GONE);
                if(getResources().getBoolean(R.bool.support_multi_language_docs) && StringUtils.isNotEmpty(riviste[position].getIssueCountry())) {
                    country = riviste[position].getIssueCountry();
                    // The flag image is loaded from a file path, and if that fails no flag is
                    // shown.
                    MobileReplicaController mb = MobileReplicaController.getNewInstance();
                    // A new controller instance is obtained for each cell that has a country, and
                    // it resolves the image file path for that country.
                    String country_file = mb.getLangImageName(getActivity(), country, false);
                    d = Drawable.createFromPath(country_file);
                    if (d != null) {
                        holder.country.setVisibility(View.VISIBLE);
                        holder.country.setImageDrawable( d );
                    }
                }

                // Placed after the version and flag steps so it overrides them. Non-book shelf
                // entries hide number, year and flag and show the count of documents in the price
                // field.
                if (scaffaleActive && getResources().getBoolean(R.bool.special_handle_docs_2_levels)
                        && !riviste[position].isBook()) {
                    holder.numYear.setVisibility(View.GONE);
                    holder.country.setVisibility(View.GONE);
                    holder.price.setVisibility(View.VISIBLE);
                    holder.price.setText(getString(R.string.available_documents, riviste[position].getBooksCount()));
                }

                // Clears any border before the checked-state step. setBackground exists from Jelly
                // Bean on, and older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.findViewById(R.id.images_holder).setBackgroundDrawable(null);
                } else {
                    view.findViewById(R.id.images_holder).setBackground(null);
                }

                if(imagesTitles != null) {
                    if (imagesTitles.get(positionInList).size() > position) {
                        // La prima volta il titolo viene visualizzato in un unica riga
                        imagesTitles.get(positionInList).setElementAt(imagesTitles.get(positionInList).get(position), position);
                        holder.title.setText(imagesTitles.get(positionInList).get(position));
                    }
                }
                // The same size check as in the block above, so a titles list shorter than the
                // covers list leaves the title as it is and the rest of the cell is still set.
                if(imagesTitles != null && imagesTitles.get(positionInList).size() > position) {
                    // Example: "Title\nNo. 5" shows "Title" as the title and "No. 5" in numYear.
                    // Without a newline the whole text stays in the title.
                    if (imagesTitles.get(positionInList).get(position).contains("\n")) {
                        String new_title = imagesTitles.get(positionInList).get(position);
                        String title_num = new_title.substring(0, imagesTitles.get(positionInList).get(position).indexOf("\n"));
                        String title_year = new_title.substring((imagesTitles.get(positionInList).get(position).indexOf("\n") + 1), new_title.length());
                        holder.title.setText(title_num);
                        holder.numYear.setText(title_year);
                    }
                }

                // Drawn after the background was cleared above, so only checked cells end up with
                // the border.
                if (itemsCheckedState != null && itemsCheckedState.length > position) {
                    if (itemsCheckedState[position]) {
                        view.findViewById(R.id.images_holder).setBackgroundDrawable(getResources().getDrawable(R.drawable.grid_cell_border));
                    } else {
                        view.findViewById(R.id.images_holder).setBackgroundDrawable(null);
                    }
                }

                // If previously is an issue downloading show the progress bar otherwise hide.
                for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++) {
                    // Matched by product code. Every matching entry, not only the first, shows its
                    // last progress and receives this holder.
                    if (downloadProgressInfo.get(i).getCode().equals(riviste[position].getProdCode())) {
                        holder.progressBar.setTag("");
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setProgress(downloadProgressInfo.get(i).getLastProgress());
                        downloadProgressInfo.get(i).setLibraryViewHolder(holder);
                    }
                }

            } catch (Exception e) {
                // Only the message is read, and the partly filled view is returned, which is null
                // if the failure came before inflation.
                e.getMessage();
            }
            return view;
        }

    }

    /**
     * The cached child views of one cell, stored as the cell's tag. position is the grid position
     * last drawn into the cell and decides whether the progress bar is hidden. The class is public
     * static with a public progressBar, so code outside this class can reach the bar.
     */
    public static class ViewHolder {
        View background;
        ImageView cover, country;
        TextView price, title, category, numYear;
        public TextProgressBar progressBar;
        Button openButton;
        RelativeLayout issueInfo;
        int position;
    }
}
