/*
 * Command-line entry point that echoes its arguments, picks a Replayer subclass from -t, copies
 * the remaining options into its fields and calls run. Generator-only options are applied only
 * when the chosen object is a TraceGen, which includes TraceGen2P.
 */
package xtc.server.propCtrl.trace;

import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class TraceReplay {

	/**
	 * Set only by handCmdlineArgs, which main must call before run.
	 */
	Replayer replayer;

	public static void main(String[] args) {
		TraceReplay replay = new TraceReplay();
		replay.repeatArgs(args);
		// Parsing must come before run because it is what creates the replayer.
		replay.handCmdlineArgs(args);
		replay.replayer.run();
	}

	private void handCmdlineArgs(String[] args) {
		Options opts = new Options();
		opts.addOption("h", "help", false, "print this info");
		opts.addOption("m", "mode", true, "mode");
		opts.addOption("f", "file", true, "input file name");
		opts.addOption("n", "container-file", true, "container file");
		opts.addOption("b", "buffer-size", true, "buffer size");
		opts.addOption("p", "page-size", true, "page size");
		opts.addOption("c", "clear-buffer", false, "clear buffer");

		opts.addOption("t", "trace-type", true, "trace type");
		// generator only
		opts.addOption("o", "out", true, "output file name");
		opts.addOption("rc", "rCnt", true, "point access count");
		opts.addOption("sc", "sCnt", true, "sequential access count");
		opts.addOption("u", "update", true, "update ratio");
		opts.addOption("sl", "scan-length", true, "scan length");
		opts.addOption("mn", "max-page-no", true, "max page number");
		opts.addOption("s", "seed", true, "seed for random generator");
		opts.addOption("l", "locality", true, "locality");

		CommandLine cl = null;
		try {
			cl = new PosixParser().parse(opts, args);
		} catch (ParseException e) {
			// A parse error prints usage and exits with status 0.
			prtUsage(opts);
			System.exit(0);
			Logger.getLogger(this.getClass()).warn(e.getMessage());
			return;
		}
		// Giving no options at all is treated like -h.
		if (cl.hasOption("h") || cl.getOptions().length == 0) {
			prtUsage(opts);
			System.exit(0);
		}

		// Without -t, the base Replayer is used.
		if (cl.hasOption("t")) {
			replayer = createReplayer(cl.getOptionValue("t"));
		} else
			replayer = new Replayer();

		if (cl.hasOption("m")) {
			// The mode is matched by its upper-cased name, so -m ignores case; an unknown name
			// makes Enum.valueOf throw IllegalArgumentException.
			replayer.mode = Replayer.Mode.valueOf(cl.getOptionValue("m").toUpperCase());
		}
		if (cl.hasOption("f")) {
			replayer.fileName = cl.getOptionValue("f");
		}
		if (cl.hasOption("n")) {
			replayer.storeRoot = cl.getOptionValue("n");
		}
		if (cl.hasOption("b")) {
			// Numeric options go through Integer.parseInt, so a non-number ends the run with
			// NumberFormatException.
			replayer.bufferSize = Integer.parseInt(cl.getOptionValue("b"));
		}
		if (cl.hasOption("p")) {
			replayer.pageSize = Integer.parseInt(cl.getOptionValue("p"));
		}
		if (cl.hasOption("c")) {
			replayer.clearBuffer = true;
		}

		// TraceGen
		if (replayer instanceof TraceGen) {
			// Generator options are set after the shared ones, and only those given on the command
			// line replace TraceGen's field defaults.
			TraceGen g = (TraceGen) replayer;
			if (cl.hasOption("o")) {
				g.outputFilename = cl.getOptionValue("o");
			}
			if (cl.hasOption("rc")) {
				g.rCnt = Integer.parseInt(cl.getOptionValue("rc"));
			}
			if (cl.hasOption("sc")) {
				g.sCnt = Integer.parseInt(cl.getOptionValue("sc"));
			}
			if (cl.hasOption("u")) {
				g.updateRatio = Double.parseDouble(cl.getOptionValue("u"));
			}
			if (cl.hasOption("sl")) {
				g.scanLength = Integer.parseInt(cl.getOptionValue("sl"));
			}
			if (cl.hasOption("mn")) {
				g.maxPageNo = Integer.parseInt(cl.getOptionValue("mn"));
			}
			if (cl.hasOption("s")) {
				g.seed = Integer.parseInt(cl.getOptionValue("s"));
			}
			if (cl.hasOption("l")) {
				g.locality = Double.parseDouble(cl.getOptionValue("l"));
			}
		}
	}

	private Replayer createReplayer(String s) {
		// Type names compare without regard to case, so e.g. wkout yields ReplayerWKOutput.
		if (s.equalsIgnoreCase("SPC"))
			return new ReplayerSPC();
		else if (s.equalsIgnoreCase("WK"))
			return new ReplayerWK();
		else if (s.equalsIgnoreCase("WKOUT"))
			return new ReplayerWKOutput();
		else if (s.equalsIgnoreCase("GEN"))
			return new TraceGen();
		else if (s.equalsIgnoreCase("XTC"))
			return new XReplayer();
		else if (s.equalsIgnoreCase("TWCUT"))
			return new XReplayerTW();
		else if (s.equalsIgnoreCase("2P"))
			return new TraceGen2P();
		else if (s.equalsIgnoreCase("NATIVE"))
			return new NativeReplayer();
		// An unknown type is reported on stderr but does not stop the run; it falls back to the
		// base Replayer.
		System.err.println("unknown trace type");
		return new Replayer();
	}

	void prtUsage(Options opts) {
		HelpFormatter help = new HelpFormatter();
		help.printHelp(this.getClass().getSimpleName(), opts, true);
	}

	void repeatArgs(String[] args) {
		// Prints the current time and the raw command line before any parsing, so each run's
		// output records its arguments.
		System.out.format("%s%n", new Date(System.currentTimeMillis()));
		System.out.format("%s ", this.getClass().getSimpleName());
		for (int i = 0; i < args.length; i++)
			System.out.print(args[i] + " ");
		System.out.println();
	}
}
