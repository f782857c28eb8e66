package xtc.server.docStatInfo.ps;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.docStatInfo.text.TextSummarization;
import xtc.server.docStatInfo.text.WordFrequency;

/**
 * Path summary node that also keeps word frequencies of its text, written to a separate file on
 * serialization.
 */
public class PSTextNode extends PSPlainNode implements Externalizable{
	private static final long serialVersionUID = 1L;
	public static final String outputDir = "docStat/psTexts/";
	private WordFrequency words = null;
	private File textFile = null;
	
	/**
	 * For deserialization only; readExternal sets the fields from the stream.
	 */
	public PSTextNode() {
		super(null, 0, 0.0, null, -1);
	}

	public PSTextNode(DBServices dbServices, int vocidIn, double cardIn,
			PSNode lparent, int code) {
		super(dbServices, vocidIn, cardIn, lparent, code);
		words = new WordFrequency();
		File dir = new File(outputDir);
		// The output directory is created on construction so writeExternal can create its file
		// there.
		if(!dir.exists()) dir.mkdirs();
	}

	public PSTextNode(DBServices dbServices, int vocidIn, double cardIn,
			PSNode lparent) {
		this(dbServices, vocidIn, cardIn, lparent, PSPlainNode.greatestCode+1);
	}

	/**
	 * Crea la raíz del PS (necesario al crear un nuevo PS)
	 * @param vocidIn
	 */
	public PSTextNode(DBServices dbServices, int vocidIn){
		this(dbServices, vocidIn, 1.0, null);
	}
	
	public PSNode newChild(int vocidIn, PSNode lparent){
		// Children of a text node are text nodes too.
		return new PSTextNode(dbServices, vocidIn, 1.0, lparent);
	}
	
	/**
	 * Registra las palabras de text en la tabla de frecuencias del nodo
	 * @param text
	 * @throws XTCexception 
	 */
	public void addText(String text) throws XTCexception {
		// Newlines and single quotes become spaces before the words are counted.
		words.addTextOccurrence(text.replace('\n',' ').replace('\'',' '));
	}
	
	// No está implementado para búsqueda de más de una palabra
	public boolean containsWord(String word){
		return this.words.containsKey(word);
	}
	
	public int getTextCount(){
		return words.size();
	}
	
	public Set<String> getWords(){
		return words.keySet();
	}
	
	/**
	 * Si qty = 0 retorna todas sino ordena según frecuencia y retorna qty cantidad
	 * #TODO Hay que añadir un filtrado por más de una palabra
	 * @param qty
	 * @return las palabras más frecuentes
	 */
	public ArrayList<String> getWordsSortedByFreq(int qty){
		int size = words.size();
		// 0 or any count at or above the number of words returns all of them.
		if(qty >= size || qty == 0) qty = size;
		
		// Takes the last qty entries of the list sorted by value.
		List<Map.Entry<String, Integer>> sorted = TextSummarization.sortMapByValue(this.words).subList(words.size() - qty, words.size());
		ArrayList<String> ret = new ArrayList<String>();
		for(Map.Entry<String, Integer> pair : sorted){
			ret.add(pair.getKey());
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The stream holds the file path and the node's fields; the word table itself is read from
		// that file.
		this.textFile = new File(in.readUTF());
		level = in.readInt();
		vocid = in.readInt();
		cardinality = in.readDouble();
		serialCode = in.readInt();
		parentCode = in.readInt();
		parentNode = (PSNode) in.readObject();
		children = (ArrayList<PSNode>) in.readObject();
		isAttribute = in.readBoolean();
		System.out.print("Reading PSTextNode from file "+this.textFile);
		FileInputStream fin = new FileInputStream(this.textFile);
		try {
			ObjectInputStream oin = new ObjectInputStream(fin);
			this.words = (WordFrequency)oin.readObject();
		} finally {
			fin.close();
		}
		System.out.println(" : "+this.words.size()+ " words");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		if(this.textFile == null){
			// The name depends on the class hash and serial code, so two nodes with the same code
			// write to the same file.
			this.textFile = new File(outputDir+"ps."+this.getClass().hashCode()+"."+String.valueOf(this.serialCode)+".dat");
			this.textFile.createNewFile();
		}
		
		FileOutputStream fos = new FileOutputStream(textFile);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(words);
			oos.flush();
		} finally {
			fos.close();
		}
		System.out.println("writing to file "+this.textFile);
		// Only the path and the node's fields go into the main stream, matching readExternal.
		out.writeUTF(this.textFile.toString());
		out.writeInt(level);
		out.writeInt(vocid);
		out.writeDouble(cardinality);
		out.writeInt(serialCode);
		out.writeInt(parentCode);
		out.writeObject(parentNode);
		out.writeObject(children);
		out.writeBoolean(isAttribute);
		out.flush();
	}
	
	public String toString(){
		return new String(super.toString()+" TEXTS: " + this.words.size());
	}

	public void estimateText(PSContext pc, String word){
		pc.setResult(words.get(word).intValue());
	}
}
