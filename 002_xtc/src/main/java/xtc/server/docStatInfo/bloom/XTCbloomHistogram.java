package xtc.server.docStatInfo.bloom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.SAXException;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.internalSax.InternalAttributes;
import xtc.server.accessSvc.internalSax.InternalDefaultHandler;
import xtc.server.docStatInfo.AbstractEstimator;
import xtc.server.docStatInfo.BuildingHelper;
import xtc.server.docStatInfo.DBServices;
import xtc.server.docStatInfo.EstimatedResult;
import xtc.server.docStatInfo.EstimationContext;
import xtc.server.docStatInfo.IndexStorer;
import xtc.server.metaData.Locator;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCbloomFilter;
import xtc.server.util.XTCcalc;

/**
 * 		1) Map element names of the document to vocabulary ids
 * 		2) Collect every path of the document with its number of occurrences
 * 		3) Sort the paths by their frequency
 * 		4) Use v-optimal histogram bucketing
 * 		5) Insert into bloom filter for each bucket
 * 		6) Keep the count with each bloom filter in the bucket
 * 		7) Given a pattern, query the bloom filters and average the counts of the matching buckets
 *  
 */
public class XTCbloomHistogram extends AbstractEstimator {

	private static final long serialVersionUID = 1L;
	ArrayList <XTCbloomFilter> bloomHistogram;
	ArrayList <Integer> counts;
	//just for histogram building
	transient protected ArrayList<XTCpathCount> pathCount;
	transient protected int[] psum = null;
	protected int b = 0;	//number of buckets
	protected int n = 0; //number of distinct paths
	transient protected int[] frequencyArray = null;
	transient protected int[][] opt = null;  

	protected class ContentHandler extends InternalDefaultHandler
	{
		public long tempo = 0;
		private long tempo2=0;
		Hashtable<Stack<Integer>, Integer> pathCounts;
		protected final BuildingHelper helper;
		private Stack<Integer> currentPath = null;
		private DictionaryMgr dictMgr = null;

		public ContentHandler(BuildingHelper helper) throws XTCexception 
		{
			this.helper = helper;
			currentPath = new Stack<Integer>();
			pathCounts=new Hashtable<Stack<Integer>, Integer>();
		}

		/**
		 * Pushes the vocabulary id of the element onto the current path and
		 * counts the occurrence of that path. Each attribute is counted as the
		 * current path extended by the id 0.
		 */
		public void startElement(String namespaceURI,
				String qNameV, String qName, 
				InternalAttributes atts, XTCdeweyID nodeget)
		throws SAXException 
		{
			tempo2 = System.currentTimeMillis();
			try {
				currentPath.push(helper.getVocID(qName));
			} catch (XTCexception e) {
				throw new SAXException(e.getMessage());
			}
			// The path is cloned before it is stored as a key because currentPath keeps changing;
			// storing the live stack would corrupt the hashtable keys once they change.
			if(pathCounts.containsKey(currentPath))	
			{
				int i = pathCounts.get(currentPath).intValue();
				pathCounts.put((Stack<Integer>) currentPath.clone(), new Integer(++i));
			}
			else
			{
				pathCounts.put((Stack<Integer>) currentPath.clone(), new Integer(1));
			}
			if(atts!=null)
			{
				for(int j=0; j<atts.getLength();j++)
				{
					// An attribute is represented by the id 0 appended to the element path, so all
					// attributes of one element share a single counted path; an element with three
					// attributes adds 3 to that path.
					currentPath.push(new Integer(0));
					if(pathCounts.containsKey(currentPath))	
					{
						int i = pathCounts.get(currentPath).intValue();
						pathCounts.put((Stack<Integer>) currentPath.clone(), new Integer(++i));
					}
					else
					{
						pathCounts.put((Stack<Integer>) currentPath.clone(), new Integer(1));
					}
					currentPath.pop();
				}
			}

			tempo += (System.currentTimeMillis() - tempo2);
		}

		/**
		 * Removes the element of the closed tag from the current path.
		 */
		public void endElement(String uri, String localName, String qName) 
		{
			tempo2 = System.currentTimeMillis();
			currentPath.pop();
			tempo += (System.currentTimeMillis() - tempo2);
		}
	}

	public XTCbloomHistogram(BuildingHelper helper) throws XTCexception {
		super(helper);
		ContentHandler handler = new ContentHandler(helper);
		helper.saxParse(handler);
		pathCount = new ArrayList<XTCpathCount>();
		Iterator<Map.Entry<Stack<Integer>, Integer>> pp = handler.pathCounts.entrySet().iterator();
		while (pp.hasNext()) {
			Map.Entry<Stack<Integer>, Integer> myEntry = pp.next();
			XTCpathCount tmp = new XTCpathCount(myEntry.getKey(),myEntry.getValue());
			pathCount.add(tmp);
		}
		// Sorting by ascending cardinality keeps paths with similar counts next to each other, so
		// each bucket covers a contiguous range of frequencies.
		Collections.sort(pathCount);
		System.out.println("*******XTCbloomHistogram*********2");
		int length = pathCount.size();
		
		if (length > 1000) {
			b = 10;
		} else {
			// length/4 is integer division before ceil, so ceil has no effect; for example 7 paths
			// give b = 1, and fewer than 4 paths also give one bucket.
			b = Math.max(1, (int) Math.ceil(length/4));
		}
		this.n=pathCount.size();
		psum = new int[this.n];
		opt = new int[this.n][b];
		this.frequencyArray = new int[this.n]; 
		int count = 0;
		Iterator<XTCpathCount> p = pathCount.iterator();
		while (p.hasNext()) {
			XTCpathCount tmp = p.next();
			this.frequencyArray[count] = tmp.getCardinality();
			count += 1;
		}

		ArrayList <Integer> bucketIndex = createBoundIndex(buildHistogram());
		bloomHistogram = new ArrayList<XTCbloomFilter>(b);
		counts = new ArrayList <Integer>();


		// createBoundIndex collects bounds from the highest index down, so the first entry is the
		// start of the last bucket, which runs to n.
		int startIndex = bucketIndex.get(0);
		int endIndex = n;
		System.out.println("*******XTCbloomHistogram*********3");
		XTCbloomFilter tempFilter = new XTCbloomFilter();
		// Each path id is written as two bytes (getByte0 then getByte1), so a path of length m
		// becomes a 2m-byte key; estimate must encode paths the same way for hasKey to match.
		for(int i = startIndex; i < endIndex; i++){//add all paths in each bucket to the corresponding bloom filter
			byte b[]= new byte[pathCount.get(i).getPath().size()*2];
			int k=0;
			for(int j=0; j<pathCount.get(i).getPath().size(); j++){
				b[k++]=XTCcalc.getByte0(pathCount
						.get(i).getPath().get(j));
				b[k++]=XTCcalc.getByte1(pathCount
						.get(i).getPath().get(j));
			}
			tempFilter.put(b);
		}
		System.out.println("*******XTCbloomHistogram*********4");
		int min = 0; 
		int minValue = 0;
		ArrayList<Integer> counts= new ArrayList<Integer>();

		// The starting candidate is the smallest cardinality in the bucket; its total absolute
		// distance to all members is the value to beat.
		for(int i2 = startIndex; i2 < endIndex; i2++)
		{
			minValue += java.lang.Math.abs(pathCount
					.get(i2).getCardinality() - pathCount.get(startIndex).getCardinality());
		}
		counts.add(pathCount.get(startIndex).getCardinality());

		// pick the cardinality with the least total distance to the cardinalities of the bucket
		for(int i = pathCount.get(startIndex).getCardinality() + 1; i < pathCount.get(new Integer(endIndex -1)).getCardinality(); i++){
			min = 0;
			for(int j1 = startIndex; j1 < endIndex; j1++)
			{
				min += java.lang.Math.abs(pathCount.get(j1).
						getCardinality() - i);

			}
			if(min < minValue){
				counts = new ArrayList<Integer>();
				counts.add(i);
				minValue = min;
			}
			else if(min == minValue){
				// Ties are collected so that the middle one can be chosen below.
				counts.add(i); 
			}      
		}

		System.out.println("*******XTCbloomHistogram*********5");
		bloomHistogram.add(tempFilter);
		// The stored count for the bucket is the middle of the tied best values.
		this.counts.add(counts.get(counts.size()/2));

		for(int k = 1; k < b; k++){
			startIndex = bucketIndex.get(k);
			// The bounds list runs in descending order, so bucket k spans from its own bound up to
			// the previous bound, exclusive.
			endIndex = bucketIndex.get(k-1);
			tempFilter = new XTCbloomFilter();
			for(int i = startIndex; i < endIndex; i++){//add all paths in each bucket to the corresponding bloom filter
				byte b[]= new byte[pathCount.get(i).getPath().size()*2];
				int j1 = 0;
				for(int ii=0; ii<pathCount.get(i).getPath().size(); ii++){
					b[j1++]=XTCcalc.getByte0(pathCount
							.get(i).getPath().get(ii));
					b[j1++]=XTCcalc.getByte1(pathCount
							.get(i).getPath().get(ii));
				}
				tempFilter.put(b);
			}
			System.out.println("*******XTCbloomHistogram*********6");
			min = 0; 
			minValue = 0;
			counts= new ArrayList<Integer>();
			for(int j2 = startIndex; j2 < endIndex; j2++)
			{
				minValue += java.lang.Math.abs(pathCount.get(j2).getCardinality() - pathCount.get(startIndex).getCardinality());
			}
			counts.add(pathCount.get(startIndex).getCardinality());

			for(int jj = pathCount.get(startIndex).getCardinality() + 1; jj < pathCount.get(new Integer(endIndex -1)).getCardinality(); jj++){
				min = 0;
				for(int j3 = startIndex; j3 < endIndex; j3++)
				{
					min += java.lang.Math.abs(pathCount.get(j3).
							getCardinality()-jj);

				}
				if(min < minValue){
					counts = new ArrayList<Integer>();
					counts.add(jj);
					minValue = min;
				}
				else if(min == minValue){
					counts.add(jj); 
				}      
			}
			System.out.println("*******XTCbloomHistogram*********7");
			bloomHistogram.add(tempFilter);
			this.counts.add(counts.get(counts.size()/2));

		}

	}
	//compute the v-optimal table opt[n][b]
	public int[][] buildHistogram(){

		// psum[i] is the sum of frequencies 0..i, so a range sum over i..j is psum[j] - psum[i-1].
		psum[0] = frequencyArray[0];
		for(int i = 1; i < n; i++)
			psum[i] = psum[i-1] + frequencyArray[i];
		for(int i = 0; i < n; i++){
			// With a single bucket, the cost of the first i+1 paths is the cost of one range from
			// 0 to i.
			opt[i][0]  = f(0,i);
		}
		for(int i = 1; i < b; i++){
			for(int j = 0; j < n; j++){
				opt[j][i] = Integer.MAX_VALUE;
				for(int k = i - 1; k < j ; k++){
					// Unreachable states stay at MAX_VALUE and are skipped, so adding f to them
					// cannot overflow.
					if(!(opt[k][i-1] == Integer.MAX_VALUE))
						opt[j][i] = min(opt[j][i], opt[k][i-1] + f(k+1,j));
				}
			}
		}
		return opt;
	}
	private int min(int i, int maxValue) {
		if(i <= maxValue)
			return i;
		else
			return maxValue;
	}

	// cost of putting the paths i..j into one bucket
	private int f(int i, int j) {
		// k is the median index of the sorted range i..j. The formula gives the sum of absolute
		// deviations from frequencyArray[k]. For frequencies 1, 2, 6 over 0..2: k = 1, giving 9 -
		// 6 + 0 = 3, which is |1-2| + |6-2|.
		int k = (i + j) / 2;
		if(i != 0)
			return psum[j] + psum[i - 1] - 2 * psum[k] + (2 * k - i - j+ 1) * frequencyArray[k];
		else return psum[j] - 2 * psum[k] + (2 * k - i - j + 1) * frequencyArray[k];
	}
	
	public ArrayList<Integer> createBoundIndex(int[][] opt){//get bucket bounds
		ArrayList <Integer> bucketIndex = new ArrayList<Integer>();
		// The walk goes backwards from the last path; the split point that produced the optimal
		// cost marks a bucket boundary and moves to the row with one fewer bucket.
		int row = b-1;
		int col = n - 1;
		while(row > 0){
			for(int k = row - 1; k < col; k++){
				if(opt[k][row-1] != Integer.MAX_VALUE && opt[k][row-1] + f(k+1, col) == opt[col][row]){
					bucketIndex.add(k+1);
					col = k;
					break;
				}
			}
			row = row -1;
		}
		// Index 0 is always added so the first bucket starts at the first path.
		if(!bucketIndex.contains(0))
			bucketIndex.add(0);
		return bucketIndex;
	}
	/**
	 * Averages the counts of all buckets whose bloom filter contains the path.
	 * 
	 * @param path the encoded path
	 * @return the estimated cardinality, 0 if no bucket matches
	 */
	private int estimateCardinality(byte[] path){

		int count = 0;
		int k = 0;
		for(int j = 0; j < b; j++){
			if(bloomHistogram.get(j).hasKey(path)){
				System.out.println("count before = " + count);
				count += counts.get(j);
				System.out.println("count after = " + count);
				k++;
			}
		}
		System.out.println("k = " + k);
		if (k > 0) {	
			// The result is an integer average of the counts of every bucket whose filter reports
			// the key. Because bloom filters can give false positives, unrelated buckets can be
			// included.
			return (count/k);
		}
		return 0;
	}

	@Override
	public EstimatedResult estimate(XTCtransaction ta,	Locator loc, String path)	throws XTCexception {
		// One leading slash is removed so that split does not produce an empty first name.
		if(path.startsWith("/"))
			path = path.substring(1);
		String[] tmp = path.split("/", 0);
        Stack<Integer> currPath = new Stack<Integer>(); 
        for(int i = 0; i < tmp.length; i++)
        {
        	currPath.push(
        			dbServices.getVocID(ta, loc, tmp[i])
        	);
        }
        byte[] b = new byte[currPath.size()*2];
        for(int j=0; j<currPath.size(); j++){
			b[j*2] = XTCcalc.getByte0(currPath.get(j));
			b[j*2+1] = XTCcalc.getByte1(currPath.get(j));
		}
		int result = estimateCardinality(b);
		EstimatedResult er = new EstimatedResult(this, path, false);
		er.addStep(result);
		return er;
	}

	@Override
	public void view(XTCtransaction ta, String colName, PrintWriter out) {
		int size = 4;
		for(int i=0; i<b; i++){
			out.print(bloomHistogram.get(i).toString());
			// The size estimate takes the filter's string length, subtracts 8, and divides by 8,
			// rounding to the nearest whole number.
			size +=Math.round((bloomHistogram.get(i).toString().getBytes().length-4-4)/8f);
			out.print("\t");
			out.println(counts.get(i));
			size += 4;
		}
		out.println("Size = " + size + " bytes");
		out.println("Buckets: " + b);
	}

	@Override
	public EstimationContext estimateStep(XTCtransaction ta,
			EstimationContext context) throws XTCexception {
		// should not be used
		return null;
	}
	public void serialize(XTCtransaction ta, IndexIterator root_iter) throws XTCexception{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			int count = this.bloomHistogram.size();
			oos.writeInt(b);
			oos.writeInt(n);
			// The field order written here (b, n, counts, filter count, filters) must match the
			// read order in the DBServices constructor.
			oos.writeObject(this.counts);
			oos.writeInt(count);

			for(int j  = 0; j < count; j++)
				oos.writeObject(this.bloomHistogram.get(j).toString());
			oos.flush();
			baos.flush();
			IndexStorer.write(baos.toByteArray(), ta ,root_iter);
		} catch (IOException e) {
			throw new XTCexception(e);
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}
	@SuppressWarnings("unchecked")
	public XTCbloomHistogram(DBServices dbs, IndexIterator root_iter)  throws XTCexception{
		super(dbs);
		try {
			byte[] buffer = IndexStorer.read(root_iter);
			ByteArrayInputStream baos = new ByteArrayInputStream(buffer);
			ObjectInputStream oos = new ObjectInputStream(baos);
			this.b =  oos.readInt();
			this.n =  oos.readInt();
			// Only b, n, counts and the filters are restored; the fields used only while building
			// stay null.
			this.counts = (ArrayList<Integer>)oos.readObject();
			this.bloomHistogram = new ArrayList<XTCbloomFilter>();
			int count = oos.readInt();
			for(int i = 0; i < count; i++)
				this.bloomHistogram.add(new XTCbloomFilter((String)oos.readObject()));
		} catch (Exception e) {
			throw new XTCexception(e);
		}
	}
}
