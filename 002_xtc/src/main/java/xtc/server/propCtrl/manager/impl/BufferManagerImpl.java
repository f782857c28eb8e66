/*
 * Keeps a map from container number to Buffer, guarded by this object's lock, and builds each
 * buffer from configuration. It uses either a DefaultBlockSpace wrapped by BufferAdapter or
 * BufferAdapter2, or an XTCioMgr01 container wrapped by BufferImpl. createBuffer and startBuffer
 * reserve the number with a null entry under the lock, build the buffer outside it, then publish
 * it, dropping the reservation when a caught exception occurs. Lookups, stopping and shutdown take
 * the same lock, while checkMinRedoLSN copies the values first. The instance registers with the
 * ListBuffers procedure when built, deregisters in shutdown, and supplies per-buffer statistics
 * through getInfo.
 */
package xtc.server.propCtrl.manager.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.fileSvc.XTCioMgr01;
import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.impl.BufferAdapter;
import xtc.server.propCtrl.buffer.impl.BufferAdapter2;
import xtc.server.propCtrl.buffer.impl.BufferImpl;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.store.StoreProperties;
import xtc.server.taSvc.log.Log;
import xtc.server.util.Config;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc.procedure.statistics.ListBuffers;

/**
 * Implementation of {@link BufferManager}.
 */
public class BufferManagerImpl implements BufferManager, InfoContributor {

	/**
	 * Instance logger.
	 */
	private static final Logger log = Logger.getLogger(BufferManagerImpl.class.getName());


	/**
	 * Caches buffers to their corresponding containers' numbers.
	 */
	private HashMap<Integer, Buffer> bufferMapping;

	/**
	 * Handed to every buffer this manager builds, whichever implementation is chosen.
	 */
	private Log transactionLog;

	/**
	 * The procedure is looked up by the lowercased simple class name and cast to ListBuffers, so
	 * registration relies on that name resolving to a ListBuffers instance.
	 */
	public BufferManagerImpl(Log transactionLog) {
		bufferMapping = new HashMap<Integer, Buffer>();

		this.transactionLog = transactionLog;

		ListBuffers listBuffers = (ListBuffers) ProcedureUtil.getProcedure(ListBuffers.class.getSimpleName().toLowerCase());
		listBuffers.addInfoContributor(this);
	}


	@Override
	public void createBuffer(int bufferSize, int pageSize, int containerNo) throws BufferException {
		// Growth is the extension ratio times the initial size, truncated to int; with an initial
		// size of 100 and a ratio of 0.5 it gives 50 blocks.
		String containerPath = Config.getString(StoreProperties.STORE_ROOT);
		int initialBlockSize = Config.getInteger(StoreProperties.INIT_SIZE);
		int growthBlockSize = (int) (Config.getDouble(StoreProperties.EXT_RATIO) * initialBlockSize);
		createBuffer(bufferSize, pageSize, containerNo, containerPath, initialBlockSize, growthBlockSize);
	}

	@Override
	public void createBuffer(int bufferSize, int pageSize, int containerNo, String containerPath, int initialBlocks, int growthBlocks) throws BufferException {

		try {
			// The null placeholder makes a second create or start for the same number fail while
			// this thread builds the buffer outside the lock; lookups in that window still throw
			// because get returns null.
			synchronized (this) {
				if (bufferMapping.containsKey(containerNo)) {
					throw new BufferException("A container with ID %s already exists.", containerNo);
				}
				bufferMapping.put(containerNo, null);
			}

			Buffer newBuffer = null;

			// use BlockSpace impl DefaultBlockSpace with a BufferAdapter
			if (Config.getBoolean(BufferProperties.STORAGE_NEW)) {
				BlockSpace blockSpace = new DefaultBlockSpace(containerPath, containerNo);
				// The block space takes a ratio, so the block count is turned back into one: 50
				// growth blocks over 100 initial blocks gives 0.5.
				blockSpace.create(pageSize, initialBlocks, (double) growthBlocks / (double) initialBlocks);

				// A value of 1 selects BufferAdapter; every other value selects BufferAdapter2.
				if (Config.getInteger(BufferProperties.IMPL) == 1) {
					newBuffer = new BufferAdapter(blockSpace, bufferSize, transactionLog, this);
				} else {
					newBuffer = new BufferAdapter2(blockSpace, bufferSize, transactionLog, this);
				}

			} else { // use "legacy" container
				log.debug(String.format("Creating new container %s in file '%s' with %s blocks (block size %s bytes).",
						containerNo, containerPath, initialBlocks, pageSize));

				boolean legacy = Config.getBoolean(StoreProperties.LEGACY_BIMAGE);
				XTCioMgr01 newContainer = new XTCioMgr01(containerNo, containerPath, pageSize, initialBlocks, growthBlocks, legacy);

				log.debug(String.format("Container file '%s' successfully created.", containerPath));
				log.debug(String.format("Initializing buffer of size %s for container '%s'.).", bufferSize, containerPath));
				newBuffer = new BufferImpl(this, newContainer, transactionLog, bufferSize);
			}

			// Replaces the placeholder, making the buffer visible to the lookup methods.
			synchronized (this) {
				bufferMapping.put(containerNo, newBuffer);
			}

			log.debug(String.format("Buffer for container '%s' successfully initialized", containerPath));

		} catch (XTCexception xtcException) {
			// Removing the placeholder frees the number so a later create or start can retry it.
			synchronized (this) {
				bufferMapping.remove(containerNo);
			}
			log.error(String.format("Error creating container file '%s'.", containerPath), xtcException);

			throw new BufferException(xtcException, "Could not create container file '%s'.", containerPath);
		} catch (StoreException e) {
			synchronized (this) {
				bufferMapping.remove(containerNo);
			}
			log.error(String.format("Error creating container file '%s'.", containerPath), e);

			throw new BufferException(e, "Could not create container file '%s'.", containerPath);
		}
	}

	@Override
	public Buffer getBufferForPage(PageID pageId) throws BufferException {
		// A null page ID falls back to container 0, so it yields that container's buffer if one is
		// mapped.
		int containerNo = pageId != null ? pageId.getContainerNo() : 0;

		Buffer b;
		synchronized (this) {
			b = bufferMapping.get(containerNo);    // base on containerNo

			if (b == null) {
				throw new BufferException("No buffer associated with page number %s.", pageId);
			}
		}
		return b;
	}

	@Override
	public Buffer getBufferForContainer(int containerNo) throws BufferException {
		synchronized (this) {
			Buffer buffer = bufferMapping.get(containerNo);    // base on containerNo

			if (buffer == null) {
				throw new BufferException("No buffer associated with container ID %s.", containerNo);
			} else {
				return buffer;
			}
		}
	}

	/**
	 * Returns the map's live values view rather than a copy, so it reflects later changes and may
	 * hold null for a number still being created.
	 */
	@Override
	public synchronized Collection<Buffer> getBuffers() {
		return bufferMapping.values();
	}

	@Override
	public void stopBuffer(int containerNo, boolean flush) throws BufferException {
		// A null placeholder counts as absent here, so stopping a container that is still being
		// created throws.
		synchronized (this) {
			Buffer b = bufferMapping.get(containerNo);

			if (b != null) {
				// The buffer is shut down before its entry is removed; if shutdown throws, the
				// entry stays mapped.
				shutdownBuffer(containerNo, b, flush);

				bufferMapping.remove(containerNo);

			} else {
				throw new BufferException("A container with ID %s does not exist.", containerNo);
			}
		}
	}

	@Override
	public void shutdown() throws BufferException {

		// remove registered info contributor
		ListBuffers listBuffers = (ListBuffers) ProcedureUtil.getProcedure(ListBuffers.class.getSimpleName().toLowerCase());
		listBuffers.removeInfoContributor(this);

		synchronized (this) {
			// Each buffer is flushed on the way down; the map is cleared only after all of them
			// return, so an exception leaves every entry in place.
			for (Map.Entry<Integer, Buffer> bufferEntry : bufferMapping.entrySet()) {
				shutdownBuffer(bufferEntry.getKey(), bufferEntry.getValue(), true);
			}
			bufferMapping.clear();
		}
	}

	/**
	 * Callers already hold this lock, and Java monitors are reentrant, so the synchronized
	 * modifier does not block them.
	 */
	private synchronized void shutdownBuffer(Integer containerNo, Buffer buffer, boolean flush) throws BufferException {
		log.debug(String.format("Initiated shutdown of container '%s'.", containerNo));

		buffer.shutdown(flush);

		log.debug(String.format("Container '%s' shut down.", containerNo));
	}

	@Override
	public void startBuffer(int bufferSize, int containerNo, String containerPath) throws BufferException {

		try {
			synchronized (this) {
				if (bufferMapping.containsKey(containerNo)) {
					throw new BufferException("A container with ID %s already exists.", containerNo);
				}
				// Same reservation scheme as createBuffer.
				bufferMapping.put(containerNo, null);
			}

			Buffer newBuffer = null;

			// use BlockSpace impl DefaultBlockSpace with a BufferAdapter
			if (Config.getBoolean(BufferProperties.STORAGE_NEW)) {
				// Unlike createBuffer, no create call is made, so the block space is built over an
				// existing container path.
				DefaultBlockSpace blockSpace = new DefaultBlockSpace(containerPath, containerNo);
				if (Config.getInteger(BufferProperties.IMPL) == 1) {
					newBuffer = new BufferAdapter(blockSpace, bufferSize, transactionLog, this);
				} else {
					newBuffer = new BufferAdapter2(blockSpace, bufferSize, transactionLog, this);
				}

			} else { // use "legacy" container
				log.debug(String.format("Opening container %s in file '%s'.", containerNo, containerPath));
				// This two-argument constructor takes no sizes and is used here to open an
				// existing file rather than create one.
				XTCioMgr01 container = new XTCioMgr01(containerNo, containerPath);

				log.debug(String.format("Container file '%s' successfully opened.", containerPath));
				log.debug(String.format("Initializing buffer of size %s for container '%s'.).", bufferSize, containerPath));
				newBuffer = new BufferImpl(this, container, transactionLog, bufferSize);
			}

			synchronized (this) {
				bufferMapping.put(containerNo, newBuffer);
			}

			log.debug(String.format("Buffer for container '%s' successfully initialized", containerPath));

		} catch (XTCexception xtcException) {
			synchronized (this) {
				bufferMapping.remove(containerNo);
			}
			log.error(String.format("Error opening container file '%s'.", containerPath), xtcException);

			throw new BufferException(xtcException, "Could not open container file '%s'.", containerPath);
		}
	}

	@Override
	public long checkMinRedoLSN() {
		// With no buffers, or only placeholders, Long.MAX_VALUE is returned.
		long minRedoLSN = Long.MAX_VALUE;

		Buffer[] buffers;
		synchronized (this) {
			// The snapshot lets each buffer's own LSN check run without holding the manager lock;
			// null placeholders are skipped below.
			buffers = bufferMapping.values().toArray(new Buffer[0]);
		}
		for (Buffer b : buffers) {
			if (b != null) {
				minRedoLSN = Math.min(minRedoLSN, b.checkMinRedoLSN());
			}
		}

		return minRedoLSN;
	}

	@Override
	public String getInfo() {
		StringBuilder sb = new StringBuilder();

		// iterate over map and create output
		synchronized (this) {
			for (Map.Entry<Integer, Buffer> mapEntry : bufferMapping.entrySet()) {
				Integer key = mapEntry.getKey();
				// Single-digit keys get a leading space, so "#3" lines up with "#12".
				if (key < 10) sb.append(" ");
				Buffer container = mapEntry.getValue();
				sb.append("#" + key);
				sb.append(", " + container.getBufferSize() + " pages");
				sb.append(" with " + container.getPageSize() + "B");
				sb.append(", buffer hit ratio " + container.getBufferHitCount());
				sb.append(", fault ratio " + container.getBufferFaultCount());
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	@Override
	public int getInfoID() {
		// Always reports the fixed ID 0.
		return 0;
	}
}
