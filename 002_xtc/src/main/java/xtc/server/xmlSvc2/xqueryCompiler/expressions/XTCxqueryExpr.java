package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This is a sequence of expressions separated by comma 
 * <pre>
 * [36] Expr ::= ExprSingle ("," ExprSingle)*
 * </pre>
 * On evaluation, the result of every member operator is appended to a 
 * PalTupleSequence, which is the output of this expression.
 *
 */
public class XTCxqueryExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression{
	
	/**
	 * list of expressions
	 */
	private ArrayList<XTCxqueryExpression> exprSingleList;

    /**
     * The operands of this operator.
     */
    private ArrayList<QgmOperator> qgmOperators;	

    
	/**
	 * Default constructor
	 */
	public XTCxqueryExpr(){
		// Starts in the untranslated phase with an empty member list; qgmOperators stays null
		// until translateToQgm fills it.
		this.exprSingleList = new ArrayList<XTCxqueryExpression>();
	}
    
    
    /**
     * Constructor used to instantiate an XTCxqueryExpr with already translated 
     * QgmOperator arguments.
     * 
     */
    public XTCxqueryExpr (ArrayList<QgmOperator> qgmOperatorsIn) {
        // An instance built this way is already in the translated phase and has no member list, so
        // toString, getChildren and replaceChild all go to qgmOperators.
        this.translatedToQgm = true;
        this.qgmOperators = qgmOperatorsIn;
        // Each operator is re-parented so that walking upward from an operator reaches this node.
        for (QgmOperator operator : qgmOperators) {
            operator.setParent(this);
        }
    }

	/**
     * Implement Matchable.clone().
     * 
     * @see Matchable#clone
     */
    public Matchable clone (CloningContext context, boolean immutable) 
    throws XTCexception {
        
        // Each operator is cloned deeply with the same context and immutability flag. The result
        // is built through the translated constructor, which marks it translated and re-parents
        // the clones, while the original operators stay attached to this node.
        ArrayList <QgmOperator> qgmOperatorsClone = new ArrayList <QgmOperator> (qgmOperators.size());
        
        for (QgmOperator operator: qgmOperators) {
            qgmOperatorsClone.add ((QgmOperator) operator.clone (context, immutable));
        }
        
        return new XTCxqueryExpr (qgmOperatorsClone);
    }

	
	/**
	 * Add a member expression within the sequence.
	 * @param expression
	 */
	public void addExprSingle(XTCxqueryExpression expression){
        // A null expression is still appended to the list; only the parent link is skipped for it.
        if (expression != null) {
            expression.setParent(this);
        }
	    
		this.exprSingleList.add(expression);
	}

	/**
	 * Returns no. of expressions in the list  
	 */
	public int getNoOfContainedExpressions(){
		// Counts the parsed members only, not the translated operators.
		return this.exprSingleList.size();
	}
	
	/**
	 * Returns first expression of the list or throws a XTCexception if none exists 
	 */
	public XTCxqueryExpression getFirstExpr() throws XTCexception {
		// An empty sequence "()" has no members, so it takes this branch.
		if(this.exprSingleList.size() == 0 ) {
			throw new XTCexception("XTCxqueryExpr [getFirstExpr] no such expression found in sequence." );
		}
		return this.exprSingleList.get(0);
	}

    public Iterator<XTCxqueryExpression> iterator() {
        return exprSingleList.iterator();
    }
	
	/**
	 * Implements the normalization step of the semantic analyzer. 
	 * @return XTCxqueryExpression 
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext qCntxt) 
	throws XTCexception {
		// A new list is built because a member's normalize may return a different node, for
		// example a function call that becomes a variable reference. Each result is re-parented
		// for the same reason. The sequence node itself is returned unchanged.
		ArrayList<XTCxqueryExpression> exprSingleListNormalized = 
					new ArrayList<XTCxqueryExpression>(this.exprSingleList.size());
				
		for(XTCxqueryExpression expr : this.exprSingleList) {
			XTCxqueryExpression normExpr = expr.normalize(qCntxt);
			normExpr.setParent(this);
			exprSingleListNormalized.add(normExpr);
		}
		
		this.exprSingleList = exprSingleListNormalized;
		return this;
	}
	
    public XTCxqueryType getStaticType(XTCxqueryContext context) 
	throws XTCexception {
        // The type is cached in staticType after the first call and returned unchanged on later
        // calls.
        if (staticType != null) {
            return staticType;
        }
        
        // Adds one entry per member, in member order; a two-member sequence yields a sequence type
        // holding the two member types in that order.
        XTCxquerySequenceType sequenceType = new XTCxquerySequenceType();
        for (XTCxqueryExpression expression : exprSingleList) {
            sequenceType.addType(expression.getStaticType(context));
        }
        
        staticType = sequenceType;
        
        return staticType;
    }

	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) 
	throws XTCexception {
		// Every operator must also be a PalExpression, or the cast fails. Each operator sees the
		// same input tuple, so "(1, 2)" yields a sequence of the two results. An empty operator
		// list yields an empty sequence.
		PalTupleSequence palSeq = new PalTupleSequence();

        for (QgmOperator operator : qgmOperators) {
            PalExpression expr = (PalExpression) operator;
            
            PalItem resultItem = expr.evaluate(context, tuple);
            palSeq.appendToSequence(resultItem);
        }		
		
		return palSeq;
	}

    /**
     * Implement toString.
     * @return String
     */
	public String toString(){
		// Joins the members with ", " and no trailing separator: the loop stops one short of the
		// end and the last member is added on its own. Members a, b and c give "a, b, c"; an empty
		// list gives "".
		String ret = "";
        if (this.translatedToQgm == false) {
    		for (int i = 0; i < exprSingleList.size() - 1; i++) {
    			ret += exprSingleList.get(i).toString() + ", "; 
    		} 
    		if (this.exprSingleList.size() > 0) {
        		ret += this.exprSingleList.get(this.exprSingleList.size() - 1).toString();
    		}		
    		return ret;
        }

        // Same joining scheme, applied to the translated operators.
        for (int i = 0; i < this.qgmOperators.size() - 1; i++) {
            ret += this.qgmOperators.get(i).toString() + ", "; 
        } 
        if (this.qgmOperators.size() > 0) {
            ret += this.qgmOperators.get (this.qgmOperators.size() - 1).toString();
        }       
        
        return ret;
	}
	
    public ArrayList <Matchable> getChildren () throws XTCexception {
        // A fresh list is returned, but it holds the same child objects, so changes to those
        // children affect this node.
        ArrayList <Matchable> children = new ArrayList<Matchable>();
        
        if (this.translatedToQgm == true) {
            if (qgmOperators != null) {
                children.addAll (this.qgmOperators);
            }
            return children; 
        }

        if (exprSingleList != null) {
            children.addAll (this.exprSingleList);
        }
        return children;
    }
    
    public void replaceChild (Matchable child, Matchable newChild) 
    throws XTCexception {
        
        // A null child or a child not in the list is ignored without error. Only the first equal
        // entry found by indexOf is replaced. The new child gets this node as its parent before it
        // is stored and must be a QgmOperator, or the cast fails.
        if (this.translatedToQgm) {
            if (child == null || qgmOperators.contains (child) == false) {
                return;
            }
            
            newChild.setParent (this);
            
            int index = qgmOperators.indexOf (child);
            qgmOperators.set (index, (QgmOperator) newChild);
            
        } else {
            if (child == null || exprSingleList.contains (child) == false) {
                return;
            }
            
            newChild.setParent (this);
            
            // Removing the entry and adding the new one at the same index keeps the member's
            // position in the sequence.
            int index = this.exprSingleList.indexOf (child);
            this.exprSingleList.remove (index);
            this.exprSingleList.add (index, (XTCxqueryExpression) newChild);
        }
    }    
    
    /**
     * Translates the sequence construction into QGM.
     * <pre>
     * <SEQ_CONSTR>: [e1, e2] -> {e1, e2} 
     * </pre>
     * 
     * @return this expression, or a new select operator projecting it if no 
     *         input operator was given.
     */
    public QgmOperator translateToQgm (QgmTranslationContext context, 
                                       QgmOperator inputTupleSequenceProducer)
    throws XTCexception {
        // With no input producer, a select operator is created as the tuple source. The members
        // are translated against it, and this node is then registered as its output expression, so
        // the caller receives a complete select operator instead of this node.
        boolean noProjectionSpecificationFound = false;
        
        if (inputTupleSequenceProducer == null) {
            noProjectionSpecificationFound = true;
            inputTupleSequenceProducer = new QgmSelectOp (context);
        }
        
        // Save the current quantifier and set it to let
        QgmTupleVariable.Quantifier oldQuantifier = context.getQuantifier();
        // Members are translated with the LET quantifier, and the caller's quantifier is restored
        // right after the loop, so the change does not carry over into later translation.
        context.setQuantifier (QgmTupleVariable.Quantifier.LET);

        // A fresh list is created on each call, so translating again replaces any earlier
        // operators.
        qgmOperators = new ArrayList <QgmOperator> (this.exprSingleList.size ());
        
        for (XTCxqueryExpression expression : exprSingleList) {
            QgmOperator qgmOperator = expression.translateToQgm (
                                                        context, 
                                                        inputTupleSequenceProducer);
            qgmOperator.setParent (this);
            
            qgmOperators.add(qgmOperator);
        }
        translatedToQgm = true;
        
        context.setQuantifier (oldQuantifier);
        
        if (noProjectionSpecificationFound) {
            inputTupleSequenceProducer.createAndGetProjectionSpecification ()
                .addOutputExpression (this);
        
            return inputTupleSequenceProducer;
        }
        
        return this;
    }
	
    
    public String toXmlString (String indent) {
        // Each operator's XML is nested inside <sequenceConstruction>, indented two more spaces.
        String ret = indent + "<sequenceConstruction>\n";
        
        for (QgmOperator operator : qgmOperators) {
            ret += operator.toXmlString (indent + "  ") + "\n";
        }
        
        ret += indent + "</sequenceConstruction>";

        return ret;
    }
    

    public StringBuilder getSignature () throws XTCexception {
        // The signature is built once and cached. "k" marks a sequence construction and is
        // followed by the operators' signatures concatenated; two operators with signatures X and
        // Y give "kXY".
        if (signature != null) {
            return signature;
        }
        
        signature = new StringBuilder();
        
        signature.append ("k");
        
        for (QgmOperator operator : qgmOperators) {
            signature.append (operator.getSignature());
        }
        
        return signature;
    }
    

    /**
     * Implement toDotString().
     * 
     * @see QgmOperator#toDotString(String, DotTranslationContext)
     */
    public String toDotString (String indent, DotTranslationContext context) {
        // An untranslated node produces no graph output.
        if (this.translatedToQgm == false) {
            return "";
        }
        
        String ret = "";
        
        ArrayList <String> operatorRoots = new ArrayList <String> (qgmOperators.size ());
        
        // The context's current root id is read right after each operator is rendered, before the
        // next operator replaces it, which is the same way this method publishes its own root at
        // the end.
        for (QgmOperator operator: qgmOperators) {
            ret += operator.toDotString (indent, context) + "\n";
            operatorRoots.add (context.getCurrentRootId ());
        }
        
        // A new SEQ node becomes the current root for the caller. Its edges are labeled 1 to n in
        // member order, so three operators give edges labeled 1, 2 and 3.
        String seqConstrId = context.getNewNodeId ();
        ret += indent + seqConstrId + " [label=\"SEQ\"];\n";
        context.setCurrentRootId (seqConstrId);
        
        int i = 0;
        for (String operatorRoot: operatorRoots) {
            ++i;
            context.addEdge (seqConstrId + " -> " + operatorRoot + "[label=" + 
                             i + "]");
        }
        
        return ret;
    }
    
}
