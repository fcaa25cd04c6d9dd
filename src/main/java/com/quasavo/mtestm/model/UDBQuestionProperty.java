/*
 * Public-field bundle of a question's category, difficulty, origin and source-exam details, plus
 * updated, deleted and ownership flags.
 */
package com.quasavo.mtestm.model;

public class UDBQuestionProperty {
	public int categoryId;
	public String category;
	public String difficultLevel;
	public int originType;
	public String examTitle;
	public String examAuthor;
	public String examAuthorId;
	public String examVersion;
	public String examServerId;
	public int examQuestionNo;
	public boolean isUpdated;
	public boolean isDeleted;
	public boolean isMine;
}
