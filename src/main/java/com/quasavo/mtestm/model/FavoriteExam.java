/*
 * Plain holder of an exam id, title and author, with count and started also kept as strings.
 */
package com.quasavo.mtestm.model;

public class FavoriteExam {

    public String examId;
    public String title;
    public String author;
    public String count;
    public String started;
}
