package xtc.server.metaData.manager;

import java.util.HashMap;

import xtc.server.metaData.Locator;
import xtc.server.metaData.masterDocument.Directory;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.compression.TextCompressor;

/**
 * Cache class to hold all metadata objects, such as compressors, locators etc.
 * 
 */
public class Cache {

	/**
	 * size of the cache in units of a 4k page.
	 */
	private int size;

	/**
	 * Locator objects. A locator object contains all metadata information for
	 * an XML document.
	 * 
	 * @see xtc.server.metaData.Locator
	 */
	private HashMap<PageID, Locator> locator = null;

	/**
	 * Compression tables belonging to the Locator objects.
	 */
	private HashMap<PageID, TextCompressor> compressionTables = null;

	/**
	 * Everything is stored in a directory-like structure. Each directory
	 * contains a list of document names, and the directory itself is a key in
	 * the HashMap with the full directory path.
	 */
	private HashMap<String, Directory> directories = null;
	
	/**
	 * Maximum number of locators for the initial cache fill.
	 * 
	 * Default is 200.
	 */
	private int maxInitialCacheFill = 200;

	/**
	 * Transaction manager.
	 */
	private XTCtaMgr taMgr;

	/**
	 * Indicates whether the cache is complete or not.
	 */
	private boolean cacheComplete = false;

	/**
	 * Root node holding the compression tables.
	 */
	private XTCnode compressionRoot = null;

	/**
	 * Utility container root node.
	 */
	private XTCnode utilRoot = null;

	/**
	 * Cache constructor. Creates a new cache.
	 * 
	 * @param size
	 *            Size of the cache in pages
	 * @param taMgr
	 *            Transaction manager
	 */
	Cache(int size, XTCtaMgr taMgr) {
		this.taMgr = taMgr;
		this.size = size;

		locator = new HashMap<PageID, Locator>();
		compressionTables = new HashMap<PageID, TextCompressor>();
		directories = new HashMap<String, Directory>();
	}

	public Locator getLocator(PageID rootPageID) {
		return locator.get(rootPageID);
	}

	public void initialFill() throws Throwable {
	}

	public void initialFill(int maxInitialCacheFill) throws Throwable
	{
		this.maxInitialCacheFill = maxInitialCacheFill;
		
		initialFill();
	}
	
	/**
	 * Splits the path at the last slash. "/a/b.xml" gives directory "/a" and document "b.xml".
	 * A name without a leading slash gets one, so every key has one form: "b.xml" becomes
	 * "/b.xml", giving directory "" and document "b.xml", and "a/b.xml" becomes "/a/b.xml".
	 */
	public Locator getLocator(String docPath) {
		if (!docPath.startsWith("/")) {
			docPath = "/" + docPath;
		}
		String dirName = docPath.substring(0, docPath.lastIndexOf("/"));
		String docName = docPath.substring(dirName.length() + 1, docPath
				.length());
		Directory cachedDirectory = directories.get(dirName);
		if (cachedDirectory != null)
			return cachedDirectory.getLocator(docName);		
		return null;
	}

	public synchronized Locator addLocator(final Locator locator,
			final String docPath) {
		// make sure that we don't get a memory overrun
		if (Locator.OBJECT_SIZE + (directories.size() * 50) < (size * 4096)) {
			String path = docPath;
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			String dirName = path.substring(0, path.lastIndexOf("/"));
			String docName = path.substring(dirName.length() + 1,
					path.length());
			Directory cachedDirectory = directories.get(dirName);
			if (cachedDirectory != null) {
				cachedDirectory.addLocator(docName, locator);
			} else {
				// create a directory for this document
				Directory directory = new Directory();
				directory.addLocator(docName, locator);
				directories.put(dirName, directory);
			}
			// only add the locator to the cache, if there is not already a
			// locator with the same root page.
			if (this.locator.containsKey(locator.getRootPageID()))
				return this.locator.get(locator.getRootPageID());
			else {
				this.locator.put(locator.getRootPageID(), locator);
			}
		}
		return locator;
	}

	/**
	 * Drops the directory once its counter reaches zero. The page-map entry is removed even when
	 * the directory is not cached.
	 */
	public void delete(String path, Locator locator) {
		String docPath = path;
		if (!docPath.startsWith("/")) {
			docPath = "/" + docPath;
		}
		String dirName = docPath.substring(0, docPath.lastIndexOf("/"));
		String docName = docPath.substring(dirName.length() + 1, docPath
				.length());
		Directory cachedDirectory = directories.get(dirName);
		if (cachedDirectory != null) {
			cachedDirectory.delLocator(docName);
			if (cachedDirectory.getCounter() == 0)
				directories.remove(dirName);
		}
		this.locator.remove(locator.getRootPageID());
	}

	public void dumpInfo() {
		if (locator != null) {
			System.out.println("");
			for (PageID id : locator.keySet()) {
				Locator tmpLocator = locator.get(id);
				System.out.println("[Cache] " + tmpLocator.toString());
			}
		}
		if (directories != null) {
			for (String dir : directories.keySet()) {
				System.out.println("[Cache] *dir* " + dir + " #Docs="
						+ directories.get(dir).getCounter());
			}
		}
	}

	/**
	 * The locator is renamed even when the old directory is not cached.
	 */
	public void updateDocName(String oldDocPath, Locator locator, String newDocPath) {
		String oldPath = oldDocPath;
		if (!oldPath.startsWith("/")) {
			oldPath = "/" + oldPath;
		}
		String oldDirName = oldPath.substring(0, oldPath.lastIndexOf("/"));
		String oldDocName = oldPath.substring(oldDirName.length() + 1, oldPath.length());
		Directory oldDir = directories.get(oldDirName);
		locator.setName(newDocPath);
		if (oldDir != null) {
			oldDir.delLocator(oldDocName);
			String newPath = newDocPath;
			if (!newPath.startsWith("/")) {
				newPath = "/" + newPath;
			}
			String newDirName = newPath.substring(0, newPath.lastIndexOf("/"));
			Directory newDir = directories.get(newDirName);
			if (newDir == null) {
				newDir = new Directory();
				directories.put(newDirName, newDir);
			}
			// the directory is keyed by document name, as in addLocator
			newDir.addLocator(newPath.substring(newDirName.length() + 1), locator);
		}
	}

	/**
	 * dirPath must be non-empty, or charAt(-1) throws. "/a/" becomes "/a", and "a" becomes "/a".
	 */
	public void deleteDir(String dirPath) {
		if (dirPath.charAt(dirPath.length() - 1) == '/') {
			dirPath = dirPath.substring(0, dirPath.length() -1);
		}
		if (!dirPath.startsWith("/"))
			dirPath = "/" + dirPath;
		Directory cachedDirectory = directories.get(dirPath);
		if (cachedDirectory != null) { 
			for (String docName : cachedDirectory.getLocators().keySet()) {
				Locator docLocator = cachedDirectory.getLocator(docName);
				if (docLocator != null) {
					this.locator.remove(docLocator.getRootPageID());
				}
			}
			directories.remove(dirPath);
		}
	}

	public Directory getDirectory(String dirPath) {
		if (!dirPath.startsWith("/"))
			dirPath = "/" + dirPath;
		return directories.get(dirPath);
	}

	/**
	 * Moves only the exact directory key. Locators keep their names, the page map is untouched,
	 * and keys of subdirectories stay as they are.
	 */
	public void updateDirName(final XTCtransaction ctransaction,
			final String oldDirPath, final String newDirPath) {
		String oldPath = oldDirPath;
		String newPath = newDirPath;
		if (!oldPath.startsWith("/"))
			oldPath = "/" + oldPath;
		if (!newPath.startsWith("/"))
			newPath = "/" + newPath;
		if (oldPath.charAt(oldPath.length() - 1) == '/') {
			oldPath = oldPath.substring(0, oldPath.length() - 1);
		}
		if (newPath.charAt(newPath.length() - 1) == '/') {
			newPath = newPath.substring(0, newPath.length() - 1);
		}
		Directory cachedDirectory = directories.remove(oldPath);
		if (cachedDirectory != null) {
			directories.put(newPath, cachedDirectory);
		}
	}

	/**
	 * Returns true, if the cache contains a compression table for the
	 * key provided as an argument.
	 */
	public boolean containsCompressionTable(PageID key) {
		return compressionTables.containsKey(key);
	}
	
	/**
	 * Returns the compression table with the corresponding key
	 * from the cache.
	 */
	public TextCompressor getCompressionTable(PageID key) {
		return compressionTables.get(key);
	}
	
	/**
	 * Puts a compression table in the cache with the corresponding key.
	 * 
	 * @param key
	 * @param compressor
	 */
	public void putCompressionTable(PageID key, TextCompressor compressor) {
		compressionTables.put(key, compressor);
	}

	/**
	 * Returns the root node which stores information
	 * about where the compression tables are.
	 */
	public XTCnode getCompressionRoot() {
		return compressionRoot;
	}

	/**
	 * Sets the compression root node.
	 * 
	 * @param compressionRoot
	 */
	public void setCompressionRoot(XTCnode compressionRoot) {
		this.compressionRoot = compressionRoot;
	}

	/**
	 * Gets the utility container root.
	 */
	public XTCnode getUtilRoot() {
		return utilRoot;
	}

	/**
	 * Set the document root of the utility container
	 * 
	 * @param utilRoot
	 */
	public void setUtilRoot(XTCnode utilRoot) {
		this.utilRoot = utilRoot;
	}

}
