/*
 * Wraps another latch and records, per thread, which mode that thread holds, throwing a
 * RuntimeException whenever a call does not fit that mode, before passing the call on. A thread's
 * slot in the states array is picked by its ThreadControlBlock id. In a slot, 0 means nothing is
 * held, a positive value counts shared latches, -1 marks update and -2 marks exclusive. Acquire
 * methods check the slot, delegate, then record the new mode. check lets callers assert the
 * expected slot value.
 */
package xtc.server.taSvc.thread;

public class DebugLatch implements Latch {

    private final Latch latch;
    /**
     * Slots start at 0, the no-latch state; a thread id of 500 or more falls outside the array and
     * fails with an index exception.
     */
    private final int[] states = new int[500];

    public DebugLatch(Latch latch) {
        this.latch = latch;
    }

    public void downgradeLatchShared() {
        int myID = myID();
        // Only an update holder (-1) may downgrade; afterwards the thread counts as holding
        // exactly one shared latch.
        if (states[myID] != -1) {
            throw new RuntimeException();
        } else {
            latch.downgradeLatchShared();
            states[myID] = 1;
        }
    }

    private int myID() {
        return ThreadControlBlock.get().id;
    }

    public int getMode() {
        return latch.getMode();
    }

    public String info() {
        return latch.info();
    }

    public boolean isLatchedExclusive() {
        return latch.isLatchedExclusive();
    }

    public boolean isLatchedShared() {
        return latch.isLatchedShared();
    }

    public boolean isLatchedUpdate() {
        return latch.isLatchedUpdate();
    }

    public void latchExclusive() {
        int myID = myID();
        // Exclusive requires that the thread hold nothing at all; the exception message is the
        // current slot value.
        if (states[myID] != 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            latch.latchExclusive();
            states[myID] = -2;
        }
    }

    public boolean latchExclusiveConditional() {
        int myID = myID();
        if (states[myID] != 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            boolean latchExclusiveConditional = latch.latchExclusiveConditional();
            if (latchExclusiveConditional) {
                states[myID] = -2;
            }
            return latchExclusiveConditional;
        }
    }

    public void latchShared() {
        int myID = myID();
        // Shared latches may nest: any non-negative slot is accepted and incremented, so two calls
        // leave 2, but update and exclusive holders are rejected.
        if (states[myID] < 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            latch.latchShared();
            ++states[myID];
        }
    }

    public boolean latchSharedConditional() {
        int myID = myID();
        if (states[myID] < 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            boolean latchSharedConditional = latch.latchSharedConditional();
            if (latchSharedConditional) {
                ++states[myID];
            }
            return latchSharedConditional;
        }
    }

    public void latchSharedInstant() {
        int myID = myID();
        if (states[myID] < 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            // Unlike latchShared, the slot is not incremented, so no later unlatch is counted
            // against this call.
            latch.latchSharedInstant();
        }
    }

    public void latchUpdate() {
        int myID = myID();
        if (states[myID] != 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            latch.latchUpdate();
            states[myID] = -1;
        }
    }

    public boolean latchUpdateConditional() {
        int myID = myID();
        if (states[myID] != 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            boolean latchUpdateConditional = latch.latchUpdateConditional();
            if (latchUpdateConditional) {
                states[myID] = -1;
            }
            return latchUpdateConditional;
        }
    }

    public void unlatch() {
        int myID = myID();
        // A thread holding nothing, or holding only update (-1), cannot unlatch here; exclusive
        // goes back to 0 and shared counts down by one, e.g. 2 becomes 1.
        if (states[myID] == 0) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else if (states[myID] == -1) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            latch.unlatch();
            if (states[myID] == -2) {
                states[myID] = 0;
            } else {
                --states[myID];
            }
        }
    }

    public void upgradeLatchExclusive() {
        int myID = myID();
        // Upgrade is accepted only from update (-1) and then records exclusive (-2).
        if (states[myID] != -1) {
            throw new RuntimeException(Integer.toString(states[myID]));
        } else {
            latch.upgradeLatchExclusive();
            states[myID] = -2;
        }
    }

    public void check(int i) {
        int myID = myID();
        // The failure message adds the wrapped latch's info string for context.
        if (states[myID] != i) {
            throw new RuntimeException(String.format("Expected %s but was %s: %s", i, Integer.toString(states[myID]), latch.info()));
        }
    }
}
