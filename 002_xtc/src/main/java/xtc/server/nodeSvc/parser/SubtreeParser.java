/*
 * Parses a subtree by reporting it to a supplied SubtreeHandler; failures surface as
 * DocumentException.
 */
package xtc.server.nodeSvc.parser;

import xtc.server.accessSvc.listener.SubtreeHandler;
import xtc.server.nodeSvc.DocumentException;

public interface SubtreeParser {

	public void parse(SubtreeHandler handler) throws DocumentException;
}
