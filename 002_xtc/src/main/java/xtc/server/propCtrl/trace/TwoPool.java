/*
 * Command-line driver that reads a seed and a write ratio, then hands a shared Random and that
 * ratio to TwoPoolExp2 and runs its tests. The ratio defaults to 0, which the help text calls
 * read-only. The Random stays unseeded unless -s is given.
 */
package xtc.server.propCtrl.trace;

import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class TwoPool {
	private Random random;
	private double writePtage;
	private TwoPoolExp2 exp2;
	private boolean padding;
	private boolean groupClean;

	public TwoPool() {
		random = new Random();
		writePtage = 0;
	}

	public static void main(String[] args) {
		TwoPool exp = new TwoPool();
		exp.handleCmdLineArgs(args);
		exp.start();
	}

	/**
	 * exp2 is built only here, after option parsing, so it receives the seeded Random and the
	 * parsed ratio.
	 */
	private void start() {
		exp2 = new TwoPoolExp2(random, writePtage);
		exp2.runTests();
	}

	private void handleCmdLineArgs(String[] args) {
		repeatArgs(args);
		Options opts = new Options();
		opts.addOption("h", false, "print this information");
		opts.addOption("s", true, "seed for the random-number generator");
		opts
				.addOption("w", true,
						"percentage of write references, default to 0.00 (readonly)");
		CommandLine cmdLine = null;
		try {
			// A parse error prints usage and exits with status 1, while -h exits with status 0.
			cmdLine = new GnuParser().parse(opts, args);
		} catch (ParseException exp) {
			usage(opts);
			System.exit(1);
		}
		if (cmdLine.hasOption("h")) {
			usage(opts);
			System.exit(0);
		}
		if (cmdLine.hasOption("s")) {
			long seed = Long.parseLong(cmdLine.getOptionValue("s"));
			// The existing Random is reseeded rather than replaced, so start passes along this
			// same seeded object.
			random.setSeed(seed);
		}
		if (cmdLine.hasOption("w")) {
			writePtage = Double.parseDouble(cmdLine.getOptionValue("w"));
		}
	}

	void usage(Options opts) {
		HelpFormatter help = new HelpFormatter();
		help.printHelp(this.getClass().getSimpleName(), opts, true);
	}

	void repeatArgs(String[] args) {
		// The class name goes on its own line, and the arguments follow on the next.
		System.out.println(this.getClass().getSimpleName() + " ");
		for (int i = 0; i < args.length; i++)
			System.out.print(args[i] + " ");
		System.out.println();
	}
}
