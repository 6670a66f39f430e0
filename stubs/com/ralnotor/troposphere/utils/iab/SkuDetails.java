/*
 * Stand-in for the Google Play in-app billing client (IabHelper and its classes): the store's
 * details of one sku.
 */
package com.ralnotor.troposphere.utils.iab;

public class SkuDetails {
	private final String type;
	private final String sku;
	private final String title;
	private final String description;
	private final String price;
	private final String priceCurrencyCode;
	private final String introductoryPrice;

	SkuDetails(String type, String sku, String title, String description, String price, String priceCurrencyCode, String introductoryPrice) {
		this.type = type;
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
		this.priceCurrencyCode = priceCurrencyCode;
		this.introductoryPrice = introductoryPrice;
	}

	public String getType() {
		return type;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getIntroductoryPrice() {
		return introductoryPrice;
	}
}
