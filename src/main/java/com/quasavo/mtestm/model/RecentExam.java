/*
 * Display row for a recent exam; score, started and duration are held as strings rather than
 * numbers or dates.
 */
package com.quasavo.mtestm.model;

public class RecentExam {
    public RecentExam() {}
    public String examId;
    public String title;
    public String score;
    public String started;
    public String duration;
}
