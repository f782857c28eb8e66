package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

/**
 * Very simple Huffman compressor, which builds the code as a String of '0' and
 * '1' before putting it into a BitSet.
 * 
 */
public class StaticHufffman01 extends HuffmanCompressorAbstract implements HuffmanCompressor {

  /**
   * Reused for every encodeString call, so a single instance should not encode from two threads at
   * the same time.
   */
  private StringBuilder code;

  // Extended debugging output helpful to check code? If true, a lot of output,
  // in particular about the enc. and dec. bits.
  static final boolean debugsh = false;

  /**
   * Creates an empty Huffman compressor. Only if the learning and compression
   * has been computed the compressor is ready to use.
   * 
   */
  public StaticHufffman01() {
    // Builds the 256 nodes and sets every count to 1, so learnText can be called right away.
    code = new StringBuilder(100);
    nodes = new HuffmanNode[256];
    resetHuffman();
  }

  /**
   * Encodes the given String and returns a String which consists of 0 and 1, the
   * binary code of the input containing 8-Bit-ASCII characters.
   * 
   * @param text
   * @return the or'ed binary Huffman code of the String text
   */
  public String encodeString(String text) {
    // Clears the shared builder so codes from an earlier call are not carried over.
    code.setLength(0);

    for (int i = 0; i < text.length(); i++) {
      // Get the Huffman-binary-code of the character at position i.
      code.append(table[(byte) text.charAt(i) + 128]);
    }

    return code.toString();
  }

  /**
   * Encodes the given String using {@link StaticHufffman01#encodeString(String)},
   * then encodes the String and returns the code in a BitSet representation.
   * 
   * @param text
   * @return the or'ed binary Huffman code of the String text.
   */
  public byte[] encode(String text) {
    BitSet bitSet = new BitSet();

    // Encode text into a String of bits for text.
    String scode = encodeString(text);
    // Put scode into a BitSet for compression code, called bitSet1
    for (int i = 0; i < scode.length(); i++) {
      // If the character at position i oft the binary code of character i is 1.
      if (scode.charAt(i) == '1') {
        // then set bit i of the BitSet.
        bitSet.set(i);
      } else {
        // Else clear i.
        bitSet.clear(i);
      }
    }

    /*
     * If there's space left until the next full byte occurs, it will be
     * calculated. Also information about the compression will be stored in the
     * last byte.
     */
    int leftBits = 8 - (scode.length() % 8);

    // Sets the last bit of the trailing info byte, so that the length of the
    // BitSet marks the end of the code.
    if (leftBits < 8) {
      // The stop bit sits at the top of the trailing info byte, which follows the padding bits.
      // Example: 13 code bits leave 3 padding bits and put the stop bit at 13+7+3 = 23, so the
      // output is 24 bits.
      bitSet.set(scode.length() + 7 + leftBits);
    } else {
      bitSet.set(scode.length() + 7);
    }

    // The first 3 bits of the info byte store the number of padding bits
    // (4, 2 and 1).
    if (leftBits == 1 || leftBits == 3 || leftBits == 5 || leftBits == 7) {
      // This bit and the next two hold the padding count 4+2+1 just below the stop bit; decode
      // reads them back from length()-8.
      bitSet.set(bitSet.length() - 6);
    }
    if (leftBits == 2 || leftBits == 3 || leftBits == 6 || leftBits == 7) {
      bitSet.set(bitSet.length() - 7);
    }
    if (leftBits > 3 && leftBits < 8) {
      bitSet.set(bitSet.length() - 8);
    }

    // The BitSet length is set by the stop bit, so trailing zero code bits are kept.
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
    // The highest set bit must be the stop bit written by encode; only then are the info bits
    // found in the right place.
    BitSet bitSet = XTCcalc.getBitSet(bits);

    String temp = "";

    /*
     * Computing how many bits of the last Byte have to be used to reach the next
     * full byte and be aligned.
     */
    int offset = 0;
    // These three bits rebuild the padding count written by encode.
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
    // Only the real code bits are read, without the padding and the info byte.
    for (int i = 0; i < length; i++) {
      if (bitSet.get(i)) {
        temp = temp + "1";
      } else {
        temp = temp + "0";
      }
    }

    // Final String to represent the decoded information (the original text).
    String result = "";

    // The walk starts at the root and returns to it after each leaf.
    HuffmanNode h = root;
    // Following the Huffman Tree to find the character, which is related to the
    // code.
    for (int i = 0; i < temp.length(); i++) {
      // Find the next character, which is coded with this code.
      if (h.one == null && h.zero == null) {
        // Undoes the +128 shift: values 0..127 become chars 128..255, and values 128..255 become
        // 0..127.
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
      // The last code ends on a leaf without a following bit, so it is handled after the loop.
      if (h.getValue() < 128) {
        // Values are shifted by 128 against the characters; shift them back.
        result = result + ((char) (h.getValue() + 128));
      } else {
        result = result + ((char) (h.getValue() - 128));
      }
    }
    // Each byte is turned back into a char on its own, so this fits only single-byte text.
    return result;
  }
}
