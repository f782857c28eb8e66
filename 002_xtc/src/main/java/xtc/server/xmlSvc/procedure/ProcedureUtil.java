package xtc.server.xmlSvc.procedure;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import xtc.server.XTCexception;
import xtc.server.xmlSvc.procedure.buffer.BufferUtil;
import xtc.server.xmlSvc.procedure.buffer.ClearBuffers;
import xtc.server.xmlSvc.procedure.statistics.ListBuffer;
import xtc.server.xmlSvc.procedure.statistics.ListBuffers;
import xtc.server.xmlSvc.procedure.statistics.ListMem;
import xtc.server.xmlSvc.procedure.wise2008.Workload;
import xtc.server.xmlSvc.procedure.workload.GenerateQueryWorkload;
import xtc.server.xmlSvc.procedure.workload.InternalDomWalker;
import xtc.server.xmlSvc.procedure.workload.XPathScan;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Registry of the procedures callable by name (the lower-cased simple class
 * name) and helpers for their parameters. getProcedure hands out one instance
 * per name, created on its first lookup; executeProcedure runs that instance
 * only for dynamic procedures and a new one for the others.
 */
public final class ProcedureUtil {

	/** Name of the built-in procedure listing all procedures. */
	public static final String LIST = "list";

	/**
	 * A TreeMap makes list() print the procedures sorted by name. Only the static initializer
	 * writes this map.
	 */
	private static final Map<String, Supplier<Procedure>> FACTORIES = new TreeMap<String, Supplier<Procedure>>();

	/**
	 * computeIfAbsent on a ConcurrentHashMap creates at most one instance per name, even under
	 * concurrent lookups.
	 */
	private static final Map<String, Procedure> INSTANCES = new ConcurrentHashMap<String, Procedure>();

	static {
		register(AI.class, AI::new);
		register(GenerateXQuery.class, GenerateXQuery::new);
		register(GetFragmentRecordsTest.class, GetFragmentRecordsTest::new);
		register(GetScanPartitionTest.class, GetScanPartitionTest::new);
		register(IdxDefinitionsReadTest.class, IdxDefinitionsReadTest::new);
		register(Workload.class, Workload::new);
		register(BufferUtil.class, BufferUtil::new);
		register(ClearBuffers.class, ClearBuffers::new);
		register(GenerateQueryWorkload.class, GenerateQueryWorkload::new);
		register(InternalDomWalker.class, InternalDomWalker::new);
		register(XPathScan.class, XPathScan::new);
		register(ListBuffer.class, ListBuffer::new);
		register(ListBuffers.class, ListBuffers::new);
		register(ListMem.class, ListMem::new);
	}

	private ProcedureUtil() {
	}

	private static void register(Class<? extends Procedure> c, Supplier<Procedure> factory) {
		// Keys are lower-cased, so lookups must use lower-case names. Two classes with the same
		// simple name would share a key, and the later registration wins.
		FACTORIES.put(c.getSimpleName().toLowerCase(), factory);
	}

	/**
	 * @param name
	 *            the lower-cased simple class name of the procedure
	 * @return the procedure registered under the name, or null if there is
	 *         none
	 */
	public static Procedure getProcedure(String name) {
		Supplier<Procedure> factory = FACTORIES.get(name);
		if (factory == null) {
			return null;
		}
		// Every lookup of a name returns this same instance.
		return INSTANCES.computeIfAbsent(name, n -> factory.get());
	}

	/**
	 * Prepares and executes the procedure of the given name (case does not
	 * matter); "list" lists all procedures.
	 */
	public static XQueryResult executeProcedure(XTCxqueryContext context, String name, String... args)
			throws XTCexception {
		// A null name becomes "", which matches no procedure, so it ends in the unknown-procedure
		// error.
		String key = name == null ? "" : name.toLowerCase();
		if (LIST.equals(key)) {
			return new XQueryResult(list());
		}
		Procedure procedure = getProcedure(key);
		if (procedure == null) {
			throw new XTCexception(String.format("Unknown procedure '%s'; EXECUTE LIST lists all procedures.", name));
		}
		// a dynamic procedure keeps the contributors registered with it; the others keep the
		// state of one run in their fields (e.g. XPathScan appends to its query), so each run
		// gets a new instance
		if (!(procedure instanceof DynamicProcedure)) {
			// The cached instance from getProcedure is still created, and list() uses it; this run
			// gets its own fresh instance.
			procedure = FACTORIES.get(key).get();
		}
		// The lock keeps prepare and execute of one call together. A shared dynamic instance would
		// otherwise take parameters from another caller between the two steps.
		synchronized (procedure) {
			procedure.prepare(context, args);
			return procedure.execute();
		}
	}

	private static String list() {
		StringBuilder sb = new StringBuilder();
		for (String name : FACTORIES.keySet()) {
			// Listing creates the cached instance of every procedure not yet looked up.
			Procedure p = getProcedure(name);
			sb.append(p.getName()).append(" - ").append(p.getInfo()).append('\n');
			String[] parameters = p.getParameter();
			if (parameters != null) { // some procedures have no parameter list
				for (String parameter : parameters) {
					sb.append("    ").append(parameter).append('\n');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @throws XTCexception
	 *             with the parameter descriptions as usage if the number of
	 *             parameters is not within [min, max]
	 */
	public static void checkParameterCount(String[] params, int min, int max, String[] descriptions)
			throws XTCexception {
		// Null parameters count as none.
		int count = params == null ? 0 : params.length;
		if (count < min || count > max) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("Expected %s to %s parameters, got %s. Parameters:", min, max, count));
			// descriptions must not be null; an empty array gives the header line alone.
			for (String description : descriptions) {
				sb.append("\n  ").append(description);
			}
			throw new XTCexception(sb.toString());
		}
	}

	/**
	 * Parses <code>params[index]</code> as an int.
	 * 
	 * @param allowed
	 *            the allowed values, or null for any
	 * @param mandatory
	 *            if a missing or blank value is an error rather than the
	 *            default
	 */
	public static int getInt(String[] params, int index, String name, int defaultValue, int[] allowed,
			boolean mandatory) throws XTCexception {
		String value = value(params, index, name, mandatory);
		if (value == null) {
			return defaultValue;
		}
		int result;
		try {
			// The value is already trimmed, so " 7 " parses as 7.
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new XTCexception(String.format("Parameter %s: '%s' is not a number.", name, value));
		}
		if (allowed != null) {
			for (int a : allowed) {
				if (a == result) {
					return result;
				}
			}
			throw new XTCexception(String.format("Parameter %s: %s is not one of %s.", name, result,
					Arrays.toString(allowed)));
		}
		return result;
	}

	/**
	 * Returns <code>params[index]</code>.
	 * 
	 * @param allowed
	 *            the allowed values (case does not matter), or null for any
	 * @param mandatory
	 *            if a missing or blank value is an error rather than the
	 *            default
	 */
	public static String getString(String[] params, int index, String name, String defaultValue,
			String[] allowed, boolean mandatory) throws XTCexception {
		String value = value(params, index, name, mandatory);
		if (value == null) {
			return defaultValue;
		}
		if (allowed != null) {
			for (String a : allowed) {
				if (a.equalsIgnoreCase(value)) {
					// The value is returned as given, not in the allowed spelling; allowed {"ALL"}
					// and value "all" returns "all".
					return value;
				}
			}
			throw new XTCexception(String.format("Parameter %s: '%s' is not one of %s.", name, value,
					Arrays.toString(allowed)));
		}
		return value;
	}

	private static String value(String[] params, int index, String name, boolean mandatory)
			throws XTCexception {
		// An index past the end, a null entry and a blank entry all count as missing. A negative
		// index throws.
		String value = params != null && index < params.length && params[index] != null ? params[index].trim()
				: "";
		if (value.length() == 0) {
			if (mandatory) {
				throw new XTCexception(String.format("Parameter %s is missing.", name));
			}
			return null;
		}
		return value;
	}
}
