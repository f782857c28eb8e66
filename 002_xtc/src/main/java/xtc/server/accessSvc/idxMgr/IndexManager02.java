/*
 * Routes index work for a document to four sub-managers (element, CAS, path and content) that
 * share one buffer manager, and carries out the jobs that span them. Index creation makes one
 * builder per definition and feeds every builder from a single pass of a subtree scanner before
 * finalizing them. Page collection walks a B+ index plus the sub-indexes listed in its name
 * directory; deletion frees the pages that walk returns. Statistics follow a similar traversal and
 * are stored on the locator or on each definition. Element partition scans open their stream
 * through the index controller, which receives this manager when it is built.
 */
package xtc.server.accessSvc.idxMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.IndexController;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.controller.IndexControllerImpl;
import xtc.server.accessSvc.idxMgr.cas.CASIndex;
import xtc.server.accessSvc.idxMgr.cas.CASIndexIterator;
import xtc.server.accessSvc.idxMgr.cas.impl.CASIndexImpl;
import xtc.server.accessSvc.idxMgr.content.ContentIndex;
import xtc.server.accessSvc.idxMgr.content.ContentIndexIterator;
import xtc.server.accessSvc.idxMgr.content.impl.ContentIndexImpl;
import xtc.server.accessSvc.idxMgr.element.ElementIndex;
import xtc.server.accessSvc.idxMgr.element.ElementIndexIterator;
import xtc.server.accessSvc.idxMgr.element.impl.ElementIndexImpl;
import xtc.server.accessSvc.idxMgr.element.impl.NameDirectoryEncoder;
import xtc.server.accessSvc.idxMgr.element.impl.NameDirectoyEncoderImpl;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.path.PathIndex;
import xtc.server.accessSvc.idxMgr.path.PathIndexIterator;
import xtc.server.accessSvc.idxMgr.path.impl.PathIndexImpl;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.index.impl.PageCollectorVisitor;
import xtc.server.accessSvc.index.impl.SizeCounterVisitor;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;

public class IndexManager02 implements IndexManager {

  /** The logger instance. */
  private static final Logger log = Logger.getLogger(IndexManager02.class);

  /**
   * Access to the buffer manager and meta-data manager
   */
  private final BufferManager bufferManager;
  private final MetaDataMgr metaDataMgr;

  /**
   * Sub-managers for the different types of indexes.
   */
  private final ElementIndex elementIndex;
  private final CASIndex casIndex;
  private final PathIndex pathIndex;
  private final ContentIndex contentIndex;

  /**
   * Assigned last in the constructor with this manager passed in, so every other field is already
   * set when the controller gets the reference; getElIdxScanPartition opens its element index
   * streams through it.
   */
  private final IndexController indexController;


  /**
   * All four sub-managers get the same buffer manager, so every kind of index page is fixed
   * through the manager that deleteIndex and the statistics code also use.
   */
  public IndexManager02(MetaDataMgr metaDataMgr, BufferManager bufferManager) {
    super();
    this.metaDataMgr = metaDataMgr;
    this.bufferManager = bufferManager;
    elementIndex = new ElementIndexImpl(bufferManager);
    casIndex = new CASIndexImpl(bufferManager);
    pathIndex = new PathIndexImpl(bufferManager);
    contentIndex = new ContentIndexImpl(bufferManager);
    indexController = new IndexControllerImpl(metaDataMgr, metaDataMgr.getDictionaryMgr(), metaDataMgr.getNodeMgr(), this);
  }

  
  @Override
  public IndexController getIndexController() {
    return indexController;
  }

  @Override
  public ElementIndexIterator openElementIndex(XTCtransaction ta, Locator locator, int indexId, int vocID, XTCdeweyID minVal, SearchMode mode) throws IndexAccessException {
    // Element, path and CAS lookups hand only the locator's ID to their sub-manager, while content
    // lookups pass the whole locator; minVal is the Dewey ID the search mode is applied to.
    return elementIndex.open(ta, locator.getID(), indexId, vocID, mode, minVal);
  }

  @Override
  public PathIndexIterator openPathIndex(XTCtransaction ta, Locator locator, int indexId, Set<Integer> pathIds, SearchMode mode) throws IndexAccessException {
    return pathIndex.open(ta, locator.getID(), indexId, mode, pathIds);
  }

  @Override
  public ContentIndexIterator openContentIndex(XTCtransaction ta, Locator locator, int indexId, String minVal, String maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    // The four content overloads differ only in the key type of the bounds (String, int, long or
    // double); each forwards bounds and inclusion flags unchanged, and Java picks the matching
    // sub-manager overload by static type.
    return contentIndex.open(ta, locator, indexId, mode, minVal, maxVal, includeLower, includeUpper);
  }

  @Override
  public ContentIndexIterator openContentIndex(XTCtransaction ta, Locator locator, int indexId, int minVal, int maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    return contentIndex.open(ta, locator, indexId, mode, minVal, maxVal, includeLower, includeUpper);
  }

  @Override
  public ContentIndexIterator openContentIndex(XTCtransaction ta, Locator locator, int indexId, long minVal, long maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    return contentIndex.open(ta, locator, indexId, mode, minVal, maxVal, includeLower, includeUpper);
  }

  @Override
  public ContentIndexIterator openContentIndex(XTCtransaction ta, Locator locator, int indexId, double minVal, double maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    return contentIndex.open(ta, locator, indexId, mode, minVal, maxVal, includeLower, includeUpper);
  }

  @Override
  public CASIndexIterator openCasIndex(XTCtransaction ta, Locator locator, int indexId, Set<Integer> pathIDs, String minVal, String maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    // Like the content overloads, the four CAS variants differ only in bound type; the set of path
    // IDs is passed after the value range and inclusion flags.
    return casIndex.open(ta, locator.getID(), indexId, mode, minVal, maxVal, includeLower, includeUpper, pathIDs);
  }

  @Override
  public CASIndexIterator openCasIndex(XTCtransaction ta, Locator locator, int indexId, Set<Integer> pathIDs, double minVal, double maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    return casIndex.open(ta, locator.getID(), indexId, mode, minVal, maxVal, includeLower, includeUpper, pathIDs);
  }

  @Override
  public CASIndexIterator openCasIndex(XTCtransaction ta, Locator locator, int indexId, Set<Integer> pathIDs, int minVal, int maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    return casIndex.open(ta, locator.getID(), indexId, mode, minVal, maxVal, includeLower, includeUpper, pathIDs);
  }

  @Override
  public CASIndexIterator openCasIndex(XTCtransaction ta, Locator locator, int indexId, Set<Integer> pathIDs, long minVal, long maxVal, boolean includeLower, boolean includeUpper, SearchMode mode) throws IndexAccessException {
    return casIndex.open(ta, locator.getID(), indexId, mode, minVal, maxVal, includeLower, includeUpper, pathIDs);
  }

  @Override
  public void createIndexes(final XTCtransaction ta, final Locator locator, IdxDefinitions idxDefinitions, SubtreeScanner subtreeScanner) throws XTCexception  {
    // create IndexBuilders from index definitions.
    IndexBuilder builders[] = new IndexBuilder[idxDefinitions.size()];
    int counter = 0;
    for (SingleIdxDefinition single:idxDefinitions.getDefinitions()) {
      // A definition whose container ID is -1 falls back to the container number of the document's
      // root page, so a root page in container 3 puts the index in container 3; any other value is
      // used as given.
      int containerId = single.getContainerID() != -1 ? single.getContainerID() : new PageID(locator.getRootPageID().value()).getContainerNo();
      // builders[i] corresponds to the i-th definition, and the array is sized from
      // idxDefinitions.size() to hold them all.
      builders[counter] = createIndexBuilder(ta, containerId, single, locator); 
      counter++;
    }
    // start iteration over the subtree.
    XTCnode xtcn;
    // One pass serves every index: each scanned node is offered to all builders, so n definitions
    // cost one scan instead of n. Elements report vocabulary and Dewey ID, attributes add their
    // value, and text passes value and Dewey ID; other node types fall through the switch unseen.
    // Builders are finalized only after the scanner is exhausted.
    while (subtreeScanner.hasNext()) {
      // TODO: check for concurrent modification
      xtcn = subtreeScanner.next();
      switch (xtcn.getType()) {
      case XTCnode.NODETYPE_ELEMENT: // element
        for (IndexBuilder builder : builders)
          builder.startElement(xtcn.getVocID(), xtcn.getDeweyID());
        break;
      case XTCnode.NODETYPE_ATTRIBUTE: // attribute
        for (IndexBuilder builder : builders)
          builder.attribute(xtcn.getVocID(), xtcn.getDeweyID(), xtcn.getValue());
        break;
      case XTCnode.NODETYPE_TEXT: // text
        for (IndexBuilder builder : builders)  
          builder.characters(xtcn.getValue(), xtcn.getDeweyID());
        break;
      }
    };
    // TODO: check for concurrent modification


    for (IndexBuilder builder : builders)
      builder.finalizeIndexBuilder();
  }

  /**
   * Dispatches on the definition type, and only CAS builders also receive the locator; any other
   * type, such as DOCUMENT, leaves the switch and raises an XTCexception that names the type.
   */
  private IndexBuilder createIndexBuilder(XTCtransaction ta, int containerId, SingleIdxDefinition definition, Locator locator) throws XTCexception {
    switch (definition.getType()) {
    case ELEMENT: return elementIndex.createBuilder(ta, containerId, definition);
    case CAS: return casIndex.createBuilder(ta, containerId, definition, locator);
    case PATH: return pathIndex.createBuilder(ta, containerId, definition);
    case CONTENT: return contentIndex.createBuilder(ta, containerId, definition);
    }
    throw new XTCexception(String.format("Index type %s not supported yet.", definition.getType()));
  }

  /**
   * Every page of the index, including name-directory sub-indexes, is collected before any is
   * deleted, so the traversal never reads a page this loop has already removed. Returns 1 whenever
   * no exception is raised.
   */
  @Override
  public int deleteIndex(XTCtransaction ta, int indexPageId) throws XTCexception {
    // get all pages and then delete them.
    
    // first get the pages.
    ArrayList<PageID> idxPages = new ArrayList<PageID>();
    idxPages.addAll(getIndexPages(ta, new PageID(indexPageId)));

    Buffer buf = null;
    PageHandle root = null;

    try {
      for (int i=0; i < idxPages.size(); i++) {
        // fix page root
        buf = bufferManager.getBufferForPage(idxPages.get(i));
        root = buf.fixPage(ta, idxPages.get(i));
        // Each page is fixed and then latched exclusively before deletion; the finally block
        // unlatches before unfixing, so both are released even when deletePage throws.
        root.latch.latchExclusive();
        try {
          buf.deletePage(ta, root, true, -1L);
        } finally {
          root.latch.unlatch();
          buf.unfixPage(root);
        }
      }
    } catch (BufferException e) {
      // The loop stops at the first page whose buffer operation fails, and the BufferException is
      // wrapped in an XTCexception.
      throw new XTCexception(this.getClass(), "delete", "BufferError:"+e.getStackTrace());
    }
    return 1;
  }

  /**
   * Collects up to maxSize element nodes for the vocabulary name expVocName from the first element
   * index, reading the stream from curId onward, skipping nodes the test rejects and stopping at
   * the first node that follows endID. At least one of rootID, startID and endID must be non-null.
   */
  @Override
  public ArrayList<XTCnode> getElIdxScanPartition(XTCtransaction ta, XTCdeweyID rootID,
      XTCdeweyID startID, XTCdeweyID endID, String expVocName,
      PalExtendedNodeTest test, int maxSize, boolean includeStart, Locator loc)
  throws XTCexception {

    // check input values
    if (rootID ==null && startID == null && endID == null) {
      throw new XTCexception(this.getClass(), "getElIdxScanPartition",
      "at least on input ID (subtree, start, end) has to be given.");
    } else if (rootID != null && endID != null && !endID.isDescendantOf(rootID)) {
      throw new XTCexception(this.getClass(), "[getElIdxScanPartitions]",
          "end ID is not a descendant of subtree root");
    } else if (startID != null && endID != null &&
        (startID.equals(endID) || startID.isFollowingOf(endID))) {
      // An empty range gives an empty list rather than an error: startID equal to endID, or
      // startID following endID, such as start 1.5 with end 1.3.
      return new ArrayList<XTCnode>(0);
    } else if (rootID != null && startID != null &&
        !startID.isDescendantOrSelfOf(rootID)) {
      // A start outside the given subtree also gives an empty list, such as root 1.3 with start
      // 1.5.
      return new ArrayList<XTCnode>(0);
    }

    // create root ID from input

    XTCdeweyID root = null;
    // Without a subtree root, the level-0 ancestor of startID (or of endID when there is no start)
    // becomes the root; it is only used as the scan position when startID is null.
    if (rootID == null) {
      if (startID != null) {
        root = startID.getAncestorDeweyID(0);
      } else {
        root = endID.getAncestorDeweyID(0);
      }
    } else {
      root = rootID;
    }

    XTCdeweyID curId = null;
    // Scanning begins at startID when one is given, otherwise at the root itself.
    if (startID != null) {
      curId = startID;
    } else {
      curId = root;
    }

    // create result data structure
    ArrayList<XTCnode> resultNodes = new ArrayList<XTCnode>(1000);

    // read vocabulary end elIdx ID from locator
    int elIdx = -1;
    // The name is translated once to a vocabulary ID, which both selects entries in the element
    // index and is passed to the stream.
    int vocID = loc.getDictionary().getVocabularyController().translate(ta, expVocName);
    // Only the first ELEMENT definition in the locator's list is taken; if there is none, elIdx
    // stays -1 and is passed to the controller as it is.
    for (SingleIdxDefinition indexDef : loc.getIndexes(ta).getIdxDefinitions()) {
      if (indexDef.getType() == IndexBuilder.TYPE.ELEMENT) {
        if (indexDef.elementIndexContainsVocID(vocID)) {
          // the first element index is used in any case
        }
        elIdx = indexDef.getIDasInt();
        break;
      }
    }

    // open element index on index partition
    Stream elIdxStream = null;
    XTCnode node = null;
    try {
      // The stream is opened at curId with GREATER_OR_EQUAL, so the start node itself can be the
      // first hit, which is why the exclusion check below looks at that hit only.
      elIdxStream = indexController.openElementIndex(ta, loc, elIdx, vocID, curId, SearchMode.GREATER_OR_EQUAL);
      // When the start is excluded, the first hit is dropped only if it is exactly the start node.
      // A first hit that differs from the start passes the same predicate and end tests as the rest.
      if(elIdxStream.hasNext() && !includeStart && startID != null) {
        node = (XTCnode) elIdxStream.next();
        if (node.deweyID.compareTo(startID) != 0
            && (test == null || test.evaluate(node))
            && (endID == null || !node.deweyID.isFollowingOf(endID))) {
          resultNodes.add(node);
        }
      }
      // Remaining hits are read while the list is below maxSize. A node rejected by the test is
      // skipped, but the first node following endID ends the scan. Trace with start 1.3 excluded
      // and end 1.9: hit 1.3 is dropped, 1.5 and 1.7 are added if the test accepts them, and 1.11
      // follows 1.9 and stops the loop.
      while(elIdxStream.hasNext() && resultNodes.size() < maxSize) {
        node = (XTCnode) elIdxStream.next();
        // predicate test
        if (test != null && !test.evaluate(node)) {
          continue;
        }
        // end test
        if (endID != null && node.deweyID.isFollowingOf(endID)) {
          break;
        }
        // add node
        resultNodes.add(node);
      }
      // The stream is closed after the loop has ended, whether through the size limit, the end
      // test or the stream running out.
      elIdxStream.close();
    } catch (DocumentException e) {
      // A DocumentException from opening or reading the stream is rethrown as an XTCexception with
      // its message.
      throw new XTCexception(this.getClass(), e.getMessage(), "Element index stream open failed.");
    }

    return resultNodes;
  }


  @Override
  public ArrayList<XTCdeweyID> getFromCasIndex(XTCtransaction ta, Locator locator, int containerId, Set<Integer> pathIDs, byte[] minVal, byte[] maxVal, boolean minInclusive, boolean maxInclusive, boolean nullAsMinimum) throws XTCexception {
    throw new XTCexception("Not implemented.");
  }

  @Override
  public ArrayList<XTCdeweyID> getFromCasIndex(XTCtransaction ta, Locator locator, int containerId, SimplePathExpr expression, byte[] value, boolean nullAsMinimum) throws XTCexception {
    throw new XTCexception("Not implemented.");
  }

  @Override
  public ArrayList<XTCdeweyID> getFromCasIndex(XTCtransaction ta, Locator locator, int containerId, SimplePathExpr leftPathExpr, byte[] leftValue, byte[] rightValue, boolean leftInclusive, boolean righInclusive, boolean nullAsMinimum) throws XTCexception {
    throw new XTCexception("Not implemented.");
  }

  @Override
  public ArrayList<XTCdeweyID> getFromFluxIndex(XTCtransaction ta, Locator locator, int containerId, SimplePathExpr leftPathExpr, byte[] value, boolean exclusive) throws XTCexception {
    throw new XTCexception("Not implemented.");
  }

  @Override
  public ArrayList<XTCdeweyID> getFromFluxIndex(XTCtransaction ta, Locator locator, int containerId, SimplePathExpr leftPathExpr, byte[] leftValue, byte[] rightValue, boolean exclusive) throws XTCexception {
    throw new XTCexception("Not implemented.");
  }

  @Override
  public XTCdeweyID getNextElementID(XTCtransaction ta, XTCdeweyID nodeID, String elemName, boolean preceding) throws XTCexception {
    throw new XTCexception("Not implemented.");
  }

  /**
   * Statistics are recomputed on every call before printing, so the text reflects the current page
   * structure: a header naming the locator, the document-level line, then one brief line per
   * definition in list order.
   */
  @Override
  public String listIndexes(XTCtransaction ta, Locator locator, List<SingleIdxDefinition> idxlist) throws XTCexception {
    // TODO: create statistics for all indexes if not present?
    String resp = "\nIndex characteristics for document " + locator.toString() + "\n\n";
    // first, create index statistics
    createIndexStatistics(ta, locator, idxlist);
    // then, return the brief/str representation
    resp += locator.getIndexStatistics().toBriefString() + "\n";
    for (SingleIdxDefinition def : idxlist) {
      resp += def.getIndexStatistics().toBriefString() + "\n";
    }
    return resp;
  }


  /**
   * A PageCollectorVisitor walks the B+ index at indexRootPageID, gathering its pages and
   * recording the sub-index pages it meets as pending entries keyed by page with their type.
   * Name-directory entries are opened, each stored value is decoded to a sub-index root, and that
   * sub-index's pages are appended to the same list. Pending entries of any other type are printed
   * to standard output, and their pages are not collected.
   */
  @Override
  public ArrayList<PageID> getIndexPages(XTCtransaction ta, PageID indexRootPageID) throws XTCexception {

    // create a BPlusIndex object and a visitor on the index for finding and fixing pages.
    BPlusIndex BPlusIdx = new BPlusIndex(bufferManager);
    PageCollectorVisitor visitor = new PageCollectorVisitor();
    try {
      BPlusIdx.traverse(ta, indexRootPageID, visitor);
      // if we found some more indexes, then we have some sub-indexes. So let's visit them as well.
      if (visitor.getPendingIndexes().size() > 0) {
        // iterate over the pending sub indexes.
        Set<PageID> pages = visitor.getPendingIndexes().keySet();
        Iterator<PageID> it = pages.iterator();
        while (it.hasNext()) {
          PageID pid = it.next();
          // check the type of the index and call the corresponding methods/code.
          switch (visitor.getPendingIndexes().get(pid)) {
          case ELEMENT_NAMEDIRECTORY: 
            // open the BPlusIdx on the page, and get the map of <vocId, rootPageID> entries for fixing them as well.
            NameDirectoryEncoder encoder = new NameDirectoyEncoderImpl();
            IndexIterator iter = null;
            try {
              // FIRST with null bounds starts at the first directory entry, and the do-while reads
              // that entry before next() advances.
              iter = BPlusIdx.open(ta, pid, SearchMode.FIRST, null, null, OpenMode.READ);
              do {
                // get the value and decode it
                byte[] value = iter.getValue();
                if (value != null) {// return null for last iteration
                  PageID pageIdFromIndex = encoder.decodePageID(value);
                  // Each sub-index is walked with its own index object and visitor, and only its
                  // page list is merged; any pending entries this inner visitor records are not
                  // followed further.
                  BPlusIndex BPlusIdxAcual = new BPlusIndex(bufferManager);
                  PageCollectorVisitor visitorInternal = new PageCollectorVisitor();
                  BPlusIdxAcual.traverse(ta, pageIdFromIndex, visitorInternal);
                  visitor.getPages().addAll(visitorInternal.getPages());
                }
              } while (iter.next());
            } catch(IndexAccessException iae) {
              // A failure inside a directory is reported with the directory page, while the outer
              // handler below reports the root page of the whole index.
              throw new XTCexception(this.getClass(), "getIndexPages", "Index traversal failed for index ", pid);
            } finally {
              // The iterator is closed on every path; if open() itself failed, iter is still null.
              try {
                if (iter != null)
                  iter.close();
              } catch (IndexAccessException e) {
                throw new XTCexception(e);
              }
            }
            break;
          default: 
            System.out.println(this.getClass().getName() + " getIndexPages: Unknown index type found " + visitor.getPendingIndexes().get(pid));
          }
        }
      }
    } catch (IndexAccessException iae) {
      throw new XTCexception(this.getClass(), "getIndexPages", "Index traversal failed for index ", indexRootPageID.toString());
    }
    return visitor.getPages();
  }

  /**
   * Builds one listener per index definition of the locator, dispatching on type to the matching
   * sub-manager with the same mode. Definitions of any other type are logged and skipped, so the
   * returned list can be shorter than the definition list.
   */
  @Override
  public Collection<? extends SubtreeListener> getIndexListener(
      XTCtransaction ta, ListenMode mode, Locator locator) throws XTCexception {

    Indexes indexDefs = locator.getIndexes(ta);
    ArrayList<SubtreeListener> listeners = new ArrayList<SubtreeListener>();

    for (SingleIdxDefinition def : indexDefs.getIdxDefinitions()) {
      // factory pattern to dispatch
      IndexBuilder.TYPE type = def.getType();
      if (type == IndexBuilder.TYPE.CAS) {
        listeners.add(casIndex.createListener(ta, mode, def, locator));
      } else if (type == IndexBuilder.TYPE.ELEMENT) {
        listeners.add(elementIndex.createListener(ta, mode, def, locator));
      } else if (type == IndexBuilder.TYPE.PATH) {
        listeners.add(pathIndex.createListener(ta, mode, def, locator));
      } else if (type == IndexBuilder.TYPE.CONTENT) {
        listeners.add(contentIndex.createListener(ta, mode, def, locator));
      } else {
        log.warn(String.format("Unknown index type: %s", type));
      }

    }
    return listeners;
  }

  /**
   * Document-level statistics come first through the null-definition overload and are stored on
   * the locator; then each listed definition gets its own, in list order. A failure on one
   * definition stops the loop, and statistics already set on the locator and on earlier
   * definitions stay in place.
   */
  @Override
  public void createIndexStatistics(XTCtransaction ta, Locator locator, List<SingleIdxDefinition> idxlist) throws XTCexception {
    // first: create the Locator's root index stats.
    createIndexStatistics(ta, locator, (SingleIdxDefinition)null);
    // then: create the all given indexes stats.
    for (SingleIdxDefinition def : idxlist) {
      createIndexStatistics(ta, locator, def);
    }
  }

  /**
   * Gathers statistics for the document index (def == null) or for a single index; for element indexes
   * all contained sub-indexes are traversed as well.
   */
  private void createIndexStatistics(XTCtransaction ta, Locator locator, SingleIdxDefinition def) throws XTCexception {
    int rootPageId = -1;

    BPlusIndex BPlusIndexIdx;
    SizeCounterVisitor visitor;

    // -1 marks a value not yet gathered; in both branches a successful traversal overwrites every
    // one of these from the visitor, and a failed one throws.
    long indexSize = -1;
    int pageCount = -1;
    int height = -1;
    int leaveCount = -1;
    long tuples = -1;
    long pointers = -1;

    // The document branch walks the B+ tree rooted at the locator's root page and stores the
    // counts under type DOCUMENT; it follows no sub-indexes.
    if (def == null) {
      rootPageId = (locator.getRootPageID().value());
      
      BPlusIndexIdx = new BPlusIndex(bufferManager);
      visitor = new SizeCounterVisitor();

      indexSize = -1;
      pageCount = -1;
      height = -1;
      leaveCount = -1;
      tuples = -1;
      pointers = -1;

      try {
        BPlusIndexIdx.traverse(ta, new PageID(rootPageId), visitor);
        indexSize = visitor.getIndexSize();
        pageCount = visitor.getIndexPageCount();
        height = visitor.getIndexHeight();
        leaveCount = visitor.getIndexLeaveCount();
        tuples = visitor.getIndexTuples();
        pointers = visitor.getIndexPointers();
      } catch (IndexAccessException e) {
        throw new XTCexception("Gathering of index statistics failed");
      }

      // finally, store the index statistics in the new statistics object
      IndexStatistics stats = new IndexStatistics(IndexBuilder.TYPE.DOCUMENT);
      // The new object is marked NEW and handed to the locator, so each call replaces the document
      // statistics from the previous one.
      stats.setState(SingleIdxDefinition.STATE.NEW);
      stats.setIdxSize(indexSize);
      stats.setPageCount(pageCount);
      stats.setIndexHeight(height);
      stats.setIndexLeaveCount(leaveCount);
      stats.setIndexTuples(tuples);
      stats.setIndexPointers(pointers);

      // finally, set the statistics for the locator
      locator.setIndexStatistics(stats);
    } else {
      // A definition's integer ID is its root page number, so it is wrapped directly in a PageID,
      // as getIndexPages does with its argument.
      rootPageId = def.getIDasInt();
      
      indexSize = -1;
      pageCount = -1;
      height = -1;
      leaveCount = -1;
      tuples = -1;
      pointers = -1;

      BPlusIndexIdx = new BPlusIndex(bufferManager);

      visitor = new SizeCounterVisitor();

      try {
        BPlusIndexIdx.traverse(ta, new PageID(rootPageId), visitor);
        indexSize = visitor.getIndexSize();
        pageCount = visitor.getIndexPageCount();
        height = visitor.getIndexHeight();
        leaveCount = visitor.getIndexLeaveCount();
        tuples = visitor.getIndexTuples();
        pointers = visitor.getIndexPointers();
      } catch (IndexAccessException e) {
        throw new XTCexception(this.getClass(), "listIndexes", "Index traversal failed for index ", def.getID());
      }

      // check if we need to traverse sub-indexes
      if (def.getType() == IndexBuilder.TYPE.ELEMENT) {
        // iterate over all vocId entries.
        NameDirectoryEncoder elementCoder = new NameDirectoyEncoderImpl();
        IndexIterator itForRoots = null;

        // Sub-index heights are not summed; the tallest one is tracked here and added to the
        // directory's own height after the loop.
        int maxHeight = 0;

        try {
          // As in getIndexPages, FIRST with null bounds starts at the first directory entry, and
          // the do-while handles that entry before next() is called.
          itForRoots = BPlusIndexIdx.open(ta, new PageID(def.getIDasInt()), SearchMode.FIRST, null, null, OpenMode.READ);
          do {
            // get the value and decode it
            byte[] value = itForRoots.getValue();
            if (value != null) {// returns null for last iteration
              PageID pageIdFromIndex = elementCoder.decodePageID(value);


              // Traverse the sub-index and add the stats
              BPlusIndex subInnerIdx = new BPlusIndex(bufferManager);
              visitor = new SizeCounterVisitor();
              // A fresh visitor is created for each sub-index, so counts from one sub-index never
              // carry over into the next.
              subInnerIdx.traverse(ta, pageIdFromIndex, visitor);

              // Size, page, leaf, tuple and pointer counts add up over the directory and all its
              // sub-indexes; a directory of 4 pages with sub-indexes of 10 and 6 pages gives
              // pageCount 20.
              indexSize += visitor.getIndexSize();
              pageCount += visitor.getIndexPageCount();
              if (maxHeight < visitor.getIndexHeight())
                maxHeight = visitor.getIndexHeight();
              leaveCount += visitor.getIndexLeaveCount();
              tuples += visitor.getIndexTuples();
              pointers += visitor.getIndexPointers();
            }

          } while (itForRoots.next());
        } catch(IndexAccessException iae) {
          throw new XTCexception(this.getClass(), "listIndexes", "Index traversal failed for index ", def.getID());
        } finally {
          // The iterator is always closed; if open() failed, itForRoots is still null here.
          try {
            if (itForRoots != null)
              itForRoots.close();
          } catch (IndexAccessException e) {
            throw new XTCexception(e);
          }
        }

        // With a directory of height 2 and sub-index heights 3 and 1, the stored height is 2 + 3 =
        // 5.
        height += maxHeight;
      }

      // create a new index statistics object for the given SingleIdxDef.
      IndexStatistics stats = new IndexStatistics(def.getType());
      stats.setState(SingleIdxDefinition.STATE.NEW);
      stats.setIdxSize(indexSize);
      stats.setIndexHeight(height);
      stats.setIndexLeaveCount(leaveCount);
      stats.setIndexPointers(pointers);
      stats.setIndexTuples(tuples);
      stats.setPageCount(pageCount);
  
      // finally, set the statistics for the single index
      def.setIndexStatistics(stats);
    }
  }
}
