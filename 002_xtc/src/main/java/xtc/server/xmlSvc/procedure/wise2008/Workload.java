/*
 * Runs a benchmark workload against one stored document and reports how long it took. prepare
 * resolves the document's locator in the current transaction and reads the workload file into
 * memory, keeping only non-empty lines. execute must run after prepare, since it relies on the
 * stored context, locator and lines. Each line is split on semicolons: the first token selects one
 * of thirteen numbered operations (XPath queries with navigation, DeweyID lookups, child and
 * subtree inserts, deletes, partition scans, index creation, document fetches and XQuery), and the
 * remaining tokens are its arguments.
 */
package xtc.server.xmlSvc.procedure.wise2008;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.XTCxpathExpression;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class Workload implements Procedure {
  private static final String INFO = "execute given workload";
  /**
   * Order matches prepare: index 0 is the document name, index 1 the workload file path.
   */
  private static final String[] PARAMETER = { 
    "DOCUMENT - name of the document", 
    "Workload file - absolute path to the workload document"
  };
  
  private XTCxqueryContext context = null;
  private Locator locator = null;
  /**
   * Filled by prepare with one entry per non-empty line, in file order; execute runs the entries
   * in this order and reports the list size as the number of units of work.
   */
  private ArrayList<String> workload = new ArrayList<String>(10);
  /**
   * Shared by all instances and unseeded, so the random nodes picked by commands 1 and 2 differ
   * from run to run.
   */
  private static final Random nodeRandom = new Random(); 
  private String docName = "";
  
  @Override
  public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception {
    // Exactly two arguments are required; null or any other count fails before any field is set.
    if ((parameter == null) || (parameter.length != 2))
      throw new XTCexception(this.getClass(), "prepare", "Invalid parameters: %s", (Object[]) parameter);
    else {
      System.out.println("document = " + parameter[0]);
      docName = parameter[0];
      System.out.println("workload file = " + parameter[1]);
     
      // The locator is resolved within the context's current transaction; execute uses it for the
      // root ID, XPath evaluation and building DeweyIDs.
      this.locator = context.getMetaDataMgr().getLocator(context.getTransaction(), parameter[0]);
      
      try {
        BufferedReader reader = new BufferedReader(new FileReader(parameter[1]));
        // The empty start value lets the loop begin, and the first pass adds nothing; after that
        // every line from readLine is tested for emptiness, and the loop ends when readLine
        // returns null at end of file. Blank lines therefore never count as units of work.
        String line = "";
        while(line != null) {
          if (line.length() > 0)
            this.workload.add(line);
          line = reader.readLine();
        }
      } catch (FileNotFoundException fnf) {
        throw new XTCexception(this.getClass(), "prepare", "File %s not found ", parameter[1]);
      } catch (IOException ioe) {
        throw new XTCexception(this.getClass(), "prepare", "IO error with %s ", parameter[1]);
      }
      
      // The context is stored only after the file was read, so a failing prepare leaves it unset.
      this.context = context;
    }
  }

  @Override
  public XQueryResult execute() throws XTCexception {
    String[] tokens = null;
    
    XTCnodeMgr nodeMgr = null;
    XTCtransaction transaction = null;
    XTCnode node = null;
    XTCdeweyID rootID = null;
    XTCdeweyID deweyID = null;
    
    // Wall-clock timing covers the whole loop, including the console printing of every token.
    long start = System.currentTimeMillis();

    for (String line : this.workload) {
      nodeMgr = this.context.getNodeMgr();
      transaction = this.context.getTransaction();
      // The root ID is rebuilt for every line, but only its stored-elementless flag, taken from
      // whether the locator has a path synopsis, is read later to tag the DeweyIDs built in
      // commands 4 to 9.
      rootID = XTCdeweyID.newRootID(this.locator.getID());
      rootID.setStoredElementless(this.locator.hasPathSynopsis());
      
      // Line format is command;arg1;arg2... so "2;//item;fs;5" gives command 2, path //item,
      // direction fs and repeat count 5. A command that reads a token the line lacks throws
      // ArrayIndexOutOfBoundsException.
      tokens = line.split(";");
      for (int i = 0; i < tokens.length; i++)
        System.out.println("token " + i + " = " + tokens[i]);
      
      // A non-numeric first token throws NumberFormatException out of execute, which stops the
      // rest of the workload.
      int command = Integer.valueOf(tokens[0]).intValue();
      switch (command) {
      	case 0:
          // Command 0 evaluates the XPath in tokens[1] and only reports an empty result.
          ArrayList<XTCnode> result0 = context.getMetaDataMgr().executeXPath(transaction, 
            locator, new XTCxpathExpression(tokens[1]));
          if (result0.size() == 0)
            System.out.println("**** EMPTY RESULT FOR: " + tokens[1] + " ****");
      		break;
      	// Command 1 evaluates the XPath, picks one result node at random, then per tokens[2]
      	// follows next siblings (fs), previous siblings (ps) or parents (p) until navigation
      	// yields null; any other direction does no navigation.
      	case 1: 
          ArrayList<XTCnode> result1 = context.getMetaDataMgr().executeXPath(transaction, 
            locator, new XTCxpathExpression(tokens[1]));
          if (result1.size() == 0) {
            System.out.println("**** EMPTY RESULT FOR: " + tokens[1] + " ****");
            // Leaves the switch only, so the loop continues with the next line.
            break;
          }
          // take random node
          node = result1.get(nodeRandom.nextInt(result1.size()));
      	  if (tokens[2].equalsIgnoreCase("fs"))
      	    while (node != null)
            node = nodeMgr.getNextSibling(transaction, node);
      	  else 
      	    if (tokens[2].equalsIgnoreCase("ps"))
      	      while (node != null)
              node = nodeMgr.getPrevSibling(transaction, node);
      	    else
      	      if (tokens[2].equalsIgnoreCase("p"))
      	        while (node != null)
                node = nodeMgr.getParentNode(transaction, node);
      		break;
      	// Command 2 evaluates the XPath once and repeats command 1's random pick and walk
      	// tokens[3] times on that same result; a count of 3 gives three walks from three
      	// independent picks.
      	case 2: 
          ArrayList<XTCnode> result2 = context.getMetaDataMgr().executeXPath(transaction, 
            locator, new XTCxpathExpression(tokens[1]));
          if (result2.size() == 0) {
            System.out.println("**** EMPTY RESULT FOR: " + tokens[1] + " ****");
            break;
          }
          node = null;
          for (int loop = 0; loop < Integer.valueOf(tokens[3]).intValue(); loop++) {
            // take random node
            node = result2.get(nodeRandom.nextInt(result2.size()));
            
        	  if (tokens[2].equalsIgnoreCase("fs"))
        	    while (node != null)
                node = nodeMgr.getNextSibling(transaction, node);
        	  else 
        	    if (tokens[2].equalsIgnoreCase("ps"))
        	      while (node != null)
                  node = nodeMgr.getPrevSibling(transaction, node);
        	    else
        	      if (tokens[2].equalsIgnoreCase("p"))
        	        while (node != null)
                    node = nodeMgr.getParentNode(transaction, node);
          }
      		break;
      	case 3:   
          // Command 3 creates an element index on the document named in prepare; tokens after the
          // command are ignored.
          context.getMetaDataMgr().createIndexes(transaction, this.docName, "create element index;");
      		break;
      	case 4: 
          // Command 4 fetches the node whose DeweyID string is tokens[1]; the flag is set only
          // when the root's flag is true, which leaves the new ID with its default otherwise.
          deweyID = new XTCdeweyID(locator.getID(), tokens[1]);
          if (rootID.storedElementless())
            deweyID.setStoredElementless(rootID.storedElementless());
      	  node = nodeMgr.getNode(transaction, deweyID);
      		break;
      	case 5: 
          // Command 5 fetches the node by DeweyID and then navigates to its parent.
          deweyID = new XTCdeweyID(locator.getID(), tokens[1]);
          deweyID.setStoredElementless(rootID.storedElementless());
          node = nodeMgr.getNode(transaction, deweyID);
          nodeMgr.getParentNode(transaction, node);
      		break;
      	case 6: 
      		// Command 6 targets the node itself at level 1 and its parent at deeper levels, and
      		// appends an element named xtc there only if the requested ID and the target's ID
      		// agree on the stored-elementless flag.
      		deweyID = new XTCdeweyID(locator.getID(), tokens[1]);
      		deweyID.setStoredElementless(rootID.storedElementless());
      		node = nodeMgr.getNode(transaction, deweyID);
          if (node.getDeweyID().getLevel() > 1) 
            node = nodeMgr.getParentNode(transaction, node);
      		if (deweyID.storedElementless() == node.getDeweyID().storedElementless()) 
            nodeMgr.appendChild(transaction, node, XTCnode.NODETYPE_ELEMENT, "xtc");
          else
            System.out.println("case 6 no el==el condition!");
      		break;
      	case 7:
      		// Command 7 deletes the node at the DeweyID in tokens[1].
      		deweyID = new XTCdeweyID(locator.getID(), tokens[1]);
      		deweyID.setStoredElementless(rootID.storedElementless());
      		nodeMgr.delete(transaction, nodeMgr.getNode(transaction, deweyID));
      		break;
      	case 8:
      		// Command 8 picks its target as command 6 does, then appends the subtree that
      		// DocumentParser builds from tokens[2]; a parse failure is rethrown as XTCexception.
      		deweyID = new XTCdeweyID(locator.getID(), tokens[1]);
      		deweyID.setStoredElementless(rootID.storedElementless());
      		node = nodeMgr.getNode(transaction, deweyID);
          if (node.getDeweyID().getLevel() > 1) 
            node = nodeMgr.getParentNode(transaction, node);
          try {
            nodeMgr.appendSubtree(transaction, node, new DocumentParser(tokens[2]));
          } catch (DocumentException e1) {
            throw new XTCexception(e1);
          }
      		break;
      	case 9:
      		// Command 9 picks its target as command 6 does and runs a partition scan that starts
      		// and ends at the target's DeweyID, passing tokens[2] as an integer argument.
      		deweyID = new XTCdeweyID(locator.getID(), tokens[1]);
      		deweyID.setStoredElementless(rootID.storedElementless());
      		node = nodeMgr.getNode(transaction, deweyID);
          if (node.getDeweyID().getLevel() > 1) 
            node = nodeMgr.getParentNode(transaction, node);
          nodeMgr.getScanPartition(transaction, locator, node.getDeweyID(), node.getDeweyID(), 
            null, null, Integer.valueOf(tokens[2]), true, true);
      		break;
      	case 10:
          // Command 10 takes the index definition from tokens[1]; the semicolon is appended as in
          // command 3's fixed statement.
          context.getMetaDataMgr().createIndexes(transaction, this.docName, tokens[1] + ";");
      		break;
      	case 11:
          // Command 11 fetches the document named in tokens[1] as many times as tokens[2] gives;
          // the count is parsed again on each pass.
          for (int loop = 0; loop < Integer.valueOf(tokens[2]).intValue(); loop++)
            context.getMetaDataMgr().getDocument(transaction, tokens[1]);
      		break;
      	case 12:
          // Command 12 rejoins tokens 1 onward, each preceded by a space, because split removed
          // the semicolons: "12;for $x in //a;return $x" becomes " for $x in //a return $x".
          String query = "";
          for (int loop = 1; loop < tokens.length; loop++)
            query += " " + tokens[loop];
          context.getMetaDataMgr().executeXQuery(transaction, query, XQueryResult.ResultType.STRING, false);
      		break;
      	default:
      		// Unknown command numbers are reported and skipped; the loop goes on.
      		System.out.println("wrong queryType: " + command);
      		break;
      }
    }
    
    long finished = System.currentTimeMillis() - start;
    
    // The count includes every stored line, even those skipped for an unknown command or an empty
    // XPath result; for example "1520ms ==> 4 uow finished."
    return new XQueryResult(String.valueOf(finished) 
      + "ms ==> " + String.valueOf(this.workload.size()) + " uow finished.");
  }

  @Override
  public String getInfo() {
    return Workload.INFO;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String[] getParameter() {
    return Workload.PARAMETER;
  }
}
