/*
 * Matches a string against a LIKE pattern in which % stands for any run of characters and _ for
 * one character, with backslash escapes. evaluate settles empty inputs first, then validates the
 * escapes, rewrites the pattern into a Java regular expression made of quoted literal pieces, and
 * matches the whole string.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class LikeFunction extends AbstractBuiltInFunction implements Function {

  public LikeFunction() {
    functionName = "jcr:like";
    numberOfParameters = 2;
  }

  /**
   * Both the string and the pattern are atomized before evaluate sees them.
   */
  public boolean[] requiresAtomization() {
    return new boolean[] { true, true };
  }

  public XTCxqueryType getStaticType(XTCxqueryContext xqContext)
      throws XTCexception {
    if (argumentTypes.length > 2 || argumentTypes.length < 2) {
      XTCdiagMgr.addException(25, 14, "Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    return new XTCxqueryItemType(12);
  }

  public boolean isSeqToItemConvertible() {
    return true;
  }

  public boolean isBooleanExpression() {
    return true;
  }

  public PalItem evaluate(XTCxqueryContext xqContext) throws XTCexception {
    PalItem string = palArguments[0];
    PalItem pattern = palArguments[1];

    // if the pattern is the empty string or sequence ...
    if ((pattern instanceof PalTupleSequence && ((PalTupleSequence) pattern).isEmptySequence())
        || (pattern instanceof PalAtomic && ((PalAtomic) pattern).stringValue()
            .equals(""))) {
      // ... the function returns true
      return new PalBoolean(true);
    }

    // if the string is the empty string or sequence ...
    if ((string instanceof PalTupleSequence && ((PalTupleSequence) string).isEmptySequence())
        || (string instanceof PalAtomic && ((PalAtomic) string).stringValue()
            .equals(""))) {
      // ... the function returns false
      return new PalBoolean(false);
    }

    // Only non-empty inputs reach this point, so a tuple sequence that still holds items fails
    // here.
    if (!(string instanceof PalAtomic) || !(pattern instanceof PalAtomic)) {
      throw new XTCexception("LikeFunction [evaluate] Dynamic Error"
          + ": " + "This function must be called with atomic values");
    }

    String tmpString = ((PalAtomic) palArguments[0]).stringValue();
    String tmpPattern = ((PalAtomic) palArguments[1]).stringValue();

    // Rejects an unescaped backslash that is followed by anything but %, _ or another backslash,
    // or that ends the pattern. For example, "a\b" and "a\" throw, while "a\%" and "a\\b" pass.
    if (tmpPattern.matches("^(.*[^(\\\\)])?\\\\([^_%(\\\\)].*)?$")) {
      throw new XTCexception("LikeFunction [evaluate] Dynamic Error"
          + ": " + "Invalid escape sequence encountered");
    }

    // replace % with (.)*, replace pairwise \% with %, replace pairwise escaped
    // backslashes (\\) with a backslash before
    tmpPattern = tmpPattern.replaceAll(
        "(?<=^|[^\\\\]|\\\\\\\\)%", "\\\\E(.)*\\\\Q");
    // Runs after the % rewrite, so an escaped \% survives that step and only now becomes a literal
    // %.
    tmpPattern = tmpPattern.replaceAll(
        "\\\\%", "%");
    tmpPattern = tmpPattern.replaceAll(
        "(?<=^|[^\\\\]|\\\\\\\\)_", "\\\\E.\\\\Q");
    tmpPattern = tmpPattern.replaceAll(
        "\\\\_", "_");
    // Runs last, so a doubled backslash can still let a following % or _ through the earlier
    // lookbehinds; in "a\\%", the % stays a wildcard.
    tmpPattern = tmpPattern.replaceAll(
        "\\\\\\\\", "\\\\");

    // quote the pattern to avoid problems with Java regular expressions in upcoming matching
    tmpPattern = "\\Q" + tmpPattern + "\\E";

    // String.matches requires the whole string to match. For example, "ab%" becomes
    // \Qab\E(.)*\Q\E, which matches "abc" but not "cab".
    return new PalBoolean(tmpString.matches(tmpPattern));
  }

}
