package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedAttributeNode;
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
 * Class representing an computed attribute constructor
 */
public class XTCxqueryCompAttrConstructor extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

   /**
    * A non-null qname means the name is fixed, and expr1/qgmExpr1 then hold the content. When
    * qname is null, slot 1 holds the name and slot 2 the content.
    */
   private String qname;
   private XTCxqueryExpression expr1;
   /** can be null */
   private XTCxqueryExpression expr2;
   private QgmOperator qgmExpr1;
   /** can be null */
   private QgmOperator qgmExpr2;
   /** true for the attribute of a direct constructor, whose value parts run together */
   private boolean direct;
   
   /**
    * Constructor method for a single expression.
    * 
    * @param name    String representing the name of the attribute.
    * @param expr    expression representing the content.
    */
   public XTCxqueryCompAttrConstructor(String name, XTCxqueryExpression expr) {
      qname = name;
      // Content may be null for an empty attribute, so the parent link is set only when present.
      if(expr!=null) expr.setParent(this);
      expr1 = expr;
      expr2 = null;
      direct = expr instanceof XTCxqueryAttributeValue;
   }
   /**
    * Constructor method for computed attribute constructors where both
    * the name and the content are specified by expressions.
    * 
    * @param expr1     expression representing the name of the attribute.
    * @param expr2   expression representing the content.
    */
   public XTCxqueryCompAttrConstructor(XTCxqueryExpression expr1, XTCxqueryExpression expr2) {
      qname = null;
      if(expr1!=null) expr1.setParent(this);
      this.expr1 = expr1;
      if(expr2!=null) expr2.setParent(this);
      this.expr2 = expr2;
   }
   
   /**
    * Constructor method for a single expression.
    * 
    * @param name       String representing the name of the attribute.
    * @param qgmExpr    expression representing the content.
    */
   public XTCxqueryCompAttrConstructor(String name, QgmOperator qgmExpr) {
      // This is built already translated, so later calls read only the qgm fields and never the
      // expr fields.
      this.translatedToQgm = true;
      qname = name;
      if(qgmExpr!=null) qgmExpr.setParent(this);
      qgmExpr1 = qgmExpr;
      qgmExpr2 = null;
   }
   /**
    * Constructor method for computed attribute constructors where both
    * the name and the content are specified by expressions.
    * 
    * @param qgmExpr1     expression representing the name of the attribute.
    * @param qgmExpr2   expression representing the content.
    */
   public XTCxqueryCompAttrConstructor(QgmOperator qgmExpr1, QgmOperator qgmExpr2) {
      this.translatedToQgm = true;
      qname = null;
      if(qgmExpr1!=null) qgmExpr1.setParent(this);
      this.qgmExpr1 = qgmExpr1;
      if(qgmExpr2!=null) qgmExpr2.setParent(this);
      this.qgmExpr2 = qgmExpr2;
   }
   
   /**
    * See reference.
    */
   @Override
   public Matchable clone(CloningContext context, boolean force) throws XTCexception {
      Matchable m = null;
      if (this.qname != null) {
         // qname non-null means only one operator exists. Otherwise both are cloned, and a null
         // qgmExpr1 fails here. Missing content stays null.
         m = new XTCxqueryCompAttrConstructor(this.qname, this.qgmExpr1 == null ? null : (QgmOperator)this.qgmExpr1.clone(context, force));
      } else {
         m = new XTCxqueryCompAttrConstructor(
               (QgmOperator)this.qgmExpr1.clone(context, force), 
               this.qgmExpr2 == null ? null : (QgmOperator)this.qgmExpr2.clone(context, force));
      }
      ((XTCxqueryCompAttrConstructor) m).direct = this.direct;
      
      return m;
   }
   
   /**
    * Normalize the content of the object. It adds the 'pack into
    * a data function call' to the arguments. Also it normalized the
    * name and the content if not specified as literal.
    * @throws XTCexception 
    */
   @Override
   public XTCxqueryExpression normalize(XTCxqueryContext ctx) throws XTCexception {
      // Both children are wrapped in a data function call before normalization, so name and
      // content are atomized. expr1 is null only for empty content with a fixed name.
      if (this.expr1 != null) {
         this.expr1 = packIntoDataFunction(expr1).normalize(ctx);
      }
      if (this.expr2 != null) {
         this.expr2 = packIntoDataFunction(expr2).normalize(ctx);
      }
      return this;
   }
   

   /**
    * According to the specs, the return type of this expression is 
    * an attribute.
    * 
    * @param ctx    XQuery Context for static type analysis.
    */
   @Override
   public XTCxqueryType getStaticType(XTCxqueryContext ctx) throws XTCexception {
      XTCxqueryType xt = null;
      // With a fixed name only the content is typed. With a computed name, slot 1 is checked as
      // the name and slot 2 gives the content type.
      if (this.qname != null) {
         if (expr1 != null) {
            xt = expr1.getStaticType(ctx);
         }
      } else {
         XTCxqueryType xtc = expr1.getStaticType(ctx);
         // Both static errors are only recorded, and the method still returns the attribute item
         // type.
         if (!xtc.isItemType(10)) {
            XTCdiagMgr.addException(25, 3, "Static error: The static type of the name expression in a computed attribute constructor has to be string. Found " + xtc.toString() + ".");
         }
         xt = null;
         if (expr2 != null) {
            xt = expr2.getStaticType(ctx);
         }
      }
      
      if (xt != null && xt.isSequenceType() && !xt.isAtomicSequence()) {
         XTCdiagMgr.addException(25, 3, "Static error: The static type of the the content of computed attribute constructor has to be an atomic or a sequence of atomics. Found " + xt.toString() + ".");
      }
      
      return new XTCxqueryItemType(2);
   }
   
   /**
    * Evaluation method. This method is called during operator evaluation in
    * order to return the tuple value of this expression.
    * 
    * The input tuple is used in this case as a parameter for the evaluation of
    * the input expressions that might need the current tuple for evaluation.
    * 
    * @param ctx    XQuery context for evaluation.
    * @param tuple  Current tuple.
    * @output       Tuple value for this expression.
    * @throws XTCexception 
    */
   @Override
   public PalItem evaluate(XTCxqueryContext ctx, PalTuple tuple) throws XTCexception {
      PalItem name = null;
      PalItem content = null;
      
      String qname;
      try {
         // Slot 1 is content for a fixed name but the name for a computed one, so the evaluation
         // order follows qname.
         if (this.qname != null) {
            qname = this.qname;
            if (qgmExpr1 != null) {
               content = ((PalExpression) qgmExpr1).evaluate(ctx, tuple);
            }
         } else {
            name = ((PalExpression) qgmExpr1).evaluate(ctx, tuple);
            // The computed name is turned into text and must pass checkQname before any content is
            // evaluated.
            qname = name.toString("").toString();
            if (!checkQname(qname)) {
               throw new XTCexception("XTCxqueryCompAttrConstructor [evaluate] '" + qname + "' is not a QName.");
            }
            if (qgmExpr2 != null) {
               content = ((PalExpression) qgmExpr2).evaluate(ctx, tuple);
            }
         }
      } catch (ClassCastException cce) {
         throw new XTCexception("XTCxqueryCompAttrConstructor [evaluate] could not cast input expression to PalExpression");
      }
      
      PalItem pn = null;
      // Missing content gives an attribute with an empty string value, not an error.
      if (content instanceof PalTupleSequence) {
         // A value of several parts (or none) is the parts' values run together for a direct
         // attribute value (literal text, references and enclosed expressions); the values of a
         // computed attribute's content are separated by a single blank.
         StringBuilder value = new StringBuilder();
         String separator = "";
         for (PalTuple part : (PalTupleSequence) content) {
            value.append(separator).append(part.toString(""));
            separator = direct ? "" : " ";
         }
         pn = new PalConstructedAttributeNode(qname, value.toString());
      } else if (content != null) {
         pn = new PalConstructedAttributeNode(qname, content.toString("").toString());
      } else {
         pn = new PalConstructedAttributeNode(qname, "");
      }
      return pn;
   }
   
   /**
    * ToString method which returns the String representation of the object.
    */
   @Override
   public String toString() {
      String s;
      if (!translatedToQgm) {
         s = "attribute ";
         if (expr1 == null && expr2 == null) {
            s += qname + " {}";
         } else if (expr2 == null) {
            s += qname + " {" + expr1.toString() + "}";
         } else {
            // For a computed name, content is printed before name, the reverse of slot order.
            s += " {" + expr2.toString() + "}" + " {" + expr1.toString() + "}";
         }
      } else {
         s = "attribute ";
         if (qgmExpr1 == null && qgmExpr2 == null) {
            s += qname + " {}";
         } else if (qgmExpr2 == null) {
            s += qname + " {" + qgmExpr1.toString() + "}";
         } else {
            s += " {" + qgmExpr2.toString() + "}" + " {" + qgmExpr1.toString() + "}";
         }
      }
      return s + "\n";
   }

   /**
    * See reference.
    */
   @Override 
   public ArrayList<Matchable> getChildren() throws XTCexception {
      ArrayList<Matchable> l = new ArrayList<Matchable>();
      if (!translatedToQgm) {
         if (expr1 != null) l.add(expr1);
         if (expr2 != null) l.add(expr2);
      } else {
         if (qgmExpr1 != null) l.add(qgmExpr1);
         if (qgmExpr2!= null) l.add(qgmExpr2);
      }
      return l;
   }

   /**
    * See reference.
    */
   @Override
   public void replaceChild(Matchable m, Matchable newChild) throws XTCexception {
      // The parent is reassigned even when m matches no child, and a null newChild fails here.
      newChild.setParent(this);
      // Only the child set of the current phase is searched, so untranslated and translated
      // children are never mixed.
      if (!translatedToQgm) {
         if (m!=null && m.equals(expr1))
            this.expr1 = (XTCxqueryExpression) newChild;
         else if (m!=null && m.equals(expr2))
            this.expr2 = (XTCxqueryExpression) newChild;
      } else {
         if (m!=null && m.equals(qgmExpr1))
            this.qgmExpr1 = (QgmOperator) newChild;
         else if (m!=null && m.equals(qgmExpr2))
            this.qgmExpr2 = (QgmOperator) newChild;
      }
   }
   
   /**
    * See reference.
    */
   @Override
   public QgmOperator translateToQgm(QgmTranslationContext qtCtx, QgmOperator input) throws XTCexception {
      boolean createSelectOp = false;
      // Without an input operator, a new select op is created, and this constructor becomes one of
      // its output expressions.
      if(input == null){
         input = new QgmSelectOp(qtCtx);
         createSelectOp = true ;
      }
      QgmTupleVariable.Quantifier oldQuantifierType = qtCtx.getQuantifier();
      // Children are translated under LET so each evaluates once per tuple. The caller's
      // quantifier is restored afterwards.
      qtCtx.setQuantifier(QgmTupleVariable.Quantifier.LET);
      
      // expr1 is null only for empty content with a fixed name.
      if (this.expr1 != null) {
         this.qgmExpr1 = this.expr1.translateToQgm(qtCtx, input); 
         this.qgmExpr1.setParent(this);
      }
      if (this.expr2 != null) {
         this.qgmExpr2 = this.expr2.translateToQgm(qtCtx, input);  
         this.qgmExpr2.setParent(this);
      }
      this.translatedToQgm = true;
      qtCtx.setQuantifier(oldQuantifierType);
      
      if(createSelectOp){
         input.createAndGetProjectionSpecification().addOutputExpression(this);
         return input;
      }
      return this;
   }


   /**
    * See reference.
    */
   @Override
   public String toXmlString(String indent) {
      String s;
      if (this.qname != null) {
         String newIndent = indent + "  ";
         s = "" + indent + "<attributeConstructor attrName=\"" + this.qname + "\">\n";
         s += indent + "  <content>\n";
         if (qgmExpr1 != null) s += qgmExpr1.toXmlString(newIndent + "  ") + "\n";
         s += indent + "  </content>\n";
         s += indent + "</attributeConstructor>";
      } else {
         String newIndent = indent + "  ";
         s = "" + indent + "<attributeConstructor>\n";
         s += indent + "  <attrName>\n";
         s += qgmExpr1.toXmlString(newIndent + "  ") + "\n";
         s += indent + "  </attrName>\n";
         s += indent + "  <content>\n";
         if (qgmExpr2 != null) s += qgmExpr2.toXmlString(newIndent + "  ") + "\n";
         s += indent + "  </content>\n";
         s += indent + "</attributeConstructor>";
      }
      return s;
   }
   
   /**
    * See reference.
    */
   @Override
   public StringBuilder getSignature() throws XTCexception{
      // The signature is built once and cached, so later changes to the children do not alter it.
      if (signature!=null)return signature;
      signature = new StringBuilder();
      // The prefix keeps attribute signatures apart from other constructors, and a fixed name is
      // embedded so that different names differ.
      signature.append("t");
      if (this.qname != null) {
         signature.append(this.qname);
         if (qgmExpr1 != null) signature.append(qgmExpr1.getSignature());
      } else {
         signature.append(qgmExpr1.getSignature());
         if (qgmExpr2 != null) signature.append(qgmExpr2.getSignature());
      }
      return signature;
   }
   
   /**
    * See reference.
    */
   @Override
   public String toDotString(String indent, DotTranslationContext dotCtx) {
      String s;
      if (this.qname != null) {
         s = "";
         String oldRootId = null;
         if (qgmExpr1 != null) {
            s = "" + qgmExpr1.toDotString(indent, dotCtx) + "\n";
            oldRootId = dotCtx.getCurrentRootId();
         }
         
         String newRootId = dotCtx.getNewNodeId();
         s +=  indent +  newRootId + " [shape=hexagon,label=\"@:'" + this.qname + "'\"];\n";
         if (oldRootId != null) dotCtx.addEdge(newRootId + " -> "  + oldRootId);
         dotCtx.setCurrentRootId(newRootId);
      } else {
         s = "" + qgmExpr1.toDotString(indent, dotCtx) + "\n";
         String oldRootId1 = dotCtx.getCurrentRootId();
   
         String oldRootId2 = null;
         if (qgmExpr2 != null) {
            s += qgmExpr2.toDotString(indent, dotCtx) + "\n";
            oldRootId2 = dotCtx.getCurrentRootId();
         }
   
         String newRootId = dotCtx.getNewNodeId();
         s +=  indent +  newRootId + " [shape=hexagon,label=\"@\"];\n";
         dotCtx.addEdge(newRootId + " -> "  + oldRootId1 + " [label=\"name\"]");
         if (oldRootId2 != null) dotCtx.addEdge(newRootId + " -> "  + oldRootId2 + " [label=\"content\"]");
         dotCtx.setCurrentRootId(newRootId);
      }
      return s;
   }

}
