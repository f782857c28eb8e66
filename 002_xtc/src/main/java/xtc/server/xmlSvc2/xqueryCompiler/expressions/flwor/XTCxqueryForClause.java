/*
 * Represents an XQuery for clause in two shapes. As parsed it may carry several bindings in a
 * list; after normalization it has one binding with its own optional where, order by and return
 * parts. Normalization splits a multi-binding clause into nested single-binding clauses, each the
 * return of the one before. translateToQgm then turns a normalized clause into a select operator
 * with a tuple variable over the operator built from the binding, keeping the variable in the
 * translation context while the child clauses are translated. getChildren and replaceChild refuse
 * to run once that translation has started.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContextMemento;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryForClause extends XTCxqueryAbstractExpression implements
        XTCxqueryForLetClause {
    /**
     * Parser form holding several binding expressions. Only the no-arg constructor creates it; it
     * is null in the single-binding form.
     */
    ArrayList<XTCxqueryExpression> bindings;

    /**
     * The one binding of the single-binding form, read directly by static typing, printing and QGM
     * translation.
     */
    XTCxqueryInBindingExpr inBindingExpr;

    XTCxqueryWhereClause whereClause;

    XTCxqueryOrderByClause orderByClause;

    /**
     * When set through setReturnClause this is always an XTCxqueryReturnClause, which
     * getReturnClauseVarRefName relies on.
     */
    XTCxqueryExpression returnClause;

    public XTCxqueryForClause() {
        this.bindings = new ArrayList<XTCxqueryExpression>();
        this.inBindingExpr = null;
        this.returnClause = null;
    }

    /**
     * Builds the single-binding form. Because bindings stays null here, addBindingExpr must not be
     * used on objects made by this constructor.
     */
    public XTCxqueryForClause(XTCxqueryInBindingExpr inBindingExpr) {
        this.bindings = null;
        this.inBindingExpr = inBindingExpr;
        this.inBindingExpr.setParent(this);
    }

    public void addBindingExpr(XTCxqueryInBindingExpr bindingExpr) {
        bindingExpr.setParent(this);
        bindings.add(bindingExpr);
    }

    public void setInBindingExpr(XTCxqueryInBindingExpr inBindingExpr)
            throws XTCexception {
        this.inBindingExpr = inBindingExpr;
        this.inBindingExpr.setParent(this);
    }

    public XTCxqueryInBindingExpr getInBindingExpr() {
        return inBindingExpr;
    }
    
    public String getVarName(){
    	return this.inBindingExpr.getQName();
    }

    public void removeWhereClause() {
        if (whereClause != null) {
            whereClause = null;
        }
    }

    public XTCxqueryWhereClause getWhereClause() {
        return this.whereClause;
    }

    public void setWhereClause(XTCxqueryWhereClause whereClause) throws XTCexception {
        this.whereClause = whereClause;
        this.whereClause.setParent(this);
    }

    public XTCxqueryOrderByClause getOrderByClause() {
        return this.orderByClause;
    }

    public void setOrderByClause(XTCxqueryOrderByClause orderByClause) throws XTCexception {
        this.orderByClause = orderByClause;
        this.orderByClause.setParent(this);
    }

    /**
     * Clears the removed clause's parent link before dropping it.
     */
    public void removeOrderByClause() {
        if (orderByClause != null) {
            orderByClause.setParent(null);
        }
        orderByClause = null;
    }

    /**
     * Wraps any expression that is not already an XTCxqueryReturnClause; for example, a nested for
     * clause becomes the expression of a new return clause.
     */
    public void setReturnClause(XTCxqueryExpression returnClause)
            throws XTCexception {
        if (returnClause instanceof XTCxqueryReturnClause)
            this.returnClause = (XTCxqueryReturnClause) returnClause;
        else
            this.returnClause = new XTCxqueryReturnClause(returnClause);
        this.returnClause.setParent(this);
    }

    public XTCxqueryExpression getReturnClause() {
        return returnClause;
    }

    public XTCxqueryExpression normalize(XTCxqueryContext context)
            throws XTCexception {
        // A parsed clause with exactly one binding is moved into the single-binding form, which
        // getStaticType checks for.
        if (bindings != null && bindings.size() == 1) {
            inBindingExpr = (XTCxqueryInBindingExpr) bindings.get(0);
            inBindingExpr.setParent(this);
            bindings = null;
        }

        // Already in single-binding form with a return: each part is normalized in place and
        // reattached, since normalize may return a different object.
        if (inBindingExpr != null && returnClause != null) {
            inBindingExpr = (XTCxqueryInBindingExpr) inBindingExpr.normalize(context);
            inBindingExpr.setParent(this);
            if (whereClause != null) {
                whereClause = (XTCxqueryWhereClause) whereClause.normalize(context);
                whereClause.setParent(this);
            }                
            if (orderByClause != null) {
                orderByClause = (XTCxqueryOrderByClause) orderByClause.normalize(context);
                orderByClause.setParent(this);
            }
            returnClause = returnClause.normalize(context);
            returnClause.setParent(this);
            return this;
        }

        // split multiple bindings into nested for clauses, innermost first
        XTCxqueryForClause mostInside = new XTCxqueryForClause(
                (XTCxqueryInBindingExpr) bindings.get(bindings.size() - 1));
        // Only the innermost of the nested clauses gets the where clause and the original return.
        // For example, 'for $x in A, $y in B where W return R' becomes 'for $x in A return (for $y
        // in B where W return R)'.
        if (whereClause != null) {
            mostInside.setWhereClause(whereClause);
        }
        mostInside.setReturnClause(returnClause);

        XTCxqueryForClause next = null;
        for (int i = bindings.size() - 2; i >= 0; i--) {
            next = new XTCxqueryForClause((XTCxqueryInBindingExpr) bindings.get(i));
            next.setReturnClause(mostInside);
            mostInside = next;
        }
        // The order by goes on the outermost clause only.
        if (orderByClause != null) {
            mostInside.setOrderByClause(orderByClause);
        }
        // The outermost clause now has a binding and a return, so its normalize takes the in-place
        // branch and reaches the inner clauses through its return clause.
        return (XTCxqueryForClause) mostInside.normalize(context);
    }

    /**
     * Requires the normalized single-binding form; a clause that still has a bindings list is
     * reported as a static error through XTCdiagMgr.
     */
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
        if (bindings != null) {
            XTCdiagMgr
                    .addException(
                            25,
                            6,
                            "Static error: A for clause has multiple binding expressions. This means it was not normalized.");
        }

        XTCxqueryType inBindingType = inBindingExpr.getStaticType(context);
        XTCxqueryType returnClauseType = returnClause.getStaticType(context);

        // The where and order by types are computed, but their results do not enter the type
        // returned.
        if (whereClause != null) {
            whereClause.getStaticType(context);
        }

        if (orderByClause != null) {
            orderByClause.getStaticType(context);
        }

        // An empty-sequence binding type makes the whole clause that type. A return type that is
        // already a sequence is passed through. Otherwise the return type is wrapped in a sequence
        // with the binding's quantifier.
        if (inBindingType.isEmptySequenceType()) {
            return inBindingType;
        } else {
            if (returnClauseType.isSequenceType()) {
                return returnClauseType;
            } else {
                return new XTCxquerySequenceType(returnClause.getStaticType(context), inBindingType.getQuantifier());
            }
        }
    }

    /**
     * The parser form prints only its bindings; where, order by and return are printed only in the
     * single-binding form.
     */
    public String toString() {
        String s = "for ";
        if (bindings != null) {
            for (XTCxqueryExpression binding : bindings) {
                s += binding.toString() + "\n";
            }
        } else {
            s += inBindingExpr.toString() + "\n";

            if (whereClause != null) {
                s += whereClause.toString();
            }

            if (orderByClause != null) {
                s += orderByClause.toString();
            }

            if (returnClause != null) {
                s += " return " + returnClause.toString();
            }
        }

        return s;
    }

    // ----------- QGM Translation Interface Methods ---------------------------
    public ArrayList<Matchable> getChildren() throws XTCexception {
        // translatedToQgm is set at the start of translateToQgm, after which the child structure
        // may no longer be listed or changed.
        if (translatedToQgm) {
            throw new XTCexception(this.getClass().getSimpleName()
                    + " [getChildren] may not be called on a for clause after QGM translation.");
        }
        // Children come in this order: the bindings list entries, the binding, where, order by,
        // then return, with null parts skipped.
        ArrayList<Matchable> children = new ArrayList<Matchable>();
        if (bindings != null) {
            children.addAll(bindings);
        }
        if (inBindingExpr != null) {
            children.add(inBindingExpr);
        }
        if (whereClause != null) {
            children.add(whereClause);
        }
        if (orderByClause != null) {
            children.add(orderByClause);
        }
        if (returnClause != null) {
            children.add(returnClause);
        }

        return children;
    }

    public void replaceChild(Matchable child, Matchable newChild) throws XTCexception {
        if (translatedToQgm) {
            throw new XTCexception(this.getClass().getSimpleName()
                    + " [replaceChild] may not be called on a for clause after QGM translation.");
        }

        // The new child's parent is set before matching, even if no slot matches. Slots are
        // compared in turn with equals and only the first match is replaced; the last case
        // replaces an entry of the bindings list at its position.
        if (child != null) {
            newChild.setParent(this);
            if (child.equals(bindings)) {
                bindings = (ArrayList<XTCxqueryExpression>) newChild;
            } else if (child.equals(inBindingExpr)) {
                inBindingExpr = (XTCxqueryInBindingExpr) newChild;
            } else if (child.equals(returnClause)) {
                returnClause = (XTCxqueryExpression) newChild;
            } else if (child.equals(whereClause)) {
                whereClause = (XTCxqueryWhereClause) newChild;
            } else if (child.equals(orderByClause)) {
                orderByClause = (XTCxqueryOrderByClause) newChild;
            } else if (bindings != null && bindings.contains(child)) {
                bindings.set(bindings.indexOf(child), (XTCxqueryExpression) newChild);
            }
        }
    }

    /**
     * With a null childOperator this clause becomes a standalone select. Otherwise it is built
     * that way first and then attached to childOperator as an input tuple variable.
     */
    public QgmOperator translateToQgm(QgmTranslationContext context,
            QgmOperator childOperator) throws XTCexception {
        // Set first, so getChildren and replaceChild refuse to run from now on, including during
        // the recursive call made for a nested clause.
        translatedToQgm = true;

        // we are handling the start of a for clause here
        if (childOperator == null) {
            QgmOperator selectOp = new QgmSelectOp(context);
            QgmProjectionSpecification projSpec = selectOp
                    .createAndGetProjectionSpecification();
            // Captured before the variable is pushed, and handed back to setMemento at the end.
            QgmTranslationContextMemento startMemento = context
                    .getMemento();

            // process inBindingExpr
            QgmOperator quantifierOperator = inBindingExpr
                    .translateToQgm(context, selectOp);
            // The binding's operator becomes an input of the select through a tuple variable with
            // the FOR quantifier, named after the bound variable.
            QgmTupleVariable quantifierTupleVar = new QgmTupleVariable(
                    context.getTupVarId(), inBindingExpr.getQName(), selectOp,
                    quantifierOperator,
                    QgmTupleVariable.Quantifier.FOR);
            selectOp.addTupleVar(quantifierTupleVar);

            // Adding the variable name and its tuple variable to the context
            context.pushVarRef(inBindingExpr.getQName(), quantifierTupleVar);
            // A positional variable is also pushed and registered as positional, resolving to the
            // same tuple variable; both steps are undone after translation.
            if (inBindingExpr.getPosVar() != null) {
                context.pushVarRef(inBindingExpr.getPosVar(),
                        quantifierTupleVar);
                context.addPosVar(inBindingExpr.getPosVar());
            }

            // checking if returnClause will be returning a projected field from
            // correlated operator
            String returnClauseVarRefName = getReturnClauseVarRefName();
            String forQName = inBindingExpr.getQName();
            // True when the return expression is a bare reference to the bound variable, to
            // fs:pos, to fs:last or to the positional variable. Any expression that is not a bare
            // variable reference gives a null name and false.
            boolean returnClauseRefersToCorrelatedInput = returnClauseVarRefName != null
                    && (forQName.equals(returnClauseVarRefName)
                            || (returnClauseVarRefName.equals("fs:pos"))
                            || (returnClauseVarRefName.equals("fs:last"))
                    || (returnClauseVarRefName.equals(inBindingExpr.getPosVar())));

            // In that case the return clause is translated onto the select before where and order
            // by. Only then are the variable, fs:pos and fs:last memoized as correlated input.
            if (returnClauseRefersToCorrelatedInput) {
                // processing the return clause, and then the order and where
                // clause
                selectOp = returnClause.translateToQgm(context, selectOp);
                // adding the correlated input to the context
                context.memoizeCorrelatedInput(inBindingExpr.getQName(),
                        quantifierTupleVar);
                context.memoizeCorrelatedInput("fs:pos", quantifierTupleVar);
                context.memoizeCorrelatedInput("fs:last", quantifierTupleVar);
            }

            if (whereClause != null) {
                selectOp = whereClause.translateToQgm(context, selectOp);
            }
            if (orderByClause != null) {
                selectOp = orderByClause.translateToQgm(context, selectOp);
            }
            // Otherwise where and order by are applied first and the return clause last. A bare
            // reference to some other variable marks the projection as returning from correlated
            // input.
            if (!returnClauseRefersToCorrelatedInput) {
                selectOp = returnClause.translateToQgm(context, selectOp);
                context.memoizeCorrelatedInput(inBindingExpr.getQName(),
                        quantifierTupleVar);
                context.memoizeCorrelatedInput("fs:pos", quantifierTupleVar);
                context.memoizeCorrelatedInput("fs:last", quantifierTupleVar);
                if (returnClauseVarRefName != null) {
                    projSpec.setReturnFromCorrelatedInput();
                }
            }

            // Removing the variable references from the context
            context.popVarRef(inBindingExpr.getQName());
            if (inBindingExpr.getPosVar() != null) {
                context.popVarRef(inBindingExpr.getPosVar());
                context.removePosVar(inBindingExpr.getPosVar());
            }
            // Restores the context state captured before the variable was pushed.
            context.setMemento(startMemento);

            return selectOp;
        }
        // we are handling a nested for clause
        else {
            // processing the source of the for clause
            QgmOperator forSource = this.translateToQgm(context, null);

            // The new tuple variable's quantifier comes from the context instead of being fixed to
            // FOR as in the standalone case.
            QgmTupleVariable.Quantifier forQuantifier = context.calculateQuantifier();

            // adding the iterator to the child operator
            QgmTupleVariable forInputTupleVar = new QgmTupleVariable(
                    context.getTupVarId(), inBindingExpr.getQName(),
                    childOperator, forSource, forQuantifier);
            childOperator.addTupleVar(forInputTupleVar);

            // The caller receives a reference to the new tuple variable, not the select operator
            // built for this clause.
            return new QgmTupleVariableRef(forInputTupleVar);
        }
    }

    /**
     * Yields the variable name when the return clause wraps a bare variable reference, and null
     * for any other expression. A return clause that is not an XTCxqueryReturnClause makes the
     * cast fail, which is reported as an XTCexception.
     */
    private String getReturnClauseVarRefName() throws XTCexception {
        try {
            XTCxqueryReturnClause returnClause = (XTCxqueryReturnClause) this.returnClause;
            if (returnClause.getExpression() instanceof XTCxqueryVarRef) {
                return ((XTCxqueryVarRef) returnClause.getExpression())
                        .getQName();
            } else {
                return null;
            }
        }
        catch (ClassCastException e) {
            throw new XTCexception("XTCxqueryForClause"
                    + " [getReturnClauseVarRefName] Could not cast "
                    + "return clause");
        }
    }

    /**
     * Delegates to the superclass's equals with the pattern as argument.
     */
    public boolean isEqual(Matchable pattern) throws XTCexception {
        return super.equals(pattern);
    }
}
