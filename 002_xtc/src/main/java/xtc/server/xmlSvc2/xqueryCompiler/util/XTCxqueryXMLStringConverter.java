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
		String afterStr = beforeStr.trim().replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&quot;", "\"").replaceAll("&apos;", "\'");

		// Numerical entities: &#number;: &#34; -> ", hex-numerical/referenced entities: &#xnumber;:
		// &#x000022; -> ", and &amp; -> &, all in one pass so that no decoded '&' is read again.
		// should be followed by white-spaces like tab, linefeed or spaces, but this
		// is not checked!
		Pattern hexEntityPattern = Pattern.compile("&(?:amp|#([0-9]+)|#x([0-9a-fA-F]+));");
		Matcher hexEntityMatcher = hexEntityPattern.matcher(afterStr);
		StringBuffer hexEntityStrBuf = new StringBuffer();
		while (hexEntityMatcher.find()) {
			// The cast to char keeps only the low 16 bits, so code points above 0xFFFF do not
			// yield their character; quoteReplacement keeps '$' and '\' literal in the output.
			// A value that does not fit in an int makes parseInt throw NumberFormatException.
			String entity = hexEntityMatcher.group(1) != null ? Character.toString((char) Integer.parseInt(hexEntityMatcher.group(1), 10))
					: hexEntityMatcher.group(2) != null ? Character.toString((char) Integer.parseInt(hexEntityMatcher.group(2), 16)) : "&";
			hexEntityMatcher.appendReplacement(hexEntityStrBuf, Matcher.quoteReplacement(entity));
		}
		hexEntityMatcher.appendTail(hexEntityStrBuf);
		afterStr = hexEntityStrBuf.toString();
		return afterStr;
	}
}
