package xtc.server.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import xtc.server.XTCexception;

/**
 * Diagnostics of the server: trace lines, warnings, messages and exceptions. Every line goes to
 * standard output and, between startMgr and stopMgr, also to the file XTCdiag.log in the
 * directory of the key <code>dirLogFiles</code>.
 */
public final class XTCdiagMgr {

	private static final String LOG_FILENAME = "XTCdiag.log";

	public static Date xtcDbMgrStartDate;

	public static long xtcDbMgrStartMillis;

	/** Number of nodes shipped to DOM clients. */
	public static long MONITOR_NODESTODOMCLIENTS = 0;

	/** When true, printed documents show the DeweyID before each name and value. */
	public static boolean switchNodeID = false;

	private static PrintWriter log;

	private XTCdiagMgr() {
	}

	/**
	 * Opens the diagnostics log file (appending) in the directory <code>dirLogFiles</code>.
	 */
	public static synchronized void startMgr() {
		// A second start keeps the writer already open instead of opening the file again.
		if (log != null) {
			return;
		}
		String dir = Config.getString("dirLogFiles");
		try {
			// Appending keeps the lines of earlier runs. Autoflush writes each line at once, so
			// the file is complete even if stopMgr never runs.
			log = new PrintWriter(new FileWriter(new File(dir, LOG_FILENAME), true), true);
		} catch (IOException e) {
			// If the file cannot be opened, log stays null and lines go to standard output only;
			// no exception leaves startMgr.
			System.out.println("XTCdiagMgr: log file " + new File(dir, LOG_FILENAME) + " not opened: " + e);
		}
	}

	/**
	 * Flushes and closes the diagnostics log file.
	 */
	public static synchronized void stopMgr() {
		if (log != null) {
			log.close();
			log = null;
		}
	}

	/**
	 * Synchronized so that lines of concurrent callers do not interleave and stopMgr cannot close
	 * log mid-write.
	 */
	public static synchronized void println(String s) {
		System.out.println(s);
		if (log != null) {
			log.println(s);
		}
	}

	/**
	 * Prints a start/stop trace line. Phases: 1 constructor begins, 2/3 start begins/ends, 4 stop
	 * begins, 5/6 shutdown begins/ends, 7 constructor or stop done.
	 */
	public static void startStop(int phase, String component, String method, String info) {
		String what;
		switch (phase) {
		case 1: what = "constructing"; break;
		case 2: what = "starting"; break;
		case 3: what = "started"; break;
		case 4: what = "stopping"; break;
		case 5: what = "shutting down"; break;
		case 6: what = "shut down"; break;
		case 7: what = "done"; break;
		default: what = "phase " + phase; break;
		}
		println(timestamp() + " " + component + " [" + method + "] " + what
				+ (info == null || info.length() == 0 ? "" : " " + info));
	}

	/**
	 * Records the error and throws it as XTCexception with the given message.
	 * @throws XTCexception always
	 */
	public static void addException(int module, int code, String msg) throws XTCexception {
		println(timestamp() + " EXCEPTION " + module + "/" + code + ": " + msg);
		// The line is printed before the throw, so the error is recorded even if a caller swallows
		// the exception.
		throw new XTCexception(msg);
	}

	public static void addWarning(int module, int code, String msg) {
		println(timestamp() + " WARNING " + module + "/" + code + ": " + msg);
	}

	public static void addMessage(int module, int code, String msg) {
		println(timestamp() + " MESSAGE " + module + "/" + code + ": " + msg);
	}

	private static String timestamp() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe and its
		// callers are not synchronized.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
