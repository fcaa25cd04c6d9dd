package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * finalize always disposes, so only wrap a handle this object may own.
 */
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

    native public String serverId();

    native public String title();

    native public String version();

    protected native long createdSeconds();

    /**
     * Seconds become Date milliseconds in long arithmetic, so 7 becomes 7000.
     */
    public Date created() {
        return new Date(createdSeconds() * 1000);
    }

    native public String authorId();

    native public String authorName();

    native public boolean senderHasThumbnail();

    native public String senderId();

    native public String senderName();

    native public int downloaded();

    native public int favorited();

    native public String message();

    native public String threadId();
}
