/*
 * Models one XQuery comparison as a binary expression. The comparison is a value, general or node
 * comparison, and its kind is an int code taken from the constants below. normalize wraps each
 * non-node operand in fn:data, seqToItemConversion narrows a general code to its value counterpart
 * once the operands are single items, and evaluate runs over the two QGM operands. Value codes
 * compare the two results directly through compareValues. General and node codes turn each result
 * into a sequence and return true as soon as any pair of items satisfies compareValues or
 * compareNodes. The comparison code is the state these phases share, and seqToItemConversion
 * changes it in place.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Wrapper class for value, general and node comparisons
 */
public class XTCxqueryComparisonExpr extends XTCxqueryBinaryExpr implements XTCxqueryExpression {

    /**
     * Codes 0 to 5 are value comparisons, 6 to 11 are general comparisons and 12 to 14 are node
     * comparisons. The is...Comparison predicates and every switch below test these exact values,
     * so renumbering or adding a code means updating each of them.
     */
    public static final int GT_VALUE_COMPARISON = 0;
    public static final int GE_VALUE_COMPARISON = 1;
    public static final int LT_VALUE_COMPARISON = 2;
    public static final int LE_VALUE_COMPARISON = 3;
    public static final int EQ_VALUE_COMPARISON = 4;
    public static final int NE_VALUE_COMPARISON = 5;
    public static final int GT_GENERAL_COMPARISON = 6;
    public static final int GE_GENERAL_COMPARISON = 7;
    public static final int LT_GENERAL_COMPARISON = 8;
    public static final int LE_GENERAL_COMPARISON = 9;
    public static final int EQ_GENERAL_COMPARISON = 10;
    public static final int NE_GENERAL_COMPARISON = 11;
    public static final int IS_NODE_COMPARISON = 12;
    public static final int LT_NODE_COMPARISON = 13;
    public static final int GT_NODE_COMPARISON = 14;

    

    /**
     * Holds one of the codes above. The constructor sets it, and afterwards only
     * seqToItemConversion changes it, by rewriting a general code into the matching value code.
     */
    private int comparisonMethod;

    /**
     * Derives operatorName from the code, so an unknown code leaves the name as the empty string.
     */
    public XTCxqueryComparisonExpr(int comparisonMethod) {
        this.comparisonMethod = comparisonMethod;
        this.operatorName = XTCxqueryComparisonExpr.getOperatorName(comparisonMethod);
    }

    /**
     * Used by clone. The operands here are QGM operators, and the superclass gets an empty name
     * that is then replaced by the symbol from getOperatorName.
     */
    public XTCxqueryComparisonExpr(int comparisonMethod, ArrayList<QgmOperator> qgmOperator) {
        super("",qgmOperator);
        this.comparisonMethod = comparisonMethod;
        this.operatorName = XTCxqueryComparisonExpr.getOperatorName(comparisonMethod);
    }

    /**
     * Returns the code that keeps the meaning when the two operands are swapped: a < b becomes b >
     * a, so LT_GENERAL_COMPARISON (8) gives GT_GENERAL_COMPARISON (6), and le and ge swap the same
     * way in both families. Every other code, including eq, ne and the node codes, comes back
     * unchanged.
     */
    public static int switchComparisonExpr(int comparisonMethod) {
        switch (comparisonMethod) {
            case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON: {
                return XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON;
            }
            case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON: {
                return XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON;
            }
            case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON: {
                return XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON;
            }
            case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON: {
                return XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON;
            }
            case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON: {
                return XTCxqueryComparisonExpr.GE_VALUE_COMPARISON;
            }
            case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON: {
                return XTCxqueryComparisonExpr.LE_VALUE_COMPARISON;
            }
            case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON: {
                return XTCxqueryComparisonExpr.GT_VALUE_COMPARISON;
            }
            case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON: {
                return XTCxqueryComparisonExpr.LT_VALUE_COMPARISON;
            }
            default: return comparisonMethod;
        }
    }

    /**
     * True only for ge and le in the value and general families; node comparisons never count as
     * inclusive.
     */
    public boolean isInclusiveComparison() {
        switch (this.comparisonMethod) {
            case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON: return true;
            default: return false;
        }
    }

    /**
     * Counts gt and ge from the value and general families only, so GT_NODE_COMPARISON yields
     * false.
     */
    public boolean isGreaterCmp() {
        switch (this.comparisonMethod) {
            case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON: return true;
            default: return false;
        }
    }

    /**
     * Counts lt and le from the value and general families only, so LT_NODE_COMPARISON yields
     * false.
     */
    public boolean isLessCmp() {
        switch (this.comparisonMethod) {
            case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON: return true;
            default: return false;
        }
    }

    @Override
    public Matchable clone(CloningContext context, boolean bool) throws XTCexception {
        // Each QGM operand is cloned with the same context and flag. The copy receives only these
        // operands and the current comparison code, so a code already narrowed by
        // seqToItemConversion stays narrowed.
        ArrayList<QgmOperator> newOperands = new ArrayList<QgmOperator>(this.qgmOperands.size());
        for (QgmOperator op : this.qgmOperands) {
            newOperands.add((QgmOperator)op.clone(context, bool));
        }
        return new XTCxqueryComparisonExpr(this.comparisonMethod, newOperands);
    }

    /**
     * General and node symbols come back XML-escaped, e.g. LE_GENERAL_COMPARISON gives "&lt;="
     * instead of "<=". Value comparisons use their keywords, and any code outside 0 to 14 yields
     * the empty string.
     */
    public static String getOperatorName(int comparisonMethod) {
        switch (comparisonMethod) {
            case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON: return "gt";
            case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON: return "ge";
            case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON: return "lt";
            case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON: return "le";
            case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON: return "eq";
            case XTCxqueryComparisonExpr.NE_VALUE_COMPARISON: return "ne";
            case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON: return "&gt;";
            case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON: return "&gt;=";
            case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON: return "&lt;";
            case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON: return "&lt;=";
            case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON: return "=";
            case XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON: return "!=";
            case XTCxqueryComparisonExpr.IS_NODE_COMPARISON: return "is";
            case XTCxqueryComparisonExpr.LT_NODE_COMPARISON: return "&lt;&lt;";
            case XTCxqueryComparisonExpr.GT_NODE_COMPARISON: return "&gt;&gt;";
        }
        return "";
    }

    /**
     * True exactly for codes 0 to 5.
     */
    public boolean isValueComparison() {
        switch (this.comparisonMethod) {
            case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.NE_VALUE_COMPARISON: return true;
        }
        return false;
    }

    /**
     * True exactly for codes 12 to 14.
     */
    public boolean isNodeComparison() {
        switch (this.comparisonMethod) {
            case XTCxqueryComparisonExpr.IS_NODE_COMPARISON:
            case XTCxqueryComparisonExpr.LT_NODE_COMPARISON:
            case XTCxqueryComparisonExpr.GT_NODE_COMPARISON: return true;
        }
        return false;
    }

    public boolean isGeneralComparison() {
        return XTCxqueryComparisonExpr.isGeneralComparison(this.comparisonMethod);
    }

    /**
     * True exactly for codes 6 to 11. It is static, so a code can be classified without an
     * instance.
     */
    public static boolean isGeneralComparison(int comparisonMethod) {
        switch (comparisonMethod) {
            case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON:
            case XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON: return true;
        }
        return false;
    }

    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
        // More than two operands are rejected before anything is rewritten, so a failure leaves
        // the operand list untouched.
        if (this.operands.size() > 2) {
            throw new XTCexception("XTCxqueryComparisonExpr [normalize] more than two operands are not allowed");
        }
        ArrayList<XTCxqueryExpression> newOperands = new ArrayList<XTCxqueryExpression>(this.operands.size());
        XTCxqueryExpression op;
        for (XTCxqueryExpression operand : this.operands) {

            // only atomize if not a node comparison
            if (!this.isNodeComparison()) {
                // Each operand is normalized first and then wrapped as the single argument of an
                // fn:data call whose parent is this comparison, so x = y becomes fn:data(x) =
                // fn:data(y).
                op = new XTCxqueryFunctionCall("fn:data");
                ((XTCxqueryFunctionCall)op).addArgument(operand.normalize(context));
                op.setParent(this);
            } else {
                // Node comparisons keep the normalized operand without wrapping, because
                // compareNodes throws unless both items are nodes.
                op = operand.normalize(context);
            }
            newOperands.add(op);
        }
        // The old operand list is replaced wholesale and the same object is returned, so normalize
        // rewrites this comparison in place.
        this.operands = newOperands;
        return this;
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
        // Cached after the first call.
        if (this.staticType != null) { return this.staticType; }

        // Operand types are computed only for their effect on the operands. The result type below
        // does not depend on them.
        for (XTCxqueryExpression op : this.operands) {
            op.getStaticType(context);
        }
        // The same item type is built for every comparison, whatever its family or operands.
        this.staticType = new XTCxqueryItemType(12);
        return this.staticType;
    }

    
    /**
     * An empty sequence on either side compares as false; any other non-atomic
     * operand throws.
     */
    private boolean compareValues(PalTuple opTuple1, PalTuple opTuple2) throws XTCexception {
        // Both sides must be atomic to be compared. When either side is numeric, the other side is
        // reparsed from its string value. For example, 5 against the string "7" becomes 5 against
        // 7.0, so lt yields true.
        if (opTuple1 instanceof PalAtomic && opTuple2 instanceof PalAtomic) {
            PalAtomic op1 = (PalAtomic)opTuple1;
            PalAtomic op2 = (PalAtomic)opTuple2;
            
            // convert the non-numeric operand to "double" if the other one is numeric
            try {
                if (op1 instanceof PalNumeric || op2 instanceof PalNumeric) {
                    // When op1 is numeric, op2 is reparsed even if it is numeric too; otherwise
                    // op1 is the non-numeric side and gets converted.
                    if (op1 instanceof PalNumeric) {
                        op2 = new PalDouble(Double.parseDouble(op2.stringValue()));
                    } else {
                        op1 = new PalDouble(Double.parseDouble(op1.stringValue()));
                    }
                }
            } catch (NumberFormatException nfe) {
                // just carry on
            }
            
            // If parsing fails, the NumberFormatException is swallowed and both operands keep
            // their original types, leaving the mixed pair to the PalAtomic methods. Value and
            // general codes map to the same PalAtomic method, while node codes match no case and
            // fall through to the final false.
            switch (this.comparisonMethod) {
                case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON: {
                    return op1.gt(op2);
                }
                case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON: {
                    return op1.ge(op2);
                }
                case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON: {
                    return op1.lt(op2);
                }
                case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON: {
                    return op1.le(op2);
                }
                case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON: {
                    return op1.eq(op2);
                }
                case XTCxqueryComparisonExpr.NE_VALUE_COMPARISON: {
                    return op1.ne(op2);
                }
                case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON: {
                    return op1.gt(op2);
                }
                case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON: {
                    return op1.ge(op2);
                }
                case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON: {
                    return op1.lt(op2);
                }
                case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON: {
                    return op1.le(op2);
                }
                case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON: {
                    return op1.eq(op2);
                }
                case XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON: {
                    return op1.ne(op2);
                }
            }
        } else if (opTuple1.isEmptySequence() && opTuple2.isEmptySequence()) {
            return false;
        } else if (opTuple1.isEmptySequence() || opTuple2.isEmptySequence()) {
            return false;
        } else {
            // Reached when neither side is empty but at least one is not atomic. The exception
            // aborts the whole comparison, including the pair loop in evaluate.
            throw new XTCexception("XTCxqueryComparisonExpr [compareValues] only atomic values are allowed in value comparisons. Got " + opTuple1.toString() + ", " + opTuple2.toString());            
        }

        // Reached only when both operands are atomic but the code is a node comparison.
        return false;
    }
    
    /**
     * Both tuples must be database nodes, and the sign of compareTo decides the result: 0 for is,
     * negative for <<, positive for >>. A code outside the node family returns false.
     */
    private boolean compareNodes(PalTuple opTuple1, PalTuple opTuple2) throws XTCexception {
        if (!(opTuple1 instanceof XTCdbNode) || !(opTuple2 instanceof XTCdbNode)) {
            throw new XTCexception("XTCxqueryComparisonExpr [compareNodes] only nodes are allowed in value comparisons");
        }
        
        XTCdbNode op1 = (XTCdbNode)opTuple1;
        XTCdbNode op2 = (XTCdbNode)opTuple2;
        switch (this.comparisonMethod) {
            case XTCxqueryComparisonExpr.IS_NODE_COMPARISON: {
                return op1.compareTo(op2) == 0;
            }
            case XTCxqueryComparisonExpr.LT_NODE_COMPARISON: {
                return op1.compareTo(op2) < 0;
            }
            case XTCxqueryComparisonExpr.GT_NODE_COMPARISON: {
                return op1.compareTo(op2) > 0;
            }
        }

        return false;
    }

    @Override
    public boolean isSeqToItemConvertible() {
        // Node comparisons are excluded because compareNodes needs the node items themselves.
        // Value and general comparisons can be narrowed to single items.
        return !this.isNodeComparison();
    }
    
    @Override
    public boolean isBooleanExpression() {
        // evaluate always yields a PalBoolean or throws.
        return true;
    }

    @Override
    public QgmOperator seqToItemConversion() {
        // Each QGM operand is replaced by its own item-level form before the code is narrowed.
        for (int i=0; i<this.qgmOperands.size(); i++) {
            this.qgmOperands.set(i, this.qgmOperands.get(i).seqToItemConversion());
        }

        // this changes a general comparison into a value comparison, since there's only one item
        if (this.isGeneralComparison()) {
            // Only comparisonMethod changes. operatorName keeps the general symbol from the
            // constructor, so getAcronym still shows "=" after EQ_GENERAL_COMPARISON (10) becomes
            // EQ_VALUE_COMPARISON (4). Codes that are not general are left alone.
            switch (comparisonMethod) {
                case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON: {
                    comparisonMethod = XTCxqueryComparisonExpr.GT_VALUE_COMPARISON;
                    break;
                }
                case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON: {
                    comparisonMethod = XTCxqueryComparisonExpr.GE_VALUE_COMPARISON;
                    break;
                }
                case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON: {
                    comparisonMethod = XTCxqueryComparisonExpr.LT_VALUE_COMPARISON;
                    break;
                }
                case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON: {
                    comparisonMethod = XTCxqueryComparisonExpr.LE_VALUE_COMPARISON;
                    break;
                }
                case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON: {
                    comparisonMethod = XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON;
                    break;
                }
                case XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON: {
                    comparisonMethod = XTCxqueryComparisonExpr.NE_VALUE_COMPARISON;
                    break;
                }
            }
        }
        
        // Returns this same operator, now rewritten in place.
        return this;
    } 
    
    @Override
    public PalItem evaluate(XTCxqueryContext context, PalTuple inputTuple) throws XTCexception {
        PalTupleSequence tupleSeq1 = null;
        PalTupleSequence tupleSeq2 = null;

        PalExpression ex1;
        PalExpression ex2;
        PalItem op1;
        PalItem op2;

        try {
            // Only the first two QGM operands are used, and both are evaluated before any
            // comparison, so neither side is skipped. A ClassCastException from the casts or from
            // either evaluate call is rethrown as an XTCexception.
            ex1 = (PalExpression)this.qgmOperands.get(0);
            ex2 = (PalExpression)this.qgmOperands.get(1);
            op1 = ex1.evaluate(context, inputTuple);
            op2 = ex2.evaluate(context, inputTuple);
        } catch (ClassCastException cce) {
            throw new XTCexception("XTCxqueryComparisonExpr [evaluate] could not cast QgmOperator to PalExpression: " + cce.getMessage());
        }

        // value comparison
        if (this.isValueComparison()) {
            // Value comparisons pass the two results straight to compareValues without unwrapping
            // sequences.
            return new PalBoolean(this.compareValues(op1, op2));
        }

        // cast to tuple sequence for (general or node) comparisons
        try {
            // A result that is not already a PalTupleSequence becomes a one-item sequence, so the
            // pair loop below treats single items and sequences alike.
            tupleSeq1 = (PalTupleSequence)op1;
        } catch (ClassCastException cce) {
            tupleSeq1 = new PalTupleSequence();
            tupleSeq1.appendToSequence(op1);
        }
        try {
            tupleSeq2 = (PalTupleSequence)op2;
        } catch (ClassCastException cce) {
            tupleSeq2 = new PalTupleSequence();
            tupleSeq2.appendToSequence(op2);
        }

        // general or node comparison - condition is true, if any pair causes the condition to be true
        for (int i=0; i<tupleSeq1.sequenceSize(); i++) {
            for (int i2=0; i2<tupleSeq2.sequenceSize(); i2++) {
                if (this.isGeneralComparison() && this.compareValues(tupleSeq1.getFromSequence(i), tupleSeq2.getFromSequence(i2))) { return new PalBoolean(true); }
                if (this.isNodeComparison() && this.compareNodes(tupleSeq1.getFromSequence(i), tupleSeq2.getFromSequence(i2))) { return new PalBoolean(true); }
            }
        }

        return new PalBoolean(false);
    }

    @Override
    public String toXmlString(String indent) {
        String comp = "";
        String op = "unknown";
        // The type attribute names the family. The operand attribute below uses one name for a
        // value code and its general twin, so only the type attribute tells them apart.
        if (this.isNodeComparison()) {
            comp = "node";
        } else if (this.isValueComparison()) {
            comp = "value";
        } else if (this.isGeneralComparison()) {
            comp = "general";
        } else {
            comp = "unknown";
        }

        // Codes outside 0 to 14 keep op as "unknown".
        switch (this.comparisonMethod) {
            case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON: {
                op = "gt";
                break;
            }
            case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON: {
                op = "ge";
                break;
            }
            case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON: {
                op = "lt";
                break;
            }
            case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON: {
                op = "le";
                break;
            }
            case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON: {
                op = "eq";
                break;
            }
            case XTCxqueryComparisonExpr.NE_VALUE_COMPARISON:
            case XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON: {
                op = "ne";
                break;
            }
            case XTCxqueryComparisonExpr.IS_NODE_COMPARISON: {
                op = "is";
                break;
            }
            case XTCxqueryComparisonExpr.LT_NODE_COMPARISON: {
                op = "lt-node";
                break;
            }
            case XTCxqueryComparisonExpr.GT_NODE_COMPARISON: {
                op = "gt-node";
                break;
            }
        }

        String ret = indent + "<comparison type=\"" + comp + "\" operand=\"" + op + "\">\n";
        ret += indent + "  <operands>\n";
        // Expects at least two QGM operands, and prints only the first two.
        ret += this.qgmOperands.get(0).toXmlString(indent + "    ") + "\n";
        ret += this.qgmOperands.get(1).toXmlString(indent + "    ") + "\n";
        ret += indent + "  </operands>\n";
        ret += indent + "</comparison>";

        return ret;
    }

    @Override
    protected String getAcronym() {
        // Returns the symbol from getOperatorName, e.g. "&gt;" for GT_GENERAL_COMPARISON.
        return this.operatorName;
    }

    public int getComparisonMethod() {
        return this.comparisonMethod;
    }
}
