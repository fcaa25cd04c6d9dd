/*
 * Drives an import job through an MTOImportWork registered under a handle. The constructor builds
 * the work from a local store and an account state, and importExam starts it. Callers poll
 * running, progress and total, or block in waitTillFinish, before reading errors and per-sheet
 * results. Every method looks the work up again by handle, so all of them must run before dispose.
 */
package com.quasavo.mtestm.common;

public class MTOImportExamTask {

	private long nativeHandle;
	
	@Override
	protected void finalize() {
		dispose();
	}

	public MTOImportExamTask(long examManagerHandle, long examAnswerHandle,
			String para1, String para2) {
		super();
		initialise(examManagerHandle, examAnswerHandle, para1, para2);
	}
	
	public void initialise(long examManagerHandle, long examAnswerHandle,
			String para1, String para2) {
		// Builds the work from the store behind the exam manager handle and the account state
		// behind the answer handle. Calling this again replaces nativeHandle with a newly
		// registered work.
		nativeHandle = MTOHandleRegistry.put(new MTOImportWork(MTOLocalStore.of(examManagerHandle),
				MTOAccountState.of(examAnswerHandle), para1, para2));
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public boolean canCombineSheets() {
		return MTOImportWork.of(nativeHandle).canCombine();
	}
	
	public String[] combineSheets(MTOString optionsSave) {
		return MTOImportWork.of(nativeHandle).combine(optionsSave);
	}
	
	public boolean running() {
		return MTOImportWork.of(nativeHandle).running();
	}

	public int importExam(boolean autoCommit) {
		MTOImportWork work = MTOImportWork.of(nativeHandle);
		// Returns whatever start reports; the lambda runs importAll with the same autoCommit flag.
		return work.start(task -> work.importAll(autoCommit));
	}
	
	public int total() {
		return MTOImportWork.of(nativeHandle).total();
	}
	
	public int progress() {
		return MTOImportWork.of(nativeHandle).progress();
	}
	
	public int stop() {
		MTOImportWork.of(nativeHandle).stop();
		// Reports 0 whatever the work's stop does.
		return 0;
	}
	
	public int waitTillFinish() {
		return MTOImportWork.of(nativeHandle).waitTillFinish();
	}
	
	public long getErrorHandle() {
		return MTOImportWork.of(nativeHandle).errors.handle();
	}
	
	public MTOError getError() {
		long errorHandle = getErrorHandle();
		// A zero error handle means no error and is returned as null.
		if (errorHandle == 0)
			return null;
		return new MTOError(errorHandle);
	}
	
	protected long[] getResultHandles() {
		return MTOImportWork.of(nativeHandle).resultHandles();
	}
	
	public MTOImportSheetResult[] getResults() {
		long[] handles = getResultHandles();
		MTOImportSheetResult[] results = new MTOImportSheetResult[handles.length];
		for (int i = 0; i < handles.length; i++) {
			// Each wrapper keeps weakReference false, so it disposes its result handle when
			// finalized.
			results[i] = new MTOImportSheetResult(handles[i]);
		}
		return results;
	}

	public int getSheetCount() {
		return MTOImportWork.of(nativeHandle).sheetCount;
	}
	public int getTotalQuestionsCount() {
		return MTOImportWork.of(nativeHandle).totalQuestionsCount();
	}
	public int getCurrentSheetNo() {
		return MTOImportWork.of(nativeHandle).currentSheetNo;
	}
}
