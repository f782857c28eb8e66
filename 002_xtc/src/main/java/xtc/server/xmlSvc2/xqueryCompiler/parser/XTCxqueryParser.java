/*
 * Turns a stream of XQuery tokens into a tree of expression objects by recursive descent, one
 * public method per grammar rule, with a single token of lookahead. Parsing enters at expr(),
 * which descends through exprSingle into FLWOR, quantified, typeswitch and if forms, or into the
 * operator chain from orExpr through comparison, range, arithmetic, set, type and unary levels
 * down to path steps, primaries, literals and constructors. Where one token cannot decide a
 * branch, a method marks the input, raises inputState.guessing, tries a short match and rewinds,
 * and every tree-building action is skipped while guessing is above zero. String literals and
 * direct XML constructors switch the lexer between query and content scanning modes through the
 * lexer field. Token types appear both as named constants and as bare numbers, and _tokenNames and
 * keyword() give the keyword text for those numbers.
 */
package xtc.server.xmlSvc2.xqueryCompiler.parser;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryArithOp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryContextItemExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryEnclosedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExtensionExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryIfExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryIntersectExceptExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryParenthesizedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryQuantifiedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryRangeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryUnaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryUnionExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryValidateExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryAttributeValue;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompAttrConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompCommentConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompDocConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompElemConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompPIConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompTextConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirAttributeList;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirCDataSectionConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirCommentConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirElemConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirElemContent;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirPIConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryFlworExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderByClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpecList;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.DecimalLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.DoubleLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryCommentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryDocumentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryPITest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryFilterExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryForwardStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryPathExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryPredicates;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryRelativePathExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryReverseStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryWildcard;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCaseClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCastExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCastableExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryInstanceOfExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTreatExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTypeswitchExpr;

/**
 * Extends the ANTLR 2 LLkParser, which supplies LA, LT, match, mark, rewind and the shared
 * inputState used by every rule below; named constants such as LCURLY, NCNAME and DOLLAR come from
 * XTCxqueryParserTokenTypes, and the remaining token types are written as plain numbers whose
 * meaning can be read from _tokenNames at the same index.
 */
public class XTCxqueryParser extends LLkParser implements XTCxqueryParserTokenTypes {

    /**
     * Lexer that feeds this parser, kept so that string-literal, attribute-value and
     * element-content rules can switch its scanning modes in the middle of a parse. Only the
     * two-argument constructor assigns it and the other constructors leave it null, so input
     * containing string literals or direct element constructors needs a parser built with that
     * constructor.
     */
    private XTCxqueryLexer lexer = null;

    /**
     * Builds a one-token lookahead parser on the lexer through the TokenStream constructor and
     * then keeps the typed lexer reference needed for mode switching; the boolean argument is
     * never read.
     */
    public XTCxqueryParser(XTCxqueryLexer lexer, boolean whatever) {
        this(lexer);
        this.lexer = lexer;
    }

    /**
     * Base constructor for a token buffer with lookahead depth k; it installs _tokenNames as
     * tokenNames so ANTLR error messages can print token names instead of bare type numbers.
     */
    protected XTCxqueryParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf, k);
        tokenNames = _tokenNames;
    }

    /**
     * Fixes the lookahead depth at 1, the depth every decision in this class is written for;
     * deeper choices are made with syntactic predicates, not with LA(2).
     */
    public XTCxqueryParser(TokenBuffer tokenBuf) {
        this(tokenBuf, 1);
    }

    /**
     * Stream-based variant of the base constructor; it installs the same token names as the
     * buffer-based one.
     */
    protected XTCxqueryParser(TokenStream lexer, int k) {
        super(lexer, k);
        tokenNames = _tokenNames;
    }

    /**
     * Stream entry point with k fixed at 1; the lexer field stays null on this path, unlike the
     * constructor that takes the lexer and a boolean.
     */
    public XTCxqueryParser(TokenStream lexer) {
        this(lexer, 1);
    }

    /**
     * Builds on an existing ParserSharedInputState, so the token buffer and the guessing counter
     * are those held in that state rather than new ones; lookahead depth is again 1.
     */
    public XTCxqueryParser(ParserSharedInputState state) {
        super(state, 1);
        tokenNames = _tokenNames;
    }

    /**
     * Parses "{" expr "}" and wraps the inner expression; commonContent uses it for braces inside
     * element content and attribute values. A missing "}" makes match throw a RecognitionException
     * before any object is built, and during a guess the tokens are consumed but null is returned.
     */
    public final XTCxqueryEnclosedExpr enclosedExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryEnclosedExpr expr = null;
        XTCxqueryExpression expression = null;

        match(LCURLY);
        expression = expr();
        match(RCURLY);
        // This guard recurs in every rule: while a syntactic predicate is being tried, guessing is
        // positive, no tree node is created and no lexer mode is changed, so a rule run under a
        // guess only checks that the tokens fit and then returns null or an empty object.
        if (inputState.guessing == 0) {
            expr = new XTCxqueryEnclosedExpr(expression);
        }
        return expr;
    }

    /**
     * Parses one or more exprSingle items separated by commas. A single item is returned as it is,
     * so "1" yields the IntegerLiteral itself, while "1, 2" yields an XTCxqueryExpr holding both
     * items; this keeps the tree free of one-child sequence wrappers that later stages would
     * otherwise have to unpack.
     */
    public final XTCxqueryExpression expr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        boolean isExprPlus = false;
        // Created before parsing so items can be added as they arrive; when no comma follows the
        // first item this object is dropped and never reaches the caller.
        XTCxqueryExpr expr = new XTCxqueryExpr();
        XTCxqueryExpression expressionSingle = null;

        expressionSingle = exprSingle();
        if (inputState.guessing == 0) {
            expr.addExprSingle(expressionSingle);
        }
        // Each comma must be followed by another exprSingle; isExprPlus becomes true only once a
        // second item exists, and that flag alone decides whether the sequence wrapper is
        // returned.
        while (LA(1) == COMMA) {
            match(COMMA);
            expressionSingle = exprSingle();
            if (inputState.guessing == 0) {
                expr.addExprSingle(expressionSingle);
                isExprPlus = true;
            }
        }
        // With exactly one item, expressionSingle still holds that item, because the loop never
        // ran to overwrite it.
        if (inputState.guessing == 0) {
            if (!isExprPlus) {
                expression = expressionSingle;
            } else {
                expression = expr;
            }
        }
        // Checks the token after the expression against the tokens that may end it: EOF, which is
        // consumed here so a whole query ends cleanly, "}", "return" (15), "order" (20), "stable"
        // (22), ")" or "]". Any other token fails here; in "a = b = c", for instance, the second
        // "=" survives every lower rule and is rejected at this switch.
        switch (LA(1)) {
        case EOF:
            match(EOF);
            break;
        case RCURLY:
        case 15:
        case 20:
        case 22:
        case RPAREN:
        case RSQBRACKET:
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return expression;
    }

    /**
     * Chooses among the five forms of a single expression. The words "for", "let", "some",
     * "every", "typeswitch" and "if" are also accepted as names by ncnameOrKeyword, so the keyword
     * alone cannot decide; each branch checks the keyword together with the token after it, and
     * the word starts a FLWOR, quantified, typeswitch or if expression only when "$" or "("
     * follows it.
     */
    public final XTCxqueryExpression exprSingle() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;

        // "for"/"let" followed by a variable starts a FLWOR expression
        boolean synPredMatched = false;
        // Token 7 is "for" and 8 is "let". mark saves the buffer position and guessing++
        // suppresses actions while the two tokens are tried; rewind restores the position whether
        // or not the match succeeded, so the chosen branch reads the keyword again from the start.
        if (LA(1) == 7 || LA(1) == 8) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                switch (LA(1)) {
                case 7:
                    match(7);
                    break;
                case 8:
                    match(8);
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
                match(DOLLAR);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        // Branches are tried in a fixed order, FLWOR, quantified, typeswitch, if, then the
        // operator chain, and each guess runs only when its first keyword is the current token, so
        // ordinary expressions pay for none of them.
        if (synPredMatched) {
            expression = flworExpr();
        } else {
            boolean synPredMatchedQ = false;
            // Tokens 10 and 11 are "some" and "every"; the same two-token test against "$" decides
            // whether a quantified expression starts here.
            if (LA(1) == 10 || LA(1) == 11) {
                int m = mark();
                synPredMatchedQ = true;
                inputState.guessing++;
                try {
                    switch (LA(1)) {
                    case 10:
                        match(10);
                        break;
                    case 11:
                        match(11);
                        break;
                    default:
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    match(DOLLAR);
                } catch (RecognitionException pe) {
                    synPredMatchedQ = false;
                }
                rewind(m);
                inputState.guessing--;
            }
            if (synPredMatchedQ) {
                expression = quantifiedExpr();
            } else {
                boolean synPredMatchedT = false;
                // Token 12 is "typeswitch"; it counts as the start of a typeswitch only when "("
                // follows it.
                if (LA(1) == 12) {
                    int m = mark();
                    synPredMatchedT = true;
                    inputState.guessing++;
                    try {
                        match(12);
                        match(LPAREN);
                    } catch (RecognitionException pe) {
                        synPredMatchedT = false;
                    }
                    rewind(m);
                    inputState.guessing--;
                }
                if (synPredMatchedT) {
                    expression = typeswitchExpr();
                } else {
                    boolean synPredMatchedI = false;
                    // Token 14 is "if"; with "(" after it the input is a conditional expression.
                    if (LA(1) == 14) {
                        int m = mark();
                        synPredMatchedI = true;
                        inputState.guessing++;
                        try {
                            match(14);
                            match(LPAREN);
                        } catch (RecognitionException pe) {
                            synPredMatchedI = false;
                        }
                        rewind(m);
                        inputState.guessing--;
                    }
                    if (synPredMatchedI) {
                        expression = ifExpr();
                    } else if (_tokenSet_0.member(LA(1))) {
                        expression = orExpr();
                    } else {
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                }
            }
        }
        return expression;
    }

    /**
     * Parses one or more for and let clauses in any order, an optional where clause, an optional
     * order-by clause and a mandatory return clause, adding each part to one XTCxqueryFlworExpr as
     * it is read. Example: "for $a in X let $b := $a where $b return $b" adds a for clause, a let
     * clause, the where clause and the return expression, in that order.
     */
    public final XTCxqueryFlworExpr flworExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryFlworExpr expression = new XTCxqueryFlworExpr();
        XTCxqueryForClause forClause = null;
        XTCxqueryLetClause letClause = null;
        XTCxqueryWhereClause whereClause = null;
        XTCxqueryExpression returnClause = null;
        XTCxqueryOrderByClause orderByClause = null;

        int cnt = 0;
        // cnt counts the clauses read so far. With cnt at 0 the current token must be "for" (7) or
        // "let" (8), otherwise it is reported as an error; once one clause exists, any other token
        // simply ends the loop.
        loop:
        do {
            switch (LA(1)) {
            case 7:
                forClause = forClause();
                if (inputState.guessing == 0) {
                    expression.addForClause(forClause);
                }
                break;
            case 8:
                letClause = letClause();
                if (inputState.guessing == 0) {
                    expression.addLetClause(letClause);
                }
                break;
            default:
                if (cnt >= 1) {
                    break loop;
                } else {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
            cnt++;
        } while (true);

        // After the clauses only "where" (19), "return" (15), "order" (20) or "stable" (22) may
        // follow, so a stray token is reported here rather than as a later mismatch.
        switch (LA(1)) {
        case 19:
            whereClause = whereClause();
            if (inputState.guessing == 0) {
                expression.setWhereClause(whereClause);
            }
            break;
        case 15:
        case 20:
        case 22:
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // The order-by clause is optional and starts with "order" or "stable"; otherwise the
        // current token must already be "return", which returnClause then consumes.
        switch (LA(1)) {
        case 15:
            break;
        case 20:
        case 22:
            orderByClause = orderByClause();
            if (inputState.guessing == 0) {
                expression.setOrderByClause(orderByClause);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // The return expression is stored last, after where and order-by, matching the order in
        // which the clauses appear in the source.
        returnClause = returnClause();
        if (inputState.guessing == 0) {
            expression.setReturnClause(returnClause);
        }
        return expression;
    }

    /**
     * Parses "some" or "every", one or more comma-separated bindings of the form "$v [as type] in
     * exprSingle", then "satisfies" and the test expression. Mode 0 records "some" and 1 records
     * "every". Bindings here never carry a positional variable, so inBindingForQExpr is used
     * instead of inBindingExpr.
     */
    public final XTCxqueryQuantifiedExpr quantifiedExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryQuantifiedExpr expr = new XTCxqueryQuantifiedExpr();
        XTCxqueryExpression expression = null;
        XTCxqueryInBindingExpr inBindingExpr = null;

        switch (LA(1)) {
        case 10:
            match(10);
            if (inputState.guessing == 0) {
                expr.setQuantificationMode(0);
            }
            break;
        case 11:
            match(11);
            if (inputState.guessing == 0) {
                expr.setQuantificationMode(1);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        inBindingExpr = inBindingForQExpr();
        if (inputState.guessing == 0) {
            expr.addInBindingExpr(inBindingExpr);
        }
        // Commas between bindings are unambiguous because each binding's source is an exprSingle,
        // which never consumes a comma at its own level.
        while (LA(1) == COMMA) {
            match(COMMA);
            inBindingExpr = inBindingForQExpr();
            if (inputState.guessing == 0) {
                expr.addInBindingExpr(inBindingExpr);
            }
        }
        // Token 29 is "satisfies"; it must follow the last binding, and the test after it is a
        // single expression, not a comma sequence.
        match(29);
        expression = exprSingle();
        if (inputState.guessing == 0) {
            expr.setExprSingle(expression);
        }
        return expr;
    }

    /**
     * Parses "typeswitch" "(" expr ")", at least one case clause, then "default" with an optional
     * "$name", "return" and the default expression. The operand uses the full expr rule, so a
     * comma sequence is allowed inside the parentheses.
     */
    public final XTCxqueryTypeswitchExpr typeswitchExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryTypeswitchExpr expr = new XTCxqueryTypeswitchExpr();
        String qname = null;
        XTCxqueryCaseClause caseClause = null;
        int cnt = 0;
        XTCxqueryExpression expression = null;

        match(12);
        match(LPAREN);
        expression = expr();
        if (inputState.guessing == 0) {
            expr.setSwitchExpression(expression);
        }
        match(RPAREN);
        // Token 32 is "case"; each clause is parsed in full by caseClause, including its return
        // expression, before the next "case" is looked for.
        while (LA(1) == 32) {
            caseClause = caseClause();
            if (inputState.guessing == 0) {
                expr.addCaseClause(caseClause);
            }
            cnt++;
        }
        // cnt below 1 means no case clause was found; at least one is required before "default".
        if (cnt < 1) {
            throw new NoViableAltException(LT(1), getFilename());
        }
        // Token 31 is "default", required after the last case clause.
        match(31);
        // The default branch may bind a variable; when the next token is already "return" (15), no
        // name is set on the typeswitch object.
        switch (LA(1)) {
        case DOLLAR:
            match(DOLLAR);
            qname = qname();
            if (inputState.guessing == 0) {
                expr.setDefaultVarName(qname);
            }
            break;
        case 15:
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(15);
        expression = exprSingle();
        if (inputState.guessing == 0) {
            expr.setReturnExpression(expression);
        }
        return expr;
    }

    /**
     * Parses "if" "(" expr ")" "then" exprSingle "else" exprSingle, where tokens 34 and 35 are
     * "then" and "else". Both branches are mandatory, so input without an else branch fails at the
     * "else" match. The condition accepts a comma sequence while each branch is a single
     * expression.
     */
    public final XTCxqueryIfExpr ifExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryIfExpr expr = null;
        XTCxqueryExpression condition = null;
        XTCxqueryExpression thenExpr = null;
        XTCxqueryExpression elseExpr = null;

        match(14);
        match(LPAREN);
        condition = expr();
        match(RPAREN);
        match(34);
        thenExpr = exprSingle();
        match(35);
        elseExpr = exprSingle();
        if (inputState.guessing == 0) {
            expr = new XTCxqueryIfExpr(condition, thenExpr, elseExpr);
        }
        return expr;
    }

    /**
     * Parses andExpr operands joined by "or" (token 36). All operands go into one flat
     * XTCxqueryOrExpr, so "a or b or c" yields three operands rather than nested pairs; without
     * any "or" the single andExpr result is returned unwrapped.
     */
    public final XTCxqueryExpression orExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        boolean isOrExpr = false;
        XTCxqueryOrExpr orExpr = new XTCxqueryOrExpr();
        XTCxqueryExpression andExprExpression = null;

        andExprExpression = andExpr();
        if (inputState.guessing == 0) {
            orExpr.addOperand(andExprExpression);
        }
        while (LA(1) == 36) {
            match(36);
            andExprExpression = andExpr();
            if (inputState.guessing == 0) {
                orExpr.addOperand(andExprExpression);
                isOrExpr = true;
            }
        }
        // When isOrExpr is false the loop never ran, so andExprExpression still holds the first
        // and only operand.
        if (inputState.guessing == 0) {
            if (isOrExpr) {
                expression = orExpr;
            } else {
                expression = andExprExpression;
            }
        }
        return expression;
    }

    /**
     * Main expressions defined here.
     */
    public final XTCxqueryForClause forClause() throws RecognitionException, TokenStreamException {
        // Consumes "for" and one or more comma-separated bindings, each parsed by inBindingExpr
        // with its optional type and positional variable, and collects them in one clause.
        // Example: "for $a in X, $b in Y" gives one clause with two bindings, whereas "for $a in X
        // for $b in Y" gives two clauses through flworExpr's loop.
        XTCxqueryForClause forClause = new XTCxqueryForClause();
        XTCxqueryInBindingExpr inBindingExpr = null;

        match(7);
        inBindingExpr = inBindingExpr();
        if (inputState.guessing == 0) {
            forClause.addBindingExpr(inBindingExpr);
        }
        // A comma continues the same clause; any other token returns control to flworExpr, which
        // looks for the next clause or for where, order-by or return.
        while (LA(1) == COMMA) {
            match(COMMA);
            inBindingExpr = inBindingExpr();
            if (inputState.guessing == 0) {
                forClause.addBindingExpr(inBindingExpr);
            }
        }
        return forClause;
    }

    public final XTCxqueryLetClause letClause() throws RecognitionException, TokenStreamException {
        // Same pattern for "let": one or more "$name [as type] := exprSingle" bindings separated
        // by commas, gathered into one XTCxqueryLetClause in source order.
        XTCxqueryLetClause letClause = new XTCxqueryLetClause();
        XTCxqueryLetBindingExpr letBindingExpr = null;

        match(8);
        letBindingExpr = letBindingExpr();
        if (inputState.guessing == 0) {
            letClause.addBindingExpr(letBindingExpr);
        }
        while (LA(1) == COMMA) {
            match(COMMA);
            letBindingExpr = letBindingExpr();
            if (inputState.guessing == 0) {
                letClause.addBindingExpr(letBindingExpr);
            }
        }
        return letClause;
    }

    public final XTCxqueryWhereClause whereClause() throws RecognitionException, TokenStreamException {
        // Parses "where" followed by a full expr, so a comma sequence is accepted as the
        // condition; the result is wrapped in XTCxqueryWhereClause only when not guessing.
        XTCxqueryWhereClause expression = null;
        XTCxqueryExpression expr = null;

        match(19);
        expr = expr();
        if (inputState.guessing == 0) {
            expression = new XTCxqueryWhereClause(expr);
        }
        return expression;
    }

    public final XTCxqueryOrderByClause orderByClause() throws RecognitionException, TokenStreamException {
        // Accepts "order by" or "stable order by", where 20 is "order", 21 "by" and 22 "stable",
        // followed by the order spec list; the stable flag given to XTCxqueryOrderByClause is true
        // only in the second form.
        XTCxqueryOrderByClause clause = null;
        XTCxqueryOrderSpecList orderSpecList = null;
        boolean stable = false;

        switch (LA(1)) {
        case 20:
            match(20);
            match(21);
            orderSpecList = orderSpecList();
            if (inputState.guessing == 0) {
                clause = new XTCxqueryOrderByClause(orderSpecList, stable);
            }
            break;
        case 22:
            match(22);
            match(20);
            match(21);
            orderSpecList = orderSpecList();
            if (inputState.guessing == 0) {
                stable = true;
                clause = new XTCxqueryOrderByClause(orderSpecList, stable);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return clause;
    }

    public final XTCxqueryExpression returnClause() throws RecognitionException, TokenStreamException {
        // Consumes "return" and hands back the following exprSingle itself; no node marks it as a
        // return clause, and flworExpr stores it with setReturnClause.
        XTCxqueryExpression expression = null;

        match(15);
        expression = exprSingle();
        return expression;
    }

    /**
     * Sub expressions defined here for forClause details...
     */
    public final XTCxqueryInBindingExpr inBindingExpr() throws RecognitionException, TokenStreamException {
        // Parses one for-binding: "$" and a name, an optional "as" type (33), an optional "at
        // $pos" (17), then "in" (16) and the source exprSingle. The order is fixed, so "$x at $i
        // as xs:integer in ..." fails because only "in" is accepted after the positional variable.
        // Example: "$b at $i in //book" gives name b, no type, positional variable i and the path
        // as source.
        XTCxqueryInBindingExpr inBindingExpr = null;
        XTCxquerySequenceTypeExpr sequenceType = null;
        String positionalVar = null;
        XTCxqueryExpression expression = null;

        match(DOLLAR);
        String qname = qname();
        // Decides whether a type declaration is present: "in" or "at" next means none, "as" starts
        // one, and any other token is a syntax error.
        switch (LA(1)) {
        case 16:
        case 17:
            break;
        case 33:
            sequenceType = typeDeclaration();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // After the optional type, "at" introduces the positional variable; "in" means none, and
        // sequenceType leaves the token after the type in place for this check.
        switch (LA(1)) {
        case 16:
            break;
        case 17:
            positionalVar = positionalVar();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // Token 16 is "in", required in every for binding before the source expression.
        match(16);
        expression = exprSingle();
        if (inputState.guessing == 0) {
            inBindingExpr = new XTCxqueryInBindingExpr(qname, sequenceType, positionalVar, expression);
        }
        return inBindingExpr;
    }

    /**
     * Returns a name as text, either "local" or "prefix:local". A guess first checks for a name
     * part followed by ":", and only then is the prefixed form parsed, so "xs:integer" yields the
     * string "xs:integer" built by joining both parts with ':'. Both parts go through
     * ncnameOrKeyword, so keywords such as "element" or "for" are valid name parts. The prefix
     * stays as written; nothing here resolves it.
     */
    public final String qname() throws RecognitionException, TokenStreamException {
        String qname = null;
        String ncname = null;
        String nsURI = null;

        // prefixed name "prefix:local"
        boolean synPredMatched = false;
        // _tokenSet_1 is the set tested before any name throughout this parser; the guess then
        // reads one name part and requires a COLON directly after it.
        if (_tokenSet_1.member(LA(1))) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                ncnameOrKeyword();
                match(COLON);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        // Prefixed form committed: the prefix, the colon and the local part are consumed for real,
        // and the join runs only outside a guess.
        if (synPredMatched) {
            nsURI = ncnameOrKeyword();
            match(COLON);
            ncname = ncnameOrKeyword();
            if (inputState.guessing == 0) {
                qname = nsURI + ':' + ncname;
            }
        } else if (_tokenSet_1.member(LA(1))) {
            qname = ncnameOrKeyword();
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return qname;
    }

    /**
     * Consumes "as" (token 33) and returns the sequence type parsed after it; whether an
     * occurrence indicator follows is decided inside sequenceType.
     */
    public final XTCxquerySequenceTypeExpr typeDeclaration() throws RecognitionException, TokenStreamException {
        XTCxquerySequenceTypeExpr sequenceType = null;

        match(33);
        sequenceType = sequenceType();
        return sequenceType;
    }

    /**
     * Consumes "at" and "$" and returns the positional variable's qname text, without the dollar
     * sign.
     */
    public final String positionalVar() throws RecognitionException, TokenStreamException {
        String positionalVar = null;

        match(17);
        match(DOLLAR);
        positionalVar = qname();
        return positionalVar;
    }

    /**
     * Quantifier binding: "$" and a name, an optional "as" type, then "in" and the source
     * expression. Unlike inBindingExpr there is no "at" branch, so "at" here is a syntax error,
     * and null is passed as the positional variable.
     */
    public final XTCxqueryInBindingExpr inBindingForQExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryInBindingExpr inBindingExpr = null;
        XTCxquerySequenceTypeExpr sequenceType = null;
        XTCxqueryExpression expression = null;

        match(DOLLAR);
        String qname = qname();
        switch (LA(1)) {
        case 16:
            break;
        case 33:
            sequenceType = typeDeclaration();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(16);
        expression = exprSingle();
        if (inputState.guessing == 0) {
            inBindingExpr = new XTCxqueryInBindingExpr(qname, sequenceType, null, expression);
        }
        return inBindingExpr;
    }

    /**
     * Sub expressions defined here for letClause details...
     */
    public final XTCxqueryLetBindingExpr letBindingExpr() throws RecognitionException, TokenStreamException {
        // Parses "$" and a name, an optional type after "as", then the DEF token and the bound
        // exprSingle; let bindings have no positional variable. Name, type and value go to
        // XTCxqueryLetBindingExpr in that order.
        XTCxqueryLetBindingExpr letBindingExpr = null;
        XTCxquerySequenceTypeExpr sequenceType = null;
        XTCxqueryExpression expression = null;
        String qname = null;

        match(DOLLAR);
        qname = qname();
        switch (LA(1)) {
        case DEF:
            break;
        case 33:
            sequenceType = typeDeclaration();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // DEF separates the variable from its value; a let binding that lacks it fails at this
        // match.
        match(DEF);
        expression = exprSingle();
        if (inputState.guessing == 0) {
            letBindingExpr = new XTCxqueryLetBindingExpr(qname, sequenceType, expression);
        }
        return letBindingExpr;
    }

    public final XTCxqueryOrderSpecList orderSpecList() throws RecognitionException, TokenStreamException {
        // Collects one or more order specs separated by commas. Each spec's key is an exprSingle,
        // so the commas divide specs instead of building a sequence, and the specs keep their
        // source order.
        XTCxqueryOrderSpecList orderSpecList = new XTCxqueryOrderSpecList();
        XTCxqueryOrderSpec orderSpec = null;

        orderSpec = orderSpec();
        if (inputState.guessing == 0) {
            orderSpecList.addSpec(orderSpec);
        }
        while (LA(1) == COMMA) {
            match(COMMA);
            orderSpec = orderSpec();
            if (inputState.guessing == 0) {
                orderSpecList.addSpec(orderSpec);
            }
        }
        return orderSpecList;
    }

    /**
     * Sub expressions defined here for orderByClause details...
     */
    public final XTCxqueryOrderSpec orderSpec() throws RecognitionException, TokenStreamException {
        // Parses the sort key and then its modifiers, storing the mode integer from orderModifier
        // unchanged in the spec; during a guess the mode comes back as 0 and no spec object is
        // made.
        XTCxqueryOrderSpec orderSpec = null;
        XTCxqueryExpression exprSingle = null;
        int mode = -1;

        exprSingle = exprSingle();
        mode = orderModifier();
        if (inputState.guessing == 0) {
            orderSpec = new XTCxqueryOrderSpec(exprSingle, mode);
        }
        return orderSpec;
    }

    /**
     * Mode: 0/1 ascending/descending, 2/3 with "empty greatest",
     * 4/5 with "empty least", 6 if a collation is given.
     */
    public final int orderModifier() throws RecognitionException, TokenStreamException {
        // Reads up to three optional parts in a fixed order: "ascending" (23) or "descending"
        // (24); then "empty" (25) with "greatest" (26) or "least" (27); then "collation" (28) with
        // a string literal. Each switch also lists the tokens that may follow the spec, such as
        // "," and "return" (15), so an omitted part is skipped without consuming anything.
        int mode = 0;
        boolean ascending = true;
        boolean emptyGreatest = false;
        boolean emptyLeast = false;
        boolean strCollation = false;

        // First part: the direction. The follow tokens listed here include 25 and 28, so input can
        // go straight to the empty or collation part.
        switch (LA(1)) {
        case COMMA:
        case 15:
        case 25:
        case 28:
            break;
        case 23:
            match(23);
            if (inputState.guessing == 0) {
                ascending = true;
            }
            break;
        case 24:
            match(24);
            if (inputState.guessing == 0) {
                ascending = false;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // Second part: "empty" must be followed by "greatest" or "least"; "empty" alone reaches
        // the inner default and fails.
        switch (LA(1)) {
        case COMMA:
        case 15:
        case 28:
            break;
        case 25:
            match(25);
            switch (LA(1)) {
            case 26:
                match(26);
                if (inputState.guessing == 0) {
                    emptyGreatest = true;
                }
                break;
            case 27:
                match(27);
                if (inputState.guessing == 0) {
                    emptyLeast = true;
                }
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // Third part: "collation" and its string literal. Only the fact that a collation was given
        // is recorded; the value returned by stringLiteral is not kept.
        switch (LA(1)) {
        case COMMA:
        case 15:
            break;
        case 28:
            match(28);
            stringLiteral();
            if (inputState.guessing == 0) {
                strCollation = true;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // Combines the flags into one code: 0 ascending, 1 descending, plus 2 for empty greatest
        // or plus 4 for empty least. Example: "descending empty least" gives 5, and "empty
        // greatest" alone gives 2.
        if (inputState.guessing == 0) {
            if ((!emptyGreatest) && (!emptyLeast)) {
                if (ascending) {
                    mode = 0;
                } else {
                    mode = 1;
                }
            } else if (emptyGreatest) {
                if (ascending) {
                    mode = 2;
                } else {
                    mode = 3;
                }
            } else {
                if (ascending) {
                    mode = 4;
                } else {
                    mode = 5;
                }
            }
            // A collation replaces whatever code was computed with 6, so "descending empty least
            // collation ..." also yields 6 and the direction and empty ordering are not carried in
            // the result.
            if (strCollation) {
                mode = 6;
            }
        }
        return mode;
    }

    /**
     * Dispatches on the opening delimiter: QUOT goes to quotStringLiteral and APOS to
     * aposStringLiteral, and any other token is an error. orderModifier and piTest reach string
     * literals through this rule.
     */
    public final StringLiteral stringLiteral() throws RecognitionException, TokenStreamException {
        StringLiteral strLiteral = null;

        System.out.println("StringLiteral");
        switch (LA(1)) {
        case QUOT:
            strLiteral = quotStringLiteral();
            break;
        case APOS:
            strLiteral = aposStringLiteral();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return strLiteral;
    }

    /**
     * Subexpressions defined here for typeswitchExpr details...
     */
    public final XTCxqueryCaseClause caseClause() throws RecognitionException, TokenStreamException {
        // Parses "case", an optional "$name as" binding, the sequence type, "return" and the
        // branch expression. When no variable is bound, qname stays null in the
        // XTCxqueryCaseClause.
        XTCxqueryCaseClause caseClause = null;
        String qname = null;
        XTCxquerySequenceTypeExpr sequenceType = null;
        XTCxqueryExpression expression = null;

        match(32);
        // The long case list names every token that may begin a sequence type directly, in which
        // case nothing is consumed here; "$" instead introduces a variable, which must be followed
        // by "as" (token 33).
        switch (LA(1)) {
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            break;
        // Variable form: the name is kept without the dollar sign, and "as" is required before the
        // type.
        case DOLLAR:
            match(DOLLAR);
            qname = qname();
            match(33);
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        sequenceType = sequenceType();
        match(15);
        expression = exprSingle();
        if (inputState.guessing == 0) {
            caseClause = new XTCxqueryCaseClause(qname, sequenceType, expression);
        }
        return caseClause;
    }

    /**
     * Decides by trial whether the type carries an occurrence indicator: while guessing it parses
     * an item type and then requires "*" or "?". If both match, sequenceTypeWithOccIndicator
     * parses the same tokens again for real, otherwise sequenceTypeWithoutOccIndicator does.
     * Example: "xs:string*" passes the guess, while "xs:string" followed by "return" fails it at
     * "return" and is parsed without an indicator.
     */
    public final XTCxquerySequenceTypeExpr sequenceType() throws RecognitionException, TokenStreamException {
        XTCxquerySequenceTypeExpr expression = null;

        boolean synPredMatched = false;
        // The guess runs itemType and occurrenceIndicator under guessing, so no type object is
        // initialised; rewind puts the input back for the real parse.
        if (_tokenSet_1.member(LA(1))) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                itemType();
                occurrenceIndicator();
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        // Only a successful guess chooses the indicator path; a failed guess still needs a token
        // from _tokenSet_1 to take the plain path.
        if (synPredMatched) {
            expression = sequenceTypeWithOccIndicator();
        } else if (_tokenSet_1.member(LA(1))) {
            expression = sequenceTypeWithoutOccIndicator();
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return expression;
    }

    /**
     * Same flat-list scheme as orExpr for "and" (token 37): comparison results become operands of
     * one XTCxqueryAndExpr, and a lone operand is returned unwrapped.
     */
    public final XTCxqueryExpression andExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryAndExpr andExpr = new XTCxqueryAndExpr();
        XTCxqueryExpression comparisonExprExpression = null;
        boolean isAndExpr = false;

        comparisonExprExpression = comparisonExpr();
        if (inputState.guessing == 0) {
            andExpr.addOperand(comparisonExprExpression);
        }
        while (LA(1) == 37) {
            match(37);
            comparisonExprExpression = comparisonExpr();
            if (inputState.guessing == 0) {
                andExpr.addOperand(comparisonExprExpression);
                isAndExpr = true;
            }
        }
        if (inputState.guessing == 0) {
            if (isAndExpr) {
                expression = andExpr;
            } else {
                expression = comparisonExprExpression;
            }
        }
        return expression;
    }

    /**
     * Parses a range expression and at most one comparison with a second range expression. Since
     * only one operator is consumed, "a = b = c" leaves the second "=" for an enclosing rule,
     * which then fails on it, so comparisons do not chain.
     */
    public final XTCxqueryExpression comparisonExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        int valueCompMode = -1;
        int generalCompMode = -1;
        int nodeCompMode = -1;
        XTCxqueryExpression rangeExprExpression = null;
        XTCxqueryExpression rightExpression = null;

        rangeExprExpression = rangeExpr();
        // The first case list is the set of tokens allowed after an uncompared operand; seeing one
        // returns the left side alone. The second list holds the comparison operators of all three
        // families.
        switch (LA(1)) {
        case EOF:
        case RCURLY:
        case COMMA:
        case 7:
        case 8:
        case 15:
        case 19:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 28:
        case 29:
        case RPAREN:
        case 31:
        case 32:
        case 35:
        case 36:
        case 37:
        case RSQBRACKET:
            break;
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case LLARROW:
        case RRARROW:
            // Picks the operator family: general (EQ, NE, LT, LE, GT, GE), value (61-66, "gt" to
            // "ne") or node ("is" 67, LLARROW, RRARROW). Each helper consumes one operator and
            // returns its code.
            switch (LA(1)) {
            case EQ:
            case NE:
            case LT:
            case LE:
            case GT:
            case GE:
                generalCompMode = generalComp();
                break;
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                valueCompMode = valueComp();
                break;
            case 67:
            case LLARROW:
            case RRARROW:
                nodeCompMode = nodeComp();
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            // The right side is a single range expression, so one call parses at most one
            // comparison.
            rightExpression = rangeExpr();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // The three code ranges do not overlap, value 0-5, general 6-11 and node 12-14, so one
        // XTCxqueryComparisonExpr constructor can tell them apart; the mode that is not negative
        // belongs to the operator just read. Example: "$a eq 1" sets valueCompMode 4 and builds a
        // comparison with operands $a and 1.
        if (inputState.guessing == 0) {
            if (rightExpression == null) {
                expression = rangeExprExpression;
            } else {
                if (valueCompMode >= 0) {
                    expression = new XTCxqueryComparisonExpr(valueCompMode);
                } else if (generalCompMode >= 0) {
                    expression = new XTCxqueryComparisonExpr(generalCompMode);
                } else {
                    expression = new XTCxqueryComparisonExpr(nodeCompMode);
                }
                ((XTCxqueryComparisonExpr) expression).addOperand(rangeExprExpression);
                ((XTCxqueryComparisonExpr) expression).addOperand(rightExpression);
            }
        }
        return expression;
    }

    /**
     * Parses "a to b" over two additive expressions, token 38 being "to". Without "to" the left
     * operand is returned unchanged; with it an XTCxqueryRangeExpr holds both operands in order.
     * "1 to 2 to 3" is rejected, because comparisonExpr's follow list does not include "to".
     */
    public final XTCxqueryExpression rangeExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryExpression rangeOperandFrom = null;
        XTCxqueryExpression rangeOperandTo = null;

        rangeOperandFrom = additiveExpr();
        switch (LA(1)) {
        case EOF:
        case RCURLY:
        case COMMA:
        case 7:
        case 8:
        case 15:
        case 19:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 28:
        case 29:
        case RPAREN:
        case 31:
        case 32:
        case 35:
        case 36:
        case 37:
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case LLARROW:
        case RRARROW:
        case RSQBRACKET:
            break;
        // The upper bound is a full additive expression, so "1 to $n + 1" ranges up to the sum.
        case 38:
            match(38);
            rangeOperandTo = additiveExpr();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        if (inputState.guessing == 0) {
            if (rangeOperandTo == null) {
                expression = rangeOperandFrom;
            } else {
                expression = new XTCxqueryRangeExpr();
                ((XTCxqueryRangeExpr) expression).addOperand(rangeOperandFrom);
                ((XTCxqueryRangeExpr) expression).addOperand(rangeOperandTo);
            }
        }
        return expression;
    }

    /**
     * Maps the value-comparison keywords to codes 0-5: "gt" 0, "ge" 1, "lt" 2, "le" 3, "eq" 4,
     * "ne" 5, following the order of tokens 61-66 in _tokenNames.
     */
    public final int valueComp() throws RecognitionException, TokenStreamException {
        int valueCompMode = -1;

        switch (LA(1)) {
        case 61:
            match(61);
            if (inputState.guessing == 0) {
                valueCompMode = 0;
            }
            break;
        case 62:
            match(62);
            if (inputState.guessing == 0) {
                valueCompMode = 1;
            }
            break;
        case 63:
            match(63);
            if (inputState.guessing == 0) {
                valueCompMode = 2;
            }
            break;
        case 64:
            match(64);
            if (inputState.guessing == 0) {
                valueCompMode = 3;
            }
            break;
        case 65:
            match(65);
            if (inputState.guessing == 0) {
                valueCompMode = 4;
            }
            break;
        case 66:
            match(66);
            if (inputState.guessing == 0) {
                valueCompMode = 5;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return valueCompMode;
    }

    /**
     * Maps the symbolic operators into the 6-11 band so that each code equals the matching value
     * code plus 6: GT 6 (gt 0), GE 7 (ge 1), LT 8 (lt 2), LE 9 (le 3), EQ 10 (eq 4), NE 11 (ne 5).
     */
    public final int generalComp() throws RecognitionException, TokenStreamException {
        int generalCompMode = -1;

        switch (LA(1)) {
        case EQ:
            match(EQ);
            if (inputState.guessing == 0) {
                generalCompMode = 10;
            }
            break;
        case NE:
            match(NE);
            if (inputState.guessing == 0) {
                generalCompMode = 11;
            }
            break;
        case LT:
            match(LT);
            if (inputState.guessing == 0) {
                generalCompMode = 8;
            }
            break;
        case LE:
            match(LE);
            if (inputState.guessing == 0) {
                generalCompMode = 9;
            }
            break;
        case GT:
            match(GT);
            if (inputState.guessing == 0) {
                generalCompMode = 6;
            }
            break;
        case GE:
            match(GE);
            if (inputState.guessing == 0) {
                generalCompMode = 7;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return generalCompMode;
    }

    /**
     * "is" (token 67) gives 12, LLARROW 13 and RRARROW 14, the band after the general comparisons.
     */
    public final int nodeComp() throws RecognitionException, TokenStreamException {
        int nodeCompMode = -1;

        switch (LA(1)) {
        case 67:
            match(67);
            if (inputState.guessing == 0) {
                nodeCompMode = 12;
            }
            break;
        case LLARROW:
            match(LLARROW);
            if (inputState.guessing == 0) {
                nodeCompMode = 13;
            }
            break;
        case RRARROW:
            match(RRARROW);
            if (inputState.guessing == 0) {
                nodeCompMode = 14;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return nodeCompMode;
    }

    /**
     * Collects multiplicative operands and the "+"/"-" operators between them in one
     * XTCxqueryArithOp, with PLUS coded 0 and DASH 1. The list stays flat and in source order: "1
     * - 2 + 3" gives operands [1, 2, 3] and operators [1, 0], so n operands always come with n - 1
     * operators. A single operand is returned unwrapped.
     */
    public final XTCxqueryExpression additiveExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryArithOp arithOp = new XTCxqueryArithOp();
        int arithMode = -1;
        boolean isArithOp = false;
        XTCxqueryExpression multiplicativeExprExpression = null;

        multiplicativeExprExpression = multiplicativeExpr();
        if (inputState.guessing == 0) {
            arithOp.addOperand(multiplicativeExprExpression);
        }
        // A sign directly after an operand is read as a binary operator here; a sign at the start
        // of an operand is left to unaryExpr.
        while (LA(1) == PLUS || LA(1) == DASH) {
            switch (LA(1)) {
            case PLUS:
                match(PLUS);
                if (inputState.guessing == 0) {
                    arithMode = 0;
                }
                break;
            case DASH:
                match(DASH);
                if (inputState.guessing == 0) {
                    arithMode = 1;
                }
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            // The operator is added before its right operand so the two lists stay aligned,
            // operator i standing between operand i and operand i + 1.
            if (inputState.guessing == 0) {
                arithOp.addOperator(arithMode);
            }
            multiplicativeExprExpression = multiplicativeExpr();
            if (inputState.guessing == 0) {
                arithOp.addOperand(multiplicativeExprExpression);
                isArithOp = true;
            }
        }
        // isArithOp is set only after a second operand has been added, so a failure part-way never
        // returns a half-built operator node.
        if (inputState.guessing == 0) {
            if (!isArithOp) {
                expression = multiplicativeExprExpression;
            } else {
                expression = arithOp;
            }
        }
        return expression;
    }

    /**
     * Same scheme one level down over union operands, with "*" coded 2, "div" 3, "idiv" 4 and
     * "mod" 5, continuing after the additive codes so both levels can share XTCxqueryArithOp.
     * Example: "6 idiv 4 * 2" gives operands [6, 4, 2] and operators [4, 2].
     */
    public final XTCxqueryExpression multiplicativeExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryArithOp arithOp = new XTCxqueryArithOp();
        int arithMode = -1;
        boolean isArithOp = false;
        XTCxqueryExpression unionExprExpression = null;

        unionExprExpression = unionExpr();
        if (inputState.guessing == 0) {
            arithOp.addOperand(unionExprExpression);
        }
        // STAR, "div", "idiv", "mod"
        while (LA(1) >= STAR && LA(1) <= 44) {
            switch (LA(1)) {
            case STAR:
                match(STAR);
                if (inputState.guessing == 0) {
                    arithMode = 2;
                }
                break;
            case 42:
                match(42);
                if (inputState.guessing == 0) {
                    arithMode = 3;
                }
                break;
            case 43:
                match(43);
                if (inputState.guessing == 0) {
                    arithMode = 4;
                }
                break;
            case 44:
                match(44);
                if (inputState.guessing == 0) {
                    arithMode = 5;
                }
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            if (inputState.guessing == 0) {
                arithOp.addOperator(arithMode);
            }
            unionExprExpression = unionExpr();
            if (inputState.guessing == 0) {
                arithOp.addOperand(unionExprExpression);
                isArithOp = true;
            }
        }
        if (inputState.guessing == 0) {
            if (!isArithOp) {
                expression = unionExprExpression;
            } else {
                expression = arithOp;
            }
        }
        return expression;
    }

    /**
     * "union" (token 45) and BAR are equivalent: both add another intersect/except operand to one
     * flat XTCxqueryUnionExpr, and no operator is recorded since only one kind exists.
     */
    public final XTCxqueryExpression unionExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryUnionExpr unionExpr = new XTCxqueryUnionExpr();
        boolean isUnionExpr = false;
        XTCxqueryExpression intersectExceptExprExpression = null;

        intersectExceptExprExpression = intersectExceptExpr();
        if (inputState.guessing == 0) {
            unionExpr.addOperand(intersectExceptExprExpression);
        }
        // Either spelling continues the same union, so "a union b | c" gives three operands in one
        // node.
        while (LA(1) == 45 || LA(1) == BAR) {
            switch (LA(1)) {
            case 45:
                match(45);
                break;
            case BAR:
                match(BAR);
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            intersectExceptExprExpression = intersectExceptExpr();
            if (inputState.guessing == 0) {
                unionExpr.addOperand(intersectExceptExprExpression);
                isUnionExpr = true;
            }
        }
        if (inputState.guessing == 0) {
            if (!isUnionExpr) {
                expression = intersectExceptExprExpression;
            } else {
                expression = unionExpr;
            }
        }
        return expression;
    }

    /**
     * Flat list of instance-of operands with "intersect" (47) coded 0 and "except" (48) coded 1
     * between them, so "a intersect b except c" keeps both operators in source order.
     */
    public final XTCxqueryExpression intersectExceptExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryExpression instanceOfExprExpression = null;
        XTCxqueryIntersectExceptExpr intersectExceptExpr = new XTCxqueryIntersectExceptExpr();
        int opMode = -1;
        boolean isIntersectExceptExpr = false;

        instanceOfExprExpression = instanceOfExpr();
        if (inputState.guessing == 0) {
            intersectExceptExpr.addOperand(instanceOfExprExpression);
        }
        // Each operator is recorded before its right operand, keeping operators and operands
        // aligned as in XTCxqueryArithOp.
        while (LA(1) == 47 || LA(1) == 48) {
            switch (LA(1)) {
            case 47:
                match(47);
                if (inputState.guessing == 0) {
                    opMode = 0;
                }
                break;
            case 48:
                match(48);
                if (inputState.guessing == 0) {
                    opMode = 1;
                }
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            if (inputState.guessing == 0) {
                intersectExceptExpr.addOperator(opMode);
            }
            instanceOfExprExpression = instanceOfExpr();
            if (inputState.guessing == 0) {
                intersectExceptExpr.addOperand(instanceOfExprExpression);
                isIntersectExceptExpr = true;
            }
        }
        if (inputState.guessing == 0) {
            if (!isIntersectExceptExpr) {
                expression = instanceOfExprExpression;
            } else {
                expression = intersectExceptExpr;
            }
        }
        return expression;
    }

    public final XTCxqueryExpression instanceOfExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryExpression treatExprExpression = null;
        XTCxquerySequenceTypeExpr instanceOfType = null;

        treatExprExpression = treatExpr();
        // The first case list is the follow set telling that no "instance of" is present; token 49
        // is "instance" and 50 is "of".
        switch (LA(1)) {
        case EOF:
        case RCURLY:
        case COMMA:
        case 7:
        case 8:
        case 15:
        case 19:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 28:
        case 29:
        case RPAREN:
        case 31:
        case 32:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case BAR:
        case 47:
        case 48:
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case LLARROW:
        case RRARROW:
        case RSQBRACKET:
            break;
        // The type after "instance of" is read by sequenceTypeWithoutOccIndicator, so an item type
        // here carries indicator -1.
        case 49:
            match(49);
            match(50);
            instanceOfType = sequenceTypeWithoutOccIndicator();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        if (inputState.guessing == 0) {
            if (instanceOfType == null) {
                expression = treatExprExpression;
            } else {
                expression = new XTCxqueryInstanceOfExpr(treatExprExpression, instanceOfType);
            }
        }
        return expression;
    }

    /**
     * Optionally follows a castable expression with "treat" (51) "as" (33) and a sequence type
     * read without an occurrence indicator; without "treat" the operand is returned as it is.
     */
    public final XTCxqueryExpression treatExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryExpression castableExprExpression = null;
        XTCxquerySequenceTypeExpr treatType = null;

        castableExprExpression = castableExpr();
        switch (LA(1)) {
        case EOF:
        case RCURLY:
        case COMMA:
        case 7:
        case 8:
        case 15:
        case 19:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 28:
        case 29:
        case RPAREN:
        case 31:
        case 32:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case BAR:
        case 47:
        case 48:
        case 49:
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case LLARROW:
        case RRARROW:
        case RSQBRACKET:
            break;
        // Committed treat branch; the operand and the type are combined in XTCxqueryTreatExpr only
        // when not guessing.
        case 51:
            match(51);
            match(33);
            treatType = sequenceTypeWithoutOccIndicator();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        if (inputState.guessing == 0) {
            if (treatType == null) {
                expression = castableExprExpression;
            } else {
                expression = new XTCxqueryTreatExpr(castableExprExpression, treatType);
            }
        }
        return expression;
    }

    /**
     * Accepts "empty" "(" ")" as the empty-sequence type, or otherwise an item type whose
     * occurrence indicator is set to -1. The two-token check on "empty" and "(" runs before
     * committing to the empty branch.
     */
    public final XTCxquerySequenceTypeExpr sequenceTypeWithoutOccIndicator() throws RecognitionException,
            TokenStreamException {
        XTCxquerySequenceTypeExpr expression = null;

        // "empty" "(" ")"
        boolean synPredMatched = false;
        if (LA(1) == 25) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                match(25);
                match(LPAREN);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        // Empty branch: the type is set up with initEmptyTest and no occurrence indicator is
        // assigned.
        if (synPredMatched) {
            match(25);
            match(LPAREN);
            match(RPAREN);
            if (inputState.guessing == 0) {
                expression = new XTCxquerySequenceTypeExpr();
                expression.initEmptyTest();
            }
        } else if (_tokenSet_1.member(LA(1))) {
            // An item type here is marked with occurrence indicator -1, the value this parser uses
            // when no indicator was written.
            expression = itemType();
            if (inputState.guessing == 0) {
                expression.setOccurrenceIndicator(-1);
            }
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return expression;
    }

    /**
     * Optionally follows a cast expression with "castable" (52) "as" and an atomic type name; a
     * trailing "?" (QMARK) sets isEmptySequenceAllowed. Example: "$v castable as xs:date?" gives
     * type name "xs:date" with the flag true.
     */
    public final XTCxqueryExpression castableExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryExpression castExprExpression = null;
        String typeName = null;
        boolean isEmptySequenceAllowed = false;

        castExprExpression = castExpr();
        switch (LA(1)) {
        case EOF:
        case RCURLY:
        case COMMA:
        case 7:
        case 8:
        case 15:
        case 19:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 28:
        case 29:
        case RPAREN:
        case 31:
        case 32:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case BAR:
        case 47:
        case 48:
        case 49:
        case 51:
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case LLARROW:
        case RRARROW:
        case RSQBRACKET:
            break;
        // The target is a plain qname, not a sequence type, so only an atomic type name can follow
        // "castable as".
        case 52:
            match(52);
            match(33);
            typeName = qname();
            // After the type name "?" is optional; this nested case list is the same follow set,
            // used to decide that none is present.
            switch (LA(1)) {
            case EOF:
            case RCURLY:
            case COMMA:
            case 7:
            case 8:
            case 15:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
            case RPAREN:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case PLUS:
            case DASH:
            case STAR:
            case 42:
            case 43:
            case 44:
            case 45:
            case BAR:
            case 47:
            case 48:
            case 49:
            case 51:
            case EQ:
            case NE:
            case LT:
            case LE:
            case GT:
            case GE:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case LLARROW:
            case RRARROW:
            case RSQBRACKET:
                break;
            case QMARK:
                match(QMARK);
                if (inputState.guessing == 0) {
                    isEmptySequenceAllowed = true;
                }
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        if (inputState.guessing == 0) {
            if (typeName == null) {
                expression = castExprExpression;
            } else {
                expression = new XTCxqueryCastableExpr(castExprExpression, typeName, isEmptySequenceAllowed);
            }
        }
        return expression;
    }

    /**
     * Same as castableExpr one level lower: "cast" (54) "as" a type name with an optional "?",
     * wrapping the unary operand in XTCxqueryCastExpr only when "cast" appears. Example: "$v cast
     * as xs:integer?" gives type name "xs:integer" with the empty-sequence flag set.
     */
    public final XTCxqueryExpression castExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryExpression unaryExprExpression = null;
        String typeName = null;
        boolean isEmptySequenceAllowed = false;

        unaryExprExpression = unaryExpr();
        switch (LA(1)) {
        case EOF:
        case RCURLY:
        case COMMA:
        case 7:
        case 8:
        case 15:
        case 19:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 28:
        case 29:
        case RPAREN:
        case 31:
        case 32:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case BAR:
        case 47:
        case 48:
        case 49:
        case 51:
        case 52:
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case LLARROW:
        case RRARROW:
        case RSQBRACKET:
            break;
        // Committed cast branch: the operand was already parsed by unaryExpr, so a sign before it
        // stays inside the cast operand.
        case 54:
            match(54);
            match(33);
            typeName = qname();
            switch (LA(1)) {
            case EOF:
            case RCURLY:
            case COMMA:
            case 7:
            case 8:
            case 15:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
            case RPAREN:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case PLUS:
            case DASH:
            case STAR:
            case 42:
            case 43:
            case 44:
            case 45:
            case BAR:
            case 47:
            case 48:
            case 49:
            case 51:
            case 52:
            case EQ:
            case NE:
            case LT:
            case LE:
            case GT:
            case GE:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case LLARROW:
            case RRARROW:
            case RSQBRACKET:
                break;
            case QMARK:
                match(QMARK);
                if (inputState.guessing == 0) {
                    isEmptySequenceAllowed = true;
                }
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        if (inputState.guessing == 0) {
            if (typeName == null) {
                expression = unaryExprExpression;
            } else {
                expression = new XTCxqueryCastExpr(unaryExprExpression, typeName, isEmptySequenceAllowed);
            }
        }
        return expression;
    }

    /**
     * Allows at most one sign before a value expression: "+" gives XTCxqueryUnaryExpr mode 0 and
     * "-" mode 1, and every other start token goes straight to valueExpr without a wrapper.
     * Because valueExpr does not accept PLUS or DASH, "--1" fails at the second sign.
     */
    public final XTCxqueryExpression unaryExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;
        XTCxqueryExpression valueExprExpression = null;

        switch (LA(1)) {
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 70:
        case PRAGMA:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            expression = valueExpr();
            break;
        // A sign builds the unary node only outside a guess; the operand is a single value
        // expression, not a further unary one.
        case PLUS:
            match(PLUS);
            valueExprExpression = valueExpr();
            if (inputState.guessing == 0) {
                expression = new XTCxqueryUnaryExpr(0, valueExprExpression);
            }
            break;
        case DASH:
            match(DASH);
            valueExprExpression = valueExpr();
            if (inputState.guessing == 0) {
                expression = new XTCxqueryUnaryExpr(1, valueExprExpression);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return expression;
    }

    public final XTCxqueryExpression valueExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;

        switch (LA(1)) {
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            expression = pathExpr();
            break;
        case 70:
            expression = validateExpr();
            break;
        case PRAGMA:
            expression = extensionExpr();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return expression;
    }

    /**
     * Parses "validate", an optional mode ("lax" 125 or "strict" 126), then "{" expr "}". Without
     * a mode, validationMode is null when XTCxqueryValidateExpr is built.
     */
    public final XTCxqueryValidateExpr validateExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryValidateExpr clause = null;
        XTCxqueryExpression expression = null;
        String validationMode = null;

        match(70);
        // "{" directly after "validate" means no mode was written; any other token apart from the
        // two mode keywords is an error.
        switch (LA(1)) {
        case LCURLY:
            break;
        case 125:
        case 126:
            validationMode = validationMode();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(LCURLY);
        expression = expr();
        match(RCURLY);
        if (inputState.guessing == 0) {
            clause = new XTCxqueryValidateExpr(expression, validationMode);
        }
        return clause;
    }

    /**
     * Subexpressions defined here for valueExpr details...
     */
    public final XTCxqueryExpression pathExpr() throws RecognitionException, TokenStreamException {
        // Handles the path starts: a leading "//" gives XTCxqueryPathExpr mode 1 over the relative
        // path, a leading "/" followed by a step gives mode 0, and a "/" with nothing usable after
        // it gives mode 0 with a null path. Any other start token is parsed as a relative path and
        // returned without a path wrapper.
        XTCxqueryExpression expression = null;
        XTCxqueryExpression relativePath = null;

        switch (LA(1)) {
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            expression = relativePathExpr();
            break;
        // A leading DSLASH must be followed by at least one step, since relativePathExpr begins
        // with a mandatory stepExpr.
        case DSLASH:
            match(DSLASH);
            relativePath = relativePathExpr();
            if (inputState.guessing == 0) {
                expression = new XTCxqueryPathExpr(1, relativePath);
            }
            break;
        default:
            // "/" followed by a step, or a lone "/"
            boolean synPredMatched = false;
            // The guess looks one token past the slash: only the tokens listed in this switch
            // count as the start of a step, NCNAME optionally followed by ":*". For any other
            // token the guess fails and the slash is taken alone.
            if (LA(1) == SLASH) {
                int m = mark();
                synPredMatched = true;
                inputState.guessing++;
                try {
                    match(SLASH);
                    switch (LA(1)) {
                    case DOLLAR:
                        match(DOLLAR);
                        break;
                    case LPAREN:
                        match(LPAREN);
                        break;
                    case STAR:
                        match(STAR);
                        break;
                    case LT:
                        match(LT);
                        break;
                    case DOT:
                        match(DOT);
                        break;
                    case QUOT:
                        match(QUOT);
                        break;
                    case APOS:
                        match(APOS);
                        break;
                    case DIR_COMMENT_CONSTRUCTOR:
                        match(DIR_COMMENT_CONSTRUCTOR);
                        break;
                    case DIR_PI_CONSTRUCTOR:
                        match(DIR_PI_CONSTRUCTOR);
                        break;
                    case AT:
                        match(AT);
                        break;
                    case NCNAME:
                        match(NCNAME);
                        // A name followed by ":" must have "*" next within the guess;
                        // "prefix:local" fails this check at the local part.
                        if (LA(1) == COLON) {
                            match(COLON);
                            match(STAR);
                        }
                        break;
                    case DDOT:
                        match(DDOT);
                        break;
                    case INTEGER_LITERAL:
                    case DECIMAL_LITERAL:
                    case DOUBLE_LITERAL:
                        numericLiteral();
                        break;
                    default:
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                } catch (RecognitionException pe) {
                    synPredMatched = false;
                }
                rewind(m);
                inputState.guessing--;
            }
            // Only a successful guess consumes the slash together with a relative path.
            if (synPredMatched) {
                match(SLASH);
                relativePath = relativePathExpr();
                if (inputState.guessing == 0) {
                    expression = new XTCxqueryPathExpr(0, relativePath);
                }
            } else if (LA(1) == SLASH) {
                match(SLASH);
                if (inputState.guessing == 0) {
                    expression = new XTCxqueryPathExpr(0, null);
                }
            } else {
                throw new NoViableAltException(LT(1), getFilename());
            }
        }
        return expression;
    }

    public final XTCxqueryExtensionExpr extensionExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExtensionExpr expression = new XTCxqueryExtensionExpr();
        Token p = null;
        XTCxqueryExpression expressionN = null;

        int cnt = 0;
        while (LA(1) == PRAGMA) {
            p = LT(1);
            match(PRAGMA);
            if (inputState.guessing == 0) {
                expression.addPragma(p.getText());
            }
            cnt++;
        }
        if (cnt < 1) {
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(LCURLY);
        // The braces may be empty, which leaves the inner expression unset on the extension
        // object; otherwise the full expr rule is used, so commas are allowed inside.
        switch (LA(1)) {
        case RCURLY:
            break;
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 70:
        case PRAGMA:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            expressionN = expr();
            if (inputState.guessing == 0) {
                expression.setExpression(expressionN);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RCURLY);
        return expression;
    }

    /**
     * Returns the literal strings "lax" or "strict" for tokens 125 and 126, and null during a
     * guess.
     */
    public final String validationMode() throws RecognitionException, TokenStreamException {
        String mode = null;

        switch (LA(1)) {
        case 125:
            match(125);
            if (inputState.guessing == 0) {
                mode = "lax";
            }
            break;
        case 126:
            match(126);
            if (inputState.guessing == 0) {
                mode = "strict";
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return mode;
    }

    /**
     * Subexpressions defined here for pathExpr details...
     */
    public final XTCxqueryExpression relativePathExpr() throws RecognitionException, TokenStreamException {
        // Parses steps separated by "/" (mode 0) or "//" (mode 1), storing each separator's mode
        // together with the step after it. Example: "a//b/c" adds a, then (1, b), then (0, c). A
        // path of one step returns that step itself, so plain "$x" is not wrapped.
        XTCxqueryExpression expression = null;
        XTCxqueryExpression stepExprQ = null;
        boolean atLeastOneRelativePathExpr = false;
        XTCxqueryRelativePathExpr expr = new XTCxqueryRelativePathExpr();
        int mode = -1;

        stepExprQ = stepExpr();
        if (inputState.guessing == 0) {
            expr.addStepExpr(stepExprQ);
        }
        // The first step is stored without a mode; each further step must follow a separator, so a
        // trailing "/" after a step leaves the loop waiting for a step and fails in stepExpr.
        while (LA(1) == DSLASH || LA(1) == SLASH) {
            switch (LA(1)) {
            case DSLASH:
                match(DSLASH);
                if (inputState.guessing == 0) {
                    mode = 1;
                }
                break;
            case SLASH:
                match(SLASH);
                if (inputState.guessing == 0) {
                    mode = 0;
                }
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            stepExprQ = stepExpr();
            if (inputState.guessing == 0) {
                expr.addStepExpr(mode, stepExprQ);
                atLeastOneRelativePathExpr = true;
            }
        }
        // atLeastOneRelativePathExpr is true only after a second step was stored, matching the
        // unwrapping rule above.
        if (inputState.guessing == 0) {
            if (!atLeastOneRelativePathExpr) {
                expression = stepExprQ;
            } else {
                expression = expr;
            }
        }
        return expression;
    }

    /**
     * Subexpressions defined here for primaryExpr/literal details...
     */
    public final Literal numericLiteral() throws RecognitionException, TokenStreamException {
        // Builds a literal from the token text. INTEGER_LITERAL is parsed with Integer, so digits
        // beyond the int range, such as 3000000000, raise NumberFormatException.
        Literal literal = null;
        Token qtag = null;
        Integer iL;
        Double dL;

        switch (LA(1)) {
        case INTEGER_LITERAL:
            qtag = LT(1);
            match(INTEGER_LITERAL);
            if (inputState.guessing == 0) {
                // Integer and Double construction here parse the exact token text, so that text
                // must be a plain number in Java syntax.
                iL = new Integer(qtag.getText());
                literal = new IntegerLiteral(iL);
            }
            break;
        case DECIMAL_LITERAL:
            qtag = LT(1);
            match(DECIMAL_LITERAL);
            if (inputState.guessing == 0) {
                // DECIMAL_LITERAL text is parsed with Double as well, so a decimal such as 0.1 is
                // stored as the nearest double value.
                dL = new Double(qtag.getText());
                literal = new DecimalLiteral(dL);
            }
            break;
        case DOUBLE_LITERAL:
            qtag = LT(1);
            match(DOUBLE_LITERAL);
            if (inputState.guessing == 0) {
                dL = new Double(qtag.getText());
                literal = new DoubleLiteral(dL);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return literal;
    }

    /**
     * Decides between a filter expression, a primary expression with optional predicates, and an
     * axis step. Tokens that always start a primary, such as "$", "(", "<", ".", quotes, direct
     * comment or PI tokens, numbers, "ordered" and "unordered", match at once; a name needs "("
     * after it, and constructor keywords need "{" or a name after them. Example: "attribute(id)"
     * fails the guess because "(" follows, and is handed to axisStep.
     */
    public final XTCxqueryExpression stepExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression stepExpr = null;

        // lookahead deciding between a filter expression and an axis step
        boolean synPredMatched = false;
        // _tokenSet_2 limits the guess to tokens that may start a primary expression; the switch
        // then checks the token or two that make the choice certain.
        if (_tokenSet_2.member(LA(1))) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                switch (LA(1)) {
                case DOLLAR:
                    match(DOLLAR);
                    break;
                case LPAREN:
                    match(LPAREN);
                    break;
                case LT:
                    match(LT);
                    break;
                case DOT:
                    match(DOT);
                    break;
                case QUOT:
                    match(QUOT);
                    break;
                case APOS:
                    match(APOS);
                    break;
                case DIR_COMMENT_CONSTRUCTOR:
                    match(DIR_COMMENT_CONSTRUCTOR);
                    break;
                case DIR_PI_CONSTRUCTOR:
                    match(DIR_PI_CONSTRUCTOR);
                    break;
                // A name counts as a function call only when "(" follows it; a plain name falls
                // through to axisStep as a name test.
                case NCNAME:
                    functionName();
                    match(LPAREN);
                    break;
                case 83:
                    match(83);
                    match(LCURLY);
                    break;
                case 84:
                case 85:
                case 86:
                    // match(LA(1)) accepts whichever of "attribute", "element" or "document" is
                    // current; the next token must be "{" or something qname can start, which
                    // marks a computed constructor rather than a kind test or name.
                    match(LA(1));
                    switch (LA(1)) {
                    case LCURLY:
                        match(LCURLY);
                        break;
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 47:
                    case 48:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case NCNAME:
                    case 83:
                    case 84:
                    case 85:
                    case 86:
                    case 87:
                    case 88:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    case 95:
                    case 97:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 124:
                    case 127:
                        qname();
                        break;
                    default:
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    break;
                // "processing-instruction" followed by "{" or a plain NCNAME is a computed PI
                // constructor; with "(" after it, it is left to axisStep.
                case 87:
                    match(87);
                    switch (LA(1)) {
                    case LCURLY:
                        match(LCURLY);
                        break;
                    case NCNAME:
                        match(NCNAME);
                        break;
                    default:
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    break;
                case 88:
                    match(88);
                    match(LCURLY);
                    break;
                // "ordered" (89) and "unordered" (90) are decided on their own token; primaryExpr
                // then requires "{" after them.
                case 89:
                    match(89);
                    break;
                case 90:
                    match(90);
                    break;
                // Numeric literals always begin a primary expression; numericLiteral runs here
                // only to consume the token within the guess.
                case INTEGER_LITERAL:
                case DECIMAL_LITERAL:
                case DOUBLE_LITERAL:
                    numericLiteral();
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        // A successful guess means a primary expression; otherwise _tokenSet_3 must contain the
        // token for an axis step, and anything else is an error.
        if (synPredMatched) {
            stepExpr = filterExpr();
        } else if (_tokenSet_3.member(LA(1))) {
            stepExpr = axisStep();
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return stepExpr;
    }

    /**
     * Function name, optionally prefixed ("prefix:name").
     */
    public final String functionName() throws RecognitionException, TokenStreamException {
        // Reads a function name made only of NCNAME tokens, either "name" or "prefix:name" joined
        // with ':'. Unlike qname it accepts no keywords, so the function-call guesses in stepExpr
        // and primaryExpr, which use this method, only pass for NCNAME-based names.
        String functionName = null;
        Token vartag = null;
        Token vartag2 = null;

        // The guess separates "prefix:name" from a bare name by a COLON after the first NCNAME.
        boolean synPredMatched = false;
        if (LA(1) == NCNAME) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                match(NCNAME);
                match(COLON);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        if (synPredMatched) {
            vartag = LT(1);
            match(NCNAME);
            match(COLON);
            vartag2 = LT(1);
            match(NCNAME);
            if (inputState.guessing == 0) {
                String nsURI = vartag.getText();
                String localName = vartag2.getText();
                functionName = nsURI + ':' + localName;
            }
        } else if (LA(1) == NCNAME) {
            vartag = LT(1);
            match(NCNAME);
            if (inputState.guessing == 0) {
                functionName = vartag.getText();
            }
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return functionName;
    }

    /**
     * Subexpressions defined here for stepExpr details...
     */
    public final XTCxqueryExpression filterExpr() throws RecognitionException, TokenStreamException {
        // Parses a primary expression and any number of "[...]" predicates. The result is wrapped
        // in XTCxqueryFilterExpr only when at least one predicate is present, so "$x" stays a
        // variable reference while "$x[1]" becomes a filter.
        XTCxqueryExpression expression = null;
        XTCxqueryExpression primaryExpression = null;
        XTCxqueryPredicates predicates = new XTCxqueryPredicates();
        boolean isFilterExpr = false;
        XTCxqueryExpression predicate = null;

        primaryExpression = primaryExpr();
        // Predicates are stored in source order; "$x[1][2]" gives one filter holding two
        // predicates.
        while (LA(1) == LSQBRACKET) {
            predicate = predicate();
            if (inputState.guessing == 0) {
                isFilterExpr = true;
                predicates.addExpression(predicate);
            }
        }
        if (inputState.guessing == 0) {
            if (!isFilterExpr) {
                expression = primaryExpression;
            } else {
                expression = new XTCxqueryFilterExpr(primaryExpression, predicates);
            }
        }
        return expression;
    }

    public final XTCxqueryAxisStep axisStep() throws RecognitionException, TokenStreamException {
        // Reads a reverse step when the input starts with ".." or with a reverse axis name
        // followed by "::", otherwise a forward step, then any predicates. Unlike filterExpr it
        // always returns an XTCxqueryAxisStep, passing null rather than an empty list when there
        // are no predicates.
        XTCxqueryAxisStep axisStep = null;
        XTCxqueryAbstractExpression step = null;
        XTCxqueryExpression predicate = null;
        XTCxqueryPredicates predicates = new XTCxqueryPredicates();
        boolean isAxisStep = false;

        boolean synPredMatched = false;
        // Tokens 91-95 are parent, preceding-sibling, preceding, ancestor and ancestor-or-self;
        // requiring "::" keeps a step that is just a name such as "parent" from being taken as an
        // axis.
        if (_tokenSet_4.member(LA(1))) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                switch (LA(1)) {
                case DDOT:
                    match(DDOT);
                    break;
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                    switch (LA(1)) {
                    case 91:
                        match(91);
                        break;
                    case 92:
                        match(92);
                        break;
                    case 93:
                        match(93);
                        break;
                    case 94:
                        match(94);
                        break;
                    case 95:
                        match(95);
                        break;
                    default:
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    match(DCOLON);
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        if (synPredMatched) {
            step = reverseStep();
        } else if (_tokenSet_5.member(LA(1))) {
            step = forwardStep();
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        while (LA(1) == LSQBRACKET) {
            predicate = predicate();
            if (inputState.guessing == 0) {
                isAxisStep = true;
                predicates.addExpression(predicate);
            }
        }
        // The predicate list is replaced with null when none were read, so consumers can test for
        // null instead of checking for an empty list.
        if (inputState.guessing == 0) {
            if (!isAxisStep) {
                predicates = null;
            }
            axisStep = new XTCxqueryAxisStep(step, predicates);
        }
        return axisStep;
    }

    /**
     * Subexpressions defined here for axisStep details...
     */
    public final XTCxqueryReverseStep reverseStep() throws RecognitionException, TokenStreamException {
        // ".." goes to abbrevReverseStep; a reverse axis keyword is turned into a code by
        // reverseAxis and combined with the node test that follows it.
        XTCxqueryReverseStep step = null;
        int axis = -1;
        XTCxqueryExpression nodeTest = null;

        switch (LA(1)) {
        case DDOT:
            step = abbrevReverseStep();
            break;
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
            axis = reverseAxis();
            nodeTest = nodeTest();
            if (inputState.guessing == 0) {
                step = new XTCxqueryReverseStep(axis, nodeTest);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return step;
    }

    public final XTCxqueryForwardStep forwardStep() throws RecognitionException, TokenStreamException {
        // Uses the explicit "axis::test" form when a forward axis keyword is followed by "::",
        // otherwise the abbreviated form. Axis code 1 (attribute) gives the NodeTest principal
        // node kind 1, the same marking abbrevForwardStep applies after "@", so "attribute::id"
        // and "@id" produce identical steps.
        XTCxqueryForwardStep step = null;
        int axis = -1;
        XTCxqueryExpression nodeTest = null;

        boolean synPredMatched = false;
        // Tokens 84 and 97-102 are attribute, child, self, descendant-or-self, descendant,
        // following-sibling and following.
        if (_tokenSet_6.member(LA(1))) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                switch (LA(1)) {
                case 84:
                    match(84);
                    break;
                case 97:
                    match(97);
                    break;
                case 98:
                    match(98);
                    break;
                case 99:
                    match(99);
                    break;
                case 100:
                    match(100);
                    break;
                case 101:
                    match(101);
                    break;
                case 102:
                    match(102);
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
                match(DCOLON);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        if (synPredMatched) {
            axis = forwardAxis();
            nodeTest = nodeTest();
            if (inputState.guessing == 0) {
                // attribute axis: node test refers to attributes
                if (axis == 1 && nodeTest instanceof NodeTest) {
                    ((NodeTest) nodeTest).setPrincipalNodeKind((byte) 1);
                }
                step = new XTCxqueryForwardStep(axis, nodeTest);
            }
        } else if (_tokenSet_5.member(LA(1))) {
            step = abbrevForwardStep();
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return step;
    }

    /**
     * Parses "[" expr "]" and returns the inner expression itself; callers collect these into
     * XTCxqueryPredicates. The inner rule is full expr, so "[1, 2]" is one predicate holding a
     * sequence.
     */
    public final XTCxqueryExpression predicate() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;

        match(LSQBRACKET);
        expression = expr();
        match(RSQBRACKET);
        return expression;
    }

    /**
     * Consumes an axis keyword and "::" and returns its code: child 0, attribute 1, self 2,
     * descendant-or-self 3, descendant 4, following-sibling 5, following 6. Reverse axes continue
     * at 7 in reverseAxis, so codes from the two methods never collide.
     */
    public final int forwardAxis() throws RecognitionException, TokenStreamException {
        int axis = -1;

        switch (LA(1)) {
        case 84:
            match(84);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 1;
            }
            break;
        case 97:
            match(97);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 0;
            }
            break;
        case 98:
            match(98);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 2;
            }
            break;
        case 99:
            match(99);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 3;
            }
            break;
        case 100:
            match(100);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 4;
            }
            break;
        case 101:
            match(101);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 5;
            }
            break;
        case 102:
            match(102);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 6;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return axis;
    }

    /**
     * A kind keyword counts as a kind test only when "(" follows it; otherwise the token is passed
     * to nameTest. Example: "text()" becomes XTCxqueryTextTest, while "text" without "(" goes to
     * nameTest.
     */
    public final XTCxqueryExpression nodeTest() throws RecognitionException, TokenStreamException {
        XTCxqueryAbstractExpression nodeTestExpression = null;

        boolean synPredMatched = false;
        // Tokens 83-85, 87, 88 and 103-106 are the kind-test keywords; "document" (86) is not
        // among them, and the document kind test is spelled "document-node" (104).
        if (_tokenSet_7.member(LA(1))) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                switch (LA(1)) {
                case 83:
                    match(83);
                    break;
                case 84:
                    match(84);
                    break;
                case 85:
                    match(85);
                    break;
                case 87:
                    match(87);
                    break;
                case 88:
                    match(88);
                    break;
                case 103:
                    match(103);
                    break;
                case 104:
                    match(104);
                    break;
                case 105:
                    match(105);
                    break;
                case 106:
                    match(106);
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
                match(LPAREN);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        if (synPredMatched) {
            nodeTestExpression = kindTest();
        } else if (_tokenSet_8.member(LA(1))) {
            nodeTestExpression = nameTest();
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return nodeTestExpression;
    }

    public final XTCxqueryForwardStep abbrevForwardStep() throws RecognitionException, TokenStreamException {
        // The abbreviated forward step: an optional "@" followed by a node test. With "@" the axis
        // code is 1 and a NodeTest gets principal node kind 1; without it the axis is 0, the child
        // axis code from forwardAxis.
        XTCxqueryForwardStep step = null;
        boolean isAttributeAxis = false;
        XTCxqueryExpression nodeTestExpression = null;
        int axis = -1;

        // The case list names the tokens that may start a node test directly; "@" is consumed
        // before the node test and any other token is an error.
        switch (LA(1)) {
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            break;
        case AT:
            match(AT);
            if (inputState.guessing == 0) {
                isAttributeAxis = true;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // The node test is parsed the same way in both cases; only the axis code and the node-kind
        // marking depend on "@".
        nodeTestExpression = nodeTest();
        if (inputState.guessing == 0) {
            if (isAttributeAxis) {
                axis = 1;
                if (nodeTestExpression instanceof NodeTest) {
                    ((NodeTest) nodeTestExpression).setPrincipalNodeKind((byte) 1);
                }
            } else {
                axis = 0;
            }
            step = new XTCxqueryForwardStep(axis, nodeTestExpression);
        }
        return step;
    }

    /**
     * Returns parent 7, preceding-sibling 8, preceding 9, ancestor 11 and ancestor-or-self 10;
     * ancestor and ancestor-or-self are not numbered in token order. Each keyword must be followed
     * by "::".
     */
    public final int reverseAxis() throws RecognitionException, TokenStreamException {
        int axis = -1;

        switch (LA(1)) {
        case 91:
            match(91);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 7;
            }
            break;
        case 92:
            match(92);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 8;
            }
            break;
        case 93:
            match(93);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 9;
            }
            break;
        case 94:
            match(94);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 11;
            }
            break;
        case 95:
            match(95);
            match(DCOLON);
            if (inputState.guessing == 0) {
                axis = 10;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return axis;
    }

    /**
     * ".." becomes a reverse step with axis 7, the code reverseAxis gives "parent::", and a null
     * node test.
     */
    public final XTCxqueryReverseStep abbrevReverseStep() throws RecognitionException, TokenStreamException {
        XTCxqueryReverseStep step = null;

        match(DDOT);
        if (inputState.guessing == 0) {
            step = new XTCxqueryReverseStep(7, null);
        }
        return step;
    }

    /**
     * Dispatches on the kind keyword to the matching test method; each of those consumes the
     * keyword and its parenthesised arguments, so this method itself consumes nothing.
     */
    public final XTCxqueryKindTest kindTest() throws RecognitionException, TokenStreamException {
        XTCxqueryKindTest test = null;

        switch (LA(1)) {
        case 83:
            test = textTest();
            break;
        case 84:
            test = attributeTest();
            break;
        case 85:
            test = elementTest();
            break;
        case 87:
            test = piTest();
            break;
        case 88:
            test = commentTest();
            break;
        case 103:
            test = anyKindTest();
            break;
        case 104:
            test = documentTest();
            break;
        case 105:
            test = schemaElementTest();
            break;
        case 106:
            test = schemaAttributeTest();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return test;
    }

    /**
     * Separates wildcards from plain names: the guess accepts "name:*" or a leading "*", and only
     * then is wildcard() called; anything else must be a qname. Example: "bk:*" and "*:title"
     * become wildcard name tests, while "bk:title" becomes a name test with the text "bk:title".
     */
    public final XTCxqueryNameTest nameTest() throws RecognitionException, TokenStreamException {
        XTCxqueryNameTest test = null;
        XTCxqueryWildcard wildCard = null;
        String qname = null;

        boolean synPredMatched = false;
        // In the guess, a name part must be followed by both ":" and "*"; "bk:title" therefore
        // fails at "title" and is read as a qname.
        if (_tokenSet_8.member(LA(1))) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                switch (LA(1)) {
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 42:
                case 43:
                case 44:
                case 45:
                case 47:
                case 48:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case NCNAME:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 97:
                case 98:
                case 99:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 124:
                case 127:
                    ncnameOrKeyword();
                    match(COLON);
                    match(STAR);
                    break;
                case STAR:
                    match(STAR);
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        // The guess only says a wildcard is present; wildcard() decides which of its three forms
        // it is.
        if (synPredMatched) {
            wildCard = wildcard();
            if (inputState.guessing == 0) {
                test = new XTCxqueryNameTest(wildCard);
            }
        } else if (_tokenSet_1.member(LA(1))) {
            qname = qname();
            if (inputState.guessing == 0) {
                test = new XTCxqueryNameTest(qname);
            }
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return test;
    }

    /**
     * Returns the text of an NCNAME token or, through keyword(), the fixed spelling of a keyword
     * token, so reserved words can serve as names and name parts. Keyword tokens with no case
     * here, such as "where", "instance", "cast", "validate", "ordered" or "lax", are not accepted
     * as names by this rule.
     */
    public final String ncnameOrKeyword() throws RecognitionException, TokenStreamException {
        String name = null;
        Token vartag = null;

        switch (LA(1)) {
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            name = keyword();
            break;
        case NCNAME:
            vartag = LT(1);
            match(NCNAME);
            if (inputState.guessing == 0) {
                name = vartag.getText();
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return name;
    }

    /**
     * Handles the three wildcard forms: "*:local", checked by a guess on "*" ":", then "prefix:*",
     * then a lone "*". The first stores the local name with WILDCARD_PREFIX_PART, the second the
     * prefix with WILDCARD_LOCAL_PART, and the bare form uses the no-argument constructor.
     */
    public final XTCxqueryWildcard wildcard() throws RecognitionException, TokenStreamException {
        XTCxqueryWildcard wc = null;
        String prefix = null;

        boolean synPredMatched = false;
        if (LA(1) == STAR) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                match(STAR);
                match(COLON);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        // The "*:" guess must come before the bare "*" branch; otherwise "*:x" would be read as
        // "*" and leave ":x" behind.
        if (synPredMatched) {
            match(STAR);
            match(COLON);
            String localName = ncnameOrKeyword();
            if (inputState.guessing == 0) {
                wc = new XTCxqueryWildcard(localName, XTCxqueryWildcard.WILDCARD_PREFIX_PART);
            }
        } else if (_tokenSet_1.member(LA(1))) {
            prefix = ncnameOrKeyword();
            match(COLON);
            match(STAR);
            if (inputState.guessing == 0) {
                wc = new XTCxqueryWildcard(prefix, XTCxqueryWildcard.WILDCARD_LOCAL_PART);
            }
        } else if (LA(1) == STAR) {
            match(STAR);
            if (inputState.guessing == 0) {
                wc = new XTCxqueryWildcard();
            }
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return wc;
    }

    /**
     * Dispatches on the first token: "$" to a variable reference, "(" to a parenthesised
     * expression, "." to the context item, quotes or numbers to a literal, and
     * "ordered"/"unordered" to their blocks. Otherwise a function name followed by "(" means a
     * call, and failing that a constructor.
     */
    public final XTCxqueryExpression primaryExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;

        switch (LA(1)) {
        case DOLLAR:
            expression = varRef();
            break;
        case LPAREN:
            expression = parenthesizedExpr();
            break;
        case DOT:
            expression = contextItemExpr();
            break;
        case QUOT:
        case APOS:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
            expression = literal();
            break;
        case 89:
            expression = orderedExpr();
            break;
        case 90:
            expression = unorderedExpr();
            break;
        default:
            // a function name followed by "(" is a function call
            boolean synPredMatched = false;
            // The call guess runs functionName and then requires "(", so a name that is not
            // followed by "(" is never taken as a call.
            if (_tokenSet_1.member(LA(1))) {
                int m = mark();
                synPredMatched = true;
                inputState.guessing++;
                try {
                    functionName();
                    match(LPAREN);
                } catch (RecognitionException pe) {
                    synPredMatched = false;
                }
                rewind(m);
                inputState.guessing--;
            }
            if (synPredMatched) {
                expression = functionCall();
            } else if (_tokenSet_9.member(LA(1))) {
                expression = constructor();
            } else {
                throw new NoViableAltException(LT(1), getFilename());
            }
        }
        return expression;
    }

    /**
     * Parses qname "(" [exprSingle ("," exprSingle)*] ")". Each argument is an exprSingle, so
     * commas separate arguments: "f(1, 2)" has two arguments while "f((1, 2))" has one
     * parenthesised sequence. An empty argument list is allowed.
     */
    public final XTCxqueryFunctionCall functionCall() throws RecognitionException, TokenStreamException {
        XTCxqueryFunctionCall functionCall = null;
        String functionName = null;
        XTCxqueryExpression functionArgument = null;

        functionName = qname();
        if (inputState.guessing == 0) {
            functionCall = new XTCxqueryFunctionCall(functionName);
        }
        match(LPAREN);
        // The case list is every token that may start an argument; RPAREN here means the call has
        // no arguments.
        switch (LA(1)) {
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 70:
        case PRAGMA:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            functionArgument = exprSingle();
            if (inputState.guessing == 0) {
                functionCall.addArgument(functionArgument);
            }
            while (LA(1) == COMMA) {
                match(COMMA);
                functionArgument = exprSingle();
                if (inputState.guessing == 0) {
                    functionCall.addArgument(functionArgument);
                }
            }
            break;
        case RPAREN:
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RPAREN);
        return functionCall;
    }

    /**
     * Parses "$" followed by a qname; the stored name excludes the dollar sign, so "$p:x" is kept
     * as "p:x".
     */
    public final XTCxqueryVarRef varRef() throws RecognitionException, TokenStreamException {
        XTCxqueryVarRef expression = null;
        String qname = null;

        match(DOLLAR);
        qname = qname();
        if (inputState.guessing == 0) {
            expression = new XTCxqueryVarRef(qname);
        }
        return expression;
    }

    /**
     * LT, DIR_COMMENT_CONSTRUCTOR and DIR_PI_CONSTRUCTOR start direct constructors; "text",
     * "attribute", "element", "document", "processing-instruction" and "comment" (83-88) start
     * computed ones.
     */
    public final XTCxqueryExpression constructor() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expression = null;

        switch (LA(1)) {
        case LT:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
            expression = directConstructor();
            break;
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
            expression = computedConstructor();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return expression;
    }

    /**
     * Parses "(" [expr] ")": "()" gives a wrapper whose expression is null, and "(1, 2)" a wrapper
     * around the XTCxqueryExpr sequence. The wrapper is kept even around a single item, so "(1)"
     * is not reduced to the literal.
     */
    public final XTCxqueryParenthesizedExpr parenthesizedExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryParenthesizedExpr parenthesizedExpr = null;
        XTCxqueryExpression expression = null;

        match(LPAREN);
        switch (LA(1)) {
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 70:
        case PRAGMA:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            expression = expr();
            break;
        case RPAREN:
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RPAREN);
        if (inputState.guessing == 0) {
            parenthesizedExpr = new XTCxqueryParenthesizedExpr(expression);
        }
        return parenthesizedExpr;
    }

    /**
     * Consumes "." and returns a new context-item node outside a guess.
     */
    public final XTCxqueryContextItemExpression contextItemExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryContextItemExpression contextItemExpr = null;

        match(DOT);
        if (inputState.guessing == 0) {
            contextItemExpr = new XTCxqueryContextItemExpression();
        }
        return contextItemExpr;
    }

    /**
     * Quotes lead to the two string-literal rules, which switch lexer modes, while numeric tokens
     * go to numericLiteral.
     */
    public final Literal literal() throws RecognitionException, TokenStreamException {
        Literal literal = null;

        switch (LA(1)) {
        case QUOT:
            literal = quotStringLiteral();
            break;
        case APOS:
            literal = aposStringLiteral();
            break;
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
            literal = numericLiteral();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return literal;
    }

    /**
     * Parses "ordered" "{" expr "}" and returns the inner expression; no node records the keyword,
     * so the tree matches that of the bare expression.
     */
    public final XTCxqueryExpression orderedExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expr = null;

        match(89);
        match(LCURLY);
        expr = expr();
        match(RCURLY);
        return expr;
    }

    /**
     * Same for "unordered": the braces are consumed and the inner expression is returned without
     * any marker.
     */
    public final XTCxqueryExpression unorderedExpr() throws RecognitionException, TokenStreamException {
        XTCxqueryExpression expr = null;

        match(90);
        match(LCURLY);
        expr = expr();
        match(RCURLY);
        return expr;
    }

    /**
     * Reads a double-quoted string whose inner tokens come from the lexer in quote-content mode.
     * Pieces are joined in order: content text as it is, each QUOT_ESCAPE as one double quote,
     * entity and character references as their raw token text, and keyword tokens in their
     * keyword() spelling. Example: content a, a QUOT_ESCAPE and content b build the text a"b.
     */
    public final StringLiteral quotStringLiteral() throws RecognitionException, TokenStreamException {
        StringLiteral literal = null;
        Token qtag = null;
        String contentString = "";
        String content = null;

        // The mode is switched before the opening quote is consumed, so the token after it is
        // scanned in string-content mode rather than as query syntax.
        lexer.setGetQuotStringContent(true);
        match(QUOT);
        loop:
        do {
            // Keyword tokens inside the string are rebuilt from keyword(), which returns the fixed
            // lowercase spelling of the keyword.
            switch (LA(1)) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 124:
            case 127:
                content = keyword();
                if (inputState.guessing == 0) {
                    contentString = contentString + content;
                }
                break;
            // An escaped quote inside the string adds a single double-quote character.
            case QUOT_ESCAPE:
                match(QUOT_ESCAPE);
                if (inputState.guessing == 0) {
                    contentString = contentString + "\"";
                }
                break;
            // References are appended as their token text, for example the full entity reference
            // with its ampersand and semicolon; they are not replaced by the character they name.
            case PREDEFINED_ENTITY_REF:
                qtag = LT(1);
                match(PREDEFINED_ENTITY_REF);
                if (inputState.guessing == 0) {
                    contentString = contentString + qtag.getText();
                }
                break;
            case CHAR_REF:
                qtag = LT(1);
                match(CHAR_REF);
                if (inputState.guessing == 0) {
                    contentString = contentString + qtag.getText();
                }
                break;
            case QUOT_STRING_CONTENT:
                qtag = LT(1);
                match(QUOT_STRING_CONTENT);
                if (inputState.guessing == 0) {
                    contentString = contentString + qtag.getText();
                }
                break;
            // Any other token, normally the closing QUOT, ends the content loop without consuming
            // it.
            default:
                break loop;
            }
        } while (true);
        // Content mode is turned off before the closing quote is matched, so the token after the
        // literal is scanned as ordinary query syntax again.
        if (inputState.guessing == 0) {
            lexer.setGetQuotStringContent(false);
        }
        match(QUOT);
        if (inputState.guessing == 0) {
            literal = new StringLiteral(contentString);
        }
        return literal;
    }

    /**
     * Apostrophe-delimited twin of quotStringLiteral: APOS_ESCAPE adds one apostrophe and
     * APOS_STRING_CONTENT supplies the text, while references and keywords are handled the same
     * way.
     */
    public final StringLiteral aposStringLiteral() throws RecognitionException, TokenStreamException {
        StringLiteral literal = null;
        Token qtag = null;
        String contentString = "";
        String content = null;

        // Apostrophe content mode is enabled before the opening APOS is consumed, for the same
        // scanning reason as in the double-quoted case.
        lexer.setGetAposStringContent(true);
        match(APOS);
        loop:
        do {
            switch (LA(1)) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 124:
            case 127:
                content = keyword();
                if (inputState.guessing == 0) {
                    contentString = contentString + content;
                }
                break;
            case APOS_ESCAPE:
                match(APOS_ESCAPE);
                if (inputState.guessing == 0) {
                    contentString = contentString + "'";
                }
                break;
            case PREDEFINED_ENTITY_REF:
                qtag = LT(1);
                match(PREDEFINED_ENTITY_REF);
                if (inputState.guessing == 0) {
                    contentString = contentString + qtag.getText();
                }
                break;
            case CHAR_REF:
                qtag = LT(1);
                match(CHAR_REF);
                if (inputState.guessing == 0) {
                    contentString = contentString + qtag.getText();
                }
                break;
            case APOS_STRING_CONTENT:
                qtag = LT(1);
                match(APOS_STRING_CONTENT);
                if (inputState.guessing == 0) {
                    contentString = contentString + qtag.getText();
                }
                break;
            default:
                break loop;
            }
        } while (true);
        if (inputState.guessing == 0) {
            lexer.setGetAposStringContent(false);
        }
        match(APOS);
        if (inputState.guessing == 0) {
            literal = new StringLiteral(contentString);
        }
        return literal;
    }

    /**
     * start grammar details direct construction
     */
    public final XTCxqueryExpression directConstructor() throws RecognitionException, TokenStreamException {
        // LT starts an element constructor; a direct comment or PI arrives from the lexer as one
        // token whose whole text is passed to its constructor object.
        Token vartag = null;
        XTCxqueryAbstractNonCoreExpression directConstructor = null;

        switch (LA(1)) {
        case LT:
            directConstructor = dirElemConstructor();
            break;
        case DIR_COMMENT_CONSTRUCTOR:
            vartag = LT(1);
            match(DIR_COMMENT_CONSTRUCTOR);
            if (inputState.guessing == 0) {
                directConstructor = new XTCxqueryDirCommentConstructor(vartag.getText());
            }
            break;
        case DIR_PI_CONSTRUCTOR:
            vartag = LT(1);
            match(DIR_PI_CONSTRUCTOR);
            if (inputState.guessing == 0) {
                directConstructor = new XTCxqueryDirPIConstructor(vartag.getText());
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return directConstructor;
    }

    /**
     * Dispatches on the computed-constructor keyword: 83 text, 84 attribute, 85 element, 86
     * document, 87 processing-instruction, 88 comment.
     */
    public final XTCxqueryExpression computedConstructor() throws RecognitionException, TokenStreamException {
        XTCxqueryAbstractExpression xtcExpression = null;

        switch (LA(1)) {
        case 83:
            xtcExpression = compTextConstructor();
            break;
        case 84:
            xtcExpression = compAttrConstructor();
            break;
        case 85:
            xtcExpression = compElemConstructor();
            break;
        case 86:
            xtcExpression = compDocConstructor();
            break;
        case 87:
            xtcExpression = compPIConstructor();
            break;
        case 88:
            xtcExpression = compCommentConstructor();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return xtcExpression;
    }

    public final XTCxqueryDirElemConstructor dirElemConstructor() throws RecognitionException, TokenStreamException {
        // Chooses between two element forms by guessing "<" qname followed by ">" or "/>". If that
        // fits, the tag has no attributes; otherwise the with-attributes form is used, which
        // requires at least one attribute.
        XTCxqueryDirElemConstructor dirElemConstructor = null;

        // "<" qname directly followed by ">" or "/>" means no attributes
        boolean synPredMatched = false;
        // The guess reads the element name and looks at the next token only; it does not enter the
        // element content.
        if (LA(1) == LT) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                match(LT);
                qname();
                switch (LA(1)) {
                case GT:
                    match(GT);
                    break;
                case SLASH_GT:
                    match(SLASH_GT);
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        if (synPredMatched) {
            dirElemConstructor = dirElemConstructorWithoutAttributes();
        } else if (LA(1) == LT) {
            dirElemConstructor = dirElemConstructorWithAttributes();
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return dirElemConstructor;
    }

    public final XTCxqueryDirElemConstructor dirElemConstructorWithoutAttributes() throws RecognitionException,
            TokenStreamException {
        // Parses "<" name and either "/>", which leaves elemContent null, or ">" content "</"
        // [name] ">". Element-content scanning is enabled right after ">" so text between tags is
        // read as content, and dirElemContent turns it off before returning. The closing name is
        // parsed and discarded.
        XTCxqueryDirElemConstructor dirElemCons = null;
        String qName = null;
        XTCxqueryDirElemContent elemContent = null;

        match(LT);
        qName = qname();
        // After the name, ">" opens content and "/>" closes an empty element.
        switch (LA(1)) {
        case GT:
            match(GT);
            if (inputState.guessing == 0) {
                lexer.setGetElementContent(true);
            }
            elemContent = dirElemContent();
            // LT_SLASH begins the end tag; the name inside it is optional here, and only GT is
            // required to close.
            match(LT_SLASH);
            switch (LA(1)) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case NCNAME:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 124:
            case 127:
                qname();
                break;
            case GT:
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            match(GT);
            break;
        case SLASH_GT:
            match(SLASH_GT);
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        if (inputState.guessing == 0) {
            dirElemCons = new XTCxqueryDirElemConstructor(qName, elemContent);
        }
        return dirElemCons;
    }

    public final XTCxqueryDirElemConstructor dirElemConstructorWithAttributes() throws RecognitionException,
            TokenStreamException {
        // Same as the attribute-free form, but the attribute list between the name and ">" or "/>"
        // is parsed first and passed to the three-argument XTCxqueryDirElemConstructor.
        XTCxqueryDirElemConstructor dirElemCons = null;
        String qName = null;
        XTCxqueryDirElemContent elemContent = null;
        XTCxqueryDirAttributeList attrList = null;

        match(LT);
        qName = qname();
        // Attributes are read before the lexer enters element-content mode, so names, "=" and
        // quotes are still scanned as query tokens.
        attrList = dirAttributeList();
        switch (LA(1)) {
        case GT:
            match(GT);
            if (inputState.guessing == 0) {
                lexer.setGetElementContent(true);
            }
            elemContent = dirElemContent();
            match(LT_SLASH);
            switch (LA(1)) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case NCNAME:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 124:
            case 127:
                qname();
                break;
            case GT:
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            match(GT);
            break;
        case SLASH_GT:
            match(SLASH_GT);
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        if (inputState.guessing == 0) {
            dirElemCons = new XTCxqueryDirElemConstructor(qName, attrList, elemContent);
        }
        return dirElemCons;
    }

    public final XTCxqueryDirAttributeList dirAttributeList() throws RecognitionException, TokenStreamException {
        // Reads name "=" value pairs for as long as the next token can start a qname, adding them
        // in source order; at least one pair is required, which is why dirElemConstructor sends
        // attribute-free tags to the other method.
        XTCxqueryDirAttributeList dirAttributeList = new XTCxqueryDirAttributeList();
        String qname = null;
        XTCxqueryAttributeValue attrValue = null;
        int cnt = 0;

        // The loop ends at the first token outside _tokenSet_1, normally ">" or "/>".
        while (_tokenSet_1.member(LA(1))) {
            qname = qname();
            match(EQ);
            attrValue = dirAttributeValue();
            if (inputState.guessing == 0) {
                dirAttributeList.addAttribute(qname, attrValue);
            }
            cnt++;
        }
        // cnt of 0 means no attribute followed the element name.
        if (cnt < 1) {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return dirAttributeList;
    }

    public final XTCxqueryDirElemContent dirElemContent() throws RecognitionException, TokenStreamException {
        // Loops over element content until a token that cannot be content appears, normally
        // LT_SLASH of the end tag. Each piece is added in order as a String, enclosed expression,
        // nested constructor or CDATA object, and the lexer's element-content mode is toggled
        // around every piece that must be scanned as query syntax.
        XTCxqueryDirElemContent elemContent = new XTCxqueryDirElemContent();
        Token vartag = null;
        Object obj = null;
        XTCxqueryExpression expression = null;

        while (true) {
            // Braces, references and doubled braces are scanned with content mode off so
            // commonContent sees query tokens; the mode is switched back on once the piece is
            // stored.
            switch (LA(1)) {
            case LCURLY:
            case PREDEFINED_ENTITY_REF:
            case CHAR_REF:
            case DLCURLY:
            case DRCURLY:
                if (inputState.guessing == 0) {
                    lexer.setGetElementContent(false);
                }
                obj = commonContent();
                if (inputState.guessing == 0) {
                    elemContent.addContent(obj);
                    lexer.setGetElementContent(true);
                }
                continue;
            case LT:
            case DIR_COMMENT_CONSTRUCTOR:
            case DIR_PI_CONSTRUCTOR:
                if (inputState.guessing == 0) {
                    lexer.setGetElementContent(false);
                }
                expression = directConstructor();
                if (inputState.guessing == 0) {
                    elemContent.addContent(expression);
                    lexer.setGetElementContent(true);
                }
                continue;
            // Plain text between tags arrives as one ELEMENT_CONTENT token and is stored as its
            // text.
            case ELEMENT_CONTENT:
                vartag = LT(1);
                match(ELEMENT_CONTENT);
                if (inputState.guessing == 0) {
                    elemContent.addContent(vartag.getText());
                }
                if (inputState.guessing == 0) {
                    lexer.setGetElementContent(false);
                }
                continue;
            // A CDATA section is wrapped in its own constructor object instead of being merged
            // with surrounding text.
            case CDATA_SECTION:
                if (inputState.guessing == 0) {
                    lexer.setGetElementContent(false);
                }
                vartag = LT(1);
                match(CDATA_SECTION);
                if (inputState.guessing == 0) {
                    elemContent.addContent(new XTCxqueryDirCDataSectionConstructor(vartag.getText()));
                    lexer.setGetElementContent(true);
                }
                continue;
            // On exit content mode is left off, so the end tag that follows is scanned as tags and
            // names.
            default:
                if (inputState.guessing == 0) {
                    lexer.setGetElementContent(false);
                }
                return elemContent;
            }
        }
    }

    /**
     * Reads a quoted attribute value: after the opening delimiter the lexer enters
     * attribute-content mode for that quote kind, the content is parsed, and the mode is cleared
     * before the closing delimiter is matched.
     */
    public final XTCxqueryAttributeValue dirAttributeValue() throws RecognitionException, TokenStreamException {
        XTCxqueryAttributeValue attrValue = null;

        switch (LA(1)) {
        // The mode is set only after the opening QUOT has been consumed, so the first content
        // token is scanned with the mode already on.
        case QUOT:
            match(QUOT);
            if (inputState.guessing == 0) {
                lexer.setGetQuotAttrContent(true);
            }
            attrValue = quotAttrValueContent();
            if (inputState.guessing == 0) {
                lexer.setGetQuotAttrContent(false);
            }
            match(QUOT);
            break;
        case APOS:
            match(APOS);
            if (inputState.guessing == 0) {
                lexer.setGetAposAttrContent(true);
            }
            attrValue = aposAttrValueContent();
            if (inputState.guessing == 0) {
                lexer.setGetAposAttrContent(false);
            }
            match(APOS);
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return attrValue;
    }

    public final XTCxqueryAttributeValue quotAttrValueContent() throws RecognitionException, TokenStreamException {
        // Collects attribute content pieces: QUOT_ATTR_CONTENT text, QUOT_ESCAPE as one double
        // quote, and common content such as "{expr}", references, "{{" and "}}", with attribute
        // mode turned off around the common content so braces are scanned as query tokens. At
        // least one piece is required, so an empty value such as a="" raises NoViableAltException.
        XTCxqueryAttributeValue attrValue = new XTCxqueryAttributeValue();
        Token qtag2 = null;
        Object obj = null;
        int cnt = 0;

        // cnt counts pieces read; it is incremented after every accepted piece.
        while (true) {
            switch (LA(1)) {
            case LCURLY:
            case PREDEFINED_ENTITY_REF:
            case CHAR_REF:
            case DLCURLY:
            case DRCURLY:
                if (inputState.guessing == 0) {
                    lexer.setGetQuotAttrContent(false);
                }
                obj = commonContent();
                if (inputState.guessing == 0) {
                    attrValue.addContent(obj);
                    lexer.setGetQuotAttrContent(true);
                }
                break;
            case QUOT_ATTR_CONTENT:
                qtag2 = LT(1);
                match(QUOT_ATTR_CONTENT);
                if (inputState.guessing == 0) {
                    attrValue.addContent(qtag2.getText());
                }
                break;
            case QUOT_ESCAPE:
                match(QUOT_ESCAPE);
                if (inputState.guessing == 0) {
                    attrValue.addContent("\"");
                }
                break;
            // Any other token, normally the closing QUOT, ends the value when at least one piece
            // was read.
            default:
                if (cnt >= 1) {
                    return attrValue;
                }
                throw new NoViableAltException(LT(1), getFilename());
            }
            cnt++;
        }
    }

    public final XTCxqueryAttributeValue aposAttrValueContent() throws RecognitionException, TokenStreamException {
        // Apostrophe-delimited twin of quotAttrValueContent: APOS_ATTR_CONTENT text and
        // APOS_ESCAPE apostrophes, with the same rule that at least one piece must appear.
        XTCxqueryAttributeValue attrValue = new XTCxqueryAttributeValue();
        Token qtag2 = null;
        Object obj = null;
        int cnt = 0;

        while (true) {
            switch (LA(1)) {
            case LCURLY:
            case PREDEFINED_ENTITY_REF:
            case CHAR_REF:
            case DLCURLY:
            case DRCURLY:
                if (inputState.guessing == 0) {
                    lexer.setGetAposAttrContent(false);
                }
                obj = commonContent();
                if (inputState.guessing == 0) {
                    attrValue.addContent(obj);
                    lexer.setGetAposAttrContent(true);
                }
                break;
            case APOS_ATTR_CONTENT:
                qtag2 = LT(1);
                match(APOS_ATTR_CONTENT);
                if (inputState.guessing == 0) {
                    attrValue.addContent(qtag2.getText());
                }
                break;
            case APOS_ESCAPE:
                match(APOS_ESCAPE);
                if (inputState.guessing == 0) {
                    attrValue.addContent("'");
                }
                break;
            default:
                if (cnt >= 1) {
                    return attrValue;
                }
                throw new NoViableAltException(LT(1), getFilename());
            }
            cnt++;
        }
    }

    public final Object commonContent() throws RecognitionException, TokenStreamException {
        // Returns either a String or an XTCxqueryEnclosedExpr. References keep their raw token
        // text, and the doubled braces DLCURLY and DRCURLY are returned as the two-character
        // strings "{{" and "}}", not reduced to single braces. Callers store the Object as it is.
        Object obj = null;
        Token vartag = null;
        XTCxqueryEnclosedExpr enclosedExpr = null;
        String elemContent = null;

        switch (LA(1)) {
        case LCURLY:
            enclosedExpr = enclosedExpr();
            break;
        case PREDEFINED_ENTITY_REF:
            vartag = LT(1);
            match(PREDEFINED_ENTITY_REF);
            if (inputState.guessing == 0) {
                elemContent = vartag.getText();
            }
            break;
        case CHAR_REF:
            vartag = LT(1);
            match(CHAR_REF);
            if (inputState.guessing == 0) {
                elemContent = vartag.getText();
            }
            break;
        // Doubled braces are fixed strings, not token text.
        case DLCURLY:
            match(DLCURLY);
            if (inputState.guessing == 0) {
                elemContent = "{{";
            }
            break;
        case DRCURLY:
            match(DRCURLY);
            if (inputState.guessing == 0) {
                elemContent = "}}";
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // elemContent is set for every token case except LCURLY, so null here means the enclosed
        // expression branch ran.
        if (inputState.guessing == 0) {
            if (elemContent != null) {
                obj = elemContent;
            } else {
                obj = enclosedExpr;
            }
        }
        return obj;
    }

    /**
     * start grammar details computed construction
     */
    public final XTCxqueryCompDocConstructor compDocConstructor() throws RecognitionException, TokenStreamException {
        // Parses "document" "{" expr "}". Unlike the element and attribute forms, there is no
        // branch for an empty body; expr is called directly after "{".
        XTCxqueryCompDocConstructor docCons = null;
        XTCxqueryExpression expression = null;

        match(86);
        match(LCURLY);
        expression = expr();
        match(RCURLY);
        if (inputState.guessing == 0) {
            docCons = new XTCxqueryCompDocConstructor(expression);
        }
        return docCons;
    }

    public final XTCxqueryCompElemConstructor compElemConstructor() throws RecognitionException, TokenStreamException {
        // The name is either a literal qname or a computed "{expr}", and the content block may be
        // empty, leaving contentExpr null. Exactly one of qname and qnameExpr is set, and whether
        // the literal name is null chooses the constructor overload.
        XTCxqueryCompElemConstructor compElemConstructor = null;
        String qname = null;
        XTCxqueryExpression qnameExpr = null;
        XTCxqueryExpression contentExpr = null;

        match(85);
        // "{" right after "element" means a computed name; any token that can start a qname means
        // a literal name.
        switch (LA(1)) {
        case LCURLY:
            match(LCURLY);
            qnameExpr = expr();
            match(RCURLY);
            break;
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            qname = qname();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(LCURLY);
        // RCURLY directly after the opening brace means empty content.
        switch (LA(1)) {
        case RCURLY:
            break;
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 70:
        case PRAGMA:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            contentExpr = expr();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RCURLY);
        // During a guess neither overload runs and null is returned.
        if (inputState.guessing == 0) {
            if (qname == null) {
                compElemConstructor = new XTCxqueryCompElemConstructor(qnameExpr, contentExpr);
            } else {
                compElemConstructor = new XTCxqueryCompElemConstructor(qname, contentExpr);
            }
        }
        return compElemConstructor;
    }

    public final XTCxqueryCompAttrConstructor compAttrConstructor() throws RecognitionException, TokenStreamException {
        // Same two-way name handling and optional content as compElemConstructor, for "attribute"
        // (token 84).
        XTCxqueryCompAttrConstructor compAttrConstructor = null;
        String qname = null;
        XTCxqueryExpression qnameExpr = null;
        XTCxqueryExpression contentExpr = null;

        match(84);
        switch (LA(1)) {
        case LCURLY:
            match(LCURLY);
            qnameExpr = expr();
            match(RCURLY);
            break;
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            qname = qname();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(LCURLY);
        switch (LA(1)) {
        case RCURLY:
            break;
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 70:
        case PRAGMA:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            contentExpr = expr();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RCURLY);
        if (inputState.guessing == 0) {
            if (qname == null) {
                compAttrConstructor = new XTCxqueryCompAttrConstructor(qnameExpr, contentExpr);
            } else {
                compAttrConstructor = new XTCxqueryCompAttrConstructor(qname, contentExpr);
            }
        }
        return compAttrConstructor;
    }

    /**
     * Parses "text" "{" expr "}" with the content expression required, and wraps it in
     * XTCxqueryCompTextConstructor.
     */
    public final XTCxqueryCompTextConstructor compTextConstructor() throws RecognitionException, TokenStreamException {
        XTCxqueryCompTextConstructor textCons = null;
        XTCxqueryExpression contentExpr = null;

        match(83);
        match(LCURLY);
        contentExpr = expr();
        match(RCURLY);
        if (inputState.guessing == 0) {
            textCons = new XTCxqueryCompTextConstructor(contentExpr);
        }
        return textCons;
    }

    public final XTCxqueryCompPIConstructor compPIConstructor() throws RecognitionException, TokenStreamException {
        // The target is either "{expr}" or a single NCNAME, so a prefixed or keyword target is not
        // accepted; the content block may be empty.
        XTCxqueryCompPIConstructor compPIConstructor = null;
        Token qtag = null;
        String qname = null;
        XTCxqueryExpression qnameExpr = null;
        XTCxqueryExpression contentExpr = null;

        match(87);
        // With an NCNAME target the token text is stored directly, without going through qname.
        switch (LA(1)) {
        case LCURLY:
            match(LCURLY);
            qnameExpr = expr();
            match(RCURLY);
            break;
        case NCNAME:
            qtag = LT(1);
            match(NCNAME);
            if (inputState.guessing == 0) {
                qname = qtag.getText();
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(LCURLY);
        switch (LA(1)) {
        case RCURLY:
            break;
        case 7:
        case 8:
        case DOLLAR:
        case 10:
        case 11:
        case 12:
        case LPAREN:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case PLUS:
        case DASH:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case LT:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 70:
        case PRAGMA:
        case DSLASH:
        case SLASH:
        case DOT:
        case QUOT:
        case APOS:
        case DIR_COMMENT_CONSTRUCTOR:
        case DIR_PI_CONSTRUCTOR:
        case AT:
        case NCNAME:
        case DDOT:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case INTEGER_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case 124:
        case 127:
            contentExpr = expr();
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RCURLY);
        if (inputState.guessing == 0) {
            if (qname == null) {
                compPIConstructor = new XTCxqueryCompPIConstructor(qnameExpr, contentExpr);
            } else {
                compPIConstructor = new XTCxqueryCompPIConstructor(qname, contentExpr);
            }
        }
        return compPIConstructor;
    }

    public final XTCxqueryCompCommentConstructor compCommentConstructor() throws RecognitionException,
            TokenStreamException {
        // Parses "comment" "{" expr "}" with the content required, like the text constructor.
        XTCxqueryCompCommentConstructor commentCons = null;
        XTCxqueryExpression contentExpr = null;

        match(88);
        match(LCURLY);
        contentExpr = expr();
        match(RCURLY);
        if (inputState.guessing == 0) {
            commentCons = new XTCxqueryCompCommentConstructor(contentExpr);
        }
        return commentCons;
    }

    /**
     * Sub expressions defined here for sequenceType details...
     */
    public final XTCxquerySequenceTypeExpr itemType() throws RecognitionException, TokenStreamException {
        // Builds a sequence type from one item form: "item" "(" ")" (token 124) through
        // initItemTest, a kind keyword followed by "(" as a kind test, or otherwise a qname as an
        // atomic type. The occurrence indicator is left for the caller to set.
        XTCxquerySequenceTypeExpr expression = new XTCxquerySequenceTypeExpr();

        // "item" "(" ")"
        boolean synPredMatched = false;
        // The "item" guess requires "(" as well, so "item" alone goes on to the later branches.
        if (LA(1) == 124) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                match(124);
                match(LPAREN);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        if (synPredMatched) {
            match(124);
            match(LPAREN);
            match(RPAREN);
            if (inputState.guessing == 0) {
                expression.initItemTest();
            }
        } else {
            boolean synPredMatchedKind = false;
            // Same kind-keyword-plus-"(" test as in nodeTest, so "element(...)" becomes a kind
            // test here too.
            if (_tokenSet_7.member(LA(1))) {
                int m = mark();
                synPredMatchedKind = true;
                inputState.guessing++;
                try {
                    switch (LA(1)) {
                    case 83:
                        match(83);
                        break;
                    case 84:
                        match(84);
                        break;
                    case 85:
                        match(85);
                        break;
                    case 87:
                        match(87);
                        break;
                    case 88:
                        match(88);
                        break;
                    case 103:
                        match(103);
                        break;
                    case 104:
                        match(104);
                        break;
                    case 105:
                        match(105);
                        break;
                    case 106:
                        match(106);
                        break;
                    default:
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    match(LPAREN);
                } catch (RecognitionException pe) {
                    synPredMatchedKind = false;
                }
                rewind(m);
                inputState.guessing--;
            }
            // The kind test object is built by kindTest and then attached with initKindTest.
            if (synPredMatchedKind) {
                XTCxqueryKindTest kindTest = kindTest();
                if (inputState.guessing == 0) {
                    expression.initKindTest(kindTest);
                }
            } else if (_tokenSet_1.member(LA(1))) {
                String qname = qname();
                if (inputState.guessing == 0) {
                    expression.initAtomicType(qname);
                }
            } else {
                throw new NoViableAltException(LT(1), getFilename());
            }
        }
        return expression;
    }

    /**
     * Consumes "*" or "?" and returns 0 for "*" and -1 for "?"; any other token raises
     * NoViableAltException.
     */
    public final int occurrenceIndicator() throws RecognitionException, TokenStreamException {
        int i = 0;

        switch (LA(1)) {
        case STAR:
            match(STAR);
            break;
        case QMARK:
            match(QMARK);
            if (inputState.guessing == 0) {
                i = -1;
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return i;
    }

    public final XTCxquerySequenceTypeExpr sequenceTypeWithOccIndicator() throws RecognitionException,
            TokenStreamException {
        // Parses "empty()" or an item type followed by an optional indicator, then translates the
        // code from occurrenceIndicator: -1 ("?") becomes 3 and 0 becomes 1. occurenceIndicator
        // starts at 0, so "*" and a missing indicator both end up as 1.
        XTCxquerySequenceTypeExpr expression = null;
        int occurenceIndicator = 0;

        boolean synPredMatched = false;
        if (LA(1) == 25) {
            int m = mark();
            synPredMatched = true;
            inputState.guessing++;
            try {
                match(25);
                match(LPAREN);
            } catch (RecognitionException pe) {
                synPredMatched = false;
            }
            rewind(m);
            inputState.guessing--;
        }
        if (synPredMatched) {
            match(25);
            match(LPAREN);
            match(RPAREN);
            if (inputState.guessing == 0) {
                expression = new XTCxquerySequenceTypeExpr();
                expression.initEmptyTest();
            }
        } else if (_tokenSet_1.member(LA(1))) {
            expression = itemType();
            // Tokens allowed after a type without an indicator are "return" (15), "in" (16), "at"
            // (17) and DEF, the places where a case type or a typed binding ends.
            switch (LA(1)) {
            case 15:
            case 16:
            case 17:
            case DEF:
                break;
            case STAR:
            case QMARK:
                occurenceIndicator = occurrenceIndicator();
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            // The translation runs only outside a guess; during the guess in sequenceType the type
            // object is left untouched.
            if (inputState.guessing == 0) {
                if (occurenceIndicator == -1) {
                    expression.setOccurrenceIndicator(3);
                } else if (occurenceIndicator == 0) {
                    expression.setOccurrenceIndicator(1);
                } else if (occurenceIndicator == 1) {
                    expression.setOccurrenceIndicator(2);
                }
            }
        } else {
            throw new NoViableAltException(LT(1), getFilename());
        }
        return expression;
    }

    /**
     * Parses "document-node" "(" with an optional element test or schema-element test inside and
     * ")"; an empty pair leaves both unset on the XTCxqueryDocumentTest.
     */
    public final XTCxqueryDocumentTest documentTest() throws RecognitionException, TokenStreamException {
        XTCxqueryDocumentTest docTest = new XTCxqueryDocumentTest();
        XTCxqueryElementTest elemTest = null;
        XTCxquerySchemaElementTest schemaElemTest = null;

        match(104);
        match(LPAREN);
        // Token 85 ("element") and 105 ("schema-element") select the nested test; RPAREN means
        // none.
        switch (LA(1)) {
        case RPAREN:
            break;
        case 85:
            elemTest = elementTest();
            if (inputState.guessing == 0) {
                docTest.setElementTest(elemTest);
            }
            break;
        case 105:
            schemaElemTest = schemaElementTest();
            if (inputState.guessing == 0) {
                docTest.setSchemaElementTest(schemaElemTest);
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RPAREN);
        return docTest;
    }

    /**
     * Parses "element" "(" [name or "*" ["," type name ["?"]]] ")". A "?" after the type sets
     * nillable, and with no arguments both name and type stay null. Example: "element(*,
     * xs:anyType?)" gives "*", "xs:anyType" and true.
     */
    public final XTCxqueryElementTest elementTest() throws RecognitionException, TokenStreamException {
        XTCxqueryElementTest elementTest = null;
        String nameOrWildcard = null;
        String typeName = null;
        boolean nillable = false;

        match(85);
        match(LPAREN);
        switch (LA(1)) {
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            nameOrWildcard = elementNameOrWildcard();
            // After the name, a comma introduces the type name; ")" ends the test with no type.
            switch (LA(1)) {
            case COMMA:
                match(COMMA);
                typeName = qname();
                // "?" is only accepted after a type name, never after the element name alone.
                switch (LA(1)) {
                case RPAREN:
                    break;
                case QMARK:
                    match(QMARK);
                    if (inputState.guessing == 0) {
                        nillable = true;
                    }
                    break;
                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }
                break;
            case RPAREN:
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            break;
        case RPAREN:
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RPAREN);
        if (inputState.guessing == 0) {
            elementTest = new XTCxqueryElementTest(nameOrWildcard, typeName, nillable);
        }
        return elementTest;
    }

    /**
     * Parses "attribute" "(" [name or "*" ["," type name]] ")". There is no "?" form here, so
     * XTCxqueryAttributeTest gets only the name and type, either of which may be null.
     */
    public final XTCxqueryAttributeTest attributeTest() throws RecognitionException, TokenStreamException {
        XTCxqueryAttributeTest attributeTest = null;
        String nameOrWildcard = null;
        String typeName = null;

        match(84);
        match(LPAREN);
        switch (LA(1)) {
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case STAR:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            nameOrWildcard = attributeNameOrWildcard();
            switch (LA(1)) {
            case COMMA:
                match(COMMA);
                typeName = qname();
                break;
            case RPAREN:
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            break;
        case RPAREN:
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RPAREN);
        if (inputState.guessing == 0) {
            attributeTest = new XTCxqueryAttributeTest(nameOrWildcard, typeName);
        }
        return attributeTest;
    }

    /**
     * Parses "schema-element" "(" qname ")"; the name is mandatory.
     */
    public final XTCxquerySchemaElementTest schemaElementTest() throws RecognitionException, TokenStreamException {
        XTCxquerySchemaElementTest schemaElementTest = null;
        String qname = null;

        match(105);
        match(LPAREN);
        qname = qname();
        match(RPAREN);
        if (inputState.guessing == 0) {
            schemaElementTest = new XTCxquerySchemaElementTest(qname);
        }
        return schemaElementTest;
    }

    /**
     * Parses "schema-attribute" "(" qname ")"; the name is mandatory.
     */
    public final XTCxquerySchemaAttributeTest schemaAttributeTest() throws RecognitionException, TokenStreamException {
        XTCxquerySchemaAttributeTest schemaAttributeTest = null;
        String qname = null;

        match(106);
        match(LPAREN);
        qname = qname();
        match(RPAREN);
        if (inputState.guessing == 0) {
            schemaAttributeTest = new XTCxquerySchemaAttributeTest(qname);
        }
        return schemaAttributeTest;
    }

    /**
     * The optional target may be a string literal or a bare NCNAME, both stored as a
     * StringLiteral; with no target, a null literal is passed to XTCxqueryPITest.
     */
    public final XTCxqueryPITest piTest() throws RecognitionException, TokenStreamException {
        XTCxqueryPITest piTest = null;
        Token qtag2 = null;
        StringLiteral strLiteral = null;

        match(87);
        match(LPAREN);
        switch (LA(1)) {
        case RPAREN:
            break;
        case QUOT:
        case APOS:
            strLiteral = stringLiteral();
            break;
        case NCNAME:
            qtag2 = LT(1);
            match(NCNAME);
            if (inputState.guessing == 0) {
                strLiteral = new StringLiteral(qtag2.getText());
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(RPAREN);
        if (inputState.guessing == 0) {
            piTest = new XTCxqueryPITest(strLiteral);
        }
        return piTest;
    }

    /**
     * Consumes "comment" "(" ")" with no arguments allowed.
     */
    public final XTCxqueryCommentTest commentTest() throws RecognitionException, TokenStreamException {
        XTCxqueryCommentTest commentTest = null;

        match(88);
        match(LPAREN);
        match(RPAREN);
        if (inputState.guessing == 0) {
            commentTest = new XTCxqueryCommentTest();
        }
        return commentTest;
    }

    /**
     * Consumes "text" "(" ")" with no arguments allowed.
     */
    public final XTCxqueryTextTest textTest() throws RecognitionException, TokenStreamException {
        XTCxqueryTextTest textTest = null;

        match(83);
        match(LPAREN);
        match(RPAREN);
        if (inputState.guessing == 0) {
            textTest = new XTCxqueryTextTest();
        }
        return textTest;
    }

    /**
     * Consumes "node" "(" ")" (token 103) with no arguments allowed.
     */
    public final XTCxqueryAnyKindTest anyKindTest() throws RecognitionException, TokenStreamException {
        XTCxqueryAnyKindTest anyKindTest = null;

        match(103);
        match(LPAREN);
        match(RPAREN);
        if (inputState.guessing == 0) {
            anyKindTest = new XTCxqueryAnyKindTest();
        }
        return anyKindTest;
    }

    /**
     * Returns the qname text, or the string "*" for a wildcard, so callers receive one String in
     * both cases.
     */
    public final String attributeNameOrWildcard() throws RecognitionException, TokenStreamException {
        String nameOrWildcard = null;

        switch (LA(1)) {
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            nameOrWildcard = qname();
            break;
        case STAR:
            match(STAR);
            if (inputState.guessing == 0) {
                nameOrWildcard = "*";
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return nameOrWildcard;
    }

    /**
     * Same as attributeNameOrWildcard, kept as a separate rule for element tests; "*" again
     * becomes the string "*".
     */
    public final String elementNameOrWildcard() throws RecognitionException, TokenStreamException {
        String nameOrWildcard = null;

        switch (LA(1)) {
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case NCNAME:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 124:
        case 127:
            nameOrWildcard = qname();
            break;
        case STAR:
            match(STAR);
            if (inputState.guessing == 0) {
                nameOrWildcard = "*";
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return nameOrWildcard;
    }

    /**
     * Keywords defined here
     */
    public final String keyword() throws RecognitionException, TokenStreamException {
        // Matches one keyword token and returns its fixed lowercase spelling, used when a keyword
        // stands for a name or appears inside a string literal. The spellings equal the quoted
        // entries of _tokenNames at the same token numbers, for example 7 gives "for".
        String keyword = null;

        switch (LA(1)) {
        case 7:
            match(7);
            if (inputState.guessing == 0) {
                keyword = "for";
            }
            break;
        case 8:
            match(8);
            if (inputState.guessing == 0) {
                keyword = "let";
            }
            break;
        case 10:
            match(10);
            if (inputState.guessing == 0) {
                keyword = "some";
            }
            break;
        case 11:
            match(11);
            if (inputState.guessing == 0) {
                keyword = "every";
            }
            break;
        case 12:
            match(12);
            if (inputState.guessing == 0) {
                keyword = "typeswitch";
            }
            break;
        case 14:
            match(14);
            if (inputState.guessing == 0) {
                keyword = "if";
            }
            break;
        case 15:
            match(15);
            if (inputState.guessing == 0) {
                keyword = "return";
            }
            break;
        case 16:
            match(16);
            if (inputState.guessing == 0) {
                keyword = "in";
            }
            break;
        case 17:
            match(17);
            if (inputState.guessing == 0) {
                keyword = "at";
            }
            break;
        case 20:
            match(20);
            if (inputState.guessing == 0) {
                keyword = "order";
            }
            break;
        case 21:
            match(21);
            if (inputState.guessing == 0) {
                keyword = "by";
            }
            break;
        case 22:
            match(22);
            if (inputState.guessing == 0) {
                keyword = "stable";
            }
            break;
        case 23:
            match(23);
            if (inputState.guessing == 0) {
                keyword = "ascending";
            }
            break;
        case 24:
            match(24);
            if (inputState.guessing == 0) {
                keyword = "descending";
            }
            break;
        case 25:
            match(25);
            if (inputState.guessing == 0) {
                keyword = "empty";
            }
            break;
        case 26:
            match(26);
            if (inputState.guessing == 0) {
                keyword = "greatest";
            }
            break;
        case 27:
            match(27);
            if (inputState.guessing == 0) {
                keyword = "least";
            }
            break;
        case 28:
            match(28);
            if (inputState.guessing == 0) {
                keyword = "collation";
            }
            break;
        case 29:
            match(29);
            if (inputState.guessing == 0) {
                keyword = "satisfies";
            }
            break;
        case 31:
            match(31);
            if (inputState.guessing == 0) {
                keyword = "default";
            }
            break;
        case 32:
            match(32);
            if (inputState.guessing == 0) {
                keyword = "case";
            }
            break;
        case 33:
            match(33);
            if (inputState.guessing == 0) {
                keyword = "as";
            }
            break;
        case 34:
            match(34);
            if (inputState.guessing == 0) {
                keyword = "then";
            }
            break;
        case 35:
            match(35);
            if (inputState.guessing == 0) {
                keyword = "else";
            }
            break;
        case 36:
            match(36);
            if (inputState.guessing == 0) {
                keyword = "or";
            }
            break;
        case 37:
            match(37);
            if (inputState.guessing == 0) {
                keyword = "and";
            }
            break;
        case 38:
            match(38);
            if (inputState.guessing == 0) {
                keyword = "to";
            }
            break;
        case 42:
            match(42);
            if (inputState.guessing == 0) {
                keyword = "div";
            }
            break;
        case 43:
            match(43);
            if (inputState.guessing == 0) {
                keyword = "idiv";
            }
            break;
        case 44:
            match(44);
            if (inputState.guessing == 0) {
                keyword = "mod";
            }
            break;
        case 45:
            match(45);
            if (inputState.guessing == 0) {
                keyword = "union";
            }
            break;
        case 47:
            match(47);
            if (inputState.guessing == 0) {
                keyword = "intersect";
            }
            break;
        case 48:
            match(48);
            if (inputState.guessing == 0) {
                keyword = "except";
            }
            break;
        case 61:
            match(61);
            if (inputState.guessing == 0) {
                keyword = "gt";
            }
            break;
        case 62:
            match(62);
            if (inputState.guessing == 0) {
                keyword = "ge";
            }
            break;
        case 63:
            match(63);
            if (inputState.guessing == 0) {
                keyword = "lt";
            }
            break;
        case 64:
            match(64);
            if (inputState.guessing == 0) {
                keyword = "le";
            }
            break;
        case 65:
            match(65);
            if (inputState.guessing == 0) {
                keyword = "eq";
            }
            break;
        case 66:
            match(66);
            if (inputState.guessing == 0) {
                keyword = "ne";
            }
            break;
        case 67:
            match(67);
            if (inputState.guessing == 0) {
                keyword = "is";
            }
            break;
        case 83:
            match(83);
            if (inputState.guessing == 0) {
                keyword = "text";
            }
            break;
        case 84:
            match(84);
            if (inputState.guessing == 0) {
                keyword = "attribute";
            }
            break;
        case 85:
            match(85);
            if (inputState.guessing == 0) {
                keyword = "element";
            }
            break;
        case 86:
            match(86);
            if (inputState.guessing == 0) {
                keyword = "document";
            }
            break;
        case 87:
            match(87);
            if (inputState.guessing == 0) {
                keyword = "processing-instruction";
            }
            break;
        case 88:
            match(88);
            if (inputState.guessing == 0) {
                keyword = "comment";
            }
            break;
        case 91:
            match(91);
            if (inputState.guessing == 0) {
                keyword = "parent";
            }
            break;
        case 92:
            match(92);
            if (inputState.guessing == 0) {
                keyword = "preceding-sibling";
            }
            break;
        case 93:
            match(93);
            if (inputState.guessing == 0) {
                keyword = "preceding";
            }
            break;
        case 94:
            match(94);
            if (inputState.guessing == 0) {
                keyword = "ancestor";
            }
            break;
        case 95:
            match(95);
            if (inputState.guessing == 0) {
                keyword = "ancestor-or-self";
            }
            break;
        case 97:
            match(97);
            if (inputState.guessing == 0) {
                keyword = "child";
            }
            break;
        case 98:
            match(98);
            if (inputState.guessing == 0) {
                keyword = "self";
            }
            break;
        case 99:
            match(99);
            if (inputState.guessing == 0) {
                keyword = "descendant-or-self";
            }
            break;
        case 100:
            match(100);
            if (inputState.guessing == 0) {
                keyword = "descendant";
            }
            break;
        case 101:
            match(101);
            if (inputState.guessing == 0) {
                keyword = "following-sibling";
            }
            break;
        case 102:
            match(102);
            if (inputState.guessing == 0) {
                keyword = "following";
            }
            break;
        case 103:
            match(103);
            if (inputState.guessing == 0) {
                keyword = "node";
            }
            break;
        case 104:
            match(104);
            if (inputState.guessing == 0) {
                keyword = "document-node";
            }
            break;
        case 105:
            match(105);
            if (inputState.guessing == 0) {
                keyword = "schema-element";
            }
            break;
        case 106:
            match(106);
            if (inputState.guessing == 0) {
                keyword = "schema-attribute";
            }
            break;
        case 124:
            match(124);
            if (inputState.guessing == 0) {
                keyword = "item";
            }
            break;
        case 127:
            match(127);
            if (inputState.guessing == 0) {
                keyword = "when";
            }
            break;
        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        return keyword;
    }

    /**
     * Display names indexed by token type: index 7 holds the "for" keyword, 13 LPAREN, 80 NCNAME
     * and so on. Quoted entries are keywords, plain entries symbol or content tokens; the
     * constructors install this array as tokenNames so ANTLR messages can name tokens.
     */
    public static final String[] _tokenNames = {
        "<0>",
        "EOF",
        "<2>",
        "NULL_TREE_LOOKAHEAD",
        "LCURLY",
        "RCURLY",
        "COMMA",
        "\"for\"",
        "\"let\"",
        "DOLLAR",
        "\"some\"",
        "\"every\"",
        "\"typeswitch\"",
        "LPAREN",
        "\"if\"",
        "\"return\"",
        "\"in\"",
        "\"at\"",
        "DEF",
        "\"where\"",
        "\"order\"",
        "\"by\"",
        "\"stable\"",
        "\"ascending\"",
        "\"descending\"",
        "\"empty\"",
        "\"greatest\"",
        "\"least\"",
        "\"collation\"",
        "\"satisfies\"",
        "RPAREN",
        "\"default\"",
        "\"case\"",
        "\"as\"",
        "\"then\"",
        "\"else\"",
        "\"or\"",
        "\"and\"",
        "\"to\"",
        "PLUS",
        "DASH",
        "STAR",
        "\"div\"",
        "\"idiv\"",
        "\"mod\"",
        "\"union\"",
        "BAR",
        "\"intersect\"",
        "\"except\"",
        "\"instance\"",
        "\"of\"",
        "\"treat\"",
        "\"castable\"",
        "QMARK",
        "\"cast\"",
        "EQ",
        "NE",
        "LT",
        "LE",
        "GT",
        "GE",
        "\"gt\"",
        "\"ge\"",
        "\"lt\"",
        "\"le\"",
        "\"eq\"",
        "\"ne\"",
        "\"is\"",
        "LLARROW",
        "RRARROW",
        "\"validate\"",
        "PRAGMA",
        "DSLASH",
        "SLASH",
        "DOT",
        "QUOT",
        "APOS",
        "DIR_COMMENT_CONSTRUCTOR",
        "DIR_PI_CONSTRUCTOR",
        "AT",
        "NCNAME",
        "COLON",
        "DDOT",
        "\"text\"",
        "\"attribute\"",
        "\"element\"",
        "\"document\"",
        "\"processing-instruction\"",
        "\"comment\"",
        "\"ordered\"",
        "\"unordered\"",
        "\"parent\"",
        "\"preceding-sibling\"",
        "\"preceding\"",
        "\"ancestor\"",
        "\"ancestor-or-self\"",
        "DCOLON",
        "\"child\"",
        "\"self\"",
        "\"descendant-or-self\"",
        "\"descendant\"",
        "\"following-sibling\"",
        "\"following\"",
        "\"node\"",
        "\"document-node\"",
        "\"schema-element\"",
        "\"schema-attribute\"",
        "LSQBRACKET",
        "RSQBRACKET",
        "INTEGER_LITERAL",
        "DECIMAL_LITERAL",
        "DOUBLE_LITERAL",
        "SLASH_GT",
        "LT_SLASH",
        "QUOT_ATTR_CONTENT",
        "QUOT_ESCAPE",
        "APOS_ATTR_CONTENT",
        "APOS_ESCAPE",
        "ELEMENT_CONTENT",
        "CDATA_SECTION",
        "PREDEFINED_ENTITY_REF",
        "CHAR_REF",
        "DLCURLY",
        "DRCURLY",
        "\"item\"",
        "\"lax\"",
        "\"strict\"",
        "\"when\"",
        "QUOT_STRING_CONTENT",
        "APOS_STRING_CONTENT",
        "UNDERSCORE",
        "COMMENT_START",
        "COMMENT_END",
        "CDATA_START",
        "CDATA_END",
        "SEMI",
        "AMP",
        "GET_TOKEN",
        "COMMENT",
        "LETTER",
        "WS",
        "DIGITS",
        "HEX_DIGITS",
        "QUOT_STRING_CONTENT_CHAR",
        "APOS_STRING_CONTENT_CHAR",
        "ELEMENT_CONTENT_CHAR",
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

    /**
     * Each mk_tokenSet method returns the 64-bit words of one lookahead set; in ANTLR's BitSet,
     * bit n of these words marks token type n as a member. The sets are built once as static
     * fields and only tested with member(LA(1)) in the decisions above.
     */
    private static final long[] mk_tokenSet_0() {
        long[] data = { -2161235241003122816L, -8070195449845383217L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_0 gates the operator-expression branch of exprSingle.
     */
    public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
    private static final long[] mk_tokenSet_1() {
        long[] data = { -2305354277369684608L, -8070441740550995953L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_1 is tested before names: qname, sequence types, attribute lists, wildcards and
     * the function-call guess all check it.
     */
    public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
    private static final long[] mk_tokenSet_2() {
        long[] data = { -2161239089293820032L, -8070195449845679089L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_2 gates the filter-expression guess in stepExpr.
     */
    public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
    private static final long[] mk_tokenSet_3() {
        long[] data = { -2305352078346429056L, -8070441740550701041L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_3 gates the axis-step fallback in stepExpr.
     */
    public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
    private static final long[] mk_tokenSet_4() {
        long[] data = { 0L, 4161011712L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_4 gates the reverse-step guess in axisStep.
     */
    public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
    private static final long[] mk_tokenSet_5() {
        long[] data = { -2305352078346429056L, -8070441740550963185L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_5 gates the forward-step branch of axisStep and the abbreviated branch of
     * forwardStep.
     */
    public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
    private static final long[] mk_tokenSet_6() {
        long[] data = { 0L, 541166927872L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_6 gates the explicit forward-axis guess in forwardStep.
     */
    public static final BitSet _tokenSet_6 = new BitSet(mk_tokenSet_6());
    private static final long[] mk_tokenSet_7() {
        long[] data = { 0L, 8246366044160L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_7 gates the kind-test guesses in nodeTest and itemType.
     */
    public static final BitSet _tokenSet_7 = new BitSet(mk_tokenSet_7());
    private static final long[] mk_tokenSet_8() {
        long[] data = { -2305352078346429056L, -8070441740550995953L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_8 gates the wildcard guess in nameTest and the name-test branch of nodeTest.
     */
    public static final BitSet _tokenSet_8 = new BitSet(mk_tokenSet_8());
    private static final long[] mk_tokenSet_9() {
        long[] data = { 144115188075855872L, 33054720L, 0L, 0L };
        return data;
    }
    /**
     * _tokenSet_9 gates the constructor branch of primaryExpr.
     */
    public static final BitSet _tokenSet_9 = new BitSet(mk_tokenSet_9());

}
