/*
 * Kinds of subtree change that a listener can be told to handle.
 */
package xtc.server.accessSvc.listener;

public enum ListenMode {
	INSERT, UPDATE, DELETE;
}
