package xtc.driver.xquery;

/**
 * SequenceType is used to select a result type before executing an XQuery 
 */
public enum SequenceType {
	/**
	 * Just Strings as result items
	 */
	ITEMTYPE_STRING,
	/**
	 * Item result type including information about the typed of the representing item
	 */
	ITEMTYPE_TYPED_ITEM, 
	/**
	 * DOM node result type
	 */
	ITEMTYPE_DOM;
}
