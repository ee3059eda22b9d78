package it.gear.mobilereplica.model;

import java.util.List;

/**
 * A mutable catalogue entry with no validation. Details of a single issue are held in
 * productDetails as an Issue.
 */
public final class Product {

    /**
     * This is an Issue reference that can be shared. Changes made through it are visible to every
     * Product or caller that holds the same Issue.
     */
    private Issue productDetails;

    private boolean downloaded;

    private String type;

    /**
     * This field only has a setter. Nothing in this class reads storeTitle back.
     */
    private String storeTitle;

    private String productTitle;

    private String productCode;

    private String imageUrl;

    private String issuesUrl;

    private String lastIssueTitle;

    private String lastIssueYear;

    /**
     * This field only has a setter. Unlike lastIssueDateUtc, which is a long, it is held as a
     * String.
     */
    private String lastIssueDate;

    private String lastIssueNumber;

    /**
     * The value is kept as a long, so it is not limited to the int range.
     */
    private long lastIssueDateUtc;

    private String status;

    /**
     * The array is stored and returned by reference, the same as Issue's cover. It is not copied.
     */
    private byte[] cover;

    /**
     * The list is stored as given and may be null. Code that loops over getStoreInfos should
     * handle null.
     */
    private List<StoreInfo> storeInfos;

    private String category;

    private int issuesCount;

    private String description;

    private String lastIssueHash;

    /**
     * This is a boxed Integer, while Issue's onlyShop is a boolean. It can be null, and unboxing a
     * null here throws NullPointerException.
     */
    private Integer onlyShop;

    private String lastIssueVersion;

    private String lastIssueCountry;

    private String lastIssueVersionToShow;

    private String lastIssueUrl;

    private String lastIssueCommands;

    private String priceToShow;

    public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	/**
	 * @return the productDetails
	 */
	public Issue getProductDetails() {
		return productDetails;
	}

	/**
	 * @param productDetails the productDetails to set
	 */
	public void setProductDetails(Issue productDetails) {
		this.productDetails = productDetails;
	}

	/**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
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
	 * @return the issuesUrl
	 */
	public String getIssuesUrl() {
		return issuesUrl;
	}

	/**
	 * @param issuesUrl the issuesUrl to set
	 */
	public void setIssuesUrl(String issuesUrl) {
		this.issuesUrl = issuesUrl;
	}
    
    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

	/**
	 * @return the lastIssueYear
	 */
	public String getLastIssueYear() {
		return lastIssueYear;
	}

	/**
	 * @param lastIssueYear the lastIssueYear to set
	 */
	public void setLastIssueYear(String lastIssueYear) {
		this.lastIssueYear = lastIssueYear;
	}

	/**
	 * @param lastIssueDate the lastIssueDate to set
	 */
	public void setLastIssueDate(String lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public String getLastIssueTitle() {
		return lastIssueTitle;
	}

	public void setLastIssueTitle(String lastIssueTitle) {
		this.lastIssueTitle = lastIssueTitle;
	}

	/**
	 * @return the lastIssueNumber
	 */
	public String getLastIssueNumber() {
		return lastIssueNumber;
	}

	/**
	 * @param lastIssueNumber the lastIssueNumber to set
	 */
	public void setLastIssueNumber(String lastIssueNumber) {
		this.lastIssueNumber = lastIssueNumber;
	}

	/**
	 * @return the lastIssueDateUtc
	 */
	public long getLastIssueDateUtc() {
		return lastIssueDateUtc;
	}

	/**
	 * @param lastIssueDateUtc the lastIssueDateUtc to set
	 */
	public void setLastIssueDateUtc(long lastIssueDateUtc) {
		this.lastIssueDateUtc = lastIssueDateUtc;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the storeInfos
	 */
	public List<StoreInfo> getStoreInfos() {
		return storeInfos;
	}

	/**
	 * @param storeInfos the storeInfos to set
	 */
	public void setStoreInfos(List<StoreInfo> storeInfos) {
		this.storeInfos = storeInfos;
	}

	public void setStoreTitle(String storeTitle) {
		this.storeTitle = storeTitle;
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
	 * @return the priceToShow
	 */
	public String getPriceToShow() {
		return priceToShow;
	}

	/**
	 * @param priceToShow the priceToShow to set
	 */
	public void setPriceToShow(String priceToShow) {
		this.priceToShow = priceToShow;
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
	 * @return the issuesCount
	 */
	public int getIssuesCount() {
		return issuesCount;
	}

	/**
	 * @param issuesCount the issuesCount to set
	 */
	public void setIssuesCount(int issuesCount) {
		this.issuesCount = issuesCount;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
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
	 * @return the onlyShop
	 */
	public Integer getOnlyShop() {
		return onlyShop;
	}

	/**
	 * @param onlyShop the onlyShop to set
	 */
	public void setOnlyShop(Integer onlyShop) {
		this.onlyShop = onlyShop;
	}

	/**
	 * @return the lastIssueVersion
	 */
	public String getLastIssueVersion() {
		return lastIssueVersion;
	}

	/**
	 * @param lastIssueVersion the lastIssueVersion to set
	 */
	public void setLastIssueVersion(String lastIssueVersion) {
		this.lastIssueVersion = lastIssueVersion;
	}

	/**
	 * @return the lastIssueCountry
	 */
	public String getLastIssueCountry() {
		return lastIssueCountry;
	}

	/**
	 * @param lastIssueCountry the lastIssueCountry to set
	 */
	public void setLastIssueCountry(String lastIssueCountry) {
		this.lastIssueCountry = lastIssueCountry;
	}

	/**
	 * @return the lastIssueVersionToShow
	 */
	public String getLastIssueVersionToShow() {
		return lastIssueVersionToShow;
	}

	/**
	 * @param lastIssueVersionToShow the lastIssueVersionToShow to set
	 */
	public void setLastIssueVersionToShow(String lastIssueVersionToShow) {
		this.lastIssueVersionToShow = lastIssueVersionToShow;
	}

	/**
	 * @return the lastIssueUrl
	 */
	public String getLastIssueUrl() {
		return lastIssueUrl;
	}

	/**
	 * @param lastIssueUrl the lastIssueUrl to set
	 */
	public void setLastIssueUrl(String lastIssueUrl) {
		this.lastIssueUrl = lastIssueUrl;
	}

	/**
	 * @return the lastIssueCommands
	 */
	public String getLastIssueCommands() {
		return lastIssueCommands;
	}

	/**
	 * @param lastIssueCommands the lastIssueCommands to set
	 */
	public void setLastIssueCommands(String lastIssueCommands) {
		this.lastIssueCommands = lastIssueCommands;
	}
}
