/*
 * Price details of one product, set once by the constructor; the strings are kept as given, with
 * no parsing, so either may be null.
 */
package com.bratevan.diary.billing;

/**
 * Price details of one product.
 */
public class SkuDetails {

	private final String sku;
	private final String price;
	private final String priceCurrency;

	public SkuDetails(String sku, String price, String priceCurrency) {
		this.sku = sku;
		this.price = price;
		this.priceCurrency = priceCurrency;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + sku + " " + price + " " + priceCurrency;
	}
}
