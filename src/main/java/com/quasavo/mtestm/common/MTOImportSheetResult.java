/*
 * Presents one imported sheet's outcome, stored as JSON under a handle, through typed getters, and
 * turns its problem lists into short display strings. rowList reads each row list into an int
 * array, and the String variants cap that list at 20 entries. localizedErrorMessage picks the
 * first problem category in a fixed order and formats it into a localized resource string. When
 * weakReference is set, finalize leaves the handle to another owner.
 */
package com.quasavo.mtestm.common;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class MTOImportSheetResult {

	private long nativeHandle;
	/**
	 * When true, finalize leaves the handle registered because another object owns it.
	 */
	private boolean weakReference = false;
	
	public MTOImportSheetResult(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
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
	
	public String desc() {
		return MTOExamStore.json(nativeHandle).optString("desc");
	}
	public String fileName() {
		return MTOExamStore.json(nativeHandle).optString("fileName");
	}
	public String title() {
		return MTOExamStore.json(nativeHandle).optString("title");
	}
	public String sheetName() {
		return MTOExamStore.json(nativeHandle).optString("sheetName");
	}
	public boolean isLevelExam() {
		return MTOExamStore.json(nativeHandle).optBoolean("isLevelExam");
	}
	public int sectionsCount() {
		return MTOExamStore.json(nativeHandle).optInt("sectionsCount");
	}
	public int levelsCount() {
		return MTOExamStore.json(nativeHandle).optInt("levelsCount");
	}
	public int questionsCount() {
		return MTOExamStore.json(nativeHandle).optInt("questionsCount");
	}
	public int rows() {
		return MTOExamStore.json(nativeHandle).optInt("rows");
	}
	public int ret() {
		return MTOExamStore.json(nativeHandle).optInt("ret");
	}
	public int duration() {
		return MTOExamStore.json(nativeHandle).optInt("duration");
	}
	public String keywords() {
		return MTOExamStore.json(nativeHandle).optString("keywords");
	}
	public String examId() {
		return MTOExamStore.json(nativeHandle).optString("examId");
	}
	public String name() {
		return MTOExamStore.json(nativeHandle).optString("name");
	}
	public boolean isImportSuccess() {
		return MTOExamStore.json(nativeHandle).optBoolean("isImportSuccess");
	}
	public int[] getNoScoreRows() {
		return rowList("noScoreRows");
	}
	public int[] getNoAnswerRows() {
		return rowList("noAnswerRows");
	}
	public int[] getInvalidAnswerRows() {
		return rowList("invalidAnswerRows");
	}
	public String[] getNoFileNames() {
		JSONArray names = MTOExamStore.json(nativeHandle).optJSONArray("noFileNames");
		String[] result = new String[names == null ? 0 : names.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = names.optString(i);
		return result;
	}
	public int[] getInvalidLevelRows() {
		return rowList("invalidLevelRows");
	}
	public int[] getNoStemRows() {
		return rowList("noStemRows");
	}
	/**
	 * "row [chars], ..." for at most maxRows rows (then ", ..."), each with at most maxWordsInRow of the removed
	 * characters; "" when there are none.
	 */
	public String getContainsUtf8mb4CharsRows(int maxRows, int maxWordsInRow) {
		JSONArray entries = MTOExamStore.json(nativeHandle).optJSONArray("utf8mb4");
		// Groups entries by row number in first-seen order, so repeated rows merge into one list;
		// each row keeps at most maxWordsInRow characters.
		java.util.Map<Integer, java.util.List<String>> rows = new java.util.LinkedHashMap<>();
		for (int i = 0; entries != null && i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			java.util.List<String> words = rows.computeIfAbsent(entry.optInt("row"), row -> new java.util.ArrayList<>());
			String chars = entry.optString("chars");
			// Steps by code point, so a character made of a surrogate pair is kept whole instead
			// of being split.
			for (int c = 0; c < chars.length(); c += Character.charCount(chars.codePointAt(c)))
				if (words.size() < maxWordsInRow)
					words.add(new String(Character.toChars(chars.codePointAt(c))));
		}
		StringBuilder output = new StringBuilder();
		int count = 0;
		for (java.util.Map.Entry<Integer, java.util.List<String>> row : rows.entrySet()) {
			// The check runs before appending, so exactly maxRows rows are printed. Example: rows
			// 3 and 7, maxRows 1, maxWordsInRow 2, with row 3 holding "abc". The first pass writes
			// "3 [a b]". The second pass sees count 1 == maxRows, so the result is "3 [a b], ...".
			// With maxRows 0 the result is just ", ..." when any row exists.
			if (count++ == maxRows) {
				output.append(", ...");
				break;
			}
			if (output.length() > 0)
				output.append(", ");
			output.append(row.getKey()).append(" [").append(String.join(" ", row.getValue())).append("]");
		}
		return output.toString();
	}

	private int[] rowList(String key) {
		JSONArray rows = MTOExamStore.json(nativeHandle).optJSONArray(key);
		// A missing or non-array key yields an empty array, and optInt turns a non-numeric element
		// into 0.
		int[] result = new int[rows == null ? 0 : rows.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = rows.optInt(i);
		return result;
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String getNoScoreRowsSting(){
		int[] rows = getNoScoreRows();
		// Returns null for an empty list. Otherwise it joins at most the first 20 rows with ", "
		// and appends ", ..." only when more remain. For 23 rows the text lists the first 20 and
		// then ", ...".
		if (rows == null || rows.length == 0)
			return null;
		
		String output = "";
		for (int i = 0; i < rows.length; i++) {
			if (i >= 20)
				break;
			
			if (output.length() > 0)
				output += ", ";
			// Locale.US keeps the digits ASCII whatever the device locale is.
			output += (String.format(Locale.US, "%d", rows[i]));
		}
		if (rows.length > 20)
			output += ", ...";
		
		return output;
	}
	
	public String getNoAnswerRowsString(){
		// Follows the same 20-entry cap and null-on-empty rule as the no-score text.
		int[] rows = getNoAnswerRows();
		if (rows == null || rows.length == 0)
			return null;
		
		String output = "";
		for (int i = 0; i < rows.length; i++) {
			if (i >= 20)
				break;
			
			if (output.length() > 0)
				output += ", ";
			output += (String.format(Locale.US, "%d", rows[i]));
		}
		if (rows.length > 20)
			output += ", ...";
		
		return output;
	}
	
	public String getInvalidAnswerRowsString(){
		// Follows the same 20-entry cap and null-on-empty rule as the no-score text.
		int[] rows = getInvalidAnswerRows();
		if (rows == null || rows.length == 0)
			return null;
		
		String output = "";
		for (int i = 0; i < rows.length; i++) {
			if (i >= 20)
				break;
			
			if (output.length() > 0)
				output += ", ";
			output += (String.format(Locale.US, "%d", rows[i]));
		}
		if (rows.length > 20)
			output += ", ...";
		
		return output;
	}
	
	public String getNoFileNamesString() {
		// Has the same 20-entry cap and null-on-empty rule, but appends the names as they are,
		// without number formatting.
		String[] names = getNoFileNames();
		if (names == null || names.length == 0)
			return null;
		
		String output = "";
		for (int i = 0; i < names.length; i++) {
			if (i >= 20)
				break;
			
			if (output.length() > 0)
				output += ", ";
			output += names[i];
		}
		if (names.length > 20)
			output += ", ...";
		
		return output;
	}
	
	public String getInvalidLevelRowsString(){
		// Follows the same 20-entry cap and null-on-empty rule as the no-score text.
		int[] rows = getInvalidLevelRows();
		if (rows == null || rows.length == 0)
			return null;
		
		String output = "";
		for (int i = 0; i < rows.length; i++) {
			if (i >= 20)
				break;
			
			if (output.length() > 0)
				output += ", ";
			output += (String.format(Locale.US, "%d", rows[i]));
		}
		if (rows.length > 20)
			output += ", ...";
		
		return output;
	}
	
	public String getNoStemRowsString() {
		// Follows the same 20-entry cap and null-on-empty rule as the no-score text.
		int[] rows = getNoStemRows();
		if (rows == null || rows.length == 0)
			return null;
		
		String output = "";
		for (int i = 0; i < rows.length; i++) {
			if (i >= 20)
				break;
			
			if (output.length() > 0)
				output += ", ";
			output += (String.format(Locale.US, "%d", rows[i]));
		}
		if (rows.length > 20)
			output += ", ...";
		
		return output;
	}
	
	public String localizedErrorMessage()
	{
		// Reports one problem only, checked in this order: nonzero ret, missing scores, missing
		// answers, invalid answers, missing files, invalid levels, missing stems, then 4-byte
		// characters. The first non-empty category is formatted, and "" means none was found.
		if (ret() != 0) {
			// Reads the shared application context, so MTestMApplication.sContext must be set
			// before this runs.
			return String.format(MTestMApplication.sContext.getString(R.string.import_failed_error_code), ret());
		}
		
		String sNoScoreRows = getNoScoreRowsSting();
		if (sNoScoreRows != null && sNoScoreRows.length() > 0) {
			return String.format(MTestMApplication.sContext.getString(R.string.missed_score), sNoScoreRows);
		}
		
		String sNoAnswerRows = getNoAnswerRowsString();
		if (sNoAnswerRows != null && sNoAnswerRows.length() > 0) {
			return String.format(MTestMApplication.sContext.getString(R.string.missed_answer), sNoAnswerRows);
		}

		String sInvalidAnswerRows = getInvalidAnswerRowsString();
		if (sInvalidAnswerRows != null && sInvalidAnswerRows.length() > 0) {
			return String.format(MTestMApplication.sContext.getString(R.string.import_invalid_answer), sInvalidAnswerRows);
		}
		
		String sNoFileNames = getNoFileNamesString();
		if (sNoFileNames != null && sNoFileNames.length() > 0) {
			return String.format(MTestMApplication.sContext.getString(R.string.missed_multimedia_file), sNoFileNames);
		}
		
		String sInvalidLevelRows = getInvalidLevelRowsString();
		if (sInvalidLevelRows != null && sInvalidLevelRows.length() > 0) {
			return String.format(MTestMApplication.sContext.getString(R.string.invalid_level_settings), sInvalidLevelRows);
		}
		
		String sNoStemRows = getNoStemRowsString();
		if (sNoStemRows != null && sNoStemRows.length() > 0) {
			return String.format(MTestMApplication.sContext.getString(R.string.missed_stem), sNoStemRows);
		}
		
		// Allows 20 rows and 10 characters per row in the message. This helper returns "" rather
		// than null, so only the length is checked.
		String sContainsUtf8mb4CharsRows = getContainsUtf8mb4CharsRows(20, 10);
		if (sContainsUtf8mb4CharsRows.length() > 0)
			return String.format(MTestMApplication.sContext.getString(R.string.import_contain_invalid_charaters), sContainsUtf8mb4CharsRows);
		
		return "";
	}
}
