package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedDocumentNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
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
 * Class representing a document constructor.
 */
public class XTCxqueryCompDocConstructor extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

   /**
    * Content before translation; it stays null for an instance built from an operator.
    */
   private XTCxqueryExpression expr;
   /**
    * Content after translation, set by translateToQgm or by the operator constructor.
    */
   private QgmOperator qgmExpr;
   
   /**
    * Constructor method
    * 
    */
   public XTCxqueryCompDocConstructor(XTCxqueryExpression expr){
      super();
      // setParent is called on the argument, so a null content expression fails here.
      expr.setParent(this);
      this.expr = expr;
   }
   
   /**
    * Constructor method
    * 
    */
   public XTCxqueryCompDocConstructor(QgmOperator qgmExpr){
      super();
      // Marks the node as already translated, so toString, getChildren and replaceChild use the
      // operator.
      this.translatedToQgm = true;
      this.qgmExpr = qgmExpr;
      // A null operator fails here; clone uses the expression constructor when there is none.
      this.qgmExpr.setParent(this);
   }
   
   /**
    * See reference.
    */
   @Override
   public Matchable clone(CloningContext context, boolean force) throws XTCexception {
      Matchable m = null;
      // A translated node clones its operator, and the clone is marked translated through the
      // operator constructor.
      if (this.qgmExpr != null) {
         m = new XTCxqueryCompDocConstructor((QgmOperator)this.qgmExpr.clone(context, force));
      } else {
         // This branch clones the untranslated content expression.
         m = new XTCxqueryCompDocConstructor((XTCxqueryExpression)this.expr.clone(context, force));
      }
      return m;
   }

   
   /**
    * See reference.
    */
   @Override
   public XTCxqueryExpression normalize(XTCxqueryContext ctx) throws XTCexception {
      // Normalization may return a different expression object, so the result replaces the child
      // and its parent link is set again.
      this.expr = this.expr.normalize(ctx);
      this.expr.setParent(this);
      return this;
   }
   

   /**
    * See reference.
    */
   @Override
   public XTCxqueryType getStaticType(XTCxqueryContext ctx) throws XTCexception {
      XTCxqueryType xt = expr.getStaticType(ctx);
      // A wrong content type is reported through the diagnostics manager instead of thrown, and
      // the constructor's own type is still returned.
      if (!xt.isItemType()){
         XTCdiagMgr.addException(25, 3, "Static error: The type of the content expression of a computed document constructor has to be item. Found " + xt.toString() + ".");
      }
      return new XTCxqueryItemType(1);
   }
   
   /**
    * See reference.
    * @throws XTCexception 
    */
   @Override
   public PalItem evaluate(XTCxqueryContext ctx, PalTuple tuple) throws XTCexception {
      PalItem pi = null;
      try {
         // Without an operator no content is evaluated and an empty document node is returned.
         if (qgmExpr != null) {
            pi = ((PalExpression) qgmExpr).evaluate(ctx, tuple);
         }
      } catch (ClassCastException cce) {
         // An operator that is not a PalExpression surfaces as a ClassCastException and is
         // reported as an XTCexception.
         throw new XTCexception("XTCxqueryCompDocConstructor [evaluate] Could not cast input expression to PalExpression");
      }
      
      
      PalItem pn = new PalConstructedDocumentNode();
      if (pi != null) {
         // Only a single element node becomes a child; an evaluated text node or atomic value
         // throws, naming its class.
         if (pi instanceof PalNode) {
            PalNode pnc = (PalNode) pi;
            if (pnc.getType() == XTCnode.NODETYPE_ELEMENT) {
               ((PalNode) pn).addChild(pnc);
            } else {
               throw new XTCexception("XTCxqueryCompDocConstructor [evaluate] Document cannot add item of type " + pnc.getClass().getSimpleName() + " to document");
            }
         } else {
            throw new XTCexception("XTCxqueryCompDocConstructor [evaluate] Document cannot add item of type " + pi.getClass().getSimpleName() + " to document");
         }
      }
      return pn;
   }
    
   /**
    * String method for debugging and return of the String
    * representation.
    * 
    * @return String representation of the object.
    */
   @Override
   public String toString() {
      if (!translatedToQgm) {
         if (expr == null) {
            return "document {}\n";
         }
         return "document" + " {" + expr.toString() + "}\n";
      } else {
         if (qgmExpr == null) {
            return "document {}\n";
         }
         return "document" + " {" + qgmExpr.toString() + "}\n";
      }
   }
   
   /**
    * See reference.
    */
   @Override
   public ArrayList<Matchable> getChildren() throws XTCexception {
      ArrayList<Matchable> l = new ArrayList<Matchable>();
      if(!translatedToQgm){
         // The list always holds exactly one entry, the child of the current stage, even when that
         // field is null.
         l.add(expr);
      } else {
         l.add(qgmExpr);
      }
      return l;
   }
   
   /**
    * See reference.
    */
    @Override
    public void replaceChild(Matchable m, Matchable newChild) throws XTCexception {
       // The parent link is set before matching, so newChild points here even when m matches no
       // child and nothing is replaced.
       newChild.setParent(this);
       if (!translatedToQgm) {
          if (m!=null && m.equals(expr))
             this.expr = (XTCxqueryExpression) newChild;
       } else {
          if (m!=null && m.equals(qgmExpr))
             this.qgmExpr = (QgmOperator) newChild;
       }
    }

   @Override
   public QgmOperator translateToQgm(QgmTranslationContext qtCtx, QgmOperator input) throws XTCexception {
      boolean createSelectOp = false;
      // With no input operator, a select operator is created to carry this constructor as an
      // output expression, and that select operator is returned instead of this node.
      if(input == null){
         input = new QgmSelectOp(qtCtx);
         createSelectOp = true;
      }
      QgmTupleVariable.Quantifier oldQuantifierType = qtCtx.getQuantifier();
      // The content is translated under the LET quantifier, and the caller's quantifier is
      // restored afterwards.
      qtCtx.setQuantifier(QgmTupleVariable.Quantifier.LET);
      this.qgmExpr = this.expr.translateToQgm(qtCtx, input);
      this.qgmExpr.setParent(this);
      this.translatedToQgm = true;
      qtCtx.setQuantifier(oldQuantifierType);
      
      if(createSelectOp){
         input.createAndGetProjectionSpecification().addOutputExpression(this);
         return input;
      }
      return this;
   }
   
   @Override
   public String toXmlString(String indent) {
      String s = indent + "<documentConstructor>\n";
      s += indent + "  <content>\n";
      s += qgmExpr.toXmlString(indent + "    ") + "\n";
      s += indent + "  </content>\n";
      s += indent + "</documentConstructor>";
      return s;
   }
   
   /**
    * See reference.
    */
   @Override
   public StringBuilder getSignature() throws XTCexception{
      // The signature is cached in the inherited field after the first call, so a later change of
      // qgmExpr does not alter it; it is "d" followed by the operator's signature.
      if (signature!=null)return signature;
      signature = new StringBuilder();
      signature.append("d");
      signature.append(qgmExpr.getSignature());
      return signature;
   }
   
   /**
    * See reference.
    */
   @Override
   public String toDotString(String indent, DotTranslationContext dotCtx) {
      String s;
      // Emitting the operator's subgraph first leaves its root id current, so the DOC node below
      // can draw an edge to it.
      s = "" + qgmExpr.toDotString(indent, dotCtx) + "\n";
      String oldRootId = dotCtx.getCurrentRootId();
      
      String newRootId = dotCtx.getNewNodeId();
      s +=  indent +  newRootId + " [shape=hexagon,label=\"DOC\"];\n";
      dotCtx.addEdge(newRootId + " -> "  + oldRootId);
      // The DOC node becomes the current root, so the parent links to it.
      dotCtx.setCurrentRootId(newRootId);
      return s;
   }
   
   /**
    * See reference.
    * @throws XTCexception 
    */
   @Override
   public boolean isEqual(Matchable m) throws XTCexception{
      // Delegates to the inherited equals rather than comparing content.
      return super.equals(m);
   }

}
