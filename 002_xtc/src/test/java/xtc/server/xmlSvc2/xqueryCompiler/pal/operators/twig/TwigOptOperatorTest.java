/*
 * builds a two-node twig pattern, a root a with a b child, over in-memory inputs and checks that
 * TwigOptOperator returns the a nodes that have a b child, in document order. The first test feeds
 * the twig from cursors and the second from plain operators. The second opens the same operator
 * twice and expects the same matches both times.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.OutputPriority;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public class TwigOptOperatorTest {

	/** cursor over a fixed list of element nodes in document order */
	private static class ListCursor extends AbstractTwigOptCursor {
		private final List<XTCnode> nodes = new ArrayList<XTCnode>();
		private int pos;

		/**
		 * each id becomes an element node with the given name; ids must be passed in ascending
		 * document order because forwardTo only moves forward.
		 */
		ListCursor(XTCxqueryContext ctx, String name, String... ids) throws XTCexception {
			super(ctx);
			for (String id : ids)
				nodes.add(new XTCnode(new XTCdeweyID(id), null, XTCnode.NODETYPE_ELEMENT, name, null, -1));
		}

		/**
		 * resets to the first node and positions there, so the cursor can be restarted.
		 */
		public void setToFirst() {
			pos = 0;
			position();
		}

		/**
		 * skips nodes before id; when the inherited virtual flag is set a node equal to id is
		 * kept, otherwise it is skipped too. For nodes 1:1.3 and 1:1.5, forwardTo(1:1.3) stays on
		 * 1:1.3 when virtual and moves to 1:1.5 when not.
		 */
		public void forwardTo(XTCdeweyID id) {
			while (pos < nodes.size() && (virtual ? nodes.get(pos).deweyID.compareTo(id) < 0
					: nodes.get(pos).deweyID.compareTo(id) <= 0))
				pos++;
			position();
		}

		/**
		 * each move clears the constraint flag, then marks the cursor consumed past the end or
		 * makes the node at pos current and sets its begin.
		 */
		private void position() {
			setFulfillsConstraints(false);
			if (pos >= nodes.size()) {
				setConsumed();
			} else {
				currentNode = nodes.get(pos);
				setBegin(currentNode.deweyID);
			}
		}
	}

	/** operator delivering a fixed list of element nodes in document order on every open */
	private static class ListOperator extends PalAbstractOperator {
		private final List<XTCnode> nodes = new ArrayList<XTCnode>();
		private int pos;

		ListOperator(XTCxqueryContext ctx, String name, String... ids) throws XTCexception {
			super(ctx);
			for (String id : ids)
				nodes.add(new XTCnode(new XTCdeweyID(id), null, XTCnode.NODETYPE_ELEMENT, name, null, -1));
		}

		/**
		 * every open starts at the first node again, which the second test relies on to replay the
		 * input.
		 */
		public void open() {
			pos = 0;
		}

		/**
		 * returns the next node as a tuple, or null once the list is exhausted, which ends the
		 * input.
		 */
		public PalTuple next() {
			return pos < nodes.size() ? nodes.get(pos++) : null;
		}

		public void close() {
		}
	}

	/** //a[b]: the a elements that have a b child */
	@Test
	public void twigJoinReturnsTheMatchingRootElements() throws Throwable {
		XTCxqueryContext ctx = new XTCxqueryContext();
		// a 1:1.5 has no b, and b 1:1.9.3 has no a, so only 1:1.3 and 1:1.7 match.
		ListCursor as = new ListCursor(ctx, "a", "1:1.3", "1:1.5", "1:1.7");
		ListCursor bs = new ListCursor(ctx, "b", "1:1.3.3", "1:1.7.3", "1:1.9.3");
		TwigOptNode root = TwigOptNode.createPathNode(ctx, 1, 4, false, 1, OutputPriority.EXTERNAL, null, as);
		// the child is attached to root by passing root as its parent; its nodes do not appear in
		// the result.
		TwigOptNode.createPathNode(ctx, 2, 0, false, 0, OutputPriority.NONE, root, bs);
		TwigOptOperator twig = new TwigOptOperator(ctx, root);

		List<String> result = new ArrayList<String>();
		twig.open();
		for (PalTuple t = twig.next(); t != null; t = twig.next())
			result.add(((XTCnode) t).deweyID.toString());
		twig.close();

		List<String> expected = new ArrayList<String>();
		// expected ids go through XTCdeweyID.toString so they compare in the same textual form as
		// the results.
		expected.add(new XTCdeweyID("1:1.3").toString());
		expected.add(new XTCdeweyID("1:1.7").toString());
		assertEquals(expected, result);
	}

	/** a twig join opened again (e.g. for the next outer tuple) reads its inputs from the start again */
	@Test
	public void twigJoinOpenedAgainReturnsItsMatchesAgain() throws Throwable {
		XTCxqueryContext ctx = new XTCxqueryContext();
		ListOperator as = new ListOperator(ctx, "a", "1:1.3", "1:1.5", "1:1.7");
		ListOperator bs = new ListOperator(ctx, "b", "1:1.3.3", "1:1.7.3");
		TwigOptNode root = TwigOptNode.createPathNode(ctx, 1, 4, false, 1, OutputPriority.EXTERNAL, null, as);
		// unlike the first test the child has INTERNAL_CHILD priority, yet the result still lists
		// only a nodes.
		TwigOptNode.createPathNode(ctx, 2, 0, false, 0, OutputPriority.INTERNAL_CHILD, root, bs);
		TwigOptOperator twig = new TwigOptOperator(ctx, root);

		List<String> result = new ArrayList<String>();
		// both passes append to one list, so the expected list holds the pair 1:1.3, 1:1.7 twice.
		for (int pass = 0; pass < 2; pass++) {
			twig.open();
			for (PalTuple t = twig.next(); t != null; t = twig.next())
				result.add(((XTCnode) t).deweyID.toString());
			twig.close();
		}

		List<String> expected = new ArrayList<String>();
		for (int pass = 0; pass < 2; pass++) {
			expected.add(new XTCdeweyID("1:1.3").toString());
			expected.add(new XTCdeweyID("1:1.7").toString());
		}
		assertEquals(expected, result);
	}
}
