/*
 * Holds one query result value, either a string with an optional type and attribute name or a DOM
 * node, and converts it on request. The value getters first check the closed flag, then that a
 * string value exists, then parse it with the matching Java parser and wrap any
 * NumberFormatException in an XQueryException. Node items have no string value, so those getters
 * throw for them, and only node items return anything from getNode. close only sets the flag that
 * the getters check.
 */
package xtc.driver.xquery;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Node;

final class ItemImpl implements Item{

	private String name = null;
	private String value = null;
	private boolean closed = false;
	private ItemType itemType = null;
	private Node node = null;
	
	/**
	 * Keeps items from being built with neither a value nor a node.
	 */
	@SuppressWarnings("unused")
	private ItemImpl () {
		// Empty constructor made private
	}
	
	/**
	 * Rejects null and "". itemType stays null, so instanceOf throws for items built only through
	 * this constructor.
	 */
	ItemImpl (String value) throws XQueryException {
		
		if (value != null && !value.equals("")) {
			this.value = value;
		}
		else throw new XQueryException("Cannot create item for null or empty value");
	}
	
	/**
	 * The value is checked before the type, through the delegated constructor.
	 */
	ItemImpl (String value, ItemType type) throws XQueryException {
		
		this(value);
		
		// check if we have a valid item type
		if (type != null) {
			this.itemType = type;
		}
		else throw new XQueryException("Cannot create item for null type");
	}
	
	/**
	 * The name is checked last; an empty name is accepted.
	 */
	ItemImpl (String name, String value, ItemType type) throws XQueryException {
		
		this(value, type);
		if (name != null) {
			this.name = name;
		}
		else throw new XQueryException("Cannot create item for null name");
				
	}
	
	/**
	 * A node item has no string value, and its name is the DOM node name, for example "#document"
	 * for a Document.
	 */
	ItemImpl (Node node) throws XQueryException {
		if (node != null) {
			this.node = node;
			this.itemType = ItemType.OTHER_NODETYPE_DOM;
			this.name = node.getNodeName();
		}
		else throw new XQueryException("Cannot create item for null node");
	}
	
	@Override
	public void close() throws XQueryException {
		if (!closed) {
			closed = true;
		}
		else
			throw new XQueryException("Cannot close closed Item object");
	}
	
	@Override
	public String getString() throws XQueryException {
		checkClosed();
		checkValue("string");
		return value;
	}

	@Override
	public Boolean getBoolean() throws XQueryException {
		checkClosed();
		checkValue("boolean");
		// Gives true only for "true" in any letter case; any other text, such as "1", gives false
		// instead of throwing.
		return Boolean.valueOf(value);
	}
	
	@Override
	public Byte getByte() throws XQueryException {
		checkClosed();
		checkValue("byte");
		try {
			// The range is -128 to 127, so "200" fails and is wrapped.
			return Byte.parseByte(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to Byte", e);
		}
	}
	
	@Override
	public Double getDouble() throws XQueryException {
		checkClosed();
		checkValue("double");
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to Double", e);
		}
	}
	
	@Override
	public Float getFloat() throws XQueryException {
		checkClosed();
		checkValue("float");
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to Float", e);
		}
	}
	
	@Override
	public Integer getInt() throws XQueryException {
		checkClosed();
		checkValue("integer");
		try {
			// Accepts no decimal point or surrounding whitespace, so "12.0" or a value beyond the
			// int range fails.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to Integer", e);
		}
	}

	@Override
	public Long getLong() throws XQueryException {
		checkClosed();
		checkValue("long");
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to Long", e);
		}
	}

	@Override
	public Node getNode() throws XQueryException {
		if (node != null) {
			return node;
		}
		else throw new XQueryException("Cannot get DOM node for ItemType " + this.itemType);
	}

	@Override
	public Short getShort() throws XQueryException {
		checkClosed();
		checkValue("short");
		try {
			return Short.parseShort(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to Short", e);
		}
	}
	
	@Override
	public BigDecimal getAsBigDecimal() throws XQueryException {
		checkClosed();
		checkValue("Big Decimal");
		try {
			// Accepts exponent forms such as "1.5E3".
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to BigDecimal", e);
		}
	}

	@Override
	public BigInteger getAsBigInteger() throws XQueryException {
		checkClosed();
		checkValue("Big Integer");
		try {
			return new BigInteger(value);
		} catch (NumberFormatException e) {
			throw new XQueryException("Cannot cast item value to BigDecimal", e);
		}
	}

	@Override
	public ItemType getType() throws XQueryException {
		checkClosed();
		return itemType;
	}

	@Override
	public String getName() throws XQueryException {
		checkClosed();
		// Only attribute items answer; other typed items and untyped items throw.
		if (this.itemType == ItemType.NODETYPE_ATTRIBUTE && this.name != null) {
				return this.name;
		}
		else throw new XQueryException("Cannot get attribute name for ItemType " + this.itemType);
	}

	@Override
	public String getAsString() throws XQueryException {
		checkClosed();
		// An item built by the single-argument constructor has no itemType, so its value is
		// returned as it is.
		if (this.itemType == null) {
			return this.value;
		}
		// An attribute with name "id" and value "7" gives id="7"; an element with value "book"
		// gives "<book/>"; other types return the plain value.
		switch (this.itemType) {
		case NODETYPE_ATTRIBUTE:
			return this.name + "=\"" + this.value + "\"";
		case NODETYPE_ELEMENT:
			return "<" + this.value + "/>";
		case OTHER_NODETYPE_DOM:
			throw new XQueryException ("Cannot get DOM node as String");
		default:
			return this.value.toString();
		}
	}
	
	@Override
	public boolean instanceOf(ItemType type) throws XQueryException {
		
		// Closed is checked before the type, and the comparison is by enum identity.
		if (!this.closed) {
			if (this.itemType != null) {
				if (this.itemType == type) {
					return true;
				}
			}
			else throw new XQueryException("Cannot compare type on untyped item");
		}
		else throw new XQueryException("Cannot compare type on closed item");
		
		return false;
	}
	
	private void checkClosed() throws XQueryException {
		if (closed) {
			throw new XQueryException("Cannot get value from closed item");
		}
	}
	
	/**
	 * The value is null only for node items, since the other constructors require a non-empty
	 * value; the type word only fills the error message.
	 */
	private void checkValue(String type) throws XQueryException {
		if (this.value == null) {
			throw new XQueryException("Cannot get as " + type + " for ItemType " + this.itemType); 
		}
	}
}
