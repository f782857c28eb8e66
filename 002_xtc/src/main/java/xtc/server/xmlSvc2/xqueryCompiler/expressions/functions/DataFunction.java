/*
 * Implements fn:data. getStaticType derives the result type from the single argument type and
 * keeps it in returnType. evaluate atomizes each singleton tuple of a sequence through the static
 * atomize helper, which AtomizeFunction also calls. Atomic items pass through, attribute and text
 * nodes give their value, and other stored nodes give the space-joined data of their descendant
 * text nodes. A one-element result is unwrapped to a bare item, and seqToItemConversion
 * substitutes an AtomizeFunction built with false.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalDescendantDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalAbstractConstructedNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

 // TODO: in which function do we cache atomized values?? seems important, since otherwise stuff will be read 
 // inefficiently? Especially /bib/book/title returns titles as string for example, so lots of copying will be
 // involved, copy can be returned also? 
public class DataFunction extends AbstractBuiltInFunction implements Function {
	/**
	 * Holds the type most recently assigned by getStaticType and stays null until then.
	 */
	XTCxqueryType returnType;

	public DataFunction() {
		super();
		functionName = "fn:data";
		numberOfParameters = 1;
		returnType = null;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc) throws XTCexception {
		// Extra argument types are only recorded as error 25/14; the method continues and still
		// uses the first type.
		if (argumentTypes.length > 1) {
			XTCdiagMgr.addException(25, 14, "Static error: Call to function " + this.functionName +
					" with wrong number of arguments (" + argumentTypes.length + ")");
		}
		if (argumentTypes.length == 0) {
			// Empty sequence!
			returnType = new XTCxquerySequenceType();
			return returnType;
		}	
		XTCxqueryType arg = argumentTypes[0];
		if (arg.isEmptySequenceType()) {
			returnType = new XTCxquerySequenceType();
			return returnType;
		}
		// An atomic item type keeps its own type; any other item kind gives item type 53.
		if (arg.isItemType()) {
			if (arg.isAnyAtomic()) {
				returnType = arg;
				return returnType;
			} else if (arg.isAnyKind()) {
				returnType = new XTCxqueryItemType(53);
				// TODO: fix cardinality
				return returnType;
			}
		}
		// An item type that is neither atomic nor any-kind also falls through to here. Unless it
		// reports itself as a sequence or choice type, it is recorded as error 25/15 and null is
		// returned.
		if (arg.isSequenceType() || arg.isChoiceType()) {
				returnType = new XTCxquerySequenceType(new XTCxqueryItemType(54), 2);
				return returnType;
			} else {
				XTCdiagMgr.addException(25, 15, "Function " + functionName +  
						" called with wrong parameter types. Found " + arg.toString() + ".");
				return null;
			}
	}
	
	@Override
	public boolean isSeqToItemConvertible() {
		return true;
	}
	
	@Override
	public Function seqToItemConversion() {
		return new AtomizeFunction(false);
	}
	
	/**
	 * This is the shared atomization step. Constructed nodes throw, atomic items are returned as
	 * they are, and any item that is neither atomic nor an XTCdbNode throws.
	 */
	public static PalItem atomize(XTCxqueryContext xqc, PalItem item) throws XTCexception {
		// TODO: this is a hack to make atomization of node-items work
		if(item instanceof PalAbstractConstructedNode) {
			throw new XTCexception("DataFunction [atomize] atomization for constructed nodes not implemented yet");
		} else if (item instanceof PalAtomic) {
			return item;
		} else if(item instanceof XTCdbNode) {
			try {
				XTCdbNode node = (XTCdbNode)item;
				if(node.getType() == XTCnode.NODETYPE_ATTRIBUTE) {
					return new PalString(((XTCnode)node).getValue());
				}
				if(node.getType() == XTCnode.NODETYPE_TEXT) {
					return new PalString(((XTCnode)node).getValue());
				}
				// For any other stored node kind, the text test limits the descendant scan below
				// node to text nodes, whose data is then joined.
				XTCxqueryTextTest textTest = new XTCxqueryTextTest();
				PalDescendantDocScanOperator descScanOp = new PalDescendantDocScanOperator(xqc, textTest, true, node);
				XTCdbNode dbNode = null;
				StringBuilder sb = new StringBuilder();
				descScanOp.open();
				// For example, text nodes "Data", "" and "Bases" give "Data Bases": the empty one
				// is skipped, and one space separates the rest.
				while((dbNode = (XTCdbNode)descScanOp.next()) != null) { 				
					String data = dbNode.getData();
					// do not add empty text
					if(data.length() == 0) {
						continue;
					}
					sb.append(data);
					// append space between elements
					sb.append(" ");
				}
				// remove last space
				if(sb.length() > 0) {
					sb.deleteCharAt(sb.length()-1);;				
				}
				descScanOp.close();
				return new PalString(sb.toString());
			} catch(ClassCastException cce) {
				throw new XTCexception("DataFunction [atomize] could not cast descendant element to text node");
			}
		} else {
			throw new XTCexception("DataFunction [atomize] unsupported item type: " + item.getClass().getSimpleName());
		}
	}
	
	
	@Override
	public PalItem evaluate(XTCxqueryContext xqc) throws XTCexception {
		PalItem arg = palArguments[0];
		// Empty input is returned unchanged, so the result is the same object that was passed in.
		if(arg.isEmptySequence()) {
			return arg;
		} else if (arg instanceof PalTupleSequence) {
			Iterator<PalTuple> it = ((PalTupleSequence)arg).iterator();
			PalTupleSequence retVal = new PalTupleSequence();
			while(it.hasNext()) {
				PalTuple tup = it.next();
				// Each tuple must hold exactly one item; a tuple with more aborts the whole call.
				if(tup.isSingletonTuple()) {
					retVal.appendToSequence(atomize(xqc, tup.getSingletonItemFromTuple()));
				} else {
					throw new XTCexception("DataFunction [evaluate] only operates on singleton tuples; found " + tup.toString(""));
				}
			}
			// For example, one node as input gives one PalString rather than a sequence of one
			// tuple; two or more results stay a PalTupleSequence.
			if(retVal.isSingletonSequence()) {
				return retVal.getFromSequence(0).getSingletonItemFromTuple();
			} else {
				return retVal;
			}
		} 
		// A lone item that is not a PalTupleSequence is atomized directly.
		return atomize(xqc, arg);
	}
}
