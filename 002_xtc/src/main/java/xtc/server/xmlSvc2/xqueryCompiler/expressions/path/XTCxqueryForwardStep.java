/*
 * Represents a forward axis step, pairing an axis code from XTCxqueryAxisStep with a node-test
 * expression. Normalization touches only the node test. getStaticType derives and caches an item
 * or sequence type from the node test's class and the axis. translateToQgm builds a QgmAccessOp
 * correlated with the current fs:dot tuple variable; it returns the operator directly at top level
 * or registers it as a new tuple variable under a given root operator. getChildren and
 * replaceChild throw once translation has begun.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryCommentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryDocumentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryPITest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryForwardStep extends XTCxqueryAbstractExpression implements XTCxqueryExpression {
	
	public XTCxqueryExpression getNodeTest() {
		return nodeTest;
	}

	public int getForwardAxis() {
		return forwardAxis;
	}

	/**
	 * Axis code from XTCxqueryAxisStep; toString prints a prefix only for codes 0 to 6.
	 */
	private int forwardAxis;
	/**
	 * Typed as a general expression but cast to NodeTest during QGM translation, so by then the
	 * stored object must also implement NodeTest.
	 */
	private XTCxqueryExpression nodeTest;
	
	/*
	 * constructor methods
	 */
	public XTCxqueryForwardStep(int forwardAxis, XTCxqueryExpression nodeTest) {
		// nodeTest must be non-null. The axis code is stored without a range check.
		nodeTest.setParent(this);
		
		this.forwardAxis = forwardAxis;
		this.nodeTest = nodeTest;
	}

	/*
	 * XTCxqueryExpression Interface 
	 */
	
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
		// normalize may return a replacement node, so the parent link is reset. The step itself is
		// never replaced.
		nodeTest = nodeTest.normalize(context);
		nodeTest.setParent(this);
		return this;
	}
	
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
		// staticType is an inherited cache that reuses the first computed type, so a later
		// replaceChild of the node test does not change it.
		if(staticType != null) {
			return staticType;
		}
		
		// fetch static type
		nodeTest.getStaticType(context);
		
		// for returning the type
		XTCxqueryItemType itemType;
		// Stays -1 when the node test class is unsupported or unknown. The diagnostic is recorded
		// and, if addException returns, an item type with -1 is still built.
		int typeKind = -1;
		
		// determine type kind
		if(nodeTest instanceof XTCxqueryAnyKindTest) {
			typeKind = 7;
		} else if(nodeTest instanceof XTCxqueryAttributeTest) {
			typeKind = 2;
		} else if(nodeTest instanceof XTCxqueryCommentTest) {
			XTCdiagMgr.addException(25, 899,
					"The comment test is not implemented yet.");
		} else if(nodeTest instanceof XTCxqueryDocumentTest) {
			typeKind = 1;
		} else if((nodeTest instanceof XTCxqueryElementTest) ||
				(nodeTest instanceof XTCxqueryNameTest)) {
			typeKind = 3;
		} else if(nodeTest instanceof XTCxqueryPITest) {
			XTCdiagMgr.addException(25, 899,
					"The processing instruction test is not implemented yet.");
		} else if(nodeTest instanceof XTCxquerySchemaAttributeTest) {
			XTCdiagMgr.addException(25, 899,
					"The schema attribute test is not implemented yet.");
		} else if(nodeTest instanceof XTCxquerySchemaElementTest) {
			XTCdiagMgr.addException(25, 899,
					"The schema element test is not implemented yet.");
		} else if(nodeTest instanceof XTCxqueryTextTest) {
			typeKind = 6;
		} else {
			XTCdiagMgr.addException(25, 899,
					"Could not find type for nodeTest " + nodeTest.getClass().getSimpleName());
		}
		
		// set static type
		itemType = new XTCxqueryItemType(typeKind);
		// self axis or document kind test means no sequence type is returned
		if(forwardAxis == XTCxqueryAxisStep.SELF_STEP || nodeTest instanceof XTCxqueryDocumentTest) {
			staticType = itemType;
		} else {
			staticType = new XTCxquerySequenceType(itemType, 3);
		}
		return staticType;
	}

	public String toString() {
		String expr = "";
		
		// Codes without a case, such as PARENT_STEP, add no prefix, so only the node test is
		// printed.
		switch(forwardAxis) {
			case XTCxqueryAxisStep.CHILD_STEP:
				expr += "child::";
				break;
			case XTCxqueryAxisStep.ATTRIBUTE_STEP:
				expr += "attribute::";
				break;
			case XTCxqueryAxisStep.SELF_STEP:
				expr += "self::";
				break;
			case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
				expr += "descendant-or-self::";
				break;
			case XTCxqueryAxisStep.DESCENDANT_STEP:
				expr += "descendant::";
				break;
			case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
				expr += "following-sibling::";
				break;
			case XTCxqueryAxisStep.FOLLOWING_STEP:
				expr += "following::";
				break;
		}
		return expr + nodeTest.toString();
	}
	
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		// Only the node test is a child; the axis code is not part of the matchable tree.
		if(translatedToQgm) {
			throw new XTCexception(this.getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children;
		children = new ArrayList<Matchable>();
		if(nodeTest != null) {
			children.add(nodeTest);
		}
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
		if(translatedToQgm) {
			throw new XTCexception(this.getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
		}
		// Only a child equal to the current node test is replaced. Any other oldChild is ignored,
		// and newChild's parent is then left untouched.
		if(oldChild != null) {
			// replace node test
			if(oldChild.equals(nodeTest)) {
				// adjust parent link in child
				newChild.setParent(this);
				
				// set node test
				nodeTest = (XTCxqueryExpression) newChild;
			}
		}
	}
	
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator rootOp) throws XTCexception {
		translatedToQgm = true;
		
		// Fetches the tuple variable currently registered for fs:dot. It becomes the correlated
		// input of an access operator built from the axis code and node test.
		QgmTupleVariable dotId = context.getVarRef("fs:dot");
		QgmAccessOp sourceOp = new QgmAccessOp(context, forwardAxis, (NodeTest)nodeTest);
		sourceOp.setCorrelatedInput(dotId);
		
		// check for root nesting of forward step/predicateList expression
		if(rootOp == null) {
			return sourceOp;
		}
		// we are in a nested environment
		else {
			// create a new tuple variable for the translation to qgm
			QgmTupleVariable.Quantifier quant = context.calculateQuantifier();
			QgmTupleVariable tupVar = new QgmTupleVariable(
					context.getTupVarId(), "fs:dot", 
					rootOp, sourceOp, quant);
			// register the new tuple variable under the quantifier
			rootOp.addTupleVar(tupVar);
				
			return new QgmTupleVariableRef(tupVar);
		}
	}
}
