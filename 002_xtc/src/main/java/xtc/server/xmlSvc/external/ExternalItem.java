package xtc.server.xmlSvc.external;

import java.io.Serializable;

public final class ExternalItem implements Serializable {
	private ExternalItemType type;

	private String name;

	private String value;

	/**
	 * The no-argument constructor is private and leaves every field null.
	 */
	private ExternalItem() {
	}

	/**
	 * Package-private, so outside the package items are created through ExternalSequence.add.
	 */
	ExternalItem(String name, String value, ExternalItemType type) {
		super();
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * returns the type of the external item
	 * 
	 * @return DOCUMENT, ELEMENT, STRING, etc.
	 */
	public ExternalItemType getType() {
		return type;
	}

	/**
	 * returns the value of the external item
	 * 
	 * @return Value or Text of the Item
	 */
	public String getValue() {
		return value;
	}

	/**
	 * returns the artificial name of the external item
	 * 
	 * @return Name of the Item
	 */
	public String getName() {
		return name;
	}
}
