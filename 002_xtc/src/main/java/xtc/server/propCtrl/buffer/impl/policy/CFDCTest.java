/*
 * Drives a buffer pool of 4 frames with a CFDC7 policy over a block space in STORE_ROOT. It first
 * allocates and releases 16 pages, then reopens a pool on the same space and policy. It then
 * replays a seeded reference string, replacing a page's block whenever the matching write flag is
 * set, and prints the references and flags.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Random;

import org.junit.Test;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;

public class CFDCTest {
  
  static final String STORE_ROOT = "/dev/shm/volatile";

  @Test
  public final void testGetVictim() throws StoreException, BufferException {
    
    CFDC7 cfdc = new CFDC7(4, 2.0, 2);
    
    // Fixed seed 13 makes the references, write flags and block contents repeat from run to run.
    Random random = new Random(13);
    
    BlockSpace space = new DefaultBlockSpace(STORE_ROOT, 0);
    space.create(4096, 16, 0.5);
    
    BufferPool pool = new BufferPool(space, cfdc, 4);
    pool.open();
    
    for (int i = 0; i < 16; i++) {
      pool.unfix(pool.allocate(-1));
    }
    
    pool.close();
    
    pool = new BufferPool(space, cfdc, 4);
    pool.open();
    
    int[] refs = RefGen.generateRefs(random, 0.3, 16, 10);
    boolean[] writes = RefGen.genearateOps(random, 0.5, 16);
    
    for (int ref : refs) {
      System.out.format("%2s ", ref);
    }
    System.out.println();
    for (boolean write : writes) {
      System.out.format("%2s ", write ? 1 : 0);
    }
    System.out.println();
    
    for (int i = 0; i < refs.length; i++) {
      Page page = pool.fix(refs[i]);
      if (writes[i]) {
        page.replacePage(RefGen.makeBlock(4096, random));
      }
      pool.unfix(page);
    }
    
  }

}
