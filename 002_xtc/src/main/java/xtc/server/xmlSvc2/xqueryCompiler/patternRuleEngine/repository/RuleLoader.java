package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.lang.reflect.Constructor;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * A loader for rules. This class is basically a container
 * for rule properties. The given List of properties
 * can be used to dynamically create a rule, specifying
 * the class to instantiate. 
 */
public class RuleLoader {

	/**
	 * The class attribute of a rule is resolved relative to this package, e.g.
	 * "restructuring.UnnestPattern" loads xtc...pattern.restructuring.UnnestPattern.
	 */
	private static final String basePackage = "xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern";
	
	/*
	 * Rule attributes.
	 */
	private String id;
	private String name;
	private String clazz;
	private String target;
	private String description;
	private int altGroup;
	private boolean groupDefault;
	private int priority;
	
	
	/**
	 * Constructor
	 */
	public RuleLoader(String id, String name, String clazz, String target, 
			String altGroup, String groupDefault) {
		this.id = id;
		this.name = name;
		this.clazz = clazz;
		this.target = target;
		// -1 marks "no priority"; it is replaced only when a referencing config supplies one.
		this.priority = -1;

		//parse the altGroup (from string representation)
		if (altGroup == null) {
			this.altGroup = -1;
		} else {
			try {
				// A non-numeric altGroup such as "a" is treated like a missing one and gives -1.
				this.altGroup = Integer.parseInt(altGroup);
			} catch (Exception e) {
				this.altGroup = -1;
			}
		}
		//parse the groupDefault property (from string representation)
		if (groupDefault == null) {
			this.groupDefault = false;
		} else {
			try {
				// Any value other than "true" (ignoring case) yields false.
				this.groupDefault = Boolean.parseBoolean(groupDefault);
			} catch (Exception e) {
				this.groupDefault = false;
			}
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Load method loading an XTCxqueryContext-taking rule.
	 * Creates an instance of the desired rule, using the 
	 * context-taking constructor, or the default constructor
	 * if there is none, and sets its priority.
	 * @param context		the context to be passed
	 * @return				the rule created
	 * @throws XTCexception
	 */
	public Pattern load(XTCxqueryContext context) throws XTCexception {
		
		try {
			//create a class object according to the clazz this rule loader holds
			Class ruleClass = Class.forName(basePackage + '.' + this.clazz);
			
			//create a new instance of this class
			Pattern rule=null;
			Constructor constructor=null;
			
			//find the right constructor (XTCxqueryContext), use default if not found
			try{
				// Only a public constructor taking exactly XTCxqueryContext is found; any lookup
				// failure falls back to the public no-argument constructor.
				constructor = ruleClass.getConstructor(XTCxqueryContext.class);
			} catch (Exception exc){
				//use default constructor
				rule = (Pattern) ruleClass.newInstance();
				rule.setPriority(this.priority);
				return rule;
			}
			
			//give the constructor the context and create the desired instance
			rule = (Pattern) constructor.newInstance(context);
			rule.setPriority(this.priority);
			return rule;
		} catch (Exception exc) {
			throw new XTCexception("RuleLoader [load] could not load rule " + this.clazz 
					+ " reason: " + exc.getMessage());
		}
	}

	/**
	 * Load method loading a QgmTranslationContext-taking
	 * rule. Creates an instance of the desired rule, using the 
	 * context-taking constructor, or the default constructor
	 * if there is none.
	 * @param qgmContext	the context to be passed
	 * @return				the rule created
	 * @throws XTCexception
	 */
	public Pattern load(QgmTranslationContext qgmContext) throws XTCexception {
		
		try {
			//create a class object according to the clazz this rule loader holds
			Class ruleClass = Class.forName(basePackage + '.' + this.clazz);
			
			//create a new instance of this class
			Pattern rule;
			Constructor constructor;
			
			//find the right constructor (QgmTranslationContext), use default if not found
			try{
				// The lookup uses the runtime class of the context, so a rule whose constructor
				// declares a supertype of that class is not found and the no-argument constructor
				// is used; a null context throws here and also falls back.
				constructor = ruleClass.getConstructor(qgmContext.getClass());
			} catch (Exception exc){
				//use default constructor
				rule = (Pattern) ruleClass.newInstance();
				// Unlike the XTCxqueryContext variant, this path never sets the priority on the
				// created rule.
				return rule;
			}
			
			//give the constructor the context and create the desired instance
			rule = (Pattern) constructor.newInstance(qgmContext);
			return rule;
		} catch (Exception exc) {
			// The cause is not included in this message, unlike the other load method.
			throw new XTCexception("RuleLoader [load] could not load rule " + this.clazz);
		}
	}

	
	/**
	 * Getter returning the id of this rule loader. Is taken
	 * from the rule configuration file.
	 * @return	the id of the desired rule.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Getter returning the human-readable name of this rule loader
	 * @return	the name of the desired rule.
	 */
	public String getName() {
		return name;
	}


	/**
	 * Getter returning the name of the class 
	 * this rule loader contains
	 * @return	the classname.
	 */
	public String getClazz() {
		return clazz;
	}

	/**
	 * This rule's traversal target
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Getter returning the description of this rule loader
	 * @return	the description of the desired rule.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Getter returning the priority of this rule loader
	 * @return	the priority of the desired rule.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * The alternative group this rule belongs to
	 */
	public int getAltGroup() {
		return altGroup;
	}

	/**
	 * Was this rule selected as the default rule in its group?
	 */
	public boolean isGroupDefault() {
		return groupDefault;
	}
}
