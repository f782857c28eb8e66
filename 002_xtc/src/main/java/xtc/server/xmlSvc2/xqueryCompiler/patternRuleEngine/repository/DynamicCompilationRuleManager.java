/*
 * Builds the pattern transformers that the XQuery compiler uses for restructuring and
 * optimization, either from rules listed in a rule file or from a set fixed in code. The
 * constructor parses 'compilerRules.xml' with CompilerRulesContentHandler, which keeps only the
 * rules referenced by the file's active configuration, and stores the four resulting lists in the
 * inherited repositories. It then prints the rule names. The inherited useStandardConfiguration
 * flag picks the source. It is set when the file cannot be read or parsed, or when a getter fails
 * to load its transformer, and from then on the getters build the built-in sets instead.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.AndSplitToSeriesPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.BooleanSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DDoRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DescOrSelfRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ExpressionPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitDecompositionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetTupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.MultipleCorrExprPullOutPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.RangeQueryDetectionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SelectFusionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SplitSTJPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TextAccessRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.UnnestPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ValueJoinExtractionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Manages the simplification, restructuring, optimization and XQuery-to-SQL
 * transformation rule sets. In a first stage, rules are fetched from a rule
 * repository (parsing the xml file 'compilerRules.xml'). The rule
 * manager then is responsible for the on-demand creation of the
 * transformers, using the rule sets selected according to the active
 * configuration specified in the rule configuration file.
 */
public class DynamicCompilationRuleManager extends AbstractCompilationRuleManager implements CompilationRuleManager {
		

    

    /**
     * Constructor. Loads rules from the rule file and adds
     * them to the appropriate rule sets, according to the active
     * configuration.
     */
    public DynamicCompilationRuleManager() {
   	
    	/*
    	 * If the configuration is already set to use default rules,
    	 * dont go through the loading process.
    	 */
    	if (useStandardConfiguration == false) {
        	
			// Every exception in this block lands in the single catch below, whether it comes from
			// building the parser, opening the file or parsing it; rule classes are not looked up
			// here, since RuleLoader only stores their names until load is called.
			try {
				//prepare the parser
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				//we don't have to validate the rule file:
				xmlReader.setFeature("http://xml.org/sax/features/validation", false);
				// With external general entities off, entity references in the rule file are not
				// resolved from outside files.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);

				//use the custom rule parser as content handler for the sax parser
				CompilerRulesContentHandler contentHandler = new CompilerRulesContentHandler();
				// The path is relative, so the file is looked up in the process's working
				// directory; because a character stream is supplied, the bytes are decoded as
				// ISO-8859-1 whatever encoding the XML declaration names.
				InputSource is = new InputSource(new InputStreamReader(
						new FileInputStream("compilerRules.xml"), "ISO-8859-1"));

				// The handler keeps a rule only if its ref was already recorded when the rule
				// element ends, so the file must place the active configuration's enable sections
				// before the rule definitions. A rule referenced twice keeps the last priority,
				// and a ref without a numeric priority gives -1.
				parser.parse(is, contentHandler);

				//fill all the rule sets
				simplificationRepository = contentHandler.getSimplificationRepository();
				// These are the handler's own lists, returned as they are; each is empty when the
				// active configuration references no rule of that kind.
				restructuringRepository = contentHandler.getRestructuringRepository();
				optimizationRepository = contentHandler.getOptimizationRepository();
				transformationRepository = contentHandler.getTransformationRepository();
				
				//print rules
				XTCdiagMgr.println("| - Simplification Rules: ");
				// Names appear in the order the rule elements occur in the file, which is the
				// order the handler appended them.
				for (RuleLoader ruleLoader : simplificationRepository) {
					XTCdiagMgr.println("|      " + ruleLoader.getName());
				}
				XTCdiagMgr.println("| - Restructuring Rules: ");
				for (RuleLoader ruleLoader : restructuringRepository) {
					XTCdiagMgr.println("|      " + ruleLoader.getName());
				}
				XTCdiagMgr.println("| - Optimization Rules: ");
				for (RuleLoader ruleLoader : optimizationRepository) {
					XTCdiagMgr.println("|      " + ruleLoader.getName());
				}
				XTCdiagMgr.println("| - Transformation Rules: ");
				for (RuleLoader ruleLoader : transformationRepository) {
					XTCdiagMgr.println("|      " + ruleLoader.getName());
				}

			} catch (Exception exception) {
				//do not load rules dynamically, use standard set instead
				XTCdiagMgr.println("Could not load the XQuery compiler rules file 'compilerRules.xml'." +
						"\nSwitching to default rule setup.");
				// After this, both getters take the built-in branch instead of calling
				// loadTransformer with repositories that were never filled.
				useStandardConfiguration = true;	
			}
    	}
    }
    

    /**
     * {@inheritDoc}
     */
    public Transformer getRestructuringTransformer(boolean normalize, 
    		QgmTranslationContext context) throws XTCexception	{

    	QgmCollectingRestructuringTransformer restructuringTransformer;

    	boolean quickAfterRuleRestart = true;
		// The built-in set is sixteen patterns fixed in code, independent of the rule file; the
		// context-taking ones receive the caller's context.
		if (useStandardConfiguration == true) {
			//create the standard restructuring transformer
			restructuringTransformer = new QgmCollectingRestructuringTransformer(quickAfterRuleRestart);
			restructuringTransformer.registerPattern(new TupVarVarRefPattern());
			restructuringTransformer.registerPattern(new DescOrSelfRemovalPattern());
			restructuringTransformer.registerPattern(new DDoRemovalPattern());
			restructuringTransformer.registerPattern(new TextAccessRemovalPattern());
			restructuringTransformer.registerPattern(new LetTupVarVarRefPattern());
			restructuringTransformer.registerPattern(new ExpressionPushDownPattern(context));
			restructuringTransformer.registerPattern(new SelectFusionPattern());
			restructuringTransformer.registerPattern(new UnnestPattern(context));
			restructuringTransformer.registerPattern(new LetSplitPattern(context));
			restructuringTransformer.registerPattern(new BooleanSplitPattern(context));
			restructuringTransformer.registerPattern(new MultipleCorrExprPullOutPattern(context));
			restructuringTransformer.registerPattern(new SplitSTJPushDownPattern(context));
			restructuringTransformer.registerPattern(new RangeQueryDetectionPattern());
			restructuringTransformer.registerPattern(new ValueJoinExtractionPattern(context));
			restructuringTransformer.registerPattern(new AndSplitToSeriesPattern(context));
			restructuringTransformer.registerPattern(new LetSplitDecompositionPattern(context));

		} else {
			try {
				// The cast assumes loadTransformer hands back a
				// QgmCollectingRestructuringTransformer built from the restructuring rules
				// selected by the rule file.
				restructuringTransformer = (QgmCollectingRestructuringTransformer) loadTransformer(new QgmCollectingRestructuringTransformer(quickAfterRuleRestart), 
						this.restructuringRepository, context);
			} catch (XTCexception exception) {
				XTCdiagMgr.println("Warning: could not load transformer: " + exception.toString());
				XTCdiagMgr.println("... using standard configuration");
				useStandardConfiguration = true;
				// The recursion goes at most one level: the flag is now true, so the second call
				// takes the built-in branch and cannot reach this catch again.
				return getRestructuringTransformer(normalize, context);
			}
		}
		return restructuringTransformer;
    }


    /**
     * {@inheritDoc}
     */
    public Transformer getOptimizationTransformer(boolean normalize, 
    		QgmTranslationContext context) throws XTCexception {
    	
    	QgmCollectingRestructuringTransformer optimizationTransformer;

    	boolean quickAfterRuleRestart = true;
		if (useStandardConfiguration == true) {
			// The built-in optimization transformer gets no patterns registered here.
			optimizationTransformer = new QgmCollectingRestructuringTransformer(quickAfterRuleRestart);
		} else {
			try {
				optimizationTransformer = (QgmCollectingRestructuringTransformer) loadTransformer(new QgmCollectingRestructuringTransformer(quickAfterRuleRestart), 
						this.optimizationRepository, context);
			} catch (XTCexception exception) {
				XTCdiagMgr.println("Warning: could not load transformer: " + exception.toString());
				XTCdiagMgr.println("... using standard configuration");
				useStandardConfiguration = true;
				// Same one-level fallback as in getRestructuringTransformer; the flag change also
				// makes later restructuring calls use the built-in set.
				return getOptimizationTransformer(normalize, context);
			}
		}
		return optimizationTransformer;
    }
}
