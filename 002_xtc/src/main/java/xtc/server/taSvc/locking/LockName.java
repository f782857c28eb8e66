package xtc.server.taSvc.locking;

/**
 * The name of a lockable object. Lock tables key on equals and hashCode.
 */
public interface LockName {
}
