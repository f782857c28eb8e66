/*
 * Turns parsed index definition parts into SingleIdxDefinition objects of type CONTENT, CAS, FLUX,
 * PATH or ELEMENT. Element names are resolved to vocabulary IDs through the DictionaryMgr. For CAS
 * and PATH, each path is stored together with the PCRs that the PathSynopsisMgr finds for its
 * string form. An optional type name is mapped to the key field type, with strings as the default.
 * The tx and loc arguments are used only where names or paths must be resolved.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * Creates the index definitions for IdxDefinitionParser: names are translated into vocabulary IDs
 * and paths into the PCRs of the document's path synopsis.
 */
public class IdxDefinitionBuilder {

	private final DictionaryMgr dictionary;
	private final PathSynopsisMgr pathSynopsisMgr;

	public IdxDefinitionBuilder(DictionaryMgr dictionary, PathSynopsisMgr pathSynopsisMgr) {
		this.dictionary = dictionary;
		this.pathSynopsisMgr = pathSynopsisMgr;
	}

	public SingleIdxDefinition createContentIndexDefinition(XTCtransaction tx, Locator loc, boolean element,
			boolean attribute, String typeName) throws XTCexception {
		// The element and attribute flags are independent. An unsupported type name throws
		// XTCexception before any definition is returned.
		SingleIdxDefinition def = new SingleIdxDefinition(IndexBuilder.TYPE.CONTENT);
		def.setElementContent(element);
		def.setAttributeContent(attribute);
		def.setKeyType(getKeyType(typeName));
		return def;
	}

	public SingleIdxDefinition createCASIndexDefinition(XTCtransaction tx, Locator loc,
			ArrayList<SimplePathExpr> paths, IndexBuilder.Clustering clustering, boolean unique, String typeName)
			throws XTCexception {
		SingleIdxDefinition def = new SingleIdxDefinition(IndexBuilder.TYPE.CAS);
		addPaths(tx, loc, def, paths);
		def.setClustering(clustering);
		def.setUnique(unique);
		def.setKeyType(getKeyType(typeName));

		// The definition counts as an attribute index if any one path ends on an attribute step;
		// an empty path list leaves it false.
		boolean attributeIndex = false;
		for (SimplePathExpr path : paths) {
			attributeIndex |= path.endsOnAttributeStep();
		}
		def.setAttributeIndex(attributeIndex);
		return def;
	}

	public SingleIdxDefinition createFluxIndexDefinition(XTCtransaction tx, Locator loc) throws XTCexception {
		// A FLUX definition carries only its type.
		return new SingleIdxDefinition(IndexBuilder.TYPE.FLUX);
	}

	public SingleIdxDefinition createPathIndexDefinition(XTCtransaction tx, Locator loc,
			ArrayList<SimplePathExpr> paths, IndexBuilder.Clustering clustering) throws XTCexception {
		SingleIdxDefinition def = new SingleIdxDefinition(IndexBuilder.TYPE.PATH);
		addPaths(tx, loc, def, paths);
		def.setClustering(clustering);
		return def;
	}

	public SingleIdxDefinition createSelectiveElementIndexDefinition(XTCtransaction tx, Locator loc,
			Map<String, IndexBuilder.Clustering> includes, IndexBuilder.Clustering clustering) throws XTCexception {
		SingleIdxDefinition def = new SingleIdxDefinition(IndexBuilder.TYPE.ELEMENT);
		// Each included name keeps its own clustering. If the stored value is null,
		// ElementIndexBuilder.getClustering later falls back to the clustering set below.
		for (Map.Entry<String, IndexBuilder.Clustering> include : includes.entrySet()) {
			def.addIncludingVocIDs(dictionary.getVocabularyID(tx, include.getKey()), include.getValue());
		}
		def.setClustering(clustering);
		return def;
	}

	/**
	 * @param excluded the names listed after EXCLUDING
	 */
	public SingleIdxDefinition createFilteredElementIndexDefinition(XTCtransaction tx, Locator loc,
			IndexBuilder.Clustering clustering, List<String> excluded) throws XTCexception {
		SingleIdxDefinition def = new SingleIdxDefinition(IndexBuilder.TYPE.ELEMENT);
		// Only excluded vocIDs are recorded, and the HashSet drops a repeated name or two names
		// that resolve to the same ID.
		Set<Integer> vocIDs = new HashSet<Integer>();
		for (String name : excluded) {
			vocIDs.add(dictionary.getVocabularyID(tx, name));
		}
		def.setExcludingVocIDs(vocIDs);
		def.setClustering(clustering);
		return def;
	}

	/**
	 * Adds the paths and the PCRs of the path synopsis nodes they reach. The path string keeps
	 * attribute steps (e.g. //@12), so that attribute paths yield the attributes' PCRs.
	 */
	private void addPaths(XTCtransaction tx, Locator loc, SingleIdxDefinition def, List<SimplePathExpr> paths)
			throws XTCexception {
		for (SimplePathExpr path : paths) {
			def.addPath(path);
			def.addPcrs(pathSynopsisMgr.getPCRsForPath(tx, loc, path.getPathAsString(tx, loc, dictionary)));
		}
	}

	/**
	 * Key types of the OF TYPE clause; without the clause keys are strings.
	 */
	private FieldType getKeyType(String typeName) throws XTCexception {
		if (typeName == null) {
			return FieldType.STRING;
		}

		// Lower-casing makes the match case-insensitive, so INT, Integer and int all give INTEGER;
		// decimal maps to DOUBLE as well.
		String name = typeName.toLowerCase();
		if (name.equals("string")) {
			return FieldType.STRING;
		} else if (name.equals("int") || name.equals("integer")) {
			return FieldType.INTEGER;
		} else if (name.equals("long")) {
			return FieldType.LONG;
		} else if (name.equals("double") || name.equals("decimal")) {
			return FieldType.DOUBLE;
		}
		// Any other name, for example date, fails with an XTCexception that names the type as
		// written.
		throw new XTCexception(getClass(), "getKeyType", "Unsupported key type %s.", typeName);
	}
}
