/*
 * Drives two MTOUDBStore downloads for a private Task that pairs an MTOLongTask with an
 * MTOManagerState. One call passes the category flag true and the other passes false. The Task
 * lives in MTOHandleRegistry and every method fetches it again through task(). The category
 * download is called directly on the calling thread, whereas the main download goes through the
 * task's start, which lets stop, progress and waitTillFinish follow it.
 */
package com.quasavo.mtestm.common;

public class MTODownloadUDBTask {

    private long nativeHandle;

    public MTODownloadUDBTask(long theMgrHandle, long theTmpDirHandle) {
        initialise(theMgrHandle, theTmpDirHandle);
    }

    @Override
    protected void finalize() {
        dispose();
    }

    public void initialise(long theMgrHandle, long theTmpDirHandle) {
        nativeHandle = MTOHandleRegistry.put(new Task(new MTOManagerState(theMgrHandle, theTmpDirHandle)));
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public boolean needDownloadUDBCategory() {
        // Both checks return true unconditionally, so callers always go on to download.
        return true;
    }
    public boolean needDownloadUDB() {
        return true;
    }
    public int downloadUDBCategory() {
        // Errors are cleared before the direct call so that getError reflects this run rather than
        // an earlier one.
        task().errors.clear();
        return MTOUDBStore.download(task().manager, true, task());
    }
    public int downloadUDB() {
        // The job's own argument, work, is handed to the store rather than task().
        return task().start(work -> MTOUDBStore.download(task().manager, false, work));
    }

    public int stop() {
        task().stop();
        return 0;
    }
    public int waitTillFinish() {
        return task().waitTillFinish();
    }
    public boolean running() {
        return task().running();
    }
    public int total() {
        return task().total();
    }
    public int progress() {
        return task().progress();
    }
    public long getErrorHandle() {
        return task().errors.handle();
    }
    public MTOError getError() {
        long hdl = getErrorHandle();
        if (hdl == 0) {
            return null;
        }
        return new MTOError(hdl);
    }


    private Task task() {
        // Generic registry lookup whose type is inferred as Task from the return type.
        return MTOHandleRegistry.get(nativeHandle);
    }

    /** The long task with the local store and account that it downloads the bank with. */
    private static final class Task extends MTOLongTask {
        final MTOManagerState manager;

        Task(MTOManagerState manager) {
            this.manager = manager;
        }
    }
}
