package com.quasavo.mtestm.model;

public class QuestionCategory {
    /**
     * Sets only title, start number and count. index is not set here and stays 0 until assigned.
     */
    public QuestionCategory(String title, int start, int count) {
        this.title = title;
        this.startQuestionNo = start;
        this.questionCount = count;
    }

    public String title;
    public int startQuestionNo;
    public int questionCount;

    public int index;// for last category with no sections, the index is used as the cell index
}
