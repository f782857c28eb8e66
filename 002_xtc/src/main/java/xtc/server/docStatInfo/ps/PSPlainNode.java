package xtc.server.docStatInfo.ps;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.taSvc.XTCtransaction;

/**
 * Path summary node keeping its children in a list and giving each node a serial code.
 */
public class PSPlainNode implements PSNode{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so it must be set again through setDbServices after deserialization.
	 */
	protected transient DBServices dbServices;
	protected int level; // Nivel en el árbol
	protected int vocid; // Estructura elementoID
	protected double cardinality; // Cardinalidad
	protected int serialCode; // Código del nodo
	/**
	 * Holds -1 for the root, which sits at level 0.
	 */
	protected int parentCode; // Código del nodo padre (-1 si es root)
	// NOTA: Consideramos que no se pueden repetir códigos en un mismo documento
	protected PSNode parentNode;
	protected ArrayList<PSNode> children; // Hijos
	protected boolean isAttribute;
	
	/**
	 * Shared across all trees; codes given without an explicit one continue from the highest seen
	 * so far.
	 */
	public static int greatestCode = -1;
	
	public PSPlainNode(DBServices dbServices, int vocidIn, double cardIn, PSNode lparent, int code){
		this.dbServices = dbServices;
		this.vocid = vocidIn;
		this.cardinality = cardIn;
		this.parentNode = lparent;
		this.serialCode = code;
		// An explicit code above the maximum raises it, so later automatic codes are not reused.
		if(code > PSPlainNode.greatestCode) PSPlainNode.greatestCode = code;
		
		// Si el nodo tiene padre
		if(lparent != null){
			parentCode = parentNode.getSerialCode();
			level = lparent.getLevel() + 1;
		}
		// Caso contrario
		else{
			parentCode = -1;
			level = 0;
		}
		this.isAttribute = false;
		children = new ArrayList<PSNode>();
	}
	
	public PSPlainNode(DBServices dbServices, int vocidIn, double cardIn, PSNode lparent){
		// Next code after the highest so far; starts at 0 since greatestCode starts at -1.
		this(dbServices, vocidIn, cardIn, lparent, PSPlainNode.greatestCode+1);
	}
	
	/**
	 * Crea la raíz del PS (necesario al crear un nuevo PS)
	 * @param vocidIn
	 */
	public PSPlainNode(DBServices dbServices,int vocidIn){
		// The root starts with cardinality 1 and no parent.
		this(dbServices, vocidIn, 1.0, null);
	}

	public int getLevel() { return level; }

	public ArrayList<PSNode> getChildren() { return children; }

	public int getVocid() { return vocid; }

	public double getCardinality() {
		return cardinality;
	}

	public PSNode getParentNode() { return parentNode; }

	public void setParentNode(PSPlainNode parentNode) { this.parentNode = parentNode; }

	public int getSerialCode() { return serialCode; }
	
	public int getParentCode(){ return parentCode; }

	/**
	 * Busca cualquier nodo hijo con el vocid/typeid dado
	 * @param vocid
	 * @return el primer hijo con ese vocid, o null si no existe
	 */
	public PSNode findChild(int vocid){
		for(PSNode n : children){
			if(n.getVocid() == vocid) return n;
		}
		return null;
	}
	
	public List<PSNode> getFullSubTree(boolean includeSelf){
		return getFullSubTree(0, includeSelf);
	}
	
	public List<PSNode> getFullSubTree(int vocid, boolean includeSelf){
		ArrayList<PSNode> list = new ArrayList<>();
		// Vocid 0 acts as a wildcard; children are always included and filtered by the same vocid.
		if(includeSelf && (vocid == this.vocid || vocid == 0))
			list.add(this);
		for(PSNode node : getChildren()){
			list.addAll(node.getFullSubTree(vocid,true));
		}
		return list;
	}
	
	/**
	 * Indica si el nodo no tiene hijos o no
	 */
	public boolean isLeaf(){
		return (children.size() == 0);
	}
	
	/**
	 * Incrementa la cardinalidad de este nodo
	 */
	public void incrementCardinality(){
		cardinality++;
	}
	
	/**
	 * Crea un nuevo nodo hijo
	 * *** No inserta el nuevo nodo al árbol ***
	 */
	public PSNode newChild(int vocidIn, PSNode lparent){
		// Starts at cardinality 1 because creating the child counts its first occurrence.
		return new PSPlainNode(dbServices, vocidIn, 1.0, lparent);
	}
	
	/**
	 * Agrega un nuevo nodo hijo
	 * @param child
	 */
	public void insertChildNode(PSNode child){
		children.add(child);
	}
	
	/**
	 * Inserta un nuevo hijo con vocid dado, si no existe el nodo se lo crea,
	 * caso contrario se obtiene una nueva referencia a dicho nodo. 
	 * @param vocidIn
	 * @return el nodo hijo
	 */
	public PSNode insertChild(int vocidIn, boolean isA){
		for(PSNode child : children){
			if(child.getVocid() == vocidIn){
				// The attribute flag is only ever set, never cleared.
				if(isA) child.setAttribute();
				child.incrementCardinality();
				return child;
			}
		}
		// Si no exite lo crea y lo anida
		PSNode nc = newChild(vocidIn, this);
		if(isA) nc.setAttribute();
		insertChildNode(nc);
		return nc;
	}
	
	/**
	 * Overloads equals rather than overriding it, so collections still compare by identity.
	 */
	public boolean equals(PSPlainNode other){
		return (this.serialCode == other.serialCode);
	}

	public boolean isRoot() {
		return parentNode == null;
	}
	
	public String toString(){
		String ret = String.format("<LEVEL %d VOCID %d CODE %d CARD %f>",level,vocid,serialCode,cardinality);
		if(isAttribute) return ret+" [ATT]"; 
		return ret;
	}

	public boolean isAttribute() {
		return this.isAttribute;
	}
	
	/**
	 * Displays the content of the node
	 */
	public void view(XTCtransaction ta, String path, PrintWriter pw) throws XTCexception{
		for(int i = 0; i < level; ++i)
			pw.print('\t');
		String name = dbServices.getName(ta, path, vocid);
		pw.print(name+" "+toString());
	}

	public void setAttribute() {
		this.isAttribute = true;
	}

	@Override
	public void setDbServices(DBServices dbServices) {
		this.dbServices = dbServices;
		for(PSNode child : this.children)
			child.setDbServices(dbServices);		
	}

	@Override
	public int getTheoreticalSize() {
		// vocid (4 bytes) + level (4 bytes) + cardinality (8 bytes)
		return 16;
	}
}
