/*
 * Holds one shared atomic counter, reachable statically from any thread.
 */
package xtc.server.taSvc.thread;

import java.util.concurrent.atomic.AtomicInteger;

public class IDAssigner {
    
    public static final AtomicInteger counter = new AtomicInteger();
    
}
