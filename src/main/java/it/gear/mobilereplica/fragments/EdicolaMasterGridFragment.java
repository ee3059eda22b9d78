/*
 * Shows a paged grid of issue covers inside a fragment, filling each cell from vectors and arrays
 * that callers set by position: titles, bitmaps, file names, icon flags, issues, URLs and hashes.
 * The adapter reports itemsCount cells. It grows that count by gridVisibleThreshold whenever the
 * last counted cell is bound, up to the number of titles. Cover bitmaps come from
 * EdicolaDetailsImageLoaderTask batches, started on reset, when scrolling stops and from
 * startNewDownloadTask, and handleImageDownloaded stores each result and redraws the grid. Every
 * one of those starts is skipped, in all instances, once the static noMoreImagedownload flag is
 * set.
 */
package it.gear.mobilereplica.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.EdicolaDetailsImageLoaderTask;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.widgets.TextProgressBar;
import it.gear.wki.edicolapro.R;

import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class EdicolaMasterGridFragment extends Fragment
{
	/**
	 * Caches the views of one cell so a recycled cell is rebound without lookups; position records
	 * the cell it last showed, and getView compares it to hide a progress bar left from another
	 * item.
	 */
	public static class Level2ViewHolder
	{
		View background;
		TextView price;
		TextView description;
		TextView category;
		TextView title;
		ImageView cover;
		ImageView country;
		ImageView status;
		TextView numYear;
		Button openButton;
		ImageView spinner;
		RelativeLayout details;
		TextProgressBar progressBar;
		int position;
	}

	private GridView gridView;
	/**
	 * Indexed like grid positions and handed by reference to each loader task;
	 * handleImageDownloaded overwrites an entry with a marker string once its image has been
	 * handled.
	 */
	private String[] imageUrls;
	private String[] hash;
	@SuppressWarnings("rawtypes")
	private Vector<EdicolaDetailsImageLoaderTask> runningImageLoaderTasks;

	private ImageAdapter mAdapter;
	/**
	 * Bitmap drawn for each position; handleImageDownloaded replaces by index, so the vector must
	 * already hold an element at every index a task can load.
	 */
	private Vector<Bitmap> imagesToShow;
	private Vector<String> imagesTitles;
	private Vector<String> fileNames;
	/**
	 * Read by index for every bound cell, so it must cover every position below itemsCount.
	 */
	protected Issue[] issues;

	private boolean activateSpinner;
	/**
	 * True marks a cell whose status shows the download icon and, while activateSpinner is set, a
	 * rotating spinner; handleImageDownloaded sets the loaded index to false.
	 */
	private Vector<Boolean> showIcon;
	private Vector<Boolean> showDownloadIcon;

	private String mIssueCategory;
	protected FrameLayout fragmentLayout;

	private AbsListView.OnScrollListener onScrollListener;

	/**
	 * Product codes whose covers get the demo ribbon; null when the preference is absent, which
	 * disables the ribbon.
	 */
	private Set<String> mDemoCodesSet;
	protected Vector<DownloadProgressInfo> mLvl2DownloadProgressInfo;
	protected Bitmap mBadgeBitmap;
	/**
	 * Number of cells the adapter reports; it starts at 0, so nothing is shown until a caller sets
	 * it.
	 */
	private int itemsCount = 0;

	private DisplayMetrics dm;
	protected int mCoverWidth = 0;
	protected int mCoverHeight = 0;
	/**
	 * Page size: getView grows itemsCount by this much, the first batch loads one and a half times
	 * it, and startNewDownloadTask loads half of it.
	 */
	protected int gridVisibleThreshold = 12;
	private boolean isTablet = true;

	/**
	 * Until a subclass sets this, handleImageDownloaded ignores every result.
	 */
	protected boolean handleLoadTask = false;
	/**
	 * Static, so once set by any instance it blocks new loader tasks in all instances.
	 */
	protected static boolean noMoreImagedownload = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.initLayout();
		// Decoded once and composited onto every demo cover in getView.
		mBadgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_demo);
		return this.gridView;
	}

	protected void resetFragmentVariables()
	{
		try
		{
			dm = this.getResources().getDisplayMetrics();
			isTablet = Common.isTablet(getActivity(), dm);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			mDemoCodesSet = sp.getStringSet("DEMO_PROD_CODES", null);
			if(fragmentLayout != null)
			{
				// The grid is rebuilt only when the layout is empty or its first child is a
				// SwipeRefreshLayout; any other first child is left in place.
				if((fragmentLayout.getChildCount() > 0 && fragmentLayout.getChildAt(0) instanceof SwipeRefreshLayout) || fragmentLayout.getChildCount() == 0)
				{
					fragmentLayout.removeAllViews();
					this.initLayout();
					fragmentLayout.addView(this.gridView);
				}
			}

			if(runningImageLoaderTasks == null)
				runningImageLoaderTasks = new Vector<EdicolaDetailsImageLoaderTask>();

			if(noMoreImagedownload == false)
			{
				@SuppressWarnings("rawtypes")
				EdicolaDetailsImageLoaderTask imageLoaderTask = new EdicolaDetailsImageLoaderTask(getActivity(), this.gridVisibleThreshold + (this.gridVisibleThreshold / 2), this.imageUrls, this.hash, this.mAdapter, 0);
				new BackgroundManager().execute(imageLoaderTask);
				runningImageLoaderTasks.add(imageLoaderTask);
			}
		} 
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Notifies through the grid's own adapter, so a count set before the grid exists is only
	 * picked up when it is next built.
	 */
	public void setItemsCount(int pItemsCount)
	{
		this.itemsCount = pItemsCount;
		if(gridView != null)
			((ImageAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}

	protected void invalidateGridView()
	{
		if(this.gridView != null)
			this.gridView.invalidateViews();
	}

	/**
	 * Replaces the listener built in initLayout, dropping its idle-time image loading and toolbar
	 * handling; a later initLayout call installs a new default listener and overwrites it again.
	 */
	protected void setGridLoadOnScrollListener(AbsListView.OnScrollListener pOnScrollListener)
	{
		this.onScrollListener = pOnScrollListener;
		if(this.gridView != null)
			this.gridView.setOnScrollListener(pOnScrollListener);
	}

	public void setImagesTitles(Vector<String> imagesTitles)
	{
		this.imagesTitles = imagesTitles;
	}

	public void setFileNames(Vector<String> pFileNames)
	{
		this.fileNames = pFileNames;
	}

	public void setImagesToShow(Vector<Bitmap> pImagesToShow)
	{
		this.imagesToShow = pImagesToShow;
	}

	public void setShowIcon(Vector<Boolean> pShowIcon)
	{
		this.showIcon = pShowIcon;
	}

	public void setShowDownloadIcon(Vector<Boolean> pShowDownloadIcon)
	{
		this.showDownloadIcon = pShowDownloadIcon; 
	}

	public void setIssueCategory(String pIssueCategory)
	{
		this.mIssueCategory = pIssueCategory; 
	}

	public void startAnimatedSpinner()
	{
		activateSpinner = true;
	}

	public void stopAnimatedSpinner()
	{
		activateSpinner = false;
	}

	public void setImageUrls(String[] imageUrls)
	{
		this.imageUrls = imageUrls;
	}

	public String[] getImageUrls()
	{
		return imageUrls;
	}

	@SuppressWarnings("rawtypes")
	protected void cancelImageLoadingTasks()
	{
		// Removing index i shifts the next task down into i, so i-- keeps reading index 0 until
		// every task is cancelled and the vector is empty.
		for(int i = 0; runningImageLoaderTasks != null && i < runningImageLoaderTasks.size(); i++)
		{
			runningImageLoaderTasks.get(i).cancel();   
			runningImageLoaderTasks.remove(i);
			i--;
		}
	} 

	public String[] getHash()
	{
		return hash;
	}

	public void setHash(String[] hash)
	{
		this.hash = hash;
	}

	private void initLayout()
	{
		try 
		{
			onScrollListener = new AbsListView.OnScrollListener()
			{
				int lastFvi = 0;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// When scrolling stops, one task loads the cells currently on screen, using
					// the values the last onScroll stored.
					if(scrollState == SCROLL_STATE_IDLE && noMoreImagedownload == false)
					{
						@SuppressWarnings("rawtypes")
						EdicolaDetailsImageLoaderTask imageLoaderTask = new EdicolaDetailsImageLoaderTask(getActivity(), visibleItemCount, imageUrls, hash, mAdapter, firstVisibleItem);
						new BackgroundManager().execute(imageLoaderTask);
						runningImageLoaderTasks.add(imageLoaderTask);
					}
				}

				@Override
				public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
				{
					this.firstVisibleItem = firstVisibleItem;
					this.visibleItemCount = visibleItemCount;

					final int ITEMS_THRESHOLD = 1;
					int translationDirection = 0;
					// Moving back toward the start gives MIN_VALUE, moving forward gives
					// MAX_VALUE, and an unchanged first row gives 0.
					if(lastFvi - firstVisibleItem > 0)
						translationDirection = Integer.MIN_VALUE;
					else if(lastFvi != firstVisibleItem)
						translationDirection = Integer.MAX_VALUE;

					// Past the second row the offset is MAX_VALUE, otherwise 0; for example, first
					// visible item 5 gives MAX_VALUE.
					int scrollOffset = firstVisibleItem > ITEMS_THRESHOLD ? Integer.MAX_VALUE : 0;

					Common.onMainContentScrolled(scrollOffset, translationDirection, getActivity().findViewById(R.id.toolbar));
					// Stored so the next onScroll can compare against it.
					lastFvi = firstVisibleItem;
				}

				private int firstVisibleItem;
				private int visibleItemCount;
			};

			gridView = (GridView) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_view, null);
			gridView.setAdapter(mAdapter = new ImageAdapter(getActivity()));

			gridView.setTag(0);
			gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			gridView.setOnScrollListener(onScrollListener);
			TypedValue tv = new TypedValue();
			// With a 56dp bar at density 2 the top padding is 112 + 34 = 146 px and the bottom
			// padding is 20 px.
			if(getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);
				// keep the first row clear of the action bar
				actionBarHeight = (int)(actionBarHeight + dm.density * 17);
				int extraPadding = (int)(dm.density * 10);

				gridView.setPadding(0, actionBarHeight, 0, extraPadding);
			}

		} 
		catch(Exception ex) {ex.getMessage();}
	}

	/**
	 * Empty here; both click listeners in getView call it with level 0, the clicked position and
	 * the cell's grandparent view.
	 */
	protected void handleItemClickAction(int level, int position, View clickedView){}

	/**
	 * Returns false here, so by default a loaded image never sets noMoreImagedownload.
	 */
	protected boolean onImageLoadingComplete(int level, int imageIndex, Bitmap loadedBitmap, String imageUri){return false;}

	public class ImageAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public ImageAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return itemsCount;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Binding the last counted cell grows the count when titles remain: with 12 counted
			// and 30 titles, position 11 raises it to 24, then position 23 raises it to 30 rather
			// than 36.
			if(imagesTitles != null && position == getCount()-1 && itemsCount < imagesTitles.size())
			{
				int newCount = itemsCount + gridVisibleThreshold;
				this.setItemsCount(newCount > imagesTitles.size() ? imagesTitles.size() : newCount);
			}

			Level2ViewHolder holder;

			if(convertView == null)
			{
				// The edicola_layout integer resource picks between two cell layouts; any value
				// other than 2 uses image_edicola.
				if(getResources().getInteger(R.integer.edicola_layout) == 2)
					convertView = inflater.inflate(R.layout.edicola_layout_2, null);
				else	
					convertView = inflater.inflate(R.layout.image_edicola, null);

				holder = new Level2ViewHolder();
				holder.background = convertView.findViewById(R.id.background);
				holder.price = convertView.findViewById(R.id.price);
				holder.cover = convertView.findViewById(R.id.cover);
				holder.status = convertView.findViewById(R.id.status);
				holder.country = convertView.findViewById(R.id.country);
				holder.description = convertView.findViewById(R.id.descr);
				holder.title = convertView.findViewById(R.id.image_title);
				holder.category = convertView.findViewById(R.id.category);
				holder.numYear = convertView.findViewById(R.id.number_year);
				holder.openButton = convertView.findViewById(R.id.button_open);
				holder.spinner = convertView.findViewById(R.id.spinner_icon);
				holder.details = convertView.findViewById(R.id.details_holder);
				holder.progressBar = convertView.findViewById(R.id.download_progressBar);
				// Sizes below are taken from the cover, whose layout params must be FrameLayout
				// params or the cast fails.
				FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) holder.cover.getLayoutParams();

				android.view.ViewGroup.LayoutParams progressParm = holder.progressBar.getLayoutParams();
				// The bar is six sevenths of the cover width using integer division, so a 210 px
				// cover gives 210 - 30 = 180 px.
				progressParm.width = coverParams.width - (coverParams.width / 7);

				holder.progressBar.setLayoutParams(progressParm); 

				holder.cover.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View clickedView)
					{
						try
						{
							// The tag holds the position set on each bind, so a recycled cell
							// reports its current item; exceptions are caught and dropped.
							EdicolaMasterGridFragment.this.handleItemClickAction(0, (Integer) clickedView.getTag(), (View)clickedView.getParent().getParent());
						}
						catch(Exception ex){ex.getMessage();}
					}
				});

				holder.openButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View clickedView) 
					{
						try
						{
							EdicolaMasterGridFragment.this.handleItemClickAction(0, (Integer) clickedView.getTag(), (View)clickedView.getParent().getParent());
						}
						catch(Exception ex){ex.getMessage();}
					}
				});

				if(getResources().getBoolean(R.bool.hide_status_icon))
					holder.status.setVisibility(View.GONE);
				else
					holder.status.setVisibility(View.VISIBLE);

				android.view.ViewGroup.LayoutParams detailsParms = holder.details.getLayoutParams();
				detailsParms.height = coverParams.height;
				holder.details.setLayoutParams(detailsParms);
                                        
				android.view.ViewGroup.LayoutParams backgroundParams = holder.background.getLayoutParams();

				backgroundParams.height = coverParams.height;

				// With shadows on, the background takes the details width and is 7dp shorter than
				// the cover.
				if(getResources().getBoolean(R.bool.handle_shadow))
				{
					DisplayMetrics dm = getResources().getDisplayMetrics();
					backgroundParams.width = detailsParms.width;
					backgroundParams.height = (int) (coverParams.height - (dm.density * 7));
				}

				holder.background.setLayoutParams(backgroundParams);
				holder.title.setAllCaps(true);

				convertView.setTag(holder);
			} 
			else
			{
				holder = (Level2ViewHolder) convertView.getTag();
			}      

			try
			{
				// A cell moved to another item hides its progress bar; the loop at the end shows
				// it again if that item has a download running.
				if(holder.position != position)
					holder.progressBar.setVisibility(View.GONE);
				holder.position = position;
				holder.cover.setTag(position);
				holder.openButton.setTag(position);

				if(imagesTitles != null && imagesTitles.size() > position)
				{
					String numYearString = imagesTitles.get(position).trim();
					// Text before the first newline becomes the title and the rest becomes
					// numYear; a title without a newline leaves both views as they were.
					if(numYearString.contains("\n"))
					{
						String number = numYearString.substring(0, numYearString.indexOf("\n"));
						String year = numYearString.substring(numYearString.indexOf("\n") + 1, numYearString.length());
						holder.title.setText(number);
						holder.numYear.setText(year);
					}
				}

				// Version, download size and flag are hidden first, so a recycled row shows only
				// those of the item it now shows.
				holder.price.setVisibility(View.GONE);
				holder.description.setVisibility(View.GONE);
				holder.country.setVisibility(View.GONE);

				if(getResources().getBoolean(R.bool.show_document_version_number) && StringUtils.isNotEmpty(issues[position].getIssueVersion()))
				{
					holder.price.setVisibility(View.VISIBLE);
					holder.price.setText(getString(R.string.version_number, issues[position].getIssueVersionToShow()));
				}

				if(getResources().getBoolean(R.bool.show_download_size_second_level) && issues[position].getDownloadSize() > 0)
				{
					String formattedSize = Common.formatFileSize(getActivity(), issues[position].getDownloadSize());
					if(StringUtils.isNotEmpty(formattedSize))
					{
						holder.description.setVisibility(View.VISIBLE);
						// The formatted size replaces every § placeholder in the download_size
						// string.
						holder.description.setText(getString(R.string.download_size).replace("§", "" + formattedSize));
					}
				}

				if(getResources().getBoolean(R.bool.support_multi_language_docs) && StringUtils.isNotEmpty(issues[position].getIssueCountry()))
				{
					String countryString = issues[position].getIssueCountry();
					String imagePath = MobileReplicaController.getNewInstance().getLangImageName(getActivity(), countryString, false);
					// The flag is shown only when the file at the returned path decodes to a
					// drawable.
					Drawable countryImage = Drawable.createFromPath(imagePath);
					if(countryImage != null)
					{
						holder.country.setVisibility(View.VISIBLE);
						holder.country.setImageDrawable(countryImage);
					}
				}
				// Demo items get a composite of their cover with the ribbon and demo text, rebuilt
				// on each bind.
				if(mDemoCodesSet != null && mDemoCodesSet.contains(issues[position].getProdCode()))
				{
					holder.cover.setImageBitmap(Common.addBitmapEffects(imagesToShow.get(position), mBadgeBitmap, getString(R.string.demo), getResources().getDimensionPixelOffset(R.dimen.demo_ribbon_text_size), getResources().getDimensionPixelOffset(R.dimen.demo_ribbon_x), getResources().getDimensionPixelOffset(R.dimen.demo_ribbon_y)));
				}
				else
					holder.cover.setImageBitmap(imagesToShow.get(position));
				holder.category.setText(mIssueCategory);

				if(showIcon != null && position < showIcon.size())
				{
					if(showIcon.get(position))
					{
						if(imagesTitles != null)
							holder.status.setImageResource(R.drawable.download);

						// With showIcon true and the spinner off, the spinner view is left as the
						// previous bind set it.
						if(activateSpinner)
						{
							if(isTablet)
								holder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin));
							else
								holder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin_small));
							Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
							holder.spinner.startAnimation(rotation);
							holder.spinner.setVisibility(View.VISIBLE);
						}      
					}
					else
					{
						holder.spinner.clearAnimation();
						holder.spinner.setVisibility(View.GONE);      
					}
				}
				if(getResources().getBoolean(R.bool.special_handle_docs_2_levels))
					holder.numYear.setVisibility(View.GONE);

				// The label and status icon come from the first matching case: download pending, a
				// pdf, web or dr file, or anything else, including a null fileNames, treated as
				// video.
				if(showDownloadIcon != null && position < showDownloadIcon.size() && showDownloadIcon.get(position))
				{
					holder.openButton.setText(R.string.download);
					holder.status.setImageResource(R.drawable.download);
				}
				else if(fileNames != null && (Common.getFileExtension(fileNames.get(position)).equalsIgnoreCase("pdf") || Common.getFileExtension(fileNames.get(position)).equalsIgnoreCase("web") || Common.getFileExtension(fileNames.get(position)).equalsIgnoreCase("dr")))
				{
					if(issues[position].getDoublePageState() == 3)
						holder.openButton.setText(R.string.start);
					else
						holder.openButton.setText(R.string.read);
					holder.status.setImageResource(R.drawable.issue_detail_view);
				}
				else
				{
					holder.openButton.setText(R.string.play);
					holder.status.setImageResource(R.drawable.video);
				}	

				// Each progress entry for this position gets the holder, so later progress updates
				// reach whichever cell now shows the item.
				for (int i = 0; mLvl2DownloadProgressInfo != null && i < mLvl2DownloadProgressInfo.size(); i++)
				{
					if(mLvl2DownloadProgressInfo.get(i).getPosition() == position)
					{  
						holder.progressBar.setTag("");
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.progressBar.setProgress(mLvl2DownloadProgressInfo.get(i).getLastProgress());
						mLvl2DownloadProgressInfo.get(i).setViewHolder(holder);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return convertView;
		}

		public void setItemsCount(int pItemsCount)
		{
			itemsCount = pItemsCount;
			notifyDataSetChanged();
		}

		@SuppressWarnings("rawtypes")
		public void handleImageDownloaded(final int imageIndex, Bitmap downloadedImage, String imageUri)
		{
			if(handleLoadTask == false) 
				return;

			// A failed load shows the error cover and records a different marker, so the two
			// outcomes stay distinguishable in imageUrls.
			if(downloadedImage == null)
			{
				downloadedImage = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover);
				imageUrls[imageIndex] = "NoLoad--Error";
			}
			else
				imageUrls[imageIndex] = "NoLoad";   

			// A true return from the hook sets the static flag and halts further image loading in
			// every instance.
			if(onImageLoadingComplete(0, imageIndex, downloadedImage, imageUri) == true)
				noMoreImagedownload = true;

			imagesToShow.set(imageIndex, downloadedImage);

			try
			{
				// Posted through runOnUiThread so the redraw runs on the UI thread whichever
				// thread delivers the image; a detached fragment throws here, and that exception
				// is caught.
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(gridView != null)
							gridView.invalidateViews();
					}
				});
			}
			catch(Exception ex){ex.getMessage();}

			showIcon.set(imageIndex, false);
		}

		@SuppressWarnings("rawtypes")
		public void startNewDownloadTask(int start)
		{
			// The batch ends just before start: start 20 loads 6 images from 14, while any start
			// of 6 or less gives a value that is not above 0 and starts nothing.
			int imagesCount = gridVisibleThreshold/2;
			start = start - imagesCount;
			
			if(start > 0 && noMoreImagedownload == false)
			{
				EdicolaDetailsImageLoaderTask imageLoaderTask = new EdicolaDetailsImageLoaderTask(getActivity(), imagesCount, imageUrls, hash, mAdapter, start);
				new BackgroundManager().execute(imageLoaderTask);
				runningImageLoaderTasks.add(imageLoaderTask);
			}
		}
		
		@SuppressWarnings("rawtypes")
		public void removeDownloadTask(EdicolaDetailsImageLoaderTask imageLoaderTask)
		{
			// Matches by reference and removes only the first occurrence.
			for (int i = 0; i < runningImageLoaderTasks.size(); i++)
			{
				if(runningImageLoaderTasks.get(i) == imageLoaderTask)
				{
					runningImageLoaderTasks.remove(i);
					break;
				}
			}
		}
	}
}
