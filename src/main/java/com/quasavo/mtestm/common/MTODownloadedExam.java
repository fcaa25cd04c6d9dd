/*
 * Reads the fields of a downloaded exam's JSON record, which sits in MTOHandleRegistry under the
 * handle this object owns. Every getter fetches the record again and uses org.json's opt
 * accessors, so a missing key yields an empty string, 0 or false instead of an exception. The
 * record is removed from the registry on dispose and at finalization.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

public class MTODownloadedExam {

    private long nativeHandle;

    protected MTODownloadedExam(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        this.dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public String serverId() {
        return record().optString("serverId");
    }
    public String mtestmId() {
        return record().optString("mtestmId");
    }
    public String title() {
        return record().optString("title");
    }
    public String version() {
        return record().optString("version");
    }
    public int questionsCount() {
        return record().optInt("questionsCount");
    }
    public boolean isPrivate() {
        return record().optBoolean("isPrivate");
    }
    public int favorited() {
        return record().optInt("favorited");
    }
    public int status() {
        return record().optInt("status");
    }

    public int downloaded() {
        return record().optInt("downloaded");
    }
    protected long createdSeconds() {
        return record().optLong("created");
    }
    public Date created() {
        // Stored values are seconds, and multiplying by 1000 gives the milliseconds Date expects;
        // for example, 1,000,000 s becomes 1,000,000,000 ms. A missing key gives the epoch.
        return new Date(createdSeconds()*1000);
    }
    protected long firstDownloadedSeconds() {
        return record().optLong("firstDownloaded");
    }
    public Date firstDownloaded() {
        return new Date(firstDownloadedSeconds()*1000);
    }

    public long storage() {
        return record().optLong("storage");
    }

    private JSONObject record() {
        return MTOHandleRegistry.get(nativeHandle);
    }
}
