package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.ExistsFunction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;

/**
 * Compiles a query (parse, normalisation, QGM, restructuring, plan generation) with the default
 * processor and runs the plan; the query reads no stored document.
 */
public class XTCxqueryProcessor01Test {

	@Rule
	public TemporaryFolder planOutput = new TemporaryFolder();

	private String run(String query) throws Throwable {
		String previous = Config.getString("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath");
		Config.set("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath", planOutput.getRoot().getPath());
		try {
			XTCxqueryProcessor01 processor = new XTCxqueryProcessor01(null, null, null, null);
			XQueryResult result = processor.process(null, query, XQueryResult.ResultType.STRING, false);
			return result.getStringResult().replaceAll("\\s+", " ").trim();
		} finally {
			Config.set("xtc.server.xmlSvc.XTCxqueryProcessor.outputPath", previous);
		}
	}

	/** the where clause becomes a range predicate (RangeQueryDetectionPattern) */
	@Test
	public void queryIsCompiledToAPlanAndRun() throws Throwable {
		assertEquals("<a n=\"2\"> <b> 20 </b> <b> 30 </b> </a>",
				run("<a n=\"{1 + 1}\">{for $x in (1, 2, 3, 4) where data($x) > 1 and 3 >= data($x) return <b>{$x * 10}</b>}</a>"));
	}

	/** the outer select is fused into the sorted inner one (SelectFusionPattern) */
	@Test
	public void nestedForIsFused() throws Throwable {
		assertEquals("1 2 3", run("for $x in (for $y in (3, 1, 2) order by $y return $y) return $x"));
	}

	/** a let that returns only its variable is replaced by the bound expression (LetPattern) */
	@Test
	public void letReturningItsVariableIsInlined() throws Throwable {
		assertEquals("1 2 3", run("let $s := (1, 2, 3) return $s"));
	}

	/** a select that returns the position of its for variable is not fused into its input */
	@Test
	public void positionalVariableIsReturned() throws Throwable {
		assertEquals("1 2 3", run("for $x at $i in (10, 20, 30) return $i"));
	}

	/** computed constructors with empty content give an empty attribute and empty elements */
	@Test
	public void computedConstructorsWithEmptyContent() throws Throwable {
		assertEquals("<r a=\"\"> <e/> <f/> </r>", run("<r>{attribute a {}}{element e {}}{element {\"f\"} {}}</r>"));
	}

	/** each of two adjacent wildcards of jcr:like is a wildcard */
	@Test
	public void likeWithAdjacentWildcards() throws Throwable {
		assertEquals("true true", run("(jcr:like(\"ab\", \"__\"), jcr:like(\"abc\", \"a%%\"))"));
	}

	/** xs: constructor functions are resolved */
	@Test
	public void schemaConstructorFunctions() throws Throwable {
		assertEquals("6 false", run("(xs:integer(5) + 1, xs:boolean(0))"));
	}

	/** a value comparison of two empty sequences is not true, so the where clause keeps no row */
	@Test
	public void valueComparisonOfEmptySequencesIsNotTrue() throws Throwable {
		assertEquals("", run("for $x in (1, 2) where () eq () return $x"));
	}

	/** idiv divides by the divisor itself, not by the divisor cut to an integer */
	@Test
	public void idivByFractionalDivisor() throws Throwable {
		assertEquals("14", run("7 idiv 0.5"));
		assertEquals("2", run("7 idiv 2.5"));
	}

	/** adjacent text nodes are joined without a blank; adjacent atomic values keep one */
	@Test
	public void adjacentTextInConstructedElement() throws Throwable {
		assertEquals("<a> xy </a>", run("element a {text {\"x\"}, text {\"y\"}}"));
		assertEquals("<a> 1 2 </a>", run("<a>{1, 2}</a>"));
	}

	/** a block whose tuple variables have no correlated input is read from its first variable */
	@Test
	public void secondVariableWithWhere() throws Throwable {
		assertEquals("2 3", run("for $x in (1, 2, 3) let $y := (2, 3) where $x = $y return $x"));
		assertEquals("12 13 23", run("for $x in (1, 2, 3) for $y in (2, 3) where $x < $y return $x * 10 + $y"));
	}

	/** a where conjunct that no outer for clause binds stays in the where clause */
	@Test
	public void whereConjunctOnPositionIsKept() throws Throwable {
		assertEquals("12", run("for $a in (1, 2) for $b at $i in (10, 20) where $a > 1 and $i = 1 return $a + $b"));
	}

	/** an escaped ampersand is decoded once, so the entity text after it stays text */
	@Test
	public void escapedAmpersandInStringLiteral() throws Throwable {
		assertEquals("a&quot;b", run("\"a&amp;quot;b\""));
	}

	/** the atomic values of a computed attribute's content are separated by a blank; direct value parts run together */
	@Test
	public void computedAttributeWithSeveralValues() throws Throwable {
		assertEquals("<r b=\"x1y\" a=\"1 2\"/>", run("<r b=\"x{1}y\">{attribute a {1, 2}}</r>"));
	}

	/** fn:exists is true for a non-empty argument whatever its truth value */
	@Test
	public void existsOfFalseValue() throws Throwable {
		ExistsFunction exists = new ExistsFunction();
		exists.setArguments(new PalItem[] { new PalInteger(0) });
		assertTrue(exists.evaluate(null).booleanValue());
	}

	/** fn:string returns a string, so two results compare as strings */
	@Test
	public void stringOfNumberIsAString() throws Throwable {
		assertEquals("true", run("string(10) < string(9)"));
	}

	/** a sequence of integers does not match an element sequence case, so the default branch is taken */
	@Test
	public void typeswitchOfIntegersOverElementCase() throws Throwable {
		assertEquals("other", run("typeswitch ((1, 2)) case $e as element()* return \"el\" default return \"other\""));
	}
}
