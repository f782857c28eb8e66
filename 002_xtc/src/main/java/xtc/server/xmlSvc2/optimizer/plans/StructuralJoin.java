/*
 * Plan node for a structural join between two inputs, A and B, related through an axis taken from
 * a QgmAxisPredicate. The full constructor copies the given tuple variables, with index 1 standing
 * for A and index 0 for B. From them it derives each input's projection spec, whether that input
 * is returned and whether it is outer, and it flags axes that require navigation. The optimizer
 * then adjusts the sorting, DDO, ordering and navigation flags through setters. getSimplePathExpr
 * turns a join over two Access children, or over an Access and a nested join, into a
 * SimplePathExpr and caches only the first form.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Plan node for structural join logical operator. Replacement of the QGM AxisOp.
 */
public class StructuralJoin extends AbstractPlan
{
    /** The axis spec for the first tuple variables input used in the StrucuralJoin operator. */
    private int axis;
    /**
     * They are used to access the expr for input[0], and the expr for input[1];
     */
    private ArrayList<QgmTupleVariable> tupleVariables;
    
    /** The projection spec of the input A.*/
    private QgmProjectionSpecification projSpecA;
    /** The projection spec of the input B.*/
    private QgmProjectionSpecification projSpecB;
    
    /** Does this node return elements bound to A. */
    private boolean returnsA;
    /** Does this return elements bound to B. */
    private boolean returnsB;
    /** Do we need to sort the result.*/
    private boolean sorting;
    /** Do we need to eliminate duplicate document order.*/
    private boolean ddo;
    /** Do we need to reorder the result in RTL order*/
    private boolean rtlOrder;
    /** Does this node have to be mapped to a navigation step.*/
    private boolean mapToNavigation = false;
    
    /**
     * Outer flag of A's tuple variable (index 1 of the list), taken at construction and read
     * through getIsOuter.
     */
    private boolean aIsOuter;
    
    /**
     * Outer flag of B's tuple variable (index 0 of the list), taken at construction and read
     * through getIsOuter.
     */
    private boolean bIsOuter;
    
    /**
     * Cache for getSimplePathExpr, filled only in the two-Access case; a parent join sets it back
     * to null after reading it.
     */
    private SimplePathExpr simplePathExpr;
    
    /**
     * Only stored and returned through its accessor pair; no logic in this class reads it.
     */
    private boolean elementIndexAvailable;
    
    /**
     * Stored through setEstimatedSelectivity and returned unchanged; this class does no
     * computation with it.
     */
    private double estimatedSelectivity;
    
    /**
     * Preconditions: projectionSpecIn is non-null and tupleVariablesIn holds at least two entries.
     * Index 1 is read whenever the list is non-empty and again unconditionally, and an
     * IndexOutOfBoundsException is not caught by the handler below.
     */
    StructuralJoin(int plannrIn, QgmSortingSpecification sortingSpecIn, 
            QgmProjectionSpecification projectionSpecIn,
            QgmExpression expressionIn,
            ArrayList<QgmTupleVariable> tupleVariablesIn) 
           throws StateCreationException {
       super(plannrIn, sortingSpecIn, projectionSpecIn, expressionIn);
       try {
           // With a null expression the axis keeps its default 0. Otherwise the wrapped expression
           // must be a QgmAxisPredicate, or the cast throws ClassCastException.
           if (expressionIn != null){
               this.axis = ((QgmAxisPredicate)expressionIn.getExpression()).getAxis();
           }
           ArrayList<QgmTupleVariable> tempTupleVariables = new ArrayList<QgmTupleVariable>();
           if ( tupleVariablesIn != null ){
               for (QgmTupleVariable tempTupleVar : tupleVariablesIn)
               {
                   // Each tuple variable is replaced by its clone made with a fresh
                   // CloningContext, so the join keeps its own list; a null input list leaves the
                   // list empty.
                   tempTupleVariables.add((QgmTupleVariable) tempTupleVar.clone(new CloningContext(),true));
               } 
           }
           this.tupleVariables = tempTupleVariables;
           
           if ( tempTupleVariables != null && tempTupleVariables.size() > 0 )
           {
               // Input A's projection spec comes from the input of the tuple variable at index 1,
               // and B's from index 0. A null input leaves the spec null, which getTupleSize
               // treats as tuple size 1.
               if( tempTupleVariables.get(1).getInput()!=null ) {
                   this.projSpecA = tempTupleVariables.get(1).getInput().getProjectionSpecification();               
               }
               if( tempTupleVariables.get(0).getInput()!=null ) {
                    this.projSpecB = tempTupleVariables.get(0).getInput().getProjectionSpecification();               
                }
           }
           this.ddo = projectionSpecIn.getDistinctDocOrder();
           // True only when getParent() returns null at this point, that is, when the node has no
           // parent yet while being constructed.
           sorting = (this.getParent()==null) ;
           QgmTupleVariable inputAtupleVar = tempTupleVariables.get(1);
           QgmTupleVariable inputBtupleVar = tempTupleVariables.get(0);
           // A counts as returned when the projection spec contains the id of A's tuple variable;
           // B is handled the same way.
           this.returnsA = projectionSpecIn.containsTupleVariable(inputAtupleVar.getId());
           this.returnsB = projectionSpecIn.containsTupleVariable(inputBtupleVar.getId());
           this.aIsOuter = inputAtupleVar.isOuter();
           this.bIsOuter = inputBtupleVar.isOuter();
           
           // these axes have to be mapped to navigation anyway.
           if ( this.axis == XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP || this.axis == XTCxqueryAxisStep.FOLLOWING_STEP || this.axis == XTCxqueryAxisStep.PRECEDING_SIBLING_STEP || this.axis == XTCxqueryAxisStep.PRECEDING_STEP || this.axis == XTCxqueryAxisStep.WILDCARD_STEP)
           {
               // Other axes keep the initial false, so navigation for them can be requested only
               // through setMapToNavigation.
               this.mapToNavigation = true;
           }
       } catch ( XTCexception e){
           // The exception is printed and construction still completes; fields not yet assigned
           // when it was thrown keep their defaults (null, false, 0).
           e.printStackTrace();
       }
    }
    
    /**
     * Reads through the inherited projection spec, so the output list is shared with it;
     * setOutputExpressions writes to that same spec.
     */
    public ArrayList<QgmExpression> getOutputExpressions()
    {
        return projectionSpecification.getOutputExpressions();
    }
    
    public void setOutputExpressions (ArrayList<QgmExpression> outputExpressionsIn)
    {
        projectionSpecification.setOutputExpressions( outputExpressionsIn);
    }
    
    /**
     * Leaves the axis at 0, all flags false, the tuple variable list empty and both input
     * projection specs null, so getTupleSize returns 1 for A and B.
     */
    public StructuralJoin(int planNr) 
           throws StateCreationException {
        super(planNr);
        this.tupleVariables = new ArrayList<QgmTupleVariable>();
    }

    /**
     * Clones this plan and copies the join settings to the clone.
     */
    public Plan clone()
    {
        // Only these seven join fields are copied here. The tuple variables, projection specs,
        // outer flags, cached path expression, index flag and selectivity carry over only if
        // super.clone copies them. On StateCreationException the result is null.
        Plan clone = null;
        try
        {
            clone = super.clone(this);
            ((StructuralJoin) clone).axis = this.axis;
            ((StructuralJoin) clone).ddo = this.ddo;
            ((StructuralJoin) clone).returnsA = this.returnsA;
            ((StructuralJoin) clone).returnsB = this.returnsB;
            ((StructuralJoin) clone).rtlOrder = this.rtlOrder;
            ((StructuralJoin) clone).sorting = this.sorting;
            ((StructuralJoin) clone).mapToNavigation  = this.mapToNavigation;
        } catch (StateCreationException e)
        {
            clone = null;
        }
        return clone;
    }
    
    public boolean equals(Plan p)
    {
        // Returns false for every argument; it overloads Object.equals rather than overriding it.
        return false;
    }

    public ArrayList<QgmTupleVariable> getTupleVariables()
    {
        return tupleVariables;
    }

    /**
     * Derives an input's tuple width from its projection spec through getTupleSize(true). When the
     * spec is null the width is 1, and a null inputType gives -1. Example: a join built with the
     * short constructor returns 1 for both A and B.
     */
    public int getTupleSize(InputType inputType)
    {
        if (inputType == InputType.A)
        {
            if (projSpecA != null)
            {
                return this.projSpecA.getTupleSize(true);
            }
            return 1;
        }
        else if (inputType == InputType.B)
        {
            if (projSpecB != null)
            {
                return this.projSpecB.getTupleSize(true);
            }
            return 1;
        }
        return -1;
    }

    /**
     * @param tupleVariablesIn
     */
    public void setTupleVariables(ArrayList<QgmTupleVariable> tupleVariablesIn)
    {
        // Replaces only the list; projSpecA, projSpecB and the returns and outer flags derived
        // from the old list in the constructor stay as they were.
        tupleVariables= tupleVariablesIn;
    }
    
    public int getAxis()
    {
        return this.axis;
    }
    
    /**
     * @param axisIn
     */
    public void setAxis(int axisIn)
    {
        // Changing the axis neither recomputes mapToNavigation nor clears a cached simplePathExpr
        // built with the previous axis.
        this.axis = axisIn;
    }

    /**
     * Reports whether input A or B is in the output; a null inputType gives false.
     */
    public boolean getReturns(InputType inputType)
    {
        if (inputType == InputType.A) return this.returnsA;
        else if (inputType == InputType.B) return this.returnsB;
        else return false;
    }
    
    public boolean getIsOuter(InputType inputType)
    {
        if (inputType == InputType.A) return this.aIsOuter;
        else if (inputType == InputType.B) return this.bIsOuter;
        else return false;
    }

    /**
     * A null inputType leaves both flags unchanged.
     */
    public void setReturns(InputType inputType, boolean returns )
    {
        if (inputType == InputType.A) this.returnsA = returns;
        else if (inputType == InputType.B) this.returnsB = returns;
    }
    
    public void setDDO(boolean ddo)
    {
        this.ddo = ddo;
        super.getProjectionSpecification().setDistinctDocOrder(true);
    }
    
    public void setSorting(boolean sorting)
    {
        this.sorting = sorting;
    }
    
    public boolean isDdo()
    {
        return this.ddo;
    }

    public boolean isSorting()
    {
        return this.sorting;
    }
    
    /** 
     * Set the Root to Leaf ordering for this StructuralJoin.
     * @param rtlIn
     */
    public void setRootToLeafOrder(boolean rtlIn){
        this.rtlOrder = rtlIn;
    }
    
    public boolean getRootLeafOrder (){
        return this.rtlOrder;
    }
    
    /**
     * Creates and returns a simple path expression (if possible)
     * @return the simple path expression, or null if none can be built
     */
    public SimplePathExpr getSimplePathExpr()
    {
        // A cached expression is returned as is, so later changes to the children or the axis are
        // not reflected until the cache is cleared.
        if ( this.simplePathExpr != null )
            return this.simplePathExpr;
        try {
            ArrayList children = this.getChildren();
            // Only a join with exactly two children yields a path; child 0 supplies the first step
            // and child 1 the second.
            if ( children == null || children.size() != 2 )
                return null;
            Plan inputA = (Plan) children.get(0);
            Plan inputB = (Plan) children.get(1);
            if ( inputA instanceof Access && inputB instanceof Access)
            {
                this.simplePathExpr = new SimplePathExpr();
                Access rightChild = (Access) inputA;
                Access leftChild = (Access) inputB;
                // A name stays empty when its Access has no node test; the branches below use
                // emptiness to decide how many steps to add.
                String fisrNodeTestName = "";
                String secNodeTestName = "";
                SimplePathExpr.SpeAxes step1axis = null;
                SimplePathExpr.SpeAxes step2Axis = SimplePathExpr.axisStep2SpeAxes(this.axis);
                if ( rightChild.getNodeTest() != null)
                {
                    // The node test must be an XTCxqueryNameTest, or the cast throws
                    // ClassCastException.
                    XTCxqueryNameTest test = (XTCxqueryNameTest) rightChild.getNodeTest();
                    fisrNodeTestName = test.getName();
                }
                if ( leftChild.getNodeTest() != null)
                {
                    XTCxqueryNameTest test = (XTCxqueryNameTest) leftChild.getNodeTest();
                    secNodeTestName = test.getName();
                }
                // Both named: if child 0 tests a and child 1 tests b, the steps are DESCENDANT a,
                // then b on this join's axis as mapped by axisStep2SpeAxes.
                if ( ! ( fisrNodeTestName.equals("") || secNodeTestName.equals(""))) 
                {
                   this.simplePathExpr.addStep(SimplePathExpr.SpeAxes.DESCENDANT, fisrNodeTestName, false);
                   this.simplePathExpr.addStep( step2Axis, secNodeTestName, false);
                }
                // first input has no name
                else if ( fisrNodeTestName.equals("")) 
                {
                    // First name empty: a single step is added, using the join's axis and the
                    // second name.
                    this.simplePathExpr.addStep( step2Axis, secNodeTestName, false);
                }
                else if ( secNodeTestName.equals(""))
                {
                    // Only the second name empty: the first name becomes the single step, using
                    // the join's axis.
                    this.simplePathExpr.addStep( step2Axis, fisrNodeTestName, false);    
                }
                // This Access-Access result stays in the cache for later calls.
                return this.simplePathExpr;
            }
            else if ( inputA instanceof Access && inputB instanceof StructuralJoin )
            {
                // Child 0 is an Access and child 1 a nested join. The nested join's path becomes
                // the tail, and this result is not cached, so each call rebuilds it.
                Access rightChild = (Access) inputA;
                String fisrNodeTestName = "";
                if ( rightChild.getNodeTest() != null)
                {
                    XTCxqueryNameTest test = (XTCxqueryNameTest) rightChild.getNodeTest();
                    fisrNodeTestName = test.getName();
                }
                SimplePathExpr result = new SimplePathExpr();
                
                // The nested join's own path expression is returned and changed in place; its
                // cache is cleared so that it builds a fresh one on the next call.
                if ( fisrNodeTestName.equals("") ){
                    // should hold the correct spe
                    SimplePathExpr secondSPE  = ((StructuralJoin) inputB).getSimplePathExpr();
                    ((StructuralJoin) inputB).simplePathExpr = null;
                    // A nested path without steps makes the whole path unavailable.
                    if ( secondSPE.getSteps().isEmpty() )
                        return null;
                    // set first Step to descendant
                    SimplePathExpr.Step first = secondSPE.getSteps().get(0);
                    // With no name on child 0, the nested path's first step is set to DESCENDANT
                    // and the nested path is returned directly.
                    first.setAxis(SimplePathExpr.SpeAxes.DESCENDANT);
                    return secondSPE;
                }
                else
                {
                // A named child 0 becomes a leading DESCENDANT step. For example, name a over a
                // nested path DESCENDANT b then c gives DESCENDANT a, then b on this join's axis,
                // then c.
                result.addStep(SimplePathExpr.SpeAxes.DESCENDANT, fisrNodeTestName, false); 
                SimplePathExpr secondSPE  = ((StructuralJoin) inputB).getSimplePathExpr();
                ((StructuralJoin) inputB).simplePathExpr = null;
                if ( secondSPE.getSteps().isEmpty() )
                    return null;
                // set first Step to the axis spe of this join
                SimplePathExpr.Step first = secondSPE.getSteps().get(0);
                first.setAxis(SimplePathExpr.axisStep2SpeAxes(this.axis));
                result.append(secondSPE);
                return result;
                }
            }
        }
        catch (XTCexception e)
        {
            e.printStackTrace();
        }
        // Reached when neither child pattern matches, which returns null because the cache was
        // empty on entry. Also reached after a caught XTCexception, which returns whatever part of
        // the Access-Access path had been cached.
        return this.simplePathExpr;
    }

    public void accept(PlanVisitor visitor) throws VisitorException {
        visitor.visit(this);
    }
    
    public boolean isMapToNavigation()
    {
        return this.mapToNavigation;
    }
    
    public void setMapToNavigation(boolean mapToNavigationIn)
    {
        this.mapToNavigation = mapToNavigationIn;
    }

    public boolean isElementIndexAvailable()
    {
        return elementIndexAvailable;
    }

    public void setElementIndexAvailable(boolean elementIndexAvailableIn)
    {
        this.elementIndexAvailable = elementIndexAvailableIn;
    }

    public double getEstimatedSelectivity()
    {
        return estimatedSelectivity;
    }

    public void setEstimatedSelectivity(double estimatedSelectivityIn)
    {
        this.estimatedSelectivity = estimatedSelectivityIn;
    }
    
    /**
     * A selects the tuple variable at index 1 and projSpecA; B selects the one at index 0 and
     * projSpecB.
     */
    public enum InputType{A,B};
}
