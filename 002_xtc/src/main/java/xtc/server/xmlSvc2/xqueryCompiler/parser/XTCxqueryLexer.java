/*
 * Reads XQuery text and turns it into tokens, one per nextToken call, in one of six modes chosen
 * by the five content flags. Each mode is a private scanner that returns a token type and leaves
 * the token text in the scanner's buffer. Only normal mode skips white space and comments; in the
 * content modes every character counts. Keywords are found through a literal table filled from the
 * parser's token names. The afterElementContent flag is the only state carried from one token to
 * the next.
 */
package xtc.server.xmlSvc2.xqueryCompiler.parser;

import java.io.Reader;
import java.util.Hashtable;

import antlr.ANTLRHashString;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

/**
 * Lexer of the XQuery parser. Its state is set by the parser: normal query text, element content,
 * a quoted or apostrophed attribute value, or a quoted or apostrophed string literal. A switch
 * only affects the next token fetched, and the lexer never reads a token ahead.
 */
public class XTCxqueryLexer extends CharScanner implements XTCxqueryParserTokenTypes, TokenStream {

	/**
	 * The flags are tested in a fixed order in nextToken (string before attribute before element
	 * content), so if more than one is set, the first in that order wins.
	 */
	private boolean getElementContent = false;
	private boolean getQuotAttrContent = false;
	private boolean getAposAttrContent = false;
	private boolean getQuotStringContent = false;
	private boolean getAposStringContent = false;

	/**
	 * The token after a run of element content is lexed in normal mode; it may still be a doubled
	 * brace.
	 */
	private boolean afterElementContent = false;

	public XTCxqueryLexer(Reader in) {
		super(new CharBuffer(in));
		// Literal lookups compare case-sensitively, so only the exact spelling of a keyword maps
		// to its token type.
		caseSensitiveLiterals = true;
		setCaseSensitive(true);
		literals = new Hashtable();
		// every keyword is a quoted entry of the parser's token names, at the index of its type
		for (int type = 0; type < XTCxqueryParser._tokenNames.length; type++) {
			String name = XTCxqueryParser._tokenNames[type];
			// Only quoted names with at least one character between the quotes are keywords: a
			// name written as "return" with its quotes is stored under return, mapped to its index
			// in the name table, which is its token type.
			if (name.length() > 2 && name.charAt(0) == '"') {
				literals.put(new ANTLRHashString(name.substring(1, name.length() - 1), this), new Integer(type));
			}
		}
	}

	public void setGetElementContent(boolean on) {
		getElementContent = on;
	}

	public void setGetQuotAttrContent(boolean on) {
		getQuotAttrContent = on;
	}

	public void setGetAposAttrContent(boolean on) {
		getAposAttrContent = on;
	}

	public void setGetQuotStringContent(boolean on) {
		getQuotStringContent = on;
	}

	public void setGetAposStringContent(boolean on) {
		getAposStringContent = on;
	}

	public Token nextToken() throws TokenStreamException {
		try {
			int type;
			if (getQuotStringContent) {
				// Each branch resets the text itself; in normal mode the reset comes after
				// skipping, so skipped white space and comments never become part of a token's
				// text.
				resetText();
				type = stringContent('"', QUOT, QUOT_ESCAPE, QUOT_STRING_CONTENT);
			} else if (getAposStringContent) {
				resetText();
				type = stringContent('\'', APOS, APOS_ESCAPE, APOS_STRING_CONTENT);
			} else if (getQuotAttrContent) {
				resetText();
				type = attrContent('"', QUOT, QUOT_ESCAPE, QUOT_ATTR_CONTENT);
			} else if (getAposAttrContent) {
				resetText();
				type = attrContent('\'', APOS, APOS_ESCAPE, APOS_ATTR_CONTENT);
			} else if (getElementContent) {
				resetText();
				type = elementContent();
			} else {
				skipWhitespaceAndComments();
				resetText();
				type = normal();
			}
			// Set anew for every token, so the doubled-brace rule in normal mode applies only to
			// the single token right after a run of element content.
			afterElementContent = (type == ELEMENT_CONTENT);
			Token token = makeToken(type);
			// The end-of-input token carries null text instead of whatever is left in the buffer.
			token.setText(type == Token.EOF_TYPE ? null : getText());
			return token;
		} catch (RecognitionException e) {
			throw new TokenStreamRecognitionException(e);
		} catch (CharStreamException e) {
			// An I/O failure of the character stream is passed on as its underlying IOException,
			// apart from other stream errors.
			if (e instanceof CharStreamIOException) {
				throw new TokenStreamIOException(((CharStreamIOException) e).io);
			}
			throw new TokenStreamException(e.getMessage());
		}
	}

	// ---------------- normal mode ----------------------------------------

	private int normal() throws RecognitionException, CharStreamException {
		// Dispatches on one character; LA(2) and LA(3) are only peeked to pick among tokens that
		// share a first character.
		char c = LA(1);
		switch (c) {
		case EOF_CHAR:
			return Token.EOF_TYPE;
		case '(':
			if (LA(2) == '#') {
				match("(#");
				while (!(LA(1) == '#' && LA(2) == ')')) {
					consumeChar();
				}
				match("#)");
				return PRAGMA;
			}
			consume();
			return LPAREN;
		case ')':
			consume();
			return RPAREN;
		case '[':
			consume();
			return LSQBRACKET;
		case ']':
			consume();
			return RSQBRACKET;
		case '{':
			consume();
			// In normal text "{{" is two LCURLY tokens, as in nested enclosed expressions; only
			// right after element content is it one DLCURLY.
			if (afterElementContent && LA(1) == '{') {
				consume();
				return DLCURLY;
			}
			return LCURLY;
		case '}':
			consume();
			if (afterElementContent && LA(1) == '}') {
				consume();
				return DRCURLY;
			}
			return RCURLY;
		case ',':
			consume();
			return COMMA;
		case '$':
			consume();
			return DOLLAR;
		case '@':
			consume();
			return AT;
		case '|':
			consume();
			return BAR;
		case '?':
			consume();
			return QMARK;
		case '+':
			consume();
			return PLUS;
		case '-':
			consume();
			return DASH;
		case '*':
			consume();
			return STAR;
		case '=':
			consume();
			return EQ;
		case ';':
			consume();
			return SEMI;
		case '!':
			// A '!' is valid only as part of "!="; match fails on anything else.
			match("!=");
			return NE;
		case '"':
			// Only the delimiter is returned; the string or attribute value after it is lexed once
			// the parser has switched to the matching content mode.
			consume();
			return QUOT;
		case '\'':
			consume();
			return APOS;
		case '&':
			return reference();
		case '<':
			// Example: "<=" gives LE and "<<" gives LLARROW; "<a", "</", "<!--", "<![CDATA[" and
			// "<?" go to markupStart, which also returns LT for a plain less-than.
			switch (LA(2)) {
			case '=':
				match("<=");
				return LE;
			case '<':
				match("<<");
				return LLARROW;
			default:
				return markupStart();
			}
		case '>':
			consume();
			if (LA(1) == '=') {
				consume();
				return GE;
			}
			if (LA(1) == '>') {
				consume();
				return RRARROW;
			}
			return GT;
		case '/':
			consume();
			if (LA(1) == '/') {
				consume();
				return DSLASH;
			}
			if (LA(1) == '>') {
				consume();
				return SLASH_GT;
			}
			return SLASH;
		case ':':
			consume();
			if (LA(1) == ':') {
				consume();
				return DCOLON;
			}
			if (LA(1) == '=') {
				consume();
				return DEF;
			}
			return COLON;
		case '.':
			// ".." is DDOT, ".5" is a number, and any other '.' is DOT.
			if (LA(2) == '.') {
				match("..");
				return DDOT;
			}
			if (isDigit(LA(2))) {
				return number();
			}
			consume();
			return DOT;
		default:
			if (isDigit(c)) {
				return number();
			}
			// Since '.' and '-' are name characters, "x-1" is one NCNAME, not a subtraction. There
			// is no colon in a name, so a prefixed name arrives as NCNAME, COLON, NCNAME.
			// testLiteralsTable turns the name into a keyword type if it is in the table.
			if (isNameStartChar(c)) {
				while (isNameChar(LA(1))) {
					consume();
				}
				return testLiteralsTable(NCNAME);
			}
			throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
		}
	}

	/**
	 * At a '<' that is no comparison operator: start or end tag, comment, processing instruction
	 * or CDATA section.
	 */
	private int markupStart() throws RecognitionException, CharStreamException {
		// Every branch here starts at '<'; only the first few characters are peeked, and match
		// fails if the rest of the opener differs.
		if (LA(2) == '/') {
			match("</");
			return LT_SLASH;
		}
		if (LA(2) == '!' && LA(3) == '-') {
			match("<!--");
			while (!(LA(1) == '-' && LA(2) == '-' && LA(3) == '>')) {
				consumeChar();
			}
			match("-->");
			return DIR_COMMENT_CONSTRUCTOR;
		}
		// After "<!" without '-', the text must be "<![CDATA["; otherwise match fails.
		if (LA(2) == '!') {
			match("<![CDATA[");
			while (!(LA(1) == ']' && LA(2) == ']' && LA(3) == '>')) {
				consumeChar();
			}
			match("]]>");
			return CDATA_SECTION;
		}
		if (LA(2) == '?') {
			match("<?");
			while (!(LA(1) == '?' && LA(2) == '>')) {
				consumeChar();
			}
			match("?>");
			return DIR_PI_CONSTRUCTOR;
		}
		match('<');
		return LT;
	}

	/**
	 * Integer (1), decimal (1.5, .5, 5.) or double (1e3, 1.5E-2) literal.
	 */
	private int number() throws RecognitionException, CharStreamException {
		// Example: "1.5E-2" runs digits "1" (integer), then ".5" (decimal), then "E-2" (double).
		int type = INTEGER_LITERAL;
		while (isDigit(LA(1))) {
			consume();
		}
		// A '.' followed by another '.' ends the number, so "5.." gives INTEGER_LITERAL 5 and then
		// DDOT.
		if (LA(1) == '.' && LA(2) != '.') {
			consume();
			type = DECIMAL_LITERAL;
			while (isDigit(LA(1))) {
				consume();
			}
		}
		// An exponent is taken only if a digit follows 'e' or 'E', possibly after a sign; in "1e"
		// the 'e' is left over and becomes the start of the next token.
		if ((LA(1) == 'e' || LA(1) == 'E')
				&& (isDigit(LA(2)) || ((LA(2) == '+' || LA(2) == '-') && isDigit(LA(3))))) {
			consume();
			if (LA(1) == '+' || LA(1) == '-') {
				consume();
			}
			while (isDigit(LA(1))) {
				consume();
			}
			type = DOUBLE_LITERAL;
		}
		return type;
	}

	/**
	 * Predefined entity reference (&amp;lt; etc.) or character reference (&amp;#n; &amp;#xh;),
	 * kept as written.
	 */
	private int reference() throws RecognitionException, CharStreamException {
		match('&');
		// Each do-while requires at least one digit before ';': "&#x41;" is taken, while "&#x;"
		// fails on the ';'. Only a lowercase 'x' selects the hexadecimal form.
		if (LA(1) == '#') {
			consume();
			if (LA(1) == 'x') {
				consume();
				do {
					if (!isHexDigit(LA(1))) {
						throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
					}
					consume();
				} while (LA(1) != ';');
			} else {
				do {
					if (!isDigit(LA(1))) {
						throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
					}
					consume();
				} while (LA(1) != ';');
			}
			match(';');
			return CHAR_REF;
		}
		// The first letter picks the entity, and for 'a' the second letter tells amp from apos;
		// match fails on any other spelling, such as "&lx;".
		switch (LA(1)) {
		case 'l':
			match("lt;");
			break;
		case 'g':
			match("gt;");
			break;
		case 'q':
			match("quot;");
			break;
		case 'a':
			if (LA(2) == 'm') {
				match("amp;");
			} else {
				match("apos;");
			}
			break;
		default:
			throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
		}
		return PREDEFINED_ENTITY_REF;
	}

	/**
	 * Skips white space and (nested) comments (: ... :) between tokens.
	 */
	private void skipWhitespaceAndComments() throws RecognitionException, CharStreamException {
		while (true) {
			char c = LA(1);
			// Only space, tab, CR and LF count as white space.
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				consumeChar();
			} else if (c == '(' && LA(2) == ':') {
				skipComment();
			} else {
				return;
			}
		}
	}

	private void skipComment() throws RecognitionException, CharStreamException {
		match("(:");
		while (!(LA(1) == ':' && LA(2) == ')')) {
			// Nested comments recurse: in "(: a (: b :) c :)" the inner comment is skipped by the
			// recursive call, so the outer one ends only at the second ":)". An unclosed comment
			// fails in consumeChar.
			if (LA(1) == '(' && LA(2) == ':') {
				skipComment();
			} else {
				consumeChar();
			}
		}
		match(":)");
	}

	// ---------------- content modes --------------------------------------

	private int elementContent() throws RecognitionException, CharStreamException {
		char c = LA(1);
		switch (c) {
		case EOF_CHAR:
			return Token.EOF_TYPE;
		// Braces, references and markup are single tokens; a text run stops before any of '<',
		// '&', '{', '}' or the end. Example: "ab{{c" gives ELEMENT_CONTENT "ab", then DLCURLY.
		case '{':
			consume();
			if (LA(1) == '{') {
				consume();
				return DLCURLY;
			}
			return LCURLY;
		case '}':
			consume();
			if (LA(1) == '}') {
				consume();
				return DRCURLY;
			}
			return RCURLY;
		case '&':
			return reference();
		case '<':
			return markupStart();
		default:
			while (LA(1) != '<' && LA(1) != '&' && LA(1) != '{' && LA(1) != '}' && LA(1) != EOF_CHAR) {
				consumeChar();
			}
			return ELEMENT_CONTENT;
		}
	}

	private int attrContent(char delimiter, int delimiterType, int escapeType, int contentType)
			throws RecognitionException, CharStreamException {
		char c = LA(1);
		if (c == EOF_CHAR) {
			return Token.EOF_TYPE;
		}
		// A doubled delimiter is an escaped quote and stays in the value; a single one closes the
		// value.
		if (c == delimiter) {
			consume();
			if (LA(1) == delimiter) {
				consume();
				return escapeType;
			}
			return delimiterType;
		}
		switch (c) {
		case '{':
			consume();
			if (LA(1) == '{') {
				consume();
				return DLCURLY;
			}
			return LCURLY;
		case '}':
			consume();
			if (LA(1) == '}') {
				consume();
				return DRCURLY;
			}
			return RCURLY;
		case '&':
			return reference();
		// A '<' cannot appear in an attribute value and always fails here.
		case '<':
			throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
		default:
			while (LA(1) != delimiter && LA(1) != '{' && LA(1) != '}' && LA(1) != '<' && LA(1) != '&'
					&& LA(1) != EOF_CHAR) {
				consumeChar();
			}
			return contentType;
		}
	}

	private int stringContent(char delimiter, int delimiterType, int escapeType, int contentType)
			throws RecognitionException, CharStreamException {
		char c = LA(1);
		if (c == EOF_CHAR) {
			return Token.EOF_TYPE;
		}
		if (c == delimiter) {
			consume();
			if (LA(1) == delimiter) {
				consume();
				return escapeType;
			}
			return delimiterType;
		}
		if (c == '&') {
			return reference();
		}
		// Unlike attribute values, braces are plain text in a string literal; only the delimiter
		// and '&' end a run.
		while (LA(1) != delimiter && LA(1) != '&' && LA(1) != EOF_CHAR) {
			consumeChar();
		}
		return contentType;
	}

	// ---------------- character classes ----------------------------------

	/**
	 * Consumes one character; fails at the end of the input (an unterminated construct).
	 */
	private void consumeChar() throws RecognitionException, CharStreamException {
		char c = LA(1);
		if (c == EOF_CHAR) {
			throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
		}
		consume();
		// newline() keeps line numbers for error messages right; characters that cannot be a line
		// break are consumed with plain consume().
		if (c == '\n') {
			newline();
		}
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isHexDigit(char c) {
		return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	private static boolean isNameStartChar(char c) {
		// The end-of-input marker is kept out before the Character class is asked.
		return c == '_' || (c != EOF_CHAR && Character.isLetter(c));
	}

	private static boolean isNameChar(char c) {
		// Besides name start characters, '.', '-', the middle dot, digits and combining and
		// modifier marks may continue a name.
		return isNameStartChar(c) || c == '.' || c == '-' || c == '\u00B7'
				|| (c != EOF_CHAR && (Character.isDigit(c) || Character.getType(c) == Character.NON_SPACING_MARK
						|| Character.getType(c) == Character.COMBINING_SPACING_MARK
						|| Character.getType(c) == Character.ENCLOSING_MARK
						|| Character.getType(c) == Character.MODIFIER_LETTER));
	}
}
