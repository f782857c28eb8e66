/*
 * Parses a token stream of index definition statements into SingleIdxDefinition objects, one per
 * statement, looking at one token ahead. indexDefinitions loops over statements. For each,
 * indexDefinition reads CREATE, picks one of five kind rules (content, element, CAS, flux, path)
 * from the next keyword, and then reads an optional IN clause that sets the container ID. Each
 * kind rule gathers its clauses into locals through the shared rules index, ofType, paths, path,
 * qname and clustering. It then calls the matching IdxDefinitionBuilder factory with the caller's
 * transaction and locator. Actions run only while inputState.guessing is 0, so the trial match
 * inside qname has no side effects.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

// Keyword token types are written as numbers; each number is the keyword's index in _tokenNames.
public class IdxDefinitionParser extends LLkParser       implements IdxDefinitionParserTokenTypes
 {

/**
 * Wraps the reader in an IdxDefinitionLexer and parses with one token of lookahead.
 */
public IdxDefinitionParser(Reader reader) {
  this(new IdxDefinitionLexer(reader));
}

/**
 * k is the lookahead depth. Assigning tokenNames lets error messages print names from _tokenNames
 * instead of bare numbers.
 */
protected IdxDefinitionParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

public IdxDefinitionParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected IdxDefinitionParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public IdxDefinitionParser(TokenStream lexer) {
  this(lexer,1);
}

/**
 * Shares its token position and guessing counter with whatever else holds the same state object,
 * using one token of lookahead.
 */
public IdxDefinitionParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
}

	/**
	 * Returns the definitions in input order. At least one statement is required: if the first
	 * token is not CREATE or create, NoViableAltException is thrown. Parsing stops quietly at the
	 * first later statement that does not start with one of these keywords.
	 */
	public final ArrayList<SingleIdxDefinition>  indexDefinitions(IdxDefinitionBuilder builder, XTCtransaction tx,Locator loc) throws RecognitionException, TokenStreamException, XTCexception {
		ArrayList<SingleIdxDefinition> idxDefs = new ArrayList<SingleIdxDefinition>();
		
		SingleIdxDefinition def=null;
		
		
		{ // ( ... )+
		int _cnt3=0;
		_loop3:
		do {
			// Tokens 45 and 46 are CREATE and create; a statement can only start with one of them.
			if (((LA(1)==45) || (LA(1)==46))) {
				def=indexDefinition(builder,tx,loc);
				// def is null during a trial match, so it is added to the list only during a real
				// parse.
				if ( inputState.guessing==0 ) {
					idxDefs.add(def);
				}
			}
			else {
				// _cnt3 counts parsed statements. With zero the input has no statement at all and
				// is rejected; otherwise the loop simply ends.
				if ( _cnt3>=1 ) { break _loop3; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt3++;
		} while (true);
		}
		return idxDefs;
	}
	
	/**
	 * Grammar: CREATE kind-rule [IN NCNAME]. The kind rule consumes its own keywords, so this
	 * method only dispatches and then handles the container suffix on the returned definition.
	 */
	public final SingleIdxDefinition  indexDefinition(IdxDefinitionBuilder builder, XTCtransaction tx,Locator loc) throws RecognitionException, TokenStreamException, XTCexception {
		SingleIdxDefinition def=null;
		
		
		create();
		{
		// The leading kind keyword picks the rule. For example, "create unique cas index ..." sees
		// 16 (UNIQUE) here and goes to casIndex, which accepts an optional UNIQUE before CAS.
		switch ( LA(1)) {
		case 5:
		case 6:
		{
			def=contentIndex(builder,tx,loc);
			break;
		}
		case 10:
		case 11:
		{
			def=elementIndex(builder,tx,loc);
			break;
		}
		case 16:
		case 17:
		case 18:
		case 19:
		{
			def=casIndex(builder,tx,loc);
			break;
		}
		case 22:
		case 23:
		{
			def=fluxIndex(builder,tx,loc);
			break;
		}
		case 24:
		case 25:
		{
			def=pathIndex(builder,tx,loc);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// After the kind rule, EOF or the next CREATE ends the statement. IN or in must be
		// followed by an NCNAME container ID; any other token is a syntax error.
		switch ( LA(1)) {
		case EOF:
		case 45:
		case 46:
		{
			break;
		}
		case 55:
		case 56:
		{
			in();
			// The token is captured before match, because match advances the stream past it.
			Token containerID_ = LT(1);
			match(NCNAME);
			if ( inputState.guessing==0 ) {
				def.setContainerID(containerID_.getText());
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return def;
	}
	
	/**
	 * Consumes the statement keyword in either spelling. Every keyword in this grammar is lexed as
	 * two token types, one upper case and one lower case.
	 */
	public final void create() throws RecognitionException, TokenStreamException {
		
		
		switch ( LA(1)) {
		case 45:
		{
			match(45);
			break;
		}
		case 46:
		{
			match(46);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
	}
	
	/**
	 * Grammar: CONTENT INDEX [OF TYPE NCNAME] [FOR (ELEMENT|ATTRIBUTE|ALL) CONTENT]. The type name
	 * stays null when the OF clause is absent.
	 */
	public final SingleIdxDefinition  contentIndex(IdxDefinitionBuilder builder, XTCtransaction tx,Locator loc) throws RecognitionException, TokenStreamException, XTCexception {
		SingleIdxDefinition def = null;
		
		
		String typename=null;
		// Without a FOR clause both element and attribute content are covered, the same as FOR ALL
		// CONTENT.
		boolean element=true;
		boolean attribute=true;
		
		
		{
		switch ( LA(1)) {
		case 5:
		{
			match(5);
			break;
		}
		case 6:
		{
			match(6);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		index();
		{
		// The OF TYPE clause is optional. The accepted tokens that end it (EOF, FOR, CREATE, IN)
		// are exactly what may follow in this rule or in indexDefinition.
		switch ( LA(1)) {
		case 51:
		case 52:
		{
			ofType();
			Token typename_ = LT(1);
			match(NCNAME);
			if ( inputState.guessing==0 ) {
				typename=typename_.getText();
			}
			break;
		}
		case EOF:
		case 8:
		case 9:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// FOR narrows what is indexed. For example, "for attribute content" leaves attribute=true
		// and element=false.
		switch ( LA(1)) {
		case 8:
		case 9:
		{
			{
			switch ( LA(1)) {
			case 8:
			{
				match(8);
				break;
			}
			case 9:
			{
				match(9);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 10:
			case 11:
			{
				{
				switch ( LA(1)) {
				case 10:
				{
					match(10);
					break;
				}
				case 11:
				{
					match(11);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				if ( inputState.guessing==0 ) {
					element=true; attribute=false;
				}
				break;
			}
			case 12:
			case 13:
			{
				{
				switch ( LA(1)) {
				case 12:
				{
					match(12);
					break;
				}
				case 13:
				{
					match(13);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				if ( inputState.guessing==0 ) {
					attribute=true; element=false;
				}
				break;
			}
			case 14:
			case 15:
			{
				{
				switch ( LA(1)) {
				case 14:
				{
					match(14);
					break;
				}
				case 15:
				{
					match(15);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				if ( inputState.guessing==0 ) {
					attribute=true; element=true;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// The FOR clause must end with the CONTENT keyword again (5 or 6).
			switch ( LA(1)) {
			case 5:
			{
				match(5);
				break;
			}
			case 6:
			{
				match(6);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case EOF:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		// The builder is called only during a real parse; during a trial match this rule returns
		// null.
		if (inputState.guessing==0) {
			def=builder.createContentIndexDefinition(tx,loc,element,attribute,typename);
		}
		return def;
	}
	
	/**
	 * Grammar: [UNIQUE] CAS INDEX PATHS path {, path} [OF TYPE NCNAME] [WITH (PCR|SPLID)
	 * CLUSTERING]. The clauses must appear in this order.
	 */
	public final SingleIdxDefinition  casIndex(IdxDefinitionBuilder builder, XTCtransaction tx,Locator loc) throws RecognitionException, TokenStreamException, XTCexception {
		SingleIdxDefinition def=null;
		
		
		String typename=null;
		// Defaults when clauses are omitted: not unique, no type name, SPLID clustering.
		boolean uniq=false;
		ArrayList<SimplePathExpr> exps=null;
		IndexBuilder.Clustering c=IndexBuilder.Clustering.SPLID;
		
		
		{
		// Seeing CAS directly (18/19) skips UNIQUE; any other token fails here.
		switch ( LA(1)) {
		case 16:
		case 17:
		{
			{
			switch ( LA(1)) {
			case 16:
			{
				match(16);
				break;
			}
			case 17:
			{
				match(17);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				uniq=true;
			}
			break;
		}
		case 18:
		case 19:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 18:
		{
			match(18);
			break;
		}
		case 19:
		{
			match(19);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		index();
		{
		// The PATHS keyword (20/21) is required before the path list.
		switch ( LA(1)) {
		case 20:
		{
			match(20);
			break;
		}
		case 21:
		{
			match(21);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		exps=paths();
		{
		switch ( LA(1)) {
		case 51:
		case 52:
		{
			ofType();
			Token typename_ = LT(1);
			match(NCNAME);
			if ( inputState.guessing==0 ) {
				typename=typename_.getText();
			}
			break;
		}
		// 38 and 39 are WITH and with: a clustering clause may follow the type clause, so they end
		// the optional type clause without error.
		case EOF:
		case 38:
		case 39:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 38:
		case 39:
		{
			c=clustering();
			break;
		}
		case EOF:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// exps holds at least one SimplePathExpr, because paths always parses one path before its
		// comma loop.
		if ( inputState.guessing==0 ) {
			def=builder.createCASIndexDefinition(tx,loc,exps,c,uniq,typename);
		}
		return def;
	}
	
	/**
	 * Grammar: FLUX INDEX [OF TYPE NCNAME]. Only the transaction and locator reach the builder.
	 */
	public final SingleIdxDefinition  fluxIndex(IdxDefinitionBuilder builder, XTCtransaction tx, Locator loc) throws RecognitionException, TokenStreamException, XTCexception {
		SingleIdxDefinition def=null;
		
		
		{
		switch ( LA(1)) {
		case 22:
		{
			match(22);
			break;
		}
		case 23:
		{
			match(23);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		index();
		{
		switch ( LA(1)) {
		case 51:
		case 52:
		{
			// the type name is accepted but not used by flux indexes
			ofType();
			Token typename_ = LT(1);
			match(NCNAME);
			if ( inputState.guessing==0 ) {
				typename_.getText();
			}
			break;
		}
		case EOF:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			def=builder.createFluxIndexDefinition(tx,loc);
		}
		return def;
	}
	
	/**
	 * Grammar: PATH INDEX PATHS path {, path} [WITH (PCR|SPLID) CLUSTERING]. Unlike casIndex,
	 * there is no UNIQUE and no type clause; an OF token here is a syntax error.
	 */
	public final SingleIdxDefinition  pathIndex(IdxDefinitionBuilder builder, XTCtransaction tx, Locator loc) throws RecognitionException, TokenStreamException, XTCexception {
		SingleIdxDefinition def=null;
		
		
		ArrayList<SimplePathExpr> exps=null;
		IndexBuilder.Clustering c=IndexBuilder.Clustering.SPLID;
		
		
		{
		switch ( LA(1)) {
		case 24:
		{
			match(24);
			break;
		}
		case 25:
		{
			match(25);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		index();
		{
		switch ( LA(1)) {
		case 20:
		{
			match(20);
			break;
		}
		case 21:
		{
			match(21);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		exps=paths();
		{
		// No clause given keeps SPLID clustering.
		switch ( LA(1)) {
		case EOF:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		case 38:
		case 39:
		{
			c=clustering();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			def=builder.createPathIndexDefinition(tx,loc,exps,c);
		}
		return def;
	}
	
	/**
	 * Grammar: ELEMENT INDEX [LPAREN (INCLUDING name [AT (PCR|SPLID)] {COMMA ...} | EXCLUDING name
	 * {COMMA name}) RPAREN] [WITH ... CLUSTERING]. With INCLUDING it builds a selective definition
	 * whose names each carry a clustering; otherwise it builds a filtered definition from a plain
	 * name list.
	 */
	public final SingleIdxDefinition  elementIndex(IdxDefinitionBuilder builder, XTCtransaction tx,Locator loc) throws RecognitionException, TokenStreamException, XTCexception {
		SingleIdxDefinition def = null;
		
		
		// c is shared by the per-name @ suffixes and the trailing WITH clause. Whatever it holds
		// last is what the builder receives.
		IndexBuilder.Clustering c=IndexBuilder.Clustering.SPLID;
		// Starts empty, so an element index with no parenthesised clause passes an empty list to
		// the filtered builder.
		List<String> includes=new ArrayList<String>();
		// Stays null unless the INCLUDING form is parsed. That null test later decides which
		// builder method is called.
		Map<String,IndexBuilder.Clustering> selectiveIncludes=null;
		String qname=null;
		
		
		{
		switch ( LA(1)) {
		case 10:
		{
			match(10);
			break;
		}
		case 11:
		{
			match(11);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		index();
		{
		switch ( LA(1)) {
		case LPAREN:
		{
			match(LPAREN);
			{
			switch ( LA(1)) {
			case 27:
			case 28:
			{
				{
				switch ( LA(1)) {
				case 27:
				{
					match(27);
					break;
				}
				case 28:
				{
					match(28);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				// qname returns either prefix:local or a plain NCNAME text.
				qname=qname();
				if ( inputState.guessing==0 ) {
					// Resets to SPLID for each name, so a name without an @ suffix does not
					// inherit the previous name's PCR.
					c=IndexBuilder.Clustering.SPLID;
				}
				{
				// An @ suffix must name PCR or SPLID. Without a suffix, the next token must be
				// COMMA or RPAREN.
				switch ( LA(1)) {
				case AT:
				{
					match(AT);
					{
					switch ( LA(1)) {
					case 30:
					case 31:
					{
						{
						switch ( LA(1)) {
						case 30:
						{
							match(30);
							break;
						}
						case 31:
						{
							match(31);
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
						if ( inputState.guessing==0 ) {
							c=IndexBuilder.Clustering.PCR;
						}
						break;
					}
					case 32:
					case 33:
					{
						{
						switch ( LA(1)) {
						case 32:
						{
							match(32);
							break;
						}
						case 33:
						{
							match(33);
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
						if ( inputState.guessing==0 ) {
							c=IndexBuilder.Clustering.SPLID;
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					break;
				}
				case COMMA:
				case RPAREN:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				if ( inputState.guessing==0 ) {
					// The map is created at the first name. Later put calls with a name already
					// present replace its clustering, so the last occurrence wins.
					selectiveIncludes=new HashMap<String, IndexBuilder.Clustering>(); selectiveIncludes.put(qname,c);
				}
				{
				_loop15:
				do {
					// Each COMMA starts another name with the same optional @ suffix as the first.
					if ((LA(1)==COMMA)) {
						{
						match(COMMA);
						qname=qname();
						if ( inputState.guessing==0 ) {
							c=IndexBuilder.Clustering.SPLID;
						}
						{
						switch ( LA(1)) {
						case AT:
						{
							match(AT);
							{
							switch ( LA(1)) {
							case 30:
							case 31:
							{
								{
								switch ( LA(1)) {
								case 30:
								{
									match(30);
									break;
								}
								case 31:
								{
									match(31);
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1), getFilename());
								}
								}
								}
								if ( inputState.guessing==0 ) {
									c=IndexBuilder.Clustering.PCR;
								}
								break;
							}
							case 32:
							case 33:
							{
								{
								switch ( LA(1)) {
								case 32:
								{
									match(32);
									break;
								}
								case 33:
								{
									match(33);
									break;
								}
								default:
								{
									throw new NoViableAltException(LT(1), getFilename());
								}
								}
								}
								if ( inputState.guessing==0 ) {
									c=IndexBuilder.Clustering.SPLID;
								}
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1), getFilename());
							}
							}
							}
							break;
						}
						case COMMA:
						case RPAREN:
						{
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
						if ( inputState.guessing==0 ) {
							selectiveIncludes.put(qname,c);
						}
						}
					}
					else {
						break _loop15;
					}
					
				} while (true);
				}
				break;
			}
			// The EXCLUDING keyword (35 upper, 36 lower) takes names only, with no @ suffix. Both
			// spellings add to includes, the list given to the filtered builder.
			case 35:
			case 36:
			{
				{
				switch ( LA(1)) {
				case 35:
				{
					{
					match(35);
					qname=qname();
					if ( inputState.guessing==0 ) {
						includes.add(qname);
					}
					{
					_loop21:
					do {
						if ((LA(1)==COMMA)) {
							{
							match(COMMA);
							qname=qname();
							if ( inputState.guessing==0 ) {
								includes.add(qname);
							}
							}
						}
						else {
							break _loop21;
						}
						
					} while (true);
					}
					}
					break;
				}
				case 36:
				{
					{
					match(36);
					qname=qname();
					if ( inputState.guessing==0 ) {
						includes.add(qname);
					}
					{
					_loop23:
					do {
						if ((LA(1)==COMMA)) {
							{
							match(COMMA);
							qname=qname();
							if ( inputState.guessing==0 ) {
								includes.add(qname);
							}
							}
						}
						else {
							break _loop23;
						}
						
					} while (true);
					}
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The parenthesised clause must be closed; a missing RPAREN raises a mismatch error
			// from match.
			match(RPAREN);
			break;
		}
		case EOF:
		case 38:
		case 39:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// A WITH clause overwrites c. Without it c keeps its last value: SPLID by default, or the
		// final INCLUDING entry's setting. For example, "including a, b @ pcr" passes PCR.
		switch ( LA(1)) {
		case EOF:
		case 45:
		case 46:
		case 55:
		case 56:
		{
			break;
		}
		case 38:
		case 39:
		{
			c=clustering();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			
			// Falls back to SPLID if c ended up null.
			if (c==null) {
				c=IndexBuilder.Clustering.SPLID;
			}
			
		    // For example, "(including x:a @ pcr)" gives the map {x:a=PCR} to the selective
		    // builder, while "(excluding a, b)" gives the list [a, b] to the filtered builder.
		    if (selectiveIncludes!=null) {
		    	def=builder.createSelectiveElementIndexDefinition(tx, loc, selectiveIncludes, c);
		    } else {
		        def=builder.createFilteredElementIndexDefinition(tx, loc, c, includes);
		    }
			
		}
		return def;
	}
		
	public final void in() throws RecognitionException, TokenStreamException {
		
		
		switch ( LA(1)) {
		case 55:
		{
			match(55);
			break;
		}
		case 56:
		{
			match(56);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
	}
	
	/**
	 * Consumes the INDEX keyword (49/50) that every kind rule needs after its kind keyword.
	 */
	public final void index() throws RecognitionException, TokenStreamException {
		
		
		switch ( LA(1)) {
		case 49:
		{
			match(49);
			break;
		}
		case 50:
		{
			match(50);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
	}
	
	/**
	 * Consumes the two-keyword phrase OF TYPE. The caller reads the NCNAME type name that follows.
	 */
	public final void ofType() throws RecognitionException, TokenStreamException {
		
		
		{
		switch ( LA(1)) {
		case 51:
		{
			match(51);
			break;
		}
		case 52:
		{
			match(52);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 53:
		{
			match(53);
			break;
		}
		case 54:
		{
			match(54);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
	}
	
	/**
	 * Returns one SimplePathExpr per comma-separated path, in input order. The list is never empty
	 * during a real parse, since the first path is required.
	 */
	public final ArrayList<SimplePathExpr>  paths() throws RecognitionException, TokenStreamException {
		ArrayList<SimplePathExpr> exps = new ArrayList<SimplePathExpr>();
		
		SimplePathExpr e=null;
		
		
		e=path();
		if ( inputState.guessing==0 ) {
			exps.add(e);
		}
		{
		_loop51:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				e=path();
				if ( inputState.guessing==0 ) {
					exps.add(e);
				}
			}
			else {
				break _loop51;
			}
			
		} while (true);
		}
		return exps;
	}
	
	/**
	 * Grammar: WITH (PCR|SPLID) CLUSTERING. Returns null during a trial match, because the
	 * assignments are skipped then.
	 */
	public final IndexBuilder.Clustering  clustering() throws RecognitionException, TokenStreamException {
		IndexBuilder.Clustering c=null;
		
		
		{
		switch ( LA(1)) {
		case 38:
		{
			match(38);
			break;
		}
		case 39:
		{
			match(39);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 30:
		case 31:
		{
			{
			switch ( LA(1)) {
			case 30:
			{
				match(30);
				break;
			}
			case 31:
			{
				match(31);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				c=IndexBuilder.Clustering.PCR;
			}
			break;
		}
		case 32:
		case 33:
		{
			{
			switch ( LA(1)) {
			case 32:
			{
				match(32);
				break;
			}
			case 33:
			{
				match(33);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				c=IndexBuilder.Clustering.SPLID;
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 40:
		{
			match(40);
			break;
		}
		case 41:
		{
			match(41);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * Reads an optionally prefixed name. With one token of lookahead, NCNAME alone cannot show
	 * whether a COLON follows, so a trial match settles it first.
	 */
	public final String  qname() throws RecognitionException, TokenStreamException {
		String name=null;
		
		Token  prefix = null;
		Token  ln = null;
		Token  n = null;
		
		// syntactic predicate: does an NCNAME followed by a colon come next?
		boolean seenColon = false;
		// mark saves the stream position. Raising guessing makes match failures recoverable and
		// suppresses actions.
		if ((LA(1)==NCNAME)) {
			int _m = mark();
			seenColon = true;
			inputState.guessing++;
			try {
				match(NCNAME);
				match(COLON);
			}
			catch (RecognitionException pe) {
				// A mismatch on COLON, or on NCNAME, means the name has no prefix.
				seenColon = false;
			}
			// Rewinding returns to the first NCNAME, so the chosen branch below consumes the
			// tokens for real.
			rewind(_m);
			inputState.guessing--;
		}
		{
		// For tokens NCNAME("x") COLON NCNAME("a") the result is "x:a"; for NCNAME("a") followed
		// by COMMA it is "a".
		if ( seenColon ) {
			prefix = LT(1);
			match(NCNAME);
			match(COLON);
			ln = LT(1);
			match(NCNAME);
			if ( inputState.guessing==0 ) {
				name = prefix.getText() + ":" + ln.getText();
			}
		}
		else if ((LA(1)==NCNAME)) {
			n = LT(1);
			match(NCNAME);
			if ( inputState.guessing==0 ) {
				name = n.getText();
			}
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		}
		return name;
	}
	
	/**
	 * Reads a sequence of steps, each made of an axis token, an optional AT, and a qname or STAR.
	 * For example, DSLASH "book" SLASH AT "id" yields the steps (DESCENDANT, book, false) and
	 * (CHILD, id, true).
	 */
	public final SimplePathExpr  path() throws RecognitionException, TokenStreamException {
		SimplePathExpr p=new SimplePathExpr();
		
		
		// axe and attribute carry the current step's axis and attribute flag from the token reads
		// into addStep.
		String name=null; SimplePathExpr.SpeAxes axe=null; boolean attribute=false;
		
		
		{
		{
		switch ( LA(1)) {
		case SLASH:
		{
			match(SLASH);
			if ( inputState.guessing==0 ) {
				axe=SimplePathExpr.SpeAxes.CHILD;
			}
			break;
		}
		case DSLASH:
		{
			match(DSLASH);
			if ( inputState.guessing==0 ) {
				axe=SimplePathExpr.SpeAxes.DESCENDANT;
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// AT only marks the next step as an attribute. It must be followed by a name or STAR.
		switch ( LA(1)) {
		case AT:
		{
			match(AT);
			if ( inputState.guessing==0 ) {
				attribute=true;
			}
			break;
		}
		case NCNAME:
		case STAR:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case NCNAME:
		{
			name=qname();
			if ( inputState.guessing==0 ) {
				// Resets attribute after each step so it applies to only one step.
				p.addStep(axe,name,attribute); attribute=false;
			}
			break;
		}
		case STAR:
		{
			match(STAR);
			if ( inputState.guessing==0 ) {
				p.addStep(axe,"*",attribute); attribute=false;
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		}
		{
		// Further steps are read while the next token is SLASH or DSLASH. Any other token ends the
		// path and is left for the caller.
		_loop59:
		do {
			if ((LA(1)==SLASH||LA(1)==DSLASH)) {
				{
				{
				switch ( LA(1)) {
				case SLASH:
				{
					match(SLASH);
					if ( inputState.guessing==0 ) {
						axe=SimplePathExpr.SpeAxes.CHILD;
					}
					break;
				}
				case DSLASH:
				{
					match(DSLASH);
					if ( inputState.guessing==0 ) {
						axe=SimplePathExpr.SpeAxes.DESCENDANT;
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				switch ( LA(1)) {
				case AT:
				{
					match(AT);
					if ( inputState.guessing==0 ) {
						attribute=true;
					}
					break;
				}
				case NCNAME:
				case STAR:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				switch ( LA(1)) {
				case NCNAME:
				{
					name=qname();
					if ( inputState.guessing==0 ) {
						p.addStep(axe,name,attribute); attribute=false;
					}
					break;
				}
				case STAR:
				{
					match(STAR);
					if ( inputState.guessing==0 ) {
						p.addStep(axe,"*",attribute); attribute=false;
					}
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				}
			}
			else {
				break _loop59;
			}
			
		} while (true);
		}
		return p;
	}
	
	public final void on() throws RecognitionException, TokenStreamException {
		
		
		switch ( LA(1)) {
		case 47:
		{
			match(47);
			break;
		}
		case 48:
		{
			match(48);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
	}
	
	
	/**
	 * The array index is the token type, so _tokenNames[45] is "CREATE". Quoted entries are
	 * keyword literals; the others are named token kinds.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"DIGITS",
		"\"CONTENT\"",
		"\"content\"",
		"NCNAME",
		"\"FOR\"",
		"\"for\"",
		"\"ELEMENT\"",
		"\"element\"",
		"\"ATTRIBUTE\"",
		"\"attribute\"",
		"\"ALL\"",
		"\"all\"",
		"\"UNIQUE\"",
		"\"unique\"",
		"\"CAS\"",
		"\"cas\"",
		"\"PATHS\"",
		"\"paths\"",
		"\"FLUX\"",
		"\"flux\"",
		"\"PATH\"",
		"\"path\"",
		"LPAREN",
		"\"INCLUDING\"",
		"\"including\"",
		"AT",
		"\"PCR\"",
		"\"pcr\"",
		"\"SPLID\"",
		"\"splid\"",
		"COMMA",
		"\"EXCLUDING\"",
		"\"excluding\"",
		"RPAREN",
		"\"WITH\"",
		"\"with\"",
		"\"CLUSTERING\"",
		"\"clustering\"",
		"SLASH",
		"DSLASH",
		"STAR",
		"\"CREATE\"",
		"\"create\"",
		"\"ON\"",
		"\"on\"",
		"\"INDEX\"",
		"\"index\"",
		"\"OF\"",
		"\"of\"",
		"\"TYPE\"",
		"\"type\"",
		"\"IN\"",
		"\"in\"",
		"COLON",
		"UNDERSCORE",
		"DOT",
		"DASH",
		"BAR",
		"PLUS",
		"DCOLON",
		"COMMENT_START",
		"COMMENT_END",
		"CDATA_START",
		"CDATA_END",
		"APOS",
		"SEMI",
		"AMP",
		"QMARK",
		"LCURLY",
		"RCURLY",
		"DLCURLY",
		"DRCURLY",
		"EQ",
		"LT",
		"GT",
		"NE",
		"LE",
		"GE",
		"DEF",
		"SLASH_GT",
		"LT_SLASH",
		"DDOT",
		"DOLLAR",
		"LLARROW",
		"RRARROW",
		"LSQBRACKET",
		"RSQBRACKET",
		"QUOT",
		"GET_TOKEN",
		"PRAGMA",
		"COMMENT",
		"DIR_COMMENT_CONSTRUCTOR",
		"DIR_PI_CONSTRUCTOR",
		"CDATA_SECTION",
		"PREDEFINED_ENTITY_REF",
		"LETTER",
		"WS",
		"CHAR_REF",
		"HEX_DIGITS",
		"QUOT_ESCAPE",
		"APOS_ESCAPE",
		"INTEGER_LITERAL",
		"DECIMAL_LITERAL",
		"DOUBLE_LITERAL",
		"QUOT_STRING_CONTENT",
		"APOS_STRING_CONTENT",
		"QUOT_STRING_CONTENT_CHAR",
		"APOS_STRING_CONTENT_CHAR",
		"ELEMENT_CONTENT",
		"ELEMENT_CONTENT_CHAR",
		"APOS_ATTR_CONTENT",
		"QUOT_ATTR_CONTENT",
		"APOS_ATTR_CONTENT_CHAR",
		"QUOT_ATTR_CONTENT_CHAR",
		"NCNAME_CHAR",
		"DIGIT",
		"PRAGMA_CONTENT",
		"DIR_PI_CONTENT",
		"DIR_COMMENT_CONTENT",
		"CDATA_SECTION_CONTENT",
		"CHAR",
		"IDEOGRAPHIC",
		"EXTENDER",
		"COMBINING_CHAR",
		"BASE_CHAR"
	};
	}
