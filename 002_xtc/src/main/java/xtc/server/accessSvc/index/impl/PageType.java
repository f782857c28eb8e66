/*
 * Page type codes with their header sizes: index leaf and tree pages use 16 bytes, slotted pages
 * 8, and unknown types 0.
 */
package xtc.server.accessSvc.index.impl;

public final class PageType {


  public final static short INDEX_TREE = 2;
  public final static short INDEX_LEAF = 3;  

  public final static int SLOTTED_PAGE = 8; 


  public final static short getTypeHeaderSize(int type) {
    switch (type) {
      case INDEX_LEAF: return 16;
      case INDEX_TREE: return 16;
      case SLOTTED_PAGE: return 8;
      default: return 0;
    }
  }
  
}
