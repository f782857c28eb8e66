package xtc.server.xmlSvc2.optimizer.translator;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;

/** 
 * <p>Interface for Translator implementations
 * </p>
 */
public interface Translator {
	
	/**
	 * Translates a query execution plan into a PAL plan containing
	 * the referenced physical operators 
	 * 
	 * @param qep
	 * @param xqueryContext
	 */
	public PalOperator translate(Plan qep, XTCxqueryContext xqueryContext);

}
