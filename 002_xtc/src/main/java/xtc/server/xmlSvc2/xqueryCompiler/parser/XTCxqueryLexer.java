package xtc.server.xmlSvc2.xqueryCompiler.parser;

import java.io.Reader;

import antlr.CharScanner;
import antlr.InputBuffer;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

public class XTCxqueryLexer extends CharScanner implements XTCxqueryParserTokenTypes, TokenStream {

	public XTCxqueryLexer(Reader in) {
		super(new antlr.CharBuffer(in));
	}

	public Token nextToken() throws TokenStreamException {
		return makeToken(EOF);
	}

	public void setGetElementContent(boolean on) {
	}

	public void setGetQuotAttrContent(boolean on) {
	}

	public void setGetAposAttrContent(boolean on) {
	}

	public void setGetQuotStringContent(boolean on) {
	}

	public void setGetAposStringContent(boolean on) {
	}
}
