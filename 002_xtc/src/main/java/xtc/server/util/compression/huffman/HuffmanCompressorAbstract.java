package xtc.server.util.compression.huffman;

import java.io.UnsupportedEncodingException;

import xtc.driver.PutInfoObject;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.XTCcalc;

/**
 * Hufffman compression algorithm.
 * 
 */
public abstract class HuffmanCompressorAbstract implements HuffmanCompressor {
  // Nodes needed for the creation of the Huffman Tree.
  protected HuffmanNode[] nodes = null;

  // Number of occurence of the several characters will be noted here.
  int[] charcount = new int[256];

  // Indicates the length of all the learning texts together.
  long length = 0;

  // The default encoding is UTF-8
  String charset = "utf-8";

  // root will build the root node of the Huffman Tree after creating it.
  protected HuffmanNode root;

  // The table, where the Binary Code of all the characters are stored.
  protected String[] table = new String[256];
  
  // The table, which maps a character to a binary representation of an integer
  protected int[] intTable = new int[256];
  
  // The table, which maps a character to the length of the binary code.
  protected int[] lengthTable = new int[256];

  // Holds the information, which shall be read out with an iterator.
  private PageID pageID;

  // Iterator position
  private int i = 0;

  /**
   * Sorts the given array and creates the best possible Huffman Tree to store
   * the given files as optimal as possible.
   * 
   * @param n
   *          is the Array, which shall be sorted.
   * @return the node at the top of the sorted tree.
   */
  private static HuffmanNode createTree(HuffmanNode[] n) {

    // Number of nodes with a frequency other than 0.
    int newCounter = 0;
    // Will be used to skip the empty elements of the character array.
    for (int i = 0; i < n.length; i++) {
      // Compacts the nodes that have a frequency to the front; those without one are dropped from
      // the tree.
      if (n[i].getFrequency() != 0.) {
        n[newCounter++] = n[i];
      }
    }
    // newCounter now holds the index of the last used node, not the count.
    newCounter--;

    // Needed as counter to get back to the first element of n[].
    for (int i = newCounter; i > 0; i--) {
      // The two smallest nodes found so far; the XOR swaps exchange index values without a
      // temporary.
      int first = 0;
      int second = 1;
      // Finds the two smallest elements.
      for (int j = 2; j <= i; j++) {
        int temp = j;
        // Swap the pointers.
        if (n[first].getFrequency() > n[temp].getFrequency()) {
          temp ^= first;
          first ^= temp;
          temp ^= first;
        }
        if (n[second].getFrequency() > n[temp].getFrequency()) {
          temp ^= second;
          second ^= temp;
          temp ^= second;
        }
      }

      // Merges the 2 smallest nodes.
      n[first] = new HuffmanNode(n[first], n[second]);

      // Puts the last element of n[] in the position
      // of the deleted element of n[] to ensure that the sorting part
      // has one element less in the next step.
      n[second] = n[i];
    }

    // After n-1 merges only n[0] is left, which is the root.
    return n[0];
  }

  /**
   * Rebuilds the Huffman tree from the binary codes stored in the table.
   */
  protected void createTreeFromTable() {
    // Each code string is walked from its first bit, making inner nodes as needed; its last bit
    // decides the leaf for value i.
    root = new HuffmanNode();

    for (int i = 0; i < table.length; i++) {
      HuffmanNode currentNode = root;
      // Every table entry must be non-empty; an empty code makes charAt(-1) throw.
      for (int j = 0; j < table[i].length() - 1; j++) {
        if (table[i].charAt(j) == '1') {
          if (currentNode.one == null) {
            currentNode.one = new HuffmanNode();
          }
          currentNode = currentNode.one;
        } else {
          if (currentNode.zero == null) {
            currentNode.zero = new HuffmanNode();
          }
          currentNode = currentNode.zero;
        }
      }
      if (table[i].charAt(table[i].length() - 1) == '1') {
        if (currentNode.one != null) {
          currentNode.one.setValue(i);
        } else {
          currentNode.one = new HuffmanNode(i);
        }
      } else {
        if (currentNode.zero != null) {
          currentNode.zero.setValue(i);
        } else {
          currentNode.zero = new HuffmanNode(i);
        }
      }
    }
  }

  /**
   * Resets the Nodes and sets the Occurence-Variables to 1.
   */
  public void resetHuffman() {
    for (int i = 0; i < nodes.length; i++) {
      // Node i stands for the byte value i - 128, matching the shift used in learnText.
      nodes[i] = new HuffmanNode(i);
    }
    for (int i = 0; i < charcount.length; i++) {
      // Counts start at 1 so bytes that never appear still get a code.
      charcount[i] = 1;
    }
  }

  /**
   * The Huffman compressor learns the content of string. Each character will be
   * read byte-wise using the configured charset.
   */
  public void learnText(String string) {
    try {
      byte[] temp = string.getBytes(charset);
      for (int i = 0; i < temp.length; i++) {
        // Bytes are signed, so adding 128 maps -128..127 onto slots 0..255.
        charcount[temp[i] + 128]++;
      }
      length += temp.length;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates a new {@link HuffmanNode} tree.
   */
  public void createHuffman() {
    // Weights the characters which occurred in the learned text; the others
    // keep their minimum count of 1 so that they will be coded as well.
    for (int i = 0; i < charcount.length; i++) {
      // Seen bytes are weighted 50 times, so bytes that never occur get long codes. Example: a
      // byte counted 3 times ends at 150, an unseen one stays at 1.
      if (charcount[i] > 1) charcount[i] *= 50;
    }

    // Normalizes the charcount[] by the length of the learned text to get the
    // relative frequencies.
    double temp = (1 / (double) length);
    for (int i = 0; i < nodes.length; i++) {
      // With no learned text, length is 0 and every frequency becomes infinite.
      nodes[i].increaseFrequency(temp * charcount[i]);
    }

    root = createTree(nodes);

    // Builds the code table from the Huffman Tree.
    createTable();

    // Needs the string table from createTable, so the order of these two calls matters.
    createBitTable();
  }

  /**
   * Creates the integer table, where bit j of a code is set for a '1' at
   * position j and a terminating bit is set above the code, and the table of
   * the code lengths.
   */
  protected void createBitTable() {
    for (int i = 0; i < table.length; i++) {
      int temp = table[i].length();
      for (int j = 0; j < temp; j++) {
        if (table[i].charAt(j) == '1') {
          // Bit j of the integer is the j-th code character, so the first code bit is the lowest
          // bit.
          intTable[i] |= 1 << j;
        }
      }
      // A marker bit above the code keeps its length. Example: code "10" gives 0b101 = 5, and
      // length 31 - 29 = 2.
      intTable[i] |= 1 << temp; 
      lengthTable[i] = 31 - Integer.numberOfLeadingZeros(intTable[i]);
    }
  }

  /**
   * Calls rekCreateTable, which is the recursive method to create the Table,
   * where all the characters will be stored with their respective encoded form.
   */
  private void createTable() {
    rekCreateTable(root, "");
  }

  /**
   * Recursive method, which found all the connections to the leafs and adds 0
   * or 1 to "path" to get the path to the character later on.
   * 
   * @param n
   * @param path
   */
  private void rekCreateTable(HuffmanNode n, String path) {
    // Leaves have no children, so only leaves reach the else branch with a value to store.
    if (n == null) {
      return;
    }
    if (n.one == null && n.zero == null) {
      // A path is made of '1' for the one child and '0' for the zero child, matching how decode
      // walks the tree.
      table[n.getValue()] = path;
    } else {
      rekCreateTable(n.one, path + "1");
      rekCreateTable(n.zero, path + "0");
    }
  }

  /**
   * Merely a help function used for the tests, yet. It ensures that anyone can
   * see the coding of all possible cahracters.
   * 
   * @return
   */
  public String getHuffmanTable() {
    String result = "Value\t|\tCharacter\t|\tCode\n" + "\t|\t\t|\t\n";
    for (int i = 0; i < table.length; i++) {
      result += "table[" + i + "] = \"" + table[i] + "\";\n";
    }
    return result;
  }

  /**
   * Defines the charset for the compression.
   * 
   * @param charset
   */
  public void setCharset(String charset) {
    this.charset = charset;
  }

  /**
   * Returns the charset, which shall be used to encode and decode the texts.
   */
  public String getCharset() {
    return charset;
  }

  /**
   * Computes the size of the table, where compression and decompression
   * information is stored.
   * 
   * @return the size of the code table.
   */
  public int codeTableSize() {
    // Always 256 for these compressors, which is also the number of entries stored in the index.
    return table.length;
  }

  @Override
  public String[] getEncodingTable() {
    // The live array is returned, so changes by the caller alter this compressor's codes.
    return table;
  }

  /**
   * Print Huffman tree to the command line.
   */
  public void printTree() {
    String s = "" + printTree(root);
    System.out.println("Huffman Tree:\n" + s + "\n");
  }

  /**
   * Called by the printTree() method in order to print the Huffman tree to the
   * command line.
   * 
   * @param a
   *          the node of the tree that has been reached.
   * @return a String showing the current Huffman (sub)tree.
   */
  private String printTree(HuffmanNode a) {
    String tree = "[";
    if (a.zero == null) {
      tree += "-,";
    } else {
      tree += printTree(a.zero) + ",";
    }
    if (a.one == null) {
      tree += "-,";
    } else {
      tree += printTree(a.one) + ",";
    }
    if ((a.zero == null) && (a.one == null)) {
      tree += String.valueOf(a.getValue());
    }
    return tree + "]";
  }

  /**
   * Not implemented here; always returns null.
   */
  public String decode(byte[] bits) {
    return null;
  }

  /**
   * Not implemented here; always returns null.
   */
  public byte[] encode(String string) {
    return null;
  }

  public PageID getCompressionID() {
    return pageID;
  }

  public String getInfo() {
    return String.valueOf(PutInfoObject.COMPRESSION_TYPE.HUFFMAN);
  }

  public byte[] getKey() {
    // The key is the position i, so stored keys run from 0 to 255.
    return XTCcalc.getBytes(i);
  }

  public byte[] getValue() {
    return XTCcalc.getBytes(table[i]);
  }

  /**
   * Stops at the last entry; next() is called only after the current entry has been read.
   */
  public boolean next() {
    if (i >= codeTableSize() - 1) {
      return false;
    }
    i++;
    return true;
  }

  public void setCompressionID(PageID compressionID) {
    this.pageID = compressionID;
  }

  public boolean resetIterator() {
    // Always succeeds; it only sets the position back to the first entry.
    i = 0;
    return true;
  }

  public void computeCompression() {
    // Huffman compressors build their tree and tables here; learnText calls must come first.
    createHuffman();
  }
}
