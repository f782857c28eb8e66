/*
 * Exercises the XQuery lexer and parser on short queries: one test compares raw token types, and
 * the others parse a whole expression and compare its printed form. The types helper reads token
 * by token up to EOF, while parse also asserts that the parser used up the entire input and
 * collapses whitespace before comparing.
 */
package xtc.server.xmlSvc2.xqueryCompiler.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import antlr.NoViableAltForCharException;
import antlr.Token;
import antlr.TokenStreamRecognitionException;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class XTCxqueryLexerTest implements XTCxqueryParserTokenTypes {

	/**
	 * Collects token types until EOF; the EOF token itself is not added to the list.
	 */
	private static List<Integer> types(String query) throws Exception {
		XTCxqueryLexer lexer = new XTCxqueryLexer(new StringReader(query));
		List<Integer> types = new ArrayList<Integer>();
		for (Token t = lexer.nextToken(); t.getType() != EOF; t = lexer.nextToken()) {
			types.add(t.getType());
		}
		return types;
	}

	private static String parse(String query) throws Exception {
		XTCxqueryLexer lexer = new XTCxqueryLexer(new StringReader(query));
		XTCxqueryParser parser = new XTCxqueryParser(lexer, true);
		XTCxqueryExpression expr = parser.expr();
		// Fails the test when the expression stops early and leaves trailing input the grammar
		// could not continue with.
		assertEquals("whole query consumed", EOF, parser.LA(1));
		// Whitespace runs shrink to one blank and the ends are trimmed, so expected strings need
		// not follow the printer's exact layout.
		return expr.toString().replaceAll("\\s+", " ").trim();
	}

	@Test
	public void normalModeTokens() throws Exception {
		// The comment, which nests another comment one level deep, produces no tokens at all.
		assertEquals(java.util.Arrays.asList(SLASH, NCNAME, DSLASH, 99, DCOLON, NCNAME, LSQBRACKET, AT, NCNAME, GE,
				DECIMAL_LITERAL, LITERAL_and, DOT, NE, DOUBLE_LITERAL, RSQBRACKET, SLASH, DDOT, LLARROW, DOLLAR, NCNAME),
				types("/a//descendant-or-self::b[@c >= .5 and . != 1e3 (: note (: nested :) :)]/.. << $x"));
	}

	@Test
	public void pathExpression() throws Exception {
		// Abbreviated steps come back expanded: a plain name as child::, @ as attribute::, and ..
		// as parent::node(); the quoted literal prints without its quotes.
		assertEquals("/child::a/child::b[attribute::c = x]/parent::node()", parse("/a/b[@c=\"x\"]/.."));
	}

	@Test
	public void flworWithComparisons() throws Exception {
		// In the printed form > becomes &gt;, while the keyword comparison lt stays as written.
		assertEquals("for $x in doc(a.xml)//child::b where $x/attribute::c &gt; 5 and $x lt 7 return $x",
				parse("for $x in doc('a.xml')//b where $x/@c > 5 and $x lt 7 return $x"));
	}

	@Test
	public void stringLiteralsWithEscapesAndKeywords() throws Exception {
		// A doubled quote inside a literal stands for one quote, and a keyword or entity text
		// inside a literal stays plain string content.
		assertEquals("for \"x\" &lt; y", parse("\"for \"\"x\"\" &lt; y\""));
		assertEquals("it's", parse("'it''s'"));
	}

	@Test
	public void directElementConstructor() throws Exception {
		// Enclosed expressions in attributes and content are parsed, so 1+1 prints as 1 + 1; &amp;
		// prints as &, and {{lit}} stays text rather than becoming an enclosed expression.
		assertEquals("<a x=\"1{1 + 1}3\" y=\"q'r\" > text{$x}&more<b/> {{lit}}</a>",
				parse("<a x=\"1{1+1}3\" y='q''r'>text {$x} &amp; more<b/>{{lit}}</a>"));
	}

	@Test
	public void unterminatedCommentIsALexicalError() throws Exception {
		try {
			// A comment without its closing :) is a lexer error: NoViableAltForCharException
			// wrapped in TokenStreamRecognitionException.
			parse("1 (: no end");
			fail();
		} catch (TokenStreamRecognitionException e) {
			assertTrue(e.recog instanceof NoViableAltForCharException);
		}
	}
}
