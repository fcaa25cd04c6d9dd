package com.quasavo.mtestm.common;

/**
 * Wrapper over a native editable question. When weakReference is true, finalize leaves the native
 * object alone.
 */
public class MTOUDBEditQuestion {
	
	private long nativeHandle;
	private boolean weakReference;
	
	public MTOUDBEditQuestion(long handle)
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
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	public native int categoryId();
	public native void setCategoryId(int categoryId);
	
	public native int difficultyLevel();
	public native void setDifficultyLevel(int difficultyLevel);
	
	public native int originType();
	public native boolean hasMaterial();
	public native void setHasMaterial(boolean hasMaterial);
	
	public native boolean isNewQuestion();
	public native int questionId();
	
	public native boolean isModified();
	public native void setIsModified(boolean isModified);
	
	public native boolean questionIsModified();
	public native void setQuestionIsUnModified();
	
	public native int questionsCount();
	
	public native float getQuestionScore(int atIndex);
	public native void removeItem(int atIndex);
	
	protected native long getItemHandle(int atIndex);
	/**
	 * Returns null for a 0 handle. The returned item is not marked weak.
	 */
	public MTOEditExamItem getItem(int atIndex)
	{
		long handle = getItemHandle(atIndex);
		if (handle == 0) {
			return null;
		}
		MTOEditExamItem examItem = new MTOEditExamItem(handle);
		return examItem;
	}
	
	protected native long newQuestionHandle();
	/**
	 * The returned item wraps a newly made native question and is not marked weak.
	 */
	public MTOEditExamItem newQuestion()
	{
		long handle = newQuestionHandle();
		MTOEditExamItem examItem = new MTOEditExamItem(handle);
		return examItem;
	}
	
	/**
	 * Only the handle of examItem crosses to native code. examItem must not be disposed before the
	 * call returns.
	 */
	protected native void addItem(long ownedEditExamItemHandle);
	public void addItem(MTOEditExamItem examItem)
	{
		addItem(examItem.getInstanceHandle());
	}
	
	/**
	 * Passes only the handle; the same precondition as addItem applies.
	 */
	protected native void updateItem(long ownedEditExamItemHandle, int atIndex);
	public void updateItem(MTOEditExamItem examItem, int atIndex)
	{
		updateItem(examItem.getInstanceHandle(), atIndex);
	}
	
	protected native void insertItemBefore(int atIndex, long ownedEditExamItemHandle);
	public void insertItemBefore(int atIndex, MTOEditExamItem examItem)
	{
		insertItemBefore(atIndex, examItem.getInstanceHandle());
	}
	
	public native void insertItemAfter(int atIndex, long examItemHandle);
	public void insertItemAfter(int atIndex, MTOEditExamItem examItem)
	{
		insertItemAfter(atIndex, examItem.getInstanceHandle());
	}
	
}
