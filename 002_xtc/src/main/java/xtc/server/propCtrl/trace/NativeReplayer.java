/*
 * Replays a text trace of buffer page operations against a BufferManager in two separate phases
 * that share bufferSize, pageSize, clearBuffer and the container file name inherited from
 * XReplayer. initImpl reads the whole trace once, prints request statistics, then creates
 * container 0 and allocates pages 0 through the highest traced page number so the work phase has
 * pages to fix. workImpl reopens that buffer, reads the trace again and turns each record type
 * from NativeTracer into a fix, unfix, read, update, allocate or release call. Handles of fixed or
 * allocated pages are kept in a map keyed by page number. The timed run is bracketed by the SAM
 * add-on stages of AddOnDealer.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.log.LogException;
import xtc.server.util.Config;
import xtc.server.util.StrUtil;

public class NativeReplayer extends XReplayer {

    @Override
    void initImpl(BufferedReader reader) throws XTCexception, BufferException,
            LogException {

        // NativeTracer reads this flag only when its singleton is first created, so it is cleared
        // before any buffer work is done here.
        Config.set(BufferProperties.TRACE_ENABLE, false);

        long time = System.currentTimeMillis();

        int minNumber = -1;
        int maxNumber = -1;

        int reads = 0;
        int updates = 0;
        int allocates = 0;

        // Holds every page number seen, whatever the record type; if the trace is empty,
        // Collections.min and max below throw NoSuchElementException.
        Set<Integer> numbers = new HashSet<Integer>();

        try {
            String line;
            while((line = reader.readLine()) != null){
                //format: sequence container page type
                String[] pair = line.split(" ");

                // A line with fewer than four space-separated fields throws
                // ArrayIndexOutOfBoundsException, which these catch clauses do not handle; the
                // container field is parsed but never used.
                int container   = Integer.parseInt(pair[1]);
                int number  = Integer.parseInt(pair[2]);
                int type       = Integer.parseInt(pair[3]);

                numbers.add(number);

                // FIX records count as allocates, while only reads plus updates are reported as
                // page requests.
                if(type==NativeTracer.FIX){
                    //fix
                    allocates++;
                    numbers.add(number);
                }else if(type==NativeTracer.UPDATE){
                    //update
                    updates++;
                }else if(type==NativeTracer.READ){
                    //read
                    reads++;
                }

            }

            minNumber = Collections.min(numbers);
            maxNumber = Collections.max(numbers);

            System.out.println(StrUtil.formatKeyValue("number of page requests", reads+updates));
            System.out.println(StrUtil.formatKeyValue("number of distinct pages", numbers.size()));
            System.out.println(StrUtil.formatKeyValue("min page number", minNumber));
            System.out.println(StrUtil.formatKeyValue("max page number", maxNumber));
            System.out.println(StrUtil.formatKeyValue("number of reads", reads));
            System.out.println(StrUtil.formatKeyValue("number of updates", updates));
            // Prints a fraction rather than a percent, e.g. 30 reads and 10 updates give 10/40 =
            // 0.25; with neither, the double division yields NaN.
            System.out.println(StrUtil.formatKeyValue("update percentage", ((double)updates/(reads+updates))));

        } catch (NumberFormatException e) {
            // Parse and read failures abort initialization as unchecked exceptions, so no
            // container is created.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        TaMgrMockup ta = new TaMgrMockup();
        BufferManager manager = new BufferManagerImpl(ta.getLog());
        // The container is created for id 0, and both size arguments are derived from the highest
        // page number through getContainerInitSize.
        manager.createBuffer(bufferSize, pageSize, 0, getCntFileName(), getContainerInitSize(maxNumber), getContainerInitSize(maxNumber));

        XTCtransaction transaction = ta.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);

        Buffer buffer = manager.getBufferForContainer(0);

        // Allocates maxNumber + 1 pages, e.g. 501 for a highest page number of 500, and unfixes
        // each right away so no page stays fixed.
        for(int i=0;i<=maxNumber;i++){

            PageHandle handle = buffer.allocatePage(transaction);

            buffer.unfixPage(handle);
        }

        buffer.clear();
        buffer.shutdown(false);

        System.out.format("time used for initialization: %s%n",  System.currentTimeMillis()-time);

    }

    @Override
    void workImpl(BufferedReader reader)
            throws BufferException, XTCexception, LogException {

        Config.set(BufferProperties.TRACE_ENABLE, false);

        TaMgrMockup ta = new TaMgrMockup();
        BufferManager manager = new BufferManagerImpl(ta.getLog());
        // Reopens container 0 from the file named by getCntFileName instead of creating it, so
        // initImpl must already have run against the same file name.
        manager.startBuffer(bufferSize, 0, getCntFileName());

        Buffer buffer = manager.getBufferForContainer(0);

        XTCtransaction transaction = ta.beginWork(XTCtransaction.ISOLATIONLEVEL_SERIALIZABLE, XTCtransaction.LOCKDEPTH_MAX, XTCtransaction.TRANSACTIONTYPE_READWRITE, "", "", null);

        // A second FIX of the same page number replaces the earlier handle here without unfixing
        // it.
        Map<Integer, PageHandle> handles = new HashMap<Integer, PageHandle>();



        // The timer starts before SAM is set up, so the reported time includes the JMX reset calls
        // made in stageStart.
        long time = System.currentTimeMillis();

        String ip = Config.getString("xtc.server.sam.host");
        int port = Config.getInteger("xtc.server.sam.port");
        // SAM is enabled directly with the configured host and port, whatever add-on names were
        // passed to initAddOns.
        AddOnDealer.getInstance().enableSamCC(ip, port);
        AddOnDealer.getInstance().stageStart();

        try {
            String line;
            while((line = reader.readLine()) != null){
                //format: sequence container page type
                String[] pair = line.split(" ");

                int container   = Integer.parseInt(pair[1]);
                int number  = Integer.parseInt(pair[2]);
                int type       = Integer.parseInt(pair[3]);

                if(type==NativeTracer.FIX){
                    // Page ids always use container 0, ignoring the container field of the record.
                    PageHandle handle = buffer.fixPage(transaction, new PageID(0, number));

                    handles.put(number, handle);

                }else if(type==NativeTracer.UPDATE){

                    PageHandle handle = handles.get(number);

                    if(handle!=null){
                        // An update writes the byte 1 at the middle of the page, e.g. offset 2048
                        // for a 4096-byte page.
                        handle.writeByte(pageSize/2, (byte) 1);
                    }else{
                        // Updates and reads are only applied to pages whose handle is currently
                        // held from a FIX or ALLOCATE record; any other such record is logged and
                        // skipped.
                        Logger.getLogger(getClass()).warn("ignored update to non-existing page: "+number);
                    }

                }else if(type==NativeTracer.READ){

                    PageHandle handle = handles.get(number);

                    if(handle!=null){
                        //read
                        handle.readByte(0);
                    }else{
                        Logger.getLogger(getClass()).warn("ignored read to non-existing page: "+number);
                    }
                }else if(type==NativeTracer.UNFIX){
                    // Removing the handle makes later reads or updates of this page be ignored
                    // until it is fixed again.
                    PageHandle handle = handles.remove(number);
                    if (handle != null) {
                      buffer.unfixPage(handle);
                    }
                } else if (type == NativeTracer.ALLOCATE) {
                    PageHandle handle = buffer.allocatePage(transaction, new PageID(0, number), false, -1L);
                    handles.put(number, handle);
                } else if (type == NativeTracer.RELEASE) {
                    buffer.deletePage(transaction, handles.remove(number), false, -1L);
                }
            }

            if(clearBuffer){
                buffer.clear();
            }

            buffer.shutdown(true);
        } catch (NumberFormatException e) {
            // On a parse or read error the loop stops early, but stageEnd and the timing output
            // below still run.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Prints the SAM metric differences gathered since stageStart and stops its sampler.
        AddOnDealer.getInstance().stageEnd();

        System.out.format("time used: %s ms %n",  System.currentTimeMillis()-time);
    }

}
