/*
 * Turns a type name such as xs:integer into an item type, folding each derived type onto the base
 * kind XTCxqueryItemType knows. An unknown name is reported to XTCdiagMgr and gives null.
 */
package xtc.server.xmlSvc2.xqueryCompiler.types;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;

/**
 * Maps the name of an atomic type, as written in a sequence type (e.g. xs:integer), to its item type.
 */
public final class AtomicTypeFactory {

	private AtomicTypeFactory() {
	}

	public static XTCxqueryType getAtomicTypeForName(String qname) throws XTCexception {
		// Without a colon, indexOf gives -1, so the whole name is used. Any prefix is dropped:
		// "integer" and "foo:integer" both give kind 11.
		String local = qname.substring(qname.indexOf(':') + 1);
		int kind;
		if (local.equals("string") || local.equals("normalizedString") || local.equals("token") || local.equals("anyURI")) {
			kind = 10;
		} else if (local.equals("integer") || local.equals("int") || local.equals("long") || local.equals("short")
				|| local.equals("byte") || local.equals("nonNegativeInteger") || local.equals("positiveInteger")
				|| local.equals("nonPositiveInteger") || local.equals("negativeInteger") || local.equals("unsignedLong")
				|| local.equals("unsignedInt") || local.equals("unsignedShort") || local.equals("unsignedByte")) {
			kind = 11;
		} else if (local.equals("boolean")) {
			kind = 12;
		} else if (local.equals("double") || local.equals("float")) {
			// xs:float takes the xs:double kind.
			kind = 14;
		} else if (local.equals("decimal")) {
			kind = 15;
		} else if (local.equals("untypedAtomic")) {
			kind = 53;
		} else if (local.equals("anyAtomicType")) {
			kind = 54;
		} else {
			XTCdiagMgr.addException(25, 4, "Unsupported atomic type: " + qname);
			// Callers must check for null; the error is only recorded in the diagnostics.
			return null;
		}
		return new XTCxqueryItemType(kind);
	}
}
