/*
 * Runs an exam export as background work. The constructor registers an MTOExportWork built from
 * the store for instanceHandle, the folder and the exam type, and every other method looks that
 * work up by handle. exportExam starts it; afterwards progress, total and running can be polled,
 * or waitTillFinish can block. Errors are reached through getErrorHandle.
 */
package com.quasavo.mtestm.common;

public class MTOExportExamTask {
	private long nativeHandle;

	public MTOExportExamTask(long instanceHandle, String examId, String folder, String examType)
	{
		initialise(instanceHandle, examId, folder, examType);
	}
	
	protected void finalize() {
		dispose();
	}
	public void initialise(long instanceHandle, String examId, String folder, String examType) {
		nativeHandle = MTOHandleRegistry.put(new MTOExportWork(MTOLocalStore.of(instanceHandle), folder, examType));
	}
	public String examId() {
		return MTOExportWork.of(nativeHandle).examId;
	}
	public int waitTillFinish() {
		return MTOExportWork.of(nativeHandle).waitTillFinish();
	}
	/**
	 * Always returns 0, whatever the stop request does to the work.
	 */
	public int stop() {
		MTOExportWork.of(nativeHandle).stop();
		return 0;
	}
	public int progress() {
		return MTOExportWork.of(nativeHandle).progress();
	}
	public int total() {
		return MTOExportWork.of(nativeHandle).total();
	}
	public boolean running() {
		return MTOExportWork.of(nativeHandle).running();
	}
	public long getErrorHandle() {
		return MTOExportWork.of(nativeHandle).errors.handle();
	}
	/**
	 * The lambda captures filePath and the work object; the returned int is whatever work.start
	 * reports.
	 */
	public int exportExam(String filePath) {
		MTOExportWork work = MTOExportWork.of(nativeHandle);
		return work.start(task -> work.export(filePath));
	}
	public String exportedFilePath() {
		return MTOExportWork.of(nativeHandle).exportedPath;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
