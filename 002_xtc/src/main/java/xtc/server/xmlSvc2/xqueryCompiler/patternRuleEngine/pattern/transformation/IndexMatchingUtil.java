package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AtomizeFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.DataFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.accessMappingPattern.OperatorStatus;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyNodeAccessExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/** This class is responsible for matching index definitions with given
 *  tables, predicates, etc.. */
public class IndexMatchingUtil {
  /** Gets a QNAME from a given node test object; with onlyNonWc set,
   *  wildcards yield null. */
  public static String getQnameFromNodeTest(NodeTest test, boolean onlyNonWc) {
    // A null test gives null, the same result as a wildcard under onlyNonWc, so callers cannot
    // tell the two apart.
    if (test == null) {
      return null;
    } else {
      if (test instanceof XTCxqueryNameTest) {
        XTCxqueryNameTest nodeName = (XTCxqueryNameTest) test;
        if(nodeName.getWildcard() != null) {
          if (onlyNonWc)
            return null;
          // The wildcard is returned through its toString, so the result is not necessarily the
          // literal "*".
          return nodeName.getWildcard().toString();
        }
        else
          return nodeName.getName();
      } else if (test instanceof XTCxqueryElementTest) {
        String name = ((XTCxqueryElementTest) test).getElementName();
        // A missing element name counts as a wildcard and is reported as "*".
        if (name == null) {
          if (onlyNonWc) return null;
          return "*";
        } else if (onlyNonWc && name.equals("*")) {
          return null;
        }
        return name;
      } else if (test instanceof XTCxqueryAttributeTest) {
        String name = ((XTCxqueryAttributeTest) test).getAttributeName();
        // A missing attribute name counts as a wildcard, the same way as an element name.
        if (name == null) {
          if (onlyNonWc) return null;
          return "*";
        } else if (onlyNonWc && name.equals("*")) {
          return null;
        }
        return name;
      }
    }
    // Node test kinds other than name, element and attribute tests give null.
    return null;
  }

  /** Gets the VocID of either the name or the element name of a an
   *  element node test. */
  public static int getVocIDFromNameTest(XTCxqueryContext context, Locator loc,
      NodeTest test) throws XTCexception {
    // -1 means no vocabulary ID: no locator, or a wildcard or unnamed test, since wildcards are
    // always excluded here.
    if (loc == null)
      return -1;
    String name = getQnameFromNodeTest(test, true);
    if (name == null)
      return -1;
    return loc.getDictionary().getVocabularyController().translate(
        context.getTransaction(), name);
  }

  /** Retrieves the path of the ACCESS OPERATOR from its housing HTJ operator. */
  public static String getHtjPathFor(XTCxqueryContext context, QgmAccessOp acOp,
      boolean onlyNonWc) throws XTCexception {
    // Only an access operator housed in an HTJ operator has a path; any other case gives the empty
    // string, which callers treat as no match.
    QgmOperator op = acOp.getContainingTupleVariable().getHousingOperator();
    if (op == null)
      return "";
    else if (!(op instanceof QgmHtjOp))
      return "";

    return ((QgmHtjOp) op).getHtjSpec().getPathFor(context, acOp, onlyNonWc);
   }

  /** QGM has no concept of a simple function, it has to be encoded in
   *  the plan. This method checks if we have an atomize function. */
  private static boolean checkForFnAtomize(QgmOperator op) {
    boolean atomized = false;
    if (op instanceof XTCxqueryFunctionCall) {
      XTCxqueryFunctionCall fncall = (XTCxqueryFunctionCall) op;
      if (fncall.getFunction() instanceof AtomizeFunction || fncall.getFunction() instanceof DataFunction) {
        // so we have an atomize, is it a variable reference ?
        atomized = fncall.getQgmArguments().get(0) instanceof QgmTupleVariableRef ||
        fncall.getQgmArguments().get(0) instanceof QgmDummyNodeAccessExpression;
      }
    }
    return atomized;
  }

  /** QGM has no concept of a simple function, it has to be encoded in
   *  the plan. This method checks if we have an literal and returns. */
  private static Literal checkForLiteral(QgmOperator op) {
    if (op instanceof Literal == false) {
      return null;
    } else {
      return (Literal) op;
    }
  }

  /** If one operand of this comparison is an atomized variable, returns the
   *  other operand's literal and the side of the atomized one, otherwise null. */
  public static OperatorStatus checkCmpExpr(XTCxqueryComparisonExpr ce) {
    // Node comparisons never qualify; only value or general comparisons with exactly two operands
    // are considered.
    if (ce.isNodeComparison())
      return null;
    ArrayList ops = ce.getQgmOperands();
    if (ops.size() != 2)
      return null;
    // The atomized operand is preferred on the left; the boolean in the result records whether it
    // was the left one. The literal may be null when the other side is not a literal, yet a status
    // is still returned.
    if (checkForFnAtomize((QgmOperator) ops.get(0))) {
      Literal lit = checkForLiteral((QgmOperator) ops.get(1));
      return new OperatorStatus(lit, true);
    } else if (checkForFnAtomize((QgmOperator) ops.get(1))) {
      Literal lit = checkForLiteral((QgmOperator) ops.get(0));
      return new OperatorStatus(lit, false);
    }
    return null;
  }

  /** Is this operator a BETWEEN or a suitable comparison predicate ? */
  public static boolean checkPointOrRangePredicate(QgmOperator op) {
    if (op == null)
      return false;
    if (op instanceof XTCxqueryBetweenExpr)
      return true;
    if (op instanceof XTCxqueryComparisonExpr == false)
      return false;
    XTCxqueryComparisonExpr cmpop = (XTCxqueryComparisonExpr) op;
    // A comparison qualifies when one side is an atomized variable, even if the other side is not
    // a literal.
    return checkCmpExpr(cmpop) != null;
  }

  /** * For ACCESS operator this method finds a single matching CAS index if
   * one exists */
  public static SingleIdxDefinition findCasIndex(XTCxqueryContext context,
      QgmAccessOp acOp, boolean onlyNonWc)
      throws XTCexception {
    if (acOp.getPredicate() == null)
      return null;
    if (checkPointOrRangePredicate(acOp.getPredicate().getExpression()) == false)
      return null;
    if (context == null)
      return null;
    Locator loc = acOp.getLocator();
    if (loc == null)
      return null;
    List idxdefs = context.getIndexes(loc);
    Set pcrs = null;
    // The path is resolved lazily, only once the first CAS index is seen, so access operators on
    // documents without CAS indexes skip path synopsis work.
    ArrayList idxs = new ArrayList(idxdefs.size());
    for (Iterator iter = idxdefs.iterator(); iter.hasNext();) {
      SingleIdxDefinition idx = (SingleIdxDefinition) iter.next();
      // must agree on TYPE
      if (idx.getType() != IndexBuilder.TYPE.CAS)
        continue;
      // Match PCRs
      if (pcrs == null) {
        // get path for this access operator
        String path = getHtjPathFor(context, acOp, onlyNonWc);
        // An empty path ends the whole search rather than skipping this index, since it would be
        // the same for every index.
        if (path == null || path.length() == 0)
          return null;
        // check path for match
        pcrs = loc.getPathSynopsisMgr().getPCRsForPath(context.getTransaction(), loc, path);
      }
      // check pcr
      if (idx.containsPcrSet(pcrs)) {
        idxs.add(idx);
        continue;
      }
    }
    return getBestIndex(idxs);
  }

  /** * For ACCESS operator this method finds a single matching content index if
   * one exists */
  public static SingleIdxDefinition findContentIndex(XTCxqueryContext context,
      QgmAccessOp acOp)
      throws XTCexception {
    if (acOp.getPredicate() == null)
      return null;
    if (checkPointOrRangePredicate(acOp.getPredicate().getExpression()) == false)
      return null;
    if (context == null)
      return null;
    Locator loc = acOp.getLocator();
    if (loc == null)
      return null;
    List idxdefs = context.getIndexes(loc);
    int vocID = -1;
    ArrayList idxs = new ArrayList(idxdefs.size());
    // axis 1 denotes attribute access
    boolean attrAccess = acOp.isAttrSequence() || acOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP;
    for (Iterator iter = idxdefs.iterator(); iter.hasNext();) {
      SingleIdxDefinition idx = (SingleIdxDefinition) iter.next();
      // must agree on TYPE
      if (idx.getType() != IndexBuilder.TYPE.CONTENT)
        continue;
      if (attrAccess) {
        // On attribute access the first content index covering attributes is returned at once,
        // before any later candidates are examined.
        if (idx.isAttributeContent() || idx.isAllContent())
          // first suited is good enough
          return idx;
      } else {
        if (idx.isElementContent() || idx.isAllContent()) {
          // check if name machtes name of indexed element
          // derive vocId from name test
          vocID = getVocIDFromNameTest(context, loc, acOp.getNodeTest());
          if (vocID != -1 && idx.getLeafVocIDs().contains(vocID))
            idxs.add(idx);
        }
      }
    }
    return getBestIndex(idxs);
  }

  /** * For ACCESS operator this method finds a single matching element index if
   * one exists */
  public static SingleIdxDefinition findElementIndex(XTCxqueryContext context,
      QgmAccessOp acOp)
      throws XTCexception {
    // Element indexes never serve attribute sequences.
    if (acOp.isAttrSequence())
      return null;

    Locator loc = acOp.getLocator();
    if (loc == null)
      return null;

    int vocID = getVocIDFromNameTest(context, loc, acOp.getNodeTest());
    if (vocID == -1)
      return null;
    List idxdefs = context.getIndexes(loc);
    ArrayList idxs = new ArrayList();
    for (Iterator iter = idxdefs.iterator(); iter.hasNext();) {
      SingleIdxDefinition idx = (SingleIdxDefinition) iter.next();
      // must agree on TYPE
      if (idx.getType() != IndexBuilder.TYPE.ELEMENT)
        continue;
      if (idx.elementIndexContainsVocID(vocID, true)) {
        if(idx.isAutoGen())
          idx.getAutoStat().incrementPalUsage();
        idxs.add(idx);
      }
    }
    return getBestIndex(idxs);
  }

  /** * For ACCESS operator this method checks whether a CAS index
   * qualifies as a content index */
  public static SingleIdxDefinition findCasIdxAsContentIdx(XTCxqueryContext context,
                                                     QgmAccessOp acOp)
   throws XTCexception {
    if (acOp.getPredicate() == null)
     return null;
    if (checkPointOrRangePredicate(acOp.getPredicate().getExpression()) == false)
     return null;
    if (context == null)
     return null;
    Locator loc = acOp.getLocator();
    if (loc == null)
     return null;
    List idxdefs = context.getIndexes(loc);
    int vocID = -1;
    ArrayList idxs = new ArrayList();
    Set pcrs = null;
    // axis 1 denotes attribute access
    boolean attrAccess = acOp.isAttrSequence() || acOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP;
    for (Iterator iter = idxdefs.iterator(); iter.hasNext();) {
      SingleIdxDefinition idx = (SingleIdxDefinition) iter.next();
      // must agree on TYPE
      if (idx.getType() != IndexBuilder.TYPE.CAS)
       continue;
      if (pcrs == null) {
       // derive vocId from name test
       vocID = getVocIDFromNameTest(context, loc, acOp.getNodeTest());
       // With no vocabulary ID the pcrs stay null, so the lookup is retried for each later CAS
       // index and none is added.
       if (vocID == -1) continue;
       // The path is built from the vocabulary ID, e.g. ID 42 gives "//42" for elements or "//@42"
       // for attributes.
       String xpathExpression = (attrAccess) ? "//@" + vocID : "//" + vocID;
       pcrs = loc.getPathSynopsisMgr().getPCRsForPath(context.getTransaction(), loc, xpathExpression);
      }
      if(idx.containsPcrSet(pcrs))
        idxs.add(idx);
    }
    return getBestIndex(idxs);
  }

  /** We try to verify for a given path/element name combination if there is a
   *  single matching path index. */
  public static SingleIdxDefinition findPathIndex(XTCxqueryContext context,
      QgmAccessOp acOp, boolean onlyNonWc) throws XTCexception {
    // Unlike the CAS search, a missing predicate is allowed here; only a present predicate that is
    // neither point nor range excludes path indexes.
    if (acOp.getPredicate() != null && checkPointOrRangePredicate(acOp.getPredicate().getExpression()) == false)
      return null;
    if (context == null)
      return null;
    Locator loc = acOp.getLocator();
    if (loc == null)
      return null;
    List idxdefs = context.getIndexes(loc);
    Set pcrs = null;
    ArrayList idxs = new ArrayList(idxdefs.size());
    for (Iterator iter = idxdefs.iterator(); iter.hasNext();) {
      SingleIdxDefinition idx = (SingleIdxDefinition) iter.next();
      // must agree on TYPE
      if (idx.getType() != IndexBuilder.TYPE.PATH)
        continue;
      // Match PCRs
      if (pcrs == null) {
        // get path for this access operator
        String path = getHtjPathFor(context, acOp, onlyNonWc);
        if (path == null || path.length() == 0)
          return null;
        // check path for match
        pcrs = loc.getPathSynopsisMgr().getPCRsForPath(context.getTransaction(), loc, path);
      }
      // check pcr
      if (idx.containsPcrSet(pcrs)) {
        idxs.add(idx);
        continue;
      }
    }
    return getBestIndex(idxs);
  }

  /** For an ACCESS operator with an HTJ path this method finds a matching
   *  element index usable as path index. */
  public static SingleIdxDefinition findPathIndexInElementIndex(XTCxqueryContext context,
      QgmAccessOp acOp, boolean onlyNonWc)
      throws XTCexception {
    if (acOp.getPredicate() != null && checkPointOrRangePredicate(acOp.getPredicate().getExpression()) == false)
      return null;
    // Attribute sequences are excluded because element indexes cannot answer them.
    if (context == null || acOp.isAttrSequence())
      return null;
    Locator loc = acOp.getLocator();
    if (loc == null)
      return null;
    String path = getHtjPathFor(context, acOp, onlyNonWc);
    // must have a path
    if (path == null || path.length() == 0)
      return null;
    List idxdefs = context.getIndexes(loc);
    int vocID = -1;
    ArrayList idxs = new ArrayList(idxdefs.size());
    vocID = getVocIDFromNameTest(context, loc, acOp.getNodeTest());
    if (vocID == -1)
      return null;
    for (Iterator iter = idxdefs.iterator(); iter.hasNext();) {
      SingleIdxDefinition idx = (SingleIdxDefinition) iter.next();
      // must agree on TYPE
      if (idx.getType() != IndexBuilder.TYPE.ELEMENT)
        continue;
      // element index must be in the synopsis so must the path
      if (loc.hasPathSynopsis() && idx.elementIndexContainsVocID(vocID)) {
        idxs.add(idx);
        continue;
      }
    }
    return getBestIndex(idxs);
  }

  /** This method tries to find a CAS or PATH index for an HTJ nesting
   *  specifcation. The method assumes that the HTJ element children have
   *  been tried already to match. */
  public static ArrayList<SingleIdxDefinition> findPathIndexes(XTCxqueryContext context,
      QgmHtjNode htjNode, boolean onlyNonWc) throws XTCexception {
    ArrayList<SingleIdxDefinition> returnIndexes = new ArrayList<SingleIdxDefinition>();
    if (htjNode.getTupleVariable().getInput() instanceof QgmAccessOp) {
      QgmAccessOp accessOp = (QgmAccessOp) htjNode.getTupleVariable().getInput();
      SingleIdxDefinition cas = null;
      SingleIdxDefinition path = null;
      SingleIdxDefinition pathInElem = null;
      // CAS is only tried for leaf HTJ nodes; path and element-backed path indexes are tried for
      // every access-operator input.
      if (htjNode.getHtjChildren() == null || htjNode.getHtjChildren().isEmpty()) { // node without children means we only can exploit CAS or PATH for content access
        cas = findCasIndex(context, accessOp, onlyNonWc);
      }
      if (cas != null)
        returnIndexes.add(cas);
      path = findPathIndex(context, accessOp, onlyNonWc);
      if (path != null)
        returnIndexes.add(path);
      pathInElem = findPathIndexInElementIndex(context, accessOp, onlyNonWc);
      if (pathInElem != null)
        returnIndexes.add(pathInElem);
    }
    // An empty list means no index was found or the input was not an access operator. The list may
    // hold up to one CAS, one path and one element index, in that order.
    return returnIndexes;
  }

  public static boolean checkForContentIndex(XTCxqueryContext context,
                                             QgmAccessOp op)
   throws XTCexception{
    return findContentIndex(context, op) != null;
  }

  public static boolean checkForCasIndex(XTCxqueryContext context, QgmAccessOp op)
      throws XTCexception {
    return findCasIndex(context, op, false) != null;
  }

  public static boolean checkForPathIndex(XTCxqueryContext context, QgmAccessOp op)
      throws XTCexception {
    return findPathIndex(context, op, false) != null;
  }

  public static boolean checkForElementIndex(XTCxqueryContext context,
      QgmAccessOp op)
      throws XTCexception {
    return findElementIndex(context, op) != null;
  }

  public static boolean checkForCasIdxAsContentIdx(XTCxqueryContext context, QgmAccessOp op)
   throws XTCexception {
    return findCasIdxAsContentIdx(context, op) != null;
  }


  public static boolean checkForPathIndexInElementIndex(XTCxqueryContext context,
      QgmAccessOp op, boolean onlyNonWc)
      throws XTCexception {
    return findPathIndexInElementIndex(context, op, onlyNonWc) != null;
  }

  /** Chooses an index from the list of candidates; currently the first one,
   *  or -1 if the list is empty. */
  public static int chooseBestIndex(ArrayList<SingleIdxDefinition> indexes)
      throws XTCexception {
    // Candidates are not ranked: the first one added wins, so the order of context.getIndexes
    // decides.
    if (indexes.size() == 0)
      return -1;
    return 0;
  }

  /** A scan key in the key type of the index (the scans choose the index access by the key's
   *  type), converted by its string form as the optimizer's access patterns do. */
  public static PalItem toKeyType(PalItem key, SingleIdxDefinition idx) throws XTCexception {
    if (key == null)
      return null;
    String value = ((PalAtomic) key).stringValue();
    if (idx.getKeyType() == FieldType.INTEGER)
      return new PalInteger(value);
    if (idx.getKeyType() == FieldType.DOUBLE)
      return new PalDouble(value);
    return new PalString(value);
  }

  public static SingleIdxDefinition getBestIndex(ArrayList<SingleIdxDefinition> indexes)
      throws XTCexception {
    int bestIdx = chooseBestIndex(indexes);
    // An empty candidate list gives null, which every find method passes on as "no index".
    if (bestIdx == -1)
      return null;
    return indexes.get(bestIdx);
  }
}
