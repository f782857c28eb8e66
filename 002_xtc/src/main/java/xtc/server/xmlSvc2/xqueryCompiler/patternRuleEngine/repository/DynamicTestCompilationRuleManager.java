package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import xtc.server.util.XTCdiagMgr;

/**
 * Manages the simplification, restructuring, optimization and XQuery-to-SQL
 * transformation rule sets. Rules are fetched from a rule repository
 * (parsing the given xml file, or 'compilerRules.xml' if it is missing)
 * and selected according to the active configuration specified in the
 * rule configuration file.
 */
public class DynamicTestCompilationRuleManager extends AbstractCompilationRuleManager implements CompilationRuleManager {
		

    

    /**
     * Constructor. Loads rules from the rule file and adds
     * them to the appropriate rule sets, according to the active
     * configuration.
     */
    public DynamicTestCompilationRuleManager(String fileContainingRules) {
   	
    	/*
    	 * If the configuration is already set to use default rules,
    	 * dont go through the loading process.
    	 */
    	if (useStandardConfiguration == false) {
        	
    		/*
    		 * First of all, make sure we are loading an existing rule configuration file
    		 */
    		if (fileContainingRules == null) {
    			// Both a null name and a path that does not exist fall back to 'compilerRules.xml'
    			// in the working directory.
    			fileContainingRules = "compilerRules.xml";
    		}
    		if (!(new File(fileContainingRules)).exists()) {
    			fileContainingRules = "compilerRules.xml";
    		}
    		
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
				InputSource is = new InputSource(new InputStreamReader(
						new FileInputStream(fileContainingRules), "ISO-8859-1"));

				parser.parse(is, contentHandler);

				//fill all the rule sets
				simplificationRepository = contentHandler.getSimplificationRepository();
				restructuringRepository = contentHandler.getRestructuringRepository();
				optimizationRepository = contentHandler.getOptimizationRepository();
				transformationRepository = contentHandler.getTransformationRepository();
				
				//print rules
				XTCdiagMgr.println("| - Simplification Rules: ");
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
				XTCdiagMgr.println("Could not load the XQuery compiler rules file '" + fileContainingRules + "'." +
						"\nSwitching to default rule setup.");
				// Failure here is not thrown to the caller; it only switches this manager to the
				// standard rule setup.
				useStandardConfiguration = true;	
			}
    	}
    }
    

}
