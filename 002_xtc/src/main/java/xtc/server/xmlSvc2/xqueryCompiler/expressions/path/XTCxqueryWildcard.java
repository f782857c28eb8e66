package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * <p> A wildcard for use in a NameTest or NodeTest. Supported forms are *:ncname, ncname:* and
 * the plain star wildcard (just *). </p>
 * <p> The wildcard holds the principal node type it has to match; nodes of another type never
 * match. Only the plain star wildcard can be normalized so far. </p>
 */
public class XTCxqueryWildcard extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

   //The three modes supported are the wildcard's prefix, local part, or *
   public static int WILDCARD_PREFIX_PART = 0;
   public static int WILDCARD_LOCAL_PART  = 1;
   public static int STAR                 = 2;

   private String  ncname;
   private int     mode;
   private byte    principalNodeType;
   
   /** Checks if the given wildcard expression is a plain wildcard.
    *
    * @return true if the wildcard expression does not have a specific mode
    */
   public boolean isPlainWildcard() {
      // Only STAR is tested here, so a wildcard built with any other int mode is not plain either.
      return mode == STAR;
   }

   /** Compares two XTCxqueryWildcards and returns true if they are equal. Being equal means they
    *  have the same NCName, mode and principalNodeType.
    *
    * @param wildcard XTCxqueryWildcard
    * @return boolean
    * @see XTCxqueryWildcard#getNcname()
    * @see XTCxqueryWildcard#getMode()
    * @see XTCxqueryWildcard#getPrincipalNodeType()
    */
   public boolean equals(XTCxqueryWildcard wildcard) {
      // Two null ncnames count as equal; a null and a non-null ncname never do.
      if(ncname != null)
         {
            String wildcardNcname = wildcard.getNcname();
            if(wildcardNcname == null)
               return false;
            if(!wildcardNcname.equals(ncname))
               return false;

         }
      if(ncname == null && wildcard.getNcname() != null)
         return false;
      if(mode != wildcard.getMode())
         return false;
      if(principalNodeType != wildcard.getPrincipalNodeType())
         return false;

      return true;
   }

   /** Plain constructor. ncname is null, principal node type is 0, mode star.
    */
   public XTCxqueryWildcard() {
      this.ncname = null;
      this.mode = STAR;
      this.principalNodeType = 0;
   }

   /** Creates a wildcard with a name and mode set. The principal node type is 0 and can be
    *  changed with setPrincipalNodeType.
    *
    * @param ncname String
    * @param mode int
    * @see XTCxqueryWildcard#XTCxqueryWildcard()
    */
   public XTCxqueryWildcard(String ncname, int mode) {
      this.ncname = ncname;
      this.mode = mode;
      this.principalNodeType = 0;
   }

   /** Mutator method for principal node type.
    *
    * @param principalNodeType byte
    */
   public void setPrincipalNodeType(byte principalNodeType) {
      this.principalNodeType = principalNodeType;
   }


   /** Only the plain star wildcard can be normalized; it is returned unchanged. Any other
    *  wildcard causes an exception.
    *
    * @return XTCxqueryExpression
    * @throws XTCexception
    * @see XTCxqueryAbstractExpression
    */
   public XTCxqueryExpression normalize(XTCxqueryContext context) throws XTCexception {
      if(mode != STAR)
         {
            throw new XTCexception("XTCxqueryWildcard [normalize]" +
                                   " a wildcard for a part of a qualified name is not" +
                                   " supported yet.");
         }
      else
         return this;
   }

   public XTCxqueryType getStaticType(XTCxqueryContext context) throws XTCexception {
      // The type is built once and cached in staticType; later calls return the same object.
      if(staticType != null)
         return staticType;
      else
         {
            staticType = new XTCxqueryItemType(12);
            return staticType;
         }
   }

   public boolean evaluate(XTCdbNode node) {
      // Nodes of another principal type never match, whatever the mode.
      if(node.getType() != principalNodeType)
         return false;

      // The node must also be an XTCnode, otherwise this cast throws ClassCastException.
      String nodeName = ( (XTCnode) node).getName();
      if(nodeName == null)
         return false;
      // An empty name never matches STAR; it falls through to the final false.
      if(mode == STAR && !nodeName.equals(""))
         return true;
      if(mode == WILDCARD_PREFIX_PART)
         {
            // Only the text after the first colon is compared, so "a:b" matches ncname "b". A name
            // without a colon is compared whole.
            if(nodeName.indexOf(":") < 0)
               return nodeName.equals(ncname); //unprefixed name is its own local name
            return nodeName.substring(nodeName.indexOf(":") + 1, nodeName.length()).equals(ncname);
         }
      if(mode == WILDCARD_LOCAL_PART)
         {
            // Only the text before the first colon is compared, so "a:b" matches ncname "a".
            if(nodeName.indexOf(":") < 0)
               return false; //wildcard local fails for pref name
            return nodeName.substring(0, nodeName.indexOf(":")).equals(ncname);
         }
      return false;
   }

   /**
    * Same rules as the XTCdbNode overload, for nodes that are already XTCnode.
    */
   public boolean evaluate(XTCnode cnode) {
      if(cnode.getType() != principalNodeType)
         return false;

      String cnodeName = cnode.getName();
      if(cnodeName == null)
         return false;

      if(mode == STAR && !cnodeName.equals("")) //name can be ""
         return true;
      if(mode == WILDCARD_PREFIX_PART)
         {
            if(cnodeName.indexOf(":") < 0)
               return cnodeName.equals(ncname);
            return cnodeName.substring(cnodeName.indexOf(":") + 1, cnodeName.length()).equals(ncname);
         }
      if(mode == WILDCARD_LOCAL_PART)
         {
            if(cnodeName.indexOf(":") < 0)
               return false;
            return cnodeName.substring(0, cnodeName.indexOf(":")).equals(ncname);
         }
      return false;
   }

   /**
    * An ncname of null prints as "null", for example "*:null".
    */
   public String toString() {
      if(mode == WILDCARD_PREFIX_PART)
         return "*:" + ncname;
      if(mode == WILDCARD_LOCAL_PART)
         return ncname + ":*";
      return "*";
   }

   /**
    * The wildcard serves as its own QGM operator; qgmTree is ignored.
    */
   public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator qgmTree) 
      throws XTCexception {
      translatedToQgm = true;
      return this;
   }
   

   /** Returns the wildcard ncname
    *
    * @return String
    */
   public String getNcname() {
      return ncname;
   }

   /** Returns the wildcard mode
    *
    * @return int
    */
   public int getMode() {
      return mode;
   }

   /** Returns the wildcard principal node type
    *
    * @return byte
    */
   public byte getPrincipalNodeType() {
      return principalNodeType;
   }

}
