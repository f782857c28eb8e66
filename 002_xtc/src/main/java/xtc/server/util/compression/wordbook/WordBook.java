/*
 * Compresses text by replacing frequently seen space-separated tokens with 19-bit dictionary codes
 * and writing all other tokens as length-prefixed raw bytes, packed bit by bit through the nested
 * MyBitSet. learnText accumulates occurrence counts in words, and computeCompression turns
 * qualifying words into entries of code (word to number) and reverseCode (number to word). After
 * that, encode and decode map between strings and packed streams. Each encoded token begins with
 * one flag bit, 0 for a dictionary code and 1 for a raw token, and every stream ends with a fill
 * marker recording its exact bit length. The table can be read out through resetIterator, getKey,
 * getValue and next, and rebuilt with addEntry.
 */
package xtc.server.util.compression.wordbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import xtc.driver.PutInfoObject;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;
import xtc.server.util.compression.TextCompressor;

public class WordBook implements TextCompressor {

	public static final int MAX_BOOK_SIZE = 10000000;
	/**
	 * A dictionary token costs one flag bit plus these 19 bits, 20 in all; decode keeps only the
	 * low 3 bits of the third code byte to match.
	 */
	public static final int BIT_LENGTH = 19; // determines how much words our
	// algorithm can support: 2^19=524288
	public static final int MAX_ENTRIES = (int) Math.pow(2.0D, BIT_LENGTH);
	/**
	 * computeCompression codes only words counted at least this often, and printStatistics derives
	 * its buckets from it.
	 */
	public static final int MIN_OCCURENCE = 2;
	/**
	 * Tokens shorter than this, including every single-space delimiter token, are not counted by
	 * learnText, so computeCompression does not code them.
	 */
	public static final int MIN_WORD_LENGTH = 2;
	private static final byte[] BYTE_FILLBITS = { 0, 32, 64, 96, -128, -128 + 32, -128 + 64, -128 + 32 + 64, 0 };
	/**
	 * Output buffer reused by decode and cleared at the start of each call.
	 */
	private StringBuilder src = new StringBuilder(500);
	/**
	 * Index into reverseCode read by getKey and getValue; only next and resetIterator move it.
	 */
	private int iteratorPos = 0;
	private PageID pageID;
	private boolean debug = false;
	// Word and occurrence counter
	HashMap<String, Integer> words = new HashMap<String, Integer>();
	/**
	 * List position is the code, so reverseCode and code must stay inverse of each other.
	 */
	ArrayList<String> reverseCode = new ArrayList<String>();
	HashMap<String, Integer> code = new HashMap<String, Integer>();

	/**
	 * ArrayList.add(index, ...) shifts later entries, so entries must arrive in ascending index
	 * order starting at 0 for list positions to equal codes; an index above the current size is
	 * rejected by ArrayList.
	 */
	public void addEntry(final int index, final String word) {
		reverseCode.add(index, word);
		code.put(word, index);
	}

	@Override
	public int codeTableSize() {
		return reverseCode.size();
	}

	/**
	 * Prints how many distinct words have each occurrence count. Words seen more than
	 * MIN_OCCURENCE+2 (4) times add their length to potentialSize and length*(count-1) to
	 * reducedChars, e.g. a 5-char word seen 6 times adds 5 and 25.
	 */
	public void printStatistics() {
		long potentialSize = 0;
		long reducedChars = 0;
		HashMap<Integer, Integer> occ = new HashMap<Integer, Integer>();
		for (String word : words.keySet()) {
			if (occ.containsKey(words.get(word))) {
				occ.put(words.get(word), occ.get(words.get(word)) + 1);
			} else {
				occ.put(words.get(word), 1);
			}
			if (words.get(word) > MIN_OCCURENCE + 2) {
				potentialSize += word.length();
				reducedChars += word.length() * (words.get(word) - 1);
			}
		}
		int countOver1 = 0, countOver2 = 0, countOver3 = 0, countOver4 = 0, sum = 0;
		// With MIN_OCCURENCE at 2, count 2 goes to countOver1, 3 to countOver2, 4 to countOver3
		// and 5 or more to countOver4; count 1 only adds to sum.
		for (Integer count : occ.keySet()) {
			sum += occ.get(count);
			if (count > MIN_OCCURENCE + 2) {
				countOver4 += occ.get(count);
			} else if (count > MIN_OCCURENCE + 1) {
				countOver3 += occ.get(count);
			} else if (count > MIN_OCCURENCE) {
				countOver2 += occ.get(count);
			} else if (count > MIN_OCCURENCE - 1) {
				countOver1 += occ.get(count);
			}
			System.out.println(count + " occurences of a single word happened " + occ.get(count) + " times.");
		}
		System.out.println("sum =" + sum);
		System.out.println(">1  =" + countOver1);
		System.out.println(">2  =" + countOver2);
		System.out.println(">3  =" + countOver3);
		System.out.println(">4  =" + countOver4);
		System.out.println(">" + (MIN_OCCURENCE + 2) + " occurences potential=> " + potentialSize + " wordbook size, reduced chars="
				+ reducedChars);
	}

	/**
	 * Walks the stream from bit 0 to the length recovered from the fill marker, reading one token
	 * per pass and appending either the dictionary word or the raw bytes to src in stream order.
	 */
	@Override
	public String decode(final byte[] data) {
		if ((data == null) || (data.length == 0)) {
			return "";
		}
		int wordBookNo;
		int bitPos = 0;
		MyBitSet bits = new MyBitSet(data);
		// realLength excludes the fill marker and padding bits, so the loop stops before them.
		int realLength = bits.realLength();
		src.setLength(0);
		while (bitPos < realLength) {
			if (bits.get(bitPos) == true) {
				if (debug) {
					System.out.println("D*** start non-wordbook word bitPos=" + bitPos);
				}
				// The header byte starts at the flag bit, so shifting right by one drops the flag
				// and leaves the 7-bit byte count, e.g. header 0x0B gives 5.
				byte byt = bits.getByte(bitPos);
				int lnB = byt >> 1 & 0x7f;
				if (debug) {
					System.out.println("length=" + byt + " lnB=" + lnB);
				}
				bitPos += 8;
				// Raw bytes need not be byte-aligned; getBytes reads each 8-bit group from the
				// current bit offset.
				byte[] bytes = bits.getBytes(bitPos, lnB);
				src.append(XTCcalc.getString(bytes));
				bitPos += 8 * lnB;
				if (debug) {
					System.out.println("D*** end non-wordbook word |" + XTCcalc.getString(bytes) + "|" + " bitPos=" + bitPos);
				}
			} else {
				// we look if we have enough bits (19) left to be a valid wordbook
				if (bitPos + BIT_LENGTH < realLength) {
					// The check means bitPos + 20 <= realLength, enough for the flag and 19 code
					// bits; ++bitPos then steps over the 0 flag.
					++bitPos;
					if (debug) {
						System.out.println("D### start wordbook entry bitPos=" + bitPos);
					}
					// Three bytes (24 bits) are read, but only 19 belong to this code, so the
					// third byte keeps its low 3 bits and the rest, which belong to the next
					// token, are masked off.
					byte[] bytes = bits.getBytes(bitPos, 3);
					bytes[2] = (byte) (bytes[2] & 0x7);
					wordBookNo = XTCcalc.getInt(bytes[2], bytes[1], bytes[0]);
					if (debug) {
						System.out.println("   using wordBookNo=" + wordBookNo + " from bytes=" + bytes[0] + "|" + bytes[1] + "|" + bytes[2]);
					}
					src.append(reverseCode.get(wordBookNo));
					if (debug) {
						System.out.println("D### end wordbook entry |" + reverseCode.get(wordBookNo) + "|");
					}
					// Advances past the 19 code bits only, so the next token starts right after
					// the 3 bits used in the third byte.
					bitPos += BIT_LENGTH;
				}
			}
		}
		return src.toString();
	}

	/**
	 * Splits on spaces, keeping each space as its own token, and writes each token as a 20-bit
	 * dictionary entry if code holds it or as raw bytes otherwise.
	 */
	@Override
	public byte[] encode(final String text) {
		if (text.length() == 0) {
			return new byte[0];
		}
		int bitPos = 0;
		int wordBookTkNo;
		int textLength = text.length();
		// Starts at 1.5 bytes per char plus one; addByte grows the array when a write reaches its
		// end.
		MyBitSet bits = new MyBitSet(1 + textLength + textLength / 2);
		// With returnDelims true each space is a token; since learnText skips 1-char tokens, a
		// space is written raw in 16 bits unless addEntry gave it a code.
		StringTokenizer tStrTk = new StringTokenizer(text, " ", true);
		while (tStrTk.hasMoreTokens()) {
			String token = tStrTk.nextToken();
			// Membership is checked in code, so words that computeCompression left without a code
			// are written in raw format.
			if (code.containsKey(token)) {
				if (debug) {
					System.out.println("*** start wordbook word »" + token + "«");
				}
				// Leaves a 0 bit as the dictionary flag; the buffer starts zeroed, so nothing is
				// written for it.
				bitPos++;
				wordBookTkNo = code.get(token);
				bits.addByte(XTCcalc.getByte0(wordBookTkNo), bitPos);
				bitPos += 8;
				bits.addByte(XTCcalc.getByte1(wordBookTkNo), bitPos);
				bitPos += 8;
				// The third byte is written whole but bitPos moves only 3: a code below 2^19 has
				// zeros above bit 2 there, so the next token's bits are ORed over them unchanged.
				bits.addByte(XTCcalc.getByte2(wordBookTkNo), bitPos);
				bitPos += 3;
				if (debug) {
					System.out.println("*** end wordbook word »" + token + "«" + " tokenNo=" + wordBookTkNo);
				}
			} else {
				// no wordbook entry -> store it in raw format
				byte[] bytes = XTCcalc.getBytes(token);
				int tokenLength = bytes.length;

				// The length must fit in 7 bits. Longer tokens are written as consecutive raw
				// pieces, which decode joins again.
				if (tokenLength > 126) {
					// If each char encodes to one byte, a 300-byte token becomes pieces of 126,
					// 126 and 48 bytes, each with its own header.
					int start = 0;
					while (start < token.length()) {
						int end = rawPieceEnd(token, start);
						byte[] piece = XTCcalc.getBytes(token.substring(start, end));
						bits.addByte((byte) (1 | piece.length << 1), bitPos);
						bitPos += 8;
						for (int i = 0; i < piece.length; i++) {
							bits.addByte(piece[i], bitPos);
							bitPos += 8;
						}
						start = end;
					}
				} else {
					if (debug) {
						System.out.println("### start non-wordbook word »" + token + "«" + " tokenLength=" + tokenLength + " bitLength="
								+ bitPos);
					}
					byte[] dst = new byte[tokenLength + 1];
					// Low bit 1 is the raw flag and bits 1..7 hold the byte count, e.g. 5 bytes
					// give 0x0B.
					dst[0] = (byte) (1 | tokenLength << 1);
					System.arraycopy(bytes, 0, dst, 1, tokenLength);
					for (int i = 0; i < tokenLength + 1; i++) {
						bits.addByte(dst[i], bitPos);
						bitPos += 8;
					}
					if (debug) {
						System.out.println("### end non-wordbook word »" + token + "«" + " bitLength=" + bitPos);
					}
				}
			}
		}
		// toBytes appends the fill marker after bitPos so decode can recover the exact bit length.
		return bits.toBytes(bitPos);
	}

	/**
	 * Returns the end char index of the piece starting at start: it begins 126 chars ahead or at
	 * the token end and steps back until the piece encodes to at most 126 bytes and does not end
	 * on a high surrogate, keeping surrogate pairs together. At least one char is kept, so the
	 * caller's loop always advances.
	 */
	private static int rawPieceEnd(final String token, final int start) {
		int end = Math.min(token.length(), start + 126);
		while ((end - start > 1)
				&& ((XTCcalc.getBytes(token.substring(start, end)).length > 126) || Character.isHighSurrogate(token.charAt(end - 1)))) {
			end--;
		}
		return end;
	}

	/**
	 * No charset is involved: this returns null and setCharset ignores its argument.
	 */
	@Override
	public String getCharset() {
		return null;
	}

	@Override
	public PageID getCompressionID() {
		return pageID;
	}

	@Override
	public String getInfo() {
		return String.valueOf(PutInfoObject.COMPRESSION_TYPE.WORDBOOK);
	}

	/**
	 * The key is the entry's code itself, as bytes; getValue gives the matching word's bytes.
	 */
	@Override
	public byte[] getKey() {
		return XTCcalc.getBytes(iteratorPos);
	}

	@Override
	public byte[] getValue() {
		return XTCcalc.getBytes(reverseCode.get(iteratorPos));
	}

	/**
	 * Adds to the counts of every token of at least MIN_WORD_LENGTH chars; calls accumulate until
	 * computeCompression builds the table.
	 */
	@Override
	public void learnText(String source) {
		StringTokenizer tStrTk = new StringTokenizer(source, " ", true);
		while (tStrTk.hasMoreTokens()) {
			String token = tStrTk.nextToken();
			if ((token.length() >= MIN_WORD_LENGTH)) {
				if (words.containsKey(token)) {
					words.put(token, words.get(token) + 1);
				} else {
					words.put(token, 1);
				}
			}
		}
	}

	/**
	 * Moves only if another entry exists and returns false at the last one, so callers read the
	 * current entry before calling next; an empty table returns false at once.
	 */
	@Override
	public boolean next() {
		if (iteratorPos >= (reverseCode.size() - 1)) {
			return false;
		} else {
			iteratorPos++;
			return true;
		}
	}

	@Override
	public boolean resetIterator() {
		iteratorPos = 0;
		return true;
	}

	@Override
	public void setCharset(String croot) {
		// DO NOTHING
	}

	@Override
	public void setCompressionID(PageID pageID) {
		this.pageID = pageID;
	}

	/**
	 * Gives codes 0, 1, 2, ... in HashMap iteration order to words counted at least MIN_OCCURENCE
	 * times, stopping at MAX_ENTRIES codes or when the estimate of length+4 per word reaches
	 * MAX_BOOK_SIZE. Rare words are removed only after the loop, because removing during keySet
	 * iteration would throw ConcurrentModificationException.
	 */
	@Override
	public void computeCompression() {
		int i = 0;
		int counter = 0;
		ArrayList<String> wordsToRemove = new ArrayList<String>();
		for (String text : words.keySet()) {
			// Once the break fires, the rest of words is neither coded nor removed; encode writes
			// such words in raw format.
			if ((i >= MAX_ENTRIES) || (counter >= WordBook.MAX_BOOK_SIZE)) {
				break;
			}
			if (words.get(text) < MIN_OCCURENCE) {
				wordsToRemove.add(text);
				continue;
			}
			counter += text.length() + 4; // approximately
			if (debug) {
				System.out.println("no=" + i + " text=|" + text + "|");
			}
			code.put(text, i);
			reverseCode.add(i++, text);
		}
		for (String oCount : wordsToRemove) {
			words.remove(oCount);
		}
	}

	@SuppressWarnings("unused")
	private static class MyBitSet {
		private int length = 16;
		private int usedLength = 0;
		byte[] bits;
		private static final boolean debug = false;
		private static final byte[] byteCount = { 1, 2, 4, 8, 16, 32, 64, (byte) 0x80 };
		private static final byte[] BYTE_FILLBITS = { 0, 32, 64, 96, -128, -128 + 32, -128 + 64, -128 + 32 + 64, 0 };

		MyBitSet(final int lengthP) {
			length = lengthP;
			bits = new byte[length];
		}

		/**
		 * Writes 8 bits at bitPos. Unaligned, the low 8-s bits of value (s = bitPos%8) are ORed
		 * into the top of byte bitPos/8 and the rest into the next byte, e.g. bitPos 13 puts 3
		 * bits in byte 1 and 5 in byte 2; those bits must still be 0. Aligned, the byte is
		 * assigned outright.
		 */
		public void addByte(byte value, int bitPos) {
			int arrayPos = (bitPos + 8) / 8;
			// Grows so that byte arrayPos, where an unaligned write spills, exists.
			if (arrayPos + 1 > length) {
				extendArray(arrayPos + 2);
			}
			int bitShift = bitPos % 8;
			if (bitShift != 0) {
				bits[arrayPos - 1] |= (byte) (value << bitShift);
				int byt = value & 0xff;
				if (bitShift != 0) {
					bits[arrayPos] |= (byte) (byt >> (8 - bitShift));
				}
			} else {
				bits[arrayPos - 1] = value;
			}
		}

		/**
		 * Inverse of addByte: unaligned, it joins this byte with the next and shifts right by the
		 * offset; in the last byte only the bits present are returned.
		 */
		public byte getByte(int bitPos) {
			int result;
			int bitShift = bitPos % 8;
			if (bitShift == 0) {
				result = bits[bitPos / 8];
				return (byte) result;
			}
			if ((bits.length - 1) >= ((bitPos / 8) + 1)) {
				int resInt = (XTCcalc.getInt(bits[(bitPos / 8) + 1], bits[bitPos / 8]) >> bitShift);
				result = resInt & 0xff;
			} else {
				result = bits[bitPos / 8] >> bitShift & 0xff;
			}
			return XTCcalc.getByte0(result);
		}

		public byte[] getBytes(int bitPos, int lnth) {
			byte[] data = new byte[lnth];
			for (int i = 0; i < lnth; i++) {
				data[i] = getByte(bitPos);
				bitPos += 8;
			}
			return data;
		}

		/**
		 * Wraps data for reading; the array is used directly, not copied.
		 */
		MyBitSet(final byte[] data) {
			bits = data;
			length = data.length;
		}

		public void set(final int pos) {
			int arrayPos = (pos / 8);
			if (arrayPos + 1 > length) {
				extendArray(arrayPos + 2);
			}
			bits[arrayPos] |= byteCount[pos % 8];
			if (usedLength < pos + 1) {
				usedLength = pos + 1;
			}
		}

		/**
		 * returns if that bit is set
		 * 
		 * @param pos
		 * @return true - bit is set, false - unset
		 */
		public boolean get(final int pos) {
			return (bits[pos / 8] & (1L << (pos % 8))) != 0;
		}

		/**
		 * rest is the number of free bits (1..8) after bitPos, stored in the top 3 bits of the
		 * last byte. With 3 or more free bits the marker shares the last data byte; with 1 or 2 it
		 * goes in a fresh byte; when bitPos is aligned, rest is 8, arrayPos already names an
		 * unused byte, and the marker is 0. Example: bitPos 13 gives rest 3, 0x60 in byte 1, 16
		 * bits used.
		 */
		private void setLength(int bitPos) {
			int rest = 8 - bitPos % 8;
			int arrayPos = bitPos / 8;
			usedLength = bitPos + rest;
			if (rest < 3) {
				++arrayPos;
				usedLength += 8;
			}
			if (arrayPos + 1 > length) {
				extendArray(arrayPos + 1);
			}
			bits[arrayPos] |= BYTE_FILLBITS[rest];
		}

		/**
		 * Returns the internal array itself when its size equals usedLength/8, otherwise a
		 * truncated copy.
		 */
		public byte[] toBytes(final int bitPos) {
			setLength(bitPos);
			int ln = usedLength / 8;
			if (ln == bits.length) {
				return bits;
			} else {
				byte[] returnBP = new byte[ln];
				System.arraycopy(bits, 0, returnBP, 0, ln);
				return returnBP;
			}
		}

		/**
		 * byt is the new size in bytes; old contents are kept and new bytes start at 0.
		 */
		private void extendArray(int byt) {
			byte[] bitsNew = new byte[byt];
			System.arraycopy(bits, 0, bitsNew, 0, length);
			length = byt;
			bits = bitsNew;
		}

		/**
		 * Inverse of setLength: masks the last byte to its top 3 bits and maps them back to the
		 * free-bit count. Counts 3 to 7 share the last data byte, so usedLength is total bits
		 * minus fill; 0, 1 and 2 mean a separate marker byte, so 8 more come off, e.g. 3 bytes
		 * ending in 0x40 give 24 - 2 - 8 = 14.
		 */
		public int realLength() {
			byte lastByte = bits[length - 1];
			byte fill = (byte) (lastByte & ~(1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1));
			switch (fill) {
			case -128: // 10000000
				fill = 4;
				break;
			case -128 + 32: // 10100000
				fill = 5;
				break;
			case -128 + 64: // 11000000
				fill = 6;
				break;
			case -128 + 32 + 64: // 11100000
				fill = 7;
				break;
			case 32: // 00100000
				fill = 1;
				break;
			case 64: // 01000000
				fill = 2;
				break;
			case 32 + 64: // 01100000
				fill = 3;
				break;
			default:
				break;
			}
			if (fill > 2) {
				usedLength = (length * 8) - fill;
			} else {
				usedLength = (length * 8) - fill - 8;
			}
			return usedLength;
		}
	}
}
