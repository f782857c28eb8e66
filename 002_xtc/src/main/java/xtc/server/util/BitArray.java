/*
 * Stores a fixed number of bits packed eight to a byte, lowest bit first, and lets callers read,
 * set or clear a bit by index and find the next clear bit. Each indexed call is checked against
 * words.length times eight.
 */
package xtc.server.util;

public class BitArray {

    public static final int BITS_PER_WORD = Byte.SIZE;

    private static final byte WORD_MASK = (byte) 0xff;

    protected byte[] words;

    public BitArray(int size) {
        // Size must be a positive multiple of eight: 64 gives eight bytes, while 0 or 12 throw.
        if ((size % BITS_PER_WORD) != 0 || size < BITS_PER_WORD) throw new RuntimeException("invalid Bitmap size");
        words = new byte[size / BITS_PER_WORD];
    }

    public BitArray(byte[] words) {
        // The given array is kept as is, so later set and clear calls change the caller's bytes.
        this.words = words;
    }

    public byte[] getBytes() { return words; }

    public boolean get(int index) {
        if (index < 0 || index >= words.length * BITS_PER_WORD) throw new IndexOutOfBoundsException("bitIndex: " + index);
        // Index 13 maps to word 1, bit 5, since 13 / 8 = 1 and 13 % 8 = 5.
        int i = index / BITS_PER_WORD ;
        int j = index % BITS_PER_WORD;
        return (words[i] & (1 << j)) != 0;
    }

    public void set(int index) {
        if (index < 0 || index >= words.length * BITS_PER_WORD) throw new IndexOutOfBoundsException("bitIndex: " + index);
        int i = index / BITS_PER_WORD ;
        int j = index % BITS_PER_WORD;
        words[i] |= (1 << j);
    }

    public void clear(int index) {
        if (index < 0 || index >= words.length * BITS_PER_WORD) throw new IndexOutOfBoundsException("bitIndex: " + index);
        int i = index / BITS_PER_WORD ;
        int j = index % BITS_PER_WORD;
        words[i] &= ~(1 << j);
    }

    public int size() {
        return words.length * BITS_PER_WORD;
    }

    public int nextClearBit(int fromIndex) {
        if (fromIndex < 0 || fromIndex >= words.length * BITS_PER_WORD) throw new IndexOutOfBoundsException("fromIndex: " + fromIndex);
        int i = fromIndex / BITS_PER_WORD;
        // A byte equal to WORD_MASK has all eight bits set, so the rest of the starting word is
        // scanned only when it holds a clear bit.
        if (words[i] != WORD_MASK) {
            for (int j = fromIndex; j < (i+1) * BITS_PER_WORD; j++) {
                if (!get(j)) return j;
            }
        }
        // Scan the following words, skipping those with every bit set
        for (i = i + 1; i < words.length; i++) {
            if (words[i] != WORD_MASK) {
                for (int j = i * BITS_PER_WORD; j < (i+1) * BITS_PER_WORD; j++) {
                    if (!get(j)) return j;
                }
            }
        }
        // Reached when no bit at or after fromIndex is clear.
        return -1;
    } 
}
