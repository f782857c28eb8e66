package xtc.server.util.compression.huffman;

import java.util.BitSet;

import xtc.server.util.XTCcalc;

/**
 * Static Huffman coder that packs each character's code bits least-significant first and ends the
 * stream with a terminator bit plus a 3-bit count of unused bits before it.
 */
public class StaticHuffman05 extends HuffmanCompressorAbstract implements HuffmanCompressor {

  @SuppressWarnings("unused")
  static final boolean debugsh = false;

  private StringBuilder src = new StringBuilder(500);

  public StaticHuffman05() {
    nodes = new HuffmanNode[256];
    resetHuffman(); // erzeugt root
  }

  public StaticHuffman05(String[] huffmanTable) {
    nodes = new HuffmanNode[256];
    resetHuffman(); // erzeugt root
    table = huffmanTable;
    createTreeFromTable();
    createBitTable();
  }

  @Override
  public byte[] encode(String text) {
    int pos = 0;
    BitSet bitSet = new BitSet();
    int localVal = -1;
    int bits;
    int codeLen;
    int len = text.length();
    for (int i = 0; i < len; i++) {
      localVal = text.charAt(i);
      // Only the low 8 bits of the char are kept; the byte cast then +128 maps them to a table
      // index 0..255, e.g. 'A' (65) becomes 193.
      localVal = ((byte) localVal) + 128;
      // get code for localVal
      bits = intTable[localVal];
      // get length for local Val
      codeLen = lengthTable[localVal];
      // create a bitset for localval
      for(int j = 0; j < codeLen;j++) {
        if((bits & (1 << j)) != 0) {
          bitSet.set(pos);
        }
        pos++;
      }
    }
    // set one bit as terminator at the end
    // pos -> subtract 8 --> now we know the rest
    int rest = (8-pos%8);
    if(rest < 8) {
      // The terminator lands in the top bit of the byte after the padded data, so the final bit
      // length is always a multiple of 8 and at least one bit is set.
      bitSet.set(pos+7+(8-pos%8)); // here is min 1 bit written ...
    } else {
      bitSet.set(pos+7); // here is min 1 bit written ...
    }

    // rest is written into the three bits below the terminator, with length()-6 as bit 0,
    // length()-7 as bit 1 and length()-8 as bit 2; rest 8 writes nothing.
    if(rest == 1 || rest == 3 || rest == 5 || rest == 7) {
      bitSet.set(bitSet.length() - 6);
    }
    if(rest == 2 || rest == 3 || rest == 6 || rest == 7) {
      bitSet.set(bitSet.length() - 7);
    }
    if (rest>3 && rest<8){
      bitSet.set(bitSet.length() - 8);
    }
    return XTCcalc.getBytes(bitSet);
  }

  @Override
  public String decode(byte[] encodedRaw) {
    BitSet bitSet = XTCcalc.getBitSet(encodedRaw);

    // length mark will get xfrom terminator bit on
    // length is written with 3 bits to header
    // if the last bit is clear -> last bit of encoding get the last bit otherwise
    // last bit of encoding is the penultimate
    int cntEOL=0;
    if (bitSet.get(bitSet.length()-8))
      cntEOL=4;
    if (bitSet.get(bitSet.length()-7))
      cntEOL+=2;
    if (bitSet.get(bitSet.length()-6))
      cntEOL+=1;
    // Data length is the total bit length minus the terminator byte and the padding count, e.g. 24
    // bits with rest 5 gives 24-8-5 = 11 code bits.
    int len=bitSet.length()-8-cntEOL;  // eigentliche bitlänge
    src.setLength(0);
    HuffmanNode countnode = root;
    for(int i = 0; i < len; i++) {
      // takeout bytes while you can get bits and set node to root again
      // if node ist leaf ...

      if (countnode.one==null && countnode.zero==null){
        // Tree values are table indexes 0..255, so this reverses the +128 shift from encode.
        if (countnode.getValue()<128){
          // undo the +128 shift applied in encode
          src.append((char)(countnode.getValue()+128));
        }else{
          src.append((char)(countnode.getValue()-128));
        }
        countnode= root;
      }

      if (bitSet.get(i)){
        countnode=countnode.one;
      }else{
        countnode=countnode.zero;
      }
    } // end for i over all bytes
    // not forget the last byte
    if (countnode.one==null && countnode.zero==null){
      if (countnode.getValue()<128){
        // undo the +128 shift applied in encode
        src.append((char)(countnode.getValue()+128));

      }else{
        src.append((char)(countnode.getValue()-128));
      }
    }
    return src.toString();
  }

}
