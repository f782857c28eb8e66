package xtc.server.xmlSvc2.xqueryCompiler.types;

/**
 * A single item of a given kind: item() (0), document-node (1), attribute (2), element (3), text (6),
 * node() (7), collection (8), xs:string (10), xs:integer (11), xs:boolean (12), xs:double (14),
 * xs:decimal (15), untyped atomic (53), any atomic (54); -1 is an unknown type.
 */
public class XTCxqueryItemType extends XTCxqueryAbstractType implements XTCxqueryType {

	private final int kind;

	public XTCxqueryItemType(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return this.kind;
	}

	public boolean isItemType() {
		return true;
	}

	public boolean isItemType(int kind) {
		return this.kind == kind;
	}

	public boolean isNumericType() {
		return isNumericKind(this.kind);
	}

	public boolean isAnyAtomic() {
		return isAtomicKind(this.kind);
	}

	public boolean isAnyKind() {
		return isNodeKind(this.kind);
	}

	public int getQuantifier() {
		return XTCxquerySequenceType.NO_OCC;
	}

	/**
	 * An item's prime is a one-option choice holding itself, which lets choices flatten over items
	 * and choices alike.
	 */
	public XTCxqueryChoiceType prime() {
		return new XTCxqueryChoiceType(new XTCxqueryType[] { this });
	}

	public boolean matches(XTCxqueryType type) {
		// Only an item of the same kind matches; a choice never does, since its isItemType() is
		// false.
		return type != null && type.isItemType() && type.isItemType(this.kind);
	}

	/**
	 * True if type is this kind or one of its sub-kinds (node() covers the node kinds, any atomic the
	 * atomic kinds, item() and the unknown type everything, xs:decimal xs:integer).
	 */
	public boolean hasSubtype(XTCxqueryType type) {
		if (type == null) {
			return false;
		}
		// A choice argument is a subtype when every option of its prime is; an empty prime answers
		// false here.
		if (!type.isItemType()) {
			XTCxqueryChoiceType choices = type.prime();
			if (choices.isNoneChoiceType()) {
				return false;
			}
			for (Object o : choices.getChoices()) {
				if (!this.hasSubtype((XTCxqueryType) o)) {
					return false;
				}
			}
			return true;
		}
		switch (this.kind) {
			case -1:
			// The unknown type and item() accept any item.
			case 0:
				return true;
			case 7:
				// isAnyKind includes kind 7 itself, so node() has node() as a subtype.
				return type.isAnyKind();
			case 54:
				return type.isAnyAtomic();
			case 15:
				// xs:decimal takes xs:integer but not xs:double.
				return type.isItemType(15) || type.isItemType(11);
			default:
				// Otherwise only the same kind, so xs:anyAtomicType is not a subtype of xs:string.
				return type.isItemType(this.kind);
		}
	}

	public String toString() {
		switch (this.kind) {
			case -1:
				return "unknown()";
			case 0:
				return "item()";
			case 1:
				return "document-node()";
			case 2:
				return "attribute()";
			case 3:
				return "element()";
			case 6:
				return "text()";
			case 7:
				return "node()";
			case 8:
				return "collection()";
			case 10:
				return "xs:string";
			case 11:
				return "xs:integer";
			case 12:
				return "xs:boolean";
			case 14:
				return "xs:double";
			case 15:
				return "xs:decimal";
			case 53:
				return "xs:untypedAtomic";
			case 54:
				return "xs:anyAtomicType";
			default:
				// Kinds without a name print with their number.
				return "item(" + this.kind + ")";
		}
	}

	static boolean isNodeKind(int kind) {
		return kind == 1 || kind == 2 || kind == 3 || kind == 6 || kind == 7 || kind == 52;
	}

	static boolean isAtomicKind(int kind) {
		return kind == 10 || kind == 11 || kind == 12 || kind == 14 || kind == 15 || kind == 53 || kind == 54;
	}

	static boolean isNumericKind(int kind) {
		return kind == 11 || kind == 14 || kind == 15;
	}
}
