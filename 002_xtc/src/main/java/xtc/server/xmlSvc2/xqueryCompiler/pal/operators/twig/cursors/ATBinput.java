package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;
import java.util.TreeSet;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;

/**
 * Shared input of a group of up-fragment twig nodes: the index cursor is read once and, through an
 * ancestor tuple builder over the path of the group's last node, every node of the group gets the
 * ancestors of the indexed elements on its own path step, in document order and without
 * duplicates.
 */
public class ATBinput {

	/**
	 * Only this shared group state is handed out; every cursor of the group reads the list kept
	 * here for its node.
	 */
	private final XTCxqueryContext context;
	private final Locator document;
	private final AbstractTwigOptCursor indexCursor;
	private final SimplePathExpr path;
	private final ArrayList<QgmHtjNode> nodes;
	private ArrayList<XTCdeweyID>[] streams;

	public ATBinput(XTCxqueryContext context, Locator document, AbstractTwigOptCursor indexCursor,
			SimplePathExpr path, ArrayList uFragNodes) throws XTCexception {
		this.context = context;
		this.document = document;
		this.indexCursor = indexCursor;
		this.path = path;
		this.nodes = new ArrayList<QgmHtjNode>(uFragNodes);
	}

	/**
	 * The IDs of the given node of the group in document order; the index is scanned on the first
	 * call.
	 */
	ArrayList<XTCdeweyID> getStream(QgmHtjNode node) throws XTCexception {
		if (streams == null)
			load();
		int pos = nodes.indexOf(node);
		if (pos < 0)
			throw new XTCexception("Node is not part of this ATB input");
		return streams[pos];
	}

	private void load() throws XTCexception {
		int n = nodes.size();
		// the path was built for the last node of the group; each other node sits as many steps
		// above the last step as it has path levels less
		int steps = path.getSteps().size();
		// The group must not be empty; the last node's level is the reference for every path step
		// index.
		int lastLevel = nodes.get(n - 1).getPathLevel();
		int[] idx = new int[n];
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			// Example: a path of 4 steps, last node on level 5 and this node on level 3 gives step
			// index 4 - 1 - 2 = 1.
			idx[i] = steps - 1 - (lastLevel - nodes.get(i).getPathLevel());
			order[i] = i;
		}
		TwigOptAncestorTupleBuilder builder = new TwigOptAncestorTupleBuilder(context.getMetaDataMgr(),
				context.getTransaction(), document, path, idx, order);

		// A tree set per node keeps document order and drops an ancestor that several indexed
		// elements share.
		ArrayList<TreeSet<XTCdeweyID>> sets = new ArrayList<TreeSet<XTCdeweyID>>();
		for (int i = 0; i < n; i++)
			sets.add(new TreeSet<XTCdeweyID>());

		indexCursor.setToFirst();
		while (!indexCursor.isConsumed()) {
			XTCdeweyID id = indexCursor.getCurrentId();
			builder.processOneElement(id);
			for (int i = 0; i < n; i++)
				sets.get(i).addAll(builder.getStack(i));
			builder.clearAllStacks();
			// Moves past the element just processed.
			indexCursor.forwardTo(id);
		}

		streams = new ArrayList[n];
		for (int i = 0; i < n; i++)
			streams[i] = new ArrayList<XTCdeweyID>(sets.get(i));
	}
}
