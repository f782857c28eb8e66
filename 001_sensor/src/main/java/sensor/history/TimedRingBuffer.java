/*
 * Keeps a time-sliced history of BigDecimal values by splitting timespan into capacity slots of
 * equal length. putAndGet first moves head and tail past every slot whose span has elapsed,
 * zeroing each new head slot. It then stores the value in the head slot and returns the tail slot.
 * Several puts within one slot overwrite each other, and slots skipped with no put read back as
 * zero.
 */
package sensor.history;

import java.math.BigDecimal;

public class TimedRingBuffer {
    private BigDecimal buffer[];

    private int ptrToFirstElement, ptrToLastElement;
    private int capacity;

    private long elementSpan;
    private long currentElementTime;

    private final Object synchronizationSemaphore;

    public BigDecimal putAndGet(BigDecimal valueToPut) {
        BigDecimal valueToGet;

        synchronized (synchronizationSemaphore) {
            advanceBuffer();
            buffer[ptrToFirstElement] = calculateNewValue(valueToPut);

            valueToGet = buffer[ptrToLastElement];
        }

        return valueToGet;
    }

    private BigDecimal calculateNewValue(BigDecimal valueToPut) {
        return valueToPut.add(BigDecimal.ZERO);
    }

    // moves forward one slot for every element span that has fully elapsed
    private void advanceBuffer() {
        // Adding elementSpan, rather than resetting to the current time, keeps slot boundaries
        // aligned to construction time. With span 1000 from t=0, a put at t=2600 advances twice
        // and leaves the clock at 2000.
        while (currentElementTime + elementSpan < System.currentTimeMillis()) {
            ptrToFirstElement++;
            ptrToLastElement++;

            if (ptrToFirstElement == capacity)
                ptrToFirstElement = 0;

            if (ptrToLastElement == capacity)
                ptrToLastElement = 0;

            buffer[ptrToFirstElement] = new BigDecimal(0);
            currentElementTime += elementSpan;
        }
    }

    private void initBuffer() {
        for (int i = 0; i < capacity; i++)
            buffer[i] = BigDecimal.ZERO;
    }

    public TimedRingBuffer(long timespan, int capacity) {
        // With timespan 60000 and capacity 60, each slot covers 1000 ms; a capacity of 0 fails
        // here with ArithmeticException.
        if (timespan % capacity > 0)
            throw new IllegalArgumentException(String.format("%s must be a multiple of %s.", timespan, capacity));

        this.synchronizationSemaphore = new Object();

        this.capacity = capacity;
        this.elementSpan = timespan / capacity;
        this.buffer = new BigDecimal[capacity];

        ptrToFirstElement = 0;
        ptrToLastElement = 1 % capacity;

        initBuffer();

        this.currentElementTime = System.currentTimeMillis();
    }
}
