/*
 * Replays a comma-separated trace of "type,number" lines straight against a BufferPool over a
 * DefaultBlockSpace, in the mode run selects. INIT scans the trace for the highest page number,
 * creates the block space and allocates enough pages for it. WORK reopens the same space and, for
 * each record, fixes the page, reads or overwrites it and unfixes it, timed between the SAM stages
 * of AddOnDealer. Trace page numbers are shifted by START_PAGE_NUMBER in both phases, and
 * storeRoot, fileName, the sizes and clearBuffer must be set before run.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.util.Config;

public class Replayer {

    public enum Mode {
        INIT, WORK
    };

    /**
     * Added to every trace page number in work; init allocates START_PAGE_NUMBER + max + 1 pages,
     * e.g. 103 for a highest number of 100, so shifted numbers 2 to 102 exist.
     */
    public static final int START_PAGE_NUMBER = 2;

    /**
     * the root directory where the data file resides
     */
    protected String storeRoot = "/dev/shm/volatile";

    Mode mode = Mode.WORK;

    String fileName;

    int bufferSize = 4096;

    int pageSize = 4096;

    protected final int CONTAINER_NO = 0;

    boolean clearBuffer = false;

    /**
     * Any exception from either phase is printed and ends the JVM with status 1.
     */
    public void run() {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName));

            if (mode == Mode.INIT) {
                init(reader);
            } else {
                work(reader);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

    }

    void init(BufferedReader reader) throws StoreException, BufferException {

        int maxNumber = 0;
        // On an empty trace minNumber stays at Integer.MAX_VALUE and maxNumber at 0 when printed.
        int minNumber = Integer.MAX_VALUE;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the text after the first comma is parsed; a line without a comma has
                // indexOf -1, so the whole line is parsed.
                int number = Integer.parseInt(line.substring(line.indexOf(",") + 1));

                if (maxNumber < number) {
                    maxNumber = number;
                }

                if (minNumber > number) {
                    minNumber = number;
                }
            }
            System.out.format("min: %s, max: %s %n", minNumber, maxNumber);

        } catch (NumberFormatException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        BlockSpace space = new DefaultBlockSpace(storeRoot, CONTAINER_NO);
        space.create(pageSize, getContainerInitSize(maxNumber),
                getContainerInitSize(maxNumber));

        BufferPool pool = new BufferPool(space, bufferSize);
        pool.open();

        for (int i = 0; i <= (START_PAGE_NUMBER + maxNumber); i++) {
            Page page = pool.allocate(-1);
            pool.unfix(page);
        }

        pool.close();
    }

    protected int getContainerInitSize(int maxNumber) {
        // Rounds up to the next multiple of 1024 strictly above maxNumber: 1023 gives 1024, 1024
        // gives 2048, 0 gives 1024.
        return ((maxNumber / 1024) + 1) * 1024;
    }

    void work(BufferedReader reader) throws BufferException {

        BlockSpace space = new DefaultBlockSpace(storeRoot, CONTAINER_NO);
        BufferPool pool = new BufferPool(space, bufferSize);
        pool.open();

        // A zero-filled page image; every update replaces the whole page with zeros.
        byte[] data = new byte[pageSize];

        String ip = Config.getString("xtc.server.sam.host");
        int port = Config.getInteger("xtc.server.sam.port");
        AddOnDealer.getInstance().enableSamCC(ip, port);
        AddOnDealer.getInstance().stageStart();

        long time = System.currentTimeMillis();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int type = Integer.parseInt(line.substring(0, line.indexOf(",")));
                int number = Integer.parseInt(line.substring(line.indexOf(",") + 1));

                number += START_PAGE_NUMBER;

                // Type 0 reads the middle byte and type 1 overwrites the page; records of any
                // other type are skipped without fixing a page.
                if (type == 0 || type == 1) {
                    Page page = pool.fix(number);

                    if (type == 0) {
                        // read
                        page.readByte(page.getPageSize() / 2);
                    } else if (type == 1) {
                        // update
                        page.replacePage(data);
                    }

                    // Each page is unfixed right after its single access, so no page stays fixed
                    // between records.
                    pool.unfix(page);
                }
            }

            if (clearBuffer) {
                pool.flush();
            }
        } catch (NumberFormatException e) {
            // A malformed line ends the replay early, but the statistics, timing and close below
            // still run.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AddOnDealer.getInstance().stageEnd();

        System.out.format("time used: %s ms %n",  System.currentTimeMillis()-time);

        // The pool is closed after the time is printed, so closing is not part of the measured
        // time.
        pool.close();
    }
}
