/*
 * Public-field row for an exam with wrong answers, holding its count and start time as strings.
 */
package com.quasavo.mtestm.model;

public class WrongExam {
	public String examId;
	public String title;
	public String author;
	public String count;
	public String started;
}
