package xtc.server.accessSvc.record;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.compression.TextCompressor;

/**
 * This class is responsible for retrieving all direct children of a specified
 * context node which are text nodes. The result stream will only contain
 * nodes of type TEXT !!!
 */
public class ChildTextsStream implements Stream<XTCnode> {
	private static final Logger log = Logger.getLogger(ChildTextsStream.class);

	private boolean first = true;
	private final XTCtransaction transaction;
	private boolean open;

	// underlying iterator
	private final IndexIterator iterator;
	private final Locator locator;

	// storage for context node id
	private final XTCdeweyID deweyID;
	private XTCnode next;
	private final NodeBuilder builder;
	private final TextCompressor compressor;

	/**
	 * Constructor of a new stream instance which returns all <i>text</i>
	 * children of the specified context node.
	 * 
	 * @param transaction
	 *            the transaction for all accesses through the iterator.
	 * @param context
	 *            the context node for which all children of type
	 *            <i>text</i> must be returned by the stream.
	 * @param builder
	 *            the builder instance.
	 * @param start
	 *            the index iterator positioned at the first entry to inspect.
	 */
	public ChildTextsStream(XTCtransaction transaction, XTCnode context,
			NodeBuilder builder, IndexIterator start) {
		super();

		// each call must be validated through this field
		this.open = true;

		this.transaction = transaction;
		this.iterator = start;
		this.builder = builder;

		// get context node stuff
		this.locator = context.getLocator();
		this.deweyID = context.getDeweyID();
		this.compressor = this.locator.getTextCompressor();
	}

	@Override
	public boolean hasNext() throws DocumentException {
		if (!this.open)
			throw new DocumentException("Stream already closed");

		// check for an existing prefetched next element or fetch this information
		return this.next != null || this.fetchNext();
	}

	@Override
	public XTCnode next() throws DocumentException {
		// fetch next text node if necessary
		if (this.hasNext()) {
			// return result
			XTCnode next = this.next;
			// The buffer is cleared so the next hasNext call fetches a new node.
			this.next = null;

			return next;
		}

		// close stream and return exception
		this.close();
		throw new DocumentException("No more entries left.");
	}

	/**
	 * Internal method which will advance the index iterator until the next text
	 * child node will be found (or the stream ends).
	 * 
	 * @return true if a next text child node was found, false otherwise.
	 * @throws DocumentException
	 *             same as {@link #next()}.
	 */
	private boolean fetchNext() throws DocumentException {
		// go until end of index
		// also stop as soon as we leave the sub tree of the context node
		try {
			// The first pass uses the entry the iterator already points at; only later passes
			// advance it, so the starting entry is never skipped.
			while (this.first || this.iterator.next()) {
				this.first = false;

				// key is stored relative in key set -> attach key to dewey id
				// of parent element
				XTCdeweyID copy = new XTCdeweyID(this.deweyID.getDocID(), this.iterator.getKey());

				// check if we left the sub tree of context node
				if (!copy.isDescendantOf(this.deweyID))
					return false;

				// child must be direct child of context node
				if (copy.isChildOf(this.deweyID)) {
					// get stored child node and inspect if it is a text node
					byte[] data = this.iterator.getValue();
					XTCnode node = this.builder.buildRecord(this.transaction, this.locator, copy, data);
					
					// type 2 denotes a text node
					if (node.getType() == XTCnode.NODETYPE_TEXT) {
						this.next = node;
						return true;
					}
				}
			}
		} catch (IndexAccessException e) {
			// close everything and re-throw exception
			this.close();
			throw new DocumentException("Error accessing document index.", e);
		} catch (XTCexception e) {
			// close everything and re-throw exception
			this.close();
			throw new DocumentException("Error building document node.", e);
		}

		return false;
	}

	@Override
	public void close() {
		if (this.open) {
			try {
				this.iterator.close();
			} catch (IndexAccessException e) {
				log.error("Error closing stream.", e);
			} finally {
				// The stream counts as closed even when closing the iterator fails, so close is
				// safe to call more than once.
				this.open = false;
			}
		}
	}

}
