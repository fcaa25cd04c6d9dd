package com.quasavo.mtestm.common;

public class MTOExamUtil {
	/**
	 * These overloads pass optionNoType 0 (MTOExam.MTExamOptionNoType_ABC). The class holds no native handle, so nothing is disposed.
	 */
	public String stringOfOptionNo(int optionNo)
	{
		return stringOfOptionNo(0, optionNo);
	}

	public String stringOfOptionNo(int optionNoType, int optionNo) {
		return MTOExamStore.optionLabel(optionNoType, optionNo);
	}
	
	public String stringOfOptionNoes(int[] optionNoes)
	{
		return stringOfOptionNoes(0, optionNoes);
	}
	
	public String stringOfOptionNoes(int optionNoType, int[] optionNoes) {
		StringBuilder text = new StringBuilder();
		for (int optionNo : optionNoes)
		    text.append(MTOExamStore.optionLabel(optionNoType, optionNo));
		return text.toString();
	}
	
	public String stringOfChoiceAnswer(String answer)
	{
		return stringOfChoiceAnswer(0, answer);
	}
	public String stringOfChoiceAnswer(int optionNoType, String answer) {
		StringBuilder text = new StringBuilder();
		for (String optionNo : answer.split("[,;| ]"))
		    if (!optionNo.isEmpty())
		        text.append(MTOExamStore.optionLabel(optionNoType, Integer.parseInt(optionNo)));
		return text.toString();
	}

}
