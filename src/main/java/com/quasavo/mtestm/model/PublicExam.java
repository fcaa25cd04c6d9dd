/*
 * Serializable entry for a public exam. The constructor copies eleven values from an MTOPublicExam
 * one accessor at a time, and a null localModel throws NullPointerException. The fields are
 * public, so callers can edit them afterwards.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOPublicExam;

import java.io.Serializable;
import java.util.Date;

public class PublicExam implements Serializable {
    public PublicExam(MTOPublicExam localModel) {
        serverId = localModel.serverId();
        mtestmId = localModel.mtestmId();
        title = localModel.title();
        description = localModel.description();
        version = localModel.version();
        authorId = localModel.authorId();
        authorName = localModel.authorName();
        questionsCount = localModel.questionsCount();
        downloaded = localModel.downloaded();
        favorited = localModel.favorited();
        // Stores the Date exactly as localModel returns it; no copy is made here.
        created = localModel.created();
    }

    public String serverId;
    public String mtestmId;
    public String title;
    public String description;
    public String version;
    public String authorId;
    public String authorName;
    public int questionsCount;
    public int downloaded;
    public int favorited;
    public Date created;
}
