package com.quasavo.mtestm.common;

/**
 * Answer-sheet interface for level exams. The weakReference flag stops the finalizer from
 * disposing a handle that another object owns.
 */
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
	
	/**
	 * Builds the native interface from the manager, the answer and a single level handle.
	 */
	public MTOLevelExamASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, MTOExamLevel examLevel) {
		super();
		initialise(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), examLevel.getInstanceHandle());
	}
	
	/**
	 * Builds the native interface from the manager, the answer and an array of level ids instead
	 * of a level object.
	 */
	public MTOLevelExamASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, int[] levelIds) {
		super();
		initialiseWithNoes(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), levelIds);
	}
	
	protected native void initialise(long examManagerHandle, long examAnswerHandle, long examLevelHandle);
	
	protected native void initialiseWithNoes(long examManagerHandle, long examAnswerHandle, int[] levelIds);

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	protected native long optionHandle();
	
	/**
	 * The option handle comes from this interface, so the wrapper is marked weak and its finalizer
	 * does not dispose it. A zero handle returns null.
	 */
	public MTOBaseASInterfaceOption option() {
		long handle = optionHandle();
		if (handle == 0)
			return null;
		
		MTOBaseASInterfaceOption obj = new MTOBaseASInterfaceOption(handle);
		obj.setWeakReference(true);
		return obj;
	}
	
	protected native long examHandle();
	
	/**
	 * Marked weak for the same reason as option(). A zero handle returns null.
	 */
	public MTOExam exam() {
		long handle = examHandle();
		if (handle == 0)
			return null;
		MTOExam obj = new MTOExam(handle);
		obj.setWeakReference(true);
		return obj;
	}
	
	protected native long examLevelHandle();
	
	/**
	 * Marked weak for the same reason as option(). A zero handle returns null.
	 */
	public MTOExamLevel examLevel() {
		long handle = examLevelHandle();
		if (handle == 0)
			return null;
		MTOExamLevel obj = new MTOExamLevel(handle);
		obj.setWeakReference(true);
		return obj;
	}
	
	protected native void updateLevelTitleAndDescHandle(long examLevelHandle);
	
	public void updateLevelTitleAndDesc(MTOExamLevel examLevel) {
		updateLevelTitleAndDescHandle(examLevel.getInstanceHandle());
	}
}
