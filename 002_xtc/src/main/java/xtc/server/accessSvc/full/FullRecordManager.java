/*
 * Stores XML nodes as full records in a B+-tree document index keyed by DeweyID bytes, and
 * navigates and updates them. Each navigation method opens an index iterator at a key derived from
 * the input node's DeweyID, checks how the found key relates to that node in the tree, decodes the
 * record through the shared FullNodeBuilder, and stores the iterator's page ID and LSN in the
 * result as hints for the next lookup. Update methods change the index and report each affected
 * node to subtree listeners, in DELETE or INSERT mode, built by getListener. Subtree loading
 * parses input through a SubtreeHandler whose first listener writes the records. Index errors are
 * wrapped in XTCexception.
 */
package xtc.server.accessSvc.full;

import java.util.ArrayList;
import java.util.List;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.listener.DebugListener;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeHandler;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.accessSvc.record.ChildTextsStream;
import xtc.server.accessSvc.record.XTCrecordMgr;
import xtc.server.metaData.Locator;
import xtc.server.metaData.statistics.StatisticsContentHandler;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.compression.TextCompressor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

/**
 * Record manager where every node, including its name vocabulary ID and value, lives in one index
 * entry, so reading a node never needs a second lookup.
 */
public class FullRecordManager implements XTCrecordMgr {

  /**
   * Single BPlusIndex shared by all documents; each call selects the document by passing that
   * document's root page ID to open, read or createIndex.
   */
  protected Index index;
  protected BufferManager bufferManager;
  protected DictionaryMgr dictionaryMgr;
  protected IndexManager indexManager;
  
  /**
   * Encodes and decodes record bytes; it gets the dictionary in the constructor, which it needs to
   * build named nodes.
   */
  protected FullNodeBuilder recordAccess = new FullNodeBuilder();
  
  
  /**
   * Keeps the buffer, dictionary and index managers for later calls and creates the index instance
   * over the same buffer manager.
   */
  public FullRecordManager(BufferManager bm, DictionaryMgr dm, IndexManager indexManager) {
    bufferManager = bm;
    dictionaryMgr = dm;
    this.indexManager = indexManager;
    
    // init index instance
    index = new BPlusIndex(bufferManager);
    recordAccess.setDictionaryMgr(dm);
  }

  /**
   * Deletes each listed page in list order under the transaction. The locator argument is not
   * read.
   */
  public void delete(XTCtransaction ta, Locator l, ArrayList<PageID> pageList) throws XTCexception {
    Buffer localBuffer = null;
    PageHandle pageHandle = null;
    try {
      for (int i = 0; i < pageList.size(); i++) {
        localBuffer = bufferManager.getBufferForPage(pageList.get(i));
        pageHandle = localBuffer.fixPage(ta, pageList.get(i));
        // Each page is fixed and latched exclusively before deletion and released in reverse
        // order, also when the deletion fails.
        pageHandle.latch.latchExclusive();
        try {
          localBuffer.deletePage(ta, pageHandle, true, -1);
        } finally {
          pageHandle.latch.unlatch();
          localBuffer.unfixPage(pageHandle);
        }
      }
    } catch (BufferException be) {
      // A buffer failure stops the loop, so the pages after the failing one stay in place, and the
      // cause is turned into text.
      throw new XTCexception(this.getClass(), "delete", "BufferError:" + be.getStackTrace());
    }
  }
  

  
  /**
   * Removes a node and its whole subtree from the document index. Each record is decoded and
   * reported to the DELETE listeners before its entry is deleted, so listeners still see names and
   * values.
   */
  public void deleteRecord(XTCtransaction ta, XTCnode node) throws XTCexception {
    // get information
    XTCdeweyID deweyID = node.getDeweyID();
    int vocID = -1;
    int docID = deweyID.getDocID();
    Locator locator = node.getLocator();
    PageID docIndexRootID = locator.getRootPageID();

    try {
      IndexIterator indexIterator = index.open(ta,
          docIndexRootID, SearchMode.LEAST_HAVING_PREFIX, 
          deweyID.toBytes(), null, OpenMode.UPDATE);
      // getListener always puts a DebugListener first, so this list is never empty.
      List<SubtreeListener> listener = this.getListener(ta, ListenMode.DELETE, locator);

      // Every listener gets begin before any node event and end only after the iterator is closed.
      for (SubtreeListener l: listener)
        l.begin(ta);
      
      // delete all descendants nodes
      while (indexIterator.getKey() != null && new XTCdeweyID(docID,indexIterator.getKey()).isDescendantOrSelfOf(deweyID)) {
        node = recordAccess.buildRecord(ta, locator, new XTCdeweyID(docID, indexIterator.getKey()), indexIterator.getValue());
        // Elements and attributes are reported with the vocabulary ID looked up by name. Text
        // carries no name, so vocID keeps its last value and is not passed.
        switch(node.getType()) {
          case XTCnode.NODETYPE_ELEMENT: {
              vocID = dictionaryMgr.getVocabularyID(ta, node.getName());
              for (SubtreeListener l: listener)
                l.processElement(ta, locator, node.getDeweyID(), vocID, node.getName());
            }
            break;
          case XTCnode.NODETYPE_ATTRIBUTE:
            vocID = dictionaryMgr.getVocabularyID(ta, node.getName());
            for (SubtreeListener l: listener)
              l.processAttribute(ta,locator,node.getDeweyID(),vocID,node.getName(),node.getValue());
            break;
          case XTCnode.NODETYPE_TEXT:
            for (SubtreeListener l: listener)
              l.processText(ta,locator,node.getDeweyID(),node.getValue());
            break;
          default:
            break;
        }        
        // delete entry
        indexIterator.delete();
      }

      indexIterator.close();
      
      for (SubtreeListener l: listener)
        l.end(ta);
      
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
  }

  
  /**
   * Finds an element's attribute by name. The scan starts at the element's attribute root key and
   * walks forward while keys are attributes of the element. It returns the first match, with page
   * hints set, or null once the attributes run out. It throws if the search finds no key at all.
   */
  public XTCnode getAttribute(XTCtransaction ta, XTCnode node, String name) throws XTCexception {
    if (node.getType() != XTCnode.NODETYPE_ELEMENT) {
      throw new XTCexception("Operation is only allowed for element nodes.");
    } 
    
    XTCdeweyID inpDeweyID = node.getDeweyID();
    XTCdeweyID deweyID = inpDeweyID.getAttributeRootID();
    
    Locator locator = node.getLocator();
    PageID docIndexRootID = locator.getRootPageID();

    try {
      // search for record
      IndexIterator i = index.open(ta, docIndexRootID, SearchMode.LEAST_HAVING_PREFIX, 
          deweyID.toBytes(), null, OpenMode.READ);

      // check if record exists
      if (i.getKey() == null) {
        i.close();
        throw new XTCexception(String.format("No record found with key having %s as prefix.",inpDeweyID));
      }
      // iterate of attributes until attribute name matches
      do {
        // Index keys hold only the DeweyID bytes, so the document ID comes from the input node.
        XTCdeweyID recDeweyID = new XTCdeweyID(inpDeweyID.getDocID(), i.getKey());
        if (!recDeweyID.isAttributeOf(inpDeweyID)) {
          i.close();
          return null;
        }
        byte[] value = i.getValue();
        
        XTCnode n = recordAccess.buildRecord(ta, node.getLocator(), recDeweyID, value);
        // The name is matched on the decoded record, which means each attribute before the match
        // is fully built.
        if (n.getName().equals(name)) {
          n.setHintPageID(i.getCurrentPageID());
          n.setHintPageLSN(i.getCurrentLSN());
          i.close();
          return n;
        }
      } while (i.next());
      i.close();
      return null;
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
  }

  
  /**
   * Collects all attributes of an element in key order, each with its own page ID and LSN hints.
   * The search is seeded with the element's own hints.
   */
  public ArrayList<XTCnode> getAttributes(XTCtransaction ta, XTCnode node) throws XTCexception {
    if (node.getType() != XTCnode.NODETYPE_ELEMENT) {
      throw new XTCexception("Operation is only allowed for element nodes.");
    } 
    
    XTCdeweyID inpDeweyID = node.getDeweyID();
    
    Locator locator = node.getLocator();
    PageID docIndexRootID = locator.getRootPageID();

    try {
      // Stays empty and is returned as such when the element has no attributes.
      ArrayList<XTCnode> list = new ArrayList<XTCnode>();
      // search for record
      IndexIterator i = index.open(ta, docIndexRootID, SearchMode.LEAST_HAVING_PREFIX, 
          inpDeweyID.toBytes(), null, OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());

      // check if record exists
      if (i.getKey() == null) {
        // No key at all means even the element record is missing, which is an error rather than an
        // empty result.
        i.close();
        throw new XTCexception(String.format("No record found with key having %s as prefix.",inpDeweyID));
      }
      // skip the element record itself and collect its attributes
      while (i.next()) {
        XTCdeweyID recDeweyID = new XTCdeweyID(inpDeweyID.getDocID(), i.getKey());
        if (!recDeweyID.isAttributeOf(inpDeweyID)) {
          i.close();
          return list;
        }
        byte[] value = i.getValue();
        PageID pid = i.getCurrentPageID();
        long lsn = i.getCurrentLSN();
          
        XTCnode n = recordAccess.buildRecord(ta, node.getLocator(), recDeweyID, value);
        n.setHintPageID(pid);
        n.setHintPageLSN(lsn);
        list.add(n);
      }
      i.close();
      return list;
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
  }
  
  /**
   * Always throws; lookup by ID attribute value is not supported by this manager.
   */
  public XTCdeweyID getDeweyIDforIDattribute(XTCtransaction ta, Locator l, byte[] value) throws XTCexception {
    throw new XTCexception("XTCrecordMgr01 [getDeweyIDforIDattribute] not implemented");
  }
  

  /**
   * Seeks from the element's attribute root key with GREATEST_HAVING_PREFIX_RIGHT and takes the
   * found record as the first child only if its ID lies below the element; otherwise, or at the
   * end of the index, it returns null. Non-elements throw.
   */
  public XTCnode getFirstChild(XTCtransaction ta, XTCnode node) throws XTCexception {
    if (node.getType() == XTCnode.NODETYPE_ELEMENT) {
      XTCdeweyID inpDeweyID = node.getDeweyID();
      XTCdeweyID iDeweyID = inpDeweyID.getAttributeRootID();
      
      Locator locator = node.getLocator();
      PageID docIndexRootID = locator.getRootPageID();
      
      try {
        IndexIterator i = index.open(ta, docIndexRootID, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, 
            iDeweyID.toBytes(), null, OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());
        
        if (i.getKey() == null) {
          i.close();
          return null;
        }
        XTCdeweyID recDeweyID = new XTCdeweyID(inpDeweyID.getDocID(),i.getKey());
        // The check is for any descendant, not only a direct child.
        if (recDeweyID.isDescendantOf(inpDeweyID)) {
          byte[] value = i.getValue();
          PageID pid = i.getCurrentPageID();
          long lsn = i.getCurrentLSN();
          // The iterator is closed before decoding, so the index is no longer held while the
          // record is being built.
          i.close();
          XTCnode n = recordAccess.buildRecord(ta, node.getLocator(), recDeweyID, value);
          n.setHintPageID(pid);
          n.setHintPageLSN(lsn);
          return n;
        }
        else {
          i.close();
          return null;
        }
      } catch (IndexAccessException iae) {
        throw new XTCexception(iae);
      } 
    }
    else
      throw new XTCexception("Operation is only allowed for element nodes.");
  }
  
  /**
   * Returns the node and its whole subtree in key order: subtree root is the node, no range, no
   * test, cardinality -1 (no limit), start included.
   */
  public ArrayList<XTCnode> getFragmentRecords(XTCtransaction ta, XTCnode node) throws XTCexception {
    return getScanPartition(ta, node.getLocator(), node.getDeweyID(), null, null, null, -1, true, false);
  }
  

  /**
   * Finds the last key with the element's prefix, cuts that ID down to level element+1 to get the
   * child on its path, and reads that child with a second seek. For an element at level 2 whose
   * last key is at level 5, the cut gives the level-3 child that contains it. Null if the cut ID
   * is missing, not a child, or the attribute root, which happens when the element's only content
   * is attributes.
   */
  public XTCnode getLastChild(XTCtransaction ta, XTCnode node) throws XTCexception {
    if (node.getType() == XTCnode.NODETYPE_ELEMENT) {
      XTCdeweyID inpDeweyID = node.getDeweyID();
      Locator locator = node.getLocator();
      PageID docIndexRootID = locator.getRootPageID();

      try {
        IndexIterator i = index.open(ta, docIndexRootID, SearchMode.GREATEST_HAVING_PREFIX, inpDeweyID.toBytes(), null, OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());
        if (i.getKey() == null) {
          i.close();
          throw new XTCexception(String.format("No record found with key having %s as prefix.",inpDeweyID));
        }
        
        XTCdeweyID recDeweyID = new XTCdeweyID(inpDeweyID.getDocID(), i.getKey());
        // getAncestorDeweyID takes an absolute level, so level+1 picks the child level.
        XTCdeweyID lastChildDeweyID = recDeweyID.getAncestorDeweyID(inpDeweyID.getLevel()+1);
        // The page and LSN where the last key was found seed the second search, which should land
        // in the same area of the tree.
        PageID hPageID = i.getCurrentPageID();
        long hPageLSN = i.getCurrentLSN();
        i.close();
        
        if (lastChildDeweyID != null && lastChildDeweyID.isChildOf(inpDeweyID) && !lastChildDeweyID.isAttributeRoot()) {
          i = index.open(ta, docIndexRootID, SearchMode.GREATER_OR_EQUAL, lastChildDeweyID.toBytes(), null, OpenMode.READ, hPageID, hPageLSN);
          byte[] value = i.getValue();
          PageID pid = i.getCurrentPageID();
          long lsn = i.getCurrentLSN();
          i.close();
          XTCnode n = recordAccess.buildRecord(ta, node.getLocator(), lastChildDeweyID, value);
          n.setHintPageID(pid);
          n.setHintPageLSN(lsn);
          return n;
        }
        return null;
      } catch (IndexAccessException iae) {
        throw new XTCexception(iae);
      } 
    }
    else
      throw new XTCexception("Operation is only allowed for element nodes.");
  }

  
  /**
   * Returns the record found by a GREATEST_HAVING_PREFIX_RIGHT search on the node's own key, but
   * only when its ID is a sibling of the node. Otherwise, including at the end of the index, it
   * returns null. Only elements and text are accepted.
   */
  public XTCnode getNextSibling(XTCtransaction ta, XTCnode node) throws XTCexception {
    if ((node.getType() == XTCnode.NODETYPE_ELEMENT) || (node.getType() == XTCnode.NODETYPE_TEXT)) {
      XTCdeweyID inpDeweyID = node.getDeweyID();
      // The index root page is built from the DeweyID's document ID instead of being taken from
      // the locator.
      PageID docIndexRootID = new PageID(inpDeweyID.getDocID());
      
      try {
        IndexIterator i = index.open(ta, docIndexRootID, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, 
            inpDeweyID.toBytes(), null, OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());
        if (i.getKey() == null) {
          i.close();
          return null;
        }
        XTCdeweyID recDeweyID = new XTCdeweyID(inpDeweyID.getDocID(),i.getKey());
        if (inpDeweyID.isSiblingOf(recDeweyID)) {
          byte[] value = i.getValue();
          PageID pid = i.getCurrentPageID();
          long lsn = i.getCurrentLSN();
          i.close();
          XTCnode n = recordAccess.buildRecord(ta, node.getLocator(), recDeweyID, value);
          n.setHintPageID(pid);
          n.setHintPageLSN(lsn);
          return n;
        } else {
          i.close();
          return null;
        }
      } catch (IndexAccessException iae) {
        throw new XTCexception(iae);
      }
    }
    else
      throw new XTCexception("Operation is only allowed for element and text nodes.");
  }

  
  /**
   * The parent is computed from the DeweyID alone and read with getRecord, so a missing parent
   * record throws. A node whose DeweyID has no parent gives null.
   */
  public XTCnode getParent(XTCtransaction ta, XTCnode node) throws XTCexception {
    if ((node.getType() == XTCnode.NODETYPE_ELEMENT) || (node.getType() == XTCnode.NODETYPE_TEXT)) {
      XTCnode parent = null;
      XTCdeweyID deweyID = node.getDeweyID();
      XTCdeweyID parentDeweyID = deweyID.getParentDeweyID();
      if (parentDeweyID != null) {
        parent = getRecord(ta, node.getLocator(), parentDeweyID);
      }
      return parent;
    }
    else
      throw new XTCexception("Operation is only allowed for element and text nodes.");
  }

  
  /**
   * Seeks with LEAST_HAVING_PREFIX_LEFT on the node's key, then cuts the found ID to the node's
   * own level. A key deep inside the previous sibling's subtree, for example at level 4 for a
   * level-2 node, becomes that sibling's level-2 ID, which is then read with a second seek. Null
   * if the cut ID is missing, not a sibling, or the attribute root.
   */
  public XTCnode getPrevSibling(XTCtransaction ta, XTCnode node) throws XTCexception {
    if ((node.getType() == XTCnode.NODETYPE_ELEMENT) || (node.getType() == XTCnode.NODETYPE_TEXT)) {
      XTCdeweyID inpDeweyID = node.getDeweyID();

      Locator locator = node.getLocator();
      PageID docIndexRootID = locator.getRootPageID();

      try {
        IndexIterator i = index.open(ta, docIndexRootID, 
            SearchMode.LEAST_HAVING_PREFIX_LEFT, 
            inpDeweyID.toBytes(), null, OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());
        if (i.getKey() == null) {
          i.close();
          return null;
        }

        XTCdeweyID recDeweyID = new XTCdeweyID(inpDeweyID.getDocID(), i.getKey());
        // The same level as the input is used here because a sibling sits at the node's level,
        // unlike getLastChild, which uses level+1.
        XTCdeweyID ancestorDeweyID = recDeweyID.getAncestorDeweyID(inpDeweyID.getLevel());
        PageID hPageID = i.getCurrentPageID();
        long hPageLSN = i.getCurrentLSN();
        i.close();
        
        if (ancestorDeweyID != null && ancestorDeweyID.isSiblingOf(inpDeweyID) && !ancestorDeweyID.isAttributeRoot()) {
          i = index.open(ta, docIndexRootID,
              SearchMode.GREATER_OR_EQUAL, 
              ancestorDeweyID.toBytes(), null, OpenMode.READ, hPageID, hPageLSN);
          byte[] value = i.getValue();
          PageID pid = i.getCurrentPageID();
          long lsn = i.getCurrentLSN();
          i.close();
          XTCnode n = recordAccess.buildRecord(ta, node.getLocator(), ancestorDeweyID, value);
          n.setHintPageID(pid);
          n.setHintPageLSN(lsn);
          return n;
        }
        else {
          return null;
        }
      } catch (IndexAccessException iae) {
        throw new XTCexception(iae);
      }
    }
    else
      throw new XTCexception("Operation is only allowed for element and text nodes.");
  }

  
  /**
   * Point lookup of one record by exact DeweyID. Unlike the navigation methods, a missing record
   * throws here instead of returning null.
   */
  public XTCnode getRecord(XTCtransaction ta, Locator locator, XTCdeweyID deweyID) throws XTCexception {
    try {
      PageID docIndexRootID = locator.getRootPageID();
      byte[] value = index.read(ta,docIndexRootID,deweyID.toBytes());
      if (value != null)
        return recordAccess.buildRecord(ta,locator,deweyID,value);
      else
        throw new XTCexception(String.format("Record %s not found in document index %s.",deweyID,docIndexRootID));
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
  }
  
  
  public SubtreeScanner getScanner(XTCtransaction ta, Locator locator, XTCdeweyID rootID) throws XTCexception {
    // A null rootID means the whole document.
    return createScanner(ta,locator,(rootID != null) ? rootID : XTCdeweyID.newRootID(locator.getRootPageID().value()));
  }


  /**
   * Builds a FullRecordScanner on the shared index, passing rootID for both of its ID arguments.
   */
  private SubtreeScanner createScanner(XTCtransaction ta, Locator locator, XTCdeweyID rootID) throws XTCexception {
    return new FullRecordScanner(ta,index,rootID,rootID, locator,recordAccess,false);
  }

  
  /**
   * Returns, in key order, the nodes of a subtree or of a key range, optionally filtered by a
   * NodeTest and capped at cardinality added nodes (negative means no cap). The range end is
   * exclusive, and the first scanned node is kept only with includeStart. Example: cardinality 3
   * and includeStart false read up to four nodes and return the second to fourth, because the
   * skipped first node does not count toward the cap.
   */
  public ArrayList<XTCnode> getScanPartition(XTCtransaction ta, Locator locator, XTCdeweyID subtreeRootID, 
                                             XTCdeweyID rangeStartID, XTCdeweyID rangeEndID,
                                             NodeTest test, int cardinality, boolean includeStart, boolean includeAttributes) throws XTCexception {
    // At least one of the three IDs is required, since the scan start and subtree root are derived
    // from them.
    if ((subtreeRootID == null) && (rangeStartID == null) && (rangeEndID == null))
      throw new XTCexception("XTCrecordMgr01 [getScanPartition] at least on input ID (subtree, start, end) has to be given.");
    
    // An end outside the given subtree is treated as a caller error and throws.
    if ((subtreeRootID != null) && (rangeEndID != null))
      if (!rangeEndID.isDescendantOf(subtreeRootID))
        // check if end ID is the descendant of root node
        throw new XTCexception("XTCrecordMgr01 [getScanPartition] end ID is not a descendant of subtree root");

    // Because the end is exclusive, a start equal to or after the end leaves nothing to return.
    if ((rangeStartID != null) && (rangeEndID != null))
      if (rangeStartID.equals(rangeEndID) || rangeStartID.isFollowingOf(rangeEndID))
        return new ArrayList<XTCnode>(0);

    // A start outside the subtree gives an empty list rather than an error.
    if ((subtreeRootID != null) && (rangeStartID != null))
      if (!rangeStartID.isDescendantOrSelfOf(subtreeRootID))
        // we were asked for a partition but the start ID is not descendant of the root node
        return new ArrayList<XTCnode>(0);

    // Without a subtree root, the level-0 ancestor of the start or end ID serves as the root, and
    // it copies that ID's stored-elementless flag so later ID comparisons treat both the same way.
    if (subtreeRootID == null) {
      // we need to calculate ID of rootID based on fragment, start or end ID
      if (rangeStartID != null) {
        subtreeRootID = rangeStartID.getAncestorDeweyID(0);
        subtreeRootID.setStoredElementless(rangeStartID.storedElementless());
      }
      else {
        subtreeRootID = rangeEndID.getAncestorDeweyID(0);
        subtreeRootID.setStoredElementless(rangeEndID.storedElementless());
      }
    }
    // get start ID, just to avoid some index accesses
    XTCdeweyID startID = (rangeStartID != null) ? rangeStartID : subtreeRootID;
    
    // initalize list
    ArrayList<XTCnode> list = new ArrayList<XTCnode>(200*10);
    
    // open scanner
    SubtreeScanner sc = new FullRecordScanner(ta, index, startID, locator, recordAccess, false);
    XTCnode n = null;
    boolean firstRun = true;
    // With cardinality 0 the loop never runs and the scanner is only opened and closed.
    while ((list.size() < cardinality || cardinality < 0) && sc.hasNext()) {
      n = sc.next();
      XTCdeweyID deweyID = n.getDeweyID();
      // The scan ends at the first node outside the subtree or at or past the end ID, so nodes
      // after it are never read.
      if ((subtreeRootID != null) && (!deweyID.isDescendantOrSelfOf(subtreeRootID)) || // check if we are a descendant of the root, at least we should
          ((rangeEndID != null) && (deweyID.compareTo(rangeEndID) >= 0)))              // check if we already exceed the last allowed ID
        break;
      // The first scanned node is dropped when includeStart is false, whether or not it would pass
      // the test.
      if ((!firstRun || includeStart) && ((test == null) || test.evaluate(n)))
        list.add(n);
      firstRun = false;
    }
    sc.close();

    return list;
  }

  
  /**
   * Full records already carry the value, so the node is returned unchanged.
   */
  public XTCnode getValue(XTCtransaction ta, XTCnode node) throws XTCexception {
    return node;
  }
  
  
  /**
   * Returns a lazy stream over the element's child texts. The iterator is opened just after the
   * attribute root key, seeded with the element's hints, and handed to ChildTextsStream without
   * being closed here.
   */
  public Stream<XTCnode> getChildTexts(XTCtransaction ta, XTCnode node) throws XTCexception {
    // check if right node
    if (node.getType() != XTCnode.NODETYPE_ELEMENT) {
      throw new XTCexception("Operation is only allowed for element nodes.");
    } 
    
    XTCdeweyID inpDeweyID = node.getDeweyID();
    
    PageID docIndexRootID = new PageID(inpDeweyID.getDocID());
    
    try {
      // open index for scan
      IndexIterator i = index.open(ta, docIndexRootID, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, 
          inpDeweyID.getAttributeRootID().toBytes(), null, OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());
      
      // create stream
      return new ChildTextsStream(ta, node, recordAccess, i);
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
  }
  
  
  /**
   * Concatenates, in key order, the decoded values of all non-attribute records below the element,
   * at any depth. Records whose value decodes to null add nothing. An element with no such records
   * yields an empty string.
   */
  public String getText(XTCtransaction ta, XTCnode element) throws XTCexception {
    // check if right node
    if (element.getType() != XTCnode.NODETYPE_ELEMENT) {
      throw new XTCexception("Operation is only allowed for element nodes.");
    } 
    
    StringBuilder sb = new StringBuilder();
    XTCdeweyID inpDeweyID = element.getDeweyID();
    
    PageID docIndexRootID = new PageID(inpDeweyID.getDocID());
    TextCompressor tc = element.getLocator().getTextCompressor();
    
    try {
      IndexIterator i = index.open(ta, docIndexRootID, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, 
          inpDeweyID.getAttributeRootID().toBytes(), null, OpenMode.READ, element.getHintPageID(), element.getHintPageLSN());
      
      if (i.getKey() != null) {
        do {
          XTCdeweyID recDeweyID = new XTCdeweyID(inpDeweyID.getDocID(),i.getKey());
          // cancel if we left the subtree
          if (!recDeweyID.isDescendantOf(inpDeweyID))
            break;
          if (!recDeweyID.isAttribute()) {
            // only direct or transitive child
            byte[] value = i.getValue();
            String str = recordAccess.getValue(value, tc);
            if (str != null)
              sb.append(str);
          }
        } while (i.next());
      }
      i.close();
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
    return sb.toString();
  }

  
  /**
   * Inserts a single element or text record. Listeners are told about the node before the index
   * entry is written. For elements, value holds the element name and is turned into the vocabulary
   * ID stored in the record; text records keep vocID -1.
   */
  public XTCnode insertRecord(XTCtransaction ta, Locator locator, XTCdeweyID parentDeweyID, XTCdeweyID newDeweyID, byte type, String value) throws XTCexception {
    byte[] record = null;
    int vocID = -1;
    int docID = newDeweyID.getDocID();
    PageID docIndexRootID = locator.getRootPageID();

    // insert only element or text node
    if ((type != XTCnode.NODETYPE_ELEMENT) && (type != XTCnode.NODETYPE_TEXT))
      throw new XTCexception("XTCrecordMgr01 [insertRecord]: Only implemented for element or text nodes.");

    List<SubtreeListener> listener = getListener(ta, ListenMode.INSERT, locator);

    // The list always holds the DebugListener, so this loop runs at least once and vocID is set
    // for elements before the record is built.
    for (SubtreeListener l: listener) {
      l.begin(ta);
      switch(type) {
        case XTCnode.NODETYPE_ATTRIBUTE:
          break;
        case XTCnode.NODETYPE_ELEMENT:
          vocID = dictionaryMgr.getVocabularyID(ta, value);
          l.processElement(ta, locator, newDeweyID, vocID, value);
          break;
        case XTCnode.NODETYPE_TEXT:
          l.processText(ta, locator, newDeweyID, value);
          break;
      }
      l.end(ta);
    }
    
    try {
      // The returned node is built from the arguments, not read back, so it carries no page hints.
      XTCnode newNode = new XTCnode(newDeweyID, locator, type, null, value, vocID);
      record = recordAccess.createRecord(vocID, value, locator.getTextCompressor());
      
      IndexIterator indexIterator = index.open(ta,docIndexRootID,SearchMode.GREATER_OR_EQUAL,
          newDeweyID.toBytes(), null, OpenMode.UPDATE);
      indexIterator.insert(newDeweyID.toBytes(),record);
      indexIterator.close();
      return newNode;
    } catch (IndexAccessException iae) {
      // Only the message of the index error is kept.
      throw new XTCexception(iae.getMessage());
    }
  }

  
  /**
   * Loads a parsed subtree in BULK mode, with the index manager's listeners also notified. The
   * parent ID is not read.
   */
  public XTCnode insertSubtree(XTCtransaction ta, Locator l, XTCdeweyID parentDeweyID, XTCdeweyID newDeweyID, SubtreeParser subtree) throws XTCexception {
    return store(ta,l,newDeweyID,subtree,false,true);
  }
  
  
  /**
   * Always throws; attributes cannot be renamed here.
   */
  public XTCnode renameAttribute(XTCtransaction ta, XTCnode node, byte[] value) throws XTCexception {
    throw new XTCexception("XTCrecordMgr01 [renameAttribute] not implemented");      
  } 
  
  /**
   * Sets an attribute on an element. It walks the element's attributes from the attribute root
   * key, remembering the last one seen. If one has the same vocabulary ID as the name, the DELETE
   * listeners get its old value and the record is overwritten in place. Otherwise a new attribute
   * ID is placed after the last one, or made as the element's first. INSERT listeners then get the
   * new value, and the stored record is read back.
   */
  public XTCnode setAttribute(XTCtransaction ta, XTCnode element, String name, String value) throws XTCexception {
    // check if right node
    if (element.getType() != XTCnode.NODETYPE_ELEMENT) {
      throw new XTCexception("Operation is only allowed for element nodes.");
    } 
    
    Locator locator = element.getLocator();
    boolean update = false;
    Object deleted = null;
    XTCdeweyID elementID = element.getDeweyID();
    XTCdeweyID previousAttributeID = null;
    XTCdeweyID newAttributeID = null;
    
    int newAttVocID = dictionaryMgr.getVocabularyID(ta, name);
    // The new record is built before the scan so that its vocabulary ID can be compared with each
    // existing record.
    byte[] newAttributeRecord = recordAccess.createRecord(newAttVocID, value, locator.getTextCompressor());
    
    IndexIterator i;
    try {
      PageID docIndexRootID = new PageID(elementID.getDocID());
      i = index.open(ta, docIndexRootID, SearchMode.GREATER_OR_EQUAL, 
          elementID.getAttributeRootID().toBytes(), null, OpenMode.UPDATE);
      
      if (i.getKey() != null) {
        do {
          XTCdeweyID attributeDeweyID = new XTCdeweyID(elementID.getDocID(), i.getKey());          
          byte [] ar = i.getValue();
          if (!attributeDeweyID.isAttributeOf(elementID))
            break;
          previousAttributeID = attributeDeweyID;
          // Attributes are matched by vocabulary ID taken from the record bytes, so names never
          // need to be decoded.
          if (recordAccess.getVocID(ar) == recordAccess.getVocID(newAttributeRecord)) {
            String newValue = recordAccess.getValue(ar, locator.getTextCompressor());

            List<SubtreeListener> listener = this.getListener(ta, ListenMode.DELETE, locator);
            for (SubtreeListener l: listener) {
              l.begin(ta);
              // The old value is reported under the new value's vocabulary ID, which is the same
              // ID because this is a match.
              l.processAttribute(ta, locator, previousAttributeID, newAttVocID, name, newValue);
              l.end(ta);
            }

            newAttributeID = attributeDeweyID;
            update = true;
            break;
          }
        } while (i.next());
      }
      
      // The iterator is still positioned where the scan stopped, either on the matching attribute
      // or on the first key past the attributes, so update or insert happens there.
      if (update) {
        // update attribute value
        i.update(newAttributeRecord);
      } else {
        // insert
        if (previousAttributeID == null)
          newAttributeID = elementID.getNewAttributeID();
        else
          newAttributeID = XTCdeweyID.newBetween(previousAttributeID, null);
        i.insert(newAttributeID.toBytes(),newAttributeRecord);
      }
      i.close();
        
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
    
    
    List<SubtreeListener> listener = this.getListener(ta, ListenMode.INSERT, locator);
    for (SubtreeListener l: listener) {
      l.begin(ta);
      l.processAttribute(ta,locator,newAttributeID,newAttVocID,name,value);
      l.end(ta);
    }

    try {
      // Reading back returns the stored form of the attribute; a failure is logged with the IDs
      // involved and then rethrown.
      return getRecord(ta, locator, newAttributeID);
    } catch (XTCexception xe) {
      System.err.println("Could not get attribute " + newAttributeID +
                         " of element " + elementID + " update=" + update + " deleted=" + deleted);
      throw xe;
    }
  }

  
  /**
   * Changes a node's value. Elements throw. Attributes delegate to setAttribute on the owning
   * element. Text records are rewritten in place, with DELETE listeners getting the old text
   * before the update and INSERT listeners the new text after it. Other types throw.
   */
  public XTCnode setValue(XTCtransaction ta, XTCnode node, String value) throws XTCexception {
    XTCnode newNode = null;
    byte[] record = null;
    Locator l = node.getLocator();
    PageID docIndexRootID = null;
    IndexIterator i;

    try {
      switch(node.getType()) {
      case XTCnode.NODETYPE_ELEMENT:
        throw new XTCexception("Rename of elements not implemented yet.");
      case XTCnode.NODETYPE_ATTRIBUTE:
        // The owning element is two levels above the attribute: attribute, then attribute root,
        // then element.
        newNode = setAttribute(ta, getRecord(ta, l, node.getDeweyID().getParentDeweyID().getParentDeweyID()), node.getName(), value);
        break;
      case XTCnode.NODETYPE_TEXT:
        XTCdeweyID deweyID2 = node.getDeweyID();
        docIndexRootID = new PageID(deweyID2.getDocID());
        i = index.open(ta,docIndexRootID,SearchMode.GREATER_OR_EQUAL,deweyID2.toBytes(),null,OpenMode.UPDATE);
        byte[] oldValue = i.getValue();
        
        // Text records carry no vocabulary ID, shown as -1.
        record = recordAccess.createRecord(-1, value, l.getTextCompressor());

        List<SubtreeListener> listener = this.getListener(ta, ListenMode.DELETE, l);
        for (SubtreeListener ll: listener) {
          ll.begin(ta);
          ll.processText(ta, l, deweyID2, recordAccess.getValue(oldValue, l.getTextCompressor()));
          ll.end(ta);
        }
        
        i.update(record);
        i.close();

        listener = this.getListener(ta, ListenMode.INSERT, l);
        for (SubtreeListener ll: listener) {
          ll.begin(ta);
          ll.processText(ta, l, deweyID2, value);
          ll.end(ta);
        }

        
        // The result is decoded from the new bytes instead of being read back, so it has no page
        // hints.
        newNode = recordAccess.buildRecord(ta, l, deweyID2, record);
        break;
      default:
        throw new XTCexception("Operation is only allowed for element, text, and attribute nodes.");
      }
    } catch (IndexAccessException iae) {
      throw new XTCexception(iae);
    }
    return newNode;
  }
  
  
  /**
   * Stores a whole document. If the locator has no root page yet, a new document index with
   * DeweyID keys and full-record values is created first, using the container number and key
   * compression flag from the put info, and its root is saved in the locator. Then the parsed
   * input is stored from the document root ID in LOAD mode, without index manager listeners.
   * Returns the same locator.
   */
  public Locator storeDocument(XTCtransaction ta, Locator locator, PutInfoObject json, SubtreeParser subtree) throws XTCexception {
    if (locator.getRootPageID() == null) {
      try {
        // create new document index
        PageID rootID = index.createIndex(ta, json.getCntNo(), FieldType.DEWEYID, FieldType.FULL_RECORD, true,
            json.isKeyCompression());
        locator.setRootPageID(rootID);
      } catch (IndexAccessException iae) {
        throw new XTCexception(iae);
      }
    }
    this.store(ta,locator,XTCdeweyID.newRootID(locator),subtree,true, false);
    return locator;
  }
  
  
  /**
   * Parses the given subtree and stores its records into the document index,
   * passing all parser events to the registered listeners. With optimal
   * storage the records are written in load mode, otherwise in bulk mode.
   * 
   * @param locator 
   * @param newDeweyID
   * @param subtree
   * @return the stored record of the subtree root
   * @throws XTCexception 
   */
  private XTCnode store(XTCtransaction ta, Locator locator, XTCdeweyID newDeweyID, SubtreeParser subtree, boolean optimal, boolean withListeners) throws XTCexception {
    try {
      // LOAD applies only to whole-document stores; subtree inserts pass false and get BULK.
      OpenMode mode = (optimal) ? OpenMode.LOAD : OpenMode.BULK;
      List<SubtreeListener> listener = new ArrayList<SubtreeListener>(5);
      // write records into the document index
      listener.add(new DocumentIndexListener(index, newDeweyID.getDocID(), ListenMode.INSERT, mode, locator, 
          Config.getBoolean("xtc.server.metaData.statistics.auto") && (newDeweyID.level == 0)));
      // The index writer always comes first, so the other listeners run after each record has been
      // passed to it.
      if (withListeners)
        listener.addAll(getListener(ta, ListenMode.INSERT, locator));

      // create statistics content handler and put it into the locator object
      StatisticsContentHandler sch = null;
      // Statistics are gathered only when the config flag is on and the stored root is at level 0,
      // that is, for a whole document. The same condition goes to the DocumentIndexListener, and
      // the handler is kept in the locator so its results stay reachable after parsing.
      if (Config.getBoolean("xtc.server.metaData.statistics.auto") && (newDeweyID.level == 0)) {
        sch = new StatisticsContentHandler();
        listener.add(sch);
        locator.setStatisticsContentHandler(sch);
      }
      
      SubtreeHandler s = new SubtreeHandler(ta, locator, newDeweyID, listener);
      // Parsing drives all storage: each parser event goes through the handler to every listener
      // in list order.
      subtree.parse(s);
      
    } catch (DocumentException de) {
      throw new XTCexception(de);
    }
    
    // return the new document
    return getRecord(ta, locator, newDeweyID);
  }
  
  

  /**
   * Builds a new list on each call, with a DebugListener first and then the index manager's
   * listeners for the given mode and document.
   */
  private List<SubtreeListener> getListener(XTCtransaction ta, ListenMode mode, Locator locator) throws XTCexception {
    List<SubtreeListener> listener = new ArrayList<SubtreeListener>();
    listener.add(new DebugListener());
    listener.addAll(indexManager.getIndexListener(ta, mode, locator));
    return listener;
  }
  
}
