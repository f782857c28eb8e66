/*
 * Maps a function name from a query to a newly created Function object. getFunction handles
 * ordinary names: it drops an "fn:" prefix, compares the rest against a fixed chain of names, and
 * for an "xs:" prefix other than "xs:boolean" calls itself again on the remainder.
 * getInternalFunction handles names that carry the "xtc-fn:" prefix. Both report unknown names
 * through XTCdiagMgr and return null if that call returns.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.BooleanFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.CollectionFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.ConvertOperandFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DistinctDocOrderFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DocFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.FalseFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.TrueFunction;

/*
 * Contains in-scope functions in XPath.
 */
public class InScopeFunctions {

  public static Function getFunction(String functionName) throws XTCexception {
    // ignoring the namespace for now
    if (functionName.startsWith("fn:")) {
      // This removes the three characters of "fn:", so "fn:count" becomes "count". Names without
      // the prefix, such as "jcr:like", are compared as given.
      functionName = functionName.substring(3, functionName.length());
    }

    if (functionName.equals("doc")) {
      return new DocFunction();
    } else if (functionName.equals("collection")) {
      return new CollectionFunction();
    } else if (functionName.equals("data")) {
      return new DataFunction();
    } else if (functionName.equals("string")) {
      return new StringFunction();
    } else if (functionName.equals("convert-operand")) {
      return new ConvertOperandFunction();
    } else if (functionName.equals("boolean")) {
      return new BooleanFunction();
    } else if (functionName.equals("empty-sequence")) {
      return new EmptyFunction();
    } else if (functionName.equals("count")) {
      return new CountFunction();
    } else if (functionName.equals("last")) {
      return new LastFunction();
    } else if (functionName.equals("position")) {
      return new PositionFunction();
    } else if (functionName.equals("true")) {
      return new TrueFunction();
    } else if (functionName.equals("false")) {
      return new FalseFunction();
    } else if (functionName.equals("contains")) {
      return new ContainsFunction();
    } else if (functionName.equals("jcr:like")) {
      return new LikeFunction();
    } else if (functionName.equals("level")) {
      return new LevelFunction();
    } else if (functionName.equals("node-name")) {
      return new NodeNameFunction();
    } else if (functionName.equals("not")) {
      return new NotFunction();
    } else if (functionName.equals("max")) {
      return new MaxFunction();
    } else if (functionName.equals("min")) {
      return new MinFunction();
    } else if (functionName.equals("distinct-values")) {
      return new DistinctValuesFunction();
    } else if (functionName.equals("node-by-id")) {
      return new NodeByIdFunction();
    } else if (functionName.equals("zero-or-one")) {
      return new ZeroOrOneFunction();
    } else if (functionName.equals("one-or-more")) {
      return new OneOrMoreFunction();
    } else if (functionName.equals("exactly-one")) {
      return new ExactlyOneFunction();
    } else if (functionName.equals("sum")) {
      return new SumFunction();
    } else if (functionName.equals("distinct-doc-order")) {
      return new DistinctDocOrderFunction();
    } else if (functionName.equals("xs:boolean")) {
      // "boolean" alone is fn:boolean above, so the constructor is resolved here.
      return new BooleanValueFunction();
    } else if (functionName.startsWith("xs:")) {
      // Strips "xs:" and resolves again. For example, "xs:integer" becomes "integer" and reaches
      // IntegerFunction below, while "xs:string" resolves to StringFunction.
      return getFunction(functionName.substring(3, functionName.length()));
      // TODO implement these functions!
    } else if (functionName.equals("integer")) {
      // Reached both for a bare "integer" and, through the recursion above, for "xs:integer".
      return new IntegerFunction();
    } else if (functionName.equals("double")) {
      return new DoubleFunction();
    } else if (functionName.equals("decimal")) {
      return new DecimalFunction();
    } else if (functionName.equals("boolean")) {
      return new BooleanValueFunction();
    } else {
      // The name reported is the one after stripping; for example, "fn:foo" is reported as "foo".
      XTCdiagMgr.addException(25, 18, "Function name " + functionName
          + " unknown");
    }
    // Reached only after the unknown-name branch, because every other branch returns.
    return null;
  }

  /**
   * Unlike getFunction, a name without the prefix is not reported as a diagnostic; it throws an
   * XTCexception at once.
   */
  public static Function getInternalFunction(String functionName) throws XTCexception {
    String tmp;
    if (functionName.startsWith("xtc-fn:")) {
      // This removes the seven characters of "xtc-fn:", so "xtc-fn:reverse" becomes "reverse".
      tmp = functionName.substring(7, functionName.length());
    } else {
      throw new XTCexception("InScopeFunctions [getInternalFunction] "
          + functionName + " is not internal");
    }

    if (tmp.equals("position")) {
      return new PositionFunction();
    } else if (tmp.equals("last")) {
      return new LastFunction();
    } else if (tmp.equals("reverse-position")) {
      return new ReversePositionFunction();
    } else if (tmp.equals("reverse")) {
      return new ReverseFunction();
    } else if (tmp.equals("text")) {
      return new TextFunction();
    }

    else {
      XTCdiagMgr.addException(25, 18, "Internal function name " + tmp
          + " unknown");
    }
    // Null is returned only if XTCdiagMgr.addException returns after reporting the unknown
    // internal name.
    return null;
  }
}
