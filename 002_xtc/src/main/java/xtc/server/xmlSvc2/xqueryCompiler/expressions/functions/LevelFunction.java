/*
 * Computes the tree level of stored nodes from their DeweyID. evaluate accepts either a single
 * item or a tuple sequence of singleton tuples, maps each item through atomize, and returns a
 * single result unwrapped. getStaticType mirrors that shape: an item type in gives an item type
 * out, and a sequence or choice gives a sequence type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalAbstractConstructedNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class LevelFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Holds the type from the latest getStaticType call; it is null until then.
   */
  XTCxqueryType returnType;

  public LevelFunction() {
    functionName = "fn:level";
    numberOfParameters = 1;
    returnType = null;
  }

  /**
   * A static error is reported for more than one argument type, or for a type that is none of
   * empty, item, sequence or choice. In the second case null is returned if the report returns.
   */
  public XTCxqueryType getStaticType(XTCxqueryContext xqContext)
      throws XTCexception {
    if (argumentTypes.length > 1) {
      XTCdiagMgr.addException(25, 14, "Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    if (argumentTypes.length == 0) {
      returnType = new XTCxquerySequenceType();
      return returnType;
    }

    XTCxqueryType thisArgType = argumentTypes[0];
    if (thisArgType.isEmptySequenceType()) {
      returnType = new XTCxquerySequenceType();
      return returnType;
    } else if (thisArgType.isItemType()) {
      returnType = new XTCxqueryItemType(10);
      return returnType;
    } else if (thisArgType.isSequenceType() || thisArgType.isChoiceType()) {
      returnType = new XTCxquerySequenceType(
          new XTCxqueryItemType(10),
          2);
      return returnType;

    }
    XTCdiagMgr.addException(25, 15, "Function " + functionName
        + " called with wrong parameter types. Found "
        + thisArgType.toString() + ".");
    return null;
  }

  public boolean isSeqToItemConvertible() {
    return true;
  }

  /**
   * Goes with isSeqToItemConvertible returning true; the replacement is a new AtomizeFunction
   * built with true.
   */
  public Function seqToItemConversion() {
    return new AtomizeFunction(true);
  }

  /**
   * The checks run in order: constructed nodes always throw, atomic values are returned unchanged,
   * and only XTCdbNode values become a level.
   */
  private PalItem atomize(XTCxqueryContext xqContext, PalItem item)
      throws XTCexception {

    if (item instanceof PalAbstractConstructedNode) {
      throw new XTCexception(
          "NodeNameFunction [atomize] atomization for constructed nodes not implemented yet");
    }

    if (item instanceof PalAtomic) {
      return item;
    }

    if (item instanceof XTCdbNode) {
      try {
        XTCdbNode node = (XTCdbNode) item;
        return new PalInteger(node.getDeweyID().getLevel());
      } catch (ClassCastException e) {
        throw new XTCexception("DataFunction "
            + "[atomize] could not cast descendant element to text node");
      }
    }

    throw new XTCexception("DataFunction "
        + "[atomize] unsupported item type: "
        + item.getClass().getSimpleName());
  }

  public PalItem evaluate(XTCxqueryContext xqContext) throws XTCexception {
    PalItem item = palArguments[0];

    // An empty argument is returned as it is, so the result is empty rather than a level.
    if (item.isEmptySequence()) {
      return item;
    }

    if (item instanceof PalTupleSequence) {
      Iterator iter = (Iterator) ((PalTupleSequence) item).iterator();
      PalTupleSequence result = new PalTupleSequence();

      while (iter.hasNext()) {
        PalTuple singletonTuple = (PalTuple) iter.next();
        // Each tuple must hold exactly one item; a two-item tuple throws instead of being
        // flattened.
        if (!singletonTuple.isSingletonTuple()) {
          throw new XTCexception(
              "NodeNameFunction [evaluate] only operates on singleton tuples; "
                  + "found " + singletonTuple.toString(""));
        }
        PalItem subscript = singletonTuple.getSingletonItemFromTuple();
        subscript = atomize(xqContext, subscript);
        result.appendToSequence(subscript);
      }
      // A single result is taken back out of its tuple. For example, one node yields just its
      // level, while two nodes yield a sequence of two levels.
      if (result.isSingletonSequence()) {
        return result.getFromSequence(0).getSingletonItemFromTuple();
      } else {
        return result;
      }
    } else {
      // A single item that is not a tuple sequence is atomized directly.
      return atomize(xqContext, item);
    }
  }

}
