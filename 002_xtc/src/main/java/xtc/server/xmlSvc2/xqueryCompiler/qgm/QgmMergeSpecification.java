package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmMergeSpecification implements QgmVertex {

    public QgmMergeSpecification(QgmOperator operator) {
        mergeGroups = new ArrayList<ArrayList<QgmTupleVariableRef>>();
        paernt = operator;
    }

    /**
     * The list is stored as given, not copied, so later edits by the caller change the group; each
     * member's parent is overwritten with this specification.
     */
    public void addMergeGroup(ArrayList<QgmTupleVariableRef> mergeGroup) {
        mergeGroups.add(mergeGroup);
        for (QgmTupleVariableRef currRef : mergeGroup) {
            currRef.setParent(this);
        }
    }

    // get a lookup structure showing which cases are merged together
    // this is for use in query plan generation
    // returns one array per merge group holding the projection masks of the
    // group's members in their order
    public ArrayList<int[]> getMergeGroups() {
        ArrayList<int[]> result = new ArrayList<int[]>(mergeGroups.size());
        for (ArrayList<QgmTupleVariableRef> currGroup : mergeGroups) {
            // One slot per member, in member order; for example, a group whose references have
            // masks 1 and 4 yields {1, 4}, and an empty group yields a zero-length array.
            int[] properPrefix = new int[currGroup.size()];
            for (int i = 0; i < currGroup.size(); i++) {
                properPrefix[i] = currGroup.get(i).getProjectionMask();
            }
            result.add(properPrefix);
        }
        return result;
    }

    /**
     * Drops every reference whose tuple variable id equals tupVarId and whose projection mask equals
     * mask, from all groups; groups left empty stay in the list.
     */
    public void removeFromAllGroups(int tupVarId, int mask) throws XTCexception {
        for (ArrayList<QgmTupleVariableRef> currGroup : mergeGroups) {
            // Walks each group backwards so that removing index i does not shift the members still
            // to be checked; every matching reference is removed, not just the first.
            for (int i = currGroup.size() - 1; i >= 0; i--) {
                QgmTupleVariableRef currTvr = currGroup.get(i);
                if (currTvr.getTupleVariable().getId() == tupVarId &&
                    currTvr.getProjectionMask() == mask) {
                    // Detaches the reference on both sides, from this specification and from its
                    // tuple variable's correlated operators, before it leaves the group.
                    currTvr.setParent(null);
                    currTvr.getTupleVariable().removeCorrelatedOperator(
                            currTvr);
                    currGroup.remove(i);
                }
            }
        }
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
        result += nodeIndent + "label=\"MERGE_SPEC\";\n";
        String myColor = DotColorManager.getColor(this);
        result += nodeIndent + "bgcolor=" + myColor + ";\n";

        ctx.getCurrentClusterId();

        // Each member's dot text sets the context's current root id to that member's node, which
        // is collected here so the group node can link to it.
        for (ArrayList<QgmTupleVariableRef> currMergeGroup : mergeGroups) {
            ArrayList<String> mgMemRootIds =
                    new ArrayList<String>(currMergeGroup.size());
            for (QgmTupleVariableRef tvr : currMergeGroup) {
                result += tvr.toDotString(nodeIndent, ctx);
                mgMemRootIds.add(ctx.getCurrentRootId());
            }
            String mgId = "=";
            String mergeGroupId = ctx.getNewNodeId();
            result += nodeIndent + mergeGroupId + " [label=\"" + mgId + "\"];\n";
            // After this, edges start at the group node, and the last group's node remains the
            // current root for the caller; with no groups the root is left unchanged.
            ctx.setCurrentRootId(mergeGroupId);
            int childNumber = 1;
            for (String currRootId : mgMemRootIds) {
                // Edges are numbered from 1 in member order, so the dot labels show each member's
                // position within its group.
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
        return "FIXME";
    }

    /***************************************************************************
     * Status data related functionality.
     **************************************************************************/

    public ArrayList<Matchable> getChildren() throws XTCexception {
        // Groups are flattened in order, so a reference listed in two groups appears twice.
        ArrayList<Matchable> result = new ArrayList<Matchable>();
        for (ArrayList<QgmTupleVariableRef> currMergeGroup : mergeGroups) {
            result.addAll(currMergeGroup);
        }
        return result;
    }

    public Matchable getParent() throws XTCexception {
        return paernt;
    }

    public void replaceChild(Matchable aChild, Matchable aNewChild)
            throws XTCexception {
        throw new XTCexception(
                "QgmMergeSpecification [replaceChild] not implemented yet");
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
        // The class extends Object, so this is reference identity: only the same instance is
        // equal.
        return super.equals(aDest);
    }

    public Matchable clone(CloningContext ctx, boolean cloneRetraverse)
            throws XTCexception {
        // The parent is cloned first and must be a QgmOperator for this cast to succeed.
        QgmMergeSpecification result =
                new QgmMergeSpecification((QgmOperator) paernt.clone(ctx,
                                                                     cloneRetraverse));
        ArrayList<ArrayList<QgmTupleVariableRef>> cloneMergeGroups =
                new ArrayList<ArrayList<QgmTupleVariableRef>>();
        for (ArrayList<QgmTupleVariableRef> currMergeGroup : mergeGroups) {
            ArrayList<QgmTupleVariableRef> cloneMergeGroup =
                    new ArrayList<QgmTupleVariableRef>();
            for (QgmTupleVariableRef currTvRef : currMergeGroup) {
                // Member clones are placed into new lists directly, without addGroup, so their
                // parents are set to the clone here.
                QgmTupleVariableRef cloneTvRef =
                        (QgmTupleVariableRef) currTvRef.clone(ctx, cloneRetraverse);
                cloneTvRef.setParent(result);
                cloneMergeGroup.add(cloneTvRef);
            }
            cloneMergeGroups.add(cloneMergeGroup);
        }
        result.mergeGroups = cloneMergeGroups;
        result.retraverse = retraverse;
        // A new builder is made so that editing the clone's signature leaves the original's
        // intact.
        result.signature = (signature == null) ? null
                : new StringBuilder(signature.toString());
        return result;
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

    private ArrayList<ArrayList<QgmTupleVariableRef>> mergeGroups;

    /**
     * Starts as the operator given to the constructor but is replaced by setParent.
     */
    private Matchable paernt;

    private boolean retraverse = false;

    /**
     * Cached signature; signalModification clears it and clone copies it.
     */
    protected StringBuilder signature;
}
