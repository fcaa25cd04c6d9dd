/*
 * Exposes a received exam record: server id, title, version, creation time, author, sender,
 * download and favorite counts, message and thread id. record() fetches the JSONObject from
 * MTOHandleRegistry on every access. The class has no setters and no weak flag, so finalization
 * always removes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

public class MTOReceivedExam {
    private long nativeHandle;

    protected MTOReceivedExam(long instanceHandle) {
        nativeHandle = instanceHandle;
    }

    protected void finalize() {
        dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public String serverId() {
        return record().optString("serverId");
    }

    public String title() {
        return record().optString("title");
    }

    public String version() {
        return record().optString("version");
    }

    /**
     * Seconds since the epoch; created() scales this by 1000, so an unset value gives the epoch.
     */
    protected long createdSeconds() {
        return record().optLong("created");
    }

    public Date created() {
        return new Date(createdSeconds() * 1000);
    }

    public String authorId() {
        return record().optString("authorId");
    }

    public String authorName() {
        // The stored key is "author", not "authorName".
        return record().optString("author");
    }

    public boolean senderHasThumbnail() {
        return record().optBoolean("senderHasThumbnail");
    }

    public String senderId() {
        return record().optString("senderId");
    }

    public String senderName() {
        return record().optString("senderName");
    }

    public int downloaded() {
        return record().optInt("downloaded");
    }

    public int favorited() {
        return record().optInt("favorited");
    }

    public String message() {
        return record().optString("message");
    }

    public String threadId() {
        return record().optString("threadId");
    }

    private JSONObject record() {
        // Fetched on each call, so every accessor sees the object the handle maps to at that
        // moment.
        return MTOHandleRegistry.get(nativeHandle);
    }
}
