package it.gear.mobilereplica.inappmanager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase read from its JSON, with the item type ("subs" or "inapp") it was queried as.
 */
public class InappPurchase {

	private final String mItemType;
	private final String mOriginalJson;
	private final String mSku;
	private final long mPurchaseTime;

	public InappPurchase(String itemType, String originalJson) {
		mItemType = itemType;
		mOriginalJson = originalJson;
		JSONObject json;
		// JSON that cannot be parsed becomes an empty object, so the sku is "" and the purchase
		// time is 0 instead of an exception.
		try {
			json = new JSONObject(originalJson);
		} catch (JSONException e) {
			json = new JSONObject();
		}
		// newer purchase JSON lists the product ids instead of one productId
		JSONArray ids = json.optJSONArray("productIds");
		// productId wins when it is present. Otherwise the first of productIds is used, and ""
		// when neither exists.
		mSku = json.optString("productId", ids == null ? "" : ids.optString(0));
		mPurchaseTime = json.optLong("purchaseTime");
	}

	public String getItemType() { return mItemType; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
}
