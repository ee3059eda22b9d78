package it.gear.mobilereplica.model;

/**
 * A bookmark or note on one page (1-based) of a document, with its thumbnail and the issue it
 * belongs to (null when the issue row is gone).
 */
public class PageAttachments {

	private int pageNum;
	private String note;
	private boolean bookmarked;
	private byte[] thumbnail;
	private String pdfName;
	private String pdfTitle;
	private long modificationDate;
	private Issue issue;

	public PageAttachments() {
	}

	/**
	 * Sets only the page and the thumbnail. Note, bookmark flag and names stay null, false or 0
	 * until they are set.
	 */
	public PageAttachments(int pageNum, byte[] thumbnail) {
		this.pageNum = pageNum;
		this.thumbnail = thumbnail;
	}

	public int getPageNum() { return pageNum; }
	public void setPageNum(int pageNum) { this.pageNum = pageNum; }

	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }

	public boolean isBookmarked() { return bookmarked; }
	public void setBookmarked(boolean bookmarked) { this.bookmarked = bookmarked; }

	/**
	 * Returns the stored array itself, so a change to it shows in this object.
	 */
	public byte[] getThumbnail() { return thumbnail; }
	public void setThumbnail(byte[] thumbnail) { this.thumbnail = thumbnail; }

	public String getPdfName() { return pdfName; }
	public void setPdfName(String pdfName) { this.pdfName = pdfName; }

	public String getPdfTitle() { return pdfTitle; }
	public void setPdfTitle(String pdfTitle) { this.pdfTitle = pdfTitle; }

	/** Epoch milliseconds. */
	public long getModificationDate() { return modificationDate; }
	public void setModificationDate(long modificationDate) { this.modificationDate = modificationDate; }

	/**
	 * Null when the issue row is gone, so callers must check before use.
	 */
	public Issue getIssue() { return issue; }
	public void setIssue(Issue issue) { this.issue = issue; }
}
