/*
 * Tests TaskExecutor with one shared anonymous task whose callbacks append to calls, so each test
 * can check that exactly one of finish or stop arrived. The callbacks are delivered on the main
 * looper, which idleUntil pumps until the expected one shows. Three latches put the races in a
 * fixed order: ran shows that call executed, cancelGate holds onCancel, and the last test adds two
 * of its own to park the worker.
 */
package com.welvelia.android.d.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The executor the app's background work runs on: every task ends with exactly one callback. */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    /**
     * Callbacks may be added from a worker thread while the test thread reads the list, so the
     * list is copy-on-write.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final CountDownLatch ran = new CountDownLatch(1);
    private final CountDownLatch cancelGate = new CountDownLatch(1);

    /**
     * call counts down ran and returns true. onCancel blocks on cancelGate, so a cancel stays in
     * progress until a test releases it.
     */
    private final IntegerTaskBase job = new IntegerTaskBase("job") {
        @Override
        public boolean call() {
            ran.countDown();
            return true;
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }

        @Override
        public void onCancel() {
            try {
                cancelGate.await();
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }
    };

    /**
     * Pumps the main looper every 10 ms until the callback is recorded, giving up after 200
     * rounds, about 2 seconds, and leaving the assertion to report a miss.
     */
    private void idleUntil(String callback) throws InterruptedException {
        for (int i = 0; i < 200 && !calls.contains(callback); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void restartedExecutorDeliversTheCallbacks() throws Exception {
        // Stopping and then starting again must leave a working worker, and a task submitted after
        // the restart must still get exactly one finish.
        TaskExecutor executor = new TaskExecutor(3);
        executor.start();
        executor.stop();
        executor.start();
        executor.submit(job, 0, 2);
        idleUntil("finish");
        assertEquals(Arrays.asList("finish"), calls);
        executor.stop();
    }

    @Test
    public void taskCancelledWhileEndingGetsOnlyOneCallback() throws Exception {
        TaskExecutor executor = new TaskExecutor(1);
        // The task is built directly and cancelled before run is called on the test thread, so its
        // end races with a cancel. The gate is released only after run returns, and stop must be
        // the only callback recorded.
        TaskExecutor.SingleTask task = executor.new SingleTask(job, 0, 2, true);
        task.cancel();
        task.run();
        cancelGate.countDown();
        idleUntil("stop");
        assertEquals(Arrays.asList("stop"), calls);
    }

    @Test
    public void taskEnqueuedJustBeforeTheWorkerWaitsStillRuns() throws Exception {
        TaskExecutor executor = new TaskExecutor(1);
        // The worker's last step before waiting is to tell the hook the queue is empty; it is held
        // there while the task is enqueued.
        CountDownLatch inGap = new CountDownLatch(1), leaveGap = new CountDownLatch(1);
        // The private handler field is replaced by one that forwards every message to the
        // original. On the first ON_TASK_END it parks the sending worker until leaveGap opens.
        Field field = TaskExecutor.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler results = (Handler) field.get(executor);
        field.set(executor, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.what == 13115 /* ON_TASK_END */ && inGap.getCount() > 0) {
                    inGap.countDown();
                    try {
                        leaveGap.await();
                    } catch (InterruptedException e) {
                    }
                }
                return results.sendMessageAtTime(msg, uptimeMillis);
            }
        });
        // A hook is installed and marked active so that the worker takes the reporting step the
        // wrapped handler holds.
        executor.listener = new TaskHook() {
            public void start() {}
            public void stop() {}
        };
        executor.listenerActive = true;
        executor.start();
        // Enqueueing starts only once the worker is parked in the gap.
        assertTrue(inGap.await(5, TimeUnit.SECONDS));
        // submit runs on its own thread, and the wait for it is bounded to 300 ms, so the test
        // goes on even if submit blocks while the worker is held.
        Thread enqueue = new Thread(() -> executor.submit(job, 0, 2));
        enqueue.start();
        enqueue.join(300);
        leaveGap.countDown();
        // Once released, the worker must pick up the queued task instead of waiting past it; ran
        // counting down shows that call executed.
        assertTrue("the task waits in the queue", ran.await(5, TimeUnit.SECONDS));
        executor.stop();
    }
}
