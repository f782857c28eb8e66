package xtc.server.accessSvc;

import org.xml.sax.SAXException;

/**
 * A SAXException whose message is built like the one of XTCexception.
 */
public class XTCSAXException extends SAXException {

	public XTCSAXException(Class<?> cls, String method, String format, Object... args) {
		// Example: (Foo.class, "bar", "x=%d", 3) gives "Foo [bar] x=3:".
		super(String.format("%s [%s] %s:", cls.getSimpleName(), method, String.format(format, args)));
	}
}
