/*
 * Walks a stored document from its root using only node-manager navigation calls, either first
 * child and next sibling ("pre") or the mirror image with last child and previous sibling
 * ("post"). prepare checks the three arguments, resolves the document locator and stores the
 * context only when every check passes, so execute depends on a successful prepare. execute
 * fetches the root and runs the walk in the context's transaction. The reported number is how many
 * walk positions were null, not how many nodes were reached.
 */
package xtc.server.xmlSvc.procedure.workload;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class InternalDomWalker implements Procedure {
  private static final String INFO = "Traverses document via DOM-navigation";
  private static final String[] PARAMETER = { 
    "DOCUMENT - name of the document", 
    "ORDER - navigation order (pre, post)", 
    "STEPS - number of navigational operations (-1 for complete document)"
  };
  
  private XTCxqueryContext context = null;
  private Locator locator = null;
  private String order = "";
  /**
   * After a successful prepare this is always at least 1.
   */
  private int steps = -1;
  private XTCnodeMgr nodeMgr = null;
  
  @Override
  public void prepare(XTCxqueryContext context, String... parameter) throws XTCexception {
    if ((parameter == null) || (parameter.length != 3))
      throw new XTCexception(this.getClass(), "prepare", "Invalid parameters: %s", (Object[]) parameter);
    else {
      System.out.println("document = " + parameter[0]);
      System.out.println("order = " + parameter[1]);
      System.out.println("steps = " + parameter[2]);
     
      this.locator = context.getMetaDataMgr().getLocator(context.getTransaction(), parameter[0]);
      
      // Lowercased so "PRE" or "Post" are accepted; anything other than pre or post is rejected.
      this.order = parameter[1].toLowerCase();
      if ((this.order.compareTo("pre") != 0) && (this.order.compareTo("post") != 0))
        throw new XTCexception(this.getClass(), "prepare", "Invalid ordering parameter: %s", parameter[1]);
      
      try {
        this.steps = Integer.valueOf(parameter[2]);
      } catch (NumberFormatException nfe) {
        throw new XTCexception(this.getClass(), "prepare", "Invalid step parameter: %s", parameter[2]);
      }
      
      // Zero and negative counts are rejected, so the walk always has a positive stopping target.
      if (this.steps <= 0)
        throw new XTCexception(this.getClass(), "prepare", "steps smaller 1 are not supported yet: %s", parameter[2]);
      else
        this.context = context;
    }
  }

  @Override
  public XQueryResult execute() throws XTCexception {
    // Kept in a field so domWalk can navigate without a parameter for it.
    this.nodeMgr = this.context.getNodeMgr();
    XTCtransaction transaction = this.context.getTransaction();
    
    XTCnode root = this.nodeMgr.getRootNode(transaction, this.locator);
    int numberOfTouchedNodes = this.domWalk(transaction, root, this.order, this.steps);
    
    return new XQueryResult(String.valueOf(numberOfTouchedNodes) + " bad steps");
  }

  /**
   * A three-state machine: state 0 descends to a child, state 1 tries a sibling of the last
   * non-null node, state 2 climbs to its parent. Each pass first counts the current position,
   * non-null in reached and null in badSteps, and parent always holds the last non-null node. The
   * walk stops once reached equals numberOfNodes, or when a climb yields null. With a root element
   * whose only child is text, the walk counts the root, the text node, then two nulls (no child,
   * no next sibling) before climbing back to the root.
   */
  private int domWalk(XTCtransaction transaction, XTCnode startNode, String direction, int numberOfNodes) throws XTCexception {
    int reached = 0, badSteps = 0;
    boolean running = true;
    int state = 0;
    XTCnode actual = startNode;
    XTCnode parent = null;
    
    if (direction.compareTo("pre") == 0) {
      // pre order
      while (running) {
        if (actual != null) {
          parent = actual;
          reached++;
        } else
          badSteps++;
        // Tested before the switch, so one more navigation call runs after the target is hit, but
        // its result is never counted.
        if (reached == numberOfNodes)
          running = false;
        switch (state) {
          // Descend: non-elements get no child lookup and yield null; after a null, the next
          // sibling of the last real node is tried instead.
          case 0: if (actual != null)
                    actual = (actual.getType() == XTCnode.NODETYPE_ELEMENT) ? this.nodeMgr.getFirstChild(transaction, actual) : null;
                  else {
                    actual = this.nodeMgr.getNextSibling(transaction, parent, false);
                    state = 1;
                  }
                  break;
          // A found sibling is descended into next; with no sibling the walk climbs to the parent
          // of the last real node.
          case 1: if (actual != null) {
                    actual = (actual.getType() == XTCnode.NODETYPE_ELEMENT) ? this.nodeMgr.getFirstChild(transaction, actual) : null;
                    state = 0;
                  } else {
                    actual = this.nodeMgr.getParentNode(transaction, parent);
                    state = 2;
                  }
                  break;
          // After a climb, the parent's next sibling is tried; a null climb means the top was
          // passed, which ends the walk. Ancestors reached by climbing count again in reached.
          case 2: if (actual != null) {
                    actual = this.nodeMgr.getNextSibling(transaction, actual, false);
                    state = 1;
                  } else
                    running = false;
                  break;
        }
      }
    } else {
      // post order
      while (running) {
        if (actual != null) {
          parent = actual;
          reached++;
        } else
          badSteps++;
        
        if (reached == numberOfNodes)
          running = false;
        
        switch (state) {
          case 0: if (actual != null)
                    actual = (actual.getType() == XTCnode.NODETYPE_ELEMENT) ? this.nodeMgr.getLastChild(transaction, actual, false) : null;
                  else {
                    actual = this.nodeMgr.getPrevSibling(transaction, parent);
                    state = 1;
                  }
                  break;
          case 1: if (actual != null) {
                    actual = (actual.getType() == XTCnode.NODETYPE_ELEMENT) ? this.nodeMgr.getLastChild(transaction, actual, false) : null;
                    state = 0;
                  } else {
                    actual = this.nodeMgr.getParentNode(transaction, parent);
                    state = 2;
                  }
                  break;
          case 2: if (actual != null) {
                    actual = this.nodeMgr.getPrevSibling(transaction, actual);
                    state = 1;
                  } else
                    running = false;
                  break;
        }
      }
    }
    // Null positions include leaf descents and exhausted sibling lists, so even a full walk
    // usually returns a nonzero value.
    return badSteps;
  }

  @Override
  public String getInfo() {
    return InternalDomWalker.INFO;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String[] getParameter() {
    return InternalDomWalker.PARAMETER;
  }
}
