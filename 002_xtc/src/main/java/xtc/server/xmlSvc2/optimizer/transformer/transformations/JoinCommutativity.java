/*
 * Rewrites a two-input StructuralJoin so that its inputs are exchanged and the result still means
 * the same thing. apply works on a clone and leaves the given plan untouched. It swaps the two
 * children and replaces the axis by its inverse, so the relation holds when read from the other
 * input. It then swaps the two tuple variables to follow the new child order and inverts the
 * output expression list. A null result tells the caller that the rule does not apply.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;

/**
 * This class exchanges the input of a two input operator.
 *
 */
public final class JoinCommutativity
    implements Transformation {

    @SuppressWarnings("unchecked")
    public Plan apply(Plan plan, XTCxqueryContext context) {
        if (plan == null)
            return null;

        // Only structural joins with exactly two inputs are exchanged; null input and any other
        // plan yield null.
        if (!(plan instanceof StructuralJoin)) {
            return null;
        }
        if (plan.getChildren().size() != 2)
            return null;

        StructuralJoin join = (StructuralJoin) plan;
        // joins on these axes are not exchanged
        if (join.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP
                || join.getAxis() == XTCxqueryAxisStep.WILDCARD_STEP)
            return null;

        // The clone keeps the caller's plan in its original order; reading the clone's children at
        // index 1 then 0 puts the second input first.
        StructuralJoin copy = (StructuralJoin) join.clone();
        ArrayList children = new ArrayList();
        children.add(copy.getChildren().get(1));
        children.add(copy.getChildren().get(0));
        copy.setChildren(children);
        // The axis starts at its current value, so an axis without a case below is kept. Example:
        // A child::B becomes B parent::A, and A descendant-or-self::B becomes B
        // ancestor-or-self::A.
        int axis = join.getAxis();
        // replace the axis by its inverse
        switch (join.getAxis()) {
        case XTCxqueryAxisStep.CHILD_STEP:
            axis = XTCxqueryAxisStep.PARENT_STEP;
            break;
        case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
            axis = XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP;
            break;
        case XTCxqueryAxisStep.DESCENDANT_STEP:
            axis = XTCxqueryAxisStep.ANCESTOR_STEP;
            break;
        case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
            axis = XTCxqueryAxisStep.PRECEDING_SIBLING_STEP;
            break;
        case XTCxqueryAxisStep.FOLLOWING_STEP:
            axis = XTCxqueryAxisStep.PRECEDING_STEP;
            break;
        case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
            axis = XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP;
            break;
        case XTCxqueryAxisStep.PARENT_STEP:
            axis = XTCxqueryAxisStep.CHILD_STEP;
            break;
        case XTCxqueryAxisStep.PRECEDING_STEP:
            axis = XTCxqueryAxisStep.FOLLOWING_STEP;
            break;
        case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
            axis = XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP;
            break;
        case XTCxqueryAxisStep.ANCESTOR_STEP:
            axis = XTCxqueryAxisStep.DESCENDANT_STEP;
            break;
        default:
            break;
        }

        copy.setAxis(axis);

        // Needs at least two tuple variables whose order follows the child order, so they are
        // swapped the same way as the children; the output expressions are inverted to match.
        ArrayList oldVars = copy.getTupleVariables();
        ArrayList newV = new ArrayList();
        newV.add(oldVars.get(1));
        newV.add(oldVars.get(0));
        copy.setTupleVariables(newV);

        //invert the output expression list 
        copy.setOutputExpressions(TransformationUtil.invertOutputExpression(copy
                                                                   .getOutputExpressions()));
        return copy;
    }
}
