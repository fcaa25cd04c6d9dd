/*
 * Wraps one study log record handle; dispose(), or finalization unless the wrapper is marked weak,
 * removes it from MTOHandleRegistry.
 */
package com.quasavo.mtestm.common;

public class MTOStudyLogRecord {
    private long nativeHandle;
    /**
     * Starts false, so wrappers own their handle unless setWeakReference(true) is called.
     */
    private boolean weakReference = false;

    public MTOStudyLogRecord(long handle) {
        nativeHandle = handle;
    }

    public void setWeakReference(boolean weak) {
        weakReference = weak;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    protected void finalize() {
        if (!weakReference) {
            dispose();
        }
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
}
