/*
 * Tests the static configuration. Defaults are read from the class path. An overlay stream's
 * values win over the base stream, and " 3 " is read as 3. Absent keys give null, false or an
 * exception depending on the getter. Config state is static, so each test reloads the defaults
 * afterwards to leave nothing behind for other tests.
 */
package xtc.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {

	@After
	public void restore() throws Exception {
		// A null overlay reloads the shipped defaults alone.
		Config.load(Config.class.getClassLoader().getResourceAsStream(Config.DEFAULTS_FILE), null);
	}

	@Test
	public void defaultsComeFromTheClassPath() {
		assertNotNull(Config.getString("xtc.server.store.store.root"));
		assertEquals(0, Config.getInteger("xtc.server.xmlSvc.XTCxqueryProcessor.version"));
	}

	@Test
	public void overlayWinsAndMissingKeysAreAbsent() throws Exception {
		Config.load(stream("a=1\nb=2\nflag=true\n"), stream("b= 3 \n"));
		assertEquals(1, Config.getInteger("a"));
		assertEquals(3, Config.getInteger("b"));
		assertEquals(true, Config.getBoolean("flag"));

		assertNull(Config.getString("missing"));
		assertNull(Config.check("missing"));
		assertFalse(Config.getBoolean("missing"));
		try {
			// A missing key reads as null in getString and as false in getBoolean, but getInteger
			// throws NumberFormatException.
			Config.getInteger("missing");
			fail("a missing integer key must throw");
		} catch (NumberFormatException e) {
			// expected
		}
		// A boolean set through set is read back by check in its string form.
		Config.set("missing", true);
		assertEquals("true", Config.check("missing"));
	}

	private static ByteArrayInputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
