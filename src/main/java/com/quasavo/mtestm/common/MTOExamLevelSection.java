/*
 * Read-only view of one section of a level, as returned by MTOExamLevel.getSection. It gives the
 * section's number, title, question range and selected count, and builds owning wrappers for its
 * question descriptions.
 */
package com.quasavo.mtestm.common;

public class MTOExamLevelSection {
	public MTOExamLevelSection(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	private long nativeHandle;
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private boolean weakReference;
	protected void finalize() {
		if(weakReference)
			return;
		dispose();
	}
	
	protected long[] descHandles() {
		return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "descs"));
	}
	/**
	 * Creates one MTOQuestionDesc per handle, in the order of the "descs" array.
	 */
	public MTOQuestionDesc[] descs()
	{
		long[] handles = descHandles();
		MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
		for(int i = 0; i < handles.length; i++)
			descs[i] = new MTOQuestionDesc(handles[i]);
		return descs;
	}
	public int no() {
		return MTOExamStore.json(nativeHandle).optInt("no");
	}
	public String sectionTitle() {
		return MTOExamStore.json(nativeHandle).optString("title");
	}
	public int questionsCount() {
		return MTOExamStore.json(nativeHandle).optInt("questionsCount");
	}
	public int smallQuestionsCount() {
		return MTOExamStore.json(nativeHandle).optInt("questionsCount");
	}
	/**
	 * Caps "selected" at questionsCount, so a stored 12 with 10 questions reports 10. A missing
	 * key on either side counts as 0.
	 */
	public int selectedQuestionsCount() {
		return Math.min(MTOExamStore.json(nativeHandle).optInt("selected"), MTOExamStore.json(nativeHandle).optInt("questionsCount"));
	}
	public int startQuestionNo() {
		return MTOExamStore.json(nativeHandle).optInt("startQuestionNo");
	}
	public int smallStartQuestionNo() {
		return MTOExamStore.json(nativeHandle).optInt("startQuestionNo");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
