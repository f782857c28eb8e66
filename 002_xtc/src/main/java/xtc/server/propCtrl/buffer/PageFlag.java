/*
 * Integer codes for page states: new, modified, deleted and transient.
 */
package xtc.server.propCtrl.buffer;

public final class PageFlag
{
	public static final int NEW = 1;
	public static final int MODIFIED = 2;
	public static final int DELETED = 3;
	public static final int TRANSIENT = 4;
}
