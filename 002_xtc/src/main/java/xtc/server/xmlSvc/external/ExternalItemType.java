/*
 * Enumerates the kinds of value an external item can carry.
 */
package xtc.server.xmlSvc.external;

import java.io.Serializable;

public enum ExternalItemType implements Serializable {
	DOCUMENT, ELEMENT, STRING, DECIMAL, DOUBLE, INTEGER, BOOLEAN, ATTRIBUTE
}
