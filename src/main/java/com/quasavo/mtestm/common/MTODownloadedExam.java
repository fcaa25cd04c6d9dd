package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Always owns its handle and disposes it on finalization. Never wrap a handle that another object
 * still uses.
 */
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
    public native String serverId();
    public native String mtestmId();
    public native String title();
    public native String version();
    public native int questionsCount();
    public native boolean isPrivate();
    public native int favorited();
    public native int status();

    public native int downloaded();
    protected native long createdSeconds();
    public Date created() {
        // The native value is in seconds and Date wants milliseconds: 1,500,000,000 s becomes
        // 1,500,000,000,000 ms. The multiply is done in long arithmetic.
        return new Date(createdSeconds()*1000);
    }
    protected native long firstDownloadedSeconds();
    public Date firstDownloaded() {
        return new Date(firstDownloadedSeconds()*1000);
    }

    public native long storage();
}
