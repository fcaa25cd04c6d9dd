/*
 * Edits a question held as a JSON object in MTOHandleRegistry. Scalar fields are read with opt
 * defaults and written through MTOExamStore.put. The item list comes from MTOExamEditing.items and
 * is read, replaced, inserted into or removed from in place. The object is fetched from the
 * registry on every call rather than cached, so every wrapper sharing the handle sees the others'
 * edits. Items are handed out as MTOEditExamItem wrappers around newly registered handles and come
 * back through their instance handles.
 */
package com.quasavo.mtestm.common;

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
	
	public int categoryId() {
		return session().optInt("categoryId");
	}
	public void setCategoryId(int categoryId) {
		MTOExamStore.put(session(), "categoryId", categoryId);
	}
	
	public int difficultyLevel() {
		return session().optInt("difficultyLevel");
	}
	public void setDifficultyLevel(int difficultyLevel) {
		MTOExamStore.put(session(), "difficultyLevel", difficultyLevel);
	}
	
	public int originType() {
		return session().optInt("originType");
	}
	public boolean hasMaterial() {
		return session().optBoolean("hasMaterial");
	}
	public void setHasMaterial(boolean hasMaterial) {
		MTOExamStore.put(session(), "hasMaterial", hasMaterial);
	}
	
	/**
	 * A questionId of 0, including an absent key, marks a question not yet saved.
	 */
	public boolean isNewQuestion() {
		return session().optInt("questionId") == 0;
	}
	public int questionId() {
		return session().optInt("questionId");
	}
	
	/**
	 * True if the question-level flag is set or any item carries its own modified flag. Calling
	 * setIsModified(false) therefore does not make this false while an item is still flagged.
	 */
	public boolean isModified() {
		return session().optBoolean("isModified") || questionIsModified();
	}
	public void setIsModified(boolean isModified) {
		MTOExamStore.put(session(), "isModified", isModified);
	}
	
	/**
	 * Stops at the first flagged item; an empty list gives false.
	 */
	public boolean questionIsModified() {
		org.json.JSONArray items = MTOExamEditing.items(session());
		for (int i = 0; i < items.length(); i++)
			if (items.optJSONObject(i).optBoolean("modified"))
				return true;
		return false;
	}
	/**
	 * Clears only the per-item flags; the question-level isModified flag is left as it is.
	 */
	public void setQuestionIsUnModified() {
		org.json.JSONArray items = MTOExamEditing.items(session());
		for (int i = 0; i < items.length(); i++)
			MTOExamStore.put(items.optJSONObject(i), "modified", false);
	}
	
	public int questionsCount() {
		return MTOExamEditing.items(session()).length();
	}
	
	/**
	 * An index outside the list gives 0 instead of throwing, because optJSONObject returns null
	 * there.
	 */
	public float getQuestionScore(int atIndex) {
		org.json.JSONObject item = MTOExamEditing.items(session()).optJSONObject(atIndex);
		return item == null ? 0 : MTOExamEditing.score(item);
	}
	/**
	 * Flags the question as modified after the removal; JSONArray.remove returns null for an
	 * out-of-range index without throwing.
	 */
	public void removeItem(int atIndex) {
		MTOExamEditing.items(session()).remove(atIndex);
		MTOExamStore.put(session(), "isModified", true);
	}
	
	/**
	 * An out-of-range index returns 0, which getItem turns into null. Otherwise the item is
	 * registered anew on each call, so two calls give two handles to the same JSON object.
	 */
	protected long getItemHandle(int atIndex) {
		org.json.JSONObject item = MTOExamEditing.items(session()).optJSONObject(atIndex);
		return item == null ? 0 : MTOHandleRegistry.put(item);
	}
	public MTOEditExamItem getItem(int atIndex)
	{
		long handle = getItemHandle(atIndex);
		if (handle == 0) {
			return null;
		}
		return new MTOEditExamItem(handle);
	}
	
	/**
	 * The new item gets mainDescMode 2 when the question has material and 0 otherwise; for
	 * example, after setHasMaterial(true) it starts with 2.
	 */
	protected long newQuestionHandle() {
		org.json.JSONObject item = MTOExamEditing.newItem(session(), false);
		MTOExamStore.put(item, "mainDescMode", hasMaterial() ? 2 : 0);
		return MTOHandleRegistry.put(item);
	}
	public MTOEditExamItem newQuestion()
	{
		long handle = newQuestionHandle();
		return new MTOEditExamItem(handle);
	}
	
	/**
	 * Appends by inserting at the current count, for example at index 3 in a three-item list.
	 */
	protected void addItem(long ownedEditExamItemHandle) {
		MTOExamEditing.insert(session(), questionsCount(), MTOExamStore.json(ownedEditExamItemHandle), new MTOInteger());
	}
	public void addItem(MTOEditExamItem examItem)
	{
		addItem(examItem.getInstanceHandle());
	}
	
	/**
	 * The item is flagged modified before it is placed, so questionIsModified reports it
	 * afterwards. JSONArray.put(index, value) replaces the entry at that index and pads with nulls
	 * past the end. A negative index raises JSONException, which is rethrown as
	 * IllegalArgumentException.
	 */
	protected void updateItem(long ownedEditExamItemHandle, int atIndex) {
		MTOExamStore.put(MTOExamStore.json(ownedEditExamItemHandle), "modified", true);
		try {
			MTOExamEditing.items(session()).put(atIndex, MTOExamStore.json(ownedEditExamItemHandle));
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	public void updateItem(MTOEditExamItem examItem, int atIndex)
	{
		updateItem(examItem.getInstanceHandle(), atIndex);
	}
	
	protected void insertItemBefore(int atIndex, long ownedEditExamItemHandle) {
		MTOExamEditing.insert(session(), atIndex, MTOExamStore.json(ownedEditExamItemHandle), new MTOInteger());
	}
	public void insertItemBefore(int atIndex, MTOEditExamItem examItem)
	{
		insertItemBefore(atIndex, examItem.getInstanceHandle());
	}
	
	/**
	 * Passes atIndex + 1 to insert, so 0 places the item right after the first one.
	 */
	public void insertItemAfter(int atIndex, long examItemHandle) {
		MTOExamEditing.insert(session(), atIndex + 1, MTOExamStore.json(examItemHandle), new MTOInteger());
	}
	public void insertItemAfter(int atIndex, MTOEditExamItem examItem)
	{
		insertItemAfter(atIndex, examItem.getInstanceHandle());
	}
	

	/**
	 * Every accessor reaches the question through this registry lookup.
	 */
	private org.json.JSONObject session() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
