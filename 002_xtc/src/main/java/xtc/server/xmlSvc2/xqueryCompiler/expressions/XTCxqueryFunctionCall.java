/*
 * Represents a function call node in the XQuery expression tree. normalize rewrites position() and
 * last() into variable references, resolves the function from the context's in-scope functions,
 * checks the argument count, and wraps arguments that need atomization in fn:data calls.
 * translateToQgm either gives doc, collection, true, false and distinct-doc-order their own QGM
 * forms, or translates each argument into qgmArguments. After that, evaluate computes the argument
 * items and hands them to the resolved Function. The translatedToQgm flag chooses which argument
 * list toString, getChildren and replaceChild use.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.CollectionFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DistinctDocOrderFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DocFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.FalseFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.TrueFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This is expression for functionCalls in the expression tree. 
 * It has a function name and some arguments which are themselves expressions. 
 * It has a pointer to the actual function it calls, which is looked up in 
 * the in-scope functions of the context. During normalization, the node may 
 * be replaced by e.g. variable references. 
 * 
 *
 */
public class XTCxqueryFunctionCall extends XTCxqueryAbstractExpression implements 
                            XTCxqueryExpression{

	/**
	 * Name of the function
	 */
	private String functionName;
	
	/**
	 * Arguments of the function
	 */
	private ArrayList<XTCxqueryExpression> arguments;


	/** 
	 * Function Declaration for the function
	 */
	private Function function = null;

	/**
	 * The translated argument operators; null until the translated constructor or the general path
	 * of translateToQgm fills it.
	 */
	private ArrayList<QgmOperator> qgmArguments;
	
	/**
	 * Constructor
	 * @param name of the function
	 */
	public XTCxqueryFunctionCall(String name){
		this.functionName = name;
		this.arguments = new ArrayList<XTCxqueryExpression>();
	}


    /**
     * Constructor for a function call with already translated arguments
     * @param name
     * @param function
     * @param arguments
     */
    public XTCxqueryFunctionCall(String name, Function function, ArrayList<QgmOperator> arguments){
        // Builds a node that is already translated, with no parsed argument list; the given
        // Function is used as is, without any lookup.
        this.translatedToQgm=true;
        this.qgmArguments = arguments;
        for (QgmOperator operator : qgmArguments) {
            operator.setParent(this);
        }
        this.function = function;
        this.functionName = name;
    }

	
	/**
     * Implement Matchable.clone().
     * 
     * @see Matchable#clone
     */
    public Matchable clone(CloningContext context, boolean immutable) 
    throws XTCexception {
        
        // Arguments are cloned deeply, but the clone gets the same Function object, so the clone
        // and the original share whatever state evaluate stores in it.
        ArrayList<QgmOperator> argumentsClone = 
            new ArrayList<QgmOperator>(qgmArguments.size());
        for (QgmOperator operator: qgmArguments) {
            argumentsClone.add ((QgmOperator) operator.clone(context, immutable));
        }
        
        return new XTCxqueryFunctionCall(functionName, function, argumentsClone);
    }

    /**
	 * Add to the arguments
	 */
	public void addArgument(XTCxqueryExpression expression){
        // The expression must not be null, since setParent is called on it first.
        expression.setParent(this);
		this.arguments.add(expression);
	}
	
	
	/**
	 * Return the arguments
	 */
	public ArrayList<XTCxqueryExpression> getArguments(){
		// Returns the live list, so a caller's changes modify this node's arguments.
		return this.arguments;	
	}
	
	
	public Function getFunction() {
		return this.function;
	}
	
	
	/**
	 * Return the function name of this function call
	 * @return function name
	 */
	public String getFunctionName(){
		// Can differ from the resolved function's name only until seqToItemConversion, which
		// copies the converted function's name here.
		return this.functionName;
	}
	
	
	/**
	 * Removes an argument from this function call
	 * @param argNum
	 */
	public void removeArgument(int argNum){
		// Only the upper bound is checked: an index at or past the end is silently ignored.
		if(this.arguments.size() > argNum ){
			this.arguments.remove(argNum);
		}
	}
	
	
    public XTCxqueryExpression normalize(XTCxqueryContext qCntxt) 
    throws XTCexception {
        
        /**
         * The position() and last() functions are translated literally into 
         * variable references and resolved later during calculation of the 
         * static context.         
         */
        
        // position()
        if(this.functionName.equals("fn:position") ||
           this.functionName.equals("position")) {
            // This node is discarded and a new variable reference takes its place, so callers must
            // use the returned expression; any arguments are not examined.
            return new XTCxqueryVarRef("fs:pos");
        }

        // last()
        if(this.functionName.equals("fn:last") ||
           this.functionName.equals("last")) {
            return new XTCxqueryVarRef("fs:last");
        }
        
        // The declared parameter count must equal the number of arguments; a two-parameter
        // function called with three arguments throws here.
        this.function = qCntxt.getInScopeFunction(this.functionName);
        if(this.function.getNumberOfParameters() != this.arguments.size()) {
            throw new XTCexception("XTCxqueryFunctionCall [normalize] function " + 
                    this.function.getName() + " called with wrong number "
                    + "of arguments");
        }
        
        /**
         * See which arguments are required to be atomized
         */
        boolean[] atomize = this.function.requiresAtomization();
        
        // Each argument is normalized first, then wrapped in fn:data when its position is flagged
        // in atomize, which is indexed by argument position. A null array means no wrapping. For
        // example, f($x) with an atomized first parameter becomes f(fn:data($x)). An argument that
        // is already an fn:data call is not wrapped a second time.
        for (int ndx = 0; ndx < this.arguments.size(); ndx++) {
            XTCxqueryExpression normalizedArgument = this.arguments.get(ndx).normalize(qCntxt);
            if(atomize != null && atomize[ndx] == true) {
                if( !(normalizedArgument instanceof XTCxqueryFunctionCall &&  
                ((XTCxqueryFunctionCall)normalizedArgument).getFunctionName().equals("fn:data")) ) {
                    XTCxqueryFunctionCall atomizationFuncCall = new XTCxqueryFunctionCall("fn:data");
                    atomizationFuncCall.addArgument(normalizedArgument);
                    normalizedArgument = atomizationFuncCall;
                }
            }
            // Re-parenting is needed because normalization or wrapping may have produced a new
            // node.
            normalizedArgument.setParent(this);
            this.arguments.set(ndx, normalizedArgument);
        }
        
        return this;
    }   
    
    public XTCxqueryType getStaticType(XTCxqueryContext context) 
    throws XTCexception {
        // The result is cached after the first call. Argument types are computed first and given
        // to the function, so its static type can depend on them. This also overwrites the
        // function field with a fresh lookup.
        if (staticType != null) {
            return staticType;
        }
        
        XTCxqueryType[] argumentTypes = new XTCxqueryType[arguments.size()];
        
        int i = 0;
        for (XTCxqueryExpression expression : arguments) {
            argumentTypes[i++] = expression.getStaticType(context);
        }
        
        function = context.getInScopeFunction(functionName);
        function.setArgumentTypes(argumentTypes);
        
        staticType = function.getStaticType(context);
        
        return staticType;
    }
    
    /**
     * @see SeqToItemConvertible#isSeqToItemConvertible
     * 
     * @return boolean
     */
    public boolean isSeqToItemConvertible() {
        // Relies on function having been set by normalize, getStaticType or the translated
        // constructor.
        return function.isSeqToItemConvertible();
    }
    
    
    /**
     * @see BooleanExpressionConvertible#isBooleanExpression
     * 
     * @return boolean
     */
    public boolean isBooleanExpression() {
        return function.isBooleanExpression();
    }    
    
    
    /**
     * @see SeqToItemConvertible#seqToItemConversion
     * 
     * @return QgmOperator
     */
    public QgmOperator seqToItemConversion() {
        // Each translated argument is replaced in place by its own converted form. Then the
        // function is replaced by its converted version, and functionName is updated to match.
        for (int ndx = 0; ndx < qgmArguments.size(); ++ndx) {
            QgmOperator operator = qgmArguments.get(ndx);
            qgmArguments.set(ndx, operator.seqToItemConversion());
        }

        function = function.seqToItemConversion();
        functionName = function.getName();
        
        return this;
    }
    
    
    public PalItem evaluate(XTCxqueryContext context, PalTuple tuple)
    throws XTCexception {
        // Arguments are evaluated left to right against the same tuple. The results are stored on
        // the Function with setArguments and read back by function.evaluate, so these two calls
        // must stay in this order.
        PalItem[] arguments = new PalItem [qgmArguments.size()];
        for (int i = 0; i < arguments.length; ++i) {
            arguments[i] = ((PalExpression) qgmArguments.get (i)).evaluate(context, tuple);
        }
        function.setArguments(arguments);
        
        return function.evaluate(context);
    }
    
    /**
	 * Overridden toString() method. 
	 * @return String 
	 */
	public String toString() {
		// Renders as name(a, b); a call with no arguments gives name().
		String ret = this.functionName + "("; 
        if (this.translatedToQgm == false) {
    		for (int arg_id = 0; arg_id < this.arguments.size() - 1; arg_id++) {
    			ret += this.arguments.get(arg_id).toString() + ", "; 
    		} 
    		
    		if( this.arguments.size() != 0) {
        		ret += this.arguments.get(this.arguments.size() - 1).toString() + ")";
    		}		
    		else {
    			ret += ")";
    		}
    		
    		return ret;
        }

        // Same rendering, using the translated operators as arguments.
        for (int i = 0; i < this.qgmArguments.size() - 1; i++) {
            ret += this.qgmArguments.get(i).toString() + ", "; 
        } 
        
        if (this.qgmArguments.size() != 0) {
            ret += this.qgmArguments.get(this.qgmArguments.size() - 1).toString() + ")";
        } else {
            ret += ")";
        }	
        
        return ret;
	}
	
    public ArrayList <Matchable> getChildren () throws XTCexception {
        // A fresh list is returned, but it holds the same child objects.
        ArrayList <Matchable> children = new ArrayList<Matchable>();
        
        if (this.translatedToQgm == false) {
            if (arguments != null) {
                children.addAll (this.arguments);
            }
            
            return children;
        }

        if (qgmArguments != null) {
            children.addAll (this.qgmArguments);
        }
        
        return children;
    }
    
    public void replaceChild (Matchable child, Matchable newChild) 
    throws XTCexception {
        
        // A null or unknown child is ignored. Only the first equal entry is replaced, at the same
        // index, after the new child is re-parented; the new child must match the phase's element
        // type, or the cast fails.
        if (this.translatedToQgm == false) {
            if (child == null || arguments == null || 
                arguments.contains (child) == false) {
                return;
            }
            
            newChild.setParent (this);
            
            int index = arguments.indexOf (child);
            arguments.remove (index);
            arguments.add (index, (XTCxqueryExpression) newChild);

        } else {
            if (child == null || qgmArguments == null || 
                qgmArguments.contains (child) == false) {
                return;
            }
            
            newChild.setParent (this);
            
            int index = qgmArguments.indexOf (child);
            qgmArguments.remove (index);
            qgmArguments.add (index, (QgmOperator) newChild);
        }
        
    }    
    
    
    public QgmOperator translateToQgm (QgmTranslationContext context, 
                                       QgmOperator inputTupleSequenceProducer)
    throws XTCexception {
        this.translatedToQgm = true;
        
        // function is set only by normalize, getStaticType or the translated constructor, so
        // translating before any of them throws here.
        if (this.function == null) {
            throw new XTCexception ("XTCxqueryFunctionCall [translateToQgm] " +
                                    "function is null for " + functionName);
        }
        
        // doc() needs exactly one string-literal argument that the context can resolve to a
        // Locator. The literal is translated and wrapped in an access operator built with true,
        // the locator is attached, and that operator is returned in place of this node.
        if(this.function instanceof DocFunction) {            
            if(this.arguments.size() != 1) {
                throw new XTCexception ("FunctionCall [translateToQgm] The doc function needs exactly one parameter");
            }
            
            XTCxqueryExpression arg =  this.arguments.get(0);    
            if(! (arg instanceof StringLiteral) ) {
                throw new XTCexception ("FunctionCall [translateToQgm] only string literals are allowed in the doc function; found "
                        + arg.getClass().getSimpleName());
            }

            Locator locator = context.getLocator((StringLiteral)arg);
            
            if(locator == null) {
                throw new XTCexception ("FunctionCall [translateToQgm] could not find document");
            }
            
            QgmAccessOp accessOp = new QgmAccessOp(context,
                       this.arguments.get(0).translateToQgm(context, inputTupleSequenceProducer), true);
            accessOp.setLocator(locator);
            
            return accessOp;
        }
        else if(this.function instanceof CollectionFunction) {
            // collection() makes the same checks but builds the access operator with false and
            // attaches no locator to it.
            if(this.arguments.size() != 1) {
                throw new XTCexception ("FunctionCall [translateToQgm] The collection function needs exactly one parameter");
            }
            
            XTCxqueryExpression arg =  this.arguments.get(0);    
            if(! (arg instanceof StringLiteral) ) {
                throw new XTCexception ("FunctionCall [translateToQgm] only string literals are allowed in the collection function");
            }
            
            Locator locator = context.getLocator((StringLiteral)arg);
            if(locator == null) {
                throw new XTCexception ("FunctionCall [translateToQgm] could not find document");
            }
            
            return new QgmAccessOp(context,
                    this.arguments.get(0).translateToQgm(context, inputTupleSequenceProducer), false);
        }
        else if(this.function instanceof TrueFunction) {
            // true() and false() are translated as boolean literals, so no function call remains
            // in the plan.
            BooleanLiteral bl = new BooleanLiteral(true);
            return bl.translateToQgm(context, inputTupleSequenceProducer);
        }
        else if(this.function instanceof FalseFunction) {
            BooleanLiteral bl = new BooleanLiteral(false);
            return bl.translateToQgm(context, inputTupleSequenceProducer);                    
        }
        
        else if (function instanceof DistinctDocOrderFunction) {
            // The context is told to generate duplicate elimination before the argument count is
            // checked. The single argument's translation is then returned directly, with no node
            // left for the call itself.
            context.setGenerateDupElim(true);
                
            if (arguments.size() != 1) {
                throw new XTCexception ("FunctionCall [translateToQgm] The distinct-doc-order function needs exactly one parameter");
            }

            return arguments.get(0).translateToQgm(context, inputTupleSequenceProducer);
        }                
        
        // we need a Select Operator used as tuple source for e.g. constants
        boolean noProjectionSpecificationFound = false;
        // With no input producer, a select operator is created as the tuple source, for example
        // for constant arguments.
        if (inputTupleSequenceProducer == null) {
            noProjectionSpecificationFound = true;
            inputTupleSequenceProducer = new QgmSelectOp (context);
        }
        
        // for normal function calls we set the quantifier to let 
        QgmTupleVariable.Quantifier oldQuantifier = context.getQuantifier();
        // Arguments are translated under the LET quantifier, and the caller's quantifier is
        // restored after the loop.
        context.setQuantifier (QgmTupleVariable.Quantifier.LET);
               
        // An existing list is kept, and the new operators are appended after any it already holds.
        if(this.qgmArguments == null) {
            this.qgmArguments = new ArrayList <QgmOperator> (this.arguments.size());
        }
        
        for (XTCxqueryExpression argument : arguments) {
            QgmOperator argumentOperator = argument.translateToQgm (context, 
                                                               inputTupleSequenceProducer);
            argumentOperator.setParent (this);
            
            qgmArguments.add (argumentOperator);
        }    
        
        context.setQuantifier (oldQuantifier);
        
        // When this method created the select operator, the call is registered as its output
        // expression and the select operator is returned instead of this node.
        if (noProjectionSpecificationFound) {
            inputTupleSequenceProducer.createAndGetProjectionSpecification ()
                .addOutputExpression (this);

            return inputTupleSequenceProducer;
        }
        
        return this;
    }
	
    
    public String toXmlString (String indent) {
        // A call with no arguments becomes a self-closing element such as <function name="f"/>.
        if (qgmArguments.size () == 0) {
            return indent + "<function name=\"" + functionName + "\"/>\n";
        }
        
        String ret = indent + "<function name=\"" + functionName + "\">\n";
        ret += indent + "  <arguments>\n";
        
        for (QgmOperator argument : qgmArguments) {
            ret += argument.toXmlString (indent + "    ") + "\n";
        }
    
        ret += indent + "  </arguments>\n";
        
        ret += indent + "</function>";

        return ret;
    }    
    

    /**
     * The signature is built once and cached: the function name followed by the argument
     * signatures, so "fn:count" with one argument of signature S gives "fn:countS".
     */
    public StringBuilder getSignature () throws XTCexception {
        if (signature != null) {
            return signature;
        }
        
        signature = new StringBuilder();
        signature.append (functionName);
        
        for (QgmOperator argument : qgmArguments) {
            signature.append (argument.getSignature());
        }
        
        return signature;
    }
    

    /**
     * Implement toDotString().
     * 
     * @see QgmOperator#toDotString(String, DotTranslationContext)
     */
    public String toDotString (String indent, DotTranslationContext context) {
        // An untranslated node produces no graph output.
        if (this.translatedToQgm == false) {
            return "";
        }
        
        String ret = "";
        
        ArrayList <String> operatorRoots = new ArrayList <String> (qgmArguments.size());
        
        // Each argument's root id is read right after that argument is rendered, before the next
        // argument changes it.
        for (QgmOperator operator: this.qgmArguments) {
            ret += operator.toDotString (indent, context) + "\n";
            operatorRoots.add (context.getCurrentRootId ());
        }
        
        String functionCallId = context.getNewNodeId ();
        
        // The call is drawn as an octagon labeled with the function name. Its edges to the
        // arguments carry no position labels, unlike the sequence node's edges.
        ret += indent + functionCallId + " [shape=octagon,label=\"" + functionName + 
               "\"];\n";
        context.setCurrentRootId (functionCallId);
        
        for (String qgmArgumentId: operatorRoots) {
            context.addEdge (functionCallId + " -> " + qgmArgumentId);
        }
            
        return ret;
    }
    
    
    /**
     * Returns the live list, or null before translation.
     */
    public ArrayList<QgmOperator> getQgmArguments() {
        return this.qgmArguments;
    }
}
