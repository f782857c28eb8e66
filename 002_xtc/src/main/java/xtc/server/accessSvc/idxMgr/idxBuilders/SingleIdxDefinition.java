/*
 * Holds the definition of one index: its kind, key type, clustering, uniqueness, path expressions,
 * PCR set, vocID include, exclude and leaf sets, content mode, and optional statistics and
 * auto-index data. toString writes the definition as an index markup block, and the scanner
 * constructor rebuilds one by walking such a block node by node and dispatching on each node name
 * to the setters. Membership queries and equivalentTo apply rules that depend on the index kind.
 * During reading, the statistics and aistat elements create the objects that their later
 * attributes are written into, so those elements must be scanned before their attributes.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.Clustering;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.autoIndex.AutoIndexStat;
import xtc.server.autoIndex.ai2.VirtualIndexIDManager;
import xtc.server.nodeSvc.XTCnode;

public class SingleIdxDefinition implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Stays -1 until setID runs; isMaterializationOf relates ids by sign.
     */
    private int idxNo = -1;
    private IndexBuilder.Clustering clustering = Clustering.SPLID;
    private IndexBuilder.TYPE type;
    private boolean unique = false;
    private ArrayList<SimplePathExpr> paths = null;
    /**
     * Both constructors create this set, so it is never null in a constructed instance that got
     * past the type attribute.
     */
    private Set<Integer> pcrs = null;
    /**
     * Created empty only for ELEMENT indexes in initDefinition; for other kinds it stays null
     * unless a setter or the reader assigns it.
     */
    private Set<Integer> excludingVocIDs = null;
    /**
     * Null means no restriction: contentIndexContainsVocID then accepts every vocID.
     */
    private HashSet<Integer> leafVocIDs;
    private HashMap<Integer, Clustering> includingVocIDs;
    /**
     * Set when a path reads "//-1"; a generic index accepts any non-empty PCR set in
     * containsPcrSet.
     */
    private boolean generic = false;
    private boolean isAttributeIndex;
    private boolean elementContent = false;
    private boolean attributeContent = false;
    private AutoIndexStat autoStat = null;
    private FieldType keyType;
    private STATE state = STATE.NEW;
    
    private IndexStatistics indexStatistics = null;
    
    public enum STATE { NEW, MODIFIED, STABLE, MATERIALIZATION };
    
    private int containerID = -1;  // -1 until set
    
    /**
     * Only this constructor defaults keyType to STRING; the scanner constructor leaves it null
     * unless a keyType attribute is read.
     */
    public SingleIdxDefinition(IndexBuilder.TYPE type ) {
        initDefinition(type);
        keyType = FieldType.STRING;  // default
    }
    
    /**
     * The include map and exclude set are created only for ELEMENT, so elementIndexContainsVocID
     * needs an element index or explicitly set lists.
     */
    private void initDefinition(IndexBuilder.TYPE type) {
        this.type = type;
        paths = new ArrayList<SimplePathExpr>();
        pcrs = new HashSet<Integer>();
        
        if(type == IndexBuilder.TYPE.ELEMENT) {
            includingVocIDs = new HashMap<Integer, Clustering>();
            excludingVocIDs = new HashSet<>();
        }
    }

    public SingleIdxDefinition(SubtreeScanner scanner, STATE state) throws XTCexception {
        // The first node must be an element named index. Otherwise the method returns with type
        // and every list still null, and it does not close the scanner.
        if(scanner.hasNext() && scanner.next().getName().equals("index")) {
            if(scanner.hasNext()){
                XTCnode cnode = scanner.next(); // type
                // The node right after index must be the type attribute. Its value must match an
                // IndexBuilder.TYPE constant exactly, or valueOf throws IllegalArgumentException.
                if(cnode.getType() == XTCnode.NODETYPE_ATTRIBUTE && cnode.getName().equals("type")) {
                    initDefinition(IndexBuilder.TYPE.valueOf(cnode.getValue()));
                    setState(state);
                } else { // error 
                    scanner.close(); 
                    return; 
                }
            } else { // error 
                scanner.close(); 
                return; 
            }
        } else { // no index element
            return; 
        }
        
        // Consumes every remaining node. Unknown attribute or element names are skipped silently,
        // so extra markup does not stop the parse.
        while(scanner.hasNext()) {
            XTCnode node = scanner.next();
            // 1: attribute, 0: element
            if(node.getType() == XTCnode.NODETYPE_ATTRIBUTE) { 
                if(node.getName().compareTo("id") == 0) {
                    setID(Integer.valueOf(node.getValue()));
                } else if(node.getName().compareTo("keyType") == 0) {
                    setKeyType(FieldType.valueOf(node.getValue()));
                } else if(node.getName().compareTo("clustering") == 0) {
                    setClustering(IndexBuilder.Clustering.valueOf(node.getValue()));
                } else if(node.getName().compareTo("unique") == 0) {
                    setUnique(Boolean.valueOf(node.getValue()));
                } else if(node.getName().compareTo("contentMode") == 0) {
                    // Any value other than all, element or attribute leaves both content flags
                    // false.
                    String value = node.getValue();
                    if( value.equals("all")) {
                        setAllContent(true);
                    } else if( value.equals("element")) {
                        setElementContent(true);
                    } else if( value.equals("attribute")) {
                        setAttributeContent(true);
                    }
                } else if(node.getName().compareTo("isAttributeIndex") == 0) {
                    // Only the exact text true sets the flag; any other text clears it.
                    setAttributeIndex(node.getValue().equals("true"));
                } else if(node.getName().compareTo("size") == 0) {
                    // Writes into the object created when the statistics element was scanned.
                    indexStatistics.setIdxSize(Long.valueOf(node.getValue()));
                } else if(node.getName().compareTo("card") == 0) {
                    indexStatistics.setIndexTuples(Long.valueOf(node.getValue()));
                } else if(node.getName().compareTo("height") == 0) {
                    indexStatistics.setIndexHeight(Integer.valueOf(node.getValue()));
                } else if(node.getName().compareTo("leaves") == 0) {
                    indexStatistics.setIndexLeaveCount(Integer.valueOf(node.getValue()));
                } else if(node.getName().compareTo("pages") == 0) {
                    indexStatistics.setPageCount(Integer.valueOf(node.getValue()));
                } else if(node.getName().compareTo("pointers") == 0) {
                    indexStatistics.setIndexPointers(Long.valueOf(node.getValue()));
                } 
                else if(node.getName().compareTo("aibenefit") == 0) {
                    // Writes into the AutoIndexStat created by the aistat element.
                    autoStat.setBenefit(Integer.valueOf(node.getValue()));
                }
                else if(node.getName().compareTo("aicost") == 0) {
                    autoStat.setCost(Integer.valueOf(node.getValue()));
                }
                else if(node.getName().compareTo("aisequence") == 0) {
                    autoStat.setSequence(Boolean.valueOf(node.getValue()));
                }
                else if(node.getName().compareTo("aiqgmusage") == 0) {
                    autoStat.setQgmUsage(Integer.valueOf(node.getValue()));
                }
                else if(node.getName().compareTo("aipalusage") == 0) {
                    autoStat.setPalUsage(Integer.valueOf(node.getValue()));
                }
            }
            else if(node.getType() == XTCnode.NODETYPE_ELEMENT) {
                if(node.getName().compareTo("path") == 0) {
                    // The path text is the value of the node after the path element, so this
                    // consumes an extra scanner node.
                    String value = scanner.next().getValue();
                    // The generic marker is still parsed and stored as a path, so it appears again
                    // in toString output.
                    if(value.equals("//-1") )
                        setGeneric(true);
                    addPath(getPathExpr(value));
                } else if(node.getName().compareTo("pcrs") == 0) {
                    // Splits the comma list and skips empty pieces. For example, "3,7," gives
                    // {3,7}. Several pcrs elements merge because addPcrs adds to the existing set.
                    String[] ss = scanner.next().getValue().split(",");
                    HashSet<Integer> set = new HashSet<Integer>();
                    for(String s : ss) {
                        if(s.length()>0)
                            set.add(Integer.parseInt(s));
                    }
                    addPcrs(set);
                } else if(node.getName().compareTo("including") == 0) {
                    HashMap<Integer,Clustering> map = new HashMap<>();
                    String[] ss = scanner.next().getValue().split(",");
                    for(int i=0;i<ss.length;i++){
                        if(ss[i].length()>0) {
                            // Each piece has the form vocID@clustering. For example, "12@SPLID"
                            // maps 12 to SPLID, the same form that toString writes.
                            String[] s = ss[i].split("@");
                            map.put(Integer.parseInt(s[0]), Clustering.valueOf(s[1]));
                        }
                    }
                    // Replaces any include map created by initDefinition with a copy of the parsed
                    // one.
                    setIncludingVocIDs(map);
                } else if(node.getName().compareTo("excluding") == 0) {
                    String[] ss = scanner.next().getValue().split(",");
                    HashSet<Integer> set = new HashSet<Integer>();
                    for(String s : ss) {
                        if(s.length()>0)
                            set.add(Integer.parseInt(s));
                    }
                    setExcludingVocIDs(set);
                } else if(node.getName().compareTo("leafVocIDs") == 0) {
                    String[] ss = scanner.next().getValue().split(",");
                    HashSet<Integer> set = new HashSet<Integer>();
                    for(String s : ss) {
                        if(s.length()>0)
                            set.add(Integer.parseInt(s));
                    }
                    setLeafVocIDs(set);
                } else if(node.getName().compareTo("statistics") == 0) {
                    // Statistics read back from stored markup are marked STABLE before their
                    // attributes fill in the numbers.
                    indexStatistics = new IndexStatistics(null);
                    indexStatistics.setState(STATE.STABLE);
                } else if (node.getName().compareTo("aistat") == 0) {
                    autoStat = new AutoIndexStat();                 
                } 
            }
        }
    }
    
    
    /**
     * Runs the definition grammar's path rule on one path string. Any parser failure is rethrown
     * as XTCexception.
     */
    private SimplePathExpr getPathExpr(String path) throws XTCexception {
        try {
            IdxDefinitionParser parser = new IdxDefinitionParser(new StringReader(path));
            return parser.path();
        } catch(Exception e) {
            throw new XTCexception(e);
        }
    }

    
    /**
     * An empty query set is never contained, even by a generic index. Otherwise every id must be
     * present: with pcrs {1,2,3}, {2,3} gives true and {2,4} gives false.
     */
    public boolean containsPcrSet(Set<Integer> pcrs) {
        if(pcrs.isEmpty()) return false;
        if(generic) {
           return true;
        }
        else {
            return this.pcrs.containsAll(pcrs);
        }
    }

    /**
     * Compares only the fields that matter for each kind. ids, paths and statistics are never
     * compared.
     */
    public boolean equivalentTo(SingleIdxDefinition idx) {
        if(idx.getType() != this.type) 
            return false;
        
        if(this.type == IndexBuilder.TYPE.ELEMENT) {
            if(this.clustering != idx.getClustering()) return false;
            // Calls equals on the other index's exclude set, so both sides need these lists, which
            // holds for element indexes built by initDefinition.
            if(!idx.getExcludingVocIDs().equals(excludingVocIDs)) return false;
            HashMap<Integer, Clustering> m = idx.getIncludingVocIDs();
            if(!m.keySet().equals(includingVocIDs.keySet())) return false;
            // The key sets already match, so each vocID must also map to the same clustering
            // constant.
            for(Integer i : includingVocIDs.keySet()) {
                if(includingVocIDs.get(i).ordinal() != m.get(i).ordinal())
                    return false;
            }
            return true;
        }
        else if(this.type == IndexBuilder.TYPE.FLUX ) {   
            return true;
        }
        else if(type == IndexBuilder.TYPE.CONTENT) {
            // Checks one way only: flags set here must also be set on idx. An element-only index
            // matches an all-content one, but the reverse gives false.
            if(elementContent && !idx.isElementContent()) return false;
            if(attributeContent && !idx.isAttributeContent()) return false;
            return true;
        }
        else if(type == IndexBuilder.TYPE.PATH) {
            if(clustering != idx.getClustering()) return false;
            if(generic && !idx.isGeneric()) return false;
            // PATH indexes need the same clustering and exactly equal PCR sets; a generic index
            // here also needs idx generic.
            if(pcrs.equals(idx.getPCRs())) return true;
            else return false;
        }
        else if(type == IndexBuilder.TYPE.CAS) {
            if(clustering != idx.getClustering()) return false;
            // CAS adds a uniqueness rule, also one way: a unique index only matches a unique idx.
            if(unique && !idx.unique()) return false;
            if(generic && !idx.isGeneric()) return false;
            if(pcrs.equals(idx.getPCRs())) return true;
            else return false;
        }
        else {
            return true; // just to silence the compiler
        }
    }
    
 
    public boolean isElementIndex() {
        return type == IndexBuilder.TYPE.ELEMENT;
    }
    
    public boolean isContentIndex() {
        return type == IndexBuilder.TYPE.CONTENT;
    }
    
    public boolean isCasIndex() {
        return type == IndexBuilder.TYPE.CAS;
    }
    
    public boolean isPathIndex() {
        return type == IndexBuilder.TYPE.PATH;
    }
    
    
    public void setID(int id) {
        this.idxNo = id;
    }
    
    public void setClustering(Clustering cl) {
        this.clustering = cl;
    }
    
    public void addPath(SimplePathExpr path) {
        paths.add(path);
    }
    
    public void addPcrs(Set<Integer> pcrs) {
        this.pcrs.addAll(pcrs);
    }
    
    public void setUnique(boolean unique) {
        this.unique = unique;
    }
    
    public boolean unique() {
        return this.unique;
    }
        
    /**
     * Returns the numeric id as text, so "-1" before setID runs.
     */
    public String getID() {
        return String.valueOf(idxNo);
    }
    public int getIDasInt() {
        return idxNo;
    }

    
    public IndexBuilder.TYPE getType() { return type; }
    
    public ArrayList<SimplePathExpr> getPaths() { return paths; }
    
    public Set<Integer> getPCRs() { return pcrs; }
    
    public IndexBuilder.Clustering getClustering() { return clustering; }
    
    /**
     * Copies the entries into a fresh map, so later changes to the caller's map do not reach this
     * definition.
     */
    public void setIncludingVocIDs(HashMap<Integer, Clustering> list) {
        this.includingVocIDs = new HashMap<Integer, Clustering>();
        this.includingVocIDs.putAll(list);
    }
    
    /**
     * Keeps the first clustering recorded for a vocID; a repeated add with another clustering is
     * ignored.
     */
    public void addIncludingVocIDs(int vocIDl, Clustering cl) {
        if(includingVocIDs.containsKey(vocIDl)) 
            return;
        includingVocIDs.put(vocIDl, cl);
    }
    
    public HashMap<Integer, Clustering> getIncludingVocIDs( ) {
        return this.includingVocIDs;
    }
    
    /**
     * Returns true if this element index indexes elements with vocIDl AND
     * this is stored as SPLID 
     */
    public boolean elementIndexContainsVocID(int vocIDl, boolean lookForSplidStorageOnly) {
        // With no lists, true whatever the flag. Otherwise an excluded vocID gives false, and an
        // included vocID gives true only when the flag is set and its clustering is SPLID. With
        // only an exclude list, or with the flag false, the result is always false.
        if(includingVocIDs.isEmpty() && excludingVocIDs.isEmpty()) return true;
        
        if(excludingVocIDs.contains(vocIDl)) return false;
        
        if(!includingVocIDs.isEmpty()) {
            Clustering c = includingVocIDs.get(vocIDl);
            if(c == null) return false;
            if(lookForSplidStorageOnly && c == Clustering.SPLID) return true;
        }
        return false;
    }
    
    /**
     * Both lists must be non-null; unlike isAllElement, this does not check for null.
     */
    public boolean elementIndexContainsVocID(int vocID) {
        // No lists means all elements count. An excluded vocID never counts; with only an
        // exclude list every other vocID counts, otherwise the vocID must be in the include map.
        if(this.includingVocIDs.isEmpty() && this.excludingVocIDs.isEmpty()) return true;
        
        if(this.excludingVocIDs.contains(vocID)) return false;
        
        if(this.includingVocIDs.isEmpty()) return true;
        
        if(this.includingVocIDs.containsKey(vocID)) return true;
       
        return false;
    }

    
    /**
     * Copies into a new set, as setIncludingVocIDs does for the include map.
     */
    public void setExcludingVocIDs(Set<Integer> list) {
        this.excludingVocIDs = new HashSet<Integer>();
        this.excludingVocIDs.addAll(list);
    }
    
    public Set<Integer> getExcludingVocIDs() {
        return excludingVocIDs;
    }
    
    public void setGeneric(boolean generic)  {
        this.generic = generic;
    }
    
    public boolean isGeneric() {
        return this.generic;
    }
    
    /*
     * Without leafVocIDs every vocID counts as contained.
     */
    public boolean contentIndexContainsVocID(int vocIDl) {
        // All-content indexes accept every vocID before the leaf set is consulted.
        if(isAllContent())
            return true;
        if(this.leafVocIDs == null)
            return true;
        else
            return this.leafVocIDs.contains(vocIDl);  
    }

    public HashSet<Integer> getLeafVocIDs() {
        return leafVocIDs;
    }

    /**
     * Stores the caller's set itself, so later changes to that set show up here, and getCopy
     * shares it.
     */
    public void setLeafVocIDs(HashSet<Integer> leafVocIds) {
        this.leafVocIDs = leafVocIds;
    }
    /**
     * Creates the leaf set on first use, so this works after the type-only constructor too.
     */
    public void addLeafVocIDS(int id) {
        if(leafVocIDs == null)
            leafVocIDs = new HashSet<Integer>();
        if(leafVocIDs.contains(id))
            return;
        leafVocIDs.add(id);
    }

    /**
     * For example, a CAS index with id 5 gives "|CAS: 5| ".
     */
    public String toBriefString() {
        return "|" + type + ": " + String.valueOf(idxNo) + "| ";
    }
    
    /**
     * Writes the form the scanner constructor reads. Attribute names, element names and list
     * separators must stay in step with that reader.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<index type=" + "\""+ type + "\" " 
                + "keyType" 
                + "=" + "\"" + keyType + "\" "
                + "id" 
                + "=" + "\"" + idxNo + "\" "
                + "clustering" 
                + "=" + "\"" + clustering + "\"");

        // Written only when true; the reader's default is false, so omitting it loses nothing.
        if(unique())
                sb.append(" unique=\""+String.valueOf(unique())+"\"");

        if(isContentIndex()) {
            sb.append(" contentMode=\""); 
            // With neither flag set, this writes attribute, so the reader turns a neither-flag
            // definition into an attribute-content one.
            if(isAllContent())
                sb.append("all");
            else if(isElementContent())
                    sb.append("element");
            else
                    sb.append("attribute");
            sb.append("\"");
        }
        
        if(this.isCasIndex()) {
            sb.append(" isAttributeIndex=\"" + isAttributeIndex()+"\"");
        }
        sb.append(">\n");

        if(paths != null && paths.size() > 0) {
            for(SimplePathExpr p : paths) {
                sb.append("  <path>\n");
                sb.append("    " + p.toString()+"\n");
                sb.append("  </path>\n");
            }
        }

        if(pcrs != null && pcrs.size() > 0) {
            sb.append("  <pcrs>\n");
            sb.append("    ");
            int i=0;
            // The counter rises before the check, so the first block holds 249 ids and later
            // blocks hold 250. The reader merges the blocks back into one set.
            for(Integer n : pcrs) {
                i++;
                if(i%250 == 0) {
                    // Removes the trailing comma before closing the block.
                    sb.deleteCharAt(sb.length()-1);  // delete last comma
                    sb.append("\n  </pcrs>\n");
                    sb.append("  <pcrs>\n");
                    sb.append("    ");
                }
                sb.append(n + ",");
            }
            sb.deleteCharAt(sb.length()-1);  // delete last comma
            sb.append("\n  </pcrs>\n");
        }

        if(leafVocIDs != null && leafVocIDs.size() > 0) {
            sb.append("  <leafVocIDs>\n");
            sb.append("    ");
            // The trailing comma stays here; the reader skips the empty piece after it.
            for(Integer n : leafVocIDs) {
                sb.append(n + ",");
            }
            sb.append("\n  </leafVocIDs>\n");
        }

        if(excludingVocIDs != null && excludingVocIDs.size() > 0) {
            sb.append("  <excluding>\n");
            sb.append("    ");
            for(Integer n : excludingVocIDs) {
                sb.append(n + ",");
            }
            sb.append("\n  </excluding>\n");
        }
        
        if(includingVocIDs != null && !includingVocIDs.isEmpty()) {
            sb.append("  <including>\n");
            sb.append("    ");
            for(Integer n : includingVocIDs.keySet()) {
                // Writes the same vocID@clustering form the reader splits on @.
                sb.append(n + "@" +includingVocIDs.get(n)+",");
            }
            sb.append("\n  </including>\n");
        }
        
        if(indexStatistics != null) { 
            // The attribute names match the ones the reader routes into IndexStatistics. The
            // element is self-closing, so its data is only in these attributes.
            sb.append("  <statistics " 
               + "size"    + "=\"" + String.valueOf(indexStatistics.getIdxSize())       + "\"" + " "
               + "card"    + "=\"" + String.valueOf(indexStatistics.getIndexTuples())    + "\"" + " "
               + "height"  + "=\"" + String.valueOf(indexStatistics.getIndexHeight())    + "\"" + " "
               + "leaves"  + "=\"" + String.valueOf(indexStatistics.getIndexLeaveCount())+ "\"" + " "
               + "pages"   + "=\"" + String.valueOf(indexStatistics.getIndexPageCount()) + "\"" + " "
               + "pointers"+ "=\"" + String.valueOf(indexStatistics.getIndexPointers())  + "\"" + "/>\n");
        }
        
        if (autoStat != null) {
            // Indents the auto-index block two spaces to line up with the other child elements.
            sb.append(autoStat.toStringIndent(2));
        }
        
        sb.append("</index>");
        
        return sb.toString();
    }


    
    public boolean isElementContent() {
        return elementContent;
    }
    public void setElementContent(boolean elementContent) {
        this.elementContent = elementContent;
    }
    public boolean isAttributeContent() {
        return attributeContent;
    }
    public void setAttributeContent(boolean attributeContent) {
        this.attributeContent = attributeContent;
    }
    
    public boolean isAllContent() {
        // True only when both flags are set; setAllContent sets both.
        return isElementContent() && isAttributeContent();
    }
    public void setAllContent(boolean all) {
        setAttributeContent(all);
        setElementContent(all);
    }
    
    public boolean isAllElement() {
        // Checks for null, so it also works for non-element indexes whose lists were never
        // created.
        return (includingVocIDs == null || includingVocIDs.isEmpty()) && (excludingVocIDs == null || excludingVocIDs.isEmpty());
    }

    public boolean isAttributeIndex() {
        return isAttributeIndex;
    }

    public void setAttributeIndex(boolean isAttributeIndex) {
        this.isAttributeIndex = isAttributeIndex;
    }
    
    public boolean isAuto() {
        // True for an index with auto-index data whose id is not a virtual one.
        return isAutoGen() && !isVirtual();
    }
    
    public boolean isVirtual() {
        // Delegates the virtual-id test on idxNo to VirtualIndexIDManager.
        return VirtualIndexIDManager.isIDVirtual(idxNo);
    }
    
    public boolean isAutoGen() {
        return autoStat != null;
    }

    public AutoIndexStat getAutoStat() {
        return autoStat;
    }

    public void setAutoStat(AutoIndexStat autoStat) {
       this.autoStat = autoStat;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
       this.state = state;
    }

    public FieldType getKeyType() {
        return keyType;
    }

    public void setKeyType(FieldType keyType) {
        this.keyType = keyType;
    }

    public SingleIdxDefinition getCopy() {
        // Starts from the type constructor, so fresh path and PCR collections exist before they
        // are filled below.
        SingleIdxDefinition def = new SingleIdxDefinition(type);
        
        // The auto-index data is copied through AutoIndexStat.getCopy, not shared.
        if (autoStat != null)
            def.setAutoStat(autoStat.getCopy());
        
        def.setKeyType(keyType);
        
        def.setState(state);
        
        def.setAttributeContent(attributeContent);
        def.setAttributeIndex(isAttributeIndex);
        def.setClustering(clustering);
        def.setElementContent(elementContent);
        
        // The include and exclude setters copy, so these collections are separate from the
        // source's.
        if (excludingVocIDs != null)
            def.setExcludingVocIDs(excludingVocIDs);
        
        if (includingVocIDs != null)
            def.setIncludingVocIDs(includingVocIDs);
        
        def.setGeneric(generic);
        
        // The leaf set goes through setLeafVocIDs, so the copy shares it with the source.
        if (leafVocIDs != null)
            def.setLeafVocIDs(leafVocIDs);
        
        def.setUnique(unique);
        def.setID(idxNo);
                
        if (paths != null && paths.size() > 0) {
            // Adds the same SimplePathExpr objects to the copy's own list. indexStatistics and
            // containerID are not set and keep their defaults.
            def.paths.addAll(paths);
        }
        
        if (pcrs != null && pcrs.size() > 0) {
            def.pcrs.addAll(pcrs);
        }
        
        return def;
    }

    public IndexStatistics getIndexStatistics() {
        return indexStatistics;
    }

    public void setIndexStatistics(IndexStatistics indexStatistics) {
        this.indexStatistics = indexStatistics;
    }

    /**
     * @throws XTCexception if containerID is not a valid numeric
     */
    public void setContainerID(String containerID) throws XTCexception {
        try {
            // Parses decimal text: "12" sets 12, while "abc" or null throws NumberFormatException,
            // which is turned into XTCexception.
            this.containerID = Integer.valueOf(containerID);
        }
        catch (NumberFormatException e) {
            // The message includes the rejected text so the bad value can be seen.
            throw new XTCexception(this.getClass().getName() 
                    + " setContainerID failed because " + containerID + " is not a valid numeric.");
        }
    }

    public int getContainerID() {
        return this.containerID;
    }

    public boolean isMaterializationOf(SingleIdxDefinition idxDef) {
        // A materialization is linked to its definition by negated id: idxNo 5 matches an id of
        // -5. Two ids of 0 also match, since -1 times 0 is 0.
        if (idxDef.getIDasInt() == -1 * idxNo) {
            return true;
        }
        return false;
    }
   
}
