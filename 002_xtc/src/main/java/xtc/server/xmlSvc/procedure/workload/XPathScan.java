package xtc.server.xmlSvc.procedure.workload;

import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class XPathScan implements Procedure {
	private static final String INFO = "Evaluates a simple XPath query by scanning the internal document.";
	private static final String PARAMETER[] = {
			"DOCUMENT - name (and path) of the document",
			"XPATH    - XPATH expression",
			"EX1: ex xpathscan sample.xml //book@xtc:id=\"book3\"",
			"EX2: ex xpathscan sample.xml //book//title",
			"EX3: ex xpathscan sample.xml //book/author=\"Harry D.\""};
	
	/**
	 * Context object enables access to all server components.
	 */
	private XTCxqueryContext context = null;
	
	/**
	 * Document locator providing all necessary data-structures.
	 */
	private Locator locator = null;
	
	/**
	 * Node manager to scan document subtree. 
	 */
	private XTCnodeMgr nodeMgr;
	
	/**
	 * Transaction in which the procedure is executed.
	 */
	XTCtransaction transaction;
	
	/**
	 * The XPATH expression
	 */
	private String XPathQuery = "";
		
	/**
	 * The value matching nodes are compared against.
	 */
	private String value = "";
	
	/**
	 * A set of PCRs representing valid paths of the location xpath expression.
	 */
	private Set<Integer> pcrs = null;
	
	/**
	 * Is the xpath ends with a comparison
	 */
	private boolean valueExist = false;

	/**
	 * Provides and parses the query to an absolute path
	 * 
	 * @param parameter The document name followed by the parts of the XPATH expression.
	 */
	@Override
	public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception {
		// The document name and at least one part of the expression are required.
		if ((parameter == null) || (parameter.length < 2))
			throw new XTCexception(getClass(), "prepare", "Invalid parameters: %s", (Object[])parameter);
		
		// get all needed variables
		transaction = context.getTransaction();
		locator = context.getMetaDataMgr().getLocator(transaction, parameter[0]);
		this.context = context;

		// put the array to one string
		int paramIdx = 1;
		for ( ; paramIdx < parameter.length; paramIdx++) {
			XPathQuery += parameter[paramIdx]+" ";
		}
		// Drops the single trailing space added after the last part, so parts split on spaces are
		// rejoined with one space between them. Cannot underflow, because at least one part was
		// appended.
		XPathQuery = XPathQuery.substring(0, XPathQuery.length()-1);
			
		int idx = 0;
		String path = "";
		String string = "";
		
		// translate xpath to a position based path
		for ( ; idx < XPathQuery.length(); idx++)
		{
			// A name is translated only when a separator ends it, so "//" adds two slashes with no
			// id between them.
			if (XPathQuery.charAt(idx) == '/')
			{
				if (string.length() > 0)
					path += translate(string, locator, transaction);				
				string = "";
				path += "/";
			}
			else if (XPathQuery.charAt(idx) == '@')
			{
				if (string.length() > 0)
					path += translate(string, locator, transaction);
				string = "";
				// The attribute marker 'a' replaces '@'. The attribute name that follows is
				// translated to its vocabulary id like any tag.
				path += "a";
			}
			else if (XPathQuery.charAt(idx) == '[')
				throw new XTCexception(getClass().getName() + " Unfortunately [] predicates are not supported yet.");			
			else if (XPathQuery.charAt(idx) == '=')
			{
				if (string.length() > 0)
					path += translate(string, locator, transaction);
				string = "";
				valueExist = true;
				// Stops parsing at the first '='; everything after it is the compared value, so a
				// '/' or '@' inside the quotes is never treated as a path step.
				break;
			}
			else
				string += XPathQuery.charAt(idx);
		}

		// strip the '=' and the surrounding quotes from the compared value
		if (valueExist)
			value = XPathQuery.substring(idx+2, XPathQuery.length()-1);		
		else if (string.length() > 0)
			path += translate(string, locator, transaction);
			
		// An empty set here makes execute return without scanning.
		pcrs = locator.getPathSynopsisMgr().getPCRsForPath(transaction, locator, path);		
	}
	
	/**
	 * Translates a given tag name to its position in the vocabulary.
	 * 
	 * @param name The tag name.
	 * @param locator A locator for the corresponding document.
	 * @param transaction The transaction used.
	 * @return A string containing the vocabulary id of the given tag.
	 * @throws XTCexception If the vocabulary lookup fails.
	 */
	private String translate(String name, Locator locator, XTCtransaction transaction) throws XTCexception
	{
		return String.valueOf(locator.getDictionary().
				getVocabularyID(transaction, name));
	}

	/**
	 * Scans the document specified in prepare and counts the nodes matching the query.
	 * 
	 * @return Result object with the elapsed time and the number of matches.
	 */
	@Override
	public XQueryResult execute() throws  XTCexception {
		// if no valid path exists quit here
		if (pcrs.size() == 0)
			return new XQueryResult("No valid paths found!");
		
		nodeMgr = context.getNodeMgr();

		long start = System.nanoTime();
		int results = 0;
		SubtreeScanner scanner = nodeMgr.getScanner(transaction, locator, null);
		while (scanner.hasNext())
		{
			XTCnode node = scanner.next();
			// A node matches by its PCR; a text node carries the PCR of its element, so an element
			// counts once by itself and its value is compared on its text.
			if (pcrs.contains(node.deweyID.getPCR()) == true)
			{
				if (valueExist)
				{
					// Matching is exact and case-sensitive over the whole node value. Only nodes
					// whose PCR is already in the set are compared.
					if ((node.getType() != XTCnode.NODETYPE_ELEMENT) && (node.getValue().compareTo(value) == 0))
						results++;
				}
				else if (node.getType() != XTCnode.NODETYPE_TEXT)
					results++;
			}
		}
		long end = System.nanoTime();
		// Only the scan loop is timed. Integer division truncates, so a scan under one millisecond
		// reports 0 ms.
		return new XQueryResult(String.format("Required %s ms for %d matches",
				(end-start)/1000000,
				results));
	}

	/**
	 * Provides information about this Procedure implementation.
	 */
	@Override
	public String getInfo() {
		return INFO;
	}

	/**
	 * Provides the name of this Procedure implementation.
	 */
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Provides information about the parameters for this Procedure implementation.
	 */
	@Override
	public String[] getParameter() {
		return PARAMETER;
	}
}
