package com.quasavo.mtestm.common;

import com.quasavo.mtestm.R;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializing copies only the raw handle number and the weak flag, not the native exam.
 */
public class MTOExam implements Serializable {

    /**
     * Status values are plain ints shared with native code and are not contiguous. Match them by
     * name, not by range.
     */
    public static final int MTExamStatus_Available = 0;
    public static final int MTExamStatus_Uploading = 1;
    public static final int MTExamStatus_Uploaded = 2;
    public static final int MTExamStatus_WaitingForReview = 3;
    public static final int MTExamStatus_Suspended = 20;
    public static final int MTExamStatus_Deleted = 9;
    public static final int MTExamStatus_Outdated = 10;

    /**
     * Option numbering styles for setOptionNoType and optionNoType.
     */
    public static final int MTExamOptionNoType_ABC = 0;
    public static final int MTExamOptionNoType_abc = 1;
    public static final int MTExamOptionNoType_123 = 2;

    private long nativeHandle;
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
        // A weak wrapper skips dispose, so a borrowed native exam is never freed here.
        if (weakReference) return; // weak reference
        this.dispose();
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public native String Id();

    public native String mtestmId();
    public native void setMTestMId(String val);

    public native String serverId();
    public native String latestServerId();
    public native int serverStatus();
    public native void setServerStatus(int status);

    public native int status();

    public native String title();
    public native int questionsCount();
    public native long storage();
    public native String author();
    /**
     * myID must not be null, because length() is called on it. An empty id skips the author-id
     * check.
     */
    public String authorName(String myID) {
        // Local exams always report the "me" string, whatever their stored author.
        if (isLocal()) {
            return MTOJNICallback.getContext().getString(R.string.me);
        }
        else if (myID.length() > 0 && authorIdIs(myID)) {
            return MTOJNICallback.getContext().getString(R.string.me);
        }
        return author();
    }

    public native String authorId();
    public native boolean authorIdIs(String authorID);

    public native void setAuthor(String author);
    public native void setAuthorId(String authorId);

    public native void setTitle(String title);

    public native String version();
    public native void setVersion(String version);

    public String titleAndVersion() {
        return String.format("%s v%s", title(), version());
    }

    public native String categoryTitle();
    public native int categoryId();
    public native void setCategoryId(int val);

    public native String desc();
    public native void setDesc(String desc);

    public native int duration();
    public native void setDuration(int val);

    public native int optionNoType();
    public native void setOptionNoType(int val);
    public native String stringOfOptionNo(int optionNo);
    public native String stringOfOptionNoes(int[] optionNoes);

    public native String countryCode();
    public native String ipRegion();
    public native void setIpRegion(String ipRegion);

    public native String lastUpdates();
    public native void setLastUpdates(String lastUpdates);

    public native boolean isPrivate();
    public native void setIsPrivate(boolean isPrivate);
    public native String keywords();
    public native void setKeywords(String keywords);
    public native int previewCount();

    public native boolean shouldUpgrade();
    public native void setShouldUpgrade(boolean val);

    public native boolean isLocal();
    public native boolean isHomework();
    public native boolean isCustomTest();

    public native int maximumScore();
    public native String realMaximumScore();
    public native boolean randomQuestions();
    public native void setRandomQuestions(boolean val);

    public native int levelsCount();
    public native boolean isLevelExam();

    public native int questionRevision();
    public native int sectionRevision();

    public native int levelRevision();
    public native int levelSectionRevision();

    public native int revision();
    public native void setRevision(int val);

    protected native long createdSeconds();
    public Date created() {
        // Native seconds become Date milliseconds; for example, 60 s becomes 60000 ms.
        return new Date(createdSeconds() * 1000);
    }

    protected native long expiredSeconds();
    protected native void setExpiredSeconds(long seconds);
    public Date expired() {
        return new Date(expiredSeconds() * 1000);
    }
    public void setExpired(final Date date) {
        // Integer division drops sub-second precision, so 1999 ms is stored as 1 s.
        setExpiredSeconds(date.getTime() / 1000);
    }

    public boolean isExpired() {
        final Date curDate = new Date();
        // Compares against the current clock at each call, so the result can change between calls.
        return expired().getTime() < curDate.getTime();
    }

    protected native long modifiedSeconds();
    protected native void setModifiedSeconds(long seconds);
    public Date modified() {
        return new Date(modifiedSeconds() * 1000);
    }
    public void setModified(final Date date) {
        // Truncates to whole seconds like setExpired, so modified() may read back up to 999 ms
        // earlier.
        setModifiedSeconds(date.getTime() / 1000);
    }

    protected native long getBundleHandle();
    public MTOBundle getBundle() {
        long hdl = getBundleHandle();
        // A zero handle means there is no bundle, and the method returns null. Otherwise it
        // returns a new, non-weak MTOBundle wrapper.
        if (hdl == 0) {
            return null;
        }
        return new MTOBundle(hdl);
    }
}
