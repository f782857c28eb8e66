package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmAccessOp extends AbstractQgmOperator implements QgmOperator{
	public enum AccessType {DOCUMENT, NODE, SEQUENCE};

	/**
	 * Null only for the dummy constructor; every other constructor fixes the mode, and only
	 * convertToNodeSequenceAccess changes it later.
	 */
	private AccessType accessType;

	/**
	 * Set only in document mode; getChildren and replaceChild treat it before nodeTest.
	 */
	private QgmOperator documentName;
	//fn:doc("...") (true) or fn:collection("...)
	private boolean isDocument;
	

    //axis expression for traversal access operators
    private int axis; 
    private NodeTest nodeTest; //used for node access operators and node set access
    
    //Document/Collection used for sequence access
    private Locator locator;
    //Attribute Sequence access (similar to the sequence access)
    private boolean isAttrSequence = false;
    
    public QgmAccessOp() {
    	//Are you sure you want to use this constructor?
    	this.type = "dummy";
    	this.accessType = null;
    	this.documentName = null;
    	this.isDocument = false;
    	this.axis   = -1;
    	this.nodeTest = null;
    }

    /**
     * documentOrCollection must be non-null, because this operator registers itself as that
     * child's parent.
     */
    public QgmAccessOp(QgmTranslationContext translationContext, 
    		QgmOperator documentOrCollection, boolean isDocument) {
    	super(translationContext);
    	this.type = "access";
    	accessType = AccessType.DOCUMENT;
    	this.documentName = documentOrCollection;
    	this.isDocument = isDocument;
    	
    	documentName.setParent(this);

    	this.axis   = -1;
    	this.nodeTest = null;
    }

    /**
     * nodeTest must be non-null, for the same parent link.
     */
    public QgmAccessOp(QgmTranslationContext translationContext, 
    		int axis, NodeTest nodeTest) {
    	super(translationContext);
    	this.type = "access";
    	accessType = AccessType.NODE;
    	this.axis = axis;
    	this.nodeTest = nodeTest;
    	
    	nodeTest.setParent(this);
    	
    	this.documentName = null;
    }
    
    /**
     * Used by clone for document mode; it passes "access_op" as the type, and type is compared
     * only with "dummy" in this class.
     */
    public QgmAccessOp(ArrayList<QgmTupleVariable>tupleVariables,
			QgmProjectionSpecification projectionSpec,
			QgmSortingSpecification sortingSpec, 
			QgmExpression docName, 
			QgmTupleVariable correlatedInput, 
			boolean isDocument, QgmOperator documentName) {
		super("access_op", tupleVariables, projectionSpec, 
				sortingSpec, docName, correlatedInput);
    	accessType = AccessType.DOCUMENT;

    	this.isDocument = isDocument;
    	this.documentName = documentName;
    	documentName.setParent(this);
	}

    public QgmAccessOp(ArrayList<QgmTupleVariable>tupleVariables,
			QgmProjectionSpecification projectionSpec,
			QgmSortingSpecification sortingSpec, 
			QgmExpression docName, 
			QgmTupleVariable correlatedInput, 
			int axis,
			NodeTest nodeTest) {
    	super("access_op", tupleVariables, projectionSpec, 
				sortingSpec, docName, correlatedInput);
    	accessType = AccessType.NODE;
    	this.axis   = axis;
    	this.nodeTest = nodeTest;
    	nodeTest.setParent(this);
	}

    /**
     * Sequence mode built by clone leaves axis, locator and isAttrSequence at their defaults (0,
     * null, false).
     */
    public QgmAccessOp(ArrayList<QgmTupleVariable>tupleVariables,
			QgmProjectionSpecification projectionSpec,
			QgmSortingSpecification sortingSpec, 
			QgmExpression docName, 
			QgmTupleVariable correlatedInput, 
			NodeTest nodeTest) {
    	super("access_op", tupleVariables, projectionSpec, 
				sortingSpec, docName, correlatedInput);
    	accessType = AccessType.SEQUENCE;
    	this.nodeTest = nodeTest;
    	nodeTest.setParent(this);
	}
    
	/**
	 * Copies tuple variables, projection, sorting and predicate when present, passes
	 * correlatedInput through unchanged, and clones the one child that matches the access type.
	 */
	public Matchable clone(CloningContext cloningContext, 
			boolean deepClone) throws XTCexception {
		ArrayList<QgmTupleVariable> clonedTupleVariables = 
			new ArrayList<QgmTupleVariable>(tupleVariables.size());
		for(QgmTupleVariable tupVar: tupleVariables) {
			clonedTupleVariables.add(
					(QgmTupleVariable)tupVar.clone(cloningContext,deepClone));
		}
		QgmProjectionSpecification clonedProjection = null;
		if(projectionSpec != null) {
			clonedProjection = 
				(QgmProjectionSpecification)projectionSpec.clone(cloningContext, deepClone);
		}
		QgmSortingSpecification clonedSorting = null;
		if(this.sortingSpec != null) {
			clonedSorting = 
				(QgmSortingSpecification)sortingSpec.clone(cloningContext, deepClone);
		}
		QgmExpression clonedPredicate = null;
		if(predicate != null) {
			clonedPredicate = 
				(QgmExpression)predicate.clone(cloningContext, deepClone);
		}
		
		if(accessType == AccessType.DOCUMENT) {			
			return new QgmAccessOp(clonedTupleVariables, clonedProjection,
					clonedSorting, clonedPredicate, correlatedInput, 
					isDocument,
					(QgmOperator)documentName.clone(cloningContext, deepClone));			
		} else if(accessType == AccessType.NODE) {
			
			return new QgmAccessOp(clonedTupleVariables, clonedProjection,
					clonedSorting, clonedPredicate, correlatedInput, 
					axis, (NodeTest)nodeTest.clone(cloningContext, deepClone));
		} else { //AccessType.SEQUENCE
			return new QgmAccessOp(clonedTupleVariables, clonedProjection,
					clonedSorting, clonedPredicate, correlatedInput, 
					(NodeTest)nodeTest.clone(cloningContext, deepClone));
		}
	}
	
	/**
	 * Requires a non-document mode with a correlated input; otherwise an exception is thrown with
	 * nothing changed. The correlated link is removed in both directions and the mode is switched
	 * to sequence before the locator is checked. A missing locator therefore throws after those
	 * changes have been made. On success, the kept axis is returned.
	 */
	public int convertToNodeSequenceAccess() throws XTCexception {
		signalModification();
		if((accessType != AccessType.DOCUMENT) && (correlatedInput != null)) {
			correlatedInput.removeCorrelatedOperator(this);
			this.correlatedInput = null;
			accessType = AccessType.SEQUENCE;
			if(this.locator != null) {
				//axis 1 marks an attribute sequence
				if(this.axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
					this.isAttrSequence = true;
				}		
				return axis;
			} else {
				throw new XTCexception("QgmAccessOp [convertToNodeSequence] "
						+"no referenced documents found for " 
						+ toXmlString(""));
			}
		} else {
			throw new XTCexception("QgmAccessOp "
					+"[convertToNodeSequenceAccess] no correlated input found "
					+"or access to document node.");
		}
	}

	
    public boolean isDummyAccessOp() {
    	return this.type.equals("dummy");
    }
    
	public boolean isNodeAccess() {
		return (this.accessType == AccessType.NODE);
	}
	
	public boolean isSequenceAccess() {
		return (this.accessType == AccessType.SEQUENCE);
	}

	/**
	 * Any other axis, including -1, returns false.
	 */
	public boolean isReverseAxis() {
		//axis codes 7 to 11 are the reverse axes
		switch(this.axis) {
		case XTCxqueryAxisStep.PARENT_STEP:
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
		case XTCxqueryAxisStep.PRECEDING_STEP:
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
		case XTCxqueryAxisStep.ANCESTOR_STEP:
			return true;
		default:			
		}
		return false;
	}
	
	/**
	 * Document and collection access both require document mode and are told apart only by
	 * isDocument.
	 */
	public boolean isDocumentAccess() {
		return (this.accessType == AccessType.DOCUMENT) && 
			this.isDocument; 
	}
	
	public boolean isCollectionAccess() {
		return (this.accessType == AccessType.DOCUMENT) && 
			!this.isDocument; 
	}

	public int getAxis() {
		return axis;
	}

	public void setAxis(int axis) {
		this.axis = axis;
	}
	
	public QgmOperator getDocumentName() {
		return this.documentName;
	}

	public NodeTest getNodeTest() {
		return nodeTest;
	}
	
	/** @deprecated */
	public String getNameFromNameTest() {
		NodeTest nodeTest = this.getNodeTest();
		String name;
		if(nodeTest instanceof XTCxqueryNameTest) {
            XTCxqueryNameTest et = (XTCxqueryNameTest)nodeTest;
		    if (et.isWildcardTest() && et.getWildcard().isPlainWildcard()) {
		        return "*";
		    } else {
			    name = ((XTCxqueryNameTest)nodeTest).getName();
		    }
		} else if (nodeTest instanceof XTCxqueryElementTest) {
            XTCxqueryElementTest et = (XTCxqueryElementTest)nodeTest;
	        name = et.getElementName();
		} else {
			return null;
		}
        return name;
	}


	/**
	 * At most one child is returned, and documentName wins if both are set.
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XTCexception {
		ArrayList<Matchable> ret = new ArrayList<Matchable>(1);
		if(documentName != null) {
			ret.add(documentName);
		} else if(nodeTest != null){
			ret.add(nodeTest);
		}
		return ret;
	}
	
	/**
	 * Children are matched with equals. newChild gets this operator as its parent even when
	 * neither child matched, and a newChild of the wrong type fails the cast.
	 */
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XTCexception {
		if(documentName != null && oldChild.equals(documentName)) {
			documentName = (QgmOperator) newChild;
		} else if(nodeTest != null && oldChild.equals(nodeTest)) {
			nodeTest = (NodeTest) newChild;
		}		
		newChild.setParent(this);
	}
	
	
	/**
	 * The dummy check comes first because a dummy has no access type. Projection XML, when
	 * present, is written before the mode-specific content. Only node mode lists the correlated
	 * input, and sequence mode prints the locator in refDoc.
	 */
	@Override
	public String toXmlString(String offset) {
		if(isDummyAccessOp()) {
			return offset + "<dummyDocumentAccess/>";
		} else if (accessType == AccessType.DOCUMENT) {
			String s = isDocument ? "document" : "collection";
			String xml = offset+"<access type=\"" + s + "\">\n";
			if (projectionSpec!=null) {
				xml += projectionSpec.toXmlString(offset+"  ");
			}
			xml += offset+"  <documentName>\n";
			xml += documentName.toXmlString(offset+"    ")+"\n";
			xml += offset+"  </documentName>\n";
			xml += offset+"</access>";
			return xml; 
		} else if(accessType == AccessType.NODE) {
			String xml = offset+"<access type=\"node\" axis=\"" + axis + "\">\n";
			if (projectionSpec!=null) {
				xml += projectionSpec.toXmlString(offset+"  ");
			}
			if (correlatedInput!=null) {
				xml += offset+"  <correlatedInput idref=\""+correlatedInput.getId()+"\"/>\n";
			}
			xml += nodeTest.toXmlString(offset+"  ")+"\n";
			xml += offset+"</access>";
			return xml; 
		} else if(accessType == AccessType.SEQUENCE) {
			String xml = offset+"<access type=\"sequence\" refDoc=\"" + locator + "\">\n";
			if (projectionSpec!=null) {
				xml += projectionSpec.toXmlString(offset+"  ");
			}
			xml += nodeTest.toXmlString(offset+"  ")+"\n";
			xml += offset+"</access>";
			return xml; 
		}
		return "";
	}
	
	/**
	 * Built on the first call and then returned from the cache, so later changes show only if
	 * signature is cleared elsewhere. For example, a node access with axis 3 and a correlated
	 * input at position 0 gives "R2", "3", "0", followed by the node test's signature and any
	 * projection signature. A document read gives "R1D" and a collection gives "R1C", each
	 * followed by the name's signature.
	 */
	public StringBuilder getSignature() throws XTCexception {
		if(signature!=null) {
			return signature;
		} else {
			signature = new StringBuilder();;
		}
		signature.append("R");
		if(accessType == AccessType.DOCUMENT) {
			signature.append(1);
			if(isDocument) {
				signature.append("D");
			} else {
				signature.append("C");
			}
			signature.append(documentName.getSignature());
		}
		if(accessType == AccessType.NODE) {
			signature.append((2));
			signature.append(axis);
			if(correlatedInput!=null) {
				signature.append(correlatedInput.getInputOperatorPosition());
			}
			signature.append(nodeTest.getSignature());
		}
		if(accessType == AccessType.SEQUENCE) {
			signature.append((3));
			signature.append(nodeTest.getSignature());
		}
		if(projectionSpec!=null) {
			signature.append(projectionSpec.getSignature());
		}
		return signature;
	}
	
	/**
	 * Draws this operator as a cluster whose background colour index is 1 for document mode and 2
	 * otherwise. currentDummyNodeId becomes the node that callers connect to. With a projection,
	 * it is the projection's root plus an lhead attribute naming the current cluster; without one,
	 * it is the local label node.
	 */
	public String toDotString(String offset, DotTranslationContext ctx) {
		String dotCode = new String();
		dotCode += offset + "subgraph " + ctx.getNewClusterId() + "\n";
		dotCode += offset + "{\n";
		dotCode += offset + "  label=\"ACCESS (" + id + ")\";\n";
		if(accessType == AccessType.DOCUMENT) {
			dotCode += offset + "  bgcolor=" 
			+ DotColorManager.getColor(this, 1) + ";\n";
		} else {
			dotCode += offset + "  bgcolor=" 
			+ DotColorManager.getColor(this, 2) + ";\n";
		}
		dotCode += offset + "  fontcolor=" 
			+ DotColorManager.getFontColor(this) + ";\n";
		
		String currentCluster = ctx.getCurrentClusterId();
        String currentDummyNodeId = null;
		if(isDummyAccessOp()) {
			String currRoot = ctx.getNewNodeId();
			dotCode += offset + "  " + currRoot + "[label=\"DUMMY_ACCESS\"];\n";
			currentDummyNodeId = currRoot;	
		} else if(accessType == AccessType.DOCUMENT) {
			if(projectionSpec != null) {
				dotCode += projectionSpec.toDotString(offset + "  ", ctx);
				currentDummyNodeId = ctx.getCurrentRootId() 
				+ " [lhead=" + ctx.getCurrentClusterId() + "]";
			}
			dotCode += documentName.toDotString(offset + "  ", ctx);
			String currentRoot = ctx.getCurrentRootId();

			String localRootId;

			{
				String s = isDocument ? "document" : "collection";
				localRootId = ctx.getNewNodeId();
				dotCode += offset + "  " + localRootId + " [label=\"" + s + "\"];\n";
			}
			if(currentDummyNodeId == null) {
				currentDummyNodeId = localRootId;
			}
			// Connects the document/collection label node to the root left in ctx by the
			// documentName rendering.
			ctx.addEdge(localRootId + " -> " + currentRoot);
		} else if (accessType == AccessType.NODE) {
			if(projectionSpec != null) {
				dotCode += projectionSpec.toDotString(offset + "  ", ctx);	
				currentDummyNodeId = ctx.getCurrentRootId() 
				+ " [lhead=" + ctx.getCurrentClusterId() + "]";
			}
			if(predicate!=null) {
				dotCode += offset + "subgraph " + ctx.getNewClusterId() + "\n";
				dotCode += offset + "{\n";
				dotCode += offset + "  label=\"PREDICATE\";\n";
				dotCode += offset + "  bgcolor=" 
				+ DotColorManager.getColor("predicate") + ";\n";
				dotCode += offset + "  fontcolor=" 
						+ DotColorManager.getFontColor("predicate") + ";\n";
				dotCode += predicate.toDotString(offset + "    ", ctx);
				dotCode += offset + "}\n";
			}
			dotCode += nodeTest.toDotString(offset + "  ", ctx);
			String currentRoot = ctx.getCurrentRootId();

			String localRootId;
			{
				String s = XTCxqueryAxisStep.getAxisAsString(axis);
				localRootId = ctx.getNewNodeId();
				dotCode += offset + "  " + localRootId 
				+ " [label=\"axis:" + s + "\"];\n";
			}
			if(currentDummyNodeId == null) {
				currentDummyNodeId = localRootId;
			}
			ctx.addEdge(localRootId + " -> " + currentRoot);
			// With a positive correlatedInputMask, the dotted edge from the tuple variable ends at
			// a diamond showing the mask. Otherwise it ends at the axis node, clipped at the
			// cluster captured before the children were drawn. Both branches read correlatedInput,
			// so node mode needs it to be set.
			if(correlatedInputMask > 0) {				
				String digNodeId = ctx.getNewNodeId();
				dotCode += offset + "  " + digNodeId + " [shape=\"diamond\", label=\""+ correlatedInputMask +"\"];\n";
				ctx.addEdge("tupvar" + correlatedInput.getId() + " -> " 
						+ digNodeId + "[dir=forward,style=dotted]");				
			} else {
				ctx.addEdge("tupvar" + correlatedInput.getId() + " -> " 
						+ localRootId + "[dir=forward,style=dotted,lhead=" 
						+ currentCluster +"]");
			}
		} else if (accessType == AccessType.SEQUENCE) {
			if(projectionSpec != null) {
				dotCode += projectionSpec.toDotString(offset + "  ", ctx);	
				currentDummyNodeId = ctx.getCurrentRootId() 
				+ " [lhead=" + ctx.getCurrentClusterId() + "]";
			}
			if(predicate!=null) {
				dotCode += offset + "subgraph " + ctx.getNewClusterId() + "\n";
				dotCode += offset + "{\n";
				dotCode += offset + "  label=\"PREDICATE\";\n";
				dotCode += offset + "  bgcolor=" 
				+ DotColorManager.getColor("predicate") + ";\n";
				dotCode += predicate.toDotString(offset + "    ", ctx);
				dotCode += offset + "}\n";
			}
			dotCode += nodeTest.toDotString(offset + "  ", ctx);
			String currentRoot = ctx.getCurrentRootId();

			String localRootId;
			{
				String s = "sequence";
				if(isAttrSequence) {
					s = "attrSequence";
				}
				localRootId = ctx.getNewNodeId();
				dotCode += offset + "  " + localRootId 
				+ " [label=\"" + s + "\"];\n";
			}
			ctx.addEdge(localRootId + " -> " + currentRoot);
			// When a projection is present and the context holds a dummy node access id, that node
			// is linked to this sequence node.
			if(projectionSpec != null && 
					ctx.getCurrentDummyNodeAccessId() != null) {
				ctx.addEdge(ctx.getCurrentDummyNodeAccessId() + " -> " 
						+ localRootId );
			}
			if(currentDummyNodeId == null) {
				currentDummyNodeId = localRootId;
			}
		}
		// Publishes the chosen node as the current root; for a dummy access, this is the
		// DUMMY_ACCESS node.
		ctx.setCurrentRootId(currentDummyNodeId);
		dotCode += offset + "}";
		return dotCode;
	}

	public AccessType getAccessType() {
		return accessType;
	}
	/**
	 * Access types must match first. Node mode then compares node test, axis and correlated input,
	 * and sequence mode compares node tests with equals. Every mode must finally have equal
	 * signature strings.
	 */
	@Override
	public boolean isEqual(Matchable other) throws XTCexception {
        if(!(other instanceof QgmAccessOp)) {   
            return false;
        }
        QgmAccessOp accop = (QgmAccessOp) other;
        boolean match = this.getAccessType() == accop.getAccessType();
        if(match) {
            if(this.getAccessType() == AccessType.DOCUMENT) {
                //document access is compared by signature only
            } else if (this.getAccessType() == AccessType.NODE) {
                match = match && this.nodeTest.isEqual(accop.getNodeTest());
                match = match && this.axis == accop.getAxis();
                match = match && this.correlatedInput.isEqual(accop.getCorrelatedInput());
            } else if (this.getAccessType() == AccessType.SEQUENCE) {
                match = match && this.nodeTest.equals(accop.getNodeTest());
            }
        }
		match = match && getSignature() != null && 
		getSignature().toString().equals(accop.getSignature().toString());
        return match;
	}

	/**
	 * Returns whatever setLocator stored, so this is null until that has been called.
	 */
	public Locator getLocator() {
		if((locator == null) && isDocumentAccess()) {
		}
		return locator;
	}

	public void setLocator(Locator locator) {
		this.locator = locator;
	}

	public boolean isAttrSequence() {
		return isAttrSequence;
	}
	

}
