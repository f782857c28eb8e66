package xtc.server.util.compression.huffman;

/**
 * Same coding as StaticHuffman05, but padding and its length go into one byte-packed tail so at
 * most one extra byte is added, and empty input gives an empty array.
 */
public class StaticHuffman06
  extends HuffmanCompressorAbstract
  implements HuffmanCompressor
{

  @SuppressWarnings("unused")
  static final boolean debugsh = false;

  private StringBuilder src = new StringBuilder(500);

  public StaticHuffman06() {
    nodes = new HuffmanNode[256];
    resetHuffman(); // erzeugt root
  }

  public StaticHuffman06(String[] huffmanTable) {
    nodes = new HuffmanNode[256];
    resetHuffman(); // erzeugt root
    table = huffmanTable;
    createTreeFromTable();
    createBitTable();
  }

  @Override
  public byte[] encode(String text) {
    int pos = 0;
    int localVal = -1;
    int bits;
    int codeLen;
    int len = text.length();
    if (len == 0) {
      return new byte[0];
    }
    // This is a starting guess of about 1.5 bytes per character; set() grows the array when a code
    // needs more room.
    MyBitSet bitSet = new MyBitSet(1 + len + len / 2);
    for (int i = 0; i < len; i++) {
      localVal = text.charAt(i);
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
    // pad to a byte boundary and mark the padding length
    return bitSet.toBytes(pos);
  }

  @Override
  public String decode(byte[] encodedRaw) {

    if (encodedRaw.length==0) return "";
    MyBitSet bitSet = new MyBitSet(encodedRaw);

    // the padding length is stored in the top 3 bits of the last byte
    int len = bitSet.realLength();
    src.setLength(0);
    HuffmanNode countnode = root;

    for(int i = 0; i < len; i++) {
      // takeout bytes while you can get bits and set node to root again
      // if node ist leaf ...

      if (countnode.one==null && countnode.zero==null){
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

  /**
   * Minimal little-endian bit set over a byte array; bit i lives in byte i/8 at mask 1 << (i%8).
   */
  private static class MyBitSet {

    private int length=16;
    private int usedLength=0;
    byte[] bits;

    private static final boolean debug = false;

    // used bits from right:   1,2,3,4,5,6,7,8       1000 0000
    private static final byte[] BYTE_COUNTS = { 1,2,4,8,16,32,64, (byte)(128)};
    // fill bits at left:     8,7,6,5,4,3,2,1,0
    private static final byte[] BYTE_FILLBITS = {0x00, 0x20, 0x40, 0x60, (byte)0x80, (byte)0xA0,(byte)0xC0,(byte)0xE0, 0x00};

    MyBitSet(int byteLength) {// Konstruktor wird nur im encoder verwendet
      length=byteLength;
      bits = new byte[length];
    }
    MyBitSet(byte[] encoded) {// Konstruktor wird nur im decoder verwendet
      bits = encoded;
      length = bits.length;
    }
    public void set(int bit) {
      int arrayIndex= bit/8; // arrayIndex is a byte index
      if (debug) System.out.print("B"+arrayIndex+"|"+ BYTE_COUNTS[bit%8]+"|");
      // Grows to one byte past the needed index, so the next bytes usually fit without another
      // copy.
      if ( (arrayIndex+1)>length) extendArray(arrayIndex+2);
      bits[arrayIndex]|=BYTE_COUNTS[bit%8];
      if (usedLength<bit+1) usedLength= bit+1;
    }


    public boolean get(int index) {
      int arrayIndex = index/8;
      if (debug) System.out.print("B"+arrayIndex+"|"+ BYTE_COUNTS[index%8]+"|");
      long val = bits[arrayIndex]&(1L << index%8);
      return !(val== 0);
    }
    /**
     * Pads the bit set to a byte boundary and stores the padding
     * length in the top bits of the last byte.
     * @param size number of used bits
     */
    private void setLength(int size) {
      int bitFillPattern = (8-size%8);
      int arrayIndex=size/8;
      if (debug) System.out.print("B"+arrayIndex+"|"+ BYTE_FILLBITS[bitFillPattern]+"|");
      // set used length...
      usedLength=size+bitFillPattern;
      // With fewer than 3 free bits, a marker could overwrite data bits, so it goes into a fresh
      // byte and is read back as padding plus 8.
      if (bitFillPattern< 3) {
        // not enough room for the marker, use an extra byte
        arrayIndex+=1;
        usedLength+=8;
      }
      if (debug) System.out.println(", enc_bit_length="+(size+3)+", enc_byte_length:"+(arrayIndex+1));
      if ((arrayIndex+1)>length) extendArray(arrayIndex+1);
      bits[arrayIndex]|=BYTE_FILLBITS[bitFillPattern];
    }
    /**
     * @param neededBits number of used bits
     * @return the encoded bytes including the padding marker
     */
    public byte[] toBytes(int neededBits){ //rounds up mod 8

      setLength(neededBits);

      int bytes = (usedLength/8);
      // The buffer is returned without copying when it is already exactly the right size.
      if (bytes == bits.length) return bits;
      byte[] ret = new byte[bytes];  //  hole alle bits des BitSet
      System.arraycopy(bits, 0, ret, 0, bytes);

      return ret;
    }

    private void extendArray(int newLength){
      byte[] newByteArray =new byte[newLength];
      System.arraycopy(bits, 0, newByteArray, 0, length);
      length=newLength;
      bits = newByteArray;
    }

    public int realLength(){
      // the top 3 bits of the last byte hold the padding length
      byte nibbel = (byte)(bits[length-1]&~31);
      switch (nibbel){
      case (byte)(0x80): nibbel=4;break;
      case (byte)(0xA0):nibbel=5;break;
      case (byte)(0xC0):nibbel=6;break;
      case (byte)(0xE0):nibbel=7;break;
      case (byte)(0x60):nibbel=3;break;
      case (byte)(0x40):nibbel=2;break;
      case (byte)(0x20):nibbel=1;break;
      }
      if (debug) System.out.print("B"+(length-1)+"|"+ nibbel+"|");
      // Padding 0..2 means the marker sits in an extra byte, so 8 more bits are discounted, e.g. 2
      // bytes with marker 1 gives 16-1-8 = 7 data bits.
      if (nibbel>2)
        usedLength= length*8-nibbel;
      else
        usedLength= length*8-nibbel-8;

      return usedLength;
    }
  }
}
