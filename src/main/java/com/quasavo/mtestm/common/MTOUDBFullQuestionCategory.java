package com.quasavo.mtestm.common;

/**
 * Wrapper over a native category tree. Its fields are declared at the end of the class. When
 * weakReference is true, finalize skips dispose.
 */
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
	
	public native void changeFolded(boolean expand);
	public native void setFirstSubsFolded(boolean firstSubsFolded);
	public native void changeSelected(boolean check);
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	/**
	 * The native lookups return false when nothing is found and otherwise write the handle into
	 * the MTOLong argument.
	 */
	protected native boolean getSubCategory(int index, MTOLong subCategoryHandle);
	protected native boolean getUnfoldedSubCategory(int index, MTOLong categoryHandle);
	protected native boolean getSubCategoryById(int categoryId, MTOLong subCategoryHandle);
	/**
	 * The folded and selected state comes back through the MTOInteger argument rather than the
	 * return value.
	 */
	public native boolean getFolded(int forCategoryIndex, MTOInteger folded);
	public native boolean getUnfoldedSelected(int forCategoryIndex, MTOInteger selected);
	public native boolean getSelected(int forCategoryIndex, MTOInteger selected);
	public native boolean setFolded(int forCategoryIndex, boolean folded);
	public native boolean setUnfoldedSelected(int forCategoryIndex, boolean selected);
	public native boolean setSelected(int forCategoryIndex, boolean selected);
	
	public native int totalSubCategories();
	public native int totalUnfoldedSubCategories();
	public native int totalSubCategoriesById(int categoryId);
	
	public native int totalQuestionNoes();
	public native int totalQuestionNoesById(int categoryId);
	
	protected native long[] getAllQuestionNoHandles();
	protected native long[] getAllMasteredQuestionNoHandles();
	protected native long[] getAllNotedQuestionNoHandles();
	protected native long[] getAllWrongedQuestionNoHandles();
	protected native long[] getAllFavoritedQuestionNoHandles();
	/**
	 * includeChildLevels is an int and is passed to native code unchanged.
	 */
	protected native long[] getSubQuestionNoHandles(int includeChildLevels);
	protected native long[] getUnfoldedSubQuestionNoHandles(int includeChildLevels);
	protected native long[] getSelectedQuestionNoHandles();
	
	public native int totalSelectedSubCategories();
	
	public native int totalQuestionIds();
	public native int totalQuestionIdsById(int categoryId);
	
	/**
	 * Returns null when the lookup fails. Unlike the lookups in MTOUDBASInterface, the wrapper is
	 * not marked weak, so collecting it disposes the native sub category.
	 */
	public MTOUDBQuestionCategory getSubCategory(int index)
	{
		MTOLong subCategoryHandle = new MTOLong();
		if (this.getSubCategory(index, subCategoryHandle)) {
			MTOUDBQuestionCategory subCategory = new MTOUDBQuestionCategory(subCategoryHandle.value);
			return subCategory;
		}
		return null;
	}
	
	/**
	 * Same null and ownership rules as getSubCategory, but indexed among unfolded sub categories
	 * only.
	 */
	public MTOUDBQuestionCategory getUnfoldedSubCategory(int index)
	{
		MTOLong subCategoryHandle = new MTOLong();
		if (this.getUnfoldedSubCategory(index, subCategoryHandle)) {
			MTOUDBQuestionCategory subCategory = new MTOUDBQuestionCategory(subCategoryHandle.value);
			return subCategory;
		}
		return null;
	}
	
	/**
	 * Looks up by category id rather than position, with the same null and ownership rules.
	 */
	public MTOUDBQuestionCategory getSubCategoryById(int categoryId)
	{
		MTOLong subCategoryHandle = new MTOLong();
		if (this.getSubCategoryById(categoryId, subCategoryHandle)) {
			MTOUDBQuestionCategory subCategory = new MTOUDBQuestionCategory(subCategoryHandle.value);
			return subCategory;
		}
		return null;
	}
	
	/**
	 * Makes one non-weak wrapper per handle, in native order. An empty handle array gives an empty
	 * array. A null array from native code would throw NullPointerException.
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
	
	/**
	 * The getAll variants below follow the same pattern, each over a different native handle list.
	 */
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
	
	protected native long getQuestionIdsFilterHandle();
	protected native long getSelectedQuestionIdsFilterHandle();
	/**
	 * Returns null for a 0 handle. MTOUDBQuestionIdsFilter has no weak flag, so the returned
	 * filter disposes its native handle on finalize.
	 */
	public MTOUDBQuestionIdsFilter getSelectedQuestionIdsFilter()
	{
		long handle = getSelectedQuestionIdsFilterHandle();
		if (handle == 0) {
			return null;
		}
		MTOUDBQuestionIdsFilter selectedQuestionIdsFilter = new MTOUDBQuestionIdsFilter(handle);
		return selectedQuestionIdsFilter;
	}
	
	/**
	 * Same null and ownership rules as getSelectedQuestionIdsFilter, over the unselected filter
	 * handle.
	 */
	public MTOUDBQuestionIdsFilter getQuestionIdsFilter()
	{
		long handle = getQuestionIdsFilterHandle();
		if (handle == 0) {
			return null;
		}
		MTOUDBQuestionIdsFilter selectedQuestionIdsFilter = new MTOUDBQuestionIdsFilter(handle);
		return selectedQuestionIdsFilter;
	}
	
	private long nativeHandle;
	private boolean weakReference;
	
}
