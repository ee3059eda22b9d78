/*
 * Mutable holder for one store offer of a product: price and product id as strings, a purchase
 * URL, a status string, a subscription day count and the billing library's SkuDetails. Product
 * keeps a list of these, and no method here checks or converts any value.
 */
package it.gear.mobilereplica.model;

import com.android.billingclient.api.SkuDetails;

public final class StoreInfo {

    private String storePrice;

    private String storeProductId;

    private String purchaseUrl;

    /**
     * Typed with the Android billing client's SkuDetails, and null until setStoreDetails is
     * called.
     */
    private SkuDetails storeDetails;

    private String status;

    /**
     * Stays 0 until setSubscriptionDays is called.
     */
    private int subscriptionDays;

    public int getSubscriptionDays() {
		return subscriptionDays;
	}

	public void setSubscriptionDays(int subscriptionDays) {
		this.subscriptionDays = subscriptionDays;
	}

	public String getStorePrice() {
        return storePrice;
    }

    public void setStorePrice(String storePrice) {
        this.storePrice = storePrice;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	public void setPurchaseUrl(String purchaseUrl) {
		this.purchaseUrl = purchaseUrl;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the storeDetails
	 */
	public SkuDetails getStoreDetails() {
		return storeDetails;
	}

	/**
	 * @param storeDetails the storeDetails to set
	 */
	public void setStoreDetails(SkuDetails storeDetails) {
		this.storeDetails = storeDetails;
	}
}
