package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * This policy marks the frame that will be needed furthest in the future as
 * victim.</br> This policy behaves like an oracle and therefore is not
 * available in real systems.
 *
 */
public final class MIN extends AbstractPolicy {
    private int[] refs;

    private int refPointer = 0;

    private List<MINFrame> frames;

    public MIN(int frameCount, int[] refs) {
        System.out.println(getClass().getSimpleName());
        this.refs = refs;
        frames = new LinkedList<MINFrame>();
        for (int i = 0; i < frameCount; i++) {
            frames.add(new MINFrame());
        }
    }

    @Override
    public void fix(Frame frame) {
        refPointer++;
    }

    @Override
    public Frame getVictim() {
        // temp starts at 0, so a page needed at the current position, distance 0, can never be
        // chosen; if every unfixed frame has distance 0, victim stays null.
        int temp = 0;
        MINFrame victim = null;
        /** check which of all the free frames is needed last */
        for (MINFrame next : frames) {
            if (!next.isFixed()) {
                int future = next.getFuture();
                if (temp < future) {
                    temp = future;
                    victim = next;
                }
            }
        }
        if (victim == null) {
            System.err.println("no free frames available");
        }
        return victim;
    }

    @Override
    public List<? extends Frame> getFrames() {
        return frames;
    }

    final class MINFrame extends Frame {

        /**
         * Distance in references until this page is needed again. Empty frames give MAX_VALUE and
         * pages never referenced again give MAX_VALUE-1, so empty frames are preferred, then pages
         * not needed again.
         */
        public int getFuture() {
            int future = Integer.MAX_VALUE;
            if (getPage() != null) {
                future = Integer.MAX_VALUE - 1;
                for (int i = refPointer; i < refs.length; i++) {
                    if (refs[i] == getPageNo()) {
                        future = i - refPointer;
                        break;
                    }
                }
            }
            return future;
        }
    }

}
