/*
 * Collects a SimplePathExpr, a list of axis and name steps, together with a locator by visiting a
 * plan. A StructuralJoin adds a step for its outer Access, or takes over the path of an inner
 * IndexAccess. A TwigJoin contributes one step for each Access input from index 1 on. visit(Plan)
 * walks children before their parent, and the first Access reached fixes the locator. One builder
 * collects one path, so a fresh instance is needed for each plan.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;

/**
 * This plan visitor collects the information to create a simplePathExpression
 * 
 */
public class SimplePathExprBuilder
    implements PlanVisitor {


    /**
     * The simplePathExpression that is created
     */
    private SimplePathExpr pathExpr;

    /**
     * The locator of the path
     */
    private Locator locator;
    
    /*
     * Constructor
     */
    public SimplePathExprBuilder(){
        // Each builder starts from an empty path expression, so steps from one visit never leak
        // into another builder.
        pathExpr=new SimplePathExpr();
    }
    
    
    /**
     * @return Returns the locator.
     */
    public Locator getLocator() {
        return locator;
    }


    /**
     * remembers the locator of the first visited access
     * 
     * @param access
     */
    public void visit(Access access) throws VisitorException {
        // Only the first Access reached sets the locator; Accesses visited later do not overwrite
        // it.
        if (locator == null) {
            locator = access.getLocator();
        }
    }

    /**
     * Plan kinds that form no path step are accepted but add nothing, so a full walk can pass over
     * them.
     */
    public void visit(GroupBy plan)
        throws VisitorException {

    }

    public void visit(Merge merge)
        throws VisitorException {

    }

    public void visit(Quantified quantified)
        throws VisitorException {

    }

    public void visit(Reference reference)
        throws VisitorException {

    }

    public void visit(Select select)
        throws VisitorException {

    }

    public void visit(Set set)
        throws VisitorException {

    }

    public void visit(Split split)
        throws VisitorException {

    }

    public void visit(StructuralJoin join)
        throws VisitorException {
        // Exactly two inputs are required; null or any other count fails the visit.
        if (join.getChildren() == null || join.getChildren().size() != 2)
            throw new VisitorException("Cannot visit a non-standard SJ");
        ArrayList children = join.getChildren();
        Plan outer = (Plan) children.get(0);
        Plan inner = (Plan) children.get(1);

        IndexAccess ir;
       
        try {
            // The join's axis is converted to a path axis first; a conversion failure surfaces as
            // a VisitorException.
            SimplePathExpr.SpeAxes axis = SimplePathExpr.axisStep2SpeAxes(join
                    .getAxis());
            
            // if both are leaf nodes(Access's)
            if (outer instanceof Access && inner instanceof Access) {
                // Two Accesses put the outer Access's name at the front of the path, for example a
                // join a/b adds step a first.
                pathExpr.addStepFirst(axis, getElementName(outer),false);
            }
            // if only one is a leaf node(Access'S)
            else if (outer instanceof Access && inner instanceof IndexAccess) {
                ir = (IndexAccess) inner;
                // The index access's own path replaces the collected one, and the outer name is
                // then added to it. This builder then holds and changes that object, not a copy of
                // it.
                pathExpr = ir.getPathExpr();
                pathExpr.addStep(axis, this.getElementName(outer),false);
            }

            // if only one is a leaf node(Access'S)
            else if (outer instanceof Access && inner instanceof StructuralJoin) {
                // Input combinations other than these four add no step.
                pathExpr.addStep(axis, getElementName(outer),false);
            }

            // if only one is a leaf node(Access'S)
            else if (outer instanceof Access && inner instanceof TwigJoin) {
                pathExpr.addStep(axis, getElementName(outer),false);
            }
        } catch (XTCexception e) {
            throw new VisitorException(e);
        }
    }

    private String getElementName(Plan outer) {

        // Callers must pass an Access. A missing node test, one that is not a name test, or one
        // with a null name maps to the wildcard "*".
        if (((Access) outer).getNodeTest() == null
                || !(((Access) outer).getNodeTest() instanceof XTCxqueryNameTest)
                || ((XTCxqueryNameTest) (((Access) outer).getNodeTest()))
                        .getName() == null)
            return "*";
        else
            return ((XTCxqueryNameTest) (((Access) outer).getNodeTest()))
                    .getName();
    }

    private boolean isAttribute(StructuralJoin join, boolean isAttribute) {
        // Returns true when the join returns input A but not B; in any other case the passed-in
        // flag is returned as it is.
        if (join.getReturns(StructuralJoin.InputType.A) && !join.getReturns(StructuralJoin.InputType.B))
            isAttribute = true;
        return isAttribute;
    }

    public void visit(TwigJoin join)
        throws VisitorException {
        try {
            // Input 1 must be an Access; its step goes to the front of the path. Inputs 2 and up
            // are added with addStep in child order, and input 0 adds nothing here.
            Access inner = (Access) join.getChildren().get(1);
            SimplePathExpr.SpeAxes axis = SimplePathExpr.axisStep2SpeAxes(inner
                    .getAxis());
            // Steps from a twig take their attribute flag from the Access itself, unlike
            // StructuralJoin steps, which always pass false.
            pathExpr.addStepFirst(axis, this.getElementName(inner), inner.isAttributeSequenceAccess());

            if (join.getChildren().size() > 2) {
                for (int i = 2; i < join.getChildren().size(); i++) {
                    inner = (Access) join.getChildren().get(i);
                    axis = SimplePathExpr.axisStep2SpeAxes(inner.getAxis());
                    pathExpr.addStep(axis, this.getElementName(inner), inner.isAttributeSequenceAccess());
                }
            }
        } catch (XTCexception e) {
            throw new VisitorException(e);
        }
    }

    public void visit(Unnest unnest)
        throws VisitorException {

    }

    public void visit(Plan plan)
        throws VisitorException {
        // visit all the children of the plan
        for (Iterator iterator = plan.getChildren().iterator(); iterator
                .hasNext();) {
            Plan child = (Plan) iterator.next();
            visit(child);
        }
        // visit the plan itself
        plan.accept(this);
    }


    /**
     * @return Returns the pathExpr.
     */
    public SimplePathExpr getPathExpr() {
        return pathExpr;
    }


    /**
     * An IndexAccess reached during a walk adds nothing; its path is used only when it is the
     * inner input of a StructuralJoin.
     */
    public void visit(IndexAccess plan)
        throws VisitorException {
        
    }


    public void visit(Sort plan)
        throws VisitorException {
        
    }


    public void visit(Project plan)
        throws VisitorException {
        
    }


    public void visit(DistinctDocOrder plan)
        throws VisitorException {
        
    }


    public void visit(SplitRef plan)
        throws VisitorException {
        
    }
}
