/*
 * Checked exception thrown by the XQuery driver classes; each constructor passes its message and
 * cause to Exception.
 */
package xtc.driver.xquery;

public class XQueryException extends Exception { 
	
	static final long serialVersionUID = 1L;
	
	public XQueryException(){
		super();
	}
	
	public XQueryException(String string){
		super(string);
	}
	
	public XQueryException(Throwable e){
		super(e);
	}
	
	public XQueryException(String string, Throwable e){
		super(string, e);
	}
}
