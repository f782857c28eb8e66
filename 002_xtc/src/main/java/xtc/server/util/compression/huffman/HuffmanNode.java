package xtc.server.util.compression.huffman;

/**
 * Class representing a node in the Huffman tree. Contains a value representing
 * the character of this node, the frequency and the child nodes.
 * 
 */
public class HuffmanNode {
  // The child node starting with the bit 1
  protected HuffmanNode one;
  // The child node starting with the bit 0
  protected HuffmanNode zero;
  // The relative frequency of this character
  private double frequency;
  // This node's value
  private int value;

  /**
   * Empty constructor.
   */
  public HuffmanNode() {

  }

  /**
   * Creates a new node, which has the frequency 0 and knows its own value.
   * 
   * @param value
   *          of the represented character
   */
  public HuffmanNode(int value) {
    // The frequency starts at 0 until increaseFrequency is called.
    this.value = value;
  }

  /**
   * Creates a new node, which is the sum of the frequencies of the two given
   * child nodes.
   * 
   * @param oneNode
   * @param zeroNode
   */
  public HuffmanNode(HuffmanNode oneNode, HuffmanNode zeroNode) {
    one = oneNode;
    zero = zeroNode;
    // An inner node weighs as much as both children together, which is the rule createTree merges
    // by.
    frequency = one.frequency + zero.frequency;
  }

  /**
   * @return the frequency of this node/character
   */
  public double getFrequency() {
    return frequency;
  }

  /**
   * @return the value of this node/character
   */
  public int getValue() {
    return value;
  }

  /**
   * Increases the current frequency by the given value.
   * 
   * @param value
   */
  public void increaseFrequency(double value) {
    // Frequencies add up, so calling this twice counts the value twice.
    frequency += value;
  }

  /**
   * @param value
   */
  public void setValue(int value) {
    this.value = value;
  }

  /**
   * Sets the child node starting with the bit 1.
   * 
   * @param node
   */
  public void setOneChild(HuffmanNode node) {
    one = node;
  }

  /**
   * Sets the child node starting with the bit 0.
   * 
   * @param node
   */
  public void setZeroChild(HuffmanNode node) {
    zero = node;
  }
}
