/*
 * Serializable purchase-package description copied from an MTOVIPPackage, with a localized price
 * string filled in afterwards through setLocaliedPrice.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOVIPPackage;

import java.io.Serializable;

public class VIPPackage implements Serializable {
	private String Id;
	private String title;
	private String productId;
	private int months;
	/**
	 * Both prices are ints copied unchanged from the source.
	 */
	private int originalPrice;
	private int price;
	private String localiedPrice;
	
	public String Id() {
		return Id;
	}
	
	public String title() {
		return title;
	}
	
	public String productId() {
		return productId;
	}
	
	public int months() {
		return months;
	}
	
	public int originalPrice() {
		return originalPrice;
	}
	
	public int price() {
		return price;
	}
	
	public String localiedPrice() {
		return localiedPrice;
	}
	
	public VIPPackage(MTOVIPPackage pMTOVIPPackage) {
		Id = pMTOVIPPackage.Id();
		title = pMTOVIPPackage.title();
		months = pMTOVIPPackage.months();
		originalPrice = pMTOVIPPackage.originalPrice();
		price = pMTOVIPPackage.price();
		productId = pMTOVIPPackage.productId();
		// Starts as an empty string rather than null, so localiedPrice() returns a non-null value
		// before the setter runs.
		localiedPrice = "";
	}
	
	public void setLocaliedPrice(String localiedPrice) {
		this.localiedPrice = localiedPrice;
	}
}
