/*
 * A plain holder for one stored store purchase, filled and read through its accessors. The
 * purchase and expiry dates have setters only, so nothing in this class reads them back.
 */
package it.gear.mobilereplica.model;

import java.util.Date;

/**
 * A stored store purchase: product id, receipt and its state.
 */
public class PurchaseInfo {

	private String productId;
	private String purchaseReceipt;
	private boolean active;
	private boolean syncd;
	/**
	 * The Date objects are kept as the references passed in, so a caller that later changes its
	 * Date changes the value held here.
	 */
	private Date purchaseDate;
	private Date purchaseExpireDate;

	public String getProductId() { return productId; }
	public void setProductId(String productId) { this.productId = productId; }

	public String getPurchaseReceipt() { return purchaseReceipt; }
	public void setPurchaseReceipt(String purchaseReceipt) { this.purchaseReceipt = purchaseReceipt; }

	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }

	public boolean isSyncd() { return syncd; }
	public void setSyncd(boolean syncd) { this.syncd = syncd; }

	public void setPurchaseDate(Date purchaseDate) { this.purchaseDate = purchaseDate; }
	public void setPurchaseExpireDate(Date purchaseExpireDate) { this.purchaseExpireDate = purchaseExpireDate; }
}
