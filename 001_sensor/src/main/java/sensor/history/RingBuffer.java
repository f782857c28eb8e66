/*
 * Delays a stream of BigDecimal values by a fixed number of calls. Each putAndGet stores its
 * argument in the head slot and returns the tail slot, then both indices step forward together.
 * With capacity n the result is the value put n-1 calls earlier, or zero until that many puts have
 * happened.
 */
package sensor.history;

import java.math.BigDecimal;

public class RingBuffer {
    private BigDecimal buffer[];

    private int ptrToFirstElement, ptrToLastElement;
    private int capacity;

    private final Object synchronizationSemaphore = new Object();

    /**
     * Trace with capacity 3: puts of a, b, c return 0, 0, a.
     */
    public BigDecimal putAndGet(BigDecimal valueToPut) {
        BigDecimal valueToGet;
        
        synchronized (synchronizationSemaphore) {
            buffer[ptrToFirstElement] = calculateNewValue(valueToPut);
            valueToGet = buffer[ptrToLastElement];

            advanceBuffer();
        }

        return valueToGet;
    }

    private BigDecimal calculateNewValue(BigDecimal valueToPut) {
        // A null argument throws NullPointerException here, before either index moves.
        return valueToPut.add(BigDecimal.ZERO);
    }

    private void advanceBuffer() {
        ptrToFirstElement++;
        ptrToLastElement++;

        if (ptrToFirstElement == capacity)
            ptrToFirstElement = 0;

        if (ptrToLastElement == capacity)
            ptrToLastElement = 0;

        buffer[ptrToFirstElement] = new BigDecimal(0);
    }

    private void initBuffer() {
        for (int i = 0; i < capacity; i++)
            buffer[i] = BigDecimal.ZERO;
    }

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.buffer = new BigDecimal[capacity];

        ptrToFirstElement = 0;
        // Tail starts one ahead of head, so it reads the oldest slot; with capacity 1 that wraps to
        // the head slot 0.
        ptrToLastElement = 1 % capacity;

        initBuffer();
    }
}
