/*
 * Public-field serializable record for one group member, combining membership data such as status,
 * admin flag and thumbnail with that member's hand-in and marking results.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;
import java.util.Date;

public class GroupMember implements Serializable {
    public String id;
    public String name;
    public boolean isAdmin;
    public int status; //0-成员, 1-申请加入的成员, 2-申请退出的成员, 3-已拒绝的成员, 4-邀请加入的成员, 5-管理员, 6-所有者
    public String userThumbnail;
    public boolean hasThumbnail;

    public boolean isHandedIn;
    public boolean isCorrect;
    public boolean isUnanswered;

    /**
     * Double, while score below is a float; the two are separate fields and neither is derived
     * from the other.
     */
    public double totalScore;
    public int handedInCount;
    public int markedCount;
    public Date handedIn;
    public int totalMarkCount;
    public int handedNo;

    public String markerComment; //阅卷老师评语

    public int duration; //所用时间
    public float score; //成绩

    public String verificationMessage; //仅验证消息
}
