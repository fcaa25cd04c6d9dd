package com.quasavo.mtestm.common;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;

import java.util.Locale;

/**
 * Result of importing one sheet. Set weakReference when another object owns the handle, so that
 * finalizing this wrapper does not dispose it.
 */
public class MTOImportSheetResult {

	private long nativeHandle;
	private boolean weakReference = false;
	
	public MTOImportSheetResult(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	/**
	 * Weak wrappers skip dispose, so a handle owned elsewhere is not freed twice.
	 */
	@Override
	protected void finalize() {
		if (weakReference)
			return;
		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public native String desc();
	public native String fileName();
	public native String title();
	public native String sheetName();
	public native boolean isLevelExam();
	public native int sectionsCount();
	public native int levelsCount();
	public native int questionsCount();
	public native int rows();
	public native int ret();
	public native int duration();
	public native String keywords();
	public native String examId();
	public native String name();
	public native boolean isImportSuccess();
	public native int[] getNoScoreRows();
	public native int[] getNoAnswerRows();
	public native int[] getInvalidAnswerRows();
	public native String[] getNoFileNames();
	public native int[] getInvalidLevelRows();
	public native int[] getNoStemRows();
	public native String getContainsUtf8mb4CharsRows(int maxRows, int maxWordsInRow);
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	/**
	 * Lists at most the first 20 rows, separated by commas, with Locale.US so the digits stay
	 * ASCII. For example, {3, 7} gives "3, 7", and 25 rows give the first 20 followed by ", ...".
	 * A null or empty array returns null rather than "".
	 */
	public String getNoScoreRowsSting(){
		int[] rows = getNoScoreRows();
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
	
	/**
	 * Same format as the no-score list: at most 20 rows, then ", ..." when more exist, and null
	 * when there are none.
	 */
	public String getNoAnswerRowsString(){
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
	
	/**
	 * At most 20 invalid-answer rows, then ", ..." when more exist. Returns null when there are
	 * none.
	 */
	public String getInvalidAnswerRowsString(){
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
	
	/**
	 * Joins file names as they are, with no formatting, and applies the same 20-entry limit. Null
	 * or empty input returns null.
	 */
	public String getNoFileNamesString() {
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
	
	/**
	 * At most 20 rows with invalid level settings, then ", ..." when more exist. Returns null when
	 * there are none.
	 */
	public String getInvalidLevelRowsString(){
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
	
	/**
	 * At most 20 rows without a stem, then ", ..." when more exist. Returns null when there are
	 * none.
	 */
	public String getNoStemRowsString() {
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
	
	/**
	 * Reports only the first problem found, so the order of checks sets which message the user
	 * sees. A nonzero ret() wins over every per-row list. Returns "" when nothing is wrong.
	 */
	public String localizedErrorMessage()
	{
		if (ret() != 0) {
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
		
		// Asks for at most 20 rows and 10 words per row.
		String sContainsUtf8mb4CharsRows = getContainsUtf8mb4CharsRows(20, 10);
		if (sContainsUtf8mb4CharsRows.length() > 0)
			return String.format(MTestMApplication.sContext.getString(R.string.import_contain_invalid_charaters), sContainsUtf8mb4CharsRows);
		
		return "";
	}
}
