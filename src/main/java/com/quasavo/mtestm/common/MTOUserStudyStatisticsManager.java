/*
 * Keeps study statistics for a date window in one JSON object under a registry handle. The object
 * holds from/to date fields, a "logs" array of daily totals and a "details" array of per-content
 * entries. newStudyStatisticsManager builds that object with today as the end and 29 days earlier
 * as the start, which gives a 30-day window counting both ends. Log and detail records are
 * appended to those arrays and read back as handles through MTOManagerState.handles. The static
 * query walks a local store day by day and returns either per-day sums or the raw entries as
 * handles.
 */
package com.quasavo.mtestm.common;

public class MTOUserStudyStatisticsManager {

	/**
	 * Content type codes that detail records carry in "studyContentType".
	 */
	public static final int MTStudyContentType_ServerExam = 0;
	public static final int MTStudyContentType_LocalExam = 1;
	public static final int MTStudyContentType_UDB = 2;
	public static final int MTStudyContentType_CustomTest = 3;
	
	public MTOUserStudyStatisticsManager(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * This is the only method here that builds the backing object; the public constructor adopts a
	 * handle that already exists.
	 */
	public static MTOUserStudyStatisticsManager newStudyStatisticsManager() {
		long mgrHandle = newHandle();
		return new MTOUserStudyStatisticsManager(mgrHandle);
	}
	
	protected void finalize() {
		dispose();
	}
	
	public void setStudyLogRecord(MTOUserStudyStatisticsLog log) {
		setStudyLogRecordHandle(log.getInstanceHandle());
	}

	/**
	 * Wraps each handle returned for the "logs" array, in array order; an empty array gives a
	 * zero-length result.
	 */
	public MTOUserStudyStatisticsLog[] getStudyLogRecords() {
		long[] recordHandles = getStudyLogRecordHandles();
		MTOUserStudyStatisticsLog[] records = new MTOUserStudyStatisticsLog[recordHandles.length];
		for (int i = 0; i < recordHandles.length; ++i) {
			records[i] = new MTOUserStudyStatisticsLog(recordHandles[i]);
		}
		return records;
	}
	
	public void addStudyLogDetail(MTOUserStudyStatisticsLogDetail detail) {
		addStudyLogDetailHandle(detail.getInstanceHandle());
	}
	
	/**
	 * Returns only the details whose year, month and day all match, with a one-based month as
	 * written by newHandle and query.
	 */
	public MTOUserStudyStatisticsLogDetail[] getStudyLogDetails(int year, int month, int day) {
		long[] detailHandles = getStudyLogDetailHandles(year, month, day);
		MTOUserStudyStatisticsLogDetail[] details = new MTOUserStudyStatisticsLogDetail[detailHandles.length];
		for (int i = 0; i < detailHandles.length; ++i) {
			details[i] = new MTOUserStudyStatisticsLogDetail(detailHandles[i]);
		}
		return details;
	}
	
	public int fromYear() {
		return MTOAccountState.record(nativeHandle).optInt("fromYear");
	}
	public int fromMonth() {
		return MTOAccountState.record(nativeHandle).optInt("fromMonth");
	}
	public int fromDay() {
		return MTOAccountState.record(nativeHandle).optInt("fromDay");
	}
	public int toYear() {
		return MTOAccountState.record(nativeHandle).optInt("toYear");
	}
	public int toMonth() {
		return MTOAccountState.record(nativeHandle).optInt("toMonth");
	}
	public int toDay() {
		return MTOAccountState.record(nativeHandle).optInt("toDay");
	}
	/**
	 * Resets the three outputs to 0, then adds up duration, questions and corrects over the last
	 * entries of "logs". If the array is missing, all three stay at 0.
	 */
	public void getLastDaysStatistics(int days, MTOInteger usedSeconds, MTOInteger questions, MTOInteger corrects) {
		org.json.JSONArray logs = MTOAccountState.record(nativeHandle).optJSONArray("logs");
		usedSeconds.value = 0;
		questions.value = 0;
		corrects.value = 0;
		// The start index is max(0, length - days). With 30 logs and days = 7, indexes 23 to 29
		// are summed. A days value at or above the length covers every entry, and days of 0 or
		// less covers none.
		for (int i = logs == null ? 0 : Math.max(0, logs.length() - days); logs != null && i < logs.length(); i++) {
			usedSeconds.value += logs.optJSONObject(i).optInt("duration");
			questions.value += logs.optJSONObject(i).optInt("questions");
			corrects.value += logs.optJSONObject(i).optInt("corrects");
		}
	}
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1 when storing month fields. Calendar.add carries
	 * over month and year boundaries, so the start date can fall in an earlier month or year.
	 */
	protected static long newHandle() {
		java.util.Calendar day = java.util.Calendar.getInstance();
		org.json.JSONObject manager = MTOAccountState.json("toYear", day.get(java.util.Calendar.YEAR),
				"toMonth", day.get(java.util.Calendar.MONTH) + 1, "toDay", day.get(java.util.Calendar.DAY_OF_MONTH));
		// Going back 29 days gives a 30-day window once the end day is counted too.
		day.add(java.util.Calendar.DAY_OF_MONTH, -29);
		try {
			manager.put("fromYear", day.get(java.util.Calendar.YEAR)).put("fromMonth", day.get(java.util.Calendar.MONTH) + 1).put("fromDay", day.get(java.util.Calendar.DAY_OF_MONTH))
					.put("logs", new org.json.JSONArray()).put("details", new org.json.JSONArray());
		} catch (org.json.JSONException e) {
			// Turns the checked JSONException from put into an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
		return MTOHandleRegistry.put(manager);
	}
	/**
	 * Appends the record fetched for the log handle to "logs". Nothing removes duplicates, so
	 * adding one log twice counts it twice in getLastDaysStatistics.
	 */
	protected void setStudyLogRecordHandle(long logHandle) {
		MTOAccountState.record(nativeHandle).optJSONArray("logs").put(MTOAccountState.record(logHandle));
	}
	protected long[] getStudyLogRecordHandles() {
		return MTOManagerState.handles(MTOAccountState.record(nativeHandle).optJSONArray("logs"));
	}
	/**
	 * Appends the detail's record to "details" the same way, also without duplicate checks.
	 */
	protected void addStudyLogDetailHandle(long detailHandle) {
		MTOAccountState.record(nativeHandle).optJSONArray("details").put(MTOAccountState.record(detailHandle));
	}
	/**
	 * Scans every detail in turn; a detail with a missing date key reads 0 there and matches only
	 * a 0 argument.
	 */
	protected long[] getStudyLogDetailHandles(int year, int month, int day) {
		org.json.JSONArray details = MTOAccountState.record(nativeHandle).optJSONArray("details");
		org.json.JSONArray ofDay = new org.json.JSONArray();
		for (int i = 0; i < details.length(); i++) {
			org.json.JSONObject detail = details.optJSONObject(i);
			if (detail.optInt("year") == year && detail.optInt("month") == month && detail.optInt("day") == day)
				ofDay.put(detail);
		}
		return MTOManagerState.handles(ofDay);
	}
	
	/** The daily totals (or the per-content logs) of the local study logs from one date to another. */
	static long[] query(MTOLocalStore store, int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay, boolean details) {
		org.json.JSONArray logs = new org.json.JSONArray();
		java.util.Calendar date = java.util.Calendar.getInstance();
		// clear() drops the time of day, so both calendars sit at midnight and date.after(to)
		// compares whole days only.
		date.clear();
		date.set(fromYear, fromMonth - 1, fromDay);
		java.util.Calendar to = java.util.Calendar.getInstance();
		to.clear();
		to.set(toYear, toMonth - 1, toDay);
		// The range is inclusive: equal from and to dates run the loop once, and a from date after
		// the to date returns an empty array.
		for (; !date.after(to); date.add(java.util.Calendar.DAY_OF_MONTH, 1)) {
			int questions = 0, corrects = 0, duration = 0;
			// Each day is looked up under "studyLog" with a key of the year padded to four digits
			// and the month and day to two, joined by hyphens; for example, year 7, month 3, day 9
			// gives 0007-03-09.
			for (org.json.JSONObject log : store.records("studyLog", String.format(java.util.Locale.US, "%04d-%02d-%02d",
					date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH) + 1, date.get(java.util.Calendar.DAY_OF_MONTH)), Integer.MAX_VALUE)) {
				// In details mode, every entry for the day is appended as it is, and no per-day
				// total is produced.
				if (details)
					logs.put(log);
				questions += log.optInt("questions");
				corrects += log.optInt("corrects");
				duration += log.optInt("duration");
			}
			// In summary mode one total is appended per day, even for a day with no entries.
			// correctRate is 0 when there are no questions and otherwise a percentage; for
			// example, 3 corrects out of 4 questions gives 75.0.
			if (!details)
				logs.put(MTOAccountState.json("year", date.get(java.util.Calendar.YEAR), "month", date.get(java.util.Calendar.MONTH) + 1,
						"day", date.get(java.util.Calendar.DAY_OF_MONTH), "questions", questions, "corrects", corrects,
						"duration", duration, "correctRate", questions == 0 ? 0 : corrects * 100.0 / questions));
		}
		// Turns the collected objects into handles for the caller to wrap.
		return MTOManagerState.handles(logs);
	}

	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
