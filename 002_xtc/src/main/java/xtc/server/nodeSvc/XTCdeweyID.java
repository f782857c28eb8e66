package xtc.server.nodeSvc;

import java.io.Serializable;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalAbstractItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * A node label: a document ID plus a path of division values. Odd divisions count as tree levels.
 * Even divisions only add room between siblings, so new IDs can be inserted without relabelling.
 */
public class XTCdeweyID extends PalAbstractItem implements Serializable, Comparable<XTCdeweyID>, PalItem {
	static final long serialVersionUID = 1L;
	
	public static final String		documentSeparator		= ":";
	public static final String		divisionSeparator		= ".";
	
	// constants
	public static final int			rootNodeDivisionValue		= 1;
	public static final String		rootNodeDivisionValueStr	= Integer.toString(rootNodeDivisionValue);
	public static final int			attributeRootDivisionValue	= 1;
	public static final int			stringNodeDivisionValue		= 1;

	/**
	 * Gap between consecutive sibling division values. It is mutable and static, so changing it
	 * affects every later child, attribute and sibling ID in the process.
	 */
	public static int 				distanceToSibling			= 2;

	// fields
	public final int				docID;					// documentID
	public final int[]				divisionValues;

	public final int				level;
	/**
	 * -1 means no pcr. Any other value makes storedElementless() report true.
	 */
	private int						pcr						= -1;	// pcr of string node
	private boolean					storedElementless		= false;

	/**
	 * Number of suffix bits for each length class, from shortest to longest. Row r pairs with
	 * prefix row r in bitStringAsBoolean, so both arrays need the same number of rows.
	 */
	private static final byte[]		divisionLengthArray		= {(byte)7, (byte)14, (byte)21, (byte)28, (byte)31};
	/**
	 * Prefix codes that select the length class. They must stay prefix-free, because the decoder
	 * stops at the first tree node that has a length.
	 */
	private static final boolean[][] bitStringAsBoolean		= { {false},					// 0
																{true, false},				// 10
																{true, true, false},		// 110
																{true, true, true, false},	// 1110
																{true, true, true, true}		// 1111
																};
	private static final int[] 		maxDivisionValue;
	private static final int[] 		completeDivisionLengthArray;
	private static final int[] 		binaryTreeSuffixInit;
	private static final byte[] 	binaryTreeSearchArray;

	static {
		// calculation of the max division values and complete division length
		maxDivisionValue = new int[divisionLengthArray.length];
		completeDivisionLengthArray = new int[divisionLengthArray.length];
		for (int i = 0; i < divisionLengthArray.length; i++) {
			// Upper bound of each length class, accumulated. With 7, 14, 21, 28 and 31 bits this
			// gives 126, 16510, 2113662 and 270549118. For 31 bits, 1 << 31 overflows to a
			// negative number, so that class ends at Integer.MAX_VALUE.
			maxDivisionValue[i] = (1 << divisionLengthArray[i]);
			// Class 0 loses two values: suffix all zeros decodes to -1 (padding), and the encoder
			// stores value+1. The 7-bit class therefore tops out at 128 - 2 = 126.
			if (i == 0) { maxDivisionValue[i]--; }
			if (i == 0) { maxDivisionValue[i]--; }
			if (i != 0) { // calculate real maxDivisionValue
				if (maxDivisionValue[i] < 0) {
					maxDivisionValue[i] = Integer.MAX_VALUE;
				} else {
					maxDivisionValue[i] += maxDivisionValue[i-1];
				}
			}
		}
		
		// This only warns. Values above the last bound would still fall into the last branch of
		// the encoder.
		if (maxDivisionValue[divisionLengthArray.length-1] != Integer.MAX_VALUE) {
			System.out.println("XTCdeweyID[static]: it is not possible to handle all positive Integer values with the given divisionLengthArray!");
		}

		// check ob bitStringAsBoolean und divisionLengthArray gleiche Zeilenzahl haben
		if (bitStringAsBoolean.length != divisionLengthArray.length) {
			System.out.println("XTCdeweyID[static]: bitStringAsBoolean and divisionLengthArray must have equal rows!");
		}

		// calculation of the number of bits for the prefix
		int maxPrefixLength = 0;
		for (int r=0; r < bitStringAsBoolean.length; r++) {
			if (bitStringAsBoolean[r].length > maxPrefixLength) {
				maxPrefixLength = bitStringAsBoolean[r].length;
			}
		}
		
		// calculation the tree size
		int treeSize = 0;
		// Size of a complete binary tree holding every prefix of up to maxPrefixLength bits, with
		// children at 2i+1 (bit 0) and 2i+2 (bit 1). A 4-bit prefix gives 2, 6, 14, 30, so the
		// arrays have 31 slots.
		for (int b=0; b < maxPrefixLength; b++) {
			treeSize = 2*treeSize + 2;
		}
		
		// init the binary tree arrays
		binaryTreeSuffixInit = new int[treeSize+1];
		binaryTreeSearchArray = new byte[treeSize+1];
		
		// init binaryTreeSearchArray and binaryTreeSuffixInit
		for (int r=0; r < bitStringAsBoolean.length; r++) {
			int index = 0;
			for (int c=0; c < bitStringAsBoolean[r].length; c++) {
				if (bitStringAsBoolean[r][c]) {
					index = index*2 + 2;
				} else {
					index = index*2 + 1;
				}
				// check bitStringAsBoolean is prefix free
				if (binaryTreeSuffixInit[index] != 0) {
					System.out.println("XTCdeweyID[static]: The bitStringAsBoolean is not prefixfree!");
				}
			}
			// Class 0 starts decoding at -1, so an all-zero suffix yields -1 and is dropped as
			// padding.
			if (r == 0) { binaryTreeSuffixInit[index] = 0; binaryTreeSuffixInit[index]--; }
			else {
				// Class r decodes as the bound of class r-1 plus one plus the suffix bits. This
				// mirrors the subtraction in setDivisionBitArray.
				binaryTreeSuffixInit[index] = (maxDivisionValue[r-1]+1);
			}
			// A non-zero entry marks a complete prefix and holds its suffix length. Zero means the
			// decoder should keep reading prefix bits.
			binaryTreeSearchArray[index] = divisionLengthArray[r];
		}
		
		// calc complete division length
		for (int i = 0; i < divisionLengthArray.length; i++) {
			// Total bits per class: prefix length plus suffix length. For example, class 0 takes 1
			// + 7 = 8 bits.
			completeDivisionLengthArray[i] = bitStringAsBoolean[i].length + divisionLengthArray[i];
		}
	}
	
	
	/**
	 * 
	 * @param docID
	 * @param divisionValueList division values separated by "."
	 */
	@Deprecated
	public XTCdeweyID(int docID, String divisionValueList) throws XTCexception {
		this.docID = docID;
		this.divisionValues = parseDivisionValues(divisionValueList);
		this.level = calcLevel(this.divisionValues);
	}

	@Deprecated
	public XTCdeweyID(String deweyID) throws XTCexception {
		// determine document separator/start
		int pos = deweyID.indexOf(documentSeparator);
		if (pos == -1)
			throw new XTCexception("XTCdeweyID [XTCdeweyID]: No document sepatator '"
					+ documentSeparator + "' in " + deweyID + " located.");

		int docID;
		String divisionValueList;
		// parse document, ...
		try {
			docID = Integer.parseInt(deweyID.substring(0, pos));
		} catch (Exception e) {
			throw new XTCexception("XTCdeweyID [XTCdeweyID]: Dewey document parse exception for deweyID "
					+ deweyID + ": " + e.getMessage());
		}

		// ..., and retrieve the divisions
		divisionValueList = deweyID.substring(pos + 1);
		this.docID = docID;
		this.divisionValues = parseDivisionValues(divisionValueList);
		this.level = calcLevel(this.divisionValues);
	}

	/**
	 * Parses the given string representation of a dewey ID's division values and
	 * returns them in an array. Internally used on construction.
	 * 
	 * I.e. 1.3.3.5 return [1,3,3,5].
	 * 
	 * @param deweyIDDivisionList
	 *            string representation of a dewey ID's division values seperated
	 *            by the division value separator "."
	 * @return division values as an array.
	 * @throws XTCexception 
	 */
	private final int[] parseDivisionValues(final String deweyIDDivisionList) throws XTCexception {
		final String divisionValueList;
		// Appending a trailing '.' does not change the split result, since split drops trailing
		// empty strings. An empty input makes charAt throw.
		if (deweyIDDivisionList.charAt(deweyIDDivisionList.length() - 1) != '.') {
			divisionValueList = deweyIDDivisionList + '.';
		} else {
			divisionValueList = deweyIDDivisionList;
		}
		
		// Empty segments between consecutive dots parse as "" and raise XTCexception.
		final String[] divisions = divisionValueList.split("\\.");
		
		final int[] divisionValues = new int[divisions.length];
		
		int i = 0;
		for(String division : divisions) {
			try {
				divisionValues[i] = Integer.parseInt(division);
			} catch(NumberFormatException e) {
				throw new XTCexception(getClass(), "parseDivisionValues", "Division %s has an invalid value: \"%s", i, division);
			}
			i += 1;
		}
		
		return divisionValues;
	}
	
	/**
	 * Level is the number of odd divisions minus one, so the root "1" has level 0. For 1.4.3 the
	 * level is 1, because 4 is even and does not count.
	 */
	private static int calcLevel(final int[] divisionValues) {
		int level = -1;
		for (int divIdx = 0; divIdx < divisionValues.length; ++divIdx) {
			if (divisionValues[divIdx] % 2 == 1) { level++; }
		}
		return level;
	}

	/**
	 * Decodes a DeweyID from its bit-encoded byte representation.
	 * 
	 * @param docID
	 * @param ByteArray
	 */
	public XTCdeweyID(int docID, byte[] ByteArray) {
		// Decodes the format written by toBytes(). The root division 1 is not stored there, so it
		// is re-inserted first.
		int 	index			= 0;
		int 	realDivLevel	= 0;

		int[] 	resultArray		= new int[10];	// initial capacity, grows as needed
		int 	realDeweyIDLength	= 0;			// number of decoded division values

		int 	suffixLength 	= 0;	// length of divisionValue length
		int 	suffixValue 	= 0;
		boolean isPrefix 		= true;

		resultArray[realDeweyIDLength++] = rootNodeDivisionValue;	// value of realDeweyIDLength is 1

		// Bits are read most significant first within each byte, matching the masks used by
		// setDivisionBitArray.
		for (int i = 0; i < (ByteArray.length * 8); i++) {
			
			int mask 		= 0;
			switch (i % 8) {
				case 0:	mask = 128; break;
				case 1:	mask = 64; break;
				case 2:	mask = 32; break;
				case 3:	mask = 16; break;
				case 4:	mask = 8; break;
				case 5:	mask = 4; break;
				case 6:	mask = 2; break;
				case 7:	mask = 1; break;
			}
			if (isPrefix) {
				// Walk down the prefix tree: bit 1 goes to 2i+2, bit 0 to 2i+1.
				if ((ByteArray[(i/8)] & mask) == mask) {
					index = index*2+2;
				} else {
					index = index*2+1;
				}
				
				// division length
				if ((binaryTreeSearchArray.length > index) && (binaryTreeSearchArray[index] != 0)) {
					isPrefix 		= false;
					suffixLength 	= binaryTreeSearchArray[index]; // number bits of the remaining value is found
					suffixValue		= binaryTreeSuffixInit[index]; // first value of suffix
				}
			} else {
				if ((ByteArray[(i/8)] & mask) == mask) {
					// + 2^(Laenge_des_Suffixes-1)
					suffixValue += (1 << (suffixLength-1));
				}
				if (--suffixLength == 0) { // -- suffixLength means: 1 bit work ready
					// A decoded -1 is the all-zero class-0 pattern left by byte padding at the
					// end, and it is skipped. For example, 1.3 encodes as prefix 0 plus suffix
					// 0000100, which decodes to -1 + 4 = 3.
					if (suffixValue != -1) { // min k ==> suffixValue == -1
						realDeweyIDLength++; // the value is not -1
						// The array grows before it fills up. Only the already written
						// realDeweyIDLength-1 values are copied.
						if (realDeweyIDLength == resultArray.length) {
							// erzeuge ein neues int-Array und kopiere den Inhalt
							int[] tmpArray = new int[realDeweyIDLength + 5]; // increase the deweyIDLength
							System.arraycopy(resultArray, 0, tmpArray, 0, realDeweyIDLength-1);
							resultArray = tmpArray;
						}
						resultArray[realDeweyIDLength-1] = suffixValue;
						
						if (suffixValue % 2 == 1) { realDivLevel++; }
					}
					//das bedeutet Anfang eines neuen divisionValue
					isPrefix = true;
					index = 0;
				}
			}
		}
		this.docID 			= docID;
		// The level here counts odd divisions after the root. That matches calcLevel, since the
		// root's own odd 1 is what the -1 start there cancels.
		this.level 			= realDivLevel;
		
		this.divisionValues	= new int[realDeweyIDLength];
		System.arraycopy (resultArray, 0, this.divisionValues, 0, realDeweyIDLength);
	}
	
	/**
	 * @param docID
	 * @param divisionValues
	 * @param resultLength
	 */
	public XTCdeweyID(int docID, int[] divisionValues, int resultLength) {
		this(docID, divisionValues, resultLength, -1);
	}

	/**
	 * constructor with pcr
	 * 
	 * @param docID of the XTCdeweyID
	 * @param divisionValues of the XTCdeweyID
	 * @param resultLength of the XTCdeweyID
	 * @param pcr of the XTCdeweyID
	 */
	private XTCdeweyID(int docID, int[] divisionValues, int resultLength, int pcr) {
		this.docID 			= docID;
		this.divisionValues	= new int[resultLength];
		// Only the first resultLength values are copied, which lets callers cut an ID down to an
		// ancestor prefix.
		int realDivLevel = -1;
		for (int divIdx = 0; divIdx < resultLength; ++divIdx) {
			this.divisionValues[divIdx] 	= divisionValues[divIdx];
			if (this.divisionValues[divIdx] % 2 == 1) { realDivLevel++; }
		}
		this.level = realDivLevel;
		this.pcr 			= pcr;	// pcr of string node
	}

	/**
	 * Standard copy constructor
	 * 
	 * @param deweyID
	 */
	public XTCdeweyID(XTCdeweyID deweyID) {
		this.docID 				= deweyID.docID;
		// The division array is deep-copied. newBetween relies on this when it modifies the copy's
		// last division.
		this.divisionValues		= new int[deweyID.divisionValues.length];
		this.level				= deweyID.level;
		this.pcr 				= deweyID.getPCR(); 
		this.storedElementless	= deweyID.storedElementless();
		System.arraycopy (deweyID.divisionValues, 0, this.divisionValues, 0, this.divisionValues.length);
	}
	
	public XTCdeweyID(XTCdeweyID parentDeweyID, int childDivisionValue) {
		docID = parentDeweyID.docID;
		
		divisionValues = new int[parentDeweyID.divisionValues.length + 1];
		
		// Assumes childDivisionValue is odd. An even value would make the level stored here differ
		// from what calcLevel derives.
		level = parentDeweyID.level + 1;
		
		storedElementless = parentDeweyID.storedElementless();

		System.arraycopy(parentDeweyID.divisionValues, 0, divisionValues, 0, parentDeweyID.divisionValues.length);
		
		divisionValues[divisionValues.length - 1] = childDivisionValue;
	}
	
	public int getDocID() {
		return docID;
	}

	public int getLevel() {
		return level;
	}

	public int getNumberOfDivisions() {
		return divisionValues.length;
	}

	public int[] getDivisionValues() {
		// Returns the internal array without a copy. Writing to it changes this ID but not its
		// cached level.
		return divisionValues;
	}
	
	/**
	 * @param divPos position of the division
	 * @return the division value at the given position
	 * @throws XTCexception if the position is out of range
	 */
	public int getDivisionValue(int divPos) throws XTCexception {
		// Negative positions are not checked here. They fail with the array's own index exception
		// instead.
		if (divPos >= divisionValues.length) {
			throw new XTCexception("XTCdeweyID [getValue]: Invalid division " + divPos + ".");
		}
		return divisionValues[divPos];
	}

	/**
	 * set if the logical parent of the document is stored elementless
	 * 
	 * @param storedElementless true if the parent of this node should not be stored
	 */
	public void setStoredElementless(boolean storedElementless) {
		this.storedElementless = storedElementless;
	}

	/**
	 * test if the logical parent of this node is stored elementless
	 * 
	 * @return true if stored elementless or a pcr is set
	 */
	public boolean storedElementless() {
		// return true if storedElementless or store pcr
		return (this.pcr != -1 || this.storedElementless);
	}

	/**
	 * set the pcr of a node in the document
	 * 
	 * @param pcr of the XTCdeweyID
	 */
	public void setPCR(int pcr) {
		this.pcr = pcr;
	}

	/**
	 * get the pcr of the node
	 * 
	 * @return pcr
	 */
	public int getPCR() {
		return this.pcr;
	}
	
	public static int getDistanceToSibling() { return distanceToSibling;	}

	public static void setDistanceToSibling(int distToSibling) {
		distanceToSibling = distToSibling;
	}

	/**
	 * 
	 * @param dvPos division position
	 * @return number of bits (prefix and suffix) needed to encode the division
	 * @throws XTCexception 
	 */
	private int getDivisionBits(int dvPos) throws XTCexception {
		if (dvPos >= divisionValues.length) {
			throw new XTCexception("XTCdeweyID [getValue]: Invalid division " + dvPos + ".");
		}
		if (divisionValues[dvPos] <= maxDivisionValue[0]) {
			return completeDivisionLengthArray[0];
		} else if (divisionValues[dvPos] <= maxDivisionValue[1]) {
			return completeDivisionLengthArray[1];
		} else if (divisionValues[dvPos] <= maxDivisionValue[2]) {
			return completeDivisionLengthArray[2];
		} else if (divisionValues[dvPos] <= maxDivisionValue[3]) {
			return completeDivisionLengthArray[3];
		} else if (divisionValues[dvPos] <= maxDivisionValue[4]) {
			return completeDivisionLengthArray[4];
		} else if (divisionValues[dvPos] <= maxDivisionValue[5]) {
			return completeDivisionLengthArray[5];
		} else if (divisionValues[dvPos] <= maxDivisionValue[6]) {
			return completeDivisionLengthArray[6];
		} else if (divisionValues[dvPos] <= maxDivisionValue[7]) {
			return completeDivisionLengthArray[7];
		}
		return completeDivisionLengthArray[8];
	}
	
	/**
	 * 
	 * @param byteArrayDeweyID
	 * @param divPos divison position
	 * @param offset position in the byteArrayDeweyID
	 * @return the next free bit position
	 * @throws XTCexception 
	 */
	private final int setDivisionBitArray(byte[] byteArrayDeweyID, int divPos, int offset) throws XTCexception {
		int i = 0;
		int divisionBits = getDivisionBits(divPos);
				
		int				value			= 0;
		boolean[]		prefix;
		// Picks the length class and turns the division into the class-relative suffix value.
		// Class 0 uses value+1 so that an all-zero suffix stays reserved for padding. For example,
		// 200 lies in class 1, so its suffix is 200 - 126 - 1 = 73.
		if (divisionValues[divPos] <= maxDivisionValue[0]) {
			byte segmentLength 		= divisionLengthArray[0];
			prefix					= bitStringAsBoolean[0];
			value 					= divisionValues[divPos] + 1;
		} else if (divisionValues[divPos] <= maxDivisionValue[1]) {
			byte segmentLength 		= divisionLengthArray[1];
			prefix					= bitStringAsBoolean[1];
			value 					= divisionValues[divPos] - maxDivisionValue[1-1] - 1;
		} else if (divisionValues[divPos] <= maxDivisionValue[2]) {
			byte segmentLength 		= divisionLengthArray[2];
			prefix					= bitStringAsBoolean[2];
			value 					= divisionValues[divPos] - maxDivisionValue[2-1] - 1;
		} else if (divisionValues[divPos] <= maxDivisionValue[3]) {
			byte segmentLength 		= divisionLengthArray[3];
			prefix					= bitStringAsBoolean[3];
			value 					= divisionValues[divPos] - maxDivisionValue[3-1] - 1;
		} else if (divisionValues[divPos] <= maxDivisionValue[4]) {
			byte segmentLength 		= divisionLengthArray[4];
			prefix					= bitStringAsBoolean[4];
			value 					= divisionValues[divPos] - maxDivisionValue[4-1] - 1;
		} else if (divisionValues[divPos] <= maxDivisionValue[5]) {
			byte segmentLength 		= divisionLengthArray[5];
			prefix					= bitStringAsBoolean[5];
			value 					= divisionValues[divPos] - maxDivisionValue[5-1] - 1;
		} else if (divisionValues[divPos] <= maxDivisionValue[6]) {
			byte segmentLength 		= divisionLengthArray[6];
			prefix					= bitStringAsBoolean[6];
			value 					= divisionValues[divPos] - maxDivisionValue[6-1] - 1;
		} else if (divisionValues[divPos] <= maxDivisionValue[7]) {
			byte segmentLength 		= divisionLengthArray[7];
			prefix					= bitStringAsBoolean[7];
			value 					= divisionValues[divPos] - maxDivisionValue[7-1] - 1;
		} else {
			byte segmentLength 		= divisionLengthArray[8];
			prefix					= bitStringAsBoolean[8];
			value 					= divisionValues[divPos] - maxDivisionValue[8-1] - 1;
		}
		
		// write prefix
		for (i = 0; i < prefix.length; i++) {
			if (prefix[i] == true) {
				if ((offset % 8) == 0) { byteArrayDeweyID[offset/8] |= 128; }
				if ((offset % 8) == 1) { byteArrayDeweyID[offset/8] |= 64;	}
				if ((offset % 8) == 2) { byteArrayDeweyID[offset/8] |= 32;	}
				if ((offset % 8) == 3) { byteArrayDeweyID[offset/8] |= 16;	}
				if ((offset % 8) == 4) { byteArrayDeweyID[offset/8] |= 8; 	}
				if ((offset % 8) == 5) { byteArrayDeweyID[offset/8] |= 4; 	}
				if ((offset % 8) == 6) { byteArrayDeweyID[offset/8] |= 2;	}
				if ((offset % 8) == 7) { byteArrayDeweyID[offset/8] |= 1;	}
			}
			offset++;
		}
		// write suffix
		
		int k = 1;
		// Greedy binary expansion of value over the suffix width, writing the most significant bit
		// first.
		for (i = 0; i < (divisionBits - prefix.length); i++) {
			k = 1 << ((divisionBits-prefix.length)-(i+1));
			if (value >= k) {
				value = value - k;
				if ((offset % 8) == 0) { byteArrayDeweyID[offset/8] |= 128;	}
				if ((offset % 8) == 1) { byteArrayDeweyID[offset/8] |= 64; 	}
				if ((offset % 8) == 2) { byteArrayDeweyID[offset/8] |= 32; 	}
				if ((offset % 8) == 3) { byteArrayDeweyID[offset/8] |= 16; 	}
				if ((offset % 8) == 4) { byteArrayDeweyID[offset/8] |= 8; 	}
				if ((offset % 8) == 5) { byteArrayDeweyID[offset/8] |= 4; 	}
				if ((offset % 8) == 6) { byteArrayDeweyID[offset/8] |= 2;	}
				if ((offset % 8) == 7) { byteArrayDeweyID[offset/8] |= 1;	}
			}
			offset++;
		}
		// The returned offset is the next free bit, which the caller passes in for the next
		// division.
		return offset;	// retourniere die aktuelle Offset
	}
	  

	/**
	 * Encodes all divisions after the root division into a bit string.
	 */
	public byte[] toBytes() {
		byte[] byteArray = null;
		int offset = 0; 	// offset is the next free bit position in byteArray
		int i = 0, l = 0;
		
		try { 
			// Only IDs whose first division is 1 are encoded. The root division is implied and is
			// not written to the bytes.
			if (getDivisionValue(0) != 1) {
				throw new XTCexception("XTCdeweyID[toBytes]: first division is not 1");
			}
			// The first pass only sums bit lengths so the byte array can be sized exactly. The
			// last byte is padded with zero bits, which the decoder reads as -1 and ignores.
			for (i = 1; i < divisionValues.length; i++) {
				if (divisionValues[i] <= maxDivisionValue[0]) {
					l += completeDivisionLengthArray[0];
				} else if (divisionValues[i] <= maxDivisionValue[1]) {
					l += completeDivisionLengthArray[1];
				} else if (divisionValues[i] <= maxDivisionValue[2]) {
					l += completeDivisionLengthArray[2];
				} else if (divisionValues[i] <= maxDivisionValue[3]) {
					l += completeDivisionLengthArray[3];
				} else if (divisionValues[i] <= maxDivisionValue[4]) {
					l += completeDivisionLengthArray[4];
				} else if (divisionValues[i] <= maxDivisionValue[5]) {
					l += completeDivisionLengthArray[5];
				} else if (divisionValues[i] <= maxDivisionValue[6]) {
					l += completeDivisionLengthArray[6];
				} else if (divisionValues[i] <= maxDivisionValue[7]) {
					l += completeDivisionLengthArray[7];
				} else {
					l += completeDivisionLengthArray[8];
				}
			}
		} catch (XTCexception ex) {
			System.err.println("Exception: " + ex.getMessage());
		}
		
		if ((l % 8) == 0) {
			byteArray = new byte[(l / 8)];
		} else {
			byteArray = new byte[((l / 8) + 1)];
		}
		
		for (i = 1; i < divisionValues.length; i++) {
			try {
				offset = setDivisionBitArray(byteArray, i, offset); // offset is the next free bit position
			} catch (XTCexception ex) {
				System.err.println("Exception: " + ex.getMessage());
			}
		}
		
		return byteArray;
	}
	
	@Override
	public StringBuilder toString(String delimiter) {
		StringBuilder strBuffer = new StringBuilder();
		strBuffer.append(docID).append(XTCdeweyID.documentSeparator);
		for (int i = 0; i < divisionValues.length; i++) {
			if (i != 0) {
				strBuffer.append(XTCdeweyID.divisionSeparator);
			}
				strBuffer.append(divisionValues[i]);
		}
		return strBuffer;
	}

	@Override
	public String toString() {
		StringBuilder strBuffer = new StringBuilder();
		strBuffer.append(docID).append(XTCdeweyID.documentSeparator);
		for (int i = 0; i < divisionValues.length; i++) {
			if (i != 0) {
				strBuffer.append(XTCdeweyID.divisionSeparator);
			}
				strBuffer.append(divisionValues[i]);
		}
		return strBuffer.toString();
	}

	@Override
    public int compareTo(XTCdeweyID otherDeweyID) {
    	// Document order: first by document ID, then division by division. When one ID is a prefix
    	// of the other, the shorter one (the ancestor) sorts first.
    	if (docID < otherDeweyID.docID) {
			return -1;
		} else if (docID > otherDeweyID.docID) {
			return 1;
		}
    	int[] sourceDivisionValues 	= divisionValues;
    	int 	source_length 		= sourceDivisionValues.length;
		int[] targetDivisionValues 	= otherDeweyID.divisionValues;
		int 	target_length 		= targetDivisionValues.length;
		
    	if (sourceDivisionValues.length <= targetDivisionValues.length) {
    		for (int i = 0; i < source_length; i++) {
    			int source 	= sourceDivisionValues[i];
    			int target	= targetDivisionValues[i];
    			if ( source < target) { return -1;
    			} else if ( source	> target) { return 1; }
    		}
    		if (divisionValues.length == otherDeweyID.divisionValues.length) {
    			return 0;
    		} else {
    			return -1;
    		}
    		
    	} else {
    		for (int i = 0; i < target_length; i++) {
    			int source 	= sourceDivisionValues[i];
    			int target	=	targetDivisionValues[i];
    			if ( source < target) { return -1;
    			} else if ( source	> target) { return 1; }
    		}
    	}
    	return 1;
    }

	/**
	 * compares both DeweyIDs only up to the given level
	 * 
	 * @param level
	 * @param deweyID
	 * @return -1, 0, 1
	 */
    public int compareTo(int level, XTCdeweyID deweyID) {
    	if (docID < deweyID.docID) {
			return -1;
		} else if (docID > deweyID.docID) {
			return 1;
		}
    	int 	realDivLevel 		= -1;
    	int[] 	sourceDeweyID 		= divisionValues;
    	int 	source_length 		= sourceDeweyID.length;
		int[] 	targetDeweyID 		= deweyID.divisionValues;
		int 	target_length 		= targetDeweyID.length;
		
		if (source_length <= target_length) {
			// Stops once the division that reaches the requested level has been compared, so
			// deeper divisions do not matter.
			for (int i = 0; i < source_length && realDivLevel < level; i++) {
				if (sourceDeweyID[i] % 2 == 1) { realDivLevel++; }
				if (sourceDeweyID[i] < targetDeweyID[i]) {
					return -1;
				} else if (sourceDeweyID[i] > targetDeweyID[i]) {
					return 1;
				}
			}
			// Equal up to the requested level counts as 0 even when the lengths differ.
			if (realDivLevel == level) return 0;
			else if (source_length == target_length) return 0;
			return -1;
		} else {
			for (int i = 0; i < target_length && realDivLevel < level; i++) {
				if (sourceDeweyID[i] % 2 == 1) { realDivLevel++; }
				if (sourceDeweyID[i] < targetDeweyID[i]) {
					return -1;
				} else if (sourceDeweyID[i] > targetDeweyID[i]) {
					return 1;
				}
			}
			if (realDivLevel == level) return 0;
			return 1;
		}
    }

	@Override
	public boolean equals(Object anotherDeweyID) {
		if(anotherDeweyID instanceof XTCdeweyID) {
			// Equality follows compareTo, so pcr and the storedElementless flag are ignored.
			if (compareTo((XTCdeweyID) anotherDeweyID) == 0)
				return true;
			else return false;
		}
		return false;
	}
    
	/**
	 * Compares encoded IDs byte by byte as unsigned values, then by length. The result is a
	 * difference rather than just -1, 0 or 1.
	 */
	public static int compare (byte[] array1, byte[] array2) {
		int array2Len 		= array2.length;
		int array1Len		= array1.length;
		int minimumLength 	= (array1Len <= array2Len)?array1Len:array2Len;
		
		int index = -1;
		while ((++index) < minimumLength) {
			int el_s = array2[index]&0xFF;
			int el_t = array1[index]&0xFF;
			if (el_s != el_t) {
				return (el_t - el_s);
			}
		}
		return array1Len - array2Len;
    }

	/**
	 * Returns 0 when array1 is a prefix of array2, or when the two are equal up to the length of
	 * array1. It returns 1 only when array1 is longer.
	 */
	public static int compareAsPrefix (byte[] array1, byte[] array2) {
		int array2Len 		= array2.length;
		int array1Len		= array1.length;
		int minimumLength 	= (array1Len <= array2Len)?array1Len:array2Len;
		
		int index = -1;
		while ((++index) < minimumLength) {
			int el_s = array2[index]&0xFF;
			int el_t = array1[index]&0xFF;
			if (el_s != el_t) {
				return (el_t - el_s);
			}
		}
		return (array1Len <= array2Len)?0:1;
    }
	
	
	/**
	 * check if an XTCdeweyID id is the self node of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isSelfOf(XTCdeweyID deweyID) {
		return (compareTo(deweyID) == 0)?true:false;
	}
	
	/**
	 * check if an XTCdeweyID id is the attribute node of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isAttributeOf(XTCdeweyID deweyID) {
		// An attribute sits under an attribute root (last division 1), which in turn sits under
		// its owner element.
		XTCdeweyID parentDeweyID = getParentDeweyID();
		if (parentDeweyID == null)
			return false;
		if (! parentDeweyID.isAttributeRootOrString())
			return false;
		XTCdeweyID parentDeweyID1 = parentDeweyID.getParentDeweyID();
		if (parentDeweyID1 == null)
			return false;
		if (	!parentDeweyID1.isSelfOf(deweyID) ) {
			return false;
		}
		return true;
	}
	
	/**
	 * check if an XTCdeweyID id is an ancestor of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isAncestorOf(XTCdeweyID deweyID) {
		int 	source_length 	= divisionValues.length;
		int 	target_length 	= deweyID.divisionValues.length;
		if (source_length >= target_length) {
			return false;
		}
		if (docID != deweyID.docID) {
			return false;
		}
		int[] sourceDeweyID			= divisionValues;
		int[] targetDeweyID			= deweyID.divisionValues;
		// Ancestor means a strictly shorter prefix of the same division path within the same
		// document.
		for (int i=0; i < sourceDeweyID.length; i++) {
			if (!(sourceDeweyID[i] == targetDeweyID[i])) {
				return false;
			}
		}
		return true;	// value must be true at this position
	}
	
	/**
	 * check if an XTCdeweyID id is an ancestor of or self of an XTCdeweyID
	 * 
	 * @param deweyID
	 * @return true or false
	 */
	public boolean isAncestorOrSelfOf(XTCdeweyID deweyID) {
		if (isSelfOf(deweyID) == true) { return true; }
		
		int source_length 	= divisionValues.length;
		int target_length 	= deweyID.divisionValues.length;
		if (source_length >= target_length) {
			return false;
		}
		if (docID != deweyID.docID) {
			return false;
		}
	
		for (int i=0; i < divisionValues.length; i++) {
			if (!(divisionValues[i] == deweyID.divisionValues[i])) {
				return false;
			}
		}
		return true;	// value must be true at this position
	}
	
	/**
	 * check if an XTCdeweyID id is an parent of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isParentOf(XTCdeweyID deweyID) {
		// Being a parent also requires exactly one level of difference. Even divisions between the
		// two IDs do not count as levels.
		return isAncestorOf(deweyID) && (level == (deweyID.level - 1));
	}

	/**
	 * check if an XTCdeweyID id is an preceding-sibling of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isPrecedingSiblingOf(XTCdeweyID deweyID) {
		if ((this.getParentDeweyID() != null) && (deweyID.getParentDeweyID() != null) ) {
			if (this.compareTo(deweyID) < 0) {
				if (this.getParentDeweyID().isSelfOf(deweyID.getParentDeweyID()) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * check if an XTCdeweyID id is an preceding-node of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isPrecedingOf(XTCdeweyID deweyID) {
		if (docID != deweyID.docID) {
			return false;
		}
		// Preceding means earlier in document order and not an ancestor.
		if ((this.compareTo(deweyID) < 0) && (this.isAncestorOf(deweyID) == false)) {
			return true;
		}
		return false;
	}
	
	/**
	 * check if an XTCdeweyID id is an sibling of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isSiblingOf(XTCdeweyID deweyID) {
		// not for root sibling
		if ((level == 0) || (deweyID.level == 0)) { return false; }
		// comparing of parentDeweyID (the self node only appears once)
		return ((this.getParentDeweyID().isSelfOf(deweyID.getParentDeweyID())) 
				&& (this.compareTo(deweyID) != 0 && !this.isAttributeRoot() && !deweyID.isAttributeRoot()) ) ?  true : false;
	}

	/**
	 * check if an XTCdeweyID id is an following-sibling of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isFollowingSiblingOf(XTCdeweyID deweyID) {
		if ((this.getParentDeweyID() != null) && (deweyID.getParentDeweyID() != null) ) {
			if (this.compareTo(deweyID) > 0) {
				if (this.getParentDeweyID().isSelfOf(deweyID.getParentDeweyID()) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * check if an XTCdeweyID id is an following-node of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isFollowingOf(XTCdeweyID deweyID) {
		if (docID != deweyID.docID) {
			return false;
		}
		return (this.compareTo(deweyID) > 0) && (this.isAncestorOf(deweyID) == false) 
				 	&& (deweyID.isAncestorOf(this) == false) ? true : false;
	}

	/**
	 * check if an XTCdeweyID id is a child of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isChildOf(XTCdeweyID deweyID) {
		return deweyID.isParentOf(this);
	}
	
	/**
	 * check if an XTCdeweyID id is an descendant of an XTCdeweyID
	 * 
	 * @param a XTCdeweyID
	 * @return true or false
	 */
	public boolean isDescendantOf(XTCdeweyID deweyID) {
		return deweyID.isAncestorOf(this);
	}
	
	/**
	 * check if an XTCdeweyID id is an descendant of or self of an XTCdeweyID
	 * 
	 * @param deweyID
	 * @return true or false
	 */
	public boolean isDescendantOrSelfOf(XTCdeweyID deweyID) {
		return deweyID.isAncestorOf(this) || deweyID.isSelfOf(this);
	}

	/**
	 * check if an XTCdeweyID id is an attribute of the self node 
	 * 
	 * @return true or false
	 */
	public boolean isAttribute() {
		// An attribute's second-to-last division is the attribute root value 1, as built by
		// getNewAttributeID.
		return (level > 0) && (divisionValues.length > 2) && (divisionValues[divisionValues.length-2] == attributeRootDivisionValue);
	}
	
	/**
	 * check if an XTCdeweyID id is an attributeRoot of the self node 
	 * 
	 * @return true or false
	 */
	public boolean isAttributeRoot() {
		return (level > 0) && (divisionValues.length > 1)?(divisionValues[divisionValues.length-1] == attributeRootDivisionValue)?true:false: false;
	}

	public boolean isString() {	// check if the OID describes a string node
		return (level > 0) && (divisionValues.length > 2)?(divisionValues[divisionValues.length-1] == stringNodeDivisionValue)?true:false:false;
	}
	
	public boolean isAttributeRootOrString() {
		// The attribute root and the string node share division value 1, so this test cannot tell
		// them apart.
		return (level > 0) && ((divisionValues[divisionValues.length-1] == attributeRootDivisionValue) || (divisionValues[divisionValues.length-1] == stringNodeDivisionValue));
	}

	/**
	 * get the ancestor XTCdeweyID of a certain level from a XTCdeweyID
	 * 
	 * @param level to get the ancestor
	 * @return null or the ancestor OID
	 */
	public XTCdeweyID getAncestorDeweyID(int targetLevel)
	{
		if (level == targetLevel) {
			return new XTCdeweyID(docID, divisionValues, divisionValues.length, this.pcr);
		} else if ((level != 0) && (level >= targetLevel)) {
			int resultLength = 0;
			for (int i=0; i <= targetLevel; i++) {
				while (divisionValues[resultLength] % 2 == 0) {
					resultLength++;
				}
				resultLength++;
			}
		
			XTCdeweyID resultDeweyID = new XTCdeweyID(docID, divisionValues, resultLength, this.pcr);
			resultDeweyID.setStoredElementless(storedElementless());
			return resultDeweyID;
		}
		return null;
	}
	
	/**
	 * 
	 * @return all ancestors ordered from the root downwards, or null for the root
	 */
	public XTCdeweyID[] getAncestors() {
		if (level == 0) {
			return null;
		}
		XTCdeweyID sourceDeweyID	= this;
		XTCdeweyID resultDeweyID[]	= new XTCdeweyID[level];
		// Fills the array from the back, so index 0 ends up as the root.
		for (int i=level; i > 0; i--) {
			resultDeweyID[i-1] 	= sourceDeweyID.getParentDeweyID();
			sourceDeweyID 		= sourceDeweyID.getParentDeweyID();
		}
		return resultDeweyID;
	}

    public XTCdeweyID[] getAncestors(XTCdeweyID parentDeweyID) {
    	if(!(parentDeweyID.isAncestorOf(this)) )  
    		return null;
    	XTCdeweyID sourceDeweyID 	= this;
    	// Only the IDs strictly between parentDeweyID and this one are returned. Neither end is
    	// included.
    	XTCdeweyID resultDeweyID[] 	= new XTCdeweyID[this.level - parentDeweyID.getLevel() -1];
    	for (int i=resultDeweyID.length; i > 0; i--) {
			resultDeweyID[i-1] 	= sourceDeweyID.getParentDeweyID();
			sourceDeweyID 		= sourceDeweyID.getParentDeweyID();
		}
		return resultDeweyID;
    }

	/**
	 * checks whether a given XTCdeweyID id is the Least Common Ancestor (LCA) of an XTCdeweyID
	 * 
	 * @param XTCdeweyID id
	 * @return true or false
	 */
    public boolean isLCA(XTCdeweyID lcaDeweyID) {
		// Compares string forms, so docID and divisions must match but pcr is ignored.
		if ((this.getLCA(lcaDeweyID)).toString().equals(lcaDeweyID.toString())) {
			return true;
		}
		return false;
	}

	/**
	 * determine the least common ancestor (LCA) of an XTCdeweyID to an XTCdeweyID
	 * 
	 * @param XTCdeweyID
	 * @return XTCdeweyID id
	 */
	public XTCdeweyID getLCA(XTCdeweyID deweyID) {
		int i 					= 0;
		int length				= this.getNumberOfDivisions();
		int[] sourceDeweyID 	= this.divisionValues;
		int[] targetDeweyID 	= deweyID.divisionValues;
		
		if (targetDeweyID.length < length) { length = targetDeweyID.length; }
		while((i < length) && (targetDeweyID[i] == sourceDeweyID[i])) {
			i++;
		}
		// The common prefix is cut back to the last odd division, so an even division in the
		// middle never ends an ID. For 1.4.3 and 1.4.5 the common prefix 1.4 becomes 1.
		while (sourceDeweyID[i-1] %2 == 0) { i--; } // strip trailing even divisions
		return new XTCdeweyID (docID, sourceDeweyID, i);
	}

	/**
	 * determine the least common ancestor (LCA) level of an XTCdeweyID to an XTCdeweyID
	 * 
	 * @param deweyID
	 * @return level
	 */
	public int calcLCADeweyIDLevel(XTCdeweyID deweyID) {
		int level				= -1;
		int i 					= 0;
		int length				= Math.min(divisionValues.length, deweyID.divisionValues.length);
		
		while((i < length) && (deweyID.divisionValues[i] == divisionValues[i])) {
			if (divisionValues[i] % 2 == 0) { i++; continue; }
			i++; level++;
		}
		return level;
	}

	/**
	 * Traeger Dewey ID erzeugen
	 * 
	 * @return die Dewey-ID des Traegers bzw. null (root)
	 */
	public XTCdeweyID getParentDeweyID() {
		if (this.level == 0) return null; // this is the root node
		
		// determine divisionValue length of parent 
		int resultLength = this.divisionValues.length-2;
		while ((resultLength >= 0) && (this.divisionValues[resultLength] %2 == 0)) { resultLength--; }

		XTCdeweyID resultDeweyID 		= new XTCdeweyID(docID, divisionValues, resultLength + 1, this.pcr);
		resultDeweyID.setStoredElementless(this.storedElementless);
		return resultDeweyID;
	}

	
	public int hashCode(int modul) {
		// Division 0 is skipped because it is always the root division. Products can overflow int,
		// and the sign is fixed up at the end.
		int hashCode = docID % modul; 
		
		for (int i=1; i < divisionValues.length; i++) {
			hashCode = (hashCode * (divisionValues[i]*divisionValues[i]*level) ) % modul;
		}
		for (int i = 1; i < divisionValues.length; i++){
			hashCode += (divisionValues[i] * i);
		}
		hashCode = hashCode % modul;
		if (hashCode < 0) hashCode *= -1; // negative values are not allowed as hashCode
		
		return hashCode;
	}
	
	@Override
	public int hashCode() {
		return hashCode(5000000);
	}

	/**
	 * create a new DeweyID between two siblings; either of them may be null
	 * 
	 * @param sibling the smaller sibling or null
	 * @param deweyID the greater sibling or null
	 * @return the new DeweyID
	 */
	public static XTCdeweyID newBetween(XTCdeweyID sibling, XTCdeweyID deweyID) throws XTCexception {
		// Builds an ID just before deweyID, its first sibling. Example: for 1.5, the value 5
		// halves to 2, which is even, so the result is 1.3.
		if ((sibling == null) && (deweyID != null)) {
			int relevantPos 	= deweyID.divisionValues.length-2;
			while ((relevantPos >= 0) && (deweyID.divisionValues[relevantPos] %2 == 0)) { relevantPos--; }
			relevantPos++;
			
			// skip divisions with value 2
			while (deweyID.divisionValues[relevantPos] == 2) { relevantPos++; }
			
			int resultLength	= 0;
			int[] resultDeweyID	= null;
			
			// s0) overflow while splitting value (only for odd values, because even value are already handled, 3 is possible!!)
			if ((deweyID.divisionValues[relevantPos] % 2 == 1) && (deweyID.divisionValues[relevantPos] > 3)) {
                resultLength = deweyID.getNumberOfDivisions();
                resultDeweyID = new int[resultLength];
                for(int divIdx = 0; divIdx < resultLength - 1; ++divIdx)
                        resultDeweyID[divIdx] = deweyID.getDivisionValue(divIdx);
                resultDeweyID[resultLength - 1] = deweyID.getDivisionValue(resultLength - 1) / 2;
                if(resultDeweyID[resultLength - 1] % 2 == 0) {
                	resultDeweyID[resultLength - 1]++;
                }
			// s0b) if value is 3, then take the next smaller even value (=2) and the distance (= distanceToSibling+1)
			} else if (deweyID.divisionValues[relevantPos] == 3) {
                resultLength = deweyID.getNumberOfDivisions() + 1;
                resultDeweyID = new int[resultLength];
                for(int divIdx = 0; divIdx < resultLength - 1; ++divIdx)
                        resultDeweyID[divIdx] = deweyID.getDivisionValue(divIdx);
                resultDeweyID[relevantPos] = 2;
                resultDeweyID[relevantPos + 1] = distanceToSibling + 1;
			// s1) take bigger value by divide the value in two parts and get the next odd value or take the next smaller even value
			} else {
                resultLength = relevantPos + 1;
                resultDeweyID = new int[resultLength];
                for(int divIdx = 0; divIdx < resultLength - 1; ++divIdx)
                        resultDeweyID[divIdx] = deweyID.getDivisionValue(divIdx);
			    resultDeweyID[relevantPos] = deweyID.getDivisionValue(relevantPos)/2;
				if (resultDeweyID[relevantPos] % 2 == 0) { resultDeweyID[relevantPos]++; }
			}
			
			XTCdeweyID result	= new XTCdeweyID(deweyID.docID, resultDeweyID, resultLength);
			result.setStoredElementless(deweyID.storedElementless());
			return result;

		} else if ((sibling != null) && (deweyID == null)) {
			// Appending after the last sibling only adds the gap to the last division, so with a
			// distance of 2, 1.5 becomes 1.7.
			XTCdeweyID result = new XTCdeweyID(sibling);
			result.divisionValues[result.divisionValues.length-1] = result.divisionValues[result.divisionValues.length-1] + distanceToSibling;
			return result;

		} else {
			// ==> there are two siblings and one have to find a sibling between them
			if (sibling.compareTo(deweyID) != -1) {
				throw new XTCexception("XTCdeweyID [newBetween]: deweyID1 is greater or equal to deweyID2");
			}
			
			if (sibling.getParentDeweyID().compareTo(deweyID.getParentDeweyID()) != 0) {
                throw new XTCexception("XTCdeweyID [newBetween]: deweyID1 and deweyID2 are no siblings");
			}

			XTCdeweyID result = null;
			// determine the relevant position
			int relevantPos = 0;
			// Finds the first division where the two siblings differ. Siblings never share the
			// full path, so the loop stops.
			while (deweyID.getDivisionValue(relevantPos) == sibling.getDivisionValue(relevantPos)) { relevantPos++;	}
			// relevant division has the relevant position
			
			int resultLength	= 0;
			int[] resultDeweyID	= null;
			// a)
			if (deweyID.getDivisionValue(relevantPos) - sibling.getDivisionValue(relevantPos) > 2) {
				// divide the distance by 2
				resultLength = relevantPos + 1;
                resultDeweyID = new int[resultLength];
                for(int divIdx = 0; divIdx < resultLength - 1; ++divIdx)
                        resultDeweyID[divIdx] = sibling.getDivisionValue(divIdx);
			    // With a gap larger than 2, the result takes the midpoint rounded down to odd: 1.3
			    // and 1.9 give 1.5. Where that is the lower sibling, it is rounded up: 1.3 and 1.6.3
			    // give 1.5.
			    resultDeweyID[resultLength - 1] 	= sibling.getDivisionValue(resultLength - 1)
						+ (deweyID.getDivisionValue(resultLength - 1) - sibling.getDivisionValue(resultLength - 1)) / 2;
				if (resultDeweyID[resultLength - 1] % 2 == 0) {
					if (resultDeweyID[resultLength - 1] - 1 == sibling.getDivisionValue(resultLength - 1)) {
						resultDeweyID[resultLength - 1]++;
					} else {
						resultDeweyID[resultLength - 1]--;
					}
				}
			} else {
				// b)
				if (deweyID.getDivisionValue(relevantPos) - sibling.getDivisionValue(relevantPos) == 2) {
					// If the upper value is even, the odd value in between is free: 1.3 and 1.5
					// have no odd value between them, but 1.4.x and 1.6 leave room for 1.5.
					if (deweyID.getDivisionValue(relevantPos) % 2 == 0) { // there is an even value
						resultLength = relevantPos + 1;
		                resultDeweyID = new int[resultLength];
		                for(int divIdx = 0; divIdx < resultLength - 1; ++divIdx)
		                        resultDeweyID[divIdx] = sibling.getDivisionValue(divIdx);
		                resultDeweyID[resultLength - 1] = sibling.getDivisionValue(resultLength - 1) + 1;
					} else { // there is an odd value at the place
						resultLength = relevantPos + 2;
		                resultDeweyID = new int[resultLength];
		                for(int divIdx = 0; divIdx < resultLength - 1; ++divIdx)
		                        resultDeweyID[divIdx] = sibling.getDivisionValue(divIdx);
		                // Both values are odd and 2 apart, for example 1.3 and 1.5. The result is
		                // the even value in between plus a new odd division: 1.4.3.
		                resultDeweyID[resultLength - 2] = sibling.getDivisionValue(resultLength - 2) + 1;
		                resultDeweyID[resultLength - 1] = distanceToSibling + 1;
					}
				} else {
					// Adjacent values with the lower one odd: the upper one is even and continues
					// deeper, so the result is placed below the start of deweyID's deeper branch.
					if (sibling.getDivisionValue(relevantPos) % 2 == 1) {
						relevantPos++;
						
						while (deweyID.getDivisionValue(relevantPos) == 2) { relevantPos++; }
						if (deweyID.getDivisionValue(relevantPos) == 3) {
							resultLength = relevantPos + 2;
			                resultDeweyID = new int[resultLength];
			                for(int divIdx = 0; divIdx < resultLength - 2; ++divIdx)
			                        resultDeweyID[divIdx] = deweyID.getDivisionValue(divIdx);
			                resultDeweyID[resultLength - 2] = 2;
			                resultDeweyID[resultLength - 1] = distanceToSibling + 1;
						} else {
							resultLength = relevantPos + 1;
			                resultDeweyID = new int[resultLength];
			                for(int divIdx = 0; divIdx < resultLength; ++divIdx)
			                        resultDeweyID[divIdx] = deweyID.getDivisionValue(divIdx);
	
			                resultDeweyID[resultLength - 1] = resultDeweyID[resultLength - 1] / 2;
							if (resultDeweyID[resultLength - 1] % 2 == 0) {
								resultDeweyID[resultLength - 1]++;
							}
						}
					} else {
						// The lower value is even, so its deeper division is extended by the
						// sibling gap. It is kept odd when it starts out even.
						relevantPos++;
						resultLength = relevantPos + 1;
		                resultDeweyID = new int[resultLength];
		                for(int divIdx = 0; divIdx < resultLength; ++divIdx)
		                        resultDeweyID[divIdx] = sibling.getDivisionValue(divIdx);
						
						if (sibling.getDivisionValue(relevantPos) % 2 == 1) {
							resultDeweyID[resultLength - 1] = resultDeweyID[resultLength - 1] + distanceToSibling;
						} else {
							resultDeweyID[resultLength - 1] = resultDeweyID[resultLength - 1] + distanceToSibling - 1;
						}
					}
				}
			}
			
			result	= new XTCdeweyID(sibling.getDocID(), resultDeweyID, resultLength);
			result.setStoredElementless(sibling.storedElementless());
			return result;
		}
	}
	
	/**
	 * create a XTCdeweyID ID for a XML document
	 * 
	 * @param XML document ID
	 * @return the XTCdeweyID
	 */
	@Deprecated
	public static final XTCdeweyID newRootID(int docID) {
		return new XTCdeweyID(docID, new int[] { rootNodeDivisionValue }, 1);
	}
	
	/**
	 * create a XTCdeweyID ID for a XML document
	 * 
	 * @param locator of the XML document
	 * @return the XTCdeweyID
	 */
	public static final XTCdeweyID newRootID(final Locator locator) {
		final int id = locator.getRootPageID().value();
		return new XTCdeweyID(id, new int[] { rootNodeDivisionValue }, 1);
	}
	
	/**
	 * determine the child OID of an XTCdeweyID 
	 * 
	 * @return the child XTCdeweyID
	 */
	public final XTCdeweyID getNewChildID() {
		return new XTCdeweyID(this, distanceToSibling + 1);
	}

	/**
	 * determine the child OID of an XTCdeweyID 
	 * 
	 * @return the child XTCdeweyID
	 */
	public final XTCdeweyID getNewChildID(int divisionValue) {
		return new XTCdeweyID(this, divisionValue);
	}

	/**
	 * determine the attribute OID of an XTCdeweyID 
	 * 
	 * @return the attribute XTCdeweyID
	 */
	public final XTCdeweyID getNewAttributeID() {
		int[] newDivisionValues	= new int[divisionValues.length + 2];
		for (int i = 0; i < divisionValues.length; i++) {
			newDivisionValues[i] = divisionValues[i];
		}
		newDivisionValues[divisionValues.length] = attributeRootDivisionValue;
		// Attributes are placed under an attribute root division 1, starting at the usual
		// first-child value.
		newDivisionValues[divisionValues.length + 1] = distanceToSibling + 1;

		XTCdeweyID attributeDeweyID = new XTCdeweyID (docID, newDivisionValues, newDivisionValues.length);
		if (storedElementless()) {
			attributeDeweyID.setStoredElementless(true);
		}
		return attributeDeweyID;
	}
	
	/**
	 * determine the attribute root of an XTCdeweyID 
	 * 
	 * @return the attribute root XTCdeweyID
	 */
	public final XTCdeweyID getAttributeRootID() {
		// Attribute root and string node both use child value 1, so they produce identical IDs.
		return this.getNewChildID(attributeRootDivisionValue);
	}
	
	/**
	 * determine the string node of an XTCdeweyID
	 * 
	 * @return the string node XTCdeweyID
	 */
	public final XTCdeweyID getStringNodeID() {
		return this.getNewChildID(stringNodeDivisionValue);
	}
	
	public static String getDivisionLengths() {
		StringBuffer list = new StringBuffer();
		for (int i=0; i < divisionLengthArray.length; i++) {
			list.append(divisionLengthArray[i] + " ");
		}
		return new String(list);
	}

	public static String getPrefixes() {
		StringBuffer list = new StringBuffer();
		for (int i=0; i < bitStringAsBoolean.length; i++) {
			for (int j=0; j < bitStringAsBoolean[i].length; j++) {
				list.append(bitStringAsBoolean[i][j] + " ");
			}
			list.append(";");
		}
		return new String(list);
	}
	
	/**
	 * 
	 * @return the string form followed by the encoded bytes
	 */
	public StringBuffer list() {
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer.append("" + toString() + "\t");
		byte[] byteArray = toBytes();
		for (int i = 0; i < byteArray.length; i++) {
			resultBuffer.append(byteArray[i] + "\t");
		}
		resultBuffer.append("");
		
		int mask = 0;
		for (int i = 0; i < (byteArray.length * 8); i++) {
			
			switch (i % 8) {
				case 0:	mask = 128; break;
				case 1:	mask = 64; break;
				case 2:	mask = 32; break;
				case 3:	mask = 16; break;
				case 4:	mask = 8; break;
				case 5:	mask = 4; break;
				case 6:	mask = 2; break;
				case 7:	mask = 1; break;
			}
			if ((byteArray[(i/8)] & mask) == mask) { }
		}
		return resultBuffer;
	}
	
	// ------------------------- Interface methods from PalItem ----------------------------
	/**
	 * compare itself with another XML item. 
	 * 
	 *	@param item input XML item
	 *	@return -1, 0, 1
	 *	@throws XTCexception
	 */
	@Override
	public int compareTo(PalItem item) throws XTCexception {
		// Generic item comparison always throws, so callers must use compareTo(XTCdeweyID) for
		// IDs.
		throw new XTCexception("XTCdeweyID [compareTo] not implemented yet");
	}

	/**
	 * compare itself with another PalTuple
	 * 
	 * @param tuple input PalTuple
	 * @return true or false
	 * @throws XTCexception
	 */
	@Override
	public boolean equals(PalTuple tuple) throws XTCexception {
		throw new XTCexception("XTCdeweyID [equals] not implemented yet");
	}

	/**
	 * compare itself with another XTCdeweyID 
	 * 
	 * @param dewey input XTCdeweyID
	 * @return true or false
	 * @throws XTCexception 
	 */
	public boolean equals(XTCdeweyID dewey) throws XTCexception {
		return (compareTo(dewey) == 0) ? true : false;
	}

	/**
	 * get the boolean value of itself
	 */
	@Override
	public boolean booleanValue() {
		return true;
	}

	// ------------------------- Interface methods from PalItem ----------------------------
}
