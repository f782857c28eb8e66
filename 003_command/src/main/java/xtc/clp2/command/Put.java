/*
 * Implements the PUT/STORE command: it parses the words after the source path into a
 * PutInfoObject, fills in a default target name, passes the object to the connection's put call
 * and builds a one-line summary of what was stored. Option words match case-insensitively in long
 * or short form, and within each of the three mode groups only the first option given takes
 * effect. AS, IN and WITH each consume the token that follows them, and WITH may be followed by
 * TYPE and a type name. An unknown token raises an XTCexception before anything is sent. The
 * summary reads its settings back from the same PutInfoObject, so options that were not given show
 * whatever that object holds.
 */
package xtc.clp2.command;

import java.util.StringTokenizer;

import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Put extends AbstractCommand {

	/**
	 * Both entries are accepted names for this command; the first one is used in USAGE and in the
	 * HELP examples.
	 */
	public final static String[] NAMES = { "PUT", "STORE" };

	private final static String USAGE = NAMES[0]
			+ " <name/dir> [SINGLE] [FULL] [SERVER] [AS <targetName>] [IN <cntNo>] [WITH <comprMode> [TYPE <comprType>]]";

	private final static String INFO = "Puts the given document, directory, or collection into the database.";

	/**
	 * The letters in parentheses are the short forms that call accepts alongside the long option
	 * names.
	 */
	private final static String HELP = "Possible options are the following pairs (defaults marked by an asterisk (*)):\n"
			+ "+ SINGLE      (I) -- when the document(s) shall be stored as single instances\n"
			+ "+ COLLECTION* (O) -- when the document(s) shall be stored as a collection with index sharing\n"
			+ "+ FULL        (F) -- when the document/directory shall be stored in full storage mode\n"
			+ "+ PATH*       (P) -- when the document/directory shall be stored in path-oriented storage mode\n"
			+ "+ FULL_U     (FU) -- when the document/directory shall be stored in full storage mode and uncompressed DeweyIDs\n"
			+ "+ PATH_U     (PU) -- when the document/directory shall be stored in path-oriented storage mode and uncompressed DeweyIDs\n"
			+ "+ CLIENT*     (C) -- when the document/directory resides in the filesystem of the client\n"
			+ "+ SERVER      (S) -- when the document/directory already resides in the filesystem of the server\n\n\n\n"
			+ "A `targetName' is optional. If not specified, the document or collection will have the same\n"
			+ "name as the source(s) in the file system.\n\n"
			+ "A `cntNo' is optional. If not specified, the document or collection will be stored in the most\n"
			+ "suitable container automatically.\n\n"
			+ "A `comprMode' is optional or '-1'. If not specified, the document's or collection's content will not be\n"
			+ "compressed at all. Possible options are '0' for separate document-wide compression, or a system-wide\n"
			+ "provided compressionIdx no.\n"
			+ "`comprType' is optional if comprMode is '0'.\n"
			+ "Valid options are 'huffman'(default) and 'wordbook'\n"
			+ "Examples:\n  "
			+ NAMES[0]
			+ " sample.xml FULL AS my.xml\n  "
			+ NAMES[0]
			+ " sample.xml I,F,S IN 4 WITH g\n  " + NAMES[0] + " /path-to/mycollection AS coll1\n\n";

	public Put() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(final XTCconnection cconnection, final String... args)
			throws XTCexception {
		// Gains one line for each option that is skipped because its group was already set.
		String warnings = "";
		if (args.length < 1)
			return new XTCxqueryResult(USAGE);

		final PutInfoObject info = new PutInfoObject();
		// memory for parsing complexity reduction and consistency check
		boolean clientServerSet = false;
		boolean storageSet = false;
		boolean collectionSet = false;

		// args[0] is always taken as the source and is never parsed as an option, so "PUT FULL"
		// stores a source named FULL.
		info.setSource(args[0]);

		int idx = 1;
		while (idx < args.length) {
			// AS needs a following token. When AS is the last word, the length check fails, no
			// other branch matches, and the syntax-error exception is thrown. A later AS
			// overwrites the target set by an earlier one.
			if (args[idx].compareToIgnoreCase("AS") == 0 && idx + 1 < args.length) {
				info.setTarget(args[idx + 1]);

				idx++;
			} else if (args[idx].compareToIgnoreCase("SINGLE") == 0
					|| args[idx].compareToIgnoreCase("I") == 0) {
				if (collectionSet)
					warnings += "Warning: single/collection storage already set, option ignored.\n";
				else {
					info.setCollectionMode(PutInfoObject.COLLECTION_MODE.SINGLE);
					collectionSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("COLLECTION") == 0
					|| args[idx].compareToIgnoreCase("O") == 0) {
				if (collectionSet)
					warnings += "Warning: single/collection storage already set, option ignored.\n";
				else {
					info.setCollectionMode(PutInfoObject.COLLECTION_MODE.COLLECTION);
					collectionSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("FULL") == 0
					|| args[idx].compareToIgnoreCase("F") == 0) {
				if (storageSet)
					warnings += "Warning: full/path-oriented storage already set, option ignored.\n";
				else {
					info.setStorageMode(PutInfoObject.STORAGE_MODE.FULL);
					storageSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("PATH") == 0
					|| args[idx].compareToIgnoreCase("P") == 0) {
				if (storageSet)
					warnings += "Warning: full/path-oriented storage already set, option ignored.\n";
				else {
					info.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
					storageSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("FULL_U") == 0
					|| args[idx].compareToIgnoreCase("FU") == 0) {
				if (storageSet)
					warnings += "Warning: full/path-oriented storage already set, option ignored.\n";
				else {
					info.setStorageMode(PutInfoObject.STORAGE_MODE.FULL_UNCOMRESSED);
					storageSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("PATH_U") == 0
					|| args[idx].compareToIgnoreCase("PU") == 0) {
				if (storageSet)
					warnings += "Warning: full/path-oriented storage already set, option ignored.\n";
				else {
					info.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS_UNCOMPRESSED);
					storageSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("CLIENT") == 0
					|| args[idx].compareToIgnoreCase("C") == 0) {
				if (clientServerSet)
					warnings += "Warning: client/server storage already set, option ignored.\n";
				else {
					info.setDocumentSource(PutInfoObject.DOCUMENT_SOURCE.CLIENT);
					clientServerSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("SERVER") == 0
					|| args[idx].compareToIgnoreCase("S") == 0) {
				if (clientServerSet)
					warnings += "Warning: client/server storage already set, option ignored.\n";
				else {
					info.setDocumentSource(PutInfoObject.DOCUMENT_SOURCE.SERVER);
					clientServerSet = true;
				}
			} else if (args[idx].compareToIgnoreCase("IN") == 0 && idx + 1 < args.length) {
				// Only the first IN is applied, while getCntNo() is still -1. A non-numeric or
				// non-positive number is dropped silently, but idx++ still consumes it. For
				// example, "IN 0 IN 4" ignores 0 and then takes 4.
				if (info.getCntNo() == -1)
					try {
						final int parseInt = Integer.parseInt(args[idx + 1]);
						if (parseInt > 0)
							info.setCntNo(parseInt);
					} catch (final NumberFormatException e) {
					}
				idx++;
			} else if (args[idx].compareToIgnoreCase("WITH") == 0 && idx + 1 < args.length) {
				// The mode is only set while the compression is still NO_COMPRESSION. A
				// non-numeric value leaves it unchanged without an error, and the value token is
				// still skipped.
				if (info.getCompression() == PutInfoObject.NO_COMPRESSION)
					try {
						info.setCompression(Integer.parseInt(args[idx + 1]));
					} catch (final NumberFormatException e) {
					}
				idx++;
				// After the idx++ above, idx points at the mode value. For "WITH 0 TYPE huffman",
				// args[idx+1] is TYPE and args[idx+2] is the type name. An unrecognised name
				// leaves the type unchanged, and idx += 2 lands on the name so that the loop's
				// increment moves past it.
				if (args.length > idx + 2 && args[idx + 1].compareToIgnoreCase("TYPE") == 0) {
					if (info.getCompressionType() == PutInfoObject.COMPRESSION_TYPE.NONE)
						if (args[idx + 2].toLowerCase().equals("wordbook"))
							info.setCompressionType(PutInfoObject.COMPRESSION_TYPE.WORDBOOK);
						else if (args[idx + 2].toLowerCase().equals("wordbookes"))
							info.setCompressionType(PutInfoObject.COMPRESSION_TYPE.WORDBOOKES);
						else if (args[idx + 2].toLowerCase().equals("huffman"))
							info.setCompressionType(PutInfoObject.COMPRESSION_TYPE.HUFFMAN);
					idx += 2;
				}
			} else
				throw new XTCexception("\nSyntax error in 'PUT' command at " + args[idx]
						+ "; nothing stored.\n");

			// Every branch leaves idx on the last token it consumed, so this single increment
			// moves to the next unread word.
			idx++;
		}

		// With no AS, the target is the last non-empty "/"-separated part of the source.
		// "/path-to/mycollection" gives "mycollection" and "dir/" gives "dir". A source made only
		// of slashes leaves the name empty.
		if (info.getTarget() == null) {
			String name = "";
			final StringTokenizer tokenizer = new StringTokenizer(info.getSource(), "/");
			while (tokenizer.hasMoreElements())
				name = tokenizer.nextToken();
			info.setTarget(name);
		}

		// The byte count returned by put is shown in the summary through formattedBytes.
		final long bytes = cconnection.put(info);
		String result = "Document(s) " + info.getSource() + " (" + formattedBytes(bytes) + ")";		
		
		if (info.getDocumentSource() == PutInfoObject.DOCUMENT_SOURCE.CLIENT)
			result += " from CLIENT in";
		else
			result += " from SERVER in";

		// A storage mode outside these four values adds no mode text.
		if (info.getStorageMode() == PutInfoObject.STORAGE_MODE.ELEMENTLESS)
			result += " PATH-ORIENTED mode";
		else if (info.getStorageMode() == PutInfoObject.STORAGE_MODE.FULL)
			result += " FULLSTORAGE mode";
		else if (info.getStorageMode() == PutInfoObject.STORAGE_MODE.FULL_UNCOMRESSED)
			result += " FULLSTORAGE mode expanded DEWEYIDs";
		else if (info.getStorageMode() == PutInfoObject.STORAGE_MODE.ELEMENTLESS_UNCOMPRESSED)
			result += " PATH-ORIENTED mode expanded DEWEYIDs";

		if (info.getCompression() == PutInfoObject.NO_COMPRESSION)
			result += " without compression";
		else if (info.getCompression() == PutInfoObject.NEW_COMPRESSION)
			result += " with SPECIFIC compression";
		else
			result += " with server-wide compression no. " + info.getCompression();

		// -1 is shown as automatic container selection.
		if (info.getCntNo() == -1)
			result += " in AUTOMATIC container";
		else
			result += " in container " + String.valueOf(info.getCntNo());
		
		result += " as " + info.getTarget() + " successfully stored.\n";

		return new XTCxqueryResult(result);
	}
	
	/**
	 * Picks the largest binary unit the value reaches and divides as a double, so the number has
	 * no fixed rounding. For example, 1536 gives "1.5KB" and 1000000 gives "976.5625KB". Values of
	 * 2^30 bytes or more are shown in GB.
	 */
	private String formattedBytes(final long bytes){
		if (bytes<1024)
			return bytes+"B";
		if (bytes<1024*1024)
			return bytes/(double)1024+"KB";
		if (bytes<1024*1024*1024)
			return bytes/(double)(1024*1024)+"MB";
		return bytes/(double)(1024*1024*1024)+"GB";
	}
}
