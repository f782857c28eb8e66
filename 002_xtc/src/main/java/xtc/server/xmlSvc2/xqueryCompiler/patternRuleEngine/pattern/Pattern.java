package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;

/**
 * Represents a pattern that is sought for in a tree structure. 
 */
public interface Pattern{
	/**
	 * The transformer is later called with the id set through setPatternId.
	 */
	public void setTransformer(Transformer transformer);
	public void setPatternId(int patternId);
	
	/**
	 * A priority of -1 means no priority. PatternComparator sorts such patterns last.
	 */
	public void setPriority(int priority);
	
	public int getPriority();
	
	/**
	 * Returns an array of matchable-classnames (e. g. 'ForExpr.class') that this pattern is
	 * interested in. See MatchableCache's add and findMatchables methods.
	 * @return an array of class(names) this pattern is interested in.
	 */
	public String[] listenesTo();
	
	/**
	 * Gives notice to this pattern that a Matchable has been found and pattern should match against that new node.
	 * @param m the found Matchable
	 * @param deweyId the DeweyID of the match
	 */
	public void notifyNodeFound(Matchable m, LightID deweyId) throws XTCexception;
	
	/**
	 * Returns true if there are some matches that have been cached but are not yet requested by the transformer
	 * @return true if there are some matches that have not yet been requested by the transformer
	 */
	public boolean hasMoreMatches();
	
	/**
	 * Gives the next match that was cached by the pattern
	 * @return the next match
	 */
	public Match getNextMatch();
	
	/**
	 * Returns the number of cached matches.
	 * @return the number of cached matches
	 */
	public int matchesSize();
	
	/**
	 * Returns whether the pattern fulfills its expectations. If not, the match is discarded and a new one is requested from pattern
	 * @param m
	 * @return true if pattern approves this match
	 */
	public boolean matchDynamically(Match m) throws XTCexception; 
	
	/**
	 * Rule document implementers have to create transform() methods. After a match
	 * was found, this method decides how to proceed with the query. It has full control
	 * on the query graph to calls methods in the execute, decorator, or other yet to be
	 * implemented classes. This template method is responsible for a) notify the transformer so
	 * it can delete the match from the mesh or set it to 'retraverse=true' b) cache matches, use
	 * Match.getMatchable() to retrieve specific Matchable instances.
	 * @param m
	 * @throws XTCexception 
	 */
	public void transform(Match m) throws XTCexception;
	
	/**
	 * Resets this pattern
	 */
	public void clearPattern();
	
	/**
	 * Notifies pattern that tree structure was modified, i. e. 
	 * that a subtree denoted by top node root was changed. 
	 * @param root hit whose Matchable indicates the root of the changed subtree
	 * @see Transformer
	 */
	public void notifyModification(PatternNodeHit root) throws XTCexception;
	
	/**
	 * Tells pattern that node at position deweyId and its descendants were removed from tree 
	 * @param deweyId
	 */
	public void removeSubtreeAt(LightID deweyId) throws XTCexception;
	
	/**
	 * determines if pattern must be kept in rule-mesh even if all it matches have been transformed
	 * @return true if Pattern must stay in mesh even without current matches
	 */
	public boolean keepInMesh();
}
