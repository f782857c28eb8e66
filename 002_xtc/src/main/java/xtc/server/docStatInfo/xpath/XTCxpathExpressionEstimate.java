package xtc.server.docStatInfo.xpath;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.xmlSvc.XTCxpathXObject;

public class XTCxpathExpressionEstimate extends XTCxpathXObject {
	/** Identifier for serialization to work correctly */
	static final long serialVersionUID = 1;

	/**
	 * Definition of constants values used to classify the path in absolute or relative terms
	 */
	static final int PATHTYPE_ABSOLUTE = 1;
	/**
	 * pathType stays 0 only for instances made with the DBServices-only constructor.
	 */
	static final int PATHTYPE_RELATIVE = 2;

	/**
	 * Stores the type of path, either absolute or relative.
	 */
	private int pathType = 0;

	/**
	 * List of internal step represented by this path expression
	 */
	private XTCxpathStepEstimation[] steps = null;

	/**
	 * Stores the number of steps that this path has
	 */
	private int numberOfSteps = 0;

	/**
	 * In order to be able to traverse this path, we may need to track always the step from which we should start next the 
	 * traveling. Every time this value is incremented, by using removeFirstStep method, means that 
	 * the steps until this one are not more into consideration.
	 */
	private int firstStep = 0;

	/**
	 * Indicates the maximum number of supported steps
	 */
	private static final int maxSteps = 100;

	private final DBServices dbServices;

	public XTCxpathExpressionEstimate(DBServices dbServices) {
		// Starts with no steps; used by createClone, which fills every field itself.
		super(OBJECTTYPE_XPATHEXPRESSION);
		this.dbServices = dbServices;
	}

	/**
	 * Translate a string expression into its internal representation, i.e., a sequence of steps.
	 * @param thePath Path expression
	 * @exception	XTCexception	if there is a problem resolving an internal step.
	 */
	public XTCxpathExpressionEstimate(DBServices dbServices, String thePath)
			throws XTCexception {
		super(OBJECTTYPE_XPATHEXPRESSION);
		this.dbServices = dbServices;
		int inSingleQuote = 0;
		int inDoubleQuote = 0;
		int bracketNest = 0;
		String path = thePath;
		int currentPos = 0;
		int posIndex = 0;

		// A lone "/" would become empty once trailing slashes are removed, so it is rewritten as
		// the root step "/.".
		if (path.equals("/")) {
			// Redefine the path as a ./. notation
			path = "/.";
		}

		// Remove trailing slashes
		while (path.charAt(path.length() - 1) == '/') {
			// Example: "a/b//" becomes "a/b". A path made only of slashes, other than "/", shrinks
			// to empty and the next charAt throws.
			path = path.substring(0, path.length() - 1);
		}

		// If the path does not start with / and neither with ./ then we
		// start with the relative path syntax: ./
		if ((path.charAt(0) != '.') && (path.charAt(0) != '/')
				&& ((path.length() < 2) || (path.charAt(1) != '/'))) {
			// Example: "a/b" becomes "./a/b". A one-character name such as "a" becomes "./a".
			path = "./" + path;
		}

		// If it starts with "/" then it is an absolute path, otherwise...
		// it is relative..
		if (path.charAt(0) == '/') {
			pathType = PATHTYPE_ABSOLUTE;
		} else {
			pathType = PATHTYPE_RELATIVE;
		}

		// Fixed capacity: a path with more than 100 steps fails with an index error during
		// parsing.
		steps = new XTCxpathStepEstimation[maxSteps];
		firstStep = 0;

		do {
			posIndex = currentPos;
			int mx = 0;

			// Skip the leading separator of the step
			if ((path.charAt(currentPos) == '/')
					&& (path.charAt(currentPos + 1) != '/')) {
				// Example: for "/a" the step text starts at the slash; mx only moves the scan
				// start so that separator is not taken as the step end.
				mx = 1;
			} else if ((path.charAt(currentPos) == '/')
					&& (path.charAt(currentPos + 1) == '/')) {
				mx = 2;
			}
			// indexOf finds only the first occurrence, so an axis prefix is skipped only when that
			// first match is at the current step.
			if (path.indexOf("/parent::") == currentPos) {
				// Skip over the parent axis prefix
				mx = 9;
			}
			if (path.indexOf("/ancestor::") == currentPos) {
				// Skip over the ancestor axis prefix
				mx = 11;
			}
			currentPos += mx;

			while (currentPos < path.length()) {
				char c = path.charAt(currentPos);
				if ((c == '\'') && (inDoubleQuote == 0)) {
					// If this single quote is starting or ending, then
					// we don't have to jump over the next /
					if ((inSingleQuote == 0)
							&& (path.charAt(currentPos - 1) != '\\')) {
						inSingleQuote = 1;
					} else if ((inSingleQuote != 0)
							&& (path.charAt(currentPos - 1) != '\\')) {
						inSingleQuote = 0;
					}
				} else if ((c == '\"') && (inSingleQuote == 0)) {
					// If this double quote is starting or ending, then
					// we don't have to jump over the next /
					if ((inDoubleQuote == 0)
							&& (path.charAt(currentPos - 1) != '\\')) {
						inDoubleQuote = 1;
					} else if ((inDoubleQuote != 0)
							&& (path.charAt(currentPos - 1) != '\\')) {
						inDoubleQuote = 0;
					}
				} else if ((c == ']') && (inSingleQuote == 0)
						&& (inDoubleQuote == 0)) {
					bracketNest--;
				} else if ((c == '[') && (inSingleQuote == 0)
						&& (inDoubleQuote == 0)) {
					bracketNest++;
				} else if ((c == '/') && (inSingleQuote == 0)
						&& (inDoubleQuote == 0) && (bracketNest == 0)) {
					break;
				}
				currentPos++;
			}

			// Create the step from the text between the step start and the next divider
			steps[numberOfSteps] = new XTCxpathStepEstimation(dbServices,
					path.substring(posIndex, currentPos));

			numberOfSteps++;
		} while (currentPos < path.length() - 1);
	}

	/**
	 * Clones the current estimator infromatin into another one
	 */
	@Override
	public XTCxpathXObject createClone() throws XTCexception {
		XTCxpathExpressionEstimate cloneObj = new XTCxpathExpressionEstimate(dbServices);

		cloneObj.pathType = this.pathType;
		cloneObj.numberOfSteps = this.numberOfSteps;
		cloneObj.firstStep = this.firstStep;
		// The clone's array holds only the used steps, not the 100-slot capacity.
		cloneObj.steps = new XTCxpathStepEstimation[this.numberOfSteps];

		for (int i = 0; i < this.numberOfSteps; i++) {
			cloneObj.steps[i] = this.steps[i].createClone();
		}

		return cloneObj;
	}

	public int getPathType() {
		return this.pathType;
	}

	/**
	 * Returns the first step in the expression. We don't really discard the step, as if someone else wants
	 * to know which is the first step of the expression, then she get the first *non removed* one!
	 * @return XTCxpathStepEstimation of the first step of the expression or null if there is no more steps.
	 */
	public XTCxpathStepEstimation getFirstStep() {
		if (this.firstStep < this.numberOfSteps) {
			return steps[this.firstStep];
		} else {
			return null;
		}
	}

	/**
	 * Remove the first XTCxpathStep
	 */
	public void removeFirstStep() {
		if (this.firstStep < this.numberOfSteps) {
			// Steps are never discarded; only the start index moves, so getVariableNames,
			// getVarValue and bind still see removed steps.
			this.firstStep++;
		}
	}

	/**
	 * Verifies if there are still more steps in the expression to process
	 * @return boolean true if there are steps, false otherwise.
	 */
	public boolean hasMoreSteps() {
		return (this.firstStep < this.numberOfSteps ? true : false);
	}

	/**
	 * Return a list of the names of all variables in this expression.
	 * @return The list of variables in this expression
	 */
	public ArrayList<String> getVariableNames() {
		ArrayList<String> cInternalVarList = new ArrayList<String>();

		for (int i = 0; i < this.numberOfSteps; i++) {
			cInternalVarList.addAll(this.steps[i].getVariableNames());
		}

		return cInternalVarList;
	}

	/**
	 * Return the value of a variable in the current expression. This method
	 * loops through the internal expressions trying to find where a given
	 * variable is, if found it returns its value. This method would probably
	 * never be called prior to 'bind()' being called.
	 * @see bind
	 * @param varName
	 *            The variable name to search for.
	 * @return The expressions value, or null if it cannot be found.
	 */
	public XTCxpathXObject getVarValue(String varName) {
		for (int i = 0; i < this.numberOfSteps; i++) {
			XTCxpathXObject bValue = this.steps[i].getVarValue(varName);
			if (bValue != null) {
				return bValue;
			}
		}

		return null;
	}

	/**
	 * Bind a specific value to a variable name and add it to the current expression if found
	 * @param varName
	 *            The variable name.
	 * @param value
	 *            The value to bind to the variable.
	 */
	@Override
	public void bind(String varName, String value) {
		for (int i = 0; i < this.numberOfSteps; i++) {
			this.steps[i].bind(varName, value);
		}
	}

	/**
	 * Return a string representation of the current expression.
	 * @return String representation of what the expression looks like
	 */
	@Override
	public java.lang.String toString() {
		String result = "";
		// Only the remaining steps are printed, so the text changes after removeFirstStep.
		for (int i = this.firstStep; i < this.numberOfSteps; i++) {
			result += this.steps[i].toString();
		}
		return result;
	}
}
