package xtc.server.accessSvc.idxMgr.content;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.nodeSvc.XTCdeweyID;

public interface ContentIndexIterator {

    /**
     * Returns the DeweyID of the current entry.
     * @return {@link XTCdeweyID} of the current entry
     * @throws IndexAccessException
     */
    XTCdeweyID getDeweyID() throws IndexAccessException;
    
    /**
     * Returns the indexed content of the current entry.
     */
    String getContent() throws IndexAccessException;
    
    void close() throws IndexAccessException;

    /**
     * Advances to the next entry; returns false when none remains.
     */
    boolean next() throws IndexAccessException;
}
