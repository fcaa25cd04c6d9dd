package com.quasavo.mtestm.common;

public class MTOExamUtil {
	/**
	 * These overloads pass accuracy 0. The class holds no native handle, so nothing is disposed.
	 */
	public String stringOfOptionNo(int optionNo)
	{
		return stringOfOptionNo(0, optionNo);
	}

	public native String stringOfOptionNo(int accuracy, int optionNo);
	
	public String stringOfOptionNoes(int[] optionNoes)
	{
		return stringOfOptionNoes(0, optionNoes);
	}
	
	public native String stringOfOptionNoes(int accuracy, int[] optionNoes);
	
	public String stringOfChoiceAnswer(String answer)
	{
		return stringOfChoiceAnswer(0, answer);
	}
	public native String stringOfChoiceAnswer(int accuracy, String answer);

}
