package it.gear.mobilereplica.model;

import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.fragments.EdicolaMasterGridFragment;
import it.gear.mobilereplica.fragments.HeaderGridFragment;

/**
 * Holds the state of one download and up to three view holders that show its progress. Any of the
 * holders may be null, so a caller updating progress must check each one before use.
 */
public class DownloadProgressInfo {

	private String code;
	
	private int position;
	
	/**
	 * Starts at 0 as an int field, so before the first update the stored value gives no sign that
	 * no progress has been reported yet.
	 */
	private int lastProgress;
	
	private EdicolaFragment.EdicolaViewHolder edicolaViewHolder;
	
	/**
	 * Unlike the other two holders, this one has no screen prefix in its name. Its type is the
	 * second-level holder of the master grid.
	 */
	private EdicolaMasterGridFragment.Level2ViewHolder viewHolder;
	
	private HeaderGridFragment.ViewHolder libraryViewHolder;

	/**
	 * @return the edicolaViewHolder
	 */
	public EdicolaFragment.EdicolaViewHolder getEdicolaViewHolder() {
		return edicolaViewHolder;
	}

	/**
	 * @param edicolaViewHolder the edicolaViewHolder to set
	 */
	public void setEdicolaViewHolder(EdicolaFragment.EdicolaViewHolder edicolaViewHolder) {
		this.edicolaViewHolder = edicolaViewHolder;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return the lastProgress
	 */
	public int getLastProgress() {
		return lastProgress;
	}

	/**
	 * @param lastProgress the lastProgress to set
	 */
	public void setLastProgress(int lastProgress) {
		this.lastProgress = lastProgress;
	}

	/**
	 * @return the viewHolder
	 */
	public EdicolaMasterGridFragment.Level2ViewHolder getViewHolder() {
		return viewHolder;
	}

	/**
	 * @param viewHolder the viewHolder to set
	 */
	public void setViewHolder(EdicolaMasterGridFragment.Level2ViewHolder viewHolder) {
		this.viewHolder = viewHolder;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public HeaderGridFragment.ViewHolder getLibraryViewHolder() {
		return libraryViewHolder;
	}

	public void setLibraryViewHolder(HeaderGridFragment.ViewHolder libraryViewHolder) {
		this.libraryViewHolder = libraryViewHolder;
	}	
}
