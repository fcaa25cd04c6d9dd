/*
 * Builds an answer-sheet source over public questions, registers it under a handle and fetches
 * single questions from it. Lookups treat serverId as a position in the source's publicQuestions
 * array and register each hit anew.
 */
package com.quasavo.mtestm.common;

public class MTOPublicQuestionASInterface {

	private long nativeHandle;
	private boolean weakReference;
	
	protected MTOPublicQuestionASInterface(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
		this.weakReference = false;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	@Override
	protected void finalize() {
		if (weakReference)
			return;
		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public MTOPublicQuestionASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer) {
		super();
		initialise(examManager.getInstanceHandle(), examAnswer.getInstanceHandle());
	}
	
	/**
	 * Replaces nativeHandle with the newly registered source built from the two handles.
	 */
	protected void initialise(long examManagerHandle, long examAnswerHandle) {
	    nativeHandle = MTOHandleRegistry.put(MTOAnswerSheet.Source.publicQuestions(examManagerHandle, examAnswerHandle));
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	protected long getPublicQuestionHandle(String serverId) {
	    org.json.JSONArray questions = MTOAnswerSheet.Source.of(nativeHandle).publicQuestions;
	    // serverId is parsed as an index. With 4 questions, "3" registers questions[3], while "4"
	    // or a negative value returns 0.
	    int index = MTOAnswerMarking.parseInt(serverId);
	    return index >= 0 && index < questions.length() ? MTOHandleRegistry.put(questions.optJSONObject(index)) : 0;
	}

	/**
	 * A zero handle means serverId was not found, which is reported as null. Each call registers a
	 * new question handle, so the wrapper owns it and its finalizer disposes it.
	 */
	public MTOPublicQuestion getPublicQuestion(String serverId) {
		long handle = getPublicQuestionHandle(serverId);
		if (handle == 0)
			return null;
		
		MTOPublicQuestion obj = new MTOPublicQuestion(handle);
		obj.setWeakReference(false);
		
		return obj; 
	}
}
