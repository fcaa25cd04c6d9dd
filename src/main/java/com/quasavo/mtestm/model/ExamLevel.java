/*
 * Serializable holder of a level number plus title, answer and detail strings.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;

public class ExamLevel implements Serializable {

    public int no;
    public String title;
    public String answer;
    public String detail;
}
