package xtc.driver;

import java.io.Serializable;

/**
 * a helper class for encapsulating information for the put operation
 */

public class PutInfoObject implements Serializable{
		   
	/**
	 * Both sides of the exchange must keep this value, or deserialization fails.
	 */
	static final long serialVersionUID = 23L;
		
	/* Field flags for Info record */
	public final static int NEW_COMPRESSION  = 0;	// indicates compression has to be executed
	/**
	 * NO_COMPRESSION and AUTOMATIC_STORAGE share the value -1. Compare each only against its own
	 * field.
	 */
	public final static int NO_COMPRESSION 	= -1;	// indicates compression has not (yet) been executed
	public final static int AUTOMATIC_STORAGE	= -1;	// indicates automatic storage mode
	
	/* compression cntNo */	
	private int cntNo = -1;

	/* compression flag */
	private int compression = NO_COMPRESSION;
	
	/* Compression type */
	private COMPRESSION_TYPE compressionType = COMPRESSION_TYPE.NONE;
	
	/* collection type */
	private COLLECTION_MODE collectionMode = COLLECTION_MODE.SINGLE;
	
	/* document source */
	private DOCUMENT_SOURCE documentSource = DOCUMENT_SOURCE.CLIENT;
	
	/* storage mode */
	private STORAGE_MODE storageMode = STORAGE_MODE.ELEMENTLESS;
	
	/* source path. May be a Server path or a local path. depends on the documentsource field*/
	private String source;
	
	/* target path. Path to the resource inside the repository */
	private String target;

	
	/* inner enums */
	public enum COLLECTION_MODE {
		/**
		 * Serialization writes enum constants by name. Renaming a constant breaks exchange between
		 * two sides that have different versions; reordering the constants does not.
		 */
		SINGLE, COLLECTION};

	public enum DOCUMENT_SOURCE {
		SERVER, CLIENT};

	public enum STORAGE_MODE {
		/**
		 * isElementless and isKeyCompression split these four modes: ELEMENTLESS counts for both,
		 * ELEMENTLESS_UNCOMPRESSED only for isElementless, FULL only for isKeyCompression, and
		 * FULL_UNCOMRESSED for neither.
		 */
		ELEMENTLESS, FULL, ELEMENTLESS_UNCOMPRESSED, FULL_UNCOMRESSED};

	public enum COMPRESSION_TYPE{
		NONE, HUFFMAN, WORDBOOK, WORDBOOKES }
	
	public PutInfoObject(
			String source, String target, DOCUMENT_SOURCE documentSource,
			STORAGE_MODE storageMode, COLLECTION_MODE collectionMode, int cntNo,
			int compression, COMPRESSION_TYPE compressionType) {
		this.source 		= source;
		this.target 		= target;
		this.documentSource = documentSource;
		this.storageMode 	= storageMode;
		this.collectionMode = collectionMode;
		this.cntNo			= cntNo;
		this.compression 	= compression;
		this.compressionType= compressionType;
	}
	
	/**
	 * A null or empty target falls back to source. The other fields keep their defaults: cntNo -1,
	 * NO_COMPRESSION, NONE, SINGLE and ELEMENTLESS.
	 */
	public PutInfoObject(String source, String target, DOCUMENT_SOURCE documentSource){
		this.source			= source;
		this.target			= (target == null || target.isEmpty()) ? source : target;
		this.documentSource = documentSource;
	}
	
	/**
	 * Source and target stay null. Set target before passing this object to XTCconnection.put,
	 * which reads target without a null check.
	 */
	public PutInfoObject(){}

	// accessors
	/**
	 * @return the cntNo
	 */
	public int getCntNo() {
		return cntNo;
	}

	/**
	 * @param cntNo the cntNo to set
	 */
	public void setCntNo(int cntNo) {
		this.cntNo = cntNo;
	}

	/**
	 * @return the compression
	 */
	public int getCompression() {
		return compression;
	}

	/**
	 * @param compression the compression to set
	 */
	public void setCompression(int compression) {
		this.compression = compression;
	}

	/**
	 * @return the compressionType
	 */
	public COMPRESSION_TYPE getCompressionType() {
		return compressionType;
	}

	/**
	 * @param compressionType the compressionType to set
	 */
	public void setCompressionType(COMPRESSION_TYPE compressionType) {
		this.compressionType = compressionType;
	}

	/**
	 * @return the collectionMode
	 */
	public COLLECTION_MODE getCollectionMode() {
		return collectionMode;
	}

	/**
	 * @param collectionMode the collectionMode to set
	 */
	public void setCollectionMode(COLLECTION_MODE collectionMode) {
		this.collectionMode = collectionMode;
	}

	/**
	 * @return the documentSource
	 */
	public DOCUMENT_SOURCE getDocumentSource() {
		return documentSource;
	}

	/**
	 * @param documentSource the documentSource to set
	 */
	public void setDocumentSource(DOCUMENT_SOURCE documentSource) {
		this.documentSource = documentSource;
	}

	/**
	 * @return the storageMode
	 */
	public STORAGE_MODE getStorageMode() {
		return storageMode;
	}
	
	/**
	 * True for both elementless modes, whether compressed or not.
	 */
	public boolean isElementless(){
		return storageMode == STORAGE_MODE.ELEMENTLESS || storageMode == STORAGE_MODE.ELEMENTLESS_UNCOMPRESSED;
	}

	/**
	 * @param storageMode the storageMode to set
	 */
	public void setStorageMode(STORAGE_MODE storageMode) {
		this.storageMode = storageMode;
	}
	
/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	public String getTarget(){
		return target;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	public void setTarget(String target){
		this.target = target;
	}
	
	/**
	 * True for exactly the two modes without _UNCOMPRESSED, regardless of compressionType.
	 */
	public boolean isKeyCompression(){
		return getStorageMode() == STORAGE_MODE.ELEMENTLESS || getStorageMode() == STORAGE_MODE.FULL;
	}
}
