/*
 * A cursor over the list of Dewey IDs that its ATBinput derives for one twig node. setToFirst
 * fetches that list and rewinds pos to 0. forwardTo moves pos ahead. position then either marks
 * the cursor consumed or sets its begin and loads the node at pos. stream is null until setToFirst
 * runs, so setToFirst must come before any forwardTo.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Cursor of one twig node of an up-fragment group; it iterates the IDs its {@link ATBinput}
 * derives for this node.
 */
public class ATBtwigOptCursor extends AbstractTwigOptCursor {

	private final QgmHtjNode htjNode;
	private final ATBinput input;
	private ArrayList<XTCdeweyID> stream;
	private int pos;

	public ATBtwigOptCursor(XTCxqueryContext context, QgmHtjNode htjNode, ATBinput input) throws XTCexception {
		super(context);
		this.htjNode = htjNode;
		this.input = input;
	}

	@Override
	public void setToFirst() throws XTCexception {
		setFulfillsConstraints(false);
		consumed = false;
		stream = input.getStream(htjNode);
		pos = 0;
		position();
	}

	@Override
	public void forwardTo(XTCdeweyID id) throws XTCexception {
		setFulfillsConstraints(false);
		while (pos < stream.size()) {
			int cmp = stream.get(pos).compareTo(id);
			// Stops at the first ID after the target, or at an equal ID only when virtual.
			// Example: with stream 1.3, 1.5, 1.7, forwardTo(1.5) lands on 1.7 normally and on 1.5
			// when virtual.
			if (cmp > 0 || (virtual && cmp == 0))
				break;
			pos++;
		}
		position();
	}

	private void position() throws XTCexception {
		// Running past the end leaves the cursor consumed, with no begin set and no node loaded.
		if (pos >= stream.size()) {
			setConsumed();
			return;
		}
		setBegin(stream.get(pos));
		// Loads the node for currentId within the context's transaction.
		currentNode = context.getNodeMgr().getNode(context.getTransaction(), currentId);
	}

	@Override
	public String toDotString() throws XTCexception {
		String dotString = PalAbstractOperator.getDotTableStart()
				+ PalAbstractOperator.getDotTableRow(2, new String[] { getClass().getSimpleName() + " (" + this.id + ")" })
				+ PalAbstractOperator.getDotTableRow(new String[] { "Tuple variable: ",
						String.valueOf(htjNode.getTupleVariable().getId()) })
				+ PalAbstractOperator.getDotTableEnd();
		return "node" + this.id + " [shape=\"box\",label=<" + dotString + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";
	}
}
