/*
 * Mutable category tree row with level, fold, selection and question-count state.
 */
package com.quasavo.mtestm.model;

public class UDBCategory {
	public int     categoryId;
	public String  title;
	public boolean hasSub;
	public int     level;
	public boolean folded;
	public boolean selected;
	public int     questionCount;
}
