/*
 * Plain serializable holder for one group's summary: identity, creator and admin, organization,
 * joining rule, and counters for members, homework, notices and shares. It is all public fields
 * with no behavior.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;
import java.util.Date;

public class GroupMain implements Serializable {
    public String mGroupId;
    public String mGroupPublicId;
    public String mGroupName;
    public String mMaster;
    /**
     * Stored as a String while mJoiningWay is an int, so checks on this field compare text, not
     * numbers.
     */
    public String mStatus; //0-未启用, 1-启用
    public String mDesc;
    public int mCount;
    public int mMemberCount;
    public int mJoinedMemberCount;
    public int mUnreadHomeworkCount;
    public int mHomeworkCount;
    public int mUnreadShareCount;
    public Date mModified;

    public String mCreatorId;
    public boolean isAdmin;

    public String orgId;
    public String orgName;
    public String orgLogoUrl;

    public int mJoiningWay; //0-所有用户可直接加入, 1-所有用户都不可加入, 2-所有用户验证后加入
    public String joiningWay;

    public int unreadNoticesCount;
    public int noticesCount;
    public String adminId;
    public String adminName;

    public int sharesCount; //分享的考试数
}
