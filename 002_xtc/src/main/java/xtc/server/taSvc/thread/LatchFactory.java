package xtc.server.taSvc.thread;

/**
 * Creates latches, e.g. 'Latch l = LatchFactory.create();'
 */
public class LatchFactory {

    /**
     * @return - a latch out of a latch factory.
     */
    public static Latch create() {
        // Every caller gets a monitor-based latch; swap the implementation here to change it
        // everywhere.
        return new SynchronizedLatch();
    }
}
