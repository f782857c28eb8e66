/*
 * Implements the latch on this object's monitor: every public method is synchronized, and blocking
 * acquires loop on a conditional attempt, waiting until an unlatch or downgrade calls notifyAll.
 * State is a mode plus a count of holders; shared and update are granted while the mode is none or
 * shared, exclusive only when it is none. When the static enabled flag is false, each operation
 * returns at once and each conditional reports success, so no state is kept.
 */
package xtc.server.taSvc.thread;

import xtc.server.util.Config;

/**
 * Latch implementation based on the object monitor.
 * Make sure to use it via a latch factory.
 */
public class SynchronizedLatch implements Latch {

    /* Latching is disabled, if the following variable is false! */
    private static boolean enabled;
    static {
        enabled = true;
        // Read once at class load, so the setting applies to every instance.
        enabled = Config.getBoolean("xtc.server.taSvc.latch.enable");
    }

    private int mode;
    /**
     * Number of grants not yet released; the mode returns to none only when this falls to 0.
     */
    private int count;

    public SynchronizedLatch() {

    }

    public synchronized void downgradeLatchShared() {
        if (!enabled) {
            return;
        }
        if (mode != MODE_U) {
            throw new IllegalStateException(info());
        }
        // The count is kept, since the update holder stays a holder, now a shared one.
        mode = MODE_S;
        notifyAll();
    }

    public synchronized String info() {
        return String.format("mode=%s count=%s", mode, count);
    }

    public synchronized boolean isLatchedShared() {
        return (mode > MODE_NONE);
    }

    public synchronized boolean isLatchedUpdate() {
        return (mode == MODE_U);
    }
    
    public synchronized boolean isLatchedExclusive() {
        return (mode == MODE_X);
    }
    
    public synchronized void latchExclusive() {
        if (!enabled) {
            return;
        }
        while (!latchExclusiveConditional()) {
            try {
                // wait releases the monitor so other threads can unlatch; an interrupt is
                // swallowed and the attempt simply retries.
                wait();
            } catch (InterruptedException ignore) {}
        }
    }
    
    public synchronized boolean latchExclusiveConditional() {
        if (!enabled) {
            return true;
        }
        if (mode == MODE_NONE) {
            ++count;
            mode = MODE_X;
            return true;
        }
        return false;
    }
    
    public synchronized void latchShared() {
        if (!enabled) {
            return;
        }
        while (!latchSharedConditional()) {
            try {
                wait();
            } catch (InterruptedException ignore) {
            }
        }
    }

    public synchronized boolean latchSharedConditional() {
        if (!enabled) {
            return true;
        }
        if (mode <= MODE_S) {
            ++count;
            mode = MODE_S;
            return true;
        }
        return false;
    }

    /**
     * This method only exists for convenience
     * 
     * Semantic: latch shared && unlatch
     */
    public synchronized void latchSharedInstant() {
        if (!enabled) {
            return;
        }
        // Both calls re-enter this monitor; a wait inside latchShared releases it until notified.
        latchShared();
        unlatch();
    }

    public synchronized void latchUpdate() {
        if (!enabled) {
            return;
        }
        while (!latchUpdateConditional()) {
            try {
                wait();
            } catch (InterruptedException ignore) {
            }
        }
    }

    public synchronized boolean latchUpdateConditional() {
        if (!enabled) {
            return true;
        }
        // Update can join existing shared holders, but afterwards new shared and update requests
        // wait, because the mode is above shared. Example: two shared holders plus one update give
        // count 3 and mode update.
        if (mode <= MODE_S) {
            ++count;
            mode = MODE_U;
            return true;
        }
        return false;
    }

    public synchronized void unlatch() {
        if (!enabled) {
            return;
        }
        if ((count == 0) || (mode == MODE_NONE)) {
            throw new IllegalStateException(info());
        }
        --count;
        if (count == 0) {
            mode = MODE_NONE;
        }
        notifyAll();
    }

    public synchronized void upgradeLatchExclusive() {
        if (!enabled) {
            return;
        }
        while (!upgradeLatchExclusiveConditional()) {
            try {
                wait();
            } catch (InterruptedException ignore) {
            }
        }
    }

    private boolean upgradeLatchExclusiveConditional() {
        if (mode != MODE_U) {
            throw new IllegalStateException(info());
        }
        // Upgrade waits until the update holder is the only one left: with count 3 it waits for
        // two unlatch calls, then at count 1 switches the mode to exclusive without changing the
        // count.
        if (count == 1) {
            mode = MODE_X;
            return true;
        }
        return false;
    }
    
    public synchronized int getMode() {
        return mode;
    }
}
