/*
 * Builds an answer-sheet source limited to exam levels, either from one level object or from an
 * array of level ids, and registers it under a handle. The option, exam and examLevel accessors
 * read handles stored in that source and return weak wrappers, so the source keeps ownership; a
 * zero handle becomes null. updateLevelTitleAndDesc copies edited text from a level into the
 * source's own matching levels.
 */
package com.quasavo.mtestm.common;

public class MTOLevelExamASInterface {

	private long nativeHandle;
	private boolean weakReference = false;
	
	protected MTOLevelExamASInterface(long nativeHandle) {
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
	
	public MTOLevelExamASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, MTOExamLevel examLevel) {
		super();
		initialise(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), examLevel.getInstanceHandle());
	}
	
	public MTOLevelExamASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, int[] levelIds) {
		super();
		initialiseWithNoes(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), levelIds);
	}
	
	protected void initialise(long examManagerHandle, long examAnswerHandle, long examLevelHandle) {
	    // Passes the level JSON looked up from its handle together with null ids; the id-based
	    // variant below passes the reverse.
	    nativeHandle = MTOHandleRegistry.put(MTOAnswerSheet.Source.levels(examManagerHandle, examAnswerHandle, MTOHandleRegistry.get(examLevelHandle), null));
	}
	
	protected void initialiseWithNoes(long examManagerHandle, long examAnswerHandle, int[] levelIds) {
	    nativeHandle = MTOHandleRegistry.put(MTOAnswerSheet.Source.levels(examManagerHandle, examAnswerHandle, null, levelIds));
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	protected long optionHandle() {
	    return MTOAnswerSheet.Source.of(nativeHandle).optionHandle;
	}
	
	public MTOBaseASInterfaceOption option() {
		long handle = optionHandle();
		if (handle == 0)
			return null;
		
		MTOBaseASInterfaceOption obj = new MTOBaseASInterfaceOption(handle);
		// Weak, so finalizing this wrapper does not dispose a handle the source still holds.
		obj.setWeakReference(true);
		return obj;
	}
	
	protected long examHandle() {
	    return MTOAnswerSheet.Source.of(nativeHandle).examHandle;
	}
	
	public MTOExam exam() {
		long handle = examHandle();
		if (handle == 0)
			return null;
		MTOExam obj = new MTOExam(handle);
		// Also weak for the same reason: the exam handle stays with the source.
		obj.setWeakReference(true);
		return obj;
	}
	
	protected long examLevelHandle() {
	    return MTOAnswerSheet.Source.of(nativeHandle).levelHandle;
	}
	
	public MTOExamLevel examLevel() {
		long handle = examLevelHandle();
		if (handle == 0)
			return null;
		MTOExamLevel obj = new MTOExamLevel(handle);
		obj.setWeakReference(true);
		return obj;
	}
	
	protected void updateLevelTitleAndDescHandle(long examLevelHandle) {
	    MTOAnswerSheet.Source source = MTOAnswerSheet.Source.of(nativeHandle);
	    // The incoming level is only read, and its data is copied into the source's own level
	    // objects.
	    org.json.JSONObject level = MTOHandleRegistry.get(examLevelHandle);
	    for (org.json.JSONObject own : source.levels) {
	        // Levels match on their "no" value, read with optInt, so a missing number counts as 0.
	        // Every matching own level receives the title and the descs array.
	        if (own.optInt("no") == level.optInt("no")) {
	            MTOExamStore.put(own, "title", level.optString("title"));
	            MTOExamStore.put(own, "descs", MTOExamStore.array(level, "descs"));
	        }
	    }
	}
	
	public void updateLevelTitleAndDesc(MTOExamLevel examLevel) {
		updateLevelTitleAndDescHandle(examLevel.getInstanceHandle());
	}
}
