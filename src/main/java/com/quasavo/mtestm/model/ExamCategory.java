/*
 * Mutable holder of a category id, a title and an int selection value.
 */
package com.quasavo.mtestm.model;

public class ExamCategory {

    public String mCategoryId;
    public String mCategoryTitle;
    public int selected;
}
