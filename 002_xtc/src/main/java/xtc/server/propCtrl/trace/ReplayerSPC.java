/*
 * Replays block-level I/O traces whose lines have five comma-separated fields: field 1 a sector
 * number, field 2 an I/O size and field 3 the operation. Each record maps to a run of consecutive
 * pages, starting at the sector number divided by the sectors per page, with the size rounded up
 * to whole pages. INIT allocates every page of each run that the pool does not yet use, and WORK
 * fixes each page of the run and either overwrites or reads it. Unlike the parent, page numbers
 * are used without the START_PAGE_NUMBER shift, and lines with any other field count are skipped.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.util.Config;

public class ReplayerSPC extends Replayer {

    @Override
    void init(BufferedReader reader) throws StoreException, BufferException {

        BlockSpace space = new DefaultBlockSpace(storeRoot, CONTAINER_NO);
        // The block space is created with fixed size arguments instead of sizes derived from the
        // trace as in the parent.
        space.create(pageSize, 4096, 1.0);

        BufferPool pool = new BufferPool(space, bufferSize);
        pool.open();

        try {
            String line;
            while((line = reader.readLine()) != null){
                Logger.getLogger(getClass()).debug("line: "+line);
                String[] fields = line.split("\\,");

                // Header or malformed lines are skipped silently, as long as they do not have
                // exactly five fields.
                if(fields.length!=5){
                    continue;
                }

                //sector number
                int sno = Integer.parseInt(fields[1]);
                //io size
                int ioSize = Integer.parseInt(fields[2]);

                // Sectors per page, taking sectors as 512 bytes, e.g. 4096 / 512 = 8.
                int spp = pageSize/512;

                // For example, sector 20 with size 10 and 8 sectors per page gives page 20 / 8 = 2
                // and, since 10 % 8 = 2, a run of 10 / 8 + 1 = 2 pages, namely 2 and 3.
                int pageNo = sno/spp;
                int seqSize = ioSize%spp ==0? ioSize/spp:(ioSize/spp)+1;

                Logger.getLogger(getClass()).debug(String.format("pageNo: %s, seqSize: %s", pageNo, seqSize));

                for(int i=0;i<seqSize;i++){
                    // Overlapping runs reach the same page more than once, so allocation happens
                    // only for pages the pool does not already use.
                    if(!pool.isUsed(pageNo)){
                        Page page = pool.allocate(pageNo);
                        Logger.getLogger(getClass()).debug("pageNo: "+pageNo);
                        pool.unfix(page);
                    }
                    pageNo++;
                }
            }

        } catch (NumberFormatException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        pool.close();

    }

    @Override
    void work(BufferedReader reader) throws BufferException {

        // Container 0 here matches CONTAINER_NO, which init used to create the space.
        BufferPool pool = new BufferPool(new DefaultBlockSpace(storeRoot, 0), bufferSize);
        pool.open();

        byte[] data = new byte[pageSize];

        String ip = Config.getString("xtc.server.sam.host");
        int port = Config.getInteger("xtc.server.sam.port");
        AddOnDealer.getInstance().enableSamCC(ip, port);

        AddOnDealer.getInstance().stageStart();

        long time = System.currentTimeMillis();

        try {
            String line;
            while((line = reader.readLine()) != null){
                String[] fields = line.split(",");

                if(fields.length!=5){
                    continue;
                }

                //sector number
                int sno = Integer.parseInt(fields[1]);
                //io size
                int ioSize = Integer.parseInt(fields[2]);

                //read or write
                String op = fields[3];

                int spp = pageSize/512;

                int pageNo = sno/spp;
                int seqSize = ioSize%spp ==0? ioSize/spp:(ioSize/spp)+1;

                for(int i=0;i<seqSize;i++){
                    // No isUsed check is made here, so this relies on init having allocated every
                    // page the trace touches.
                    Page page = pool.fix(pageNo);

                    // Only the operation "w", in either case, overwrites the page with zeros; any
                    // other value is treated as a read.
                    if(op.equalsIgnoreCase("w")){
                        page.replacePage(data);
                    }else{
                        page.readByte(page.getPageSize()/2);
                    }

                    pool.unfix(page);

                    pageNo++;
                }
            }

            if(clearBuffer){
                pool.flush();
            }
        } catch (NumberFormatException e) {
            // A bad number ends the replay early, but stageEnd, the timing output and close still
            // run.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AddOnDealer.getInstance().stageEnd();

        System.out.format("time used: %s ms %n",  System.currentTimeMillis()-time);

        pool.close();
    }

}
