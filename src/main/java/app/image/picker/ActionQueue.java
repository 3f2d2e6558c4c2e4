/*
 * Holds runnables until flush runs them in FIFO order, then marks itself ready so later enqueue
 * calls run immediately on the caller's thread.
 */
package app.image.picker;

import java.util.LinkedList;
import java.util.Queue;

public class ActionQueue {
    private Queue<Runnable> pending = new LinkedList<>();
    private boolean ready = false;

    public boolean enqueue(Runnable op) {
        if (op == null) {
            throw new IllegalArgumentException();
        }
        if (this.ready) {
            op.run();
            return true;
        }
        return pending.offer(op);
    }

    public void flush() {
        for (; ; ) {
            Runnable op = pending.poll();
            if (op == null) {
                break;
            }
            op.run();
        }
        // Set after draining, so an op that enqueues another during flush is queued and run by the
        // same loop.
        this.ready = true;
    }
}
