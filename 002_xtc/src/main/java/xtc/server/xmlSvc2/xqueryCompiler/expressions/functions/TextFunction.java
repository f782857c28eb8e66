/*
 * Implements the internal function xtc-fn:text, which maps each argument node to its first child
 * when that child is a text node. evaluate reads the single prepared argument from palArguments.
 * For a tuple sequence it calls getTextNode once per single-item tuple and collects the hits in a
 * new sequence, while a lone node is handled directly. getStaticType always throws, so calls must
 * not reach static type derivation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Gets the first child of the context item node if it is a text node.
 * 
 */
public class TextFunction extends AbstractBuiltInFunction implements Function {

	XTCxqueryType returnType;

	public TextFunction() {
		functionName = "xtc-fn:text";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XTCexception {
		throw new XTCexception("TextFunction [getStaticType] not allowed for internal functions.");
	}

	/**
	 * Gets the first child node and returns it only if it is a text node
	 */
	private XTCnode getTextNode(XTCxqueryContext context, XTCnode cnode)
			throws XTCexception {
		XTCtransaction transaction = context.getTransaction();
		// Only the first child is inspected, so a text node at a later child position is not
		// found.
		XTCnode result = context.getNodeMgr().getFirstChild(transaction, cnode);
		
		// node type 2 is a text node
		if (result != null && result.getType() != XTCnode.NODETYPE_TEXT) {
			// A non-text first child yields null, the same as having no child, so callers see both
			// cases as "no text node".
			result = null;
		}

		return result;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext context) throws XTCexception {
		PalItem argument = palArguments[0];

		try {
			if (argument instanceof PalTupleSequence) {
				PalTupleSequence tseq = new PalTupleSequence();

				// in the sequence each tuple holds one item (node)
				for (PalTuple tuple : (PalTupleSequence) argument) {
					// Tuples of any other width are rejected rather than flattened.
					if (tuple.tupleSize() == 1) {
						XTCnode textNode = this.getTextNode(context,
								(XTCnode) tuple.getSingletonItemFromTuple());
						// Nodes without a text first child are dropped, so the result can be
						// shorter than the input: three nodes where one lacks text give two.
						if (textNode != null) {
							tseq.appendToSequence(textNode);
						}
					} else {
						throw new XTCexception(
								"Cannot get text node for tuple " + tuple);
					}
				}
				return tseq;
			} else {
				XTCnode textNode = this.getTextNode(context, (XTCnode) argument);
				// In the single-node case an empty sequence stands for no result.
				return (textNode != null) ? textNode : new PalTupleSequence();
			}
		} catch (ClassCastException e) {
			// A non-node item on either path fails the cast and is reported as an XTCexception.
			throw new XTCexception("Could get text node of item: " + argument);
		}
	}

	/**
	 * Declares the function usable on single items and returns itself, since evaluate already
	 * handles both a lone node and a sequence.
	 */
	@Override
	public boolean isSeqToItemConvertible() {
		return true;
	}

	@Override
	public Function seqToItemConversion() {
		return this;
	}
	
}
