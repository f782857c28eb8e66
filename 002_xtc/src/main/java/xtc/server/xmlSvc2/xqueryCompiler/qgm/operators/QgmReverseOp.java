/*
 * Implements an operator of type "reverse" whose only editable content is its tuple variables.
 * Every setter for correlated input, predicate, sorting and projection throws XTCexception, and so
 * does creating a projection spec. getChildren and replaceChild therefore expose and swap only
 * tuple variables, so pattern rules see no other children. The second constructor still passes
 * projection, sort, predicate and correlated input to the superclass, and it is the one route by
 * which those parts can be set.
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class QgmReverseOp extends AbstractQgmOperator {

    public QgmReverseOp(QgmTranslationContext ctx) {
        super(ctx);
        super.type = "reverse";
    }

    public QgmReverseOp(ArrayList<QgmTupleVariable> tupVarList,
            QgmProjectionSpecification projSpec, QgmSortingSpecification sortSpec,
            QgmExpression pred, QgmTupleVariable corrInput) {
        // The type string goes straight to the superclass here, whereas the context constructor
        // assigns it after super returns.
        super("reverse", tupVarList, projSpec, sortSpec, pred, corrInput);
    }

    @Override
    public void setCorrelatedInput(QgmTupleVariable corrInput) throws XTCexception {
        throw new XTCexception("QgmReverseOp [setCorrelatedInput] not allowed.");
    }

    @Override
    public void setPredicate(QgmOperator pred) throws XTCexception {
        throw new XTCexception("QgmReverseOp [setPredicate] not allowed");
    }

    @Override
    public void setSortingSpecification(QgmSortingSpecification sortSpec) throws XTCexception {
        throw new XTCexception("QgmReverseOp [setSortingSpecification] not allowed.");
    }

    @Override
    public QgmProjectionSpecification createAndGetProjectionSpecification() throws XTCexception {
        throw new XTCexception(
                "QgmReverseOp [createAndGetProjectionSpecification] not allowed.");
    }

    @Override
    public void setProjectionSpecification(QgmProjectionSpecification projSpec) throws XTCexception {
        throw new XTCexception(
                "QgmReverseOp [setProjectionSpecification] not allowed.");
    }

    @Override
    public ArrayList<Matchable> getChildren() throws XTCexception {
        // A null tuple list gives an empty list; otherwise a new list is built on each call, so
        // adding to or removing from it leaves tupleVariables unchanged.
        if (tupleVariables == null)
            return new ArrayList<Matchable>();

        ArrayList<Matchable> mList = new ArrayList<Matchable>();
        for (QgmTupleVariable tupVar : tupleVariables) {
            mList.add(tupVar);
        }
        return mList;
    }

    @Override
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
        // The parent is set before the lookup, so newChild is re-parented to this operator even
        // when oldChild is not among its tuple variables and nothing is replaced.
        newChild.setParent(this);
        if (tupleVariables != null && tupleVariables.contains(oldChild)) {
            // indexOf finds the first equal entry, so if the same variable appears twice only its
            // first position is replaced; the cast requires newChild to be a QgmTupleVariable.
            int x = tupleVariables.indexOf(oldChild);
            tupleVariables.set(x, (QgmTupleVariable) newChild);
        }
    }

    @Override
    public StringBuilder getSignature() throws XTCexception {
        return new StringBuilder("TODO");
    }

}
