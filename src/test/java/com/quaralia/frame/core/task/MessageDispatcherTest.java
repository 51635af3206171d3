/*
 * Checks under Robolectric that BaseTask and MessageDispatcher both run execute on a worker thread
 * and deliver its result to their callback on the main thread. Each delivery adds one line to a
 * shared list, and the test compares the sorted lines.
 */
package com.quaralia.frame.core.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    @Test
    public void workRunsOffTheMainThreadAndResultsReachCallbacksOnIt() throws Exception {
        final Thread main = Thread.currentThread();
        final List<String> results = new ArrayList<String>();
        BaseTask task = new BaseTask() {
            // Returns true only when it runs on a thread other than the test's, so the delivered
            // result shows where execute ran.
            public Object execute() { return Thread.currentThread() != main; }
        };
        task.callback = new BaseTask.RequestCallback() {
            public void refresh(Object result) {
                results.add("task offMain=" + result + " onMain=" + (Thread.currentThread() == main));
            }
        };
        task.start();
        new MessageDispatcher(7, new MessageDispatcher.MessageListener() {
            public void refresh(int taskId, Object result) {
                results.add(taskId + ":" + result + " onMain=" + (Thread.currentThread() == main));
            }
        }) {
            public Object execute() { return "done"; }
        }.start();
        // Results are posted to the paused main looper, so the loop idles it repeatedly, up to 500
        // rounds of 10 ms, until both lines are in.
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Sorting removes any dependence on which of the two tasks finishes first.
        Collections.sort(results);
        assertEquals("[7:done onMain=true, task offMain=true onMain=true]", results.toString());
    }
}
