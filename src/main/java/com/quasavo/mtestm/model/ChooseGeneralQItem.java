/*
 * Plain mutable holder of public counts, scores and sequence bounds, with no behavior. Every int
 * and float starts at zero and every String at null until a caller assigns it.
 */
package com.quasavo.mtestm.model;

public class ChooseGeneralQItem {
    public int generalType;
    public int generalQno;
    public String generalQTitle;
    public int generalSubType;
    public int generalSubCount;
    public int generalSubno;
    public int sectionTotalCount;
    public float sectionTotalScore;
    public int sectionSeqChosenCount;
    public int sectionChosenCount;
    public int randomCount;
    public int totalCount;
    public float totalScore;
    public int seqFrom;
    public int seqTo;
    public float eachScore;
    public float eachPartScore;
    public int sectionNo;
    public String sectionTitle;
}
