package com.quasavo.mtestm.common;

public class MTOExportExamTask {
	private long nativeHandle;

	/**
	 * The handle field is never assigned in Java; the handle and the other arguments go straight
	 * to the native initialise().
	 */
	public MTOExportExamTask(long instanceHandle, String examId, String folder, String examType)
	{
		initialise(instanceHandle, examId, folder, examType);
	}
	
	protected void finalize() {
		dispose();
	}
	public native void initialise(long instanceHandle, String examId, String folder, String examType);
	public native String examId();
	public native int waitTillFinish();
	public native int stop();
	public native int progress();
	public native int total();
	public native boolean running();
	/**
	 * Returns a raw handle with no wrapper, so nothing here disposes it.
	 */
	public native long getErrorHandle();
	public native int exportExam(String filePath);
	public native String exportedFilePath();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
