/*
 * Builds the one Translator the optimizer uses. It creates a TranslationWalker, registers one new
 * instance of each translation pattern with it, and wraps the walker in a TranslatorImpl. The
 * walker notifies every registered pattern of every plan node, leaf or inner, in registration
 * order. So the order of the register calls below decides which pattern sees a node first. Each
 * pattern must decide for itself whether a node concerns it.
 */
package xtc.server.xmlSvc2.optimizer.translator;

import xtc.server.xmlSvc2.optimizer.translator.pattern.access.AttributeSequenceAccessPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.DocCollAccessPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.DocumentRootAccessPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.IndexAccessToCasIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.IndexAccessToPathIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.NodeAccessDocScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.NodeAccessEidxScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessCasIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessContentIdxScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessDocScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessEidxScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.SequenceAccessPathIndexScanPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.NavTreePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.SetPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.StackTreePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.ValueHashJoinPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.binary.ValueMergeJoinPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.DependentSelectPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.FusedTwigToTwigOptimalPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.MergePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary.SimpleTwigToTwigOptimalPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.DistinctDocOrderPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.GroupByPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.ProjectPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.ReferencePattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SelectPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SortPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SplitPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.SplitRefPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.unary.UnnestPattern;

/** 
 * <p>This class instantiates a TranslatorImpl using the TranslationWalker. It is used
 * to register all implemented TranslationPatterns. 
 * </p>
 */
public class TranslatorFactory {
	
	/**
	 * Every call builds a new walker with new pattern instances, so two translators obtained here
	 * never share pattern objects.
	 */
	public static Translator getTranslator() {
		// The walker keeps only its pattern list and a level counter between calls, and the
		// counter returns to zero after each traversal, so one walker can serve repeated
		// translations.
		TranslationWalker walker = new TranslationWalker();
		// Register Leaf Patterns
		walker.register(new DocumentRootAccessPattern());
		// Leaf patterns come first, so at any node they are notified before every pattern
		// registered after them.
		walker.register(new DocCollAccessPattern());
		walker.register(new NodeAccessDocScanPattern());
		walker.register(new NodeAccessEidxScanPattern());
		walker.register(new AttributeSequenceAccessPattern());
		walker.register(new SequenceAccessDocScanPattern());
		walker.register(new SequenceAccessEidxScanPattern());
		walker.register(new SequenceAccessPathIndexScanPattern()); 
		walker.register(new SequenceAccessContentIdxScanPattern());
		walker.register(new SequenceAccessCasIndexScanPattern());
		walker.register(new IndexAccessToPathIndexScanPattern());
		walker.register(new IndexAccessToCasIndexScanPattern());
		
		// Register Binary Patterns
		walker.register(new StackTreePattern());
		// Registered after all leaf patterns and before the unary ones, so at an inner node these
		// are asked first.
		walker.register(new NavTreePattern());
		walker.register(new ValueHashJoinPattern());
		walker.register(new ValueMergeJoinPattern());
		// These two patterns come from the n_ary package, yet they are notified here, ahead of the
		// unnest, group-by and unary patterns.
		walker.register(new FusedTwigToTwigOptimalPattern());
		walker.register(new SimpleTwigToTwigOptimalPattern());
		
		// Unnest-Map-Pattern
		walker.register(new UnnestPattern());
		
		// GroupBy-Pattern
		walker.register(new GroupByPattern());
		
		// Register Unary Patterns
		walker.register(new SplitPattern());
		// The split and split-reference entries the context receives through addSplitSubtree and
		// addSplitRef are paired by id only in injectSplitSubtrees, after the whole plan is
		// walked. This order therefore fixes only the notification sequence at each node.
		walker.register(new SplitRefPattern());
		walker.register(new SelectPattern());
		walker.register(new SortPattern());
		walker.register(new ProjectPattern());
		walker.register(new DistinctDocOrderPattern());
		walker.register(new DependentSelectPattern());
		walker.register(new ReferencePattern());
		
		// n_ary patterns
		walker.register(new MergePattern());

		// Finally register SetPattern besides all n-ary Pattern
		walker.register(new SetPattern()); 
		
		// Each traversal creates its own TranslationContext, so per-query stacks and maps never
		// leak between translations made with this translator.
		return new TranslatorImpl(walker);
	}
}
