/*
 * Mutable holder of one user's ranking result: counts, duration, rank, score, hand-in time and
 * thumbnail details. All fields are public and unset until assigned.
 */
package com.quasavo.mtestm.model;

import java.util.Date;

public class ExamRankUser {

    public int wrongs;
    public int corrects;
    public int questions;
    public int duration;
    public int rank;
    public int maxLevelNo;
    public float score;
    public String id;
    public String name;
    public Date handedIn;
    public boolean isTop;
    public boolean hasThumbnail;
    public String userThumbnail;
}
