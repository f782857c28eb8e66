package xtc.server.metaData.masterDocument;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.xml.sax.InputSource;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCsvrCfg;

/**
 * The auto-index candidates (virtual indexes) of one document, kept below the document's catalog
 * entry as <tt>ai/index</tt> elements in the same form as {@link Indexes}.
 */
public class VirtualIndexes extends Indexes {

	public VirtualIndexes(XTCnode docNode, XTCnodeMgr nodeMgr) {
		super(docNode, nodeMgr);
	}

	@Override
	protected String getContainerName() {
		return XTCsvrCfg.masterDocumentAutoIndexTagname;
	}

	/**
	 * Adds the definition in memory.
	 */
	public void addDefinition(SingleIdxDefinition definition) {
		definitions.add(definition);
	}

	/**
	 * Replaces the <tt>ai</tt> element of the catalog entry by the given XML (an <tt>ai</tt>
	 * element holding the candidate definitions).
	 */
	public void persist(XTCtransaction t, InputSource source) throws XTCexception {
		// Without a catalog entry nothing is written, not even to memory.
		if (docNode == null) {
			return;
		}
		String xml;
		try {
			// Only the character stream of the source is read; the source must carry one.
			Reader reader = source.getCharacterStream();
			StringWriter writer = new StringWriter();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				writer.write(buf, 0, n);
			}
			xml = writer.toString();
		} catch (IOException e) {
			throw new XTCexception(e);
		}
		// The old element is deleted first so only one container remains for getContainer to find.
		XTCnode old = getContainer(t);
		if (old != null) {
			nodeMgr.delete(t, old);
		}
		// Appended to the catalog entry itself, not to the container, since the XML is the whole
		// ai element.
		appendXML(t, docNode, xml);
	}
}
