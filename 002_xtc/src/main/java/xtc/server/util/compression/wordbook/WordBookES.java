/*
 * Counts words with learnText, turns those that reach MIN_OCCURENCE into codes in
 * computeCompression and then sets words to null, so all learning has to happen before the table
 * is built. encode cuts the text into tokens and passes each to encodeWord, which picks a
 * dictionary code or raw bytes and returns the new bit position. decode reads the tokens back and
 * uses the previous token to decide where a separator belongs. The table is exposed through the
 * same resetIterator, getKey, getValue and next methods as WordBook and can be rebuilt with
 * addEntry.
 */
package xtc.server.util.compression.wordbook;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.driver.PutInfoObject;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.ConcurrentIntValueHashMap;
import xtc.server.util.XTCcalc;
import xtc.server.util.compression.TextCompressor;

/**
 * Same bit format as WordBook, but tokens are words split on single spaces, and a raw token over
 * 126 bytes has length field 127 and then its length in 4 bytes. The separating space is implied,
 * and each extra space becomes its own " " token, restored on decode.
 */
public class WordBookES implements TextCompressor {

	public static final int MAX_BOOK_SIZE = 10000000;
	public static final int BIT_LENGTH = 19; // determines how much words our
	// algorithm can support: 2^19=524288
	public static final int MAX_ENTRIES = (int) Math.pow(2.0D, BIT_LENGTH);
	public static final int MIN_OCCURENCE = 2;
	public static final int MIN_WORD_LENGTH = 2;
	private static final byte[] BYTE_FILLBITS = { 0, 32, 64, 96, -128, -128 + 32, -128 + 64, -128 + 32 + 64, 0 };
	private StringBuilder src = new StringBuilder(500);
	private int iteratorPos = 0;
	private PageID pageID;
	private static final boolean debug = false;
	// Word and occurrence counter
	ConcurrentIntValueHashMap<String> words = new ConcurrentIntValueHashMap<String>();
	ArrayList<String> reverseCode = new ArrayList<String>();
	/**
	 * A negative result from get is treated as no code by encodeWord.
	 */
	ConcurrentIntValueHashMap<String> code = new ConcurrentIntValueHashMap<String>();

	/**
	 * Entries must come in ascending index order from 0, since ArrayList.add(index, ...) shifts
	 * later elements and reverseCode positions must equal the codes stored in code.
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
	 * Same histogram as WordBook, but learnText stops raising a count at MIN_OCCURENCE, so only
	 * counts 1 and 2 can appear.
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
	 * Same token walk and bit layout as WordBook's decode, adding separator restoration and the
	 * 4-byte long-length form.
	 */
	@Override
	public String decode(final byte[] data) {
		if ((data == null) || (data.length == 0)) {
			return "";
		}
		int wordBookNo;
		int bitPos = 0;
		MyBitSet bits = new MyBitSet(data);
		int realLength = bits.realLength();
		src.setLength(0);
		String old =  "";
		String current =  "";
		while (bitPos < realLength) {
			if (bits.get(bitPos) == true) {
				byte lnB = bits.getByte(bitPos);
				int lnC = (lnB >> 1) & 0x7f;
				bitPos += 8;
				// 127 is the escape value: the real byte count follows in 4 bytes, as encodeWord
				// writes it for tokens over 126 bytes.
				if (lnC == 127) {
					lnC = XTCcalc.getInt(bits.getBytes(bitPos, 4));
					bitPos += 32;
				}
				current = XTCcalc.getString(bits.getBytes(bitPos, lnC));
				src.append(current);
				// The condition holds exactly when current is not " ": each word, empty ones
				// included, gets a separator after it, and each " " token adds nothing. E.g.
				// tokens "a", " ", "b" build "a ", "a  ", "a  b ", and the last step trims this to
				// "a  b".
				if (!(old.equals(" ") || current.equals(" ") ) || (old.equals(" ") && !current.equals(" "))) {
					src.append(" ");
				}
				bitPos += 8 * lnC;
			} else {
				// we look if we have enough bits (19) left to be a valid wordbook
				if (bitPos + BIT_LENGTH < realLength) {
					bitPos++;
					byte[] bytes = bits.getBytes(bitPos, 3);
					bytes[2] = (byte) (bytes[2] & 0x7);
					wordBookNo = XTCcalc.getInt(bytes[2], bytes[1], bytes[0]);
					current = reverseCode.get(wordBookNo);
					src.append(current);
					if (!(old.equals(" ") || current.equals(" ") ) || (old.equals(" ") && !current.equals(" "))) {
						src.append(" ");
					}
					bitPos += BIT_LENGTH;
				}
			}
			old = current;
		}
		// encode always ends with a word token, empty when the text ends in a space, so this drops
		// the one separator appended after it.
		if(!old.equals(" ") && src.length() > 0) {
			src.deleteCharAt(src.length()-1);
		}
		return src.toString();
	}

	/**
	 * Each pass emits one " " token per space at anchor, then the word up to the next space, and
	 * then skips one space as the implied separator.
	 */
	@Override
	public byte[] encode(final String text) {
		if (text.length() == 0) {
			return new byte[0];
		}
		int bitPos = 0;
		int textLength = text.length();
		MyBitSet bits = new MyBitSet(1 + textLength + textLength / 2);
		char[] charAr = text.toCharArray();
		int anchor = 0;
		int pos = 0;
		int charAr_len = charAr.length;
		// Running while pos <= length makes text that ends in a space get a final empty word, e.g.
		// "a " encodes as "a" then "", which decode turns back into "a ".
		while(pos <= charAr_len) {
			//search for first non space
			while(anchor < charAr_len && charAr[anchor] == 0x20) {
				anchor++;
				bitPos = encodeWord(bits, bitPos, " ");
			}
			//search for next space
			pos = anchor;
			while(pos < charAr_len && charAr[pos] != 0x20) {
				pos++;
			}
			//encode word
			bitPos = encodeWord(bits, bitPos, text.substring(anchor, pos));
			//skip the space after the word
			pos++;
			anchor = pos;
		}
		return bits.toBytes(bitPos);
	}

	/**
	 * Writes one token at bitPosP and returns the bit position just after it.
	 */
	private int encodeWord(MyBitSet bits, int bitPosP, String tokenP) {
		int bitPos = bitPosP;
		int wordBookTkNo = code.get(tokenP);
		// A code always occupies 1 + 19 bits: bytes that would be zero are not written but bitPos
		// still advances over them, relying on the zero-filled buffer; e.g. code 5 writes only its
		// low byte and then moves 8 + 3 more bits.
		if(wordBookTkNo >= 0) {
			bitPos++;
			bits.addByte((byte)(wordBookTkNo & 0xff), bitPos);
			bitPos += 8;
			if(wordBookTkNo > 0xff) {
				bits.addByte((byte)((wordBookTkNo >> 8) & 0xff), bitPos);
				bitPos += 8;
				if(wordBookTkNo > 0xffff) {
					bits.addByte((byte)((wordBookTkNo >> 16) & 0xff), bitPos);
				}
			} else {
				bitPos += 8;
			}
			bitPos += 3;
		} else {
			// no wordbook entry -> store it in raw format
			byte[] bytes = XTCcalc.getBytes(tokenP);
			int tokenLength = bytes.length;
			// Same 7-bit length limit as WordBook; a longer token gets length field 127, then its
			// length in 4 bytes.
			if (tokenLength > 126) {
				// Layout: header 0xFF, 4 length bytes from XTCcalc.getBytes(4, n), then the n
				// token bytes; decode reads the length back with XTCcalc.getInt.
				byte[] dst = new byte[tokenLength + 5];
				dst[0] = (byte) (1 | 127 << 1);
				System.arraycopy(XTCcalc.getBytes(4, tokenLength), 0, dst, 1, 4);
				System.arraycopy(bytes, 0, dst, 5, tokenLength);
				for (int i = 0; i < tokenLength + 5; i++) {
					bits.addByte(dst[i], bitPos);
					bitPos += 8;
				}
			} else {
				byte[] dst = new byte[tokenLength + 1];
				// Flag bit 1, then the byte count in bits 1..7, e.g. 0x05 for a 2-byte token.
				dst[0] = (byte) (1 | tokenLength << 1);
				System.arraycopy(bytes, 0, dst, 1, tokenLength);
				for (int i = 0; i < tokenLength + 1; i++) {
					bits.addByte(dst[i], bitPos);
					bitPos += 8;
				}
			}
		}
		return bitPos;
	}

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
		return String.valueOf(PutInfoObject.COMPRESSION_TYPE.WORDBOOKES);
	}

	@Override
	public byte[] getKey() {
		return XTCcalc.getBytes(iteratorPos);
	}

	@Override
	public byte[] getValue() {
		return XTCcalc.getBytes(reverseCode.get(iteratorPos));
	}

	/**
	 * Counts runs of non-space chars of at least MIN_WORD_LENGTH chars; a count is raised only
	 * while below MIN_OCCURENCE, so it stays at 1 or 2, which is all computeCompression tests.
	 */
	@Override
	public void learnText(String source) {
		char[] charAr = source.toCharArray();
		int anchor = 0;
		int pos = 0;
		int charAr_len = charAr.length;
		String token;
		int count;
		// anchor = pos leaves anchor on the space, which the inner loop skips on the next pass;
		// trailing spaces end in an empty span that is not counted.
		while(pos < charAr_len) {
			//search for first non space
			while(anchor < charAr_len && charAr[anchor] == 0x20) {
				anchor++;
			}
			//search for next space
			pos = anchor;
			while(pos < charAr_len && charAr[pos] != 0x20) {
				pos++;
			}
			//count learned word
			if((pos - anchor) >= MIN_WORD_LENGTH) {
				token = source.substring(anchor, pos);
				// A negative result means the word has not been seen yet.
				count = words.get(token);
				if(count < 0) {
					words.put(token, 1);
				} else {
					if(count < MIN_OCCURENCE ) {
						words.put(token, count + 1);
					}
				}
			}
			//continue after the current word
			anchor = pos;
		}
	}

	/**
	 * Same rule as in WordBook: returns false at the last entry without moving.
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
	 * Codes follow keySet order and go to words that reached MIN_OCCURENCE until either limit is
	 * hit; no removal list is kept because the whole count map is dropped afterwards.
	 */
	@Override
	public void computeCompression() {
		int i = 0;
		int counter = 0;
		for (String text : words.keySet()) {
			if ((i >= MAX_ENTRIES) || (counter >= WordBookES.MAX_BOOK_SIZE)) {
				break;
			}
			if (words.get(text) >= MIN_OCCURENCE) {
				counter += text.length() + 4; // approximately
				code.put(text, i);
				reverseCode.add(i++, text);
			}
		}
		words = null;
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
		 * Example: at bitPos 9 the value's low 7 bits go to bits 1..7 of byte 1 and its top bit to
		 * bit 0 of byte 2; unaligned writes OR into bits that must still be 0.
		 */
		public void addByte(byte value, int bitPos) {
			int arrayPos = (bitPos + 8) / 8;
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
		 * Example: at bitPos 9 it takes bits 1..7 of byte 1 as the low 7 bits and bit 0 of byte 2
		 * as the top bit.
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
		 * Uses the given array directly for reading.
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
		 * Example: bitPos 15 leaves 1 free bit, too few for the 3-bit marker, so byte 2 gets 0x20
		 * and 24 bits count as used.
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
		 * The byte count is usedLength/8, fixed by setLength just before.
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
		 * The old length bytes are copied; the remainder starts at 0.
		 */
		private void extendArray(int byt) {
			byte[] bitsNew = new byte[byt];
			System.arraycopy(bits, 0, bitsNew, 0, length);
			length = byt;
			bits = bitsNew;
		}

		/**
		 * The 0x20 marker from the setLength example maps to 1, which is at most 2 and means a
		 * separate marker byte, so 3 bytes give 24 - 1 - 8 = 15 bits.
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
