/*
 * Holds the ordered, flat list of tuple variable references that a QGM operator nests on, with
 * this specification set as parent of each reference added through addNestRef or replaceChild.
 * Callers test membership by tuple variable id and projection mask, read the size, or take the
 * list directly. The list is rendered as a dot cluster, with a "group(=)" node when more than one
 * reference is present, or as a nestingSpecification XML element. For pattern matching the
 * references are the children and the owning operator is the parent.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmNestingSpecification implements QgmVertex {

    public QgmNestingSpecification(QgmOperator operator) {
        nestRefs = new ArrayList<QgmTupleVariableRef>();
        paernt = operator;
    }

    public void addNestRef(QgmTupleVariableRef refToInput) {
        // The parent is set before the reference is stored; duplicates are not checked, so the
        // same reference can be added twice.
        refToInput.setParent(this);
        nestRefs.add(refToInput);
    }

    /**
     * True if any reference matches the given tuple variable id and projection mask; false for an
     * empty list.
     */
    public boolean containsTupVarRef(int tupVarIdOfRef, int projMaskOfRef) {
        Iterator<QgmTupleVariableRef> iter = nestRefs.iterator();
        while (iter.hasNext()) {
            QgmTupleVariableRef currRef = iter.next();
            if (currRef.equals(tupVarIdOfRef, projMaskOfRef)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return nestRefs.size();
    }

    /***************************************************************************
     * Dot related functionality for generating a graph representation of the
     * query.
     **************************************************************************/

    public String toDotString(String indent, DotTranslationContext ctx) {
        String result = "";
        String nodeIndent = indent;
        String clusterName = ctx.getNewClusterId();
        result += nodeIndent + "subgraph " + clusterName + "\n" + nodeIndent
                  + "{\n";
        nodeIndent += "  ";
        result += nodeIndent + "label=\"NEST_SPEC\";\n";
        String myColor = DotColorManager.getColor(this);
        result += nodeIndent + "bgcolor=" + myColor + ";\n";

        ctx.getCurrentClusterId();

        // Each reference's dot text leaves its own node as the context's current root, which is
        // collected here for the edges below.
        ArrayList<String> mgMemRootIds =
                new ArrayList<String>(nestRefs.size());
        for (QgmTupleVariableRef tvr : nestRefs) {
            result += tvr.toDotString(nodeIndent, ctx);
            mgMemRootIds.add(ctx.getCurrentRootId());
        }
        String mgId = "group(=)";
        // A single reference needs no group node: its node stays the current root, so the
        // enclosing operator links to it directly; with no references the root is unchanged.
        if (nestRefs.size() > 1) {
            String mergeGroupId = ctx.getNewNodeId();
            result += nodeIndent + mergeGroupId + " [label=\"" + mgId +
                      "\"];\n";
            ctx.setCurrentRootId(mergeGroupId);
            int childNumber = 1;
            for (String currRootId : mgMemRootIds) {
                // The current root was just set to the group node, so every edge runs from that
                // node to a member, labelled 1, 2 and so on in list order.
                ctx.addEdge(ctx.getCurrentRootId() + " -> " + currRootId +
                        " [label=\"" + childNumber + "\"]");
                childNumber++;
            }
        }

        result += indent + "}";
        return result;
    }

    @Override
    public String toXmlString(String indent) {
        String result = indent + "<nestingSpecification>\n";
        result += indent + "  <nestRefs>\n";
        // An empty list still produces an empty nestRefs element.
        if (nestRefs.size() > 0) {
            for (QgmTupleVariableRef currRef : nestRefs) {
                result += currRef.toXmlString(indent + "    ") + "\n";
            }
        }
        result += indent + "  </nestRefs>\n";
        result += indent + "</nestingSpecification>\n";
        return result;
    }

    /***************************************************************************
     * Status data related functionality.
     **************************************************************************/

    public ArrayList<Matchable> getChildren() throws XTCexception {
        // The initial capacity of 1 is only a hint; the list grows to hold all references in
        // order.
        ArrayList<Matchable> result = new ArrayList<Matchable>(1);
        result.addAll(nestRefs);
        return result;
    }

    public Matchable getParent() throws XTCexception {
        return paernt;
    }

    public void replaceChild(Matchable aChild, Matchable aNewChild)
            throws XTCexception {
        // Both contains and indexOf use equals, so only the first matching position is replaced; a
        // null or absent child leaves the list and the new child's parent untouched.
        if (aChild != null && nestRefs.contains(aChild)) {
            int childIndex = nestRefs.indexOf(aChild);
            aNewChild.setParent(this);
            nestRefs.set(childIndex, (QgmTupleVariableRef) aNewChild);
        }
    }

    public void setParent(Matchable aParent) {
        paernt = aParent;
    }

    public void setRetraverse(boolean b) {
        retraverse = b;
    }

    public boolean getRetraverse() {
        return retraverse;
    }

    /***************************************************************************
     * Equivalence and cloning related functionality.
     **************************************************************************/

    public boolean isEqual(Matchable aDest) throws XTCexception {
        // The class extends Object, so this compares references: only the same instance is equal.
        return super.equals(aDest);
    }

    public Matchable clone(CloningContext ctx, boolean cloneRetraverse)
            throws XTCexception {
        return null;
    }

    public void signalModification() throws XTCexception {
        signature = null;
    }

    public StringBuilder getSignature() throws XTCexception {
        return new StringBuilder("TODO");
    }

    /***************************************************************************
     * Privat Data
     **************************************************************************/

    public ArrayList<QgmTupleVariableRef> getNestRefs() {
        // Returns the stored list itself, so callers that add to it bypass addNestRef and the
        // parent is not set.
        return nestRefs;
    }

    private ArrayList<QgmTupleVariableRef> nestRefs;

    /**
     * Starts as the operator given to the constructor but is replaced by setParent.
     */
    private Matchable paernt;

    private boolean retraverse = false;

    protected StringBuilder signature;
}
