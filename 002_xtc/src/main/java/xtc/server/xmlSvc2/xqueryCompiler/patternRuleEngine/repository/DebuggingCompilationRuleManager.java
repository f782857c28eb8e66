package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import xtc.server.XTCexception;
import xtc.server.util.Config;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DescOrSelfRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.PrintTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Manages the simplification, restructuring and XQuery-to-SQL transformation rules
 * to be used for XQuery compilation. In a first stage, rules are fetched from a 
 * rule repository (produced by parsing an xml file). The rule manager then
 * is responsible for the on-demand creation of the transformers
 * according to the enabled rule sets (simplification, restructuring, optimization, 
 * transformation) which are fetched from the same rule repository file. 
 * The loaded rules are printed to the console.
 */
public class DebuggingCompilationRuleManager extends AbstractCompilationRuleManager implements CompilationRuleManager{
	
    //designate the path to the xml file defining the rule set
    private static final String pathToRuleFile = Config.getString("xtc.server.xmlSvc.XTCxqueryProcessor.compilerRules");
    
    
    /**
     * Constructor. Loads rules from the rule file and adds
     * them to the appropriate rule sets, according to the active
     * configuration.
     */
    public DebuggingCompilationRuleManager() {
   	
    	/*
    	 * If the configuration is already set to use default rules,
    	 * dont go through the loading process.
    	 */
    	if (useStandardConfiguration == false) {
        	// This manager reports to standard output, unlike the other managers which use
        	// XTCdiagMgr.
        	System.out.println("CompilationRuleManager: reading rules");

			try {
				//prepare the parser
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				//we don't have to validate the rule file:
				xmlReader.setFeature("http://xml.org/sax/features/validation", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);

				//use the custom rule parser as content handler for the sax parser
				CompilerRulesContentHandler contentHandler = new CompilerRulesContentHandler();
				// The rule file is read as ISO-8859-1 regardless of any encoding declared in the
				// XML.
				InputSource is = new InputSource(new InputStreamReader(new FileInputStream(pathToRuleFile), "ISO-8859-1"));

				//fetch all the rules referenced in the rule configuration
				parser.parse(is, contentHandler);

				//fill all the rule sets
				simplificationRepository = contentHandler.getSimplificationRepository();
				restructuringRepository = contentHandler.getRestructuringRepository();
				optimizationRepository = contentHandler.getOptimizationRepository();
				transformationRepository = contentHandler.getTransformationRepository();
				
				//print rules
				System.out.println("| - Simplification Rules: ");
				for (RuleLoader ruleLoader : simplificationRepository) {
					System.out.println("|      " + ruleLoader.getName());
				}
				System.out.println("| - Restructuring Rules: ");
				for (RuleLoader ruleLoader : restructuringRepository) {
					System.out.println("|      " + ruleLoader.getName());
				}
				System.out.println("| - Optimization Rules: ");
				for (RuleLoader ruleLoader : optimizationRepository) {
					System.out.println("|      " + ruleLoader.getName());
				}
				System.out.println("| - Transformation Rules: ");
				for (RuleLoader ruleLoader : transformationRepository) {
					System.out.println("|      " + ruleLoader.getName());
				}

			} catch (Exception exception) {
				//do not load rules dynamically, use standard set instead
				System.out.println("Could not load the XQuery compiler rules file '" + pathToRuleFile + "'." +
						"\nSwitching to default rule setup.");
				// Any failure here (missing file, parse error, missing config name) switches to
				// the fixed built-in rules; lists already assigned remain but are not used.
				useStandardConfiguration = true;	
			}
    	}
    }
    

    /**
     * {@inheritDoc}
     */
    public Transformer getRestructuringTransformer(boolean normalize, 
    		QgmTranslationContext context) throws XTCexception	{

    	PrintTransformer restructuringTransformer;
    	
    	//create transformer and add desired rules
    	boolean quickAfterRuleRestart = true;
		if (useStandardConfiguration == true) {
			//create the standard restructuring transformer
			restructuringTransformer = new PrintTransformer(normalize, quickAfterRuleRestart);
			restructuringTransformer.registerPattern(new TupVarVarRefPattern());
			restructuringTransformer.registerPattern(new DescOrSelfRemovalPattern());
		} else {
			try {
				// The cast holds because loadTransformer is handed a PrintTransformer to fill.
				restructuringTransformer = (PrintTransformer) loadTransformer(new PrintTransformer(normalize, quickAfterRuleRestart), 
						this.restructuringRepository, context);
			} catch (XTCexception exception) {
				XTCdiagMgr.println("Warning: could not load transformer: " + exception.toString());
				XTCdiagMgr.println("... using standard configuration");
				// The flag is set before recursing, so the retry takes the standard branch and
				// cannot recurse again.
				useStandardConfiguration = true;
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
			// The standard optimization transformer has no registered patterns.
			optimizationTransformer = new QgmCollectingRestructuringTransformer(quickAfterRuleRestart);
		} else {
			try {
				optimizationTransformer = (QgmCollectingRestructuringTransformer) loadTransformer(
						new QgmCollectingRestructuringTransformer(quickAfterRuleRestart), 
						this.optimizationRepository, context);
			} catch (XTCexception exception) {
				XTCdiagMgr.println("Warning: could not load transformer: " + exception.toString());
				XTCdiagMgr.println("... using standard configuration");
				useStandardConfiguration = true;
				return getOptimizationTransformer(normalize, context);
			}
		}
		return optimizationTransformer;
    }
    

}
