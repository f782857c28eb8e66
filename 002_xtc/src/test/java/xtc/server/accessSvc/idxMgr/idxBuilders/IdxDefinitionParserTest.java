/*
 * Drives the index definition grammar end to end. Each test hands a text of CREATE statements to
 * parse. parse runs an IdxDefinitionParser over it with an IdxDefinitionBuilder, and that builder
 * is wired to two dynamic proxies. The dictionary proxy hands out vocabulary IDs from the
 * vocabulary map, and the path synopsis proxy answers PCR lookups from the pcrs map. A test
 * therefore fills pcrs first with the path strings the builder will ask for, then checks the
 * definitions that come back.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import antlr.RecognitionException;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;

/**
 * Parses the examples of the CREATE INDEX help (CreateIndex command) through lexer, parser and
 * definition builder.
 */
public class IdxDefinitionParserTest {

	/** vocabulary: names get IDs 1, 2, ... in order of first lookup */
	private final Map<String, Integer> vocabulary = new HashMap<String, Integer>();

	/** path synopsis: PCRs of the path strings of vocabulary IDs */
	private final Map<String, Set<Integer>> pcrs = new HashMap<String, Set<Integer>>();

	private List<SingleIdxDefinition> parse(String definitions) throws Throwable {
		// Only getVocabularyID is answered, with the name taken from the second argument; any
		// other call fails with UnsupportedOperationException naming the method, so a builder
		// needing more of the dictionary fails loudly.
		DictionaryMgr dictionary = proxy(DictionaryMgr.class, (p, method, args) -> {
			if (method.getName().equals("getVocabularyID")) {
				String name = (String) args[1];
				if (!vocabulary.containsKey(name)) {
					// IDs follow the map size: the first new name gets 0 + 1 = 1, the next 2, and
					// a repeated name keeps the ID it got first.
					vocabulary.put(name, vocabulary.size() + 1);
				}
				return vocabulary.get(name);
			}
			throw new UnsupportedOperationException(method.getName());
		});
		PathSynopsisMgr pathSynopsis = proxy(PathSynopsisMgr.class, (p, method, args) -> {
			if (method.getName().equals("getPCRsForPath")) {
				// The path string is the third argument and is looked up as is; an unknown path
				// yields an empty set rather than null.
				Set<Integer> result = pcrs.get(args[2]);
				return (result != null) ? result : Collections.emptySet();
			}
			throw new UnsupportedOperationException(method.getName());
		});

		IdxDefinitionParser parser = new IdxDefinitionParser(new StringReader(definitions));
		return parser.indexDefinitions(new IdxDefinitionBuilder(dictionary, pathSynopsis), null, null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Test
	public void elementIndexExample() throws Throwable {
		List<SingleIdxDefinition> defs = parse("CREATE ELEMENT INDEX");

		assertEquals(1, defs.size());
		assertEquals(IndexBuilder.TYPE.ELEMENT, defs.get(0).getType());
		assertEquals(IndexBuilder.Clustering.SPLID, defs.get(0).getClustering());
		assertTrue(defs.get(0).isAllElement());
	}

	@Test
	public void casAndPathIndexExample() throws Throwable {
		// the IDs the vocabulary above gives xtc:id, author and publisher
		pcrs.put("//@1", new HashSet<Integer>(Arrays.asList(11)));
		pcrs.put("//2", new HashSet<Integer>(Arrays.asList(12)));
		// publisher has two PCRs, so the path index over author and publisher must collect 12 plus
		// 13 and 14, three in all.
		pcrs.put("//3", new HashSet<Integer>(Arrays.asList(13, 14)));

		List<SingleIdxDefinition> defs = parse(
				"CREATE UNIQUE CAS INDEX PATHS //@xtc:id; CREATE PATH INDEX PATHS //author,//publisher in 2");

		assertEquals(2, defs.size());

		SingleIdxDefinition cas = defs.get(0);
		assertEquals(IndexBuilder.TYPE.CAS, cas.getType());
		assertTrue(cas.unique());
		assertTrue(cas.isAttributeIndex());
		assertEquals(FieldType.STRING, cas.getKeyType());
		assertEquals(new HashSet<Integer>(Arrays.asList(11)), cas.getPCRs());
		// The CAS statement names no container and reports -1, while "in 2" on the path statement
		// gives container 2.
		assertEquals(-1, cas.getContainerID());

		SingleIdxDefinition path = defs.get(1);
		assertEquals(IndexBuilder.TYPE.PATH, path.getType());
		assertFalse(path.unique());
		assertEquals(2, path.getPaths().size());
		assertEquals(new HashSet<Integer>(Arrays.asList(12, 13, 14)), path.getPCRs());
		assertEquals(2, path.getContainerID());
	}

	@Test(expected = RecognitionException.class)
	public void keywordInMixedCaseIsNoKeyword() throws Throwable {
		// Keywords are matched only in upper case, so the mixed-case spelling is rejected with a
		// RecognitionException.
		parse("Create element index");
	}
}
