/*
 * Implements the basic select operator of the query graph, of type "select", plus a static factory
 * that wires two operators into a structural join. getSignature extends the superclass signature
 * with "W" and caches the result in the signature field. isEqual instead compares the type and a
 * freshly built short signature from projection, sorting, predicate and correlated input position;
 * the tuple variables are not added to it directly. Subclasses such as the merge operator reuse
 * this class and override isTrueSelectOp.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class QgmSelectOp extends AbstractQgmOperator implements QgmOperator {

    /**
     * Chooses which sides buildStructuralJoinOp projects and which side, if any, is marked outer.
     */
    public enum StructuralJoinBuildMode {
        LEFT_SEMI, RIGHT_SEMI, FULL, LEFT_OUTER, RIGHT_OUTER
    };

    public QgmSelectOp(QgmTranslationContext ctx) {
        super(ctx);
        super.type = "select";
    }

    public QgmSelectOp(ArrayList<QgmTupleVariable> tupVarList,
            QgmProjectionSpecification projSpec, QgmSortingSpecification sortSpec,
            QgmExpression pred, QgmTupleVariable corrInput) {
        super("select", tupVarList, projSpec, sortSpec, pred, corrInput);
    }

    public boolean isTrueSelectOp() {
        return true;
    }

    @Override
    public StringBuilder getSignature() throws XTCexception {
        // The first call stores the result in the field, and later calls return that same
        // StringBuilder object.
        if (signature != null) {
            return signature;
        }

        signature = super.getSignature();
        signature.append("W");

        return signature;
    }

    /**
     * Concatenates the projection, sorting and predicate signatures and the correlated input
     * position, skipping null parts. It is computed separately from the cached full signature.
     */
    private String getShortSignature() throws XTCexception {
        StringBuilder shortSig = new StringBuilder();
        if (projectionSpec != null)
            shortSig.append(projectionSpec.getSignature());
        if (sortingSpec != null)
            shortSig.append(sortingSpec.getSignature());
        if (predicate != null)
            shortSig.append(predicate.getSignature());
        if (correlatedInput != null)
            shortSig.append(correlatedInput.getInputOperatorPosition());

        return shortSig.toString();
    }

    @Override
    public boolean isEqual(Matchable o2) throws XTCexception {
        // Subclasses pass this instanceof check, so the type string comparison is what keeps a
        // merge from matching a select.
        if (! (o2 instanceof QgmSelectOp)) {
            return false;
        }
        QgmSelectOp o = (QgmSelectOp) o2;
        return type.equals(o.type) && getShortSignature().equals(o.getShortSignature());
    }

    public static QgmSelectOp buildStructuralJoinOp(QgmTranslationContext ctx, QgmOperator left,
            QgmOperator right, int axis, StructuralJoinBuildMode m, boolean forceNotOuter)
            throws XTCexception {
        // A QgmStructuralJoinOp is built even though the declared return is QgmSelectOp. Both
        // tuple variables are named fs:dot, each takes a fresh id from ctx, and they read from
        // left and right respectively.
        QgmStructuralJoinOp selOp = new QgmStructuralJoinOp(ctx);
        QgmTupleVariable leftTupVar = new QgmTupleVariable(ctx.getTupVarId(), "fs:dot",
                selOp, left, QgmTupleVariable.Quantifier.FOR);
        QgmTupleVariable rightTupVar = new QgmTupleVariable(ctx.getTupVarId(), "fs:dot",
                selOp, right, QgmTupleVariable.Quantifier.FOR);

        // These flags are set before the mode below may call setOuter, so in an outer mode one
        // side can carry both flags.
        if (forceNotOuter) {
            leftTupVar.setForceNotOuter(true);
            rightTupVar.setForceNotOuter(true);
        }

        selOp.addTupleVar(leftTupVar);
        selOp.addTupleVar(rightTupVar);

        // The predicate gets its own references, separate from the ones built for the projection
        // below.
        QgmTupleVariableRef l = new QgmTupleVariableRef(leftTupVar);
        QgmTupleVariableRef r = new QgmTupleVariableRef(rightTupVar);
        QgmAxisPredicate pred = new QgmAxisPredicate(axis, l, r);
        selOp.setPredicate(pred);

        QgmProjectionSpecification projSpec = selOp.createAndGetProjectionSpecification();
        // LEFT_SEMI projects only the left variable and RIGHT_SEMI only the right. FULL,
        // LEFT_OUTER and RIGHT_OUTER project both, left first, and the outer modes then mark their
        // side. For example, RIGHT_OUTER outputs (left, right) with the right tuple variable
        // outer.
        if (m == StructuralJoinBuildMode.LEFT_SEMI) {
            QgmTupleVariableRef proj = new QgmTupleVariableRef(leftTupVar);
            projSpec.addOutputExpression(proj);
        } else if (m == StructuralJoinBuildMode.RIGHT_SEMI) {
            QgmTupleVariableRef proj = new QgmTupleVariableRef(rightTupVar);
            projSpec.addOutputExpression(proj);
        } else {
            QgmTupleVariableRef proj1 = new QgmTupleVariableRef(leftTupVar);
            QgmTupleVariableRef proj2 = new QgmTupleVariableRef(rightTupVar);
            projSpec.addOutputExpression(proj1);
            projSpec.addOutputExpression(proj2);

            if (m == StructuralJoinBuildMode.LEFT_OUTER) {
                leftTupVar.setOuter(true);
            } else if (m == StructuralJoinBuildMode.RIGHT_OUTER) {
                rightTupVar.setOuter(true);
            }
        }

        return selOp;
    }
}
