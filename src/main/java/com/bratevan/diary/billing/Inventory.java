/*
 * Holds two maps keyed by product id, filled only by billing-package code through the
 * package-private adders and read by callers through the public getters.
 */
package com.bratevan.diary.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: price details and the purchases owned, by product id.
 */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<>();
	private final Map<String, Purchase> purchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	/**
	 * Null for an id with no purchase; hasPurchase tells the two apart without a lookup of the
	 * value.
	 */
	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	void addSkuDetails(String sku, SkuDetails d) {
		skuMap.put(sku, d);
	}

	/**
	 * A later purchase with the same product id replaces the earlier one.
	 */
	void addPurchase(Purchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
