/*
 * Shows the user's library as a grid of covers at two levels. At the first level (scaffaleActive
 * true) it lists library issues, flat or grouped by category; at the detail level it lists every
 * issue of one product. Callers put an Issue array in DataHolder.mLibraryIssues, and
 * updateDataToShow or updateDetailDataToShow copies it into the static riviste, builds captions
 * and cover bitmaps, hands them to the base grid and clears the holder. A tap opens a file or
 * drills into a product, a long press starts multi-select deletion, and a download broadcast, an
 * issue-version callback and a return from a viewer each reload the current level.
 */
package it.gear.mobilereplica.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.flurry.android.FlurryAgent;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.activities.BookmarksNotesActivity;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.PdfOptimizationTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ScaffaleFragment extends HeaderGridFragment {

	/**
	 * Product title of the detail level; it is static, so the last one set stays in use when
	 * updateScreenTitle runs with an empty riviste.
	 */
	private static String title;

	/**
	 * Issue groups currently drawn, one per grid section; when non-null, first-level taps find
	 * their issue by section tag and position instead of indexing riviste.
	 */
	private Vector<Vector<Issue>> categorizedIssues;

	/**
	 * Built in onStart; reloads whichever level is shown when an issue version changes.
	 */
	private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;

	/**
	 * Null until showCaseView builds a coach mark; read by isShowCaseActive, hideShowCase and
	 * performShowCaseClick.
	 */
	private ShowcaseView mScaffaleCaseView;
	/**
	 * Items checked in the current action mode; while above zero, plain taps on the grid are
	 * ignored.
	 */
	private int selectedItemsCount = 0;
	public ActionMode actionMode;

	/**
	 * One flag per index of riviste, allocated in onCreateActionMode, so positions must follow the
	 * flat riviste order.
	 */
	private boolean[] gridItemscheckedState;

	/**
	 * Last order applied by orderScreenContent; category order blocks selection at the first
	 * level.
	 */
	public int currentOrder = MRConstants.ORDER_BY_DATE;

	/**
	 * When true, onCreateActionMode keeps the existing checked array and onDestroyActionMode keeps
	 * the selection.
	 */
	private boolean isRotating = false;

	/**
	 * Set when a document is handed to the optimization task, so onResume reloads the grid once
	 * the user comes back.
	 */
	private boolean mRefreshContent = false;

	public boolean isActionModeON = false;

	/**
	 * Reacts to DOWNLOAD_FINISHED: at the first level the whole library is reloaded; at the detail
	 * level only when the broadcast's PROD_CODE equals the product of the shown issues.
	 */
	BroadcastReceiver mDownloadFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (scaffaleActive){
				// Passing true forces a reload from PDFController whatever DataHolder holds;
				// listeners are set again after the grid is invalidated.
				prepareScaffaleFragmentData(getActivity(), true);
				updateDataToShow();
				invalidateGridView();
				setGridListeners();
			}
			else if(riviste != null && riviste.length > 0 && riviste[0].getProdCode().equals(intent.getStringExtra("PROD_CODE"))){

				DataHolder.mLibraryIssues = PDFController.getInstance().getProductIssues(getActivity(), intent.getStringExtra("PROD_CODE"));

				updateDetailDataToShow(true);
				invalidateGridView();
			}

		}
	};

	public Issue[] getRiviste() {
		return riviste;
	}

	/**
	 * Writes the static field, so every instance sees the new array.
	 */
	public void setRiviste(Issue[] riviste) {
		ScaffaleFragment.riviste = riviste;
	}

	public boolean isScaffaleActive() {
		return scaffaleActive;
	}

	/**
	 * Returns whether the caller must refresh the grid. With libraryNewData false and issues
	 * already waiting in DataHolder it does nothing and returns false; otherwise it switches to
	 * the first level, loads the level-one issues and returns true. Example: (false, holder empty)
	 * loads and returns true, because updateDataToShow empties the holder after each build.
	 * Existing category groups are passed on so the next build redraws them grouped.
	 */
	public boolean prepareScaffaleFragmentData(Context context, boolean libraryNewData) {

		boolean shouldCallUpdate = false;

		if (!libraryNewData && DataHolder.mLibraryIssues != null) {
			shouldCallUpdate = false;
		} else {
			scaffaleActive = true;
			shouldCallUpdate = true;
			DataHolder.mLibraryIssues = PDFController.getInstance().getLibraryLevel1Issues(context);
			if (categorizedIssues != null)
				DataHolder.categorizedIssues = categorizedIssues;
		}

		return shouldCallUpdate;
	}

	/**
	 * True only when the vector exists and holds at least one entry; taps on the grid are refused
	 * while it does.
	 */
	public boolean checkDownloadInProgress() {
		return downloadProgressInfo != null && downloadProgressInfo.size() > 0;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Rebuilds the data of the level last active; at the detail level reload false makes this
		// a no-op unless issues are waiting in DataHolder.
		if(scaffaleActive)
			updateDataToShow();
		else
			updateDetailDataToShow(false);

		setHasOptionsMenu(true);
		FlurryAgent.logEvent(getString(R.string.flurry_scaffale_event));
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// unregisterReceiver throws when the receiver is not registered; the catch keeps
			// onStop from failing then, but the keep-screen-on flag is then left set.
			getActivity().unregisterReceiver(mDownloadFinishedReceiver);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered in onStart and unregistered in onStop so broadcasts are only handled while
		// the fragment is visible; updateDetailDataToShow calls onStart again on a started
		// fragment, which must not register it a second time.
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
			getActivity().registerReceiver( mDownloadFinishedReceiver, new IntentFilter("it.gear.mobilereplica.DOWNLOAD_FINISHED"));

		// The reset request is consumed once, so later starts do not reload again.
		if (MobileReplicaActivity.isShouldResetScaffale()){
			refreshScaffale();
			MobileReplicaActivity.setShouldResetScaffale(false);
		}

		// The empty-message view may be absent from the activity layout, so it is null-checked
		// below.
		TextView textView = getActivity().findViewById(R.id.empty_message);

		// Normal content is prepared when there are issues, or when the warning cannot or should
		// not be shown (no view, or the library is not the current section); otherwise the bold
		// empty warning is displayed. Example: riviste empty, view present, library current gives
		// the warning branch.
		if((riviste != null && riviste.length > 0) || (textView == null || !((MobileReplicaActivity) getActivity()).isLibraryCurrentSection())){

			if (textView != null) {
				textView.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}

			mIssueVersionUpdateListener = new Callbacks.IssueVersionUpdateListener() {
				@Override
				public void onIssueVersionUpdated(int prodCode, int versionCode, String issueVersion, byte[] cover, Bitmap stampa, String pdfDownloadURL) {
					try {
						if (scaffaleActive)
							refreshScaffale();
						else {
							DataHolder.mLibraryIssues = PDFController.getInstance().getProductIssues(getActivity(),
									riviste[0].getProdCode());
							updateDetailDataToShow(true);
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
			};

			// The coach mark is posted 100 ms later through a Handler on the current thread, after
			// this start pass ends.
			updateScreenTitle();

			//Show coach mark
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// false keeps the single-shot id, so the library coach mark appears only once.
					showCaseView(false);
				}
			}, 100);
		}
		else{

			SpannableString str = new SpannableString(getString(R.string.scaffale_empty_warning));
			// The bold span covers the full warning text.
			str.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.scaffale_empty_warning).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			textView.setText(str);
			textView.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		try {
			// mRefreshContent is cleared only after the reload succeeds; if riviste is null or
			// empty the access throws, the flag stays true and the next resume tries again.
			if (mRefreshContent) {
				if (scaffaleActive)
					refreshScaffale();
				else {
					DataHolder.mLibraryIssues = PDFController.getInstance().getProductIssues(getActivity(),
							riviste[0].getProdCode());
					updateDetailDataToShow(true);
				}

				mRefreshContent = false;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

		super.onResume();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.fav_notes).setVisible(true);

		// From API 23 getColor takes a theme argument; older releases use the single-argument
		// form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			menu.findItem(R.id.fav_notes).getIcon().setColorFilter(getResources().getColor(R.color.ceruleo, null), PorterDuff.Mode.MULTIPLY);
		else
			menu.findItem(R.id.fav_notes).getIcon().setColorFilter(getResources().getColor(R.color.ceruleo), PorterDuff.Mode.MULTIPLY);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.fav_notes) {

			// At the first level a null product code asks for notes and bookmarks of every
			// product; at the detail level only those of the shown product.
			DataHolder.mBookmarksNotes = null;
            if (scaffaleActive)
                DataHolder.mBookmarksNotes = PDFController.getInstance().getAllNotesAndBookmarks(getActivity(), null);
            else
                DataHolder.mBookmarksNotes = PDFController.getInstance().getAllNotesAndBookmarks(getActivity(),
                        riviste[0].getProdCode());

            // A null result shows a message dialog instead of opening the list; PROD_CODE is
            // passed only at the detail level.
            if (DataHolder.mBookmarksNotes == null) {
                MobileReplicaDialog dialog = new MobileReplicaDialog(getActivity(),
                        getString(R.string.no_notes_bookmarks_message));

                dialog.show();
            }
            else {
                Intent intent = new Intent(getActivity(), BookmarksNotesActivity.class);

                if (!scaffaleActive)
                    intent.putExtra("PROD_CODE", riviste[0].getProdCode());
                startActivity(intent);
            }

            return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Open the downloaded file of the issue
	 */
	private void showPDF(Issue issue, int category, int position, View view) {

		// Any exception while resolving or opening the file is printed and the tap does nothing.
		try {
			String prodPdfFile = issue.getPdfFileName();

			// An issue without a file name has nothing local to open.
			if (prodPdfFile == null)
				return;

			String productDir = PDFController.getInstance().getAppPdfFolderPath(getActivity(), prodPdfFile);

			// The path is the folder string followed directly by the file name.
			String pdfFilePath = productDir + prodPdfFile;

			//Check for double page issue
			if (issue.getDoublePageState() == 3) {
				// Issues whose double-page state is 3 open their URI in a web view, before any
				// local file is checked.
				PDFController.getInstance().openWebView(getActivity(), issue.getUri());
				return;
			}

			//If pdf already downloaded
			File pdfFile = new File(pdfFilePath);
			// When the file is missing nothing is opened.
			if (pdfFile.exists()) {
				// Chooses the viewer by extension: "pdf" and "dr" go through the optimization
				// task, "mp4" to the video player, "you" to YouTube; any other extension is
				// ignored.
				switch (Common.getFileExtension(pdfFilePath)) {
					//Pdf
					case "pdf":
					case "dr":
						//Optimize and open the pdf
						mRefreshContent = true;
						// The task runs in the background; onResume reloads the grid afterwards
						// because mRefreshContent was set.
						issue.setSamplePages(-1);
						new BackgroundManager().execute(new PdfOptimizationTask(requireContext(), issue, -1, pdfFilePath));
						// The screen stays on until onStop clears the flag.
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						break;
					//Video
					case "mp4":
						Common.goToVideoPlayer(getActivity(), pdfFilePath, issue.getId());
						break;
					//Youtube
					case "you":
						Common.goToYouTube(getActivity(), pdfFilePath);
						break;
					default:
						break;
				}
				return;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Rotation ends selection mode, and a showing coach mark is hidden and rebuilt 150 ms
		// later.
		super.onConfigurationChanged(newConfig);

		//change title
		updateScreenTitle();

		//close action bar menu
		if (actionMode != null) {
			actionMode.finish();
			isActionModeON = false;
		}

		//If coach is showing close and reshow it
		if (isShowCaseActive()) {
			hideShowCase();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// true omits the single-shot id, so a coach mark already seen is still rebuilt
					// after rotation.
					showCaseView(true);
				}
			}, 150);
		}
	}

	/**
	 * update the screen title and hamburger icon
	 */
	public void updateScreenTitle() {

		// Does nothing unless the library is the current section; errors are printed and ignored.
		try {
			if (!((MobileReplicaActivity) getActivity()).isLibraryCurrentSection())
				return;

			// An empty first level shows the warning and returns before the drawer toggle and
			// listener setup.
			if (scaffaleActive) {
				TextView textView = getActivity().findViewById(R.id.empty_message);
				if (!(riviste != null && riviste.length > 0) && textView != null) {
					SpannableString str = new SpannableString(getString(R.string.scaffale_empty_warning));
					str.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.scaffale_empty_warning).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					textView.setText(str);
					textView.setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
					return;
				}
			}
			else {
				// Without issues the previous static title is kept and set again.
				if (riviste != null && riviste.length > 0)
					title = riviste[0].getProdTitle();

				getActivity().setTitle(title);
			}

			((MobileReplicaActivity) getActivity()).toggleDrawerIndicator();

			setGridListeners();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Update data to show on the library first level
	 */
	public void updateDataToShow() {

		// Marks the first level as active before reading data, even when the data turns out empty.
		scaffaleActive = true;

		// we need to store in a vector all issue we have to show
		Vector<String> titles;
		Vector<Bitmap> bitmaps;

		final MobileReplicaController controller = MobileReplicaController.getNewInstance();

		// The holder is the only input; null means the library is empty and the grid is cleared.
		riviste = DataHolder.mLibraryIssues;

		TextView textView = getActivity().findViewById(R.id.empty_message);

		//Check if produts exist
		if (riviste == null) {
			setImagesToShow(null);

			//Notification when library is empty
			if (textView != null) {
				SpannableString str = new SpannableString(getString(R.string.scaffale_empty_warning));
				str.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.scaffale_empty_warning).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				textView.setText(str);
				textView.setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}

			return;
		}

		if (textView != null) {
			textView.setVisibility(View.GONE);
			getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
		}

		// Pending category groups take priority: they are drawn as sections and consumed once, so
		// the next build is flat unless groups are supplied again.
		if(DataHolder.categorizedIssues != null){

			controller.orderRivista(riviste, MRConstants.ORDER_BY_CATEGORY);

			showCategorizedIssues(DataHolder.categorizedIssues);

			DataHolder.categorizedIssues = null;

			return;
		}

		titles = new Vector();

		bitmaps = new Vector();

		// Created empty on first use, so checkDownloadInProgress returns false until entries are
		// added.
		if (downloadProgressInfo == null)
			downloadProgressInfo = new Vector<>();

		//load demo product set
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(getContext());
		Set<String> demoProductsSet =  sp.getStringSet("DEMO_PROD_CODES", null);

		// fill the issues vector and the grid view array
		for (int i = 0; i != riviste.length; i++) {

			// Caption is product title, newline, upper-cased number label, issue number, dash,
			// year; e.g. title T, number 12, year Y gives "T\n<LABEL> 12 - Y".
			titles.add(riviste[i].getProdTitle() + "\n" + getString(R.string.number).toUpperCase(Locale.getDefault()) + " " + riviste[i].getIssueNumber() + " - " + riviste[i].getIssueYear());
			byte[] image_byte = riviste[i].getCover();
			// decodeByteArray returns null for bytes it cannot decode, which the fallback below
			// handles.
			Bitmap bm = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);

			//One issue is demo
			if(demoProductsSet != null && demoProductsSet.contains(riviste[i].getProdCode())){
				// Demo products replace the decoded cover with the bitmap stored under their
				// product code followed by "demo".
				bm = Common.loadBitmap(getContext(), riviste[i].getProdCode() + "demo");
			}

			// Null or zero-sized bitmaps are replaced by the error cover so every issue keeps a
			// cell.
			if (bm == null || bm.getWidth() == 0 || bm.getHeight() == 0)
				bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.error_cover));
			else
				bitmaps.add(bm);
		}

		// Clearing the holder makes a later prepareScaffaleFragmentData(false) load fresh data.
		DataHolder.mLibraryIssues = null;

		// The base grid takes a vector of sections; the flat list is a single section.
		Vector<Vector<String>> imagesIssues = new Vector<Vector<String>>();
		imagesIssues.add(titles);
		setImagesTitles(imagesIssues);

		Vector<Vector<Bitmap>> images = new Vector<Vector<Bitmap>>();
		images.add(bitmaps);
		setImagesToShow(images);
	}

	/**
	 * Builds the detail level from DataHolder.mLibraryIssues. With reload false and nothing
	 * waiting it keeps the current grid; with reload true it also redraws, clearing the grid when
	 * the holder is empty.
	 */
	public void updateDetailDataToShow(boolean reload){

		scaffaleActive = false;

		if (!reload && DataHolder.mLibraryIssues == null){
			return;
		}

		riviste = DataHolder.mLibraryIssues;

		//Check if issues exist
		if (riviste == null){
			if (reload) {
				setImagesToShow(null);
				invalidateGridView();
			}

			return;
		}

		Vector<String> titles = new Vector<String>();
		Vector<Bitmap> bitmaps = new Vector<Bitmap>();

		// Day, full month name and year in the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault());

		// fill the issues vector and the grid view array
		for (int i = 0; i != riviste.length; i++) {

			//Show number in detail card
			String title = getString(R.string.number).toUpperCase(Locale.getDefault()) + " " + riviste[i].getIssueNumber();

			//Show sub-title in detail card
			if (riviste[i].getIssueTitleSuffix() != null && riviste[i].getIssueTitleSuffix().length() > 0)
				title = title + " (" + riviste[i].getIssueTitleSuffix() + ")";

			//Year detail card
			if(Common.getYearFromDate(riviste[i].getIssueDate()) > 2100)
				title = title + "\n" + riviste[i].getIssueYear();
			else
				//Date on detail card
				title = title + "\n" + sdf.format(riviste[i].getIssueDate());

			// Caption is label plus number, the suffix in parentheses when non-empty, then the
			// year alone when the date's year exceeds 2100, else the formatted date; the local
			// title hides the static field, which stays unchanged.
			titles.add(title);

			byte[] image_byte = riviste[i].getCover();

			Bitmap bm;
			// A null cover falls back to the error image rather than being decoded.
			if(image_byte == null){
				bm = null;
			}
			else
				bm = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);

			if (bm == null)
				bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.error_cover));
			else
				bitmaps.add(bm);
		}

		// The holder is emptied once consumed, as at the first level.
		DataHolder.mLibraryIssues = null;

		Vector<Vector<String>> imagesIssues = new Vector<Vector<String>>();
		imagesIssues.add(titles);
		setImagesTitles(imagesIssues);

		Vector<Vector<Bitmap>> images = new Vector<Vector<Bitmap>>();
		images.add(bitmaps);
		setImagesToShow(images);

		if (reload) {
			// Runs onStart again to redo title, empty-message, listener and coach-mark setup for
			// the new data before redrawing.
			onStart();
			invalidateGridView();
		}
	}

	public void invalidateFragment() {
		invalidateGridView();
	}

	public void orderScreenContent(int orderIdentifier) {

		// At the first level the groups are dropped first, so taps index riviste directly after
		// reordering.
		if (scaffaleActive)
			categorizedIssues = null;

		final MobileReplicaController controller = MobileReplicaController.getNewInstance();

		if (orderIdentifier == MRConstants.ORDER_BY_CATEGORY) {

			if (riviste == null || riviste.length == 0)
				return;

			// Category order builds a flat grid through updateDataToShow, which also marks the
			// first level active; groups are drawn only if DataHolder.categorizedIssues was set.
			riviste = controller.orderRivista(riviste, MRConstants.ORDER_BY_CATEGORY);

			DataHolder.mLibraryIssues = riviste;

			updateDataToShow();

			invalidateGridView();

			currentOrder = MRConstants.ORDER_BY_CATEGORY;
		}
		else if (orderIdentifier == MRConstants.ORDER_BY_DATE) {

			if (riviste == null || riviste.length == 0)
				return;

			// Grids are reset before rebuilding in the new order.
			resetGrids();

			riviste = controller.orderRivista(riviste, MRConstants.ORDER_BY_DATE);

			DataHolder.mLibraryIssues = riviste;

			// Date order rebuilds whichever level is active.
			if (scaffaleActive) {
				updateDataToShow();
				invalidateGridView();
			}
			else
				updateDetailDataToShow(true);

			currentOrder = MRConstants.ORDER_BY_DATE;
		}
		else if (orderIdentifier == MRConstants.ORDER_BY_TITLE) {

			if (riviste == null || riviste.length == 0)
				return;

			resetGrids();

			// Title order applies only at the first level; at the detail level the grids are reset
			// and nothing else changes, currentOrder included.
			if (scaffaleActive) {
				riviste = controller.orderRivista(riviste, MRConstants.ORDER_BY_TITLE);

				DataHolder.mLibraryIssues = riviste;

				updateDataToShow();
				invalidateGridView();

				currentOrder = MRConstants.ORDER_BY_TITLE;
			}
		}
	}

	/**
	 * Show the categories on library's first level
	 */
	private void showCategorizedIssues(Vector<Vector<Issue>> categorizedIssues) {

		// One bitmap vector per category, each becoming one grid section; captions are set to
		// null.
		Vector<Vector<Bitmap>> imagesIssues = new Vector<Vector<Bitmap>>();

		// A null argument yields an empty grid and then null groups.
		for (int i = 0; (categorizedIssues != null && i < categorizedIssues.size()); i++) {

			Vector<Bitmap> bitmaps = new Vector<Bitmap>();

			Vector<Issue> riviste = categorizedIssues.get(i);

			for (int j = 0; j < riviste.size(); j++) {

				byte[] image_byte = riviste.get(j).getCover();
				Bitmap bm = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);
				if (bm == null)
					bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.error_cover));
				else
					bitmaps.add(bm);
			}
			imagesIssues.add(bitmaps);
		}

		setImagesTitles(null);
		setImagesToShow(imagesIssues);

		invalidateFragment();

		// Stored after drawing, so taps resolve issues through these groups.
		this.categorizedIssues = categorizedIssues;
	}

	/**
	 * Delete selected items
	 */
	private void deleteSelectedItems() {

		// Runs only when the user confirms; cancel has no listener.
		View.OnClickListener deletePdfButton = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map<String, String> eventParams = new HashMap<String, String>();

				// Deletes the file of each checked position of riviste and adds its titles to the
				// analytics parameters.
				for (int i = 0; i != gridItemscheckedState.length; i++) {

					if (gridItemscheckedState[i]) {

						eventParams.put("Rivista", riviste[i].getProdTitle() + " - " + riviste[i].getIssueTitle());

						PDFController.getInstance().deletePdf(getActivity(), riviste[i].getPdfFileName(), riviste[i].getId());
					}
				}

				// refresh the scaffale to reload the remaining issues
				if (scaffaleActive)
					refreshScaffale();
				else {
					// After deletion the product is reloaded; when none of its issues remain the
					// activity goes back.
					DataHolder.mLibraryIssues = PDFController.getInstance().getProductIssues(getActivity(), riviste[0].getProdCode());
					if (DataHolder.mLibraryIssues == null)
						getActivity().onBackPressed();
					else
						updateDetailDataToShow(true);
				}

				FlurryAgent.logEvent(getString(R.string.flurry_delete_pdf_event), eventParams);
			}
		};

		MobileReplicaDialog dialog = new MobileReplicaDialog(getActivity(),
				getString(R.string.pdf_deletion_confirm),
				getString(R.string.button_continue),
				deletePdfButton,
				getString(R.string.button_cancel),
				null);

		dialog.show();
	}

	/**
	 * Close action mode
	 */
	public void closeActionMode() {
		// Clears count and grid check marks before finishing the mode, whose destroy callback then
		// finds them already reset.
		selectedItemsCount = 0;
		setGridItemChecked(null);
		if (actionMode != null)
			actionMode.finish();

		isActionModeON = false;
	}

	/**
	 * Show Action menu listener class
	 */
	private class GridMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		/**
		 * The delete item opens the confirmation only when something is checked; the mode finishes
		 * either way.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case MRConstants.MODIFY_FINISH_MENU_ITEM:
					if (selectedItemsCount > 0)
						deleteSelectedItems();
					mode.finish();
					break;

				default:
					return false;
			}

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			isActionModeON = true;

			// Adds the delete item under MODIFY_FINISH_MENU_ITEM, the id matched in
			// onActionItemClicked.
			MenuItem mi = menu.add(Menu.FIRST, MRConstants.MODIFY_FINISH_MENU_ITEM, Menu.FIRST, R.string.menu_finish);
			mi.setIcon(R.drawable.trash_start);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			mode.setTitle("" + selectedItemsCount + " " + getString(R.string.selected));
			actionMode = mode;

			// A fresh checked array sized to riviste is allocated unless the mode is being
			// recreated after rotation.
			if (isRotating)
				isRotating = false;
			else
				gridItemscheckedState = new boolean[riviste.length];

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			isActionModeON = false;

			// While rotating, the selection is kept for the recreated mode.
			if (isRotating)
				return;

			selectedItemsCount = 0;
			setGridItemChecked(null);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false tells the framework the menu did not change.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

			if (scaffaleActive && !riviste[position].isBook()) {

				String toastString = getString(R.string.cannot_delete_issue_message).replace("\u00a7", riviste[position].getProdTitle());

				Toast.makeText(ScaffaleFragment.this.getActivity(), toastString, Toast.LENGTH_SHORT).show();

				//close action mode if this is first selection
				if (selectedItemsCount == 0)
					mode.finish();

				// The count is left unchanged, and a first rejected selection also closes the
				// mode.
				return;
			}

			// At the first level in category order no selection is accepted.
			if(scaffaleActive && currentOrder == MRConstants.ORDER_BY_CATEGORY){

				String toastTitle = getString(R.string.cannot_delete_category_issue_message);
				Toast.makeText(ScaffaleFragment.this.getActivity(), toastTitle, Toast.LENGTH_SHORT).show();

				//close action mode if this is first selection
				if (selectedItemsCount == 0)
					mode.finish();

				return;
			}

			if (checked) {
				selectedItemsCount++;
			}
			else
				selectedItemsCount--;

			mode.setTitle("" + selectedItemsCount + " " + getString(R.string.selected));
			// The flags are passed to the grid so checked cells are drawn.
			gridItemscheckedState[position] = checked;
			setGridItemChecked(gridItemscheckedState);
		}
	}

	/**
	 * Long click on a grid item show multi selection menu
	 */
	private void setGridListeners() {

		// Listeners are attached only once the grid view exists.
		if (mScaffaleGrid != null) {
			GridMultiChoiceModeListener modeListener = new GridMultiChoiceModeListener();
			// Modal multiple choice makes a long press start the action mode handled by
			// GridMultiChoiceModeListener.
			mScaffaleGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			mScaffaleGrid.setMultiChoiceModeListener(modeListener);
			mScaffaleGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

					// false marks the long click as not consumed.
					return false;
				}
			});

			//Start pdf view
			mScaffaleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (riviste == null)
						return;

					// Taps are ignored while items are selected or either coach mark is showing.
					if (selectedItemsCount > 0 || ((MobileReplicaActivity) getActivity()).isMainCaseViewShown() || isShowCaseActive())
						return;

					// Opening is refused while any download is in progress.
					if (checkDownloadInProgress()) {

						MobileReplicaDialog dialog = new MobileReplicaDialog(getActivity(),
								getString(R.string.download_in_progess_warning));

						dialog.show();

						return;
					}

					// Stays 0 unless the tap is resolved through a category section.
					int category = 0;

					//Check if we are in category grid level
					if (scaffaleActive) {
                        Issue selectedIssue;
                        //Get correct issue
						if(categorizedIssues != null) {
                            // Each category grid carries its index as its tag; the groups are
                            // saved in DataHolder so the first level can redraw them later.
                            category = (Integer) parent.getTag();
							selectedIssue = categorizedIssues.get(category).get(position);
							DataHolder.categorizedIssues = categorizedIssues;
						}
						else
							selectedIssue = riviste[position];

						// check if issues is a book
						if(selectedIssue.isBook()){
                            // Books open straight from the first level.
                            showPDF(selectedIssue, category, position, view);
                            return;
						}
						else {
							// Other issues drill down: the product's issues are loaded and the
							// detail level is built and redrawn.
							resetGrids();

							//Show all issues for this product
							DataHolder.mLibraryIssues = PDFController.getInstance().getProductIssues(getActivity(), selectedIssue.getProdCode());

							updateDetailDataToShow(true);
							return;
						}
					} else {
						// At the detail level the tapped position indexes riviste directly.
						showPDF(riviste[position], category, position, view);
					}

				}
			});
		}
	}

	//Reload the library first level issues
	public void refreshScaffale() {

		// Loads fresh level-one issues and rebuilds the flat first level.
		DataHolder.mLibraryIssues = PDFController.getInstance().getLibraryLevel1Issues(getActivity());
		updateDataToShow();
	}

	//coach mark for the library
	public void showCaseView(boolean isRotateDevice) {

		// Built only at the first level with issues, while the main coach mark is not shown and
		// the grid exists.
		if (scaffaleActive && riviste != null && riviste.length > 0
				&& !((MobileReplicaActivity) getActivity()).isMainCaseViewShown() && mScaffaleGrid != null) {

			ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());

			//Apply custom theme
			builder.setStyle(R.style.MRShowcaseTheme);

			// No view is highlighted; the mark shows only title and text.
			builder.setTarget(Target.NONE);

			//Coach mark title
			builder.setContentTitle(R.string.case_library_title);

			//Coach mark message
			builder.setContentText(R.string.case_library_message);

			// The single-shot id limits the mark to one appearance; after rotation it is omitted
			// so the mark is shown again.
			if (!isRotateDevice)
				builder.singleShot(43L);

			// Kept so isShowCaseActive, hideShowCase and performShowCaseClick can reach it.
			mScaffaleCaseView = builder.build();
		}
	}

	public boolean isShowCaseActive() {
		return (mScaffaleCaseView != null && mScaffaleCaseView.isShowing());
	}

	/**
	 * Hide coach mark to properly handle screen rotation
	 */
	public void hideShowCase() {
		if (mScaffaleCaseView != null)
			mScaffaleCaseView.hide();
	}

	/**
	 * Close the coach mark, as its button does
	 *
	 * @return true if the coach mark was showing and got closed
	 */
	public boolean performShowCaseClick() {

		// Hides the mark only when it is currently showing; otherwise returns false.
		if (isShowCaseActive() && mScaffaleCaseView != null) {

			mScaffaleCaseView.hide();

			return true;
		}

		return false;
	}
}
