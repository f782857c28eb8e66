/*
 * Checks the victim order of LRU2 through both constructors by fixing and unfixing frames and
 * comparing each getVictim result with the expected entry of getFrames.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.propCtrl.buffer.impl.Frame;

public class LRUTest {
    @Test
    public final void testLRU() {
        LinkedList<LRU2.LRUFrame> list = new LinkedList<LRU2.LRUFrame>();
        for (int i = 0; i < 3; i++) {
            list.add(new LRU2.LRUFrame());
        }
        // Here frames share the list order, so after fixing 0 and then 1 the untouched frame 2 is
        // left at the tail. Fixing 2 then leaves 0 oldest, and fixing 0 leaves 1.
        LRU2 lru = new LRU2(list);
        List<Frame> frames = new ArrayList<Frame>();
        frames.addAll(lru.getFrames());
        lru.fix(frames.get(0));
        lru.fix(frames.get(1));
        lru.unfix(frames.get(0));
        lru.unfix(frames.get(1));
        Frame f = lru.getVictim();

        Assert.assertEquals(frames.get(2), f);
        lru.fix(f);

        lru.unfix(f);

        Assert.assertEquals(frames.get(0), lru.getVictim());
        lru.fix(frames.get(0));
        lru.unfix(frames.get(0));

        Assert.assertEquals(frames.get(1), lru.getVictim());

    }

    @Test
    public final void testGetVictim() {
        // The public constructor stores frames reversed against the recency list, so index 0
        // starts at the tail. Even so, after fixing indices 0 and 1 the untouched index 2 is the
        // victim, giving the same expectations as testLRU.
        LRU2 lru = new LRU2(3);
        List<Frame> frames = new ArrayList<Frame>();
        frames.addAll(lru.getFrames());
        lru.fix(frames.get(0));
        lru.fix(frames.get(1));
        lru.unfix(frames.get(0));
        lru.unfix(frames.get(1));
        Frame f = lru.getVictim();

        Assert.assertEquals(frames.get(2), f);
        lru.fix(f);

        lru.unfix(f);

        Assert.assertEquals(frames.get(0), lru.getVictim());
        lru.fix(frames.get(0));
        lru.unfix(frames.get(0));

        Assert.assertEquals(frames.get(1), lru.getVictim());

        doIt(new LRU2(3));

    }

    /**
     * Each victim is fixed and unfixed, which moves it off the tail. Over six rounds the victims
     * therefore cycle through getFrames in index order twice and end back at index 0.
     */
    private void doIt(LRU2 lru) {
        for (int i = 0; i < 6; i++) {
            Frame f = lru.getVictim();
            Assert.assertNotNull(f);
            Assert.assertEquals(lru.getFrames().get(i % lru.getFrames().size()),
                                f);
            lru.pageFetched(f);
            lru.fix(f);
            lru.unfix(f);
        }
        Assert.assertNotNull(lru.getVictim());
        Assert.assertEquals(lru.getFrames().get(0), lru.getVictim());
    }
}
