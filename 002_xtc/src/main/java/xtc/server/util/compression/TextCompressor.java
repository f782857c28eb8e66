package xtc.server.util.compression;

import xtc.server.propCtrl.buffer.PageID;

/**
 * An interface defining the functions for text compression and decompression.
 * 
 */
public interface TextCompressor {
  /**
   * Returns the {@link PageID} of the {@link Index} where the generated
   * codepairs were stored.
   * 
   * @return page ID of the index holding the code table of this compressor
   */
  public PageID getCompressionID();
  
  /**
   * Sets the PageID, which links to the file, with which the text is
   * compressed.
   * 
   * @param compressionID contains the ID, which linked to the needed file
   */
  public void setCompressionID(PageID compressionID);

  /**
   * The TextCompressor learns the content of string.
   * You can use this function to create the compressor on a part of your whole text.
   * 
   * @param string contains the String, which has to be learned.
   */
  public void learnText(String string);

  /**
   * Creates the internal representation of the used compressor.
   * <p>
   * After and only after calling this method, the compression, decompression and
   * all according methods are available and referring to the learned text. 
   */
  public void computeCompression();

  /**
   * Decodes the given byte array and returns the decoded String.
   * 
   * @param encodedBytes contains the byte array, which has been encoded with the
   *          correct compression method.
   * @return the decoded String
   */
  public String decode(byte[] encodedBytes);

  /**
   * Encodes the given String and returns a byte array in which the compressed
   * values of the string are stored.
   * 
   * @param string String, which is needed to be encoded
   * @return the encoded byte array
   */
  public byte[] encode(String string);

  /**
   * Returns the size of the table, which contains needed encoding and decoding
   * information.
   * 
   * @return the size of the code table.
   */
  public int codeTableSize();

  /**
   * Defines the charset for the compression.
   * 
   * @param charset
   */
  public void setCharset(String charset);

  /**
   * Returns the charset name set by setCharset; Huffman compressors use it to turn text into bytes
   * before counting and coding them.
   */
  public String getCharset();

  /**
   * Allows to store a compression table in an index. In this case for instance<br>
   * <code>an_index_iterator.insert(compressor.getKey(), compressor.getValue());</code><br>
   * would insert the content of the compression table into an index in order to
   * access them during a decomposition of a record that has been compressed
   * using the related compression table.
   * 
   * @return true if there is MORE data and next() was successful, false if
   *         there's no more to iterate
   */
  public boolean next();

  /**
   * Returns the current key of the {@link BPlusIndex} entry needed to store
   * the compression table.
   * 
   * @return
   */
  public byte[] getKey();

  /**
   * Returns the current value of the {@link BPlusIndex} entry needed to store
   * the compression table.
   * 
   * @return
   */
  public byte[] getValue();

  /**
   * Moves an internal iterator to the first encoded entry.
   * 
   * @return true, if the resetting was successful, false if reset fails
   */
  public boolean resetIterator();

  /**
   * @return returns the info of the compression type of this compressor
   */
  public String getInfo();
}
