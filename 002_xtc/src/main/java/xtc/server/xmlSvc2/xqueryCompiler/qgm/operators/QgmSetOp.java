package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmSetOp extends AbstractQgmOperator implements QgmOperator {

    /**
     * Only the context constructor sets this; the list constructor leaves it null, and the DOT
     * label is then empty.
     */
    private SetMode setMode;

    public enum SetMode {
        UNION, INTERSECTION, DIFFERENCE
    };

    public QgmSetOp(QgmTranslationContext ctx, SetMode mode) {
        super(ctx);
        super.type = "set_op";
        setMode = mode;
    }

    public QgmSetOp(ArrayList<QgmTupleVariable> tupVarList,
            QgmProjectionSpecification projSpec, QgmSortingSpecification sortSpec,
            QgmExpression pred, QgmTupleVariable corrInput) {
        super("set_op", tupVarList, projSpec, sortSpec, pred, corrInput);
    }

    @Override
    public QgmProjectionSpecification createAndGetProjectionSpecification() throws XTCexception {
        throw new XTCexception(
                "QgmSetOp [createAndGetProjectionSpecification] not allowed.");
    }

    @Override
    public void removePredicate() throws XTCexception {
        throw new XTCexception("QgmSetOp [removePredicate] not allowed.");
    }

    @Override
    public void removeProjectionSpecification() throws XTCexception {
        throw new XTCexception("QgmSetOp [removeProjectionSpecification] not allowed.");
    }

    @Override
    public String toDotString(String prefix, DotTranslationContext ctx) {
        String dotStr = "";
        // The first pass renders each input operator and records the root id the context reports
        // right after it, so entry i of tupVarDotIds belongs to tuple variable i.
        ArrayList<String> tupVarDotIds = new ArrayList<String>(tupleVariables.size());

        ctx.setClustering(true);

        for (QgmTupleVariable tupVar : tupleVariables) {
            String c = tupVar.getInput().toDotString(prefix, ctx);
            dotStr = dotStr + c + "\n";
            String dotId = ctx.getCurrentRootId();
            tupVarDotIds.add(dotId);
        }

        // Clustering is on only while the inputs are rendered.
        ctx.setClustering(false);

        dotStr = dotStr + prefix + "subgraph " + ctx.getNewClusterId() + "\n";
        dotStr = dotStr + prefix + "{\n";
        String childPrefix = prefix + "  ";
        dotStr = dotStr + childPrefix + "label=\""
                + (this.getModeAsString() == null ? "" : this.getModeAsString().toUpperCase())
                + " (" + id + ")\";\n";
        dotStr = dotStr + childPrefix + "bgcolor=" + DotColorManager.getColor(this) + "\n";
        // Captured right after the new cluster id is requested and before any child is drawn; it
        // becomes the lhead of the returned root below.
        String lheadId = ctx.getCurrentClusterId();

        ArrayList<String> childRootDotIds = new ArrayList<String>(tupleVariables.size());
        for (int i = 0; i < tupleVariables.size(); i++) {
            QgmTupleVariable tupVar = tupleVariables.get(i);
            // Each tuple variable is drawn inside the cluster and is given the input root id
            // recorded in the first pass at the same index.
            String c = tupVar.toDotString(childPrefix, ctx, tupVarDotIds.get(i));

            dotStr = dotStr + c;
            String dotId = ctx.getCurrentRootId();
            childRootDotIds.add(dotId);
        }

        // Puts all tuple variable nodes on one rank so Graphviz lays them side by side; two
        // inputs, for example, give a block listing both node ids under rank=same.
        if (tupleVariables != null && tupleVariables.size() > 0) {
            dotStr = dotStr + childPrefix + "{\n" + childPrefix + "  rank=same;\n";
            for (String childDotId : childRootDotIds) {
                dotStr = dotStr + childPrefix + "  " + childDotId + ";\n";
            }
            dotStr = dotStr + childPrefix + "}\n";
        }

        String rootDotId = null;

        if (rootDotId == null) {
            // After the loop, the context root is the one reported for the last tuple variable.
            // The lhead attribute makes edges to it end at this operator's cluster border.
            rootDotId = ctx.getCurrentRootId()
                    + " [lhead=" + lheadId + "]";
        }

        dotStr += prefix + "}";

        // Callers read the root id from the context once this returns, just as the first pass does
        // for the inputs.
        ctx.setCurrentRootId(rootDotId);

        return dotStr;
    }

    @Override
    public String toXmlString(String prefix) {
        // Tag names come from getModeAsString, so a union wraps its children in <union> and
        // </union>.
        String str = prefix + "<" + getModeAsString() + ">\n";
        String childPrefix = prefix + "  ";
        for (QgmTupleVariable tupVar : tupleVariables) {
            str = str + tupVar.toXmlString(childPrefix);
        }
        str = str + prefix + "</" + getModeAsString() + ">";
        return str;
    }

    /**
     * Maps the modes to the XQuery keywords union, intersect and except, and a null mode to null.
     * Each enum value is handled above, so the final empty string is reached by none of them.
     */
    private String getModeAsString() {
        if (setMode == null) {
            return null;
        }
        if (setMode == SetMode.UNION) {
            return "union";
        }
        if (setMode == SetMode.INTERSECTION) {
            return "intersect";
        }
        if (setMode == SetMode.DIFFERENCE) {
            return "except";
        }
        return "";
    }

    @Override
    public void setCorrelatedInput(QgmTupleVariable corrInput) throws XTCexception {
        throw new XTCexception("QgmSetOp [setCorrelatedInput] not allowed.");
    }

    @Override
    public void setPredicate(QgmOperator pred) throws XTCexception {
        throw new XTCexception("QgmSetOp [setPredicate] not allowed.");
    }

    @Override
    public void setProjectionSpecification(QgmProjectionSpecification projSpec) throws XTCexception {
        throw new XTCexception("QgmSetOp [setProjectionSpecification] not allowed.");
    }

    @Override
    public void setSortingSpecification(QgmSortingSpecification sortSpec) throws XTCexception {
        throw new XTCexception("QgmSetOp [setSortingSpecification] not allowed.");
    }

    @Override
    public StringBuilder getSignature() throws XTCexception {
        if (signature != null) {
            return signature;
        }

        signature = super.getSignature();
        // "U" followed by the mode is appended, so the signature separates union, intersection
        // and difference.
        signature.append("U").append(setMode);

        return signature;
    }

    public SetMode getSetMode() {
        return setMode;
    }

}
