package com.quasavo.mtestm.common;

public class MTOImportExamTask {

	private long nativeHandle;
	
	@Override
	protected void finalize() {
		dispose();
	}

	/**
	 * Builds the native task from two existing native handles and two string parameters. The
	 * handle field is not assigned in Java here.
	 */
	public MTOImportExamTask(long examManagerHandle, long examAnswerHandle,
			String para1, String para2) {
		super();
		initialise(examManagerHandle, examAnswerHandle, para1, para2);
	}
	
	public native void initialise(long examManagerHandle, long examAnswerHandle,
			String para1, String para2);
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native boolean canCombineSheets();
	
	public native String[] combineSheets(MTOString optionsSave);
	
	public native boolean running();

	public native int importExam(boolean autoCommit);
	
	public native int total();
	
	public native int progress();
	
	public native int stop();
	
	public native int waitTillFinish();
	
	public native long getErrorHandle();
	
	/**
	 * A zero error handle means no error is recorded, which is reported as null.
	 */
	public MTOError getError() {
		long errorHandle = getErrorHandle();
		if (errorHandle == 0)
			return null;
		return new MTOError(errorHandle);
	}
	
	protected native long[] getResultHandles();
	
	/**
	 * Each result wrapper is created with weakReference left false, so its own finalizer disposes
	 * that sheet result. The array has one entry per native handle, and an empty handle array
	 * gives an empty result array.
	 */
	public MTOImportSheetResult[] getResults() {
		long[] handles = getResultHandles();
		MTOImportSheetResult[] results = new MTOImportSheetResult[handles.length];
		for (int i = 0; i < handles.length; i++) {
			results[i] = new MTOImportSheetResult(handles[i]);
		}
		return results;
	}

	public native int getSheetCount();
	public native int getTotalQuestionsCount();
	public native int getCurrentSheetNo();
}
