package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * This class is the abstract implementation of a pattern. 
 */
public abstract class AbstractPattern implements Pattern{
		protected ArrayList<Match> matches;
		private int id;
		protected PatternNode patternRoot;
		protected Transformer transformer;
		protected PatternNode[] patternNodes;
		private int iteratorPos;
		
		/* translation context the pattern was created with; may be null */
		protected QgmTranslationContext translationContext;
		
		/* full integer value of the priority; -1 means no priority */
		protected int priority;
		
		/**
		 * Creating an empty pattern without priority
		 */
		public AbstractPattern(){
			this.patternRoot = null;
			this.transformer = null;
			this.patternNodes = null;
			this.iteratorPos = 0;
			this.matches = new ArrayList<Match>();
			this.translationContext = null;
			this.priority = -1;
		}
		
		/**
		 * Creating an empty pattern without priority that keeps the given translation context
		 */
		public AbstractPattern(QgmTranslationContext tctx){
			this.patternRoot = null;
			this.transformer = null;
			this.patternNodes = null;
			this.iteratorPos = 0;
			this.matches = new ArrayList<Match>();
			this.translationContext = tctx;
			this.priority = -1;
		}
		
		@Override
		public void setPriority(int priority) {
			this.priority = priority;	
		}
		
		@Override
		public int getPriority() {
			return priority;
		}
		
		public void setTransformer(Transformer transformer){
			this.transformer = transformer;
		}
		
		public void setPatternId(int id){
			this.id = id;
		}
		
		/**
		 * By default a pattern leaves the mesh once none of its matches remain.
		 */
		public boolean keepInMesh(){
			return false;
		}
		
		public void notifyNodeFound(Matchable m, LightID deweyId) throws XTCexception{
			
			// patternRoot must be set before the first notification.
			patternRoot.notifyNodeFound(m, deweyId);
			
			if(patternRoot.matchesStructure()){
				
				// The nested matches are taken before the pattern nodes are cleared, so the next
				// structural match starts from empty state.
				ArrayList<MatchNode> result = patternRoot.calculateNestedMatches();
				
				patternRoot.clearPatternNode();
				for(MatchNode matchNode : result){
					Match found = new Match(this, matchNode);
					matches.add(found);
					// The transformer is notified once per match, always with this pattern's id.
					transformer.notifyMatchFound(id);
				}
			}
			
		}
		
		/**
		 * Returns true if there are some matches that were not yet requested by the transformer
		 */
		public boolean hasMoreMatches(){
			return ( matches != null && iteratorPos < matches.size());
		}
		
		public int matchesSize(){
			if(matches == null){
				return 0;
			} else {
				return matches.size();
			}
		}
		
		public Match getNextMatch(){
			// Precondition is that hasMoreMatches() is true. After the last cached match is handed
			// out, the cursor and list are reset. For example, with 2 matches the second call
			// returns matches[1] and leaves an empty list.
			iteratorPos++;
			Match result = matches.get(iteratorPos-1);
			if(!hasMoreMatches()){
				iteratorPos = 0;
				matches = new ArrayList<Match>();
			} 
			return result;
		}
		
		public String[] listenesTo(){
			return patternRoot.listenesTo();
		}
		
		protected PatternNode[] exposePatternNodes(){
			return patternRoot.exposePatternNodes();
		}
		
		/**
		 * {@inheritDoc} as Pattern#clearPattern()
		 */
		public void clearPattern(){
			patternRoot.clearPatternNode();
			matches = new ArrayList<Match>();
			iteratorPos = 0;
		}
		
		/**
		 * {@inheritDoc} as Pattern#matchDynamically(Match)
		 */
		public boolean matchDynamically(Match match) throws XTCexception{
			// The default approves every match.
			return true;
		}
		
		/**
		 * Notifies this pattern that a restructuring occurred on a subtree spanned by root node
		 */
		public void notifyModification(PatternNodeHit modifiedNode) throws XTCexception{
			//traverse through subtree of Matchable (subtree was changed) and set all retraverse flags
			//to false
			Matchable rootMatchable = modifiedNode.getHitMatchable();
			// This is a breadth-first walk that clears the retraverse flag on the whole changed
			// subtree before the transformer is told about the change.
			ArrayList<Matchable> nextMatchables = new ArrayList<Matchable>();
			nextMatchables.add(rootMatchable);
			while(!nextMatchables.isEmpty()){
				Matchable next = nextMatchables.remove(0);
				next.setRetraverse(false);
				for(Matchable s : next.getChildren()){
					nextMatchables.add(s);
				}
			}
			//...then pass modification on to transformer
			transformer.notifyModification(modifiedNode); 
		}
		
		/**
		 * Notifies this pattern that the subtree at LightID deweyId was removed.
		 */
		public void removeSubtreeAt(LightID deweyId) throws XTCexception{
			// patternNodes is null after either constructor, so a subclass must fill it before
			// this is called.
			for(PatternNode pn : patternNodes){
				//tell pattern node to remove any matches
				pn.removeDescendantOrSelfOf(deweyId); 
			}
		}
		
		/**
		 * After a match was found, this method should do something with that match and inform transformer
		 * @param m
		 */
		public abstract void transform(Match m) throws XTCexception;
}
