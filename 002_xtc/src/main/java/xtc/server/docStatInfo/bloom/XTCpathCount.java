/*
 * Pairs a path of vocabulary ids with how often it occurs. Instances sort ascending by count,
 * while equality compares only the path, so two different paths with equal counts compare as 0
 * without being equal.
 */
package xtc.server.docStatInfo.bloom;

import java.io.Serializable;
import java.util.Stack;

public class XTCpathCount implements Comparable<XTCpathCount>, Serializable {
	
	private static final long serialVersionUID = 1L;
	private Stack<Integer> path = null;	
	private int pathCount = 0;

	/**
	 * A path built this way starts at one occurrence.
	 */
	public XTCpathCount(Stack<Integer> str) {
		path = str;	
		pathCount = 1; 
	}
	
	public XTCpathCount(Stack<Integer> str, Integer c) {
		path = str;	
		pathCount = c; 
	}
	
	public void incrementCount()
	{
		pathCount++;
	}
	
	public int getCardinality()
	{
		return pathCount;
	}
	
	public Stack<Integer> getPath(){
		return path;
	}
	
	public boolean equals(Object o){
		if(!(o instanceof XTCpathCount))
			return false;
		else{
			XTCpathCount other = (XTCpathCount)o;
			return path.equals(other.path);
		}
			
	}
	
	/**
	 * Orders by count alone, for example counts 3 and 7 give -1.
	 */
	public int compareTo( XTCpathCount other){
		if(this.pathCount > other.pathCount)
			return 1;
		else if(this.pathCount < other.pathCount)
			return -1;
		else
			return 0;
	}
	
	public String toString(){
		return new String(path.toString() + "\t------->\t" + pathCount);
	}
}
