package xtc.server.util.compression.huffman;

import xtc.server.util.compression.TextCompressor;

/**
 * A TextCompressor that codes single bytes with a Huffman tree and exposes its code table.
 */
public interface HuffmanCompressor extends TextCompressor {
  /**
   * Create a new {@link HuffmanNode} tree.
   */
  public void createHuffman();

  /**
   * Print the tree to the console.
   */
  public void printTree();
  
  /**
   * Returns the character to binary String mapping table.
   * 
   * @return
   */
  public String[] getEncodingTable();
}
