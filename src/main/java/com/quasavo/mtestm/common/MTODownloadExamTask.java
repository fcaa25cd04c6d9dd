/*
 * Runs exam downloads as a long-running MTOExamTransfer that is stored in MTOHandleRegistry and
 * looked up by handle on every call. download, downloadHomework and updateExamAnswerMark each hand
 * a job to the transfer's start method and return what start returns. stop, waitTillFinish,
 * running, total and progress then observe or end that job, and serverId, examId and the error
 * accessors read what the transfer holds. The registry entry is removed on dispose and again at
 * finalization.
 */
package com.quasavo.mtestm.common;

public class MTODownloadExamTask {

    private long nativeHandle;

    public MTODownloadExamTask(long theMgrHandle, long theTmpDirHandle) {
        initialise(theMgrHandle, theTmpDirHandle);
    }

    @Override
    protected void finalize() {
        dispose();
    }

    public void initialise(long theMgrHandle, long theTmpDirHandle) {
        // One transfer is created per task object, and every later method resolves this handle
        // through MTOExamTransfer.of.
        nativeHandle = MTOHandleRegistry.put(new MTOExamTransfer(theMgrHandle, theTmpDirHandle));
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public int download(String theExamId) {
        MTOExamTransfer task = MTOExamTransfer.of(nativeHandle);
        // The lambda captures task and ignores its argument t, so the job acts on this same
        // transfer.
        return task.start(t -> task.download(theExamId));
    }
    /**
     * Callers pass: the homework exam's server id, the homework id, the group id.
     */
    public int downloadHomework(String examServerId, String homeworkId, String groupId) {
        MTOExamTransfer task = MTOExamTransfer.of(nativeHandle);
        return task.start(t -> MTOGroupCalls.downloadHomework(task, examServerId, homeworkId));
    }

    public int stop() {
        MTOExamTransfer.of(nativeHandle).stop();
        // Always reports 0, whatever stopping did.
        return 0;
    }
    public int waitTillFinish() {
        return MTOExamTransfer.of(nativeHandle).waitTillFinish();
    }
    public boolean running() {
        return MTOExamTransfer.of(nativeHandle).running();
    }
    public native boolean isNew();
    public String serverId() {
        return MTOExamTransfer.of(nativeHandle).serverId;
    }
    public String examId() {
        return MTOExamTransfer.of(nativeHandle).examId;
    }
    public int total() {
        return MTOExamTransfer.of(nativeHandle).total();
    }
    public int progress() {
        return MTOExamTransfer.of(nativeHandle).progress();
    }
    public long getErrorHandle() {
        return MTOExamTransfer.of(nativeHandle).errors.handle();
    }
    public MTOError getError() {
        long hdl = getErrorHandle();
        // A zero handle yields null rather than an MTOError wrapping 0.
        if (hdl == 0) {
            return null;
        }
        // MTOError's finalizer does not remove this handle from the registry.
        return new MTOError(hdl);
    }

    /**
     * Callers pass: the homework exam's server id, the homework id, the group id, my answer's id.
     */
    public int updateExamAnswerMark(String examServerId, String homeworkId, String groupId, String answerId) {
        MTOExamTransfer task = MTOExamTransfer.of(nativeHandle);
        // The job runs through the same transfer as the downloads, so running, progress and
        // getError describe this update while it is active.
        return task.start(t -> MTOGroupCalls.updateAnswerMark(task, homeworkId, answerId));
    }
}
