package xtc.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server configuration. The values come from the class path resource <code>defaults.properties</code>,
 * overlaid by an optional file <code>config.properties</code> in the working directory. Both are read
 * once, when the class is first used. <code>set</code> changes only the value held in memory.
 */
public final class Config {

	static final String DEFAULTS_FILE = "defaults.properties";

	static final String CONFIG_FILE = "config.properties";

	/** Properties is synchronized, so concurrent get and set need no further locking. */
	private static final Properties props = new Properties();

	static {
		try {
			// The resource is null when missing; load accepts null, so only config.properties, or
			// nothing, is used.
			InputStream in = Config.class.getClassLoader().getResourceAsStream(DEFAULTS_FILE);
			InputStream over = null;
			File f = new File(CONFIG_FILE);
			if (f.isFile()) {
				over = new FileInputStream(f);
			}
			load(in, over);
		} catch (IOException e) {
			// A read failure fails class initialization, so every later use of Config fails too.
			throw new ExceptionInInitializerError(e);
		}
	}

	private Config() {
	}

	/**
	 * Replaces the values held by those of <code>defaults</code>, then of <code>overlay</code>;
	 * either stream may be null. Both streams are closed.
	 */
	static void load(InputStream defaults, InputStream overlay) throws IOException {
		// Both streams are loaded into a fresh Properties first, so a read failure leaves the held
		// values unchanged.
		Properties p = new Properties();
		try {
			if (defaults != null) {
				p.load(defaults);
			}
			if (overlay != null) {
				// Loaded second, so overlay values replace defaults with the same key.
				p.load(overlay);
			}
		} finally {
			if (defaults != null) {
				defaults.close();
			}
			if (overlay != null) {
				overlay.close();
			}
		}
		// Clear and putAll run under one lock on props.
		synchronized (props) {
			props.clear();
			props.putAll(p);
		}
	}

	/**
	 * @return the value of key, or null if the key is not configured
	 */
	public static String getString(String key) {
		return props.getProperty(key);
	}

	/**
	 * @return the raw value of key, or null if the key is not configured
	 */
	public static String check(String key) {
		return props.getProperty(key);
	}

	/**
	 * @throws NumberFormatException if the key is absent or its value is no integer
	 */
	public static int getInteger(String key) {
		// The value is trimmed, so " 12 " gives 12.
		return Integer.parseInt(value(key));
	}

	public static long getLong(String key) {
		return Long.parseLong(value(key));
	}

	public static double getDouble(String key) {
		return Double.parseDouble(value(key));
	}

	/**
	 * @return true if the value is "true" (ignoring case); false otherwise, also if absent
	 */
	public static boolean getBoolean(String key) {
		String v = props.getProperty(key);
		// Only "true" in any case counts; "yes" or "1" give false.
		return v != null && Boolean.parseBoolean(v.trim());
	}

	public static void set(String key, String value) {
		// Only the value in memory changes; a null value throws NullPointerException.
		props.setProperty(key, value);
	}

	public static void set(String key, boolean value) {
		props.setProperty(key, String.valueOf(value));
	}

	private static String value(String key) {
		String v = props.getProperty(key);
		if (v == null) {
			// An absent key throws NumberFormatException, so numeric callers catch one type for
			// both an absent and a malformed value.
			throw new NumberFormatException("Configuration key " + key + " not specified in "
					+ DEFAULTS_FILE + "/" + CONFIG_FILE + ".");
		}
		return v.trim();
	}
}
