/*
 * Writes one record per buffer page operation to a trace file, through a singleton that reads its
 * settings from BufferProperties only once, when first created. If TRACE_ENABLE is set then, the
 * file named by TRACE_FILE is opened either as a binary stream or as text lines of "count
 * container page type", the format NativeReplayer parses. When tracing is off, trace and flush
 * return at once. With TRACE_STAT on, trace also keeps counters that flush prints after writing
 * out buffered output.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.util.StrUtil;

public class NativeTracer {
    /**
     * Type codes stored as the last field of each record; NativeReplayer compares its parsed
     * integers against these constants.
     */
    public static final byte FIX = 0;
    public static final byte UNFIX = 1;
    public static final byte READ = 2;
    public static final byte UPDATE = 3;
    public static final byte ALLOCATE = 4;
    public static final byte RELEASE = 5;

    /**
     * Created on the first getInstance call; since configuration is read only then, later changes
     * to the trace settings have no effect.
     */
    private static NativeTracer INSTANCE = null;

    private boolean enabled = false;

    private DataOutputStream dos;

    private PrintWriter tos;

    /**
     * Printed as the first field of each text line, but incremented only when stat is on and the
     * record is a FIX, and reported by flush as the number of page requests.
     */
    private int count;

    private boolean binary = false;
    /**
     * stat becomes true only if TRACE_STAT is present and true, yet distinctPages is created
     * whenever the key is present.
     */
    private boolean stat;
    private int rcount;
    private int wcount;
    private Set<Integer> distinctPages;

    public static NativeTracer getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        INSTANCE = new NativeTracer();
        return INSTANCE;
    }

    private NativeTracer() {
        // check returning non-null is taken to mean the key exists, so getBoolean is only called
        // for a configured key.
        if (xtc.server.util.Config.check(BufferProperties.TRACE_ENABLE) != null && xtc.server.util.Config.getBoolean(BufferProperties.TRACE_ENABLE)) {
            enabled = true;

            if (xtc.server.util.Config.check(BufferProperties.TRACE_BIN) != null) {
                binary = xtc.server.util.Config.getBoolean(BufferProperties.TRACE_BIN);
            }

            if (xtc.server.util.Config.check(BufferProperties.TRACE_STAT) != null) {
                stat = xtc.server.util.Config.getBoolean(BufferProperties.TRACE_STAT);
                distinctPages = new HashSet<Integer>();
            }

            String traceFile = xtc.server.util.Config.getString(BufferProperties.TRACE_FILE);
            try {
                initOutput(traceFile);
            } catch (BufferException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only one of dos and tos is opened, chosen by binary; trace and flush branch on the same
     * flag, so the other stream is never used.
     */
    private void initOutput(String fileName) throws BufferException {
        try {
            if (binary) {
                dos = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(fileName)));
            } else {
                tos = new PrintWriter(new BufferedWriter(new FileWriter(
                        fileName)));
                count = 0;
            }
        } catch (Exception e) {
            throw new BufferException(e,
                    "failed to initialize the NativeTracer");
        }
    }

    public void trace(int container, int page, byte type) {
        if (!enabled) {
            return;
        }
        try {
            if (binary) {
                // A binary record is 4 + 4 + 1 = 9 bytes: container and page as big-endian ints
                // from DataOutputStream, then the low byte of type.
                dos.writeInt(container);
                dos.writeInt(page);
                dos.write(type);
            } else {
                // For example, count 0, container 3, page 17 and READ give the line "0 3 17 2".
                String s = String.format("%s %s %s %s", count, container, page, type);
                tos.println(s);
            }

            // Only FIX records add to distinctPages, so min and max page number cover fixed pages
            // alone.
            if(stat){
                if (type == FIX) {
                    count++;
                    distinctPages.add(page);
                } else if (type == UPDATE) {
                    wcount++;
                } else if (type == READ) {
                    rcount++;
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void flush() throws BufferException {
        if (!enabled) {
            return;
        }
        try {
            if (binary) {
                dos.flush();
            } else {
                tos.flush();
            }
        } catch (IOException e) {
            throw new BufferException(e, "failed to flush the trace");
        }

        if(stat){
            System.out.println(StrUtil.formatKeyValue("number of page requests", count));
            System.out.println(StrUtil.formatKeyValue("number of distinct pages", distinctPages.size()));
            // Collections.min and max throw NoSuchElementException when no FIX was traced.
            System.out.println(StrUtil.formatKeyValue("min page number", Collections.min(distinctPages).intValue()));
            System.out.println(StrUtil.formatKeyValue("max page number", Collections.max(distinctPages).intValue()));
            System.out.println(StrUtil.formatKeyValue("number of reads", rcount));
            System.out.println(StrUtil.formatKeyValue("number of updates", wcount));
            // A fraction between 0 and 1, e.g. 10 updates and 30 reads give 0.25.
            System.out.println(StrUtil.formatKeyValue("update percentage", (wcount/((double)(rcount+wcount)))));
        }
    }
}
