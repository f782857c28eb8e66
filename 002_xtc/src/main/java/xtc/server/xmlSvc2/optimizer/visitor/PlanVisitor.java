package xtc.server.xmlSvc2.optimizer.visitor;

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

/** Interface of the visitor for optimizer plans. */
public interface PlanVisitor {

    /**
     * Visit <code>Access</code> plan.
     * 
     * @param plan
     *            <code>Access</code> plan
     * @exception VisitorException
     */
    public void visit(Access plan) throws VisitorException;

    /**
     * Visit <code>IndexAccess</code> plan.
     * 
     * @param plan
     *            <code>IndexAccess</code> plan
     * @exception VisitorException
     */
    public void visit(IndexAccess plan) throws VisitorException;

    /**
     * Visit <code>StructuralJoin</code> plan.
     * 
     * @param plan
     *            <code>StructuralJoin</code> plan
     * @exception VisitorException
     */
    public void visit(StructuralJoin plan) throws VisitorException;

    /**
     * Visit <code>GroupBy</code> plan.
     * 
     * @param plan
     *            <code>GroupBy</code> plan
     * @exception VisitorException
     */
    public void visit(GroupBy plan) throws VisitorException;

    /**
     * Visit <code>Merge</code> plan.
     * 
     * @param plan
     *            <code>Merge</code> plan
     * @exception VisitorException
     */
    public void visit(Merge plan) throws VisitorException;

    /**
     * Visit <code>Quantified</code> plan.
     * 
     * @param plan
     *            <code>Quantified</code> plan
     * @exception VisitorException
     */
    public void visit(Quantified plan) throws VisitorException;

    /**
     * Visit <code>Reference</code> plan.
     * 
     * @param plan
     *            <code>Reference</code> plan
     * @exception VisitorException
     */
    public void visit(Reference plan) throws VisitorException;

    /**
     * Visit <code>Select</code> plan.
     * 
     * @param plan
     *            <code>Select</code> plan
     * @exception VisitorException
     */
    public void visit(Select plan) throws VisitorException;

    /**
     * Visit <code>Set</code> plan.
     * 
     * @param plan
     *            <code>Set</code> plan
     * @exception VisitorException
     */
    public void visit(Set plan) throws VisitorException;

    /**
     * Visit <code>Sort</code> plan.
     * 
     * @param plan
     *            <code>Sort</code> plan
     * @exception VisitorException
     */
    public void visit(Sort plan) throws VisitorException;

    /**
     * Visit <code>Project</code> plan.
     * 
     * @param plan
     *            <code>Project</code> plan
     * @exception VisitorException
     */
    public void visit(Project plan) throws VisitorException;

    /**
     * Visit <code>DistinctDocOrder</code> plan.
     * 
     * @param plan
     *            <code>DistinctDocOrder</code> plan
     * @exception VisitorException
     */
    public void visit(DistinctDocOrder plan) throws VisitorException;

    /**
     * Visit <code>Split</code> plan.
     * 
     * @param plan
     *            split plan
     * @exception VisitorException
     */
    public void visit(Split plan) throws VisitorException;

    /**
     * Visit <code>SplitRef</code> plan.
     * 
     * @param plan
     *            split reference plan
     * @exception VisitorException
     */
    public void visit(SplitRef plan) throws VisitorException;

    /**
     * Visit <code>TwigJoin</code> plan.
     * 
     * @param plan
     *            twigjoin plan
     * @exception VisitorException
     */
    public void visit(TwigJoin plan) throws VisitorException;

    /**
     * Visit <code>Unnest</code> plan.
     * 
     * @param plan
     *            unnest plan
     * @exception VisitorException
     */
    public void visit(Unnest plan) throws VisitorException;

    /**
     * Visit <code>plan</code>
     * 
     * @param plan
     *            not a one of above plans derived from <code>Plan</code>
     * @exception VisitorException
     */
    public void visit(Plan plan) throws VisitorException;

}
