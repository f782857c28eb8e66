package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A custom implementation of the default xml handler, parsing the rules
 * defining the standard or test compiler rule configurations. 
 * This ContentHandler collects the rule loaders referenced by the active
 * configuration, organized in rule sets.
 */
public class CompilerRulesContentHandler extends DefaultHandler implements ContentHandler {
	//these arrays hold the rules organized in rule sets
	private ArrayList<RuleLoader> simplificationRepository;
	/**
	 * Rules are appended in document order, not sorted by priority; the priority is only stored on
	 * each loader.
	 */
	private ArrayList<RuleLoader> restructuringRepository;
	private ArrayList<RuleLoader> optimizationRepository;
	private ArrayList<RuleLoader> transformationRepository;

	//these booleans tell us the parser is currently inside of a
	//given configuration specification (what rule set is enabled, etc...)
	private String activeConfigRef;
	/**
	 * True only between the start and end tag of the config whose name matches the activeConfig
	 * idref.
	 */
	private boolean recordConfiguration;
	private boolean recordSimplification;
	private boolean recordRestructuring;
	private boolean recordOptimization;
	private boolean recordTransformation;
	private boolean recordRule;
	private boolean recordDescription;
	
	//map collecting references to the desired rules in the active configuration
	HashMap<String, Integer> referencedSimplificationRules;
	HashMap<String, Integer> referencedRestructuringRules;
	HashMap<String, Integer> referencedOptimizationRules;
	HashMap<String, Integer> referencedTransformationRules;

	//the rule loader we are currently reading (building up)
	private RuleLoader currentRuleLoader;
	//the description of the current rule
	private String currentDescription;
	
	/**
	 * Constructor
	 */
	public CompilerRulesContentHandler() {
		simplificationRepository = new ArrayList<RuleLoader>();
		restructuringRepository = new ArrayList<RuleLoader>();
		optimizationRepository = new ArrayList<RuleLoader>();
		transformationRepository = new ArrayList<RuleLoader>();

		recordConfiguration = false;
		recordSimplification = false;
		recordRestructuring = false;
		recordOptimization = false;
		recordTransformation = false;
		recordRule = false;
		recordDescription = false;

		referencedSimplificationRules = new HashMap<String, Integer>();
		referencedRestructuringRules = new HashMap<String, Integer>();
		referencedOptimizationRules = new HashMap<String, Integer>();
		referencedTransformationRules = new HashMap<String, Integer>();
	}

	/**
	 * Callback for start tag events
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	throws SAXException {
		//fall back to the qualified name when no local name is given
		if (localName.equals("")) {
			localName = qName;
		}

		// The activeConfig element must come before the config elements, otherwise activeConfigRef
		// is still null and no config is recorded.
		if (localName.equals("activeConfig")) {
			//get the ref attribute (name of the active configuration)
			activeConfigRef = attributes.getValue("idref");
		} else if (localName.equals("config")) {
			// A config element without a name attribute gives null here and the equals call below
			// throws, aborting the parse.
			String configName = attributes.getValue("name");
			if (configName.equals(activeConfigRef)) {
				//this is the active configuration; record it
				recordConfiguration = true;
			}
		} 
		else if (localName.equals("enableSimplification") && recordConfiguration) {
			//commit the simplification ruleset for recording
			recordSimplification = true;
		} else if (localName.equals("enableRestructuring") && recordConfiguration) {
			//commit the restructuring ruleset for recording
			recordRestructuring = true;
		} else if (localName.equals("enableTransformation") && recordConfiguration) {
			//commit the transformation ruleset for recording
			recordTransformation = true;
		} else if (localName.equals("enableOptimization") && recordConfiguration) {
			//commit the optimization ruleset for recording
			recordOptimization = true;
		} else if (localName.equals("ref")) {
			//fetch the referenced rule
			String ruleRef = null;
			// A missing priority attribute passes null to parseInt, which throws
			// NumberFormatException; both failure paths give -1.
			Integer priority = -1;
			ruleRef = attributes.getValue("rule");
			try {
				priority = Integer.parseInt(attributes.getValue("priority"));
			} catch (NumberFormatException e) {
				priority = -1;
			} catch (NullPointerException e) {
				priority = -1;
			}
			
			//decide what to do with the referenced rule
			if (recordSimplification) {
				referencedSimplificationRules.put(ruleRef, priority);
			} else if (recordRestructuring) {
				referencedRestructuringRules.put(ruleRef, priority);
			} else if (recordTransformation) {
				referencedTransformationRules.put(ruleRef, priority);
			} else if (recordOptimization) {
				referencedOptimizationRules.put(ruleRef, priority);
			}	
		} else if (localName.equals("simplification")) {
			//start collecting rules
			recordSimplification = true;
		} else if (localName.equals("restructuring")) {
			//start collecting rules
			recordRestructuring = true;
		} else if (localName.equals("transformation")) {
			//start collecting rules
			recordTransformation = true;
		} else if (localName.equals("optimization")) {
			//start collecting rules
			recordOptimization = true;
		} else if (localName.equals("rule")) {
			// The rule is built even when no ref names it; the filter against the referenced ids
			// happens in endElement.
			recordRule = true;
			String ruleId = attributes.getValue("id");
			String ruleName = attributes.getValue("name");
			String ruleClazz = attributes.getValue("class");
			String ruleTarget = attributes.getValue("target");
			String altGroup = attributes.getValue("altGroup");
			String groupDefault = attributes.getValue("groupDefault");
			
			// Each rule element replaces the current loader, so rule elements are expected not to
			// nest.
			currentRuleLoader = new RuleLoader(ruleId, ruleName, ruleClazz, ruleTarget, 
					altGroup, groupDefault);
		} else if (localName.equals("description")) {
			// Only the first characters() call after this flag is kept, see characters().
			recordDescription = true;
		}
	}


	/**
	 * Callback for end tag events
	 */
	public void endElement(String uri, String localName, String qName) 
	throws SAXException {
		//fall back to the qualified name when no local name is given
		if (localName.equals("")) {
			localName = qName;
		}

		// Each end tag clears its flag only when it is set, so closing tags of inactive configs
		// leave the state alone.
		if (localName.equals("config") && recordConfiguration) {
			recordConfiguration = false;
		}
		else if (localName.equals("enableSimplification") && recordSimplification) {
			recordSimplification = false;
		} else if (localName.equals("enableRestructuring") && recordRestructuring) {
			recordRestructuring = false;
		} else if (localName.equals("enableOptimization") && recordOptimization) {
			recordOptimization = false;
		} else if (localName.equals("enableTransformation") && recordTransformation) {
			recordTransformation = false;
		} else if (localName.equals("simplification") && recordSimplification) {
			recordSimplification = false;
		} else if (localName.equals("restructuring") && recordRestructuring) {
			recordRestructuring = false;
		} else if (localName.equals("optimization") && recordOptimization) {
			recordOptimization = false;
		} else if (localName.equals("transformation") && recordTransformation) {
			recordTransformation = false;
		} else if (localName.equals("rule") && recordRule) {
			recordRule = false;
			//we have fetched the description for this rule loader 
			//in the characters() callback
			
			if (recordSimplification) {
				// A rule is only matched against refs already seen, so the active config must
				// precede the rule definitions in the file; a rule defined before its ref is
				// silently skipped.
				if (referencedSimplificationRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedSimplificationRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					simplificationRepository.add(currentRuleLoader);
				}
			} else if (recordRestructuring) {
				if (referencedRestructuringRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedRestructuringRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					restructuringRepository.add(currentRuleLoader);
				}
			} else if (recordOptimization) {
				if (referencedOptimizationRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedOptimizationRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					optimizationRepository.add(currentRuleLoader);
				}
			} else if (recordTransformation) {
				if (referencedTransformationRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedTransformationRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					transformationRepository.add(currentRuleLoader);
				}
			}
		} 
	}


	/**
	 * Callback reading the description of the ruleloader
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The flag is cleared after one call, so a description split across several characters()
		// calls (for example by an entity or a large text) keeps only its first chunk.
		if (recordDescription && recordRule) {
			//set the rule description
			String description = new String(ch, start, length);
			currentRuleLoader.setDescription(description);
			recordDescription = false;
		}

	}

	/**
	 * The rule sets
	 */
	public ArrayList<RuleLoader> getSimplificationRepository() {
		// These return the internal lists themselves, so callers share and can change them.
		return simplificationRepository;
	}

	public ArrayList<RuleLoader> getRestructuringRepository() {
		return restructuringRepository;
	}

	public ArrayList<RuleLoader> getOptimizationRepository() {
		return optimizationRepository;
	}

	public ArrayList<RuleLoader> getTransformationRepository() {
		return transformationRepository;
	}
}
