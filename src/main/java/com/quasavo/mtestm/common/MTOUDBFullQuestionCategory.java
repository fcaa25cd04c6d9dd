/*
 * Exposes a category tree, an MTOUDBStore.Tree registered under nativeHandle. Its rows are JSON
 * objects with level, hasSub, parentIds, folded and selected fields, and questions are reached
 * from the tree and its rows. Index-based calls use one of two views: every row (rows) or only the
 * rows visible under the current folding (unfolded()). The same index can therefore name different
 * categories depending on the method. Queries return counts, flags through MTOInteger out
 * parameters, or new wrappers around handles registered per call for categories, question numbers
 * and filters.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.ArrayList;

public class MTOUDBFullQuestionCategory {
	
	public MTOUDBFullQuestionCategory(long handle)
	{
		nativeHandle = handle;
		weakReference = false;
	}
	
	public void setWeakReference(boolean flag)
	{
		weakReference = flag;
	}
	
	@Override
	protected void finalize()
	{
		if (weakReference) {
			return;
		}
		dispose();
	}
	
	/**
	 * Sets every row's folded flag to the opposite of expand, so changeFolded(true) unfolds all
	 * rows.
	 */
	public void changeFolded(boolean expand) {
		for (JSONObject row : tree().rows)
			MTOExamStore.put(row, "folded", !expand);
	}
	/**
	 * Only top-level rows that have children are touched; deeper rows keep their flag.
	 */
	public void setFirstSubsFolded(boolean firstSubsFolded) {
		for (JSONObject row : tree().rows)
			if (row.optInt("level") == 0 && row.optBoolean("hasSub"))
				MTOExamStore.put(row, "folded", firstSubsFolded);
	}
	/**
	 * Writes the flag directly on every row, unlike setSelected, which goes through the tree's
	 * select.
	 */
	public void changeSelected(boolean check) {
		for (JSONObject row : tree().rows)
			MTOExamStore.put(row, "selected", check);
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	/**
	 * The protected lookups fill the out parameter with a fresh handle and return whether a row
	 * was found; the public overloads below wrap that handle or return null.
	 */
	protected boolean getSubCategory(int index, MTOLong subCategoryHandle) {
		return found(MTOUDBStore.Tree.at(tree().rows, index), subCategoryHandle);
	}
	protected boolean getUnfoldedSubCategory(int index, MTOLong categoryHandle) {
		return found(MTOUDBStore.Tree.at(tree().unfolded(), index), categoryHandle);
	}
	protected boolean getSubCategoryById(int categoryId, MTOLong subCategoryHandle) {
		return found(tree().row(categoryId), subCategoryHandle);
	}
	/**
	 * Uses the unfolded view. The out value is 1 only when the row exists and its flag is true,
	 * and 0 otherwise; the return value tells the two zero cases apart.
	 */
	public boolean getFolded(int forCategoryIndex, MTOInteger folded) {
		return flag(MTOUDBStore.Tree.at(tree().unfolded(), forCategoryIndex), "folded", folded);
	}
	public boolean getUnfoldedSelected(int forCategoryIndex, MTOInteger selected) {
		return flag(MTOUDBStore.Tree.at(tree().unfolded(), forCategoryIndex), "selected", selected);
	}
	/**
	 * Same as getUnfoldedSelected, but the index runs over all rows.
	 */
	public boolean getSelected(int forCategoryIndex, MTOInteger selected) {
		return flag(MTOUDBStore.Tree.at(tree().rows, forCategoryIndex), "selected", selected);
	}
	/**
	 * Returns false and changes nothing when the index is outside the unfolded view.
	 */
	public boolean setFolded(int forCategoryIndex, boolean folded) {
		JSONObject row = MTOUDBStore.Tree.at(tree().unfolded(), forCategoryIndex);
		if (row != null)
			MTOExamStore.put(row, "folded", folded);
		return row != null;
	}
	/**
	 * Selection goes through tree().select rather than a plain flag write, as it does in
	 * setSelected.
	 */
	public boolean setUnfoldedSelected(int forCategoryIndex, boolean selected) {
		JSONObject row = MTOUDBStore.Tree.at(tree().unfolded(), forCategoryIndex);
		if (row != null)
			tree().select(row, selected);
		return row != null;
	}
	public boolean setSelected(int forCategoryIndex, boolean selected) {
		JSONObject row = MTOUDBStore.Tree.at(tree().rows, forCategoryIndex);
		if (row != null)
			tree().select(row, selected);
		return row != null;
	}
	
	/**
	 * Both counts are recomputed from the tree on each call: all rows here, the visible rows in
	 * the next method.
	 */
	public int totalSubCategories() {
		return tree().rows.size();
	}
	public int totalUnfoldedSubCategories() {
		return tree().unfolded().size();
	}
	/**
	 * Counts rows whose comma-separated parentIds contain categoryId as a whole entry. Wrapping
	 * both sides in commas makes id 3 match "1,3" (",1,3," contains ",3,") but not "13". An id of
	 * 0 never matches.
	 */
	public int totalSubCategoriesById(int categoryId) {
		int count = 0;
		for (JSONObject row : tree().rows)
			count += categoryId != 0 && ("," + row.optString("parentIds") + ",").contains("," + categoryId + ",") ? 1 : 0;
		return count;
	}
	
	/**
	 * Counts the question-number entries that Tree.nos collects from all questions with no flag
	 * filter; totalQuestionIds counts the questions list itself.
	 */
	public int totalQuestionNoes() {
		return MTOUDBStore.Tree.nos(tree().questions, null).size();
	}
	public int totalQuestionNoesById(int categoryId) {
		JSONObject row = tree().row(categoryId);
		return row == null ? 0 : MTOUDBStore.Tree.nos(tree().questionsOf(row), null).size();
	}
	
	/**
	 * Each of these collects question numbers from all questions through Tree.nos, passing null
	 * for no filter or a flag name (mastered, noted, wronged, favorited), and then registers one
	 * handle per entry.
	 */
	protected long[] getAllQuestionNoHandles() {
		return MTOUDBStore.handles(MTOUDBStore.Tree.nos(tree().questions, null));
	}
	protected long[] getAllMasteredQuestionNoHandles() {
		return MTOUDBStore.handles(MTOUDBStore.Tree.nos(tree().questions, "mastered"));
	}
	protected long[] getAllNotedQuestionNoHandles() {
		return MTOUDBStore.handles(MTOUDBStore.Tree.nos(tree().questions, "noted"));
	}
	protected long[] getAllWrongedQuestionNoHandles() {
		return MTOUDBStore.handles(MTOUDBStore.Tree.nos(tree().questions, "wronged"));
	}
	protected long[] getAllFavoritedQuestionNoHandles() {
		return MTOUDBStore.handles(MTOUDBStore.Tree.nos(tree().questions, "favorited"));
	}
	/**
	 * includeChildLevels is used here as the index of a row among all rows; an index with no row
	 * yields an empty array.
	 */
	protected long[] getSubQuestionNoHandles(int includeChildLevels) {
		JSONObject row = MTOUDBStore.Tree.at(tree().rows, includeChildLevels);
		return MTOUDBStore.handles(row == null ? new ArrayList<>() : MTOUDBStore.Tree.nos(tree().questionsOf(row), null));
	}
	/**
	 * Same as getSubQuestionNoHandles, but the index runs over the unfolded view.
	 */
	protected long[] getUnfoldedSubQuestionNoHandles(int includeChildLevels) {
		JSONObject row = MTOUDBStore.Tree.at(tree().unfolded(), includeChildLevels);
		return MTOUDBStore.handles(row == null ? new ArrayList<>() : MTOUDBStore.Tree.nos(tree().questionsOf(row), null));
	}
	protected long[] getSelectedQuestionNoHandles() {
		return MTOUDBStore.handles(MTOUDBStore.Tree.nos(tree().selectedQuestions(), null));
	}
	
	/**
	 * Counts selected rows among all rows, visible or not.
	 */
	public int totalSelectedSubCategories() {
		int count = 0;
		for (JSONObject row : tree().rows)
			count += row.optBoolean("selected") ? 1 : 0;
		return count;
	}
	
	public int totalQuestionIds() {
		return tree().questions.size();
	}
	public int totalQuestionIdsById(int categoryId) {
		JSONObject row = tree().row(categoryId);
		return row == null ? 0 : tree().questionsOf(row).size();
	}
	
	public MTOUDBQuestionCategory getSubCategory(int index)
	{
		MTOLong subCategoryHandle = new MTOLong();
		if (this.getSubCategory(index, subCategoryHandle)) {
			return new MTOUDBQuestionCategory(subCategoryHandle.value);
		}
		return null;
	}
	
	public MTOUDBQuestionCategory getUnfoldedSubCategory(int index)
	{
		MTOLong subCategoryHandle = new MTOLong();
		if (this.getUnfoldedSubCategory(index, subCategoryHandle)) {
			return new MTOUDBQuestionCategory(subCategoryHandle.value);
		}
		return null;
	}
	
	public MTOUDBQuestionCategory getSubCategoryById(int categoryId)
	{
		MTOLong subCategoryHandle = new MTOLong();
		if (this.getSubCategoryById(categoryId, subCategoryHandle)) {
			return new MTOUDBQuestionCategory(subCategoryHandle.value);
		}
		return null;
	}
	
	/**
	 * The array getters share one pattern: fetch the handles, then wrap each in its own
	 * MTOUDBQuestionNo in the same order. No handles gives an empty array.
	 */
	public MTOUDBQuestionNo[] getSubQuestionNoes(int includeChildLevels)
	{
		long[] handles = this.getSubQuestionNoHandles(includeChildLevels);
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	public MTOUDBQuestionNo[] getUnfoldedSubQuestionNoes(int includeChildLevels)
	{
		long[] handles = this.getUnfoldedSubQuestionNoHandles(includeChildLevels);
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	public MTOUDBQuestionNo[] getAllQuestionNoes()
	{
		long[] handles = this.getAllQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	public MTOUDBQuestionNo[] getAllMasteredQuestionNoes()
	{
		long[] handles = this.getAllMasteredQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	public MTOUDBQuestionNo[] getAllNotedQuestionNoes()
	{
		long[] handles = this.getAllNotedQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	public MTOUDBQuestionNo[] getAllWrongedQuestionNoes()
	{
		long[] handles = this.getAllWrongedQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	public MTOUDBQuestionNo[] getAllFavoritedQuestionNoes()
	{
		long[] handles = this.getAllFavoritedQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	public MTOUDBQuestionNo[] getSelectedQuestionNoes()
	{
		long[] handles = this.getSelectedQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[handles.length];
		for (int i = 0; i < handles.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(handles[i]);
		}
		return questionNoes;
	}
	
	/**
	 * Each call registers a new Filter built from the question list as the tree returns it at that
	 * moment.
	 */
	protected long getQuestionIdsFilterHandle() {
		return MTOHandleRegistry.put(new MTOUDBStore.Filter(tree().questions));
	}
	protected long getSelectedQuestionIdsFilterHandle() {
		return MTOHandleRegistry.put(new MTOUDBStore.Filter(tree().selectedQuestions()));
	}
	/**
	 * A handle of 0 gives null; otherwise the returned filter wrapper owns the new handle, since
	 * its finalize always disposes.
	 */
	public MTOUDBQuestionIdsFilter getSelectedQuestionIdsFilter()
	{
		long handle = getSelectedQuestionIdsFilterHandle();
		if (handle == 0) {
			return null;
		}
		return new MTOUDBQuestionIdsFilter(handle);
	}
	
	public MTOUDBQuestionIdsFilter getQuestionIdsFilter()
	{
		long handle = getQuestionIdsFilterHandle();
		if (handle == 0) {
			return null;
		}
		return new MTOUDBQuestionIdsFilter(handle);
	}
	
	/**
	 * Fetched from the registry on every call, so each method sees the tree's current rows and
	 * flags.
	 */
	private MTOUDBStore.Tree tree() {
		return MTOHandleRegistry.get(nativeHandle);
	}

	/** Puts a new handle to the row (the caller's wrapper disposes it) in out. */
	private static boolean found(JSONObject row, MTOLong out) {
		out.value = MTOUDBStore.handle(row);
		return row != null;
	}

	/**
	 * Turns a row's boolean field into 1 or 0 for MTOInteger; a missing row gives 0 and returns
	 * false.
	 */
	private static boolean flag(JSONObject row, String key, MTOInteger out) {
		out.value = row != null && row.optBoolean(key) ? 1 : 0;
		return row != null;
	}

	/**
	 * Registry handle of the tree. When weakReference is set, finalize leaves that handle
	 * registered.
	 */
	private long nativeHandle;
	private boolean weakReference;
	
}
