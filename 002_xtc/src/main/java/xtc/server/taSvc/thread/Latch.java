/*
 * Declares a latch with none, shared, update and exclusive modes numbered 0 to 3, offering
 * blocking and conditional acquisition, upgrade, downgrade, release, mode queries and a
 * descriptive info string.
 */
package xtc.server.taSvc.thread;

/**
 * A latch with shared, update and exclusive modes.
 */
public interface Latch {
    public static final int
    MODE_NONE = 0,
    MODE_S = 1,
    MODE_U = 2,
    MODE_X = 3;
    
    void latchShared();
    
    void latchSharedInstant();
    
    void latchExclusive();
    
    void latchUpdate();
    
    void downgradeLatchShared();
    
    void upgradeLatchExclusive();
    
    void unlatch();
    
    boolean isLatchedShared();
    
    boolean isLatchedUpdate();
    
    boolean isLatchedExclusive();
    
    boolean latchExclusiveConditional();
    
    boolean latchSharedConditional();
    
    boolean latchUpdateConditional();
    
    String info();
    
    int getMode();
}
