/*
 * Token stream for IdxDefinitionParser. nextToken skips white space and semicolons, then reads
 * either a run of name characters or a single punctuation token, with // read as one token. A run
 * of name characters is looked up in a keyword table built from the parser's quoted token names. A
 * one-character lookahead sits between the Reader and the scanner. Line and column are updated as
 * characters are consumed, so each token carries the 1-based position of its first character.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;

/**
 * Splits an index definition text into the tokens IdxDefinitionParser expects. Keywords are
 * recognised only in all upper or all lower case; every other run of name characters (letters,
 * digits, '_', '-', '.') is an NCNAME. White space and the ';' separating definitions are skipped.
 */
public class IdxDefinitionLexer implements TokenStream, IdxDefinitionParserTokenTypes {

	private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();

	static {
		String[] names = IdxDefinitionParser._tokenNames;
		for (int type = 0; type < names.length; type++) {
			// keyword literals are the quoted entries
			if (names[type].startsWith("\"")) {
				// The surrounding quotes are stripped, and the array index itself is the token
				// type.
				KEYWORDS.put(names[type].substring(1, names[type].length() - 1), type);
			}
		}
	}

	private final Reader reader;
	/**
	 * -2 works as the marker because Reader.read returns -1 at end of input and 0 to 65535
	 * otherwise.
	 */
	private int next = -2; // -2: nothing read ahead yet
	private int line = 1;
	private int column = 0;

	public IdxDefinitionLexer(Reader reader) {
		this.reader = reader;
	}

	private int peek() throws IOException {
		// At most one character is read ahead. At end of input -1 is cached, so repeated peeks do
		// not read again.
		if (next == -2) {
			next = reader.read();
		}
		return next;
	}

	private int read() throws IOException {
		int c = peek();
		next = -2;
		// A newline resets column to 0, so the next character is at column 1.
		if (c == '\n') {
			line++;
			column = 0;
		} else {
			column++;
		}
		return c;
	}

	private static boolean isNameChar(int c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	@Override
	public Token nextToken() throws TokenStreamException {
		try {
			int c = peek();
			while (c != -1 && (Character.isWhitespace(c) || c == ';')) {
				read();
				c = peek();
			}

			int startLine = line;
			// column counts the characters already consumed on this line, so the token starts one
			// past it; for example, after "ab " the next token starts at column 4.
			int startColumn = column + 1;

			if (c == -1) {
				return token(Token.EOF_TYPE, "<EOF>", startLine, startColumn);
			}

			if (isNameChar(c)) {
				StringBuilder text = new StringBuilder();
				// A name stops at the first non-name character, which stays in the lookahead for
				// the next call. Because '.' and '-' are name characters, a.b-c is one NCNAME.
				while (c != -1 && isNameChar(c)) {
					text.append((char) read());
					c = peek();
				}
				String word = text.toString();
				Integer keyword = KEYWORDS.get(word);
				return token(keyword != null ? keyword : NCNAME, word, startLine, startColumn);
			}

			// Consumed before the switch; for '/' one more peek tells // from /.
			read();
			switch (c) {
			case '(':
				return token(LPAREN, "(", startLine, startColumn);
			case ')':
				return token(RPAREN, ")", startLine, startColumn);
			case '@':
				return token(AT, "@", startLine, startColumn);
			case ',':
				return token(COMMA, ",", startLine, startColumn);
			case '*':
				return token(STAR, "*", startLine, startColumn);
			case ':':
				return token(COLON, ":", startLine, startColumn);
			case '/':
				if (peek() == '/') {
					read();
					return token(DSLASH, "//", startLine, startColumn);
				}
				return token(SLASH, "/", startLine, startColumn);
			default:
				// Any other character, such as a quote or '[', ends tokenizing with a
				// TokenStreamException that carries its position.
				throw new TokenStreamException(String.format("line %s:%s: unexpected character '%s'", startLine,
						startColumn, (char) c));
			}
		} catch (IOException e) {
			// Reader failures surface as the token stream's own IO exception type.
			throw new TokenStreamIOException(e);
		}
	}

	private static Token token(int type, String text, int line, int column) {
		CommonToken token = new CommonToken(type, text);
		token.setLine(line);
		token.setColumn(column);
		return token;
	}
}
