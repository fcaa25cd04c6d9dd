/*
 * Serializable record of a public question, built by copying twelve values from an
 * MTOPublicQuestion. A null localModel throws NullPointerException, and the public fields remain
 * writable afterwards.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOPublicQuestion;

import java.io.Serializable;
import java.util.Date;

public class PublicQuestion implements Serializable {
    public PublicQuestion(MTOPublicQuestion localModel) {
        serverId = localModel.serverId();
        title = localModel.title();
        version = localModel.version();
        downloaded = localModel.downloaded();
        favorited = localModel.favorited();
        // Stores the Date exactly as localModel returns it; no copy is made here.
        created = localModel.created();
        authorId = localModel.authorId();
        authorName = localModel.authorName();
        questionsCount = localModel.questionsCount();
        questionNo = localModel.questionNo();
        // Plain int copied straight through; no mapping to question kinds happens in this class.
        type = localModel.type();
        highlightedText = localModel.highlightedText();
    }

    public String serverId;
    public String title;
    public String version;
    public int downloaded;
    public int favorited;
    public Date created;
    public String authorId;
    public String authorName;
    public int questionsCount;
    public int questionNo;
    public int type;
    public String highlightedText;
}
