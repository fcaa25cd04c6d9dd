/*
 * Pairs an exam id with a question number in a small JSON record behind a registry handle.
 * newExamQuestionNo builds and registers the record, and the resulting wrapper removes it on
 * finalization unless marked weak.
 */
package com.quasavo.mtestm.common;

public class MTOExamQuestionNo {

	/**
	 * Both keys are written before the object is registered, so the returned handle never points
	 * at a half-filled record.
	 */
	protected static long newHandle(String examId, int questionNo) {
		org.json.JSONObject no = new org.json.JSONObject();
		MTOExamStore.put(no, "examId", examId);
		MTOExamStore.put(no, "questionNo", questionNo);
		return MTOHandleRegistry.put(no);
	}
	
	public static MTOExamQuestionNo newExamQuestionNo(String examId, int questionNo)
	{
		long handle = newHandle(examId, questionNo);
		return new MTOExamQuestionNo(handle);
	}
	protected MTOExamQuestionNo(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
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
	
	public String examId() {
		return MTOExamStore.json(nativeHandle).optString("examId");
	}
	public int questionNo() {
		return MTOExamStore.json(nativeHandle).optInt("questionNo");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public long getInstanceHandle()
	{
		return nativeHandle;
	}
}
