package xtc.server;

import java.io.File;

import xtc.driver.PutInfoObject;
import xtc.server.config.ConfigManager;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.MetaDataMgr01;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.store.StoreProperties;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.util.XTCdiagMgr;
import xtc.server.util.XTCsvrCfg;

/**
 * The XTCdbMgr class is responsible for starting and shutting down the XTCserver system.
 * It sets up the servers buffer and file components and then kicks of each of the Server manager 
 * objects (e.g., ConnectionManager or MetaDataMgr).
 */
public class XTCdbMgr {
	/** Indicates that the system has not been installed or started yet. */
	public final static int STARTMODE_INSTALL = 1;
	/** Indicates that the system is started normally after a already completed installation. */
	public final static int STARTMODE_START = 2;
	/** Indicates that the system is opened in a special test mode. */
	public final static int STARTMODE_TEST = 3;

	/** Object reference to the Metadata manager interface for interaction with client request objects */
	private MetaDataMgr metadataMgr = null;
	/** Object reference to the transaction manager for this session of the Server node. */
	private XTCtaMgr xtcTaMgr = null;
	/** Object reference to the transaction log, a segmented log with a configured
	 * segment size, instantiated as DefaultLog.
	 */
	private Log transactionLog = null;
	/** Object reference to the client connection manager. */
	private ConnectionManager connectionManager = null;
	/** Buffer manager to handle the interaction of the buffer component with the container
	 *  structures that will be used to store document tree structures.
	 */
	private BufferManager bufferManager;
	
	/** Boolean that tracks whether the XTCdbMgr object has been started and not shutdown. */
	private boolean running = false;

	/**
	 * Starts the XTCdbMgr object.
	 * @param startMode integer specifying whether this is a freshly installed XTCserver
	 * that needs default objects created or just an existing XTCserver.
	 * @throws XTCexception
	 */
	public synchronized void start(int startMode) throws XTCexception {
		
		// Timestamps are taken first, so diagnostics report when start began, before directory
		// setup.
		XTCdiagMgr.xtcDbMgrStartDate = new java.util.Date();
		XTCdiagMgr.xtcDbMgrStartMillis = System.currentTimeMillis();

		// File.mkdir creates only the last path level and its result is ignored, so a missing
		// parent leaves this directory absent without an error.
		File f = new File(Config.getString("dirTempFiles"));
                if (!f.exists()) {
                    f.mkdir();
                }
		
		// A failure here is only printed and startup goes on; the log itself is placed by a
		// different key read further down.
		try {
                    f = new File (Config.getString("dirLogFiles"));
                    if (!f.exists()) {
                        f.mkdir ();
                    }
		} catch (Exception e) {
                    System.out.println("Creating directory " + Config.getString("dirLogFiles") + " failed.");
		}

		XTCdiagMgr.startMgr();
		XTCdiagMgr.println("");
		
		XTCdiagMgr.startStop(2, XTCdbMgr.class.getSimpleName(), "XTCdbMgr", new java.util.Date().toString());

		// The scheduler is loaded before boot, which looks it up with getResource in start and
		// test mode.
		ConfigManager.loadResource(JobScheduler.class);
                String directory = Config.getString("xtc.server.taSvc.taMgr.logDirectory");
                final String basename = Config.getString("xtc.server.taSvc.taMgr.logBasename");
                // The configured value is in kilobytes, so 1024 gives 1048576 bytes; the product
                // is a long.
                final long segmentSize =
			Config.getLong("xtc.server.taSvc.taMgr.logSegmentSize") * 1024;

		// create the system log
		transactionLog = new DefaultLog(directory, basename, segmentSize);
		
		// instantiate buffer manager interface object.
		bufferManager = new BufferManagerImpl(transactionLog);

		// create and start transaction manager
		xtcTaMgr = new TaMgrImpl(transactionLog, bufferManager);

		// create and start metadata manager
		metadataMgr = new MetaDataMgr01(xtcTaMgr, bufferManager);

		// boot system with specified start mode.
		boot(startMode);
		
		XTCdiagMgr.startStop(3, XTCdbMgr.class.getSimpleName(), "XTCdbMgr", new java.util.Date().toString());

		// Set only after boot returns; if start throws, running stays false and shutdown returns
		// at once without closing what was already built.
		running = true;
	}

        /**
         * Method that handles the actual boot sequence depending on the start mode value that
         * has been specified.
         * @param startMode - integer specifying whether this is a freshly installed XTCserver
         * that needs default objects created or just an existing XTCserver.
         * @throws XTCexception - thrown if recovery or other boot sequence process fails.
         */
	private void boot(int startMode) throws XTCexception {
		try {
			// Every mode except install, including test and unknown values, reopens existing
			// containers and calls recover only after the containers and the log are open.
			if (startMode != STARTMODE_INSTALL) {
				// open system and user containers
				openContainer();
				// open transaction log
				transactionLog.open();
				// recover system and user containers and upstart all services
				xtcTaMgr.recover();
			} else {
				// create system and user containers
				createContainer();
				// init and open transaction log
				transactionLog.clear();
				// Install clears the log before opening it, so a fresh installation does not start
				// from earlier records.
				transactionLog.open();
			}

			// begin 'boot' transaction
			XTCtransaction ta = xtcTaMgr.begin(IsolationLevel.SERIALIZABLE,
					null, false);

			// start metadata manager
			metadataMgr.start(ta);
			// Install creates documents but starts no connection manager, so connectionManager
			// stays null in that mode.
			switch (startMode) {
			case STARTMODE_INSTALL:
				// create default document
				createDefaultDocuments(ta);
				break;
			case STARTMODE_START:
				// create connection manager and accept client connections
				JobScheduler scheduler = ConfigManager.getResource(JobScheduler.class);
				connectionManager =
				    new ConnectionManager01(xtcTaMgr, metadataMgr.getNodeMgr(), metadataMgr, scheduler);
				connectionManager.startClientInterfaces();
				break;
			case STARTMODE_TEST:
				scheduler = ConfigManager.getResource(JobScheduler.class);
				connectionManager =
					        new ConnectionManager01(xtcTaMgr, metadataMgr.getNodeMgr(), metadataMgr, scheduler);
				connectionManager.startClientInterfaces();
				break;
			default:
				// An unknown mode ends the JVM while the boot transaction is still uncommitted.
				System.exit(-1);
			}

			// commit 'boot' transaction
			ta.commit();
			
		} catch (Exception e) {
			// XTCexception extends Throwable, not Exception, so those thrown by the container
			// methods pass through unwrapped; only other exceptions are wrapped here.
			throw new XTCexception(e);
		}
	}

	/**
	 * Opens system and user containers
	 */
	private void openContainer() throws BufferException, XTCexception {
		// open system buffer
		bufferManager.startBuffer(Config
				.getInteger("xtc.server.syscnt.buffersize"), 0, Config
				.getString(StoreProperties.STORE_ROOT)
				+ File.separator
				+ Config.getString("xtc.server.syscnt.filename"));

		// Container numbers 0 to 249 are probed and gaps are skipped; container i gets buffer id i
		// + 1 because id 0 is the system container, so cnt3Filename opens as buffer 4.
		final int maxcntCount = 250;
		int cntI;
		for (cntI = 0; cntI < maxcntCount; cntI++) {
			String cntfnParameter = "cnt" + cntI + "Filename";
			String cntFilename = Config.check(cntfnParameter);
			if (cntFilename != null) {
				// open cntI.filename as the file name
				String fname = Config.getString(StoreProperties.STORE_ROOT)
						+ File.separator + cntFilename;

				String cntbsParameter = "cnt" + cntI + "BufferSize";
				// A missing buffer size aborts the boot, and buffers already started stay started.
				if (Config.check(cntbsParameter) == null) {
					throw new XTCexception(
							XTCdbMgr.class,
							"boot",
							"Parameter cnt" + cntI + "BufferSize not specified in " + "defaults.properties"  + "/" + "config.properties" + ".");
				}

				int cntBufferSize = Config.getInteger(cntbsParameter);
				bufferManager.startBuffer(cntBufferSize, cntI + 1, fname);

			}
		}
	}

        /**
         * Creates document containers.
         * @throws BufferException
         * @throws XTCexception 
         */
	private void createContainer() throws BufferException, XTCexception {
		// create system buffer
		bufferManager.createBuffer(Config.getInteger("xtc.server.syscnt.buffersize"),
				Config.getInteger("xtc.server.syscnt.blocksize"),
				0,
				Config.getString(StoreProperties.STORE_ROOT) + File.separator
						+ Config.getString("xtc.server.syscnt.filename"),
				Config.getInteger("xtc.server.syscnt.inisize"),
				Config.getInteger("xtc.server.syscnt.extsize"));

		final int maxcntCount = 250;
		int cntI;
		// Same numbering as in openContainer, so each container keeps its buffer id between
		// install and later starts.
		for (cntI = 0; cntI < maxcntCount; cntI++) {
			String cntfnParameter = "cnt" + cntI + "Filename";
			String cntFilename = Config.check(cntfnParameter);
			if (cntFilename != null) {
				String fname = Config.getString(StoreProperties.STORE_ROOT)
						+ File.separator + cntFilename;

				// All four sizes are checked before createBuffer, so a container with an
				// incomplete configuration is never created.
				String BlockSizeParameter = "cnt" + cntI + "BlockSize";
				if (Config.check(BlockSizeParameter) == null) {
					throw new XTCexception(
							XTCdbMgr.class,
							"boot",
							"Parameter cnt" + cntI + "BlockSize not specified in " + "defaults.properties"  + "/" + "config.properties" + ".");
				}
				int cntBlockSize = Config.getInteger(BlockSizeParameter);

				String cntBufferSizeParameter = "cnt" + cntI + "BufferSize";
				if (Config.check(cntBufferSizeParameter) == null) {
					throw new XTCexception(
							XTCdbMgr.class,
							"boot",
							"Parameter cnt" + cntI + "BufferSize not specified in " + "defaults.properties"  + "/" + "config.properties" + ".");
				}
				int cntBufferSize = Config.getInteger(cntBufferSizeParameter);

				String cntInitialSizeParameter = "cnt" + cntI + "InitialSize";
				if (Config.check(cntInitialSizeParameter) == null) {
					throw new XTCexception(
							XTCdbMgr.class,
							"boot",
							"Parameter cnt" + cntI + "InitialSize not specified in " + "defaults.properties"  + "/" + "config.properties" + ".");
				}
				int cntInitialSize = Config.getInteger(cntInitialSizeParameter);

				String cntExtendSizeParameter = "cnt" + cntI + "ExtendSize";
				if (Config.check(cntExtendSizeParameter) == null) {
					throw new XTCexception(
							XTCdbMgr.class,
							"boot",
							"Parameter cnt" + cntI + "ExtendSize not specified in " + "defaults.properties"  + "/" + "config.properties" + ".");
				}
				int cntExtendSize = Config.getInteger(cntExtendSizeParameter);

				bufferManager.createBuffer(cntBufferSize, cntBlockSize, cntI + 1, fname, cntInitialSize, cntExtendSize);

			}
		}
	}

        /**
         * Creates the default XTC documents that should automatically be created when XTC is installed.
         * @param ta
         * @throws XTCexception
         */
	private void createDefaultDocuments(XTCtransaction ta) throws XTCexception {
		try {
			// One PutInfoObject is reused and retargeted; both documents go into the boot
			// transaction, so neither is committed if either put fails.
			PutInfoObject piL = new PutInfoObject("", "/sample.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
			metadataMgr.putDocument(ta, piL,
			    new DocumentParser(XTCsvrCfg.defaultSampleDocument));
			piL.setTarget("/index.html");
			metadataMgr.putDocument(ta, piL,
			    new DocumentParser("<?xml version=\"1.0\"?>"
							+ "<html><header><title>Welcome to the XTCserver</title></header>"
							+ "<body><h2>Welcome to the XTCserver web interface!</h2></body>"
							+ "</html>"));
		} catch (DocumentException dE) {
			throw new XTCexception(dE);
                }
	}

        /**
         * Procedure that handles the shutdown of the XTCServer objects that were started during
         * the start method: the client connections, the metadata manager, the transaction
         * manager, the buffer manager and the log.
         * @throws XTCexception
         */
	public synchronized void shutdown() throws XTCexception {
		// Returns at once if the manager was never started or is already shut down; synchronized
		// with start.
		if (!running) {
			return;
		}
		XTCdiagMgr.startStop(5, XTCdbMgr.class.getSimpleName(), "shutdown", new java.util.Date().toString());
		// shutdown connection manager
		if (connectionManager != null) {
			// Client interfaces stop before the managers they use are shut down.
			connectionManager.stopClientInterfaces();
			connectionManager.shutdown();
		}

		// shutdown metadata manager
		if (metadataMgr != null) {
			metadataMgr.shutdown();
		}

		// A failure in the transaction manager skips the buffer manager and log shutdown that
		// follow it.
		try {
			// shutdown TA-Manager
			xtcTaMgr.shutdown();
			
			// shutdown buffer manager
			bufferManager.shutdown();
	
			// shutdown transaction log
			try {
				transactionLog.close();
			} catch (LogException e) {
				// The XTCexception is not an Exception, so the catch below does not stop it;
				// shutdown then leaves before the final diagnostics and running stays true.
				throw new XTCexception(e);
			}
			} catch (Exception e) {
				e.printStackTrace();
				}

		XTCdiagMgr.startStop(6, XTCdbMgr.class.getSimpleName(), "shutdown", new java.util.Date().toString());
		XTCdiagMgr.stopMgr();
		running = false;
	}

}
