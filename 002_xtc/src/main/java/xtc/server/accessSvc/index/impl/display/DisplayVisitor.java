/*
 * Writes DOT text to the stream: start() opens the digraph with record-shaped nodes, and each
 * visited page prints one node whose fields are its PageID followed by one field per key. Tree
 * pages add solid edges to their children, and each leaf adds a dashed edge to its next leaf.
 * end() closes the graph and flushes, so the output is complete only if start, the visits and end
 * are called in that order.
 */
package xtc.server.accessSvc.index.impl.display;

import java.io.PrintStream;

import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.accessSvc.index.impl.page.PageContext;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Writes the visited index as a Graphviz digraph: one node per page labelled with its PageID and
 * keys (and the values of leaf entries if showValues is set), edges from tree pages to their
 * children and from each leaf to the next one.
 */
public class DisplayVisitor implements IndexVisitor {

	private final PrintStream out;

	private final boolean showValues;

	public DisplayVisitor(PrintStream out, boolean showValues) {
		this.out = out;
		this.showValues = showValues;
	}

	@Override
	public void start() {
		out.println("digraph index {");
		out.println("  node [shape=record];");
	}

	@Override
	public void visitTreePage(PageContext ctx) throws IndexOperationException {
		StringBuilder label = new StringBuilder();
		label.append(ctx.getPageID());
		for (int i = 0; i < ctx.getEntryCount(); i++) {
			// Each key is rendered through the key type's valueToString, then escaped for the
			// record label.
			label.append('|').append(escape(ctx.getKeyType().valueToString(ctx.getKey(i))));
		}
		node(ctx.getPageID(), label);
		for (PageID child : ctx.getChildPageIDs()) {
			out.printf("  \"%s\" -> \"%s\";%n", ctx.getPageID(), child);
		}
	}

	@Override
	public void visitLeafPage(PageContext ctx, boolean last) throws IndexOperationException {
		StringBuilder label = new StringBuilder();
		label.append(ctx.getPageID());
		for (int i = 0; i < ctx.getEntryCount(); i++) {
			label.append('|').append(escape(ctx.getKeyType().valueToString(ctx.getKey(i))));
			if (showValues) {
				label.append(" = ").append(escape(ctx.getValueType().valueToString(ctx.getValue(i))));
			}
		}
		node(ctx.getPageID(), label);
		// Draws no edge from the leaf the traversal marks as last, and none when the leaf has no
		// successor.
		if (!last && ctx.getNextPageID() != null) {
			out.printf("  \"%s\" -> \"%s\" [style=dashed];%n", ctx.getPageID(), ctx.getNextPageID());
		}
	}

	@Override
	public void end() {
		out.println("}");
		out.flush();
	}

	private void node(PageID pageID, CharSequence label) {
		// The outer braces flip the record's orientation, so the PageID and the keys stack
		// vertically in a top-to-bottom layout.
		out.printf("  \"%s\" [label=\"{%s}\"];%n", pageID, label);
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			// Characters that are special in record labels get a backslash, so "a|b" becomes
			// "a\|b"; control characters become spaces so that each statement stays on one line.
			if ("{}|<>\"\\".indexOf(c) >= 0) {
				b.append('\\');
			}
			b.append(c < ' ' ? ' ' : c);
		}
		return b.toString();
	}
}
