/*
 * Base class for expressions that must be normalized before any later compiler step can work on
 * them. Type analysis, QGM translation and cloning report a diagnostic and return null, with a
 * message telling the caller to normalize first. Child and parent access throws instead of
 * reporting. setParent silently ignores its argument, so these nodes can still be attached under a
 * parent without failing.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public abstract class XTCxqueryAbstractNonCoreExpression extends XTCxqueryAbstractExpression implements XTCxqueryExpression{
	@Override
	public boolean isSeqToItemConvertible(){
		return false;
	}

	@Override
	public QgmOperator seqToItemConversion(){
		return this;
	}
	
	/**
	 * reports an error - normalization has to be applied first
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
		XTCdiagMgr.addException(25, 4, "Static error: Type analysis for " + this.getClass().getSimpleName() +
				" not possible. Apply normalization first.");		
		return null;
	}
	
	/**
	 * Unlike the base class, which returns an empty list, this throws, so pattern matching or tree
	 * walks that reach an unnormalized node fail loudly instead of treating it as a leaf.
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		throw new XTCexception("XTCxqueryAbstractNonCoreExpression [getChildren] is not implemented for type " + getClass().getSimpleName());
	}	
	
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
		throw new XTCexception("XTCxqueryAbstractNonCoreExpression [replaceChild] is not implemented for type " + getClass().getSimpleName());		
	}	
	
	/**
	 * throw an exception - normalization has to be applied first
	 */
	@Override
	public Matchable getParent() throws XTCexception {
		throw new XTCexception("XTCxqueryAbstractNonCoreExpression [getParent] is not implemented for type " + getClass().getSimpleName());
	}
	
	/**
	 * does nothing - normalization has to be applied first
	 */
	@Override
	public void setParent(Matchable parent){
		//do nothing
	}	
	
	/**
	 * reports an error - normalization has to be applied first
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator operator) throws XTCexception {
		// Only a diagnostic is recorded here; callers receive null and must check for it
		// themselves.
		XTCdiagMgr.addException(25, 46, "Translation error: Translation to QGM not possible for " + 
				this.getClass().getSimpleName()	+ " . Apply normalization first.");
		return null;
	}
	
	@Override
	public Matchable clone(CloningContext cloneContext, boolean b) throws XTCexception {
		XTCdiagMgr.addException(25, 46, "Translation error: shallow clone not possible for " + 
				getClass().getSimpleName() + " . Apply normalization first.");
		return null;
	}	
	
	@Override
	public String toDotString(String prefix, DotTranslationContext dtContext){
		return null;
	}		
	
	@Override
	public abstract String toString();
}
