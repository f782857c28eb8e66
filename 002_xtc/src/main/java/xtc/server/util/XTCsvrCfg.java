/*
 * Server-wide constants: version numbers, page type and axis codes, sizing limits, tag and
 * attribute names for the master document, and default documents built from them. Nearly all are
 * static final primitives or strings with constant initializers, so Java inlines them into every
 * class that reads them, and changing a value requires recompiling those classes too.
 * idAttributeName is not final, and defaultSampleDocument reads it, so neither one is a constant
 * expression.
 */
package xtc.server.util;

public class XTCsvrCfg {
	public static final String cfgFilename = "XTCserver.cfg";
	
	public static final int releaseVersion = 0;
	
	public static final int majorReleaseVersion = 12;
	
	public static final int minorReleaseVersion = 4;

	public static final int versionCode = 1;
	public static final int storageVersion = 2;
	/**
	 * All three parts are constants, so version is one too: "R" + 0 + "." + 12 + "." + 4 gives
	 * "R0.12.4".
	 */
	public static final String version = "R" + releaseVersion + "." + majorReleaseVersion + "." + minorReleaseVersion;
	
	public static final boolean compile_for_release = false;
	
	/**
	 * Equals PAGETYPE_DB_CATALOG in value, but the two are separate constants; changing one does
	 * not change the other.
	 */
	public static final int pageNoDBcatalog = 1;

	
	
	/**
	 * Page type codes run from 0 through 8 with no gaps and no repeats, so each value stands for
	 * one type.
	 */
	public static final int PAGETYPE_UNUSED = 0;
	public static final int PAGETYPE_DB_CATALOG = 1;
	public static final int PAGETYPE_DOCUMENT_CATALOG = 2;
	public static final int PAGETYPE_BLOB_CATALOG = 3;
	public static final int PAGETYPE_RECORD = 4;
	public static final int PAGETYPE_INDEX_CATALOG = 5;
	public static final int PAGETYPE_BTREE_RECORDS = 6;
	public static final int PAGETYPE_LIST_RECORDS = 7;
	public static final int PAGETYPE_DOC_STATISTICS = 8;
		

	/**
	 * Axis codes are bytes from 2 through 15, with 9 unassigned among them; new values must stay
	 * distinct and within the byte range -128 to 127.
	 */
	public static final byte AXIS_ANCESTOR = 2;
	
	public static final byte AXIS_PARENT = 3;
	
	public static final byte AXIS_SELF = 4;
	
	public static final byte AXIS_CHILD = 5;
	
	public static final byte AXIS_DESCENDANT_OR_SELF = 6;
	
	public static final byte AXIS_DESCENDANT = 7;
	
	public static final byte AXIS_ATTRIBUTE = 8;
	
	public static final byte AXIS_PRECEDING_SIBLING = 10;
	
	public static final byte AXIS_PRECEDING = 11;
	
	public static final byte AXIS_FOLLOWING_SIBLING = 12; 
	
	public static final byte AXIS_FOLLOWING = 13;
	
	public static final byte AXIS_ANCESTOR_OR_SELF = 14;
	
	public static final byte AXIS_DESCENDANT_ATTRIBUTE = 15;
	
	
	public static final int queryScanNodes = 1000;
	
	public static final int initialIteratorSize = 2000;
	
	public static final int initialXTCidxListReturnSize = 1000;
	
	/**
	 * An int, so any new value must stay below 2,147,483,647.
	 */
	public static final int sortMemory = 5000000;
	
	public static final int sortItem = 10000;
	
	@Deprecated
	public static final int maxLevel = 100;
	
	@Deprecated
	public static final String transactionCompensationFileName = "XTCta.log";
	
	public static final boolean usePrefixCompression = true;
	
	public static final int maxIndexDiffKeyLength = 64;
	
	public static final int maxIndexPrefixLength = 128;
	
	public static final int maxIndexValueLength = 65000;

	public static final int saxTransferNodes = 25000;
	
	/**
	 * Held as a fully qualified class name in a string, so a wrong name shows up only when
	 * something loads it by name, not at compile time.
	 */
	public static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
	
	public static final int maxContainers = 250;
	
	public static final int maxContainerSize = 500000;
	
	public static final int systemContainerNo = 0;
	
	public static final boolean useSignatureFile = true;
	
	/**
	 * These names give the element structure of the default master document below. Several share a
	 * literal, such as "name", "id", "type", "path", "statistics" and "compression", so code must
	 * tell them apart by constant, not by text.
	 */
	public static final String masterDocumentRootTagname = "xtc";
	
	public static final String masterDocumentUserRootTagname = "users";
	
	public static final String masterDocumentDocumentTagname = "doc";
	
	public static final String masterDocumentDocumentNameAttribute = "name";
	
	public static final String masterDocumentDocumentIDAttribute = "id";
	
	public static final String masterDocumentDocumentElementless = "path-oriented";
	
	public static final String masterDocumentDocumentPathSynopsis = "pathsynopsis";
	
	public static final String masterDocumentDocumentCompression = "compression";
	
	public static final String masterDocumentDocumentCompressionIndex = "compressionIdx";
	
	public static final String masterDocumentDocumentCompressionType = "type";
	
	public static final String masterDocumentDocumentStatisticsIndex = "statistics";

	public static final String masterDocumentDocumentDirectoryTagname = "dir";
	
	public static final String masterDocumentDocumentDirectoryNameAttribute = "name";
	
	public static final String masterDocumentUtilRootTagname = "util";
	
	public static final String masterDocumentUtilCompressionTagname = "compressionDictionary";
	
	public static final String masterDocumentUtilCompressionEntryTagName = "compression";
	
	public static final String masterDocumentUtilCompressionIDAttribute = "id";
	
	public static final String masterDocumentUtilCompressionTypeAttribute = "type";
	
	public static final String masterDocumentCollectionTagName = "collection";
	
	public static final String masterDocumentCollectionTypeAttribute = "type";
	
	public static final String masterDocumentCollectionTypeAttributeValue = "collection";
	
	public static final String masterDocumentCollectionNameAttribute = "name";
	
	public static final String masterDocumentCollectionPathAttribute = "path";
	
	public static final String masterDocumentCollectionElementless = "elementless";

	public static final String masterDocumentCollectionClass = "class";
	
	public static final String masterDocumentIndexSubTypeTagname = "indexes";
	
	public static final String masterDocumentIndexTagname = "index";
	
	public static final String masterDocumentIndexTypeAttribute = "type";
	
	public static final String masterDocumentIndexTypeKeyTypeAttribute = "keyType";
	
	public static final String masterDocumentIndexIDAttribute = "id";
	
	public static final String masterDocumentIndexDefinition = "definition";
	
	public static final String masterDocumentIndexClusterAttribute = "clustering";
	
	public static final String masterDocumentIndexUniqueAttribute = "unique";
	
	public static final String masterDocumentIndexContentModeAttribute = "contentMode";

	public static final String masterdocumentIndexIsAttributeIdxAttribute = "isAttributeIndex";
	
	public static final String masterDocumentIndexPathTagname = "path";
	
	public static final String masterDocumentIndexPathExpressionAttribute = "expression";
	
	public static final String masterDocumentIndexPathPCRsTagname = "pcrs";
	
	public static final String masterDocumentIndexElementExcludingTagname = "excluding";
	
	public static final String masterDocumentIndexElementIncludingTagname = "including";
	
	public static final String masterDocumentIndexLeafVocIDsTagName = "leafVocIDs";

	public static final String masterDocumentIndexStatTagName = "statistics";
	
	public static final String masterDocumentIndexStatSize = "size";
	
	public static final String masterDocumentIndexStatCard = "card";
	
	public static final String masterDocumentIndexStatHeight = "height";
	
	public static final String masterDocumentIndexStatLeaves = "leaves";
	
	public static final String masterDocumentIndexStatPages = "pages";
	
	public static final String masterDocumentIndexStatPointers = "pointers";
	
	public static final String masterDocumentAutoIndexTagname = "ai";
	
	public static final String masterDocumentAutoIndexNoAttribute = "id";
	
	public static final String masterDocumentAutoIndexStatAttribute = "aistat";
	
	public static final String masterDocumentAutoIndexBenefitAttribute = "aibenefit";
	
	public static final String masterDocumentAutoIndexCostAttribute = "aicost";
	
	public static final String masterDocumentAutoIndexQgmAttribute = "aiqgmusage";
	
	public static final String masterDocumentAutoIndexPalAttribute = "aipalusage";
	
	public static final String masterDocumentAutoIndexSequenceAttribute = "aisequence";
	
	/**
	 * The default documents below repeat this header as their own literal, so changing it here
	 * does not change them.
	 */
	public static final String xmlDocumentHeader = "<?xml version=\"1.0\"?>";
	
	/**
	 * Not final, so it can be reassigned at run time; defaultSampleDocument copies its value once
	 * at class initialization and does not follow later changes.
	 */
	public static String idAttributeName = "xtc:id";
	
	public static final String xtcHttpXQueryElementName = "xtc:xquery";
	
	public static final String xtcHttpXQueryAttributeName = "query";
	
	
	public static final String defaultMasterDocumentName = "_master.xml";
	
	/**
	 * Built from the tag constants; with the current values it reads <?xml
	 * version="1.0"?><xtc><users/><dir/></xtc>, a root element holding empty user and directory
	 * elements.
	 */
	public static final String defaultMasterDocument =
		"<?xml version=\"1.0\"?>" +
		"<" + masterDocumentRootTagname + ">" +
		"<" + masterDocumentUserRootTagname + "/>" +
		"<" + masterDocumentDocumentDirectoryTagname +"/>" +
		"</" + masterDocumentRootTagname + ">";
	
	/**
	 * Three book elements, each with idAttributeName; with the initial value they carry
	 * xtc:id="book1" through xtc:id="book3".
	 */
	public static final String defaultSampleDocument =
		"<?xml version=\"1.0\"?><bib><book " + idAttributeName + "=\"book1\"><title>Book1</title><author>Author1</author><price>1.99</price></book><book " + idAttributeName + "=\"book2\"><title>Book2</title><publisher>Publisher2</publisher><price>2.99</price></book><book " + idAttributeName + "=\"book3\"><title>Book3</title><author>Author3</author><price>3.99</price></book></bib>";

	public static final String defaultIndexDocument =
		"<?xml version=\"1.0\"?><html><header><title>Welcome to the XTCserver</title></header><body><h2>Welcome to the XTCserver web interface!</h2></body></html>";
	
	public static final String defaultCharset = "utf-8";	

	public static final boolean XTC_NODE_SANITY_CHECK = false;
}
