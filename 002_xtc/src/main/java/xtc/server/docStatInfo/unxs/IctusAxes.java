/*
 * Collects counts per axis and per vocid, each kept in a RecursionTable. addOccurrence fills these
 * tables and swaps source and destination for the reverse axes. setPathCount attaches a path count
 * to an entry that must already exist, and view prints the counts with names looked up through
 * DBServices. dbServices is transient, so after Java deserialization setDbServices must be called
 * before view. freq starts at 1 and changes only through incrementFreq.
 */
package xtc.server.docStatInfo.unxs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.Axis;
import xtc.server.docStatInfo.DBServices;
import xtc.server.taSvc.XTCtransaction;

public class IctusAxes implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected transient DBServices dbServices;
	protected Hashtable<Axis, Hashtable<Integer, RecursionTable>> axes = null;
	protected int freq = 1;

	protected boolean recursive = false;
	
	public IctusAxes(DBServices db, boolean recursive) {
		super();
		dbServices = db; 
		this.recursive = recursive; 
		// Every Axis value gets its own table, so axes.get never returns null for any axis.
		axes = new Hashtable<Axis, Hashtable<Integer, RecursionTable>>();
		for (Axis a : Axis.values()) {
			axes.put(a, new Hashtable<Integer, RecursionTable>());
		}
	}
	
	/**
	 * Returns null when the vocid has no entry on that axis.
	 */
	public RecursionTable getCounts(Axis axis, int vocid) {
		return axes.get(axis).get(vocid);
	}
	
	/**
	 * Sums destination counts over every level of every vocid on the axis. Non-recursive tables
	 * report one level, 0, whose count covers all occurrences.
	 */
	public int getTotalFreqOnAxis(Axis axis){
		Hashtable<Integer, RecursionTable> counts = axes.get(axis);
		int totalFreq = 0;
		for (RecursionTable rtable : counts.values()) {
			for (Integer lvl : rtable.getLevels()) totalFreq += rtable.getDestinationCount(lvl);
		}
		return totalFreq;
	}
	
	public void addOccurrence (Axis axis, int node, int lvl, boolean countsource, boolean countdestination){
		// Creates the entry on first use, with this object's recursive flag.
		if (!axes.get(axis).containsKey(node)) axes.get(axis).put(node, new RecursionTable(isRecursive()));
		RecursionTable rtable = axes.get(axis).get(node);
		
		// increment the source or destination count, depending on the axis direction
		switch (axis) {
			case CHILD: case DESCENDANT: 
				if (countdestination) rtable.incrementDestination(lvl);
				if (countsource) 	rtable.incrementSource(lvl);
				break;
			case PARENT: case ANCESTOR:
				if (countdestination) rtable.incrementSource(lvl);
				if (countsource)	rtable.incrementDestination(lvl);
				break;
		}
	}
	
	/**
	 * Omitting countdestination counts the destination. The shorter overload below also uses level
	 * 0.
	 */
	public void addOccurrence (Axis axis, int node, int lvl, boolean countsource){
		addOccurrence(axis, node, lvl, countsource, true);
	}

	public void addOccurrence (Axis axis, int node, boolean countsource){
		addOccurrence(axis, node, 0, countsource);
	}
	
	public void setPathCount(Axis axis, int node, int lvl, int pathCount) throws UNXSException {
		// Only a missing vocid raises this exception. A level the recursive table never recorded
		// is ignored silently by RecursionTable.setPathCount.
		if (!axes.get(axis).containsKey(node)) throw new UNXSException("Cannot set path count to vocid " + node + ". Node inexistent in summarization.");
		axes.get(axis).get(node).setPathCount(pathCount, lvl);		
	}
	
	public void incrementFreq(){ freq++; }
	
	public int getFreq(){ return freq; }
	
	public boolean isRecursive(){ return recursive; }
	
	public void view(XTCtransaction taDoc, String docName, PrintWriter out) throws XTCexception{
		for (Axis a : Axis.values()) {
			// Axes with no entries are not printed at all.
			if (axes.get(a).entrySet().size() == 0) continue;
			out.print("\t Axis: " + a);
			for (Map.Entry<Integer, RecursionTable> en : axes.get(a).entrySet()) {
				en.getKey().toString();
				String nameLabel = dbServices.getName(taDoc, docName, en.getKey());
				out.printf("\n\t\tNODE: %s ", nameLabel);
				
				int counter = 0;
				for (Integer l : en.getValue().getLevels()) {
					// Starts a new line after every three levels of the same vocid.
					if (counter % 3 == 0 && counter > 0 )  {
						out.printf("\n\t\t");
					}
					counter++;
					out.print(en.getValue().toString(l));
				}
			}			
			out.println();
		}
	}

	/**
	 * Serializes the whole object, including the axes tables but not dbServices. On IOException it
	 * prints the trace and returns null.
	 */
	public byte[] toByteArray() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(out);
			so.writeObject(this);
			so.flush();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Measures the size by doing a full serialization on each call.
	 */
	public int getSize(){ return toByteArray().length;}
	
	public boolean isRoot(){
		return axes.get(Axis.PARENT).size() > 0;
	}
	
	/**
	 * Estimates a byte size. Each axis adds 1 for its marker. Each table adds 8, the size of the
	 * two ints that NodeCounts.toByteArray writes, plus 1 on CHILD and DESCENDANT when contsrc is
	 * set. In recursive mode this is charged per level, with 1 more for the level marker. freq
	 * adds 4. For example, with n axes and a single non-recursive CHILD entry with contsrc set,
	 * the result is n + 8 + 1 + 4.
	 */
	public int getMinimumRequiredSize(boolean contsrc){
		int minSize = 0;
		for (Map.Entry<Axis, Hashtable<Integer,RecursionTable>> axe : axes.entrySet()){
			Axis a = axe.getKey();
			Hashtable<Integer,RecursionTable> vocidRTableList = axe.getValue();
			minSize += 1; // marker for the axis
			
			for (RecursionTable rtable : vocidRTableList.values()){
				if (recursive){
					Integer[] levels = rtable.getLevels();
					for (Integer lvl : levels){
						minSize += 1; // marker for level
						minSize += 8;
						if ( (a == Axis.CHILD || a == Axis.DESCENDANT) && contsrc) minSize+=1;
					}
				} else {
					minSize += 8;
					if ( (a == Axis.CHILD || a == Axis.DESCENDANT) && contsrc) minSize+=1;
				}
			}
		}
		minSize += 4; // freq
		return minSize;
	}
	
	public void setDbServices(DBServices dbs){
		this.dbServices = dbs;
	}
	
}
