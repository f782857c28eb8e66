package xtc.server.store.flash.ftl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;

/**
 * This is the Flash Translation Layer.
 *
 * <p> In order to work with the blocks, this Flash Translation Layer
 * uses as unit the page. A page is a multiple of the segment size and it
 * is aligned with the Block memory boundaries within the Flash chip.
 *
 * <p> The Flash Translation Layer is responsible with all read/write
 * actions to the Flash. It also manages the free memory space.
 *
 */
public class FTLImpl2 implements FTL {
  /**
   * Size of the Page header.
   */
  private final int PAGE_HEADER_SIZE = 0;   

  /**
   * The number of physical pages.
   */
  private final int pPageCount;

  /**
   * The number of logical pages.
   */
  private final int lPageCount; 

  /** 
   * The physical size of a page.
   */
  private final int pPageSize;

  /**
   * The logical size of a page.
   */
  private final int lPageSize;

  /**
   * The number of segments in a page.
   */
  private final int SEGMENTS_PER_PAGE = 32;

  /**
   * The number of physical pages per block.
   */
  private final int PAGES_PER_BLOCK;

  /**
   * The set of free logical pages.
   */
  private Set<Integer> freeLPAs;

  /**
   * The set of occupied logical pages.
   */
  private Set<Integer> occupiedLPAs;

  /**
   * The set of free physical pages.
   */
  private Set<Integer> freePPAs;

  /**
   * The set of occupied physical pages.
   */
  private Set<Integer> occupiedPPAs;

  /**
   * The set of clean physical pages.
   */
  private Set<Integer> cleanPPAs;

  /**
   * The set of dirty physical pages.
   */
  private Set<Integer> dirtyPPAs;

  /**
   * The map from the logical pages to physical pages.
   */
  private Map<Integer, Integer> lpa2ppa;

  /**
   * The map from the physical to logical pages.
   */
  private Map<Integer, Integer> ppa2lpa;

  /**
   * The Flash chip.
   */
  private FlashChip flash;

  /**
   * The next physical page in quest for a logical one.
   */
  private int ppaPointer;

  // ========================================================================

  /** 
   * Create a new Flash Translation Layer object. The flash chip has
   * only one page size that is visible in this layer as the physical
   * page size.
   *
   * @param flash The Flash chip.
   */
  public FTLImpl2(FlashChip flash) throws StoreException {
    this.flash = flash;
    // Rejects any block size not divisible by SEGMENTS_PER_PAGE (32), before any size or count is
    // derived.
    if (flash.getBlockSize() % SEGMENTS_PER_PAGE > 0) {
      throw new StoreException("Cannot align pages to blocks");
    }
    // One page spans 32 consecutive segments, e.g. 512-byte segments give 16384-byte pages. With
    // PAGE_HEADER_SIZE 0, logical and physical page sizes are equal.
    pPageSize = flash.getSegmentSize() * SEGMENTS_PER_PAGE; 
    lPageSize = pPageSize - PAGE_HEADER_SIZE;
    // Integer division drops trailing segments that do not fill a page, e.g. 1000 segments give 31
    // pages and leave 8 segments unused.
    pPageCount = flash.getSegmentCount() / SEGMENTS_PER_PAGE;
    lPageCount = pPageCount;
    // E.g. a 65536-byte block with 16384-byte pages holds 4 pages, and physical page p lies in
    // block p / PAGES_PER_BLOCK.
    PAGES_PER_BLOCK = flash.getBlockSize() / pPageSize;

    // Sorted sets iterate in ascending order, so free logical and physical pages are always handed
    // out lowest address first.
    cleanPPAs = new TreeSet<Integer>();
    dirtyPPAs = new TreeSet<Integer>();

    freePPAs = new TreeSet<Integer>();
    occupiedPPAs = new TreeSet<Integer>();
    freeLPAs = new TreeSet<Integer>();
    occupiedLPAs = new TreeSet<Integer>();

    lpa2ppa = new HashMap<Integer, Integer>(pPageCount);
    ppa2lpa = new HashMap<Integer, Integer>(pPageCount);

    // At start every physical page is free and clean, that is, writable without an erase, and no
    // logical page is mapped.
    for (int ppa = 0; ppa < pPageCount; ppa++) {
      freePPAs.add(ppa);
      cleanPPAs.add(ppa);
    }
    for (int lpa = 0; lpa < lPageCount; lpa++) {
      freeLPAs.add(lpa);
    }
  }

  public int getPageCount() {
    return this.lPageCount;
  }

  public int getPageSize() {
    return this.lPageSize;
  }

  public int allocate() throws StoreException {
    // The logical page is mapped to a clean physical page, but nothing is written yet. That page
    // stays clean until its first write.
    int lpa = getLPA();
    allocateLPA(lpa);
    int ppa = getPPA(true);
    
    allocatePPA(lpa, ppa);
    return lpa;
  }

  public void release(int lpa) throws StoreException {
    // The lookup runs first, so an unmapped page throws before any set changes. The freed physical
    // page keeps its dirty mark until its block is erased.
    int ppa = getPPA(lpa);
    releasePPA(ppa);
    releaseLPA(lpa);
    
  }

  public void read(int lpa, byte[] page) throws StoreException {
    readLPA(lpa, page);
  }

  public void write(int lpa, byte[] page) throws StoreException {
    writeLPA(lpa, page);
  }

  /**
   * Read a logical page.
   *
   * @param lpa The logical page address.
   * @param page The buffer in which to put the read page.
   */
  private void readLPA(int lpa, byte[] page) throws StoreException {
    // Callers must pass exactly one full physical page.
    if (page.length != pPageSize) {
      throw new StoreException("Page has invalid size");
    }
    int ppa = getPPA(lpa);
    readPPA(ppa, page, 0);
  }

  /**
   * Write logical page.
   *
   * @param lpa The logical page address.
   * @param page The page to write.
   */
  private void writeLPA(int lpa, byte[] page) throws StoreException {
    if (page.length != pPageSize) {
      throw new StoreException("Page has invalid size");
    }
    int ppa = getPPA(lpa);
    // A dirty page was written since its block was last erased and is not written again. The
    // logical page first moves to a clean page. Old contents are not copied, because the whole
    // page is written next.
    if (dirtyPPAs.contains(ppa)) {
      relocateLPA(lpa);
      ppa = getPPA(lpa);
    }
    writePPA(ppa, page, 0);
  }

  // ========================================================================

  /**
   * Get a free logical page address.
   *
   * @return This method returns a free logical page address.
   * @throws StoreException In case there is no free logical page address, this exception is thrown.
   */
  private int getLPA() throws StoreException {
    // Returns the lowest free address without removing it. The caller must mark it occupied, or
    // the next call returns the same address.
    Iterator<Integer> iterator = freeLPAs.iterator();
    if (iterator.hasNext()) {
      return iterator.next();
    } else {
      throw new StoreException("Device is full (No more free pages found.)");
    }
  }

  /**
   * Get logical page address from a physical one.
   *
   * @param ppa The physical page address.
   * @return The logical page address.
   * @throws StoreException In case the physical page address is not
   * allocated, a exception is thrown. 
   */
  private int getLPA(int ppa) throws StoreException {
    if (ppa2lpa.containsKey(ppa)) {
      return ppa2lpa.get(ppa);
    } else {
      throw new StoreException("Page not allocated");
    }
  }

  /**
   * Mark a logical page as allocated.
   *
   * @param lpa The logical page address.
   */
  public void allocateLPA(int lpa) {
    occupyLPA(lpa);
  }

  /**
   * Release the logical page by marking in as free.
   *
   * @param lpa The logical page address.
   */
  private void releaseLPA(int lpa) throws StoreException {
    occupiedLPAs.remove(lpa);
    freeLPAs.add(lpa);
  }

  /**
   * Mark the logical page as occupied.
   *
   * @param lpa The logical page address.
   */
  private void occupyLPA(int lpa) {
    freeLPAs.remove(lpa);
    occupiedLPAs.add(lpa);
  }

  /**
   * Move a logical page to a fresh clean physical page.
   *
   * @param lpa The logical page address.
   */
  private void relocateLPA(int lpa) throws StoreException
  {
    // Unmapping comes first, so a cleansing run inside getPPA(true) does not move the old page.
    releasePPA(getPPA(lpa));
    allocatePPA(lpa, getPPA(true));
  }

  // ========================================================================

  /**
   * Read a physical page.
   *
   * @param ppa The physical page address.
   * @param page The page in which to read.
   * @param offset The offset in the buffer at which to put the data of the physical page.
   */
  private void readPPA(int ppa, byte[] page, int offset) throws StoreException {
    // Page p starts at segment p * 32, e.g. page 3 covers segments 96 to 127. Segment i lands at
    // offset + i * segment size in the buffer.
    int psa = ppa * SEGMENTS_PER_PAGE;
    for (int index = 0; index < SEGMENTS_PER_PAGE; index++) {
      try {
        flash.read(psa + index, page, offset + (index * flash.getSegmentSize()));
      } catch (FileException e) {
        throw new StoreException(e);
      }
    }
  }
  
  /**
   * Write a physical page.
   *
   * @param ppa The physical page address.
   * @param page The page to write.
   * @param offset The offset in the buffer at which the data of the page starts.
   */
  private void writePPA(int ppa, byte[] page, int offset) throws StoreException {
    // The page is marked dirty only after all 32 segments are written.
    occupyPPA(ppa);
    int psa = ppa * SEGMENTS_PER_PAGE;
    for (int index = 0; index < SEGMENTS_PER_PAGE; index++) {
      try {
        flash.write(psa + index, page, offset + (index * flash.getSegmentSize()));
      } catch (FileException e) {
        throw new StoreException(e);
      }
    }
    dirtyPPAs.add(ppa);
    cleanPPAs.remove(ppa);
  }

  /**
   * Return physical page address of a logical page address.
   *
   * @param lpa The logical page address.
   * @return The physical page address.
   */
  private int getPPA(int lpa) throws StoreException {
    if (lpa2ppa.containsKey(lpa)) {
      return lpa2ppa.get(lpa);
    } else {
      throw new StoreException("Page not allocated");
    }
  }

  /**
   * Allocate a physical page address.
   *
   * @param lpa The logical page address.
   * @param ppa The physical page address.
   */
  private void allocatePPA(int lpa, int ppa) throws StoreException {
    // Both maps are updated together, and each must stay the inverse of the other.
    occupyPPA(ppa);
    lpa2ppa.put(lpa, ppa);
    ppa2lpa.put(ppa, lpa);
  }

  /**
   * Release the physical page by marking it as free.
   *
   * @param ppa The physical page address.
   */
  private void releasePPA(int ppa) throws StoreException {
    // getLPA throws on an unmapped page before anything changes. Clean and dirty marks are left
    // untouched.
    lpa2ppa.remove(getLPA(ppa));
    freePPAs.add(ppa);
    occupiedPPAs.remove(ppa);
    ppa2lpa.remove(ppa);
  }

  /**
   * Mark the physical page as occupied.
   *
   * @param ppa The physical page address.
   */
  private void occupyPPA(int ppa) {
    freePPAs.remove(ppa);
    occupiedPPAs.add(ppa);
  }

  /**
   * Get a free clean physical page address.
   *
   * @param collect Whether to collect garbage once if no such page is found.
   */
  private int getPPA(boolean collect) throws StoreException {
    // Picks the lowest page that is both free and clean. The retry after one collection passes
    // false, so recursion is at most one level deep.
    for (Integer ppa : freePPAs) {
      if (cleanPPAs.contains(ppa)) return ppa;
    }
    if (collect) {
      collectGarbage(false, true);
      return getPPA(false);
    }
    throw new StoreException("Device is full (No more free pages found.)");
  }

  // ========================================================================

  /**
   * Collect garbage. Erase all blocks except the ones that contain user data.
   *
   * @param eraseAll If true all blocks without user data will be erased.
   *   Remove the dirty marker from the clean pages.
   * @param cleanse If true blocks holding user data and dirty pages are cleansed.
   */
  private void collectGarbage(boolean eraseAll, boolean cleanse) throws StoreException {
    // let (free^b = Intersect_{p \in BlockPPA b} freePPAs)
    //   clean^b = Intersect_{p \in BlockPPA b} cleanPPAs)
    // in (free^b -> erase b and update indices
    //   or occupied^b & !free^b -> cleanse b and update indices)
    // then occupied^b & free^b & !clean^b -> cleanse b
    // A block is erased only when all its pages are free and at least one is dirty. Fully clean
    // blocks are skipped. Unless eraseAll is set, the scan stops after the first erase, though
    // earlier blocks may already have been cleansed.
    for (int block = 0; block < flash.getBlockCount(); ++block) {
      boolean free = true;
      boolean clean = true;
      for (int page = 0; page < PAGES_PER_BLOCK; ++page) {
        free &= freePPAs.contains(block*PAGES_PER_BLOCK + page);
        clean &= cleanPPAs.contains(block*PAGES_PER_BLOCK + page);
      }
      if (!clean) {
        if (free) {
          // erase
          // erase block and mark pages as clean
          flash.erase(block);
          for (int page = 0; page < PAGES_PER_BLOCK; ++page) {
            dirtyPPAs.remove(block*PAGES_PER_BLOCK + page);
            cleanPPAs.add(block*PAGES_PER_BLOCK + page);
          }
          if (!eraseAll) break;
        } else if (cleanse) {
          // cleanse
          cleanseBlock(block);
        }
      }
    }
  }

  /** Cleanse a block.
   *
   * @param block Index of the dirty block.
   */
  private void cleanseBlock(int block) throws StoreException {
    // Each page occupies a pPageSize slot in this block-sized buffer.
    byte[] buf = new byte[flash.getBlockSize()];
    int page = 0;
    // Occupied pages are packed to the front of the block. The target slot never exceeds p, and
    // all lower pages were handled already, so no unread page is overwritten. E.g. with 4 pages
    // per block, occupied pages 9 and 11 of block 2 move to 8 and 9.
    for (int p = 0; p < PAGES_PER_BLOCK; ++p) {
      int ppa = block*PAGES_PER_BLOCK + p;
      if (occupiedPPAs.contains(ppa)) {
        // relocate
        readPPA(ppa, buf, page*pPageSize);
        int lpa = getLPA(ppa);
        releasePPA(ppa);
        dirtyPPAs.remove(ppa);
        cleanPPAs.add(ppa);
        allocatePPA(lpa, block*PAGES_PER_BLOCK + page);
        ++page;
      }
    }
    // From the erase until the writes below finish, the packed pages exist only in buf. writePPA
    // marks each rewritten page dirty again.
    flash.erase(block);
    for (int p = 0; p < PAGES_PER_BLOCK; ++p) {
      dirtyPPAs.remove(block*PAGES_PER_BLOCK + p);
      cleanPPAs.add(block*PAGES_PER_BLOCK + p);
    }
    for (int p = 0; p < page; ++p) {
      writePPA(block*PAGES_PER_BLOCK + p, buf, p*pPageSize);
    }
  }
  
}
