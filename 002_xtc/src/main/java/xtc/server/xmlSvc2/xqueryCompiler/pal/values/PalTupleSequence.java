package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;

/**
 * A XQDataModel sequence.
 */
public class PalTupleSequence extends PalAbstractItem implements PalItem, Iterable<PalTuple> {

    /**
     * Each member is a tuple; nested sequences are flattened when added through appendToSequence.
     */
    private ArrayList<PalTuple> seq;

    /**
     * Creates an empty sequence
     */
    public  PalTupleSequence() {
        super();
        this.seq = new ArrayList<PalTuple>();
    }
    
    /**
     * Constructs from a native array
     * @param seq underlying implementation
     */
    public  PalTupleSequence(ArrayList<PalTuple> seq) {
        super();
        // The given list is kept as is, so later changes through either reference affect both.
        this.seq = seq;
    }

    /**
     * @return iterator
     */
    @Override
    public Iterator<PalTuple> iterator() {
	return seq.iterator();
    }

    /** 
     * @return the underlying list
     */
    public ArrayList<PalTuple> getAsArray() {
	// The returned list is the live backing list, not a copy.
	return seq;
    }

    /**
     * @return int
     */
    public int getSize() {
        return seq.size();
    }    

    /**
     * Test the boolean value of a tuple sequence
     * true for a singleton non empty sequence
     * true for a non singleton sequence with an item
     * false for the empty list
     * @return boolean
     * @exception XTCexception
     */
    @Override
    public boolean booleanValue() throws XTCexception {
        int size = seq.size();
        if (size == 0) {
            return false;
        } else if (size == 1) {
            // A sequence with one member takes that member's truth value; two or more members
            // always give true.
            return seq.get(0).booleanValue();
        }
        return true;
    }

    /**
     * Test if this expression is equal the empty list
     * @return boolean
     */
    @Override
    public boolean isEmptySequence() {
        return (this.sequenceSize() == 0);
    }    

    /** 
     * Get the size of the sequence
     * @return int
     */
    public int sequenceSize() {
	return seq.size();
    }

    /**
     * Add an item to a sequence; the members of a sequence are added one by one
     * @param item1 input item
     * @return PalTupleSequence
     * @exception XTCexception
     */
    public PalTupleSequence appendToSequence(PalTuple item1) throws XTCexception {
	// A sequence being added is flattened, so its members join this sequence directly and never
	// nest inside it.
	if (!(item1 instanceof PalTupleSequence)) {
	    seq.add(item1);
	} else {
            Iterator<PalTuple> it = ((PalTupleSequence) item1).iterator();
            while (it.hasNext()) {
                seq.add(it.next());
	    }
	}
	return this;
    }

    /**
     * Get item iter from the Sequence
     * @param iter position
     * @return PalTuple if in bounds
     * @exception XTCexception
     */
     public PalTuple getFromSequence(int iter) throws XTCexception {
	PalTuple item;
	if (iter >= seq.size() || iter < 0) {
	    throw new XTCexception("PalTupleSequence [get] Array index out of bounds");
	}
	item = seq.get(iter);
	return item;
     }

     /**
     * Set item iter in the Sequence
     * @param iter position
     * @param item to put in slot
     * @exception XTCexception
     */
    public void set(int iter, PalTuple item) throws XTCexception {
	if (iter >= seq.size() || iter < 0) {
	    throw new XTCexception("PalTupleSequence [set] Array index out of bounds");
	}
        seq.set(iter, item);
    }

    /**
     * @return boolean true for a sequence of size 1
     */
    public boolean isSingletonSequence() {
	return (seq.size() == 1);
    }

    /**
     * Test the order of two items
     * @param item1 algebra term to compare with
     * @return int 0 for equality, + or - as less than or greater than
     * @exception XTCexception
    */
    @Override
    public int compareTo(PalItem item1) throws XTCexception {
	if (!(item1 instanceof PalTupleSequence)) {
	    // Any item that is not a sequence is ordered before this sequence.
	    return -1;
	} else if (this.isEmptySequence() && ((PalTupleSequence) item1).isEmptySequence()) {
	    // Only two empty sequences compare as equal; any other pair of sequences throws.
	    return 0;
	}
	throw new XTCexception("PalTupleSequence [compareTo] not implemented yet; sequence " + this.toString());
    }

    /**
     * Overloaded equality
     * @param tuple tuple to be compared with
     * @return boolean
     * @exception XTCexception
     */
    @Override
    public boolean equals(PalTuple tuple) throws XTCexception {
	if (!(tuple instanceof PalTupleSequence)) {
	    return false;
	}
	// Comparing two non-empty sequences throws instead of returning false.
	return this.compareTo((PalTupleSequence) tuple) == 0;
    }

    /**
     * Print a string for this sequence
     * @return String
     */
    @Override
    public String toString() {
       StringBuilder ret = new StringBuilder();
       ret.append("<");
       // Every member but the last is followed by a comma, so the output has no trailing
       // separator.
       for (int i=0; i < seq.size() - 1; i++) {
           ret.append(seq.get(i).toString() + ", ");
       }
       if (seq.size() > 0) {
          ret.append(seq.get(seq.size()-1).toString());
       }
       ret.append(">");
       return ret.toString();
    }

    /**
     * Print a string for this sequence
     * @return StringBuilder
     */
    @Override
    public StringBuilder toString(String indent) {
        if (isEmptySequence()) {
            // An empty sequence prints as "()" without the indent.
            return new StringBuilder("()");
        }
      StringBuilder ret = new StringBuilder();
      ret.append(indent + "<" + "\n");
      for (int i=0; i < seq.size() - 1; i++) {
          // Members are indented two spaces more than the sequence brackets.
          ret.append(indent + seq.get(i).toString(indent + "  ") + "\n");
      }
      if (seq.size() > 0) {
          ret.append(indent + seq.get(seq.size()-1).toString(indent + "  ") + "\n");
      }
      ret.append(indent + ">");
      return ret;
    }

}
