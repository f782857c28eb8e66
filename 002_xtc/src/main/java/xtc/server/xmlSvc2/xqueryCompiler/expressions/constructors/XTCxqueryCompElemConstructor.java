package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedAttributeNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedElementNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedTextNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * -----------------------------------------------------------------
 * Implements a computed element constructor expression.
 * It is used to create a dynamic element node. It can
 * appear in one of two forms.
 * In the first form, an expression enclosed in the curly
 * braces specifies the name of the element, and a second
 * expression enclosed in the second set of curly braces
 * specifies the node-set for the element being created.
 * In the second form, an NCName QName of the name of the
 * element to be constructed is specified in qname, and an
 * optional expression enclosed in curly braces specifies
 * the node-set for the element being created. The node-set
 * specified can be either atomic values or nodes.
 * -----------------------------------------------------------------
 */

public class XTCxqueryCompElemConstructor extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

	// one could also make a class CompElemConstructor1 and CompElemConstructor2
	private String qname;
	/**
	 * In the fixed-name form expr1 is the content expression; in the computed form expr1 yields
	 * the name and expr2 the content.
	 */
	private XTCxqueryExpression expr1;
	private XTCxqueryExpression expr2;
	/**
	 * QGM counterparts of expr1 and expr2 with the same roles, filled by translateToQgm or by the
	 * QGM constructors.
	 */
	private QgmOperator qgmExpr1;
	private QgmOperator qgmExpr2;
	
	
	//constructor for case qname 
	public XTCxqueryCompElemConstructor(String qname, XTCxqueryExpression expr1) {
		// Parsed fixed-name form; the content may be null, which later yields an element with no
		// children.
		this.qname = qname;
		if(expr1 != null) {
			expr1.setParent(this);
		}
		this.expr1 = expr1;
		this.expr2 = null;
	}
	
	//constructor for case expression, expression
	public XTCxqueryCompElemConstructor(XTCxqueryExpression expr1, XTCxqueryExpression expr2) {
		// Parsed computed-name form; the QGM fields stay null until translateToQgm runs.
		this.qname = null;
		if(expr1 != null) {
			expr1.setParent(this);
		}
		this.expr1 = expr1;
		if(expr2 != null) {
			expr2.setParent(this);
		}
		this.expr2 = expr2;
	}

	
	//constructor for case qname and qgm for expression
	public XTCxqueryCompElemConstructor(String qname, QgmOperator qgmExpr1) {
		// Builds a node already in QGM form, so stage-dependent methods use the QGM fields; clone
		// creates its copies through this and the next constructor.
		translatedToQgm = true;
		this.qname = qname;
		if(qgmExpr1 != null) {
			qgmExpr1.setParent(this);
		}
		this.qgmExpr1 = qgmExpr1;
		this.qgmExpr2 = null;
	}
	
	//constructor for case qgm for expressions
	public XTCxqueryCompElemConstructor(QgmOperator qgmExpr1, QgmOperator qgmExpr2) {
		translatedToQgm = true;
		this.qname = null;
		if(qgmExpr1 != null) {
			qgmExpr1.setParent(this);
		}
		this.qgmExpr1 = qgmExpr1;
		if(qgmExpr2 != null) {
			qgmExpr2.setParent(this);
		}
		this.qgmExpr2 = qgmExpr2;
	}
	
	
	/**
	 * The form is chosen by whether qname is null; a null content child is passed on as null.
	 */
	@Override
	public Matchable clone(CloningContext cContext, boolean createClone) throws XTCexception {
		if(this.qname != null) {
			return new XTCxqueryCompElemConstructor(qname, qgmExpr1 == null ? null : (QgmOperator) qgmExpr1.clone(cContext, createClone));
		} else {
			return new XTCxqueryCompElemConstructor((QgmOperator) qgmExpr1.clone(cContext, createClone), qgmExpr2 == null ? null : (QgmOperator) qgmExpr2.clone(cContext, createClone));
		}
	}
	

	/**
	 * normalize may return a different node, so each present child is replaced by its normalized
	 * form and re-parented; the constructor itself is returned unchanged.
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext xqc)
			throws XTCexception {
		if(this.expr1 != null) {
			this.expr1 = this.expr1.normalize(xqc);
			this.expr1.setParent(this);
		}
		if(this.expr2 != null) {
			this.expr2 = this.expr2.normalize(xqc);
			this.expr2.setParent(this);
		}
		return this;
	}

	/**
	 * In the fixed-name form only the content is typed. In the computed form the name's type must
	 * pass isItemType(10), else a static error is recorded through XTCdiagMgr rather than thrown,
	 * so checking goes on. Content types are computed but not used, and the result is always
	 * XTCxqueryItemType(3).
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext xqc)
			throws XTCexception {
		if(this.qname != null) {
			//qname is an explicit qname, no type needs to be inferred
			if(this.expr1 != null) {
				expr1.getStaticType(xqc);
			}
		} else {
			//qname is given as an expression --> infer type
			XTCxqueryType type1 = this.expr1.getStaticType(xqc);
			if(!type1.isItemType(10)) {
				XTCdiagMgr.addException(25, 3, "Static error: The static type of the " +
						"name expression in a computed element constructor has to be string. Found " + type1.toString() + ".");
			}
			if(this.expr2 != null) {
				expr2.getStaticType(xqc); 
			}
		}
		return new XTCxqueryItemType(3);
	}
	
	
	/**
	 * The instanceof checks route one result item into the element. Constructed elements and text
	 * nodes become children. Constructed attributes and stored attribute nodes become attributes,
	 * and other stored nodes become children. An atomic value becomes a new text node of its
	 * string form. Any other item type raises XTCexception. The same elemNode is returned.
	 */
	private PalConstructedElementNode addContent(PalConstructedElementNode elemNode, PalTuple item) throws XTCexception {
		if(item instanceof PalConstructedElementNode) {
			elemNode.addChild((PalConstructedElementNode) item);
		} else if(item instanceof PalConstructedAttributeNode) {
			elemNode.addAttribute((PalConstructedAttributeNode) item);
		} else if(item instanceof PalAtomic) {
			elemNode.addChild(new PalConstructedTextNode(item.toString()));
		} else if(item instanceof PalConstructedTextNode) {
			elemNode.addChild((PalConstructedTextNode) item);
		} else if(item instanceof XTCnode) {
			int nodeType = ((XTCnode) item).getType();
			// node type 1 denotes an attribute node
			if(nodeType == XTCnode.NODETYPE_ATTRIBUTE) {
				elemNode.addAttribute((XTCnode)item);
			} else {
				elemNode.addChild((XTCnode)item);
			}
		} else {
			throw new XTCexception("XTCxqueryCompElemConstructor [addContent]" +
				" Could not add content of type " + item.getClass().getSimpleName() +
				" " + item);
		}
		return elemNode;
	}
	

	// evaluate the expressions and stores results as element node with name qname
	@Override
	public PalItem evaluate(XTCxqueryContext xqc, PalTuple previous)
			throws XTCexception {
		// e1 is reused: in the computed form it holds the name operator and then the content
		// operator.
		PalExpression e1 = null;
		String qname = null;
		PalItem value = null;
		try {
			if(this.qname != null) {
				//processing of the name expression
				qname = this.qname;
				//processing of children
				if(this.qgmExpr1 != null) {
					e1 = (PalExpression) qgmExpr1;
					value = e1.evaluate(xqc, previous);
				}
			} else {
				//processing of the name expression
				e1 = (PalExpression) qgmExpr1;
				// The name is the string form of the evaluated name expression; e.g. a result
				// printing as para names the element para, while a string rejected by checkQname
				// aborts with XTCexception before any content is evaluated.
				qname = e1.evaluate(xqc, previous).toString();
				if(!checkQname(qname)) {
					throw new XTCexception("XTCxqueryCompElemConstructor [evaluate]" +
					" '"+ qname+"' is not a valid QName.");
				}
				//processing of children 
				if(this.qgmExpr2 != null) {
					e1 = (PalExpression) qgmExpr2;
					value = e1.evaluate(xqc, previous);
				}
			}
		} catch (ClassCastException e) {
			// Raised when a QGM child is not a PalExpression; the trace is printed and the failure
			// reported as XTCexception.
			e.printStackTrace();
			throw new XTCexception("XTCxqueryCompElemConstructor [evaluate]" +
			" could not cast input expression to PalExpression");
		}
		// With no content (value null) the element is returned without children.
		PalConstructedElementNode node = new PalConstructedElementNode(qname);
		if(value != null) {
			//adds children of computation
			if(!(value instanceof PalTupleSequence)) {
				node = addContent(node, (PalTuple)value);
			} else {
				PalTuple item = null;
				PalTupleSequence resSequence = (PalTupleSequence) value;
				Iterator<PalTuple> iter = resSequence.iterator();
				while(iter.hasNext()) {
					// E.g. the sequence 1, 2, <b/> yields text 1, text " ", text 2, then element
					// b; no blank is inserted between an atomic value and a node.
					PalTuple previousItem = item;
					item = iter.next();
					// adjacent atomic values are separated by a single blank
					if(previousItem instanceof PalAtomic && item instanceof PalAtomic) {
						node.addChild(new PalConstructedTextNode(" "));
					}
					node = addContent(node, item);
				}
			}
		}
		return node;
	}

	/**
	 * Prints query-like text from the parsed children before translation and from the QGM children
	 * after; in the computed form the name child is printed in braces instead of qname.
	 */
	@Override
	public String toString() {
		String result = "";
		if(!translatedToQgm) {
			result += "element ";
			if(this.expr1 == null && this.expr2 == null) {
				result += this.qname + " {}";
			} else if(this.expr2 == null) {
				result += this.qname + " {" + this.expr1.toString() + "}";
			} else {
				result += " {" + this.expr1.toString() + "}";
				result += " {" + this.expr2.toString() + "}";
			}
			return result + "\n";
		} else {
			result += "element ";
			if(this.qgmExpr1 == null && this.qgmExpr2 == null) {
				result += this.qname + " {}";
			} else if(this.qgmExpr2 == null) {
				result += this.qname + " {" + this.qgmExpr1.toString() + "}";
			} else {
				result += " {" + this.qgmExpr1.toString() + "}";
				result += " {" + this.qgmExpr2.toString() + "}";
			}
			return result + "\n";
		}
	}
	
	/**
	 * Pattern rules see parsed expressions before translation and QGM operators after; null
	 * children are left out, so the list holds zero to two entries.
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		ArrayList<Matchable> result = new ArrayList<Matchable>();
		if(!translatedToQgm) {
			if(expr1 != null) {
				result.add(expr1);
			}
			if(expr2 != null) {
				result.add(expr2);
			}
			return result;
		}
		if(qgmExpr1 != null) {
			result.add(qgmExpr1);
		}
		if(qgmExpr2 != null) {
			result.add(qgmExpr2);
		}
		return result;
	}
	
	/**
	 * The first child is tested before the second; newChild is re-parented before the test, so if
	 * neither matches only its parent link changes.
	 */
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild)
		throws XTCexception {
		newChild.setParent(this);
		if(!translatedToQgm) {
			if(oldChild != null && oldChild.equals(expr1)) {
				expr1 = (XTCxqueryExpression) newChild;
			} else if (oldChild != null && oldChild.equals(expr2)) {
				expr2 = (XTCxqueryExpression) newChild;
			}
		} else {
			if(oldChild != null && oldChild.equals(qgmExpr1)) {
				qgmExpr1 = (QgmOperator) newChild;
			} else if (oldChild != null && oldChild.equals(qgmExpr2)) {
				qgmExpr2 = (QgmOperator) newChild;
			}
		}
	}

	
	/**
	 * With no enclosing operator a new QgmSelectOp is made, this constructor becomes its output
	 * expression and the select is returned; otherwise the children are translated into the given
	 * operator and this node is returned as an expression within it.
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext tContext, QgmOperator qgm) throws XTCexception {
		boolean freeQGM = false;
		if(qgm == null) {
			qgm = new QgmSelectOp(tContext);
			freeQGM = true;
		}
		// save the context
		QgmTupleVariable.Quantifier currentContext = tContext.getQuantifier();
		// Children are translated under the LET quantifier; the caller's quantifier is put back
		// afterwards so later translations in the same context see it unchanged.
		tContext.setQuantifier(QgmTupleVariable.Quantifier.LET);
		if(this.expr1 != null) {
			this.qgmExpr1 = this.expr1.translateToQgm(tContext, qgm);
			qgmExpr1.setParent(this);
		}
		if(this.expr2 != null) {
			this.qgmExpr2 = this.expr2.translateToQgm(tContext, qgm);
			qgmExpr2.setParent(this);
		}
		translatedToQgm = true;
		// restore the context
		tContext.setQuantifier(currentContext);
		if(freeQGM) {
			qgm.createAndGetProjectionSpecification().addOutputExpression(this);
			return qgm;
		} else {
			return this;
		}
	}
	

	/**
	 * A fixed name becomes the elemName attribute, while a computed name gets its own elemName
	 * element; nesting adds two spaces per level and an absent content leaves the content element
	 * empty.
	 */
	@Override
	public String toXmlString(String indent) {
		String result = "";
		if(this.qname != null) {
			result += indent + "<elementConstructor elemName=\"" + this.qname + "\">\n";
			result += indent + "  <content>\n";
			if(this.qgmExpr1 != null) {
				result += this.qgmExpr1.toXmlString(indent + "    ") + "\n";
			}
			result += indent + "  </content>\n";
		} else {
			result += indent + "<elementConstructor>\n";
			result += indent + "  <elemName>\n";
			result += this.qgmExpr1.toXmlString(indent + "    ") + "\n";
			result += indent + "  </elemName>\n";
			result += indent + "  <content>\n";
			if(this.qgmExpr2 != null) {
				result += this.qgmExpr2.toXmlString(indent + "    ") + "\n";
			}
			result += indent + "  </content>\n";
		}
		result += indent + "</elementConstructor>";
		return result;
	}
	
	/**
	 * Built once and cached: "e", then the fixed name or the name operator's signature, then the
	 * content operator's signature if present; e.g. name a with content signature S gives "eaS".
	 */
	@Override
	public StringBuilder getSignature() throws XTCexception {
		if(this.signature != null) {
			return this.signature;
		}
		this.signature = new StringBuilder();
		this.signature.append("e");
		if(this.qname != null) {
			this.signature.append(this.qname);
			if(this.qgmExpr1 != null) {
				this.signature.append(this.qgmExpr1.getSignature());
			}
		} else {
			this.signature.append(this.qgmExpr1.getSignature());
			if(this.qgmExpr2 != null) {
				this.signature.append(this.qgmExpr2.getSignature());
			}
		}
		return this.signature;
	}
	
	/**
	 * Each child is emitted first and its id read from dContext's current root right after; a
	 * hexagon node for this constructor then gets edges to those ids and becomes the new current
	 * root, so the parent can link to it.
	 */
	@Override
	public String toDotString(String indent, DotTranslationContext dContext) {
		String result = "";
		if(this.qname != null) {
			String elemName = null;
			if(this.qgmExpr1 != null) {
				result += this.qgmExpr1.toDotString(indent, dContext) + "\n";
				elemName = dContext.getCurrentRootId(); 
			}
			String elemConId = dContext.getNewNodeId();
			result += indent + elemConId + " [shape=hexagon,label=\"<" + this.qname + "/>\"];\n";
			if(elemName != null) {
				dContext.addEdge(elemConId + " -> " + elemName);
			}
			dContext.setCurrentRootId(elemConId);
		} else {
			result += this.qgmExpr1.toDotString(indent, dContext) + "\n";
			String elemNameId = dContext.getCurrentRootId();
			String elemContentId = null;
			if(this.qgmExpr2 != null) {
				result += this.qgmExpr2.toDotString(indent, dContext) + "\n";
				elemContentId = dContext.getCurrentRootId(); 
			}
			String elemConId = dContext.getNewNodeId();
			result += indent + elemConId + " [shape=hexagon,label=\"</>\"];\n";
			dContext.addEdge(elemConId + " -> " + elemNameId + " [label=\"name\"]");
			if(elemContentId != null) {
				dContext.addEdge(elemConId + " -> " + elemContentId + " [label=\"content\"]");
			}
			dContext.setCurrentRootId(elemConId);
		}
		return result;
	}
	
	/**
	 * Matching equality is delegated to super.equals.
	 */
	@Override
	public boolean isEqual(Matchable o)	throws XTCexception {
		return super.equals(o);	
	}

}
