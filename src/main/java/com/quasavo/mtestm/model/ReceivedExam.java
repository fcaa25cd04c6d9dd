/*
 * Serializable record of a received exam: exam listing values plus the sender's id, name,
 * thumbnail and message. All fields are public and filled by callers after the empty constructor.
 */
package com.quasavo.mtestm.model;

import java.io.Serializable;
import java.util.Date;

public class ReceivedExam implements Serializable {
    public ReceivedExam() {}

    public String serverId;
    public String title;
    public String authorName;
    public Date created;
    public int downloaded;
    public int favorited;
    public String senderId;
    public String senderName;
    public String senderThumbnail;
    public boolean senderHasThumbnail;
    public String message;
}
