/*
 * Serializable titled group of TableCellItem rows, kept in the order addItem receives them.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TableCellSection implements Serializable {
	String mTitle;
	ArrayList<TableCellItem> mItems;
	
	public TableCellSection(String title) {
		mTitle = title;
		mItems = new ArrayList<TableCellItem>();
	}
	
	public void addItem(TableCellItem item) {
		mItems.add(item);
	}
	
	public String title() {
		return mTitle;
	}
	
	/**
	 * Returns the internal list itself, so caller edits change this section.
	 */
	public ArrayList<TableCellItem> items() {
		return mItems;
	}
}
