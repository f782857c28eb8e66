/*
 * Lists the four XPath axes that statistics structures support. Each axis can be looked up by its
 * stored byte code, by a path-step string or by a separate integer code, and each maps to its
 * reverse direction.
 */
package xtc.server.docStatInfo;

import xtc.server.XTCexception;

/**
 *  Possible XPath axes to use in  estimation contexts (not all 13 of them).
 */
public enum Axis {

	ANCESTOR(1 & 0xFF),
	PARENT(2 & 0xFF),
	CHILD(3 & 0xFF),
	DESCENDANT(4 & 0xFF);

	/**
	 * Holds the byte codes 1 to 4 in declaration order; match(byte) compares against these values.
	 */
	public final byte code;

	private Axis(int code) {
		this.code = (byte) (0xFF & code);
	}

	public static Axis match(byte code) throws XTCexception {
		for (final Axis a : values()) {
			if (a.code == code) { 
				return a;
			}
		}
		
		throw new XTCexception("Axis byte code "+code+" is invalid");
	}

	public static Axis match(String axis) throws XTCexception {
		if (axis.equals("/") || axis.equals("/child::")) {
			return CHILD;
		}else if(axis.equals("//") || axis.equals("/descendant::")){
			return DESCENDANT;
		}else if(axis.equals("/parent::")){
			return PARENT;
		}else if(axis.equals("/ancestor::")){
			return ANCESTOR;
		}else {
			throw new XTCexception("Axis string \""+axis+"\"is invalid or not supported by statistics structures");
		}
	}

	/**
	 * Uses a numbering unlike the byte codes. match(1) with an int argument throws, while a byte 1
	 * yields ANCESTOR, so the argument's static type decides which mapping applies.
	 */
	public static Axis match(int code) throws XTCexception {
		switch (code) {
		case 0:
			return CHILD;
		case 4:
			return DESCENDANT;
		case 7:
			return PARENT;
		case 11:
			return ANCESTOR;
		default:
			throw new XTCexception("The axis code " + code
					+ " is invalid or not supported by statistics structures");
		}
	}
	
	public static Axis getOpposite(Axis a) {
		switch(a) {
		case ANCESTOR: 
			return DESCENDANT;
		case DESCENDANT: 
			return ANCESTOR;
		case CHILD:
			return PARENT;
		case PARENT: 
			return CHILD;
		default:
			return null;
		}
	}
}
