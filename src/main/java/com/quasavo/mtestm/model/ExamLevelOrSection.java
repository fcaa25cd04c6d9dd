/*
 * Serializable entry that is either a level or a section, as isSection tells, with counts and an
 * index.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;

public class ExamLevelOrSection implements Serializable {

    public boolean isSection;
    public int levelNo;
    public int sectionNo;
    public String title;
    public int questionsCount;
    public int index;
}
