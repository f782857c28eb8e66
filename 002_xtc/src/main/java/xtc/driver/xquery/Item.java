package xtc.driver.xquery;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Node;

/**
 * Item represents an item in a sequence with a typed value.
 * The item value can be read as a value of a chosen type by calling one of the methods starting with "get".
 * Any numeric cast will fail if the value cannot be parsed into the new type.
 */
public interface Item {
	/**
	 * Get the current item value as java.lang.String
	 * @return The item value as java.lang.String
	 * @throws XQueryException if the item has no value or the item has been closed  
	 */
	public String getString() throws XQueryException;
	/**
	 * Get the current item value as java.lang.Boolean
	 * @return The item value as java.lang.Boolean
	 * @throws XQueryException if the item has no value or the item has been closed  
	 */
	public Boolean getBoolean() throws XQueryException;
	/**
	 * Get the current item value as java.lang.Integer
	 * @return The item value as java.lang.Integer
	 * @throws XQueryException if the value cannot be casted into integer or the item has been closed  
	 */
	public Integer getInt() throws XQueryException;
	/**
	 * Get the current item value as java.lang.Short
	 * @return The item value as java.lang.Short
	 * @throws XQueryException if the value cannot be casted into short or the item has been closed  
	 */
	public Short getShort() throws XQueryException;
	/**
	 * Get the current item value as java.lang.Long
	 * @return The item value as java.lang.Long
	 * @throws XQueryException if the value cannot be casted into long or the item has been closed  
	 */
	public Long getLong() throws XQueryException;
	/**
	 * Get the current item value as java.lang.Byte
	 * @return The item value as java.lang.Byte
	 * @throws XQueryException if the value cannot be casted into byte or the item has been closed  
	 */
	public Byte getByte() throws XQueryException;
	/**
	 * Get the current item value as java.lang.Float
	 * @return The item value as java.lang.Float
	 * @throws XQueryException if the value cannot be casted into float or the item has been closed  
	 */
	public Float getFloat() throws XQueryException;
	/**
	 * Get the current item value as java.lang.Double
	 * @return The item value as java.lang.Double
	 * @throws XQueryException if the value cannot be casted into double or the item has been closed  
	 */
	public Double getDouble() throws XQueryException;
	
	/**
	 * Get the current item value as org.w3c.dom.Node
	 * @return The item value as org.w3c.dom.Node
	 * @throws XQueryException if there is no DOM node represented by this item
	 */
	public Node getNode() throws XQueryException;
	
	/**
	 * Get the current item value as java.math.BigDecimal
	 * @return The item value as java.math.BigDecimal
	 * @throws XQueryException if the value cannot be casted into BigDecimal or the item has been closed  
	 */
	public BigDecimal getAsBigDecimal() throws XQueryException;
	
	/**
	 * Get the current item value as java.math.BigInteger
	 * @return The item value as java.math.BigInteger
	 * @throws XQueryException if the value cannot be casted into BigInteger or the item has been closed  
	 */
	public BigInteger getAsBigInteger () throws XQueryException;
	
	/**
	 * Closes the item
	 * @throws XQueryException if the item already has been closed
	 */
	public void close () throws XQueryException;
	
	/**
	 * Gets the ItemType that this item has been cast to
	 * @return The ItemType of this Item
	 * @throws XQueryException if the item has been closed
	 */
	public ItemType getType() throws XQueryException;
	
	/**
	 * Checks if this item is an instance of a certain item type
	 * @param type The type to be compared for
	 * @return true if the type is equal to the type of this item, false if not
	 * @throws XQueryException if this item is untyped or the item has been closed
	 */
	public boolean instanceOf(ItemType type) throws XQueryException;

	/**
	 * Get the name of this node
	 * @return the name of this node
	 * @throws XQueryException if the item does not represent an attribute or the item has been closed
	 */
	public String getName() throws XQueryException;
	
	/**
	 * Get the string value of this node
	 * @return the string value of this node
	 * @throws XQueryException if the item represents a DOM node or the item has been closed
	 */
	public String getAsString() throws XQueryException;
}
