/*
 * Immutable pair of session ID and key; equals needs both to match, while hashCode and toString
 * use only ID, which keeps equal objects hashing alike and leaves the key out of printed text.
 */
package xtc.driver;

import java.io.Serializable;

/**
 * XTC connection ID
 * 
 *
 */
public class XTCconnectionID implements Serializable{

	   
    static final long serialVersionUID = 23L;
	public final int ID;
	public final int key;

	/**
	 * Create a connection ID object.
	 */
	public XTCconnectionID(int id, int key) {
		ID = id;
		this.key = key;
	}
	
	public boolean equals(Object o) {
	    return o != null
		&& o instanceof XTCconnectionID
		&& ((XTCconnectionID)o).ID == ID
		&& ((XTCconnectionID)o).key == key;
	}
	
	public int hashCode() {
		return ID;
	}
	
	public String toString(){
		return "[XTCconnectionID ID="+ID+"]";
	}	
}
