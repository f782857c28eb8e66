/*
 * JUnit tests for converting a readable path pattern with PathRegExpProcessor, run under JUnit 4
 * through an adapter.
 */
package xtc.server.metaData;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;

import xtc.server.util.PathRegExpProcessor;

public class RegExpTest extends TestCase {
    PathRegExpProcessor regexp;
    
    public static Test suite() {
        return new JUnit4TestAdapter(RegExpTest.class);
    }
    
    public RegExpTest(String name) {
        super(name);
    }
    
    @Before
    public void setUp() {
        this.regexp = new PathRegExpProcessor();
    }
    
    @org.junit.Test
    public void testConvertReadFriendly2PatternChild() {
        String pattern = "c1c2c3c4c4";
        String expected = "c1c2c3c4c4";
        this.regexp.setReadFriendlyPattern(pattern);
        // A pattern made only of plain steps is expected to come back unchanged from the
        // conversion.
        assertTrue(regexp.getPatternString().equals(expected));
    }
    
    @org.junit.Test
    public void testConvertReadFriendly2PatternDescendent(){
        // The pattern names the first two steps and ends in d*; the test expects it to match a
        // path that goes on with four more steps.
        String pattern = "c1c2d*";
        String path = "c1c2c4c5c6c3";
        regexp.setReadFriendlyPattern(pattern);
        System.out.println(path);
        System.out.println(regexp.getPatternString());
        assertEquals(true, regexp.match(path));
    }
    
    @After
    public void tearDown() {
        regexp = null;
    }
}
