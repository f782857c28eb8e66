package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;

/**
 * <p>
 * Models the very simple paths of the U-Index/s steps definition. Contains the compiled list of steps
 * (@see {@link Step}) which are created out of parsed steps saved as a string. 
 * Provides static methods to map XQuery axis codes to the axes of simple paths.
 * </p>
 */
public class SimplePathExpr implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defines the possible steps used within a path expression.
	 */
	public enum SpeAxes {CHILD, PARENT, DESCENDANT, ANCESTOR, ATTRIBUTE, DESC_ATTRIBUTE, DOCUMENT};

	/**
	 * This static method can be used to check if a coded XQuery Axis can be managed by this implementation of simple paths. 
	 * @param axisCode	The code of the XQuery Axis defined by the XPath parser (-1 for the document).
	 * @return  true if the simple path lib can handle the axis code.
	 */
	public static boolean isPathSimple(int axisCode) {
		// Only codes that axisStep2SpeAxes can map give true; keep both switches in step.
		switch(axisCode) {
		case -1:
		case XTCxqueryAxisStep.CHILD_STEP:
		case XTCxqueryAxisStep.ATTRIBUTE_STEP:
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
		case XTCxqueryAxisStep.DESCENDANT_STEP:
		case XTCxqueryAxisStep.PARENT_STEP:
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
		case XTCxqueryAxisStep.ANCESTOR_STEP:
			return true;
		}
		return false;
	}

	/**
	 * This static method can be used to map axis codes to the {@link SpeAxes}. 
	 * @param axisCode	a code of the XQuery axis defined by the XPath parser (-1 for the document).
	 * @return  the corresponding {@link SpeAxes} or throws an exception if the respective axis is not supported 
	 * 			(@see also {@link #isPathSimple(int)}).
	 */
	public static SpeAxes axisStep2SpeAxes(int axisCode) throws XTCexception {
		switch(axisCode) {
		case -1:
			return SpeAxes.DOCUMENT;
		case XTCxqueryAxisStep.CHILD_STEP:
			return SpeAxes.CHILD;
		case XTCxqueryAxisStep.ATTRIBUTE_STEP:
			return SpeAxes.ATTRIBUTE;
		// Codes 3 and 4 both map to DESCENDANT, and 10 and 11 both map to ANCESTOR, so the mapping
		// cannot be reversed.
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
			return SpeAxes.DESCENDANT;
		case XTCxqueryAxisStep.DESCENDANT_STEP:
			return SpeAxes.DESCENDANT;
		case XTCxqueryAxisStep.PARENT_STEP:
			return SpeAxes.PARENT;
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
			return SpeAxes.ANCESTOR;
		case XTCxqueryAxisStep.ANCESTOR_STEP:
			return SpeAxes.ANCESTOR;
		}
		throw new XTCexception("XQuery axis is not a simple path");
	}

	/**
	 * A single step of a simple path expression.
	 */
	public class Step implements Serializable {
		private static final long serialVersionUID = 1L;

		private String elementName;

		private SpeAxes axis;

		private int vocID = -1; // default is -1 => '*'

		// compact code of the axis
		private byte axisInt = 0;

		public Step(SpeAxes axis, String elementName) {
			this.axis = axis;
			this.elementName = elementName;
			// DOCUMENT gets no case here, so a document step keeps the axis code 0.
			if (axis == SpeAxes.CHILD) {
				axisInt = 5;
			} else if (axis == SpeAxes.DESCENDANT) {
				axisInt = 7;
			} else if (axis == SpeAxes.ATTRIBUTE) {
				axisInt = 8;
			} else if (axis == SpeAxes.DESC_ATTRIBUTE) {
				axisInt = 15;
			} else if (axis == SpeAxes.ANCESTOR) {
				axisInt = 2;
			} else if (axis == SpeAxes.PARENT) {
				axisInt = 3;
			}
		}

		public Step(SpeAxes axes, String elementName, int vocID) {
			this(axes, elementName);
			this.vocID = vocID;
		}

		/**
		 * The explicit axisInt overrides the code derived from the axis, so a copied step keeps
		 * its stored compact code even if it differs from the default mapping.
		 */
		public Step(SpeAxes axes, String elementName, int vocID, byte axisInt) {
			this(axes, elementName, vocID);
			this.axisInt = axisInt;
		}

		/**
		 * The copy shares no mutable state with the source, but it is built by the enclosing
		 * instance that calls it, because Step is an inner class.
		 */
		public Step(Step toClone) {
			this(toClone.getAxis(), toClone.getElementName(), toClone.getVocID(), toClone.getAxisInt());
		}

		/**
		 * delivers the parsed name of any element this step expects. For '*' steps, '*' is provided
		 * as an element name.
		 * @return name of the element or '*'
		 */
		public String getElementName() {
			return elementName;
		}

		/**
		 * Delivers the corresponding simple axis of this {@link Step}
		 * @see SimplePathExpr.SpeAxes
		 * @return
		 */
		public SpeAxes getAxis() {
			return axis;
		}

		public void setAxis(SpeAxes axis) {
			this.axis = axis;
		}

		/**
		 * Delivers the vocID of the respective element this step expects. It is -1 for '*' 
		 * or if it was not loaded yet; the ids can be loaded with 
		 * {@link SimplePathExpr#LoadVocIDArray(XTCtransaction, Locator, DictionaryMgr)}.
		 * @return
		 */
		public int getVocID() {
			return vocID;
		}

		/**
		 * Delivers the compacted axis code of this step
		 * @return
		 */
		public byte getAxisInt() {
			return axisInt;
		}

		/**
		 * Checks if this step is related to an Attribute or not
		 * @return
		 */
		public boolean isAttribute() {
			return (this.axis == SpeAxes.ATTRIBUTE || this.axis == SpeAxes.DESC_ATTRIBUTE);
		}

		@Override
		public String toString() {
			return axis2String() + this.elementName;
		}

		private int LoadVocID(XTCtransaction ta, Locator locator, DictionaryMgr dictionaryMgr) throws XTCexception {
			// A '*' step is never looked up, and any earlier ID it held is reset to -1.
			if (this.elementName.equals("*")) {
				this.vocID = -1;
				return this.vocID;
			}
			this.vocID = dictionaryMgr.getVocabularyID(ta, this.elementName);
			return this.vocID;
		}

		private String axis2String() {
			if (this.axis == SpeAxes.CHILD) {
				return "/";
			} else if (this.axis == SpeAxes.DESCENDANT) {
				return "//";
			} else if (this.axis == SpeAxes.ATTRIBUTE) {
				return "/@";
			} else if (this.axis == SpeAxes.ANCESTOR) {
				return "/ancestor::";
			} else if (this.axis == SpeAxes.PARENT) {
				return "/parent::";
			} else if (this.axis == SpeAxes.DOCUMENT) {
				return "";
			}
			// SpeAxis.DESC_ATTRIBUTE
			return "//@";
		}

	}

	private List<Step> steps;

	public SimplePathExpr() {
		this.steps = new ArrayList<SimplePathExpr.Step>();
	}

	public SimplePathExpr(List<Step> steps) {
		// The list is kept by reference, so later changes the caller makes to it also change this
		// path.
		this.steps = steps;
	}

	/**
	 * Creates from a U-Index/s path pattern an instance of a {@link SimplePathExpr}. 
	 * Neither this instance nor the steps support predicates. 
	 * @param pathExprStr
	 * @throws XTCexception
	 */
	public SimplePathExpr(String pathExprStr) throws XTCexception {
		IdxDefinitionParser parser = new IdxDefinitionParser(new StringReader(pathExprStr));
		try {
			SimplePathExpr expr = parser.path();
			// Field initializers do not assign steps in this constructor, so it is still null here
			// and must be created before the parsed steps are copied in.
			if (steps == null) {
				steps = new ArrayList<Step>();
			}
			(steps).addAll(expr.steps);
		} catch (Exception e) {
			throw new XTCexception("SimplePathExpr [constructor] could not parse path definition. Reason: " + e.getMessage());
		}
	}

	/**
	 * Checks if the last step of the simple path is related to an attribute. 
	 * A simple path expression is not a true path, it is just a chain of 
	 * axis steps without any support of predicates.
	 * @return
	 */
	public boolean endsOnAttributeStep() {
		// This throws if the path has no steps.
		SpeAxes axis = steps.get(steps.size()-1).getAxis(); 
		return (axis == SpeAxes.ATTRIBUTE ||
				axis == SpeAxes.DESC_ATTRIBUTE);
	}

	/**
	 * Adds a step at the end of the existing steps
	 * @param axes			the kind axis lined to the step
	 * @param elementName	the element name which should be searched for as element within support of the path from and element with name or from the root
	 * 						'*' can be used to indicate any kind of element as a target of this step
	 * @param attribute		if the target a step is expected as an attribute (mutually exclusive with an element)
	 */
	public void addStep(SpeAxes axes, String elementName, boolean attribute) {
		SpeAxes usedAxes = axes; 
		if (attribute) {
			// Any axis other than CHILD, including PARENT, ANCESTOR or DOCUMENT, becomes
			// DESC_ATTRIBUTE when attribute is true.
			usedAxes = axes == SpeAxes.CHILD ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
		}
		steps.add(new Step(usedAxes, elementName));
	}

	/**
	 * Adds a step at the beginning of the existing steps
	 * @param axes			the kind axis lined to the step
	 * @param elementName	the element name which should be searched for as element within support of the path from and element with name or from the root
	 * 						'*' can be used to indicate any kind of element as a target of this step
	 * @param attribute		if the target a step is expected as an attribute (mutually exclusive with an element)
	 */
	public void addStepFirst(SpeAxes axes, String elementName, boolean attribute) {
		SpeAxes usedAxes = axes; 
		if (attribute) {
			usedAxes = axes == SpeAxes.CHILD ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
		}
		steps.add(0, new Step(usedAxes, elementName));
	}

	/**
	 * Adds a step at the end of the existing steps
	 * @param axes			the kind axis lined to the step
	 * @param elementName	the element name which should be searched for as element within support of the path from and element with name or from the root
	 * 						'*' can be used to indicate any kind of element as a target of this step
	 * @param attribute		if the target a step is expected as an attribute (mutually exclusive with an element)
	 * @param vocID			the vocabulary ID of the element or attribute name of this step
	 */
	public void addStep(SpeAxes axes, String elementName, boolean attribute, int vocID) {
		SpeAxes usedAxes = axes; 
		if (attribute) {
			usedAxes = axes == SpeAxes.CHILD ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
		}
		steps.add(new Step(usedAxes, elementName, vocID));
	}

	/**
	 * Prepends a child step matching any element ('*') so the path can be used 
	 * for a collection.
	 */
	public void rewriteForCollectionUsage() {
		// This always adds a new step, so calling it twice prepends two '*' steps.
		steps.add(0, new Step(SpeAxes.CHILD, "*"));		
	}
	
	/**
	 * Delivers the steps of the path expression in form of a String. The referenced elements are represented by their
	 * vocabulary IDs.
	 * @param ta   			a started transaction
	 * @param locator		a ready locator 
	 * @param dictionaryMgr	a dictionary mgr is expected to resolve the IDs of the elementNames if needed
	 * @return				the string representation of the path (the string representation is simple - separators are just / etc.)
	 * @throws XTCexception
	 */
	public String getPathAsString(XTCtransaction ta, Locator locator, DictionaryMgr dictionaryMgr) throws XTCexception {
		String result = "";
		for (Step step : steps) {
			result += step.axis2String();
			if (step.elementName.equals("*")) {
				result += "*";
			} else {
				// The ID is looked up every time but is not stored in the step; LoadVocIDArray is
				// the method that caches it.
				result += dictionaryMgr.getVocabularyID(ta, step.elementName);				
			}
		}
		return result; 
	}

	/**
	 * Delivers the steps of the path as used for the path synopsis in form of a String. 
	 * The path is cut at the first attribute step. The referenced elements are represented by their
	 * vocabulary IDs.
	 * @param ta   			a started transaction
	 * @param locator		a ready locator 
	 * @param dictionaryMgr	a dictionary mgr is expected to resolve the IDs of the elementNames if needed
	 * @return 				the string representation of the path (the string representation is simple - separators are just / etc.)
	 * @throws XTCexception
	 */
	public String getPathForPathSynopsis(XTCtransaction ta, Locator locator, DictionaryMgr dictionaryMgr) throws XTCexception {
		String result = "";
		for (Step step : steps) {
			// Steps after the first attribute step are dropped as well, so for /a/@b/c only "/"
			// followed by the ID of a is returned.
			if (step.isAttribute()) {
				break;
			}
			result += step.axis2String();
			if (step.elementName.equals("*")) {
				result += "*";
			} else {
				result += dictionaryMgr.getVocabularyID(ta, step.elementName);				
			}
		}
		return result;
	}
	
	/**
	 * Performs a loading of vocabulary ids for all elements to the path. IDs of elements with 
	 * name '*' will be set to '-1'.
	 * @param ta   			a started transaction
	 * @param locator		a ready locator 
	 * @param dictionaryMgr	a dictionary mgr is expected to resolve the IDs of the elementNames
	 * @return an array of vocIDs of the path step (element Ids) sorted in path definition order
	 * @throws XTCexception
	 */
	public int[] LoadVocIDArray(XTCtransaction ta, Locator locator, DictionaryMgr dictionaryMgr) throws XTCexception {
		int[] vocIDs = new int[steps.size()];
		int inserter = 0;
		for (Step step : steps) {
			vocIDs[inserter++] = step.LoadVocID(ta, locator, dictionaryMgr);
		}
		return vocIDs;
	}

	/**
	 * This gives one byte per step, in path order; CHILD then DESCENDANT gives [5, 7].
	 */
	public byte[] getAxesAsBytes() {
		byte[] bytes = new byte[steps.size()];
		int inserter = 0;
		for (Step step : steps) {
			bytes[inserter++] = step.axisInt;
		}
		return bytes;
	}

	@Override
	public String toString() {
		String result = "";
		for (Step step : steps) {
			result+= step.toString();
		}
		return result;
	}
	
	/**
	 * delivers the steps of the path (the order is the same as used for the definition)
	 * @return the steps in a list
	 */
	public List<Step> getSteps() {
		// This returns the live list, so changes made through it alter the path.
		return steps;
	}

	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies the reference to steps, so the list and every Step are replaced
		// with fresh ones; otherwise changes to the clone's steps would also show up in the
		// original.
		SimplePathExpr clone = (SimplePathExpr) super.clone();
		clone.steps = new ArrayList<Step>(this.steps.size());
		for (Step step : this.steps) {
			clone.steps.add(new Step(step));
		}
		return clone;
	}

	public Step getFirstStep() {
		// This throws if the path has no steps.
		return steps.get(0);
	}

	public Step getLastStep() {
		return steps.get(steps.size()-1);
	}

	/**
	 * Check if a path is only one step to document (using SpeAxes.DOCUMENT)
	 * @return
	 */
	public boolean isDocumentOnly() {
		// A longer path that starts with DOCUMENT gives false.
		return (steps.size() == 1 && 
				steps.get(0).getAxis() == SimplePathExpr.SpeAxes.DOCUMENT);
	}

	/**
	 * Performs a fast append for paths - no check is done, so if a valid path gets invalid
	 * because of an invalid step, errors that are hard to trace can occur!
	 * @param subPath	the steps of this path are appended
	 */
	public void append(SimplePathExpr subPath) {
		// The Step objects themselves are added, not copies, so both paths share them and a
		// setAxis on one changes the other.
		for (Step step : subPath.getSteps()) {
			steps.add(step);
		}
	}

}
