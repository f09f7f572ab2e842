package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the Play store's in-app billing service, which is not available here.
 * It always answers unpaid: every product has a price, nothing is owned, and a purchase flow ends
 * as cancelled by the user. Only a test's own call to {@link #testPurchase(String)} makes the
 * next purchase of that product end as bought; from then on the store owns it.
 */
public final class BillingStore {

	private static final Set<String> armed = new HashSet<>();
	private static final Map<String, String> owned = new LinkedHashMap<>();
	private static int orders = 0;

	private BillingStore() {
	}

	/** The price shown for a product. */
	public static String getPrice(String sku) {
		return "$2.99";
	}

	/** The ISO 4217 currency code of {@link #getPrice(String)}. */
	public static String getCurrency(String sku) {
		return "USD";
	}

	/**
	 * Runs a purchase flow. Returns the purchase data (JSON with orderId, packageName,
	 * productId, purchaseTime, purchaseState 0, developerPayload, purchaseToken), or null when
	 * the flow ends not bought, which it always does unless a test armed it.
	 */
	public static synchronized String buy(String packageName, String sku, String developerPayload) {
		if (!armed.remove(sku)) {
			return null;
		}
		orders++;
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", "GPA.0000-0000-0000-" + orders);
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload == null ? "" : developerPayload);
			json.put("purchaseToken", "token-" + orders);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.put(sku, json.toString());
		return json.toString();
	}

	/** The purchase data of every product owned; empty unless a test's purchase went through. */
	public static synchronized List<String> getPurchases() {
		return new ArrayList<>(owned.values());
	}

	/** Test only: the next purchase flow of this product ends as bought. */
	public static synchronized void testPurchase(String sku) {
		armed.add(sku);
	}

	/** Test only: forgets armed and owned purchases. */
	public static synchronized void reset() {
		armed.clear();
		owned.clear();
	}
}
