package xtc.driver;

import java.io.Serializable;

/**
 * document identifier.
 * 
 */
@Deprecated
public final class DocID implements Serializable {
    /** The serial version uid. */
    private final static long serialVersionUID = 23L;

    /** The document identifier. */
    private final int docID;

    /**
     * Create document identifier.
     * 
     * @param docID The document identifier.
     */
    public DocID(int docID) {
        this.docID = docID;
    }

    /**
     * The hash is the raw int, which matches equals comparing docID alone.
     */
    @Override
    public int hashCode() {
        return docID;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DocID) {
            final DocID other = (DocID)object;
            return other.docID == docID;
        } else {
            return false;
        }
    }

    /**
     * Parse the specified document identifier.
     * 
     * @param nid The document identifier.
     * @return The parsed identifier.
     * @throws XTCexception Signals an illegal identifier.
     */
    public static DocID parse(String nid) throws XTCexception {
        // Whatever Integer.parseInt rejects fails here: null, "", non-digits, or values outside
        // the int range. The input text goes into the message.
        try {
            return new DocID(Integer.parseInt(nid));
        } catch (NumberFormatException x) {
            throw new XTCexception(String.format("Invalid document identifier '%s'.", nid)); 
        }
    }
    

    public int getDocID(){
    	return docID;
    }
    
    public String toString(){
    	return Integer.toString(docID);
    }
}
