/*
 * Keeps the database catalog on page 1 of container 0 and mirrors its fields in memory. start
 * fixes that page and reads the version, master root page, path synopsis page, vocabulary index
 * number and virtual index counter. If fixing fails, start creates the page instead. Each setter
 * first updates its field, then writes the value at its offset under an exclusive latch. The
 * getters return only the in-memory fields, so start must run first. The master document gets
 * fixed placeholder statistics in place of stored ones.
 */
package xtc.server.metaData.manager;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.metaData.statistics.StatisticsContentHandler;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;
import xtc.server.util.XTCdiagMgr;

public class CatalogMgr02 implements CatalogMgr {

	private static final PageID PAGE_NO_DBCATALOG = new PageID(1);

	private BufferManager bufferManager;

	private Locator masterDocLocator = null;

	/**
	 * Stays -1 until start reads a stored number or setVocIdxNo is called; a freshly created
	 * catalog keeps -1.
	 */
	private int vocIdxNo = -1;

	private static final boolean debug = false;

	private DictionaryMgr dictionaryMgr;

	private XTCnodeMgr nodeMgr;

	/**
	 * A counter which describes the largest used
	 * local ID for a virtual index.
	 */
	private int virtualIndexIDCounter = 0;

	public CatalogMgr02(BufferManager bufferManager,
			DictionaryMgr dictionaryMgr, XTCnodeMgr nodeMgr) {
		this.bufferManager = bufferManager;
		this.dictionaryMgr = dictionaryMgr;
		this.nodeMgr = nodeMgr;
	}

	@Override
	public void start(final XTCtransaction ctransaction) throws XTCexception {
		try {
			int containerNo = 0;
			Buffer buffer = bufferManager.getBufferForContainer(containerNo);
			// A BufferException here or from getBufferForContainer reaches the outer catch and is
			// taken as an absent catalog. Read failures later in the block go to the inner catch
			// and end the process.
			PageHandle page = buffer.fixPage(ctransaction, PAGE_NO_DBCATALOG);
			page.latch.latchExclusive();
			try {
				// catalog page layout: version at 16, master root at 20,
				// path synopsis start page at 24, vocabulary index at 32,
				// virtual index ID counter at 36
				int version = page.readInt(16);

				// Any stored version other than 2 prints a message and ends the whole process with
				// System.exit(0).
				if (version != 2) {
					System.out.println("Incompatible storage system versions: "
							+ "XTCserver (V2) - Container files (V" + version
							+ ")");
					System.exit(0);
				}

				int masterDocRootPage = page
						.readInt(20);
				int psIdxPage = page
						.readInt(24);
				vocIdxNo = page.readInt(32);
				virtualIndexIDCounter = page
						.readInt(36);
				// A stored zero is treated as unset and replaced by the same start value that
				// createDBcatalog uses.
				if (virtualIndexIDCounter == 0) {
					virtualIndexIDCounter = XTCcalc.setByte(0, 3, (byte) 127);
				}

				// A root page of 0 means no master document has been stored, and masterDocLocator
				// stays null. Otherwise the locator is built with no compressor and no root node,
				// so its index and statistics views stay unfilled.
				if (masterDocRootPage != 0) {
					masterDocLocator = new Locator(nodeMgr, null,
							dictionaryMgr, "_master.xml", null, new PageID(
									masterDocRootPage));
					masterDocLocator.setPsIdx(new PageID(psIdxPage));
					/*
					 * Create some default statistics for the master document.
					 */
					masterDocLocator
							.setStatisticsContentHandler(new StatisticsContentHandler());
					masterDocLocator
							.setStatisticsContentHandlerPageID(new PageID(-1));
					// Placeholder index statistics for the master document, with fixed sizes and a
					// stable state, paired with the diagnostic warning below.
					IndexStatistics stats = new IndexStatistics(null);
					stats.setIdxSize(10000L);
					stats.setIndexHeight(1);
					stats.setIndexLeaveCount(2L);
					stats.setIndexPointers(1L);
					stats.setIndexTuples(250L);
					stats.setPageCount(2L);
					stats.setState(SingleIdxDefinition.STATE.STABLE);

					masterDocLocator.setIndexStatistics(stats);
					XTCdiagMgr
							.addWarning(
									27,
									4,
									"Master document statistics disabled as long as locator-oriented metadata storage is not working");
				}

				if (debug)
					System.out.println("CATALOG " + masterDocRootPage + "/"
							+ vocIdxNo);

				// The latch is released before the page is unfixed, mirroring the fix-then-latch
				// order above.
				page.latch.unlatch();
				buffer.unfixPage(page);
			} catch (BufferException e) {
				System.out.println("Could not start XTCcatalogMgr:\n"
						+ e.toString());
				System.exit(0);
			}
		} catch (BufferException e) {
			// Only reached when the catalog page couldn't be fixed; creation then leaves every
			// field except the counter at its default.
			createDBcatalog(ctransaction);
		}
	}

	private void createDBcatalog(final XTCtransaction ctransaction)
			throws XTCexception {
		try {
			int containerNo = 0;
			Buffer buffer = bufferManager.getBufferForContainer(containerNo);
			PageHandle page = buffer.allocatePage(ctransaction,
					PAGE_NO_DBCATALOG, true, -1L);

			// Only the version is written. After this path the fields keep their defaults: no
			// master locator and vocIdxNo -1. The counter takes the same start value as in start.
			page.writeInt(16, 2);
			virtualIndexIDCounter = XTCcalc.setByte(0, 3, (byte) 127);

			page.latch.unlatch();
			buffer.unfixPage(page);
		} catch (BufferException e) {
			System.out.println("Unable to create page for DB catalog. Reason: "
					+ e.getMessage());
			System.exit(0);
		}
	}

	@Override
	public Locator getMasterDocLocator() {
		return masterDocLocator;
	}

	@Override
	public void setMasterDocLocator(final XTCtransaction ctransaction, Locator locator)
			throws XTCexception {
		try {
			// The field changes before the page write, so after a BufferException it already holds
			// the new locator, while the page keeps the old values.
			this.masterDocLocator = locator;
			int containerNo = 0;
			Buffer buffer = bufferManager.getBufferForContainer(containerNo);
			PageHandle page = buffer.fixPage(ctransaction, PAGE_NO_DBCATALOG);
			page.latch.latchExclusive();
			// The locator's root page must be set, or getRootPageID().value() throws. Offset 24
			// takes the path synopsis number reported by the locator's own manager.
			page.writeInt(20, masterDocLocator
					.getRootPageID().value());
			page.writeInt(24,
					masterDocLocator.getPathSynopsisMgr().getPathSynopsisNo(
							ctransaction, masterDocLocator));

			page.latch.unlatch();
			buffer.unfixPage(page);
		} catch (BufferException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void setVocIdxNo(final XTCtransaction ctransaction, int vocIdxNo)
			throws XTCexception {
		try {
			// As with the other setters, the field is updated even if the page write below fails.
			this.vocIdxNo = vocIdxNo;
			int containerNo = 0;
			Buffer buffer = bufferManager.getBufferForContainer(containerNo);
			PageHandle page = buffer.fixPage(ctransaction, PAGE_NO_DBCATALOG);
			page.latch.latchExclusive();
			page.writeInt(32, this.vocIdxNo);
			page.latch.unlatch();
			buffer.unfixPage(page);
		} catch (BufferException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public int getVocIdxNo() {
		return vocIdxNo;
	}

	@Override
	public void stopMgr() throws XTCexception {
		// do nothing.
	}

	@Override
	public ArrayList<SingleIdxDefinition> getMasterIndexes() {
		// return empty ArrayList
		return new ArrayList<SingleIdxDefinition>();
	}

	@Override
	public int getVirtualIndexIDCounter() {
		return virtualIndexIDCounter;
	}

	@Override
	public void setVirtualIndexIDCounter(final XTCtransaction ctransaction,
			int nextID) throws XTCexception {
		try {
			// Written at offset 36 and read back by the next start, which turns a stored zero into
			// the start value.
			this.virtualIndexIDCounter = nextID;
			int containerNo = 0;
			Buffer buffer = bufferManager.getBufferForContainer(containerNo);
			PageHandle page = buffer.fixPage(ctransaction, PAGE_NO_DBCATALOG);
			page.latch.latchExclusive();
			page.writeInt(36, nextID);
			page.latch.unlatch();
			buffer.unfixPage(page);
		} catch (BufferException e) {
			throw new XTCexception(e);
		}
	}
}
