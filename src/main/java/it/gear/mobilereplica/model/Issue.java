package it.gear.mobilereplica.model;

import java.util.Date;
import java.util.List;

/**
 * A mutable data holder for one issue or book. No setter checks its input, so every reference
 * field may be null and every number may be 0 until it is set.
 */
public final class Issue {

    private String id;

    private String uri;

    private String commands;

    private boolean hasAttachments;

    private String pdfUrl;

    private String prodCode;

    private String imageUrl;

    private String prodTitle;

    private Date issueDate;

    private String issueTitle;

    private String pdfFileName;

    private int order;

    private int pdfSize;

    private boolean alreadyDownloaded;

    private boolean share;

    /**
     * The array is stored and returned as the same reference. A change made through either the
     * getter or the setter's argument is seen by every holder of this Issue.
     */
    private byte[] cover;

    private int samplePages;

    private String imageName;

    private String category;

    private String signature;

    /**
     * This is a long, not an int, so values above the int range keep their full value.
     */
    private long asyncKeyData;

    private String issueYear;

    private String issueNumber;

    private String issueTitleSuffix;

    /**
     * This field and the others prefixed with "m" use a shorter getter and setter name. For
     * example, mFrontCoverCount is read through getFrontCoverCount.
     */
    private int mFrontCoverCount;

    /**
     * The accessors are isBook and setBook, not isIsBook. The same naming is used for isOnlyShop
     * and isFree.
     */
    private boolean isBook;

    private String sku;

    private int booksCount;

    private String lastIssueHash;

    private int countNotOpened;

    /**
     * Date is mutable and is stored without copying. Changing the passed Date later changes this
     * Issue's download date.
     */
    private Date downloadDate;

    private Date lastOpenedDate;

    /**
     * The explicit 0 matches the default int value. A fresh Issue therefore reports page 0 until a
     * setter runs.
     */
    private int lastOpenedPage = 0;

    /**
     * The list is kept by reference. Adding to the list a caller passed in also changes what
     * getHashChildren returns, and it may be null.
     */
    private List<String> mHashChildren;

    private String mIssueCountry;

    private String mIssueVersion;

    private String mIssueVersionToShow;

    /**
     * This is a plain int with no constants or checks here. Any value is accepted.
     */
    private int mDoublePageState;

    private int mDownloadSize;

    private boolean isOnlyShop;

    private boolean mReserved;

    private boolean isFree;

    public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the pdfUrl
	 */
	public String getPdfUrl() {
		return pdfUrl;
	}

	/**
	 * @param pdfUrl the pdfUrl to set
	 */
	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	/**
	 * @return the prodCode
	 */
	public String getProdCode() {
		return prodCode;
	}

	/**
	 * @param prodCode the prodCode to set
	 */
	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the prodTitle
	 */
	public String getProdTitle() {
		return prodTitle;
	}

	/**
	 * @param prodTitle the prodTitle to set
	 */
	public void setProdTitle(String prodTitle) {
		this.prodTitle = prodTitle;
	}

	/**
	 * @return the issueDate
	 */
	public Date getIssueDate() {
		return issueDate;
	}

	/**
	 * @param issueDate the issueDate to set
	 */
	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	/**
	 * @return the issueTitle
	 */
	public String getIssueTitle() {
		return issueTitle;
	}

	/**
	 * @param issueTitle the issueTitle to set
	 */
	public void setIssueTitle(String issueTitle) {
		this.issueTitle = issueTitle;
	}

	/**
	 * @return the pdfFileName
	 */
	public String getPdfFileName() {
		return pdfFileName;
	}

	/**
	 * @param pdfFileName the pdfFileName to set
	 */
	public void setPdfFileName(String pdfFileName) {
		this.pdfFileName = pdfFileName;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return the pdfSize
	 */
	public int getPdfSize() {
		return pdfSize;
	}

	/**
	 * @param pdfSize the pdfSize to set
	 */
	public void setPdfSize(int pdfSize) {
		this.pdfSize = pdfSize;
	}

	/**
	 * @return the alreadyDownloaded
	 */
	public boolean isAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	/**
	 * @param alreadyDownloaded the alreadyDownloaded to set
	 */
	public void setAlreadyDownloaded(boolean alreadyDownloaded) {
		this.alreadyDownloaded = alreadyDownloaded;
	}

	/**
	 * @return the cover
	 */
	public byte[] getCover() {
		return cover;
	}

	/**
	 * @param cover the cover to set
	 */
	public void setCover(byte[] cover) {
		this.cover = cover;
	}

	/**
	 * @return the samplePages
	 */
	public int getSamplePages() {
		return samplePages;
	}

	/**
	 * @param samplePages the samplePages to set
	 */
	public void setSamplePages(int samplePages) {
		this.samplePages = samplePages;
	}

	/**
	 * @return the imageName
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * @param imageName the imageName to set
	 */
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the issueYear
	 */
	public String getIssueYear() {
		return issueYear;
	}

	/**
	 * @param issueYear the issueYear to set
	 */
	public void setIssueYear(String issueYear) {
		this.issueYear = issueYear;
	}

	/**
	 * @return the issueNumber
	 */
	public String getIssueNumber() {
		return issueNumber;
	}

	/**
	 * @param issueNumber the issueNumber to set
	 */
	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}

	/**
	 * @return the issueTitleSuffix
	 */
	public String getIssueTitleSuffix() {
		return issueTitleSuffix;
	}

	/**
	 * @param issueTitleSuffix the issueTitleSuffix to set
	 */
	public void setIssueTitleSuffix(String issueTitleSuffix) {
		this.issueTitleSuffix = issueTitleSuffix;
	}

	/**
	 * @return the sku
	 */
	public String getSku() {
		return sku;
	}

	/**
	 * @param sku the sku to set
	 */
	public void setSku(String sku) {
		this.sku = sku;
	}

	/**
	 * @return the lastIssueHash
	 */
	public String getLastIssueHash() {
		return lastIssueHash;
	}

	/**
	 * @param lastIssueHash the lastIssueHash to set
	 */
	public void setLastIssueHash(String lastIssueHash) {
		this.lastIssueHash = lastIssueHash;
	}

	/**
	 * @return the countNotOpened
	 */
	public int getCountNotOpened() {
		return countNotOpened;
	}

	/**
	 * @param countNotOpened the countNotOpened to set
	 */
	public void setCountNotOpened(int countNotOpened) {
		this.countNotOpened = countNotOpened;
	}

	/**
	 * @return the isBook
	 */
	public boolean isBook() {
		return isBook;
	}

	/**
	 * @param isBook the isBook to set
	 */
	public void setBook(boolean isBook) {
		this.isBook = isBook;
	}

	/**
	 * @return the lastOpenedDate
	 */
	public Date getLastOpenedDate() {
		return lastOpenedDate;
	}

	/**
	 * @param lastOpenedDate the lastOpenedDate to set
	 */
	public void setLastOpenedDate(Date lastOpenedDate) {
		this.lastOpenedDate = lastOpenedDate;
	}

	/**
	 * @return the downloadDate
	 */
	public Date getDownloadDate() {
		return downloadDate;
	}

	/**
	 * @param downloadDate the downloadDate to set
	 */
	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	/**
	 * @return the lastOpenedPage
	 */
	public int getLastOpenedPage() {
		return lastOpenedPage;
	}

	/**
	 * @param lastOpenedPage the lastOpenedPage to set
	 */
	public void setLastOpenedPage(int lastOpenedPage) {
		this.lastOpenedPage = lastOpenedPage;
	}

	/**
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @param signature the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * @return the isOnlyShop
	 */
	public boolean isOnlyShop() {
		return isOnlyShop;
	}

	/**
	 * @param isOnlyShop the isOnlyShop to set
	 */
	public void setOnlyShop(boolean isOnlyShop) {
		this.isOnlyShop = isOnlyShop;
	}

	/**
	 * @return the asyncKeyData
	 */
	public long getAsyncKeyData() {
		return asyncKeyData;
	}

	/**
	 * @param asyncKeyData the asyncKeyData to set
	 */
	public void setAsyncKeyData(long asyncKeyData) {
		this.asyncKeyData = asyncKeyData;
	}

	/**
	 * @return the mIssueVersion
	 */
	public String getIssueVersion() {
		return mIssueVersion;
	}

	/**
	 * @param mIssueVersion the mIssueVersion to set
	 */
	public void setIssueVersion(String mIssueVersion) {
		this.mIssueVersion = mIssueVersion;
	}

	/**
	 * @return the mDoublePageState
	 */
	public int getDoublePageState() {
		return mDoublePageState;
	}

	/**
	 * @param mDoublePageState the mDoublePageState to set
	 */
	public void setDoublePageState(int mDoublePageState) {
		this.mDoublePageState = mDoublePageState;
	}

	/**
	 * @return the mDownloadSize
	 */
	public int getDownloadSize() {
		return mDownloadSize;
	}

	/**
	 * @param mDownloadSize the mDownloadSize to set
	 */
	public void setDownloadSize(int mDownloadSize) {
		this.mDownloadSize = mDownloadSize;
	}

	/**
	 * @return the mIssueCountry
	 */
	public String getIssueCountry() {
		return mIssueCountry;
	}

	/**
	 * @param mIssueCountry the mIssueCountry to set
	 */
	public void setIssueCountry(String mIssueCountry) {
		this.mIssueCountry = mIssueCountry;
	}

	/**
	 * @return the mReserved
	 */
	public boolean isReserved() {
		return mReserved;
	}

	/**
	 * @param mReserved the mReserved to set
	 */
	public void setReserved(boolean mReserved) {
		this.mReserved = mReserved;
	}

	/**
	 * @return the booksCount
	 */
	public int getBooksCount() {
		return booksCount;
	}

	/**
	 * @param booksCount the booksCount to set
	 */
	public void setBooksCount(int booksCount) {
		this.booksCount = booksCount;
	}

	/**
	 * @return the mHashChildren
	 */
	public List<String> getHashChildren() {
		return mHashChildren;
	}

	/**
	 * @param mHashChildren the mHashChildren to set
	 */
	public void setHashChildren(List<String> mHashChildren) {
		this.mHashChildren = mHashChildren;
	}
	/**
	 * @return the mIssueVersionToShow
	 */
	public String getIssueVersionToShow() {
		return mIssueVersionToShow;
	}

	/**
	 * @param mIssueVersionToShow the mIssueVersionToShow to set
	 */
	public void setIssueVersionToShow(String mIssueVersionToShow) {
		this.mIssueVersionToShow = mIssueVersionToShow;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getCommands() {
		return commands;
	}

	public void setCommands(String commands) {
		this.commands = commands;
	}

	/**
	 * @return the mFrontCoverCount
	 */
	public int getFrontCoverCount() {
		return mFrontCoverCount;
	}

	/**
	 * @param mFrontCoverCount the mFrontCoverCount to set
	 */
	public void setFrontCoverCount(int mFrontCoverCount) {
		this.mFrontCoverCount = mFrontCoverCount;
	}

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}
}
