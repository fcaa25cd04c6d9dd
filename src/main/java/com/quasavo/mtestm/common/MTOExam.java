/*
 * Wraps an exam record, a JSON object reached through MTOExamStore.json on every call, with typed
 * getters and setters for its fields. It also derives a few values: the author name shown to the
 * user, option label text, the maximum score text, the level count, expiry and the attached
 * bundle. Times are stored as whole seconds and converted to and from Date milliseconds. The
 * record is removed from MTOHandleRegistry on dispose or finalization unless the wrapper is weak,
 * as the ones handed out by MTODoHomeworkASInterface.exam are.
 */
package com.quasavo.mtestm.common;

import com.quasavo.mtestm.R;

import java.io.Serializable;
import java.util.Date;

public class MTOExam implements Serializable {

    public static final int MTExamStatus_Available = 0;
    public static final int MTExamStatus_Uploading = 1;
    public static final int MTExamStatus_Uploaded = 2;
    public static final int MTExamStatus_WaitingForReview = 3;
    public static final int MTExamStatus_Suspended = 20;
    public static final int MTExamStatus_Deleted = 9;
    public static final int MTExamStatus_Outdated = 10;

    public static final int MTExamOptionNoType_ABC = 0;
    public static final int MTExamOptionNoType_abc = 1;
    public static final int MTExamOptionNoType_123 = 2;

    private long nativeHandle;
    /**
     * When true, finalize leaves the registry entry in place.
     */
    private boolean weakReference = false;

    public MTOExam(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return; // weak reference
        this.dispose();
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public String Id() {
        return MTOExamStore.json(nativeHandle).optString("id");
    }

    public String mtestmId() {
        return MTOExamStore.json(nativeHandle).optString("mtestmId");
    }
    public void setMTestMId(String val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "mtestmId", val);
    }

    public String serverId() {
        return MTOExamStore.json(nativeHandle).optString("serverId");
    }
    public String latestServerId() {
        return MTOExamStore.json(nativeHandle).optString("latestServerId");
    }
    public int serverStatus() {
        return MTOExamStore.json(nativeHandle).optInt("serverStatus");
    }
    public void setServerStatus(int status) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "serverStatus", status);
    }

    public int status() {
        return MTOExamStore.json(nativeHandle).optInt("status");
    }

    public String title() {
        return MTOExamStore.json(nativeHandle).optString("title");
    }
    public int questionsCount() {
        return MTOExamStore.json(nativeHandle).optInt("questionsCount");
    }
    public long storage() {
        return MTOExamStore.json(nativeHandle).optLong("storage");
    }
    public String author() {
        return MTOExamStore.json(nativeHandle).optString("author");
    }
    public String authorName(String myID) {
        // Local exams, and exams whose author id matches myID, both show the string resource
        // R.string.me instead of the stored author. The length check keeps an empty myID from
        // matching an exam whose authorId is also empty.
        if (isLocal()) {
            return MTOJNICallback.getContext().getString(R.string.me);
        }
        else if (myID.length() > 0 && authorIdIs(myID)) {
            return MTOJNICallback.getContext().getString(R.string.me);
        }
        return author();
    }

    public String authorId() {
        return MTOExamStore.json(nativeHandle).optString("authorId");
    }
    public boolean authorIdIs(String authorID) {
        // An exact, case-sensitive comparison; a missing authorId reads as an empty string.
        return MTOExamStore.json(nativeHandle).optString("authorId").equals(authorID);
    }

    public void setAuthor(String author) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "author", author);
    }
    public void setAuthorId(String authorId) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "authorId", authorId);
    }

    public void setTitle(String title) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "title", title);
    }

    public String version() {
        return MTOExamStore.json(nativeHandle).optString("version");
    }
    public void setVersion(String version) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "version", version);
    }

    public String titleAndVersion() {
        // For example, title "Algebra" and version "2" give "Algebra v2".
        return String.format("%s v%s", title(), version());
    }

    public String categoryTitle() {
        return MTOExamStore.json(nativeHandle).optString("categoryTitle");
    }
    public int categoryId() {
        return MTOExamStore.json(nativeHandle).optInt("categoryId");
    }
    public void setCategoryId(int val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "categoryId", val);
    }

    public String desc() {
        return MTOExamStore.json(nativeHandle).optString("desc");
    }
    public void setDesc(String desc) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "desc", desc);
    }

    public int duration() {
        return MTOExamStore.json(nativeHandle).optInt("duration");
    }
    public void setDuration(int val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "duration", val);
    }

    public int optionNoType() {
        return MTOExamStore.json(nativeHandle).optInt("optionNoType");
    }
    public void setOptionNoType(int val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "optionNoType", val);
    }
    public String stringOfOptionNo(int optionNo) {
        return MTOExamStore.optionLabel(optionNoType(), optionNo);
    }
    public String stringOfOptionNoes(int[] optionNoes) {
        StringBuilder text = new StringBuilder();
        for (int optionNo : optionNoes)
            text.append(MTOExamStore.optionLabel(optionNoType(), optionNo));
        return text.toString();
    }

    public String countryCode() {
        return MTOExamStore.json(nativeHandle).optString("countryCode");
    }
    public String ipRegion() {
        return MTOExamStore.json(nativeHandle).optString("ipRegion");
    }
    public void setIpRegion(String ipRegion) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "ipRegion", ipRegion);
    }

    public String lastUpdates() {
        return MTOExamStore.json(nativeHandle).optString("lastUpdates");
    }
    public void setLastUpdates(String lastUpdates) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "lastUpdates", lastUpdates);
    }

    public boolean isPrivate() {
        return MTOExamStore.json(nativeHandle).optBoolean("isPrivate");
    }
    public void setIsPrivate(boolean isPrivate) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "isPrivate", isPrivate);
    }
    public String keywords() {
        return MTOExamStore.json(nativeHandle).optString("keywords");
    }
    public void setKeywords(String keywords) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "keywords", keywords);
    }
    public int previewCount() {
        return MTOExamStore.json(nativeHandle).optInt("previewCount");
    }

    public boolean shouldUpgrade() {
        return MTOExamStore.json(nativeHandle).optBoolean("shouldUpgrade");
    }
    public void setShouldUpgrade(boolean val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "shouldUpgrade", val);
    }

    public boolean isLocal() {
        // A missing sourceType reads as 0 and is compared like any other value.
        return MTOExamStore.json(nativeHandle).optInt("sourceType") == MTOExamManager.MTExamSourceType_Local;
    }
    public boolean isHomework() {
        return MTOExamStore.json(nativeHandle).optBoolean("isHomework");
    }
    public boolean isCustomTest() {
        return MTOExamStore.json(nativeHandle).optBoolean("isCustomTest");
    }

    public int maximumScore() {
        return MTOExamStore.json(nativeHandle).optInt("maximumScore");
    }
    public String realMaximumScore() {
        // When hasScore is false the maximum shows as "100%". A missing key counts as true, so a
        // stored maximumScore of 50 shows as "50".
        return MTOExamStore.json(nativeHandle).optBoolean("hasScore", true) ? String.valueOf(MTOExamStore.json(nativeHandle).optInt("maximumScore")) : "100%";
    }
    public boolean randomQuestions() {
        return MTOExamStore.json(nativeHandle).optBoolean("randomQuestions");
    }
    public void setRandomQuestions(boolean val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "randomQuestions", val);
    }

    /** The levels of a local exam; a server summary carries their count. */
    public int levelsCount() {
        org.json.JSONObject exam = MTOExamStore.json(nativeHandle);
        // With neither key present the result is 0.
        return exam.has("levels") ? MTOExamStore.array(exam, "levels").length() : exam.optInt("levelsCount");
    }
    public boolean isLevelExam() {
        return MTOExamStore.json(nativeHandle).optBoolean("isLevelExam");
    }

    public int questionRevision() {
        return MTOExamStore.json(nativeHandle).optInt("questionRevision");
    }
    public int sectionRevision() {
        return MTOExamStore.json(nativeHandle).optInt("sectionRevision");
    }

    public int levelRevision() {
        return MTOExamStore.json(nativeHandle).optInt("levelRevision");
    }
    public int levelSectionRevision() {
        return MTOExamStore.json(nativeHandle).optInt("levelSectionRevision");
    }

    public int revision() {
        return MTOExamStore.json(nativeHandle).optInt("revision");
    }
    public void setRevision(int val) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "revision", val);
    }

    protected long createdSeconds() {
        return MTOExamStore.json(nativeHandle).optLong("created");
    }
    public Date created() {
        // Seconds times 1000 gives Date milliseconds, and a missing created key gives the epoch.
        return new Date(createdSeconds() * 1000);
    }

    protected long expiredSeconds() {
        return MTOExamStore.json(nativeHandle).optLong("expired");
    }
    protected void setExpiredSeconds(long seconds) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "expired", seconds);
    }
    public Date expired() {
        return new Date(expiredSeconds() * 1000);
    }
    public void setExpired(final Date date) {
        // Integer division drops the sub-second part, so 12,345 ms is stored as 12 s.
        setExpiredSeconds(date.getTime() / 1000);
    }

    public boolean isExpired() {
        final Date curDate = new Date();
        // A missing expired key reads as 0, the epoch, so such an exam counts as expired.
        return expired().getTime() < curDate.getTime();
    }

    protected long modifiedSeconds() {
        // Here modified holds seconds, whereas the editing records use a boolean under the same
        // key name.
        return MTOExamStore.json(nativeHandle).optLong("modified");
    }
    protected void setModifiedSeconds(long seconds) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", seconds);
    }
    public Date modified() {
        return new Date(modifiedSeconds() * 1000);
    }
    public void setModified(final Date date) {
        setModifiedSeconds(date.getTime() / 1000);
    }

    protected long getBundleHandle() {
        // Each call passes the bundle object to MTOHandleRegistry.put; without a bundle key it
        // returns 0, which getBundle turns into null.
        return MTOExamStore.json(nativeHandle).has("bundle") ? MTOHandleRegistry.put(MTOExamStore.json(nativeHandle).optJSONObject("bundle")) : 0;
    }
    public MTOBundle getBundle() {
        long hdl = getBundleHandle();
        if (hdl == 0) {
            return null;
        }
        return new MTOBundle(hdl);
    }
}
