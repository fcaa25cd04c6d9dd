/*
 * Serializable review record whose twelve private fields are all copied from an MTOExamReview at
 * construction and read through getters of the same names. Only reply and replyModified can change
 * later, through their two setters. A reply can therefore be attached or edited while the review
 * text, rating and author stay as constructed.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOExamReview;

import java.io.Serializable;
import java.util.Date;

public class ExamReview implements Serializable {

    private String serverId;
    private String examTitle;
    private String version;
    private String userId;
    private String userName;
    private int rating;
    private String review;
    private Date modified;
    private String reply;
    private Date replyModified;
    private String ipRegion;
    private String replyIPRegion;

    /**
     * info must be non-null, or the first accessor throws NullPointerException; each value is read
     * once here and not re-read later.
     */
    public ExamReview(MTOExamReview info) {
        serverId = info.serverId();
        examTitle = info.examTitle();
        version = info.version();
        userId = info.userId();
        userName = info.userName();
        rating = info.rating();
        review = info.review();
        modified = info.modified();
        reply = info.reply();
        replyModified = info.replyModified();
        ipRegion = info.ipRegion();
        replyIPRegion = info.replyIPRegion();
    }

    public String serverId() {
        return serverId;
    }

    public String examTitle() {
        return examTitle;
    }

    public String version() {
        return version;
    }

    public String userId() {
        return userId;
    }

    public String userName() {
        return userName;
    }

    public int rating() {
        return rating;
    }

    public String review() {
        return review;
    }

    public Date modified() {
        return modified;
    }

    public String reply() {
        return reply;
    }

    /**
     * Neither setter touches the other field. Updating the reply text leaves replyModified
     * unchanged until setReplyModified is also called.
     */
    public void setReply(String reply) {
        this.reply = reply;
    }

    public Date replyModified() {
        return replyModified;
    }

    public void setReplyModified(Date date) {
        replyModified = date;
    }

    public String ipRegion() {
        return ipRegion;
    }

    public String replyIPRegion() {
        return replyIPRegion;
    }
}
