/*
 * Turns option numbers into labels through MTOExamStore.optionLabel, one label per number;
 * overloads without a style argument default to MTOExam.MTExamOptionNoType_ABC.
 */
package com.quasavo.mtestm.common;

public class MTOExamUtil {
	/**
	 * These overloads number the options A, B, C. The class holds no native handle, so nothing is disposed.
	 */
	public String stringOfOptionNo(int optionNo)
	{
		return stringOfOptionNo(MTOExam.MTExamOptionNoType_ABC, optionNo);
	}

	public String stringOfOptionNo(int optionNoType, int optionNo) {
		return MTOExamStore.optionLabel(optionNoType, optionNo);
	}
	
	public String stringOfOptionNoes(int[] optionNoes)
	{
		return stringOfOptionNoes(MTOExam.MTExamOptionNoType_ABC, optionNoes);
	}
	
	/**
	 * Labels are joined with no separator, in the given order. Repeated numbers repeat their
	 * label, and an empty array gives "".
	 */
	public String stringOfOptionNoes(int optionNoType, int[] optionNoes) {
		StringBuilder text = new StringBuilder();
		for (int optionNo : optionNoes)
		    text.append(MTOExamStore.optionLabel(optionNoType, optionNo));
		return text.toString();
	}
	
	public String stringOfChoiceAnswer(String answer)
	{
		return stringOfChoiceAnswer(MTOExam.MTExamOptionNoType_ABC, answer);
	}
	/**
	 * Splits on commas, semicolons, pipes and spaces, skips the empty pieces left by adjacent
	 * separators, and parses each remaining piece as an int. For example, "0, 2" splits into "0",
	 * "" and "2", giving two labels. A non-numeric piece throws NumberFormatException.
	 */
	public String stringOfChoiceAnswer(int optionNoType, String answer) {
		StringBuilder text = new StringBuilder();
		for (String optionNo : answer.split("[,;| ]"))
		    if (!optionNo.isEmpty())
		        text.append(MTOExamStore.optionLabel(optionNoType, Integer.parseInt(optionNo)));
		return text.toString();
	}

}
