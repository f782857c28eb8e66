/*
 * Holds three counters for one axis entry: a source count and a destination count, which
 * RecursionTable raises one at a time, and a path count, which is set rather than incremented. The
 * byte form carries only the source and destination counts, as two big-endian ints. The path count
 * survives only through Java serialization.
 */
package xtc.server.docStatInfo.unxs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

public class NodeCounts implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int sourceCount;
	private int destinationCount;
	private int pathCount;
	
	public NodeCounts() {
		this(0, 0);
	}

	public NodeCounts(int sourceCount, int destinationCount) {
		this.sourceCount = sourceCount;
		this.destinationCount = destinationCount;
		// The path count starts at 0 whatever counts are passed. RecursionTable.toString prints it
		// only when it is above 0.
		this.pathCount = 0;
	}
	
	public int getPathCount() {
		return pathCount;
	}

	public void setPathCount(int pathCount) {
		this.pathCount = pathCount;
	}
	
	public void incrementSourceCount(){	sourceCount++; }
	
	public void incrementDestinationCount(){ destinationCount++; }
	
	public int getDestinationCount(){ return destinationCount; }
	
	public int getSourceCount(){ return sourceCount; }
	
	public byte[] toByteArray() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(getSourceCount());
		dos.writeInt(getDestinationCount());
		dos.flush();
		return out.toByteArray();
	}
}
