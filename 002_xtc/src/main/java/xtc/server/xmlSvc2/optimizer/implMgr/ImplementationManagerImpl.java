/*
 * Maps logical query plan operators to the physical operators the optimizer can choose between.
 * getAlternatives dispatches on the plan's class and returns one or more ImplementationImpl
 * entries. For an Access step it first asks the private indexAvailable whether the document's
 * index list, obtained through the query context, offers an element, path, content or CAS index.
 * indexAvailable and searchForCasIndexMatch return the first fitting SingleIdxDefinition in list
 * order, or null. getImplementation gives one fixed choice for four operator kinds, and the public
 * index checks let other optimizer code test for path, content and CAS indexes directly.
 */
package xtc.server.xmlSvc2.optimizer.implMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Implementation of the ImplementationManager.
 * 
 */
public class ImplementationManagerImpl implements ImplementationManager {
	/**
	 * Package-private, so only code in this package can create instances.
	 */
	ImplementationManagerImpl() {
		super();

	}

	/**
	 * Builds the candidate list in a fixed order: index-based alternatives come before the generic
	 * fallback. An operator kind not listed here, or a case that yields no candidate, ends in
	 * MissingImplementationException instead of an empty list.
	 */
	@Override
	public List<Implementation> getAlternatives(Plan plan,
			XTCxqueryContext context) throws MissingImplementationException {
		SingleIdxDefinition singleIdx;
		ArrayList<Implementation> ret = new ArrayList<Implementation>();
		SingleIdxDefinition idxCur = null;
		if (plan instanceof Access) {
			Access access = (Access) plan;
			// A document access has exactly one physical form, so no index lookup is attempted.
			if (access.getAccessType() == Access.AccessType.DOCUMENT) {
				ret.add(new ImplementationImpl(PhysicalOperator.DocumentRootAccess, Implementation.Type.ACCESS));
			} else {
				// Node tests other than name tests skip every index lookup and receive only the
				// DocumentIndexScan fallback added below.
				if (access.getNodeTest() instanceof XTCxqueryNameTest) {
					XTCxqueryNameTest nt = (XTCxqueryNameTest) access
							.getNodeTest();
					// Element accesses may use element, path or CAS indexes. Attribute sequence
					// accesses instead look for content and CAS indexes with attributeStep set, so
					// that CAS paths are built as //@name.
					if (!access.isAttributeSequenceAccess()) {
						String testString = nt.getName();
						// A missing name is treated as a wildcard; the element index lookup then
						// returns null for "*", so no ElementIndexScan is offered.
						if (testString == null) {
							testString = "*";
						}

						if ((idxCur = indexAvailable(IndexType.ELEMENT_INDEX,
								testString, access.getLocator(), context,
								false)) != null) {
							ret.add(new ImplementationImpl(PhysicalOperator.ElementIndexScan, Implementation.Type.INDEX_SCAN,
									idxCur));
						}
						// These lookups receive the raw name, which may be null; indexAvailable
						// maps null to "*" itself. Path and CAS index scans are translated for
						// sequence accesses only.
						if (access.getAccessType() == Access.AccessType.SEQUENCE
								&& (idxCur = indexAvailable(IndexType.PATH_INDEX, nt
								.getName(), access.getLocator(), context, false)) != null) {
							ret.add(new ImplementationImpl(PhysicalOperator.PathIndexScan, Implementation.Type.INDEX_SCAN,
									idxCur));
						}
						if (access.getAccessType() == Access.AccessType.SEQUENCE
								&& (idxCur = indexAvailable(IndexType.CAS_INDEX, nt
								.getName(), access.getLocator(), context, false)) != null) {
							ret.add(new ImplementationImpl(PhysicalOperator.CasIndexScan, Implementation.Type.INDEX_SCAN,
									idxCur));
						}
					} 
					else {
						// Any content index that covers attributes or all content qualifies; the
						// name is not checked for this type.
						if ((idxCur = indexAvailable(IndexType.ATTRIBUTE_CONTENT_INDEX, nt
								.getName(), access.getLocator(), context, true)) != null) {
							ret.add(new ImplementationImpl(PhysicalOperator.ContentIndexScan, Implementation.Type.INDEX_SCAN,
									idxCur));
						}
						if ((idxCur = indexAvailable(IndexType.CAS_INDEX, nt
								.getName(), access.getLocator(), context, true)) != null) {
							ret.add(new ImplementationImpl(PhysicalOperator.CasIndexScan, Implementation.Type.INDEX_SCAN,
									idxCur));
						}
					}
				}
				// Added for every non-document access whether or not an index matched, so this
				// branch never leaves the list empty.
				ret
						.add(new ImplementationImpl(PhysicalOperator.DocumentIndexScan, Implementation.Type.ACCESS));
			}
		} else if (plan instanceof StructuralJoin) {
			// A structural join always gets two candidates: a stack-based join and a
			// navigation-based one.
			ret.add(new ImplementationImpl(PhysicalOperator.StackTree, Implementation.Type.ST_JOIN));
			ret.add(new ImplementationImpl(PhysicalOperator.NavTree, Implementation.Type.NAVIGATION));
		} else if (plan instanceof IndexAccess) {
			// The index is already fixed by the plan, so it is passed through unchanged; only path
			// and CAS definitions can be turned into scans.
			singleIdx = ((IndexAccess) plan).getSingleIdxDef();
			IndexBuilder.TYPE idxTyp = singleIdx.getType();
			if (idxTyp == IndexBuilder.TYPE.PATH) {
				ret.add(new ImplementationImpl(PhysicalOperator.PathIndexScan, Implementation.Type.INDEX_SCAN,
						singleIdx));
			} else if (idxTyp == IndexBuilder.TYPE.CAS) {
				ret.add(new ImplementationImpl(PhysicalOperator.CasIndexScan, Implementation.Type.INDEX_SCAN,
						singleIdx));
			} else {
				throw new MissingImplementationException("Index type " + idxTyp
						+ " not supported yet!");
			}
		} else if (plan instanceof TwigJoin) {
			ret.add(new ImplementationImpl(PhysicalOperator.TwigOptimal, Implementation.Type.HT_JOIN));
		} else if (plan instanceof GroupBy) {
			ret.add(new ImplementationImpl(PhysicalOperator.GroupBy, Implementation.Type.GROUP_BY));
		} else if (plan instanceof Select) {
			Select sel = (Select) plan;
			if (sel.getPredicate() == null) {
				ret.add(new ImplementationImpl(PhysicalOperator.Select, Implementation.Type.SELECT));
			} else {
				QgmExpression pre = sel.getPredicate();
				// Join alternatives are offered only when the predicate is a comparison over
				// exactly two tuple variables; any other predicate falls back to a plain Select.
				if ((pre.getExpression() instanceof XTCxqueryComparisonExpr)
						&& (sel.getTupleVariables().size() == 2)) {
					XTCxqueryComparisonExpr comp = (XTCxqueryComparisonExpr) pre
							.getExpression();
					// Equality, either general or value, can be hashed or merged. Other value
					// comparisons can only be merged. A node comparison adds nothing here and is
					// caught by the empty-list check below.
					if ((comp.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON)
							|| (comp.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)) {
						ret.add(new ImplementationImpl(PhysicalOperator.ValueHashJoin, Implementation.Type.SELECT));
						ret.add(new ImplementationImpl(PhysicalOperator.ValueMergeJoin, Implementation.Type.SELECT));
					} 
					else if (!comp.isNodeComparison()) {
						ret.add(new ImplementationImpl(PhysicalOperator.ValueMergeJoin, Implementation.Type.SELECT));
						
					}

				} 
				else {
					ret.add(new ImplementationImpl(PhysicalOperator.Select, Implementation.Type.SELECT));
				}
			}
		} else if (plan instanceof Merge) {
			ret.add(new ImplementationImpl(PhysicalOperator.Merge, Implementation.Type.MERGE));
		} 
		else if (plan instanceof Quantified) {
			ret.add(new ImplementationImpl(PhysicalOperator.Quantified, Implementation.Type.QUANTIFIED));
		} else if (plan instanceof Reference) {
			ret.add(new ImplementationImpl(PhysicalOperator.Reference,Implementation.Type.REFERENCE));
		} else if (plan instanceof Set) {
			ret.add(new ImplementationImpl(PhysicalOperator.Set, Implementation.Type.SET));
		} else if ((plan instanceof Split) || (plan instanceof SplitRef)) {
			ret.add(new ImplementationImpl(PhysicalOperator.Split, Implementation.Type.SPLIT));
		} else if (plan instanceof Sort) {
			ret.add(new ImplementationImpl(PhysicalOperator.Sort, Implementation.Type.SORT));
		} else if (plan instanceof Project) {
			ret.add(new ImplementationImpl(PhysicalOperator.Project, Implementation.Type.PROJECT));
		} else if (plan instanceof DistinctDocOrder) {
			ret.add(new ImplementationImpl(PhysicalOperator.DistinctDocOrder, Implementation.Type.DDO));
		} else if (plan instanceof Unnest) {
			ret.add(new ImplementationImpl(PhysicalOperator.Unnest, Implementation.Type.UNNEST));
		} else {
			
			throw new MissingImplementationException(
					"There is no physical alternative for QGM operator "
							+ plan.getClass().getSimpleName());
		}

		// Reached with an empty list, for example, by a Select whose predicate is a node
		// comparison over two tuple variables.
		if (ret.size() == 0) {
			throw new MissingImplementationException(
					"Could not find at least one physical operator for plan "
							+ plan.getId() + "(" + plan.getClass()
							.getSimpleName() + ")");
		}
		return ret;
	}

	/**
	 * Checks if an index is available
	 * 
	 * @param type
	 *            The type of index that you are looking for.
	 * @param nameTest
	 *            The name test for the index, null is treated as *
	 * @param loc
	 *            The document for which the existence of an index should be
	 *            checked
	 * @param context
	 *            The query context
	 * @param attributeStep
	 *            Whether the name test is for an attribute step
	 * @return The index if it is available else null
	 */

	private SingleIdxDefinition indexAvailable(IndexType type,
			String nameTest, Locator loc, XTCxqueryContext context, boolean attributeStep) {
		// Holds the definition under test in the element and content loops.
		SingleIdxDefinition tmp = null;
		try {
			// An XTCexception from the index list or the vocabulary lookup is caught below,
			// printed, and reported as null, the same as "no index".
			List indices = context.getIndexes(loc);
			XTCtransaction ta = context.getTransaction();

			if (indices == null) {// No indices for this document available
				return null;
			}
			if (nameTest == null) {
				nameTest = "*";
			}
			if (type == IndexType.ELEMENT_INDEX) {
				if ("*".equals(nameTest)) {
					// Element index does not make sense for name tests that
					// contain *
					return null;
				}
				Iterator it = indices.iterator();
				while (it.hasNext()) {
					tmp = (SingleIdxDefinition) it.next();
					if (tmp.getType() != IndexBuilder.TYPE.ELEMENT) {
						continue;
					}
					if (!tmp.isAllElement()) {
						continue;
					}
					// The name is resolved to its vocabulary ID through the document's dictionary
					// within the current transaction. The first ELEMENT index that covers all
					// elements and contains that ID is returned.
					if (!tmp.elementIndexContainsVocID(loc.getDictionary()
							.getVocabularyID(ta, nameTest))) {
						continue;
					}
					return tmp;
				}
				return null;
			} else if (type == IndexType.PATH_INDEX) {
				for (SingleIdxDefinition curIdx : (List<SingleIdxDefinition>) indices) {
					if (curIdx.getType() != IndexBuilder.TYPE.PATH) {
						continue;
					}
					Iterator pathIt = curIdx.getPaths().iterator(); // Check the
					// paths
					// of the
					// index
					while (pathIt.hasNext()) {
						SimplePathExpr nextPath = (SimplePathExpr) pathIt
								.next();
						// A path index matches when one of its paths is a single descendant step
						// with the same element name, e.g. a //title path for the name "title".
						if ((nextPath.getSteps().size() == 1)
								&& (nextPath.getFirstStep().getAxis() == SimplePathExpr.SpeAxes.DESCENDANT)
								&& (nextPath.getFirstStep().getElementName()
										.equals(nameTest))) {
							return curIdx;
						}
						// A generic path index is returned on its first path examined, even if
						// that path did not match the name.
						if (curIdx.isGeneric()) {
							return curIdx;
						}
					}
				}
				return null;
			} else if ((type == IndexType.ATTRIBUTE_CONTENT_INDEX)
					|| (type == IndexType.ALL_CONTENT_INDEX)) {
				Iterator it = indices.iterator();
				while (it.hasNext()) {
					tmp = (SingleIdxDefinition) it.next();
					if (tmp.getType() != IndexBuilder.TYPE.CONTENT) {
						continue;
					}
					if ((tmp.isAttributeContent()) || (tmp.isAllContent())) {
						return tmp;
					}
				}
				return null;
			} else if (type == IndexType.ELEMENT_CONTENT_INDEX) {
				Iterator it = indices.iterator();
				while (it.hasNext()) {
					tmp = (SingleIdxDefinition) it.next();
					if (tmp.getType() != IndexBuilder.TYPE.CONTENT) {
						continue;
					}
					if (tmp.isElementContent()) {
						return tmp;
					}
				}
				return null;
			} else if (type == IndexType.CAS_INDEX) {
				String type2 = "";
				String xpathStr = "";
				String allElementPath = "";
				// An empty name and "*" both become "*". For example, attributeStep true with "*"
				// gives "//@*", and false with "title" gives "//title".
				if((nameTest.equals(""))||(nameTest.equals("*"))){
					allElementPath = "*";
				}
				else{
					allElementPath = nameTest;
				}
				if(attributeStep)
					type2= "//@";
				else
					type2 = "//";
				xpathStr = type2 + allElementPath;
				// The built string must equal the textual form of a CAS index path exactly.
				return this.searchForCasIndexMatch(loc, context,indices, xpathStr);
			} 
			else {
				// Type not supported yet
				return null;
			}
		} catch (XTCexception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	private SingleIdxDefinition searchForCasIndexMatch(Locator loc,
			XTCxqueryContext context, List<SingleIdxDefinition> indices,String xpathStr)throws XTCexception{
		// Only CAS definitions are considered. Each of their paths is compared by toString to the
		// requested expression, and the first match in list order wins.
		for (SingleIdxDefinition singleIdxDefinition : indices) {
			if(singleIdxDefinition.getType()!= IndexBuilder.TYPE.CAS){
				continue;
			}
			for (SimplePathExpr curPathExp : singleIdxDefinition.getPaths()) {
					String curPathStrg = curPathExp.toString();
					if(curPathStrg.equals(xpathStr)){
						return singleIdxDefinition;
					}
			}
		}
		return null;
	}


	/**
	 * Gives a single fixed choice without consulting indexes. A structural join is accepted only
	 * when it is marked for navigation; every other plan type throws.
	 */
	@Override
	public Implementation getImplementation(Plan plan)
			throws MissingImplementationException {
		if (plan instanceof StructuralJoin) {
			if (((StructuralJoin) plan).isMapToNavigation()) {
				return new ImplementationImpl(PhysicalOperator.NavTree, Implementation.Type.NAVIGATION);
			}
			throw new MissingImplementationException("No implementation found");
		}
		if (plan instanceof Sort) {
			return new ImplementationImpl(PhysicalOperator.Sort, Implementation.Type.SORT);
		}
		if (plan instanceof Project) {
			return new ImplementationImpl(PhysicalOperator.Project, Implementation.Type.PROJECT);
		}
		if (plan instanceof DistinctDocOrder) {
			return new ImplementationImpl(PhysicalOperator.DistinctDocOrder, Implementation.Type.DDO);
		}
		throw new MissingImplementationException("No implementation found");
	}

	/**
	 * Compares the two paths through their string forms, resolved with the current transaction,
	 * the locator and the dictionary manager. The index type is not checked, so the first index of
	 * any type with an equal path is returned.
	 */
	@Override
	public SingleIdxDefinition indexAvailable(XTCxqueryContext context,
			Locator locator, SimplePathExpr path) {
		try {
			List<SingleIdxDefinition> indices = context.getIndexes(locator);
			if (indices == null) {// No indices for this document available
				return null;
			}
			for (SingleIdxDefinition singleIdxDefinition : indices) {
				for (SimplePathExpr curPathExp : singleIdxDefinition.getPaths()) {
					if (curPathExp.getPathAsString(context.getTransaction(),
							locator, context.getMetaDataMgr()
									.getDictionaryMgr())
							.equals(
									path.getPathAsString(context
											.getTransaction(), locator, context
											.getMetaDataMgr()
											.getDictionaryMgr()))) {
						return singleIdxDefinition;
					}
				}
			}
			return null;

		} catch (XTCexception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Returns a match only when attributeStep is true. For element steps this method always
	 * returns null, whatever content indexes exist.
	 */
	@Override
	public SingleIdxDefinition isContentIndexAvailable(XTCxqueryContext context,
			Locator loc, boolean attributeStep) {
		List<SingleIdxDefinition> tmp = context
				.getIndexes(loc);
		if (tmp == null) {// No indices for this document available
			return null;
		}
		for (SingleIdxDefinition idx : tmp) {
			if ((idx.getType() == IndexBuilder.TYPE.CONTENT) && attributeStep) {
				if (idx.isAttributeContent() || idx.isAllContent()) {
					return idx;
				}
			}
		}
		return null;

	}

	/**
	 * Delegates to the private CAS lookup, so a null name is treated as "*" and the //@ or //
	 * prefix follows attributeStep.
	 */
	@Override
	public boolean isCasIndexAvailable(XTCxqueryContext context, Locator loc,
			boolean attributeStep, String nameTest) {

		if (indexAvailable(IndexType.CAS_INDEX, nameTest, loc, context,
				attributeStep) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Index kinds requested from the private indexAvailable; each selects one matching branch
	 * there.
	 */
	private enum IndexType {
		ELEMENT_INDEX, PATH_INDEX, CAS_INDEX, ATTRIBUTE_CONTENT_INDEX, ELEMENT_CONTENT_INDEX, ALL_CONTENT_INDEX;
	}
}
