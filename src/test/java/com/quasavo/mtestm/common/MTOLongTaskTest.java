/*
 * Checks that MTOLongTask.start returns 0 at once while the work still runs. The work's return
 * value comes back from waitTillFinish. stop() makes stopped() true so a polling loop can end.
 */
package com.quasavo.mtestm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

public class MTOLongTaskTest {
    @Test
    public void startReturnsAtOnceAndWaitGivesTheResult() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        MTOLongTask task = new MTOLongTask();

        assertEquals(0, task.start(t -> {
            // The total of 2 set here is read back through total() after the work ends.
            t.setProgress(1, 2);
            try {
                release.await();
            } catch (InterruptedException e) {
                return -1;
            }
            return 7;
        }));
        // The work is still blocked on the latch here, so the task must report running.
        assertTrue(task.running());
        release.countDown();

        assertEquals(7, task.waitTillFinish());
        assertFalse(task.running());
        assertEquals(2, task.total());
    }

    @Test
    public void stopEndsTheWork() {
        MTOLongTask task = new MTOLongTask();
        task.start(t -> {
            // The loop spins until stop() is called; the work then returns 1.
            while (!t.stopped())
                Thread.yield();
            return 1;
        });
        task.stop();

        assertEquals(1, task.waitTillFinish());
    }
}
