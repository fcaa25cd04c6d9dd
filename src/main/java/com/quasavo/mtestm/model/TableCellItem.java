/*
 * Serializable cell holding title, detail and url strings set in the constructor; no setters are
 * declared.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;

public class TableCellItem implements Serializable {
	String mTitle;
	String mDetail;
	String mUrl;
	
	public TableCellItem(String title, String detail, String url) {
		mTitle  = title;
		mDetail = detail;
		mUrl    = url;
	}
	
	public String title() {
		return mTitle;
	}
	
	public String detail() {
		return mDetail;
	}
	
	public String url() {
		return mUrl;
	}
}
