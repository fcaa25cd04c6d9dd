package com.quasavo.mtestm.common;

/**
 * What a long task's handle (MTODownloadExamTask, MTOUploadExamTask, MTOImportExamTask,
 * MTOExportExamTask, MTODownloadUDBTask) stands for. start() runs the work on a thread of its own
 * and returns at once; the UI polls progress(), total() and running(), may stop(), and takes the
 * work's result (0 = done) from waitTillFinish(). The work records its errors in errors.
 */
class MTOLongTask {
    interface Work {
        int run(MTOLongTask task);
    }

    final MTOErrorSlot errors = new MTOErrorSlot();
    private volatile int progress;
    private volatile int total;
    private volatile boolean stopped;
    private volatile int result;
    private Thread thread;

    static MTOLongTask of(long taskHandle) {
        return MTOHandleRegistry.get(taskHandle);
    }

    /** 0 when the work started, -1 while an earlier start still runs. */
    synchronized int start(Work work) {
        if (running())
            return -1;
        stopped = false;
        progress = 0;
        total = 0;
        errors.clear();
        thread = new Thread(() -> result = work.run(this), "MTOLongTask");
        thread.start();
        return 0;
    }

    void setProgress(int progress, int total) {
        this.progress = progress;
        this.total = total;
    }

    int progress() {
        return progress;
    }

    int total() {
        return total;
    }

    synchronized boolean running() {
        return thread != null && thread.isAlive();
    }

    void stop() {
        stopped = true;
    }

    /** The work checks this between its steps and ends early when it is true. */
    boolean stopped() {
        return stopped;
    }

    int waitTillFinish() {
        Thread worker;
        synchronized (this) {
            worker = thread;
        }
        if (worker == null)
            return -1;
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        return result;
    }
}
