/*
 * Assigns each token kind of the XQuery grammar a distinct int code, which the parser compares
 * token types against with plain equality, so no two names may share a value. Keywords carry a
 * LITERAL_ prefix, and punctuation has symbolic names. Classes that implement the interface can
 * use the names unqualified. The codes are not contiguous: 0, 2, 87, 92, 95, 99, 101 and 104 to
 * 106 are unused. Any table indexed by token type must therefore be sized by the largest code,
 * 158, not by the number of constants.
 */
package xtc.server.xmlSvc2.xqueryCompiler.parser;

/**
 * TokenType definitions for the XQuery parser.
 */
public interface XTCxqueryParserTokenTypes {
	
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LCURLY = 4;
	int RCURLY = 5;
	int COMMA = 6;
	int LITERAL_for = 7;
	int LITERAL_let = 8;
	int DOLLAR = 9;
	int LITERAL_some = 10;
	int LITERAL_every = 11;
	int LITERAL_typeswitch = 12;
	int LPAREN = 13;
	int LITERAL_if = 14;
	int LITERAL_return = 15;
	int LITERAL_in = 16;
	int LITERAL_at = 17;
	int DEF = 18;
	int LITERAL_where = 19;
	int LITERAL_order = 20;
	int LITERAL_by = 21;
	int LITERAL_stable = 22;
	int LITERAL_ascending = 23;
	int LITERAL_descending = 24;
	int LITERAL_empty = 25;
	int LITERAL_greatest = 26;
	int LITERAL_least = 27;
	int LITERAL_collation = 28;
	int LITERAL_satisfies = 29;
	int RPAREN = 30;
	int LITERAL_default = 31;
	int LITERAL_case = 32;
	int LITERAL_as = 33;
	int LITERAL_then = 34;
	int LITERAL_else = 35;
	int LITERAL_or = 36;
	int LITERAL_and = 37;
	int LITERAL_to = 38;
	int PLUS = 39;
	int DASH = 40;
	int STAR = 41;
	int LITERAL_div = 42;
	int LITERAL_idiv = 43;
	int LITERAL_mod = 44;
	int LITERAL_union = 45;
	int BAR = 46;
	int LITERAL_intersect = 47;
	int LITERAL_except = 48;
	int LITERAL_instance = 49;
	int LITERAL_of = 50;
	int LITERAL_treat = 51;
	int LITERAL_castable = 52;
	int QMARK = 53;
	int LITERAL_cast = 54;
	int EQ = 55;
	int NE = 56;
	int LT = 57;
	int LE = 58;
	int GT = 59;
	int GE = 60;
	/**
	 * The value comparisons gt, ge, lt, le, eq and ne get codes of their own, apart from the
	 * symbol forms GT, GE, LT, LE, EQ and NE. This lets the parser tell a value comparison from a
	 * general comparison.
	 */
	int LITERAL_gt = 61;
	int LITERAL_ge = 62;
	int LITERAL_lt = 63;
	int LITERAL_le = 64;
	int LITERAL_eq = 65;
	int LITERAL_ne = 66;
	int LITERAL_is = 67;
	int LLARROW = 68;
	int RRARROW = 69;
	int LITERAL_validate = 70;
	int PRAGMA = 71;
	int DSLASH = 72;
	int SLASH = 73;
	int DOT = 74;
	int QUOT = 75;
	int APOS = 76;
	int DIR_COMMENT_CONSTRUCTOR = 77;
	int DIR_PI_CONSTRUCTOR = 78;
	int AT = 79;
	int NCNAME = 80;
	int COLON = 81;
	int DDOT = 82;
	int LITERAL_text = 83;
	int LITERAL_attribute = 84;
	int LITERAL_element = 85;
	int LITERAL_document = 86;
	int LITERAL_comment = 88;
	int LITERAL_ordered = 89;
	int LITERAL_unordered = 90;
	int LITERAL_parent = 91;
	int LITERAL_preceding = 93;
	int LITERAL_ancestor = 94;
	int DCOLON = 96;
	int LITERAL_child = 97;
	int LITERAL_self = 98;
	int LITERAL_descendant = 100;
	int LITERAL_following = 102;
	int LITERAL_node = 103;
	int LSQBRACKET = 107;
	int RSQBRACKET = 108;
	int INTEGER_LITERAL = 109;
	int DECIMAL_LITERAL = 110;
	int DOUBLE_LITERAL = 111;
	int SLASH_GT = 112;
	int LT_SLASH = 113;
	int QUOT_ATTR_CONTENT = 114;
	int QUOT_ESCAPE = 115;
	int APOS_ATTR_CONTENT = 116;
	int APOS_ESCAPE = 117;
	int ELEMENT_CONTENT = 118;
	int CDATA_SECTION = 119;
	int PREDEFINED_ENTITY_REF = 120;
	int CHAR_REF = 121;
	/**
	 * Doubled braces have codes apart from LCURLY and RCURLY, so an escaped brace in direct
	 * content can be told from the start or end of an enclosed expression.
	 */
	int DLCURLY = 122;
	int DRCURLY = 123;
	int LITERAL_item = 124;
	int LITERAL_lax = 125;
	int LITERAL_strict = 126;
	int LITERAL_when = 127;
	int QUOT_STRING_CONTENT = 128;
	int APOS_STRING_CONTENT = 129;
	int UNDERSCORE = 130;
	int COMMENT_START = 131;
	int COMMENT_END = 132;
	int CDATA_START = 133;
	int CDATA_END = 134;
	int SEMI = 135;
	int AMP = 136;
	int GET_TOKEN = 137;
	int COMMENT = 138;
	int LETTER = 139;
	int WS = 140;
	int DIGITS = 141;
	int HEX_DIGITS = 142;
	int QUOT_STRING_CONTENT_CHAR = 143;
	int APOS_STRING_CONTENT_CHAR = 144;
	int ELEMENT_CONTENT_CHAR = 145;
	int APOS_ATTR_CONTENT_CHAR = 146;
	int QUOT_ATTR_CONTENT_CHAR = 147;
	int NCNAME_CHAR = 148;
	int DIGIT = 149;
	int PRAGMA_CONTENT = 150;
	int DIR_PI_CONTENT = 151;
	int DIR_COMMENT_CONTENT = 152;
	int CDATA_SECTION_CONTENT = 153;
	int CHAR = 154;
	int IDEOGRAPHIC = 155;
	int EXTENDER = 156;
	int COMBINING_CHAR = 157;
	int BASE_CHAR = 158;
}
