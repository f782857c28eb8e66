package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

/**
 * Table-based Huffman compressor, which encodes using precomputed integer
 * codes and code lengths.
 * 
 */
public class StaticHuffman03 extends HuffmanCompressorAbstract implements HuffmanCompressor {

  // Extended debugging output helpful to check code? If true, a lot of output,
  // in particular about the enc. and dec. bits.
  static final boolean debugsh = false;

  /**
   * Creates an empty Huffman compressor. Only if the learning and compression
   * has been computed the compressor is ready to use.
   * 
   */
  public StaticHuffman03() {
    // Nodes and counts are set up for learning; tables are built later by computeCompression.
    nodes = new HuffmanNode[256];
    resetHuffman();
  }

  /**
   * Creates a compressor from an already computed code table.
   * 
   * @param table code table to be used within this compressor
   */
  public StaticHuffman03(String[] table) {
    // No text is learned here; the tree and integer tables come from the given codes only.
    nodes = new HuffmanNode[256];
    resetHuffman();
    // The caller's array is used directly and must have 256 non-empty codes.
    this.table = table;
    // The tree has to be built before decode, which walks it from root.
    createTreeFromTable();
    // The integer tables must be filled for encode to work.
    createBitTable();
  }

  /**
   * Encodes the given String using the integer code table and returns the code
   * in a BitSet representation.
   * 
   * @param text
   * @return the or'ed binary Huffman code of the String text.
   */
  public byte[] encode(String text) {
    BitSet bitSet = new BitSet();

    // Position of the last written bit.
    int index = -1;

    for (int i = 0; i < text.length(); i++) {
      // Both tables are indexed by the byte value shifted by 128, as in learnText.
      int i1 = intTable[(byte) text.charAt(i) + 128];
      int length1 = lengthTable[(byte) text.charAt(i) + 128];
      // Writes code bits from the lowest bit up, without the marker bit above them.
      for (int j = 0; j < length1; j++) {
        if ((i1 & (1 << j)) != 0) {
          bitSet.set(++index);
        } else {
          index++;
        }
      }
    }

    /*
     * If there's space left until the next full byte occurs, it will be
     * calculated. Also information about the compression will be stored in the
     * last byte.
     */
    int leftBits = 8 - ((index + 1) % 8);

    // Sets the last bit of the trailing info byte, so that the length of the
    // BitSet marks the end of the code.
    if (leftBits < 8) {
      // Index is the last written bit, so index+1 bits are used; the stop bit follows the padding.
      // Example: 13 bits give index 12 and leftBits 3, so the stop bit is 23.
      bitSet.set(index + 8 + leftBits);
    } else {
      bitSet.set(index + 8);
    }

    // The first 3 bits of the info byte store the number of padding bits
    // (4, 2 and 1).
    if (leftBits == 1 || leftBits == 3 || leftBits == 5 || leftBits == 7) {
      // Padding count bits 1, 2 and 4, read back by decode from length()-6..-8.
      bitSet.set(bitSet.length() - 6);
    }
    if (leftBits == 2 || leftBits == 3 || leftBits == 6 || leftBits == 7) {
      bitSet.set(bitSet.length() - 7);
    }
    if (leftBits > 3 && leftBits < 8) {
      bitSet.set(bitSet.length() - 8);
    }

    // Bytes come out in the bit layout XTCcalc.getBitSet reads back in decode.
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
    // The last set bit must be encode's stop bit.
    BitSet bitSet = XTCcalc.getBitSet(bits);

    String temp = "";

    /*
     * Computing how many bits of the last Byte have to be used to reach the next
     * full byte and be aligned.
     */
    int offset = 0;
    // Rebuilds the padding count from the three info bits.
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
    // Only the code bits are read; padding and info byte are left out.
    for (int i = 0; i < length; i++) {
      if (bitSet.get(i)) {
        temp = temp + "1";
      } else {
        temp = temp + "0";
      }
    }

    // Final String to represent the decoded information (the original text).
    String result = "";

    // The walk starts at the root and returns to it after each decoded byte.
    HuffmanNode h = root;
    // Following the Huffman Tree to find the character, which is related to the
    // code.
    for (int i = 0; i < temp.length(); i++) {
      // Find the next character, which is coded with this code.
      if (h.one == null && h.zero == null) {
        // Undoes the 128 shift, so each byte becomes one char.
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
      // The last code has no following bit, so its leaf is taken after the loop.
      if (h.getValue() < 128) {
        // Values are shifted by 128 against the characters; shift them back.
        result = result + ((char) (h.getValue() + 128));
      } else {
        result = result + ((char) (h.getValue() - 128));
      }
    }
    // Only fits single-byte text, because each byte is decoded to its own char.
    return result;
  }
}
