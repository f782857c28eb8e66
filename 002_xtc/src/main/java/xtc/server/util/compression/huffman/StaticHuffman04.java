package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

/**
 * Table-based Huffman compressor, which encodes using a precomputed BitSet per
 * character.
 * 
 */
public class StaticHuffman04 extends HuffmanCompressorAbstract implements HuffmanCompressor {

  /**
   * One BitSet per byte value, holding the code and its marker bit.
   */
  private BitSet[] bitTable = null;

  // Extended debugging output helpful to check code? If true, a lot of output,
  // in particular about the enc. and dec. bits.
  static final boolean debugsh = false;

  /**
   * Creates an empty Huffman compressor. Only if the learning and compression
   * has been computed the compressor is ready to use.
   * 
   */
  public StaticHuffman04() {
    // The BitSet table is made before any code table exists and is filled by createBitTable.
    nodes = new HuffmanNode[256];
    bitTable = new BitSet[256];
    resetHuffman();
  }

  /**
   * Creates the integer and length tables like the base class and additionally
   * a BitSet per character holding the code and its terminating bit.
   */
  protected void createBitTable() {
    // Overrides the base class so both integer and BitSet tables are built in one pass.
    for (int i = 0; i < table.length; i++) {
      int temp = table[i].length();
      for (int j = 0; j < temp; j++) {
        if (table[i].charAt(j) == '1') {
          intTable[i] |= 1 << j;
        }
      }
      intTable[i] |= 1 << temp; 
      // The marker bit is the highest set bit, so its position equals the code length.
      lengthTable[i] = 31 - Integer.numberOfLeadingZeros(intTable[i]);
      bitTable[i] = new BitSet();
      // Also copies the marker bit, so each BitSet's length() is the code length plus one.
      for (int j = 0; j < lengthTable[i] + 1; j++) {
        if ((intTable[i] & (1 << j)) != 0) {
          bitTable[i].set(j);
        }
      }
    }
  }

  /**
   * Encodes the given String using the BitSet code table and returns the code
   * in a BitSet representation.
   * 
   * @param text
   * @return the or'ed binary Huffman code of the String text.
   */
  public byte[] encode(String text) {
    BitSet bitSet = new BitSet();
    
    BitSet bitSet2;
    // Index is the next free bit, and index3 is the last written bit, kept for the padding count.
    int index = 0;
    int index3 = -1;

    for (int i = 0; i < text.length(); i++) {
      bitSet2 = bitTable[(byte) text.charAt(i) + 128];
      // Length()-1 drops the marker bit and keeps only the code bits.
      for (int j = 0; j < bitSet2.length() - 1; j++) {
        if (bitSet2.get(j)) {
          bitSet.set(index++);
        } else {
          index++;
        }
        index3++;
      }
    }

    /*
     * If there's space left until the next full byte occurs, it will be
     * calculated. Also information about the compression will be stored in the
     * last byte.
     */
    int leftBits = 8 - ((index3 + 1) % 8);

    // Sets the last bit of the trailing info byte, so that the length of the
    // BitSet marks the end of the code.
    if (leftBits < 8) {
      // Stop bit after index3+1 code bits and the padding. Example: 16 bits give leftBits 8 and
      // the stop bit at 15+8 = 23.
      bitSet.set(index3 + 8 + leftBits);
    } else {
      bitSet.set(index3 + 8);
    }

    // The first 3 bits of the info byte store the number of padding bits
    // (4, 2 and 1).
    if (leftBits == 1 || leftBits == 3 || leftBits == 5 || leftBits == 7) {
      // The info bits carry the padding count that decode reads back.
      bitSet.set(bitSet.length() - 6);
    }
    if (leftBits == 2 || leftBits == 3 || leftBits == 6 || leftBits == 7) {
      bitSet.set(bitSet.length() - 7);
    }
    if (leftBits > 3 && leftBits < 8) {
      bitSet.set(bitSet.length() - 8);
    }

    // Same layout as the other compressors, so decode can read it.
    return XTCcalc.getBytes(bitSet);
  }

  /**
   * Decodes the given byte array and returns the decoded String.
   * 
   * @param bits
   *          the BtiSet representation of the Huffman code
   * @return the decoded Text.
   */
  public String decode(byte[] bits) {
    // The stop bit must be the highest set bit.
    BitSet bitSet = XTCcalc.getBitSet(bits);

    String temp = "";

    /*
     * Computing how many bits of the last Byte have to be used to reach the next
     * full byte and be aligned.
     */
    int offset = 0;
    // These bits give the padding count.
    if (bitSet.get(bitSet.length() - 8)) {
      offset = 4;
    }
    if (bitSet.get(bitSet.length() - 7)) {
      offset += 2;
    }
    if (bitSet.get(bitSet.length() - 6)) {
      offset += 1;
    }

    // Gets the String-representation of the bit sequence saved using the given
    // bitsSet1.
    int length = bitSet.length() - 8 - offset;
    // Only code bits are read, without padding and the info byte.
    for (int i = 0; i < length; i++) {
      if (bitSet.get(i)) {
        temp = temp + "1";
      } else {
        temp = temp + "0";
      }
    }

    // Final String to represent the decoded information (the original text).
    String result = "";

    // Start at the root and return to it after each leaf.
    HuffmanNode h = root;
    // Following the Huffman Tree to find the character, which is related to the
    // code.
    for (int i = 0; i < temp.length(); i++) {
      // Find the next character, which is coded with this code.
      if (h.one == null && h.zero == null) {
        // Undo the 128 shift for each byte.
        if (h.getValue() < 128) {
          // Values are shifted by 128 against the characters; shift them back.
          result = result + ((char) (h.getValue() + 128));
        } else {
          result = result + ((char) (h.getValue() - 128));
        }
        // Sets the pointer to the root-node again, because the first character
        // has been found and the pointer has to be set to the beginning again.
        h = root;
      }

      // If a 0 was read, the pointer will be changed to the child-node zero,
      // else set pointer to its one-child-node.
      h = temp.charAt(i) == '0' ? h.zero : h.one;
    }
    // If the last node read is a leaf, its character will be saved.
    if (h.one == null && h.zero == null) {
      // The last code has no following bit, so its leaf is handled after the loop.
      if (h.getValue() < 128) {
        // Values are shifted by 128 against the characters; shift them back.
        result = result + ((char) (h.getValue() + 128));
      } else {
        result = result + ((char) (h.getValue() - 128));
      }
    }
    // Only fits single-byte text.
    return result;
  }
}
