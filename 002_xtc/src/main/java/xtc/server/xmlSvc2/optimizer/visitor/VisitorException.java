/*
 * Checked exception thrown by plan visitors, offering the standard message and cause constructors.
 */
package xtc.server.xmlSvc2.optimizer.visitor;

public class VisitorException extends Exception {
    public VisitorException() {
	super();
    }

    public VisitorException(String msg) {
	super(msg);
    }

    public VisitorException(Throwable cause) {
	super(cause);
    }

    public VisitorException(String msg, Throwable cause) {
	super(msg, cause);
    }
}
