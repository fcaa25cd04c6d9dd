/*
 * Plain holder for one exam section's title, counts, score and per-question selection, number and
 * score arrays.
 */
package com.quasavo.mtestm.model;

public class Section {
	public String title;
	public int total;
	public int extractNum;
	public float score;
	public boolean isSelecteds[];
	public int questionNoes[];
	public float questionScores[];
}
