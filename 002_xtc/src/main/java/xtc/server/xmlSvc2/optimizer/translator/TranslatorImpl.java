package xtc.server.xmlSvc2.optimizer.translator;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;

/**
 * This class is the default implementation of the {@link Translator} interface.
 * 
 */
final class TranslatorImpl implements Translator {

	/**
	 * Set once in the constructor; every translation is delegated to this walker.
	 */
	private TranslationWalker walker;

	/**
	 * Creates a translator that delegates to the given walker.
	 */
	public TranslatorImpl(TranslationWalker walker) {
		this.walker = walker;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PalOperator translate(Plan plan, XTCxqueryContext context) {
		return walker.traverse(plan, context);
	}

}
