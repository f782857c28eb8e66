package xtc.server.xmlSvc2.xqueryCompiler.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts entities in a string into Unicode characters
 * <p> 
 * Following entities are recognized: XML entities:&lt; (&lt;), &gt; (&gt;), &amp; (&amp;), &quot; (&#034;), &apos; (&apos;) 
 * Numerical entities:&#34; -> &#034; Hex-numerical entities:&#x000022; -> &#034; 
 */

public class XTCxqueryXMLStringConverter {

	/**
	 * Takes an XML-string, containing substrings of the format: &somestring; and replaces the substring between & and
	 * ; with a unicode character according to the substring.
	 */
	public static String convert(String beforeStr) {
		// Replace &lt;...
		String afterStr = beforeStr.trim().replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&")
				.replaceAll("&quot;", "\"").replaceAll("&apos;", "\'");

		// Numerical entities: &#number;: &#34; -> "
		// ...loop through all of them
		Pattern numEntityPattern = Pattern.compile("(&#([0-9]+));", Pattern.DOTALL);
		// Decimal references are resolved before hexadecimal ones; the decimal pattern needs a
		// digit after '#', so '&#x' forms are left for the second pass.
		Matcher numEntityMatcher = numEntityPattern.matcher(afterStr);
		StringBuffer numEntityStrBuf = new StringBuffer();
		while (numEntityMatcher.find()) {
			// The cast to char keeps only the low 16 bits, so code points above 0xFFFF do not
			// yield their character; quoteReplacement keeps '$' and '\' literal in the output.
			numEntityMatcher.appendReplacement(numEntityStrBuf, Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(numEntityMatcher.group(2),10))));
		}
		numEntityMatcher.appendTail(numEntityStrBuf);
		afterStr = numEntityStrBuf.toString();

		// Hex-numerical/referenced entities: &#xnumber;: &#x000022; -> "
		// should be followed by white-spaces like tab, linefeed or spaces, but this
		// is not checked!
		Pattern hexEntityPattern = Pattern.compile("(&#x([0-9a-fA-F]+));");
		Matcher hexEntityMatcher = hexEntityPattern.matcher(afterStr);
		StringBuffer hexEntityStrBuf = new StringBuffer();
		while (hexEntityMatcher.find()) {
			// A hex value that does not fit in an int makes parseInt throw NumberFormatException,
			// as a too long decimal value does above.
			hexEntityMatcher.appendReplacement(hexEntityStrBuf, Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(hexEntityMatcher.group(2), 16))));
		}
		hexEntityMatcher.appendTail(hexEntityStrBuf);
		afterStr = hexEntityStrBuf.toString();
		return afterStr;
	}
}
