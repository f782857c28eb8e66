/*
 * Carries a node's Dewey ID, type byte, value and name in final fields set by the constructor;
 * toString prints all four.
 */
package xtc.driver;

import java.io.Serializable;

/**
 * Client copy of a stored node (see InterfaceUtil for the conversion from the server node).
 */
public class XTCnode implements Serializable {

	static final long serialVersionUID = 1L;

	private final XTCdeweyID deweyID;
	/**
	 * Document compares this byte with Node.NODETYPE_ELEMENT to find element nodes.
	 */
	private final byte type;
	private final String value;
	private final String name;

	public XTCnode(XTCdeweyID deweyID, byte type, String value, String name) {
		this.deweyID = deweyID;
		this.type = type;
		this.value = value;
		this.name = name;
	}

	public XTCdeweyID getDeweyID() {
		return deweyID;
	}

	public byte getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "[" + deweyID + " type=" + type + " name=" + name + " value=" + value + "]";
	}
}
