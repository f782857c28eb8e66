/*
 * Represents a tuple of tuple-variable references as a binary expression node labelled "tup",
 * marked as already translated to QGM. The XML form nests each operand's XML inside a tupleBuilder
 * element. The Graphviz form draws every operand and places their roots on one rank. It then adds
 * a "tup" node with edges to those roots, numbered by operand order.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class QgmTupleBuilderExpr extends XTCxqueryBinaryExpr
implements Matchable {

	public QgmTupleBuilderExpr(ArrayList<QgmTupleVariableRef>tupleVarRefs) {
		super();
		translatedToQgm = true;
		operatorName = "tup";
		qgmOperands = new ArrayList<QgmOperator>(tupleVarRefs.size());
		qgmOperands.addAll(tupleVarRefs);
	}

	//some dummy methods
	public Matchable clone(CloningContext cloningContext, boolean deepClone)
	throws XTCexception {
		return null;
	}

	/**
	 * Returns the field itself, so callers that modify the list change this expression's operands.
	 */
	public ArrayList<QgmOperator> getOperators() {
		return qgmOperands;
	}
	
	@Override
	public String toXmlString(String offset) { 
    	String xml = offset + "<tupleBuilder>\n";
    	for(QgmOperator op: qgmOperands) {
    		xml += op.toXmlString(offset + "  ") + "\n";
    	}
    	xml += offset + "</tupleBuilder>";
    	return xml;
	}

	public StringBuilder getSignature()
			throws XTCexception {
		return null;
	}
	
	public String getAcronym() {
		System.out.println("QgmTupleBuilderExpr [getAcronym] Warning: this method should not be called");
		return "";
	}
	
	public String toDotString(String offset, DotTranslationContext ctx) {
		if(!translatedToQgm) {
			return ""; 
		}
		String dotCode = "";
		ArrayList<String> inputRootIds = new ArrayList<String>(operands.size());
		for(QgmOperator op: qgmOperands) {
			dotCode += op.toDotString(offset, ctx) + "\n";
			inputRootIds.add(ctx.getCurrentRootId());
		}
		dotCode += offset + "{\n" + offset + "  rank=same;\n";
		for(String rootId: inputRootIds) {
			dotCode += offset + "  " + rootId + ";\n";
		}
		dotCode += offset + "}\n";
		
		String tupBuilderId = ctx.getNewNodeId();
		dotCode += offset + tupBuilderId + " [label=\"" + operatorName + "\"];\n";
		
		int pos = 0;
		for(String rootId: inputRootIds) {
			ctx.addEdge(tupBuilderId + " -> " + rootId+" [label=\""+pos+"\"]");
			pos++;
		}
		// Makes the tup node the current root, so whatever renders this expression next links to
		// it rather than to the last operand.
		ctx.setCurrentRootId(tupBuilderId);
		return dotCode;
	}	
}
