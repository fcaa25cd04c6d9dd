package com.quasavo.mtestm.common;

public class MTOUserStudyStatisticsManager {

	/**
	 * Codes for the kind of studied content.
	 */
	public static final int MTStudyContentType_ServerExam = 0;
	public static final int MTStudyContentType_LocalExam = 1;
	public static final int MTStudyContentType_UDB = 2;
	public static final int MTStudyContentType_CustomTest = 3;
	
	public MTOUserStudyStatisticsManager(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * newHandle allocates the native manager, and the returned wrapper disposes it in finalize.
	 */
	public static MTOUserStudyStatisticsManager newStudyStatisticsManager() {
		long mgrHandle = newHandle();
		MTOUserStudyStatisticsManager mgr = new MTOUserStudyStatisticsManager(mgrHandle);
		return mgr;
	}
	
	protected void finalize() {
		dispose();
	}
	
	/**
	 * Only the log's handle is passed, so log must not be null.
	 */
	public void setStudyLogRecord(MTOUserStudyStatisticsLog log) {
		setStudyLogRecordHandle(log.getInstanceHandle());
	}

	/**
	 * Each handle gets a new wrapper that is not marked weak, so its finalizer disposes that
	 * handle. An empty handle array gives an empty result.
	 */
	public MTOUserStudyStatisticsLog[] getStudyLogRecords() {
		long[] recordHandles = getStudyLogRecordHandles();
		MTOUserStudyStatisticsLog[] records = new MTOUserStudyStatisticsLog[recordHandles.length];
		for (int i = 0; i < recordHandles.length; ++i) {
			records[i] = new MTOUserStudyStatisticsLog(recordHandles[i]);
		}
		return records;
	}
	
	/**
	 * Only the detail's handle is passed, so detail must not be null.
	 */
	public void addStudyLogDetail(MTOUserStudyStatisticsLogDetail detail) {
		addStudyLogDetailHandle(detail.getInstanceHandle());
	}
	
	/**
	 * Wraps each handle for that date the same way. None of them is marked weak, and no handles
	 * give an empty array.
	 */
	public MTOUserStudyStatisticsLogDetail[] getStudyLogDetails(int year, int month, int day) {
		long[] detailHandles = getStudyLogDetailHandles(year, month, day);
		MTOUserStudyStatisticsLogDetail[] details = new MTOUserStudyStatisticsLogDetail[detailHandles.length];
		for (int i = 0; i < detailHandles.length; ++i) {
			details[i] = new MTOUserStudyStatisticsLogDetail(detailHandles[i]);
		}
		return details;
	}
	
	public native int fromYear();
	public native int fromMonth();
	public native int fromDay();
	public native int toYear();
	public native int toMonth();
	public native int toDay();
	/**
	 * Results come back through the three MTOInteger holders, not a return value.
	 */
	public native void getLastDaysStatistics(int days, MTOInteger usedSeconds, MTOInteger questions, MTOInteger corrects);
	
	protected native static long newHandle();
	protected native void setStudyLogRecordHandle(long logHandle);
	protected native long[] getStudyLogRecordHandles();
	protected native void addStudyLogDetailHandle(long detailHandle);
	protected native long[] getStudyLogDetailHandles(int year, int month, int day);
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
