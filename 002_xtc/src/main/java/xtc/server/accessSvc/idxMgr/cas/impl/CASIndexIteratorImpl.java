package xtc.server.accessSvc.idxMgr.cas.impl;

import java.util.Set;

import xtc.server.accessSvc.idxMgr.cas.CASIndexIterator;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.nodeSvc.XTCdeweyID;

/**
 * Wraps a B-tree iterator and limits it to entries whose PCR is in pcrFilter and whose content
 * lies in one range. Entries whose PCR is outside pcrFilter are skipped; next() ends the scan at
 * the first entry in pcrFilter whose content lies outside the range.
 */
public class CASIndexIteratorImpl implements CASIndexIterator {
	private final IndexIterator iterator;
	private final int docID;
	private final CASEncoder encoder;
	private final Set<Integer> pcrFilter;
	/**
	 * Becomes false once next() finds no further valid entry or close() runs. After that, next()
	 * always returns false.
	 */
	private boolean open;
	private boolean closed = false;
	private String minKey = "";
	private String maxKey = "";
	private final boolean includeMin;
	private final boolean includeMax;
	private boolean minReached = false;
	/**
	 * A value of -1 on both ends marks that kind of bound as unset. validEntry tries double, then
	 * int, then long, and otherwise compares as strings.
	 */
	private double minDoubleKey = -1;
	private double maxDoubleKey = -1;
	private int minIntKey = -1;
	private int maxIntKey = -1;
	private long maxLongKey = -1;
	private long minLongKey = -1;
	
	/**
	 * Constructor. Creates a new Index Iterator with the provided arguments. 
	 * The iterator results will be filtered for the given PCRs/levels and
	 * for string range key queries
	 * 
	 * @param iterator the btree iterator
	 * @param docId the document id
	 * @param pcrFilter the pcrs accepted by this iterator
	 * @param minKey  (can be null) the lower bound of the range query
	 * @param maxKey (can be null) the upper bound of the range query
	 * @param includeMin determines whether the lower bound is included in the query
	 * @param includeMax determines whether the upper bound is included in the query
	 * @throws IndexAccessException 
	 */
	public CASIndexIteratorImpl(IndexIterator iterator, int docId, Set<Integer> pcrFilter, 
			String minKey, String maxKey, boolean includeMin, boolean includeMax) throws IndexAccessException {
		this.iterator=iterator;
		this.docID=docId;
		this.pcrFilter = pcrFilter;
		open=true;
		this.minKey=minKey;
		this.maxKey=maxKey;
		this.includeMax=includeMax;
		this.includeMin=includeMin;
		// The value type selects PCR or SPLID clustering for decoding. The key type decides how
		// content is read.
		encoder = EncoderHelper.getEncoder(iterator.getKeyType(), iterator.getValueType());
	}
	/**
	 * Constructor. Creates a new Index Iterator with the provided arguments. 
	 * The iterator results will be filtered for the given PCRs/levels and
	 * for range key queries
	 * 
	 * @param iterator the btree iterator
	 * @param docId the document id
	 * @param pcrFilter the pcrs accepted by this iterator
	 * @param minKey the lower bound of the range query
	 * @param maxKey the upper bound of the range query
	 * @param includeMin determines whether the lower bound is included in the query
	 * @param includeMax determines whether the upper bound is included in the query
	 * @throws IndexAccessException 
	 */
	public CASIndexIteratorImpl(IndexIterator iterator, int docId, Set<Integer> pcrFilter, 
			double minKey, double maxKey, boolean includeMin, boolean includeMax) throws IndexAccessException {
		this.iterator=iterator;
		this.docID=docId;
		this.pcrFilter = pcrFilter;
		open=true;
		this.minDoubleKey=minKey;
		this.maxDoubleKey=maxKey;
		this.includeMax=includeMax;
		this.includeMin=includeMin;
		encoder = EncoderHelper.getEncoder(iterator.getKeyType(), iterator.getValueType());
	}
	
	/**
	 * Constructor. Creates a new Index Iterator with the provided arguments. 
	 * The iterator results will be filtered for the given PCRs/levels and
	 * for range key queries
	 * 
	 * @param iterator the btree iterator
	 * @param docId the document id
	 * @param pcrFilter the pcrs accepted by this iterator
	 * @param minKey the lower bound of the range query
	 * @param maxKey the upper bound of the range query
	 * @param includeMin determines whether the lower bound is included in the query
	 * @param includeMax determines whether the upper bound is included in the query
	 * @throws IndexAccessException 
	 */
	public CASIndexIteratorImpl(IndexIterator iterator, int docId, Set<Integer> pcrFilter, 
			int minKey, int maxKey, boolean includeMin, boolean includeMax) throws IndexAccessException {
		this.iterator=iterator;
		this.docID=docId;
		this.pcrFilter = pcrFilter;
		open=true;
		this.minIntKey=minKey;
		this.maxIntKey=maxKey;
		this.includeMax=includeMax;
		this.includeMin=includeMin;
		encoder = EncoderHelper.getEncoder(iterator.getKeyType(), iterator.getValueType());
	}
	/**
	 * Constructor. Creates a new Index Iterator with the provided arguments. 
	 * The iterator results will be filtered for the given PCRs/levels and
	 * for range key queries
	 * 
	 * @param iterator the btree iterator
	 * @param docId the document id
	 * @param pcrFilter the pcrs accepted by this iterator
	 * @param minKey the lower bound of the range query
	 * @param maxKey the upper bound of the range query
	 * @param includeMin determines whether the lower bound is included in the query
	 * @param includeMax determines whether the upper bound is included in the query
	 * @throws IndexAccessException 
	 */
	public CASIndexIteratorImpl(IndexIterator iterator, int docId, Set<Integer> pcrFilter, 
			long minKey, long maxKey, boolean includeMin, boolean includeMax) throws IndexAccessException {
		this.iterator=iterator;
		this.docID=docId;
		this.pcrFilter = pcrFilter;
		open=true;
		this.minLongKey=minKey;
		this.maxLongKey=maxKey;
		this.includeMax=includeMax;
		this.includeMin=includeMin;
		encoder = EncoderHelper.getEncoder(iterator.getKeyType(), iterator.getValueType());
	}
	/**
	 * Closes this iterator
	 * @throws IndexAccessException 
	 */
	@Override
	public void close() throws IndexAccessException {
		// A second close() does nothing, so the underlying iterator is closed at most once.
		if(!closed) {
			this.closed=true;
			this.open=false;
			if(iterator!=null) {
				iterator.close();
			}
		}
	}
	/**
	 * Returns the current DeweyID
	 * @throws IndexAccessException 
	 */
	@Override
	public XTCdeweyID getDeweyID() throws IndexAccessException {
		// The entry the index was opened on is skipped like in next() when its PCR is outside the
		// filter. Null is returned when there is no current key, rather than decoding, and also
		// when the current entry lies outside the range or PCR set.
		if(open && iterator!=null && iterator.getKey()!=null && !pcrFilter.contains(encoder.decodePCR(iterator.getKey(), iterator.getValue()))) {
			next();
		}
		if(iterator!=null && iterator.getKey()!=null && validEntry(iterator.getKey(), iterator.getValue())) {
			byte[] value = iterator.getValue();
			return encoder.decodeDeweyID(docID, iterator.getKey(), value);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the current PCR
	 * @throws IndexAccessException 
	 */
	@Override
	public int getPCR() throws IndexAccessException {
		if(iterator!=null && iterator.getKey()!=null) {
			byte[] value = iterator.getValue();
			return encoder.decodePCR(iterator.getKey(), value);
		} else {
			// -1 stands for "no current entry".
			return -1;
		}
	}
	
	/**
	 * Returns the current content
	 * @throws IndexAccessException 
	 */
	@Override
	public String getContent() throws IndexAccessException {
		if(iterator!=null && iterator.getKey()!=null) {
			FieldType keyType = iterator.getKeyType();
			byte[] value = iterator.getValue();
			// The string decoding stays the result when keyType is null or is not one of the four
			// types listed.
			String content = encoder.decodeContent(iterator.getKey(), value);
			if(keyType != null) {
				switch(keyType) {
				case STRING:
					content = encoder.decodeContent(iterator.getKey(), value);
					break;
				case INTEGER:
					content = String.valueOf(encoder.decodeIntContent(iterator.getKey(), value));
					break;
				case DOUBLE:
					content = String.valueOf(encoder.decodeDoubleContent(iterator.getKey(), value));
					break;
				case LONG:
					content = String.valueOf(encoder.decodeLongContent(iterator.getKey(), value));
					break;
				default:
					break;
				}
			}
			return content;
		} else {
			return null;
		}
	}
	
	private void checkOpen() throws IndexAccessException {
		if(iterator==null) {
			throw new IndexAccessException("No entry avaliable");
		}
	}
	/**
	 * Moves to the next entry 
	 * @throws IndexAccessException 
	 */
	@Override
	public boolean next() throws IndexAccessException {
		if(iterator!=null) {
			// open is tested first so the underlying iterator is never advanced after the scan has
			// ended.
			while(open && iterator.next()) {
				if(validEntry(iterator.getKey(), iterator.getValue())) {
					return true;
				}
				if(pcrFilter.contains(encoder.decodePCR(iterator.getKey(), iterator.getValue()))) {
					break;
				}
			} 
			// Reached both when the underlying iterator is exhausted and when the current entry
			// lies outside the range. Either way the scan stays finished.
			open=false;
		}
		return false;
	}
	
	/**
	 * The PCR filter is checked before the range. The range kind is picked by which bound fields
	 * differ from -1.
	 */
	private boolean validEntry(byte[] key, byte[] value) {
		int currentPCR = encoder.decodePCR(key, value);
		if(!this.pcrFilter.contains(Integer.valueOf(currentPCR))) {
			return false;
		} else {
			if(minDoubleKey==-1 && maxDoubleKey==-1) {
				if(minIntKey==-1 && maxIntKey==-1) {
					if(minLongKey==-1 && maxLongKey==-1) {
						String content = encoder.decodeContent(key, value);
						// The bound is compared against the content, so a<0 means the content
						// sorts after minKey. A null bound is open: a=-1 always passes the lower
						// end and b=1 always passes the upper end. Example: minKey "b" with
						// content "c" gives a<0, which is accepted.
						int a = minKey!=null?minKey.compareTo(content):-1;
						int b = maxKey!=null?maxKey.compareTo(content):1;
						// from or equal if wanted
						boolean rightrangeA = ((a==0 && includeMin) || a<0);
						// to or equal if wanted
						boolean rightRangeB = ((b==0 && includeMax) || b>0);
						// valid only if both bounds hold
						return rightRangeB && rightrangeA;
					}  else {
						long content = encoder.decodeLongContent(key, value);
						// from or equal if wanted
						boolean rightrangeA = ((content==minLongKey && includeMin) || content>minLongKey);
						// to or equal if wanted
						boolean rightRangeB = ((content==maxLongKey && includeMax) || content<maxLongKey);
						// valid only if both bounds hold
						return rightRangeB && rightrangeA;
					}
				} else {
					// integer case
					int content = encoder.decodeIntContent(key, value);
					// from or equal if wanted
					boolean rightrangeA = ((content==minIntKey && includeMin) || content>minIntKey);
					// to or equal if wanted
					boolean rightRangeB = ((content==maxIntKey && includeMax) || content<maxIntKey);
					// valid only if both bounds hold
					return rightRangeB && rightrangeA;
				}
			} else {
				double content = encoder.decodeDoubleContent(key, value);
				// Double.compare puts NaN above every number and -0.0 below 0.0, unlike ==.
				int a = Double.compare(minDoubleKey,content);
				int b = Double.compare(maxDoubleKey,content);
				// from or equal if wanted
				boolean rightrangeA = ((a==0 && includeMin) || a<0);
				// to or equal if wanted
				boolean rightRangeB = ((b==0 && includeMax) || b>0);
				// valid only if both bounds hold
				return rightRangeB && rightrangeA;
			}
		}
		
	}
	
}
