/*
 * Keeps one buffer per container number for tests, each over an in-memory container rather than a
 * file. A container is made by createBuffer and stays in the containers map for the life of the
 * manager. A buffer comes and goes with stopBuffer and startBuffer, so a stopped container can be
 * started again with its data. Lookups, starts and stops all go through the synchronized methods
 * and share the two maps.
 */
package xtc.server.propCtrl.manager.impl;

import java.util.Collection;
import java.util.HashMap;

import xtc.server.fileSvc.XTCioMgrMockup;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.impl.BufferImpl;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.log.Log;

/**
 * Just for testing. A buffer manager whose containers are kept in memory
 * ({@link XTCioMgrMockup}); no file is touched.
 */
public class BufferManagerMockup implements BufferManager {

	/**
	 * Only started buffers, keyed by container number; stopBuffer and shutdown drop entries here
	 * but never from containers.
	 */
	private final HashMap<Integer, Buffer> bufferMapping = new HashMap<Integer, Buffer>();

	/** The in-memory containers, kept after a stop so that a start finds them again. */
	private final HashMap<Integer, XTCioMgrMockup> containers = new HashMap<Integer, XTCioMgrMockup>();

	private final Log transactionLog;

	public BufferManagerMockup(Log transactionLog) {
		this.transactionLog = transactionLog;
	}

	@Override
	public void createBuffer(int bufferSize, int pageSize, int containerNo) throws BufferException {
		// Uses the default path "container<no>" and zero initial and growth blocks, which this
		// mockup ignores anyway.
		createBuffer(bufferSize, pageSize, containerNo, "container" + containerNo, 0, 0);
	}

	/**
	 * The container lives in memory; initialBlocks and growthBlocks are
	 * ignored.
	 */
	@Override
	public synchronized void createBuffer(int bufferSize, int pageSize, int containerNo, String containerPath,
			int initialBlocks, int growthBlocks) throws BufferException {
		// Only a started buffer counts as a clash. Creating a stopped container's number again
		// replaces its in-memory container with a new one.
		if (bufferMapping.containsKey(containerNo)) {
			throw new BufferException("A container with ID %s already exists.", containerNo);
		}
		XTCioMgrMockup ioMgr = new XTCioMgrMockup(containerPath, containerNo, pageSize);
		containers.put(containerNo, ioMgr);
		bufferMapping.put(containerNo, new BufferImpl(this, ioMgr, transactionLog, bufferSize));
	}

	@Override
	public synchronized void startBuffer(int bufferSize, int containerNo, String containerPath)
			throws BufferException {
		if (bufferMapping.containsKey(containerNo)) {
			throw new BufferException("A container with ID %s already exists.", containerNo);
		}
		// A start needs an earlier createBuffer for this number; the stored container is reused
		// with whatever it holds.
		XTCioMgrMockup ioMgr = containers.get(containerNo);
		if (ioMgr == null) {
			throw new BufferException("A container with ID %s does not exist.", containerNo);
		}
		bufferMapping.put(containerNo, new BufferImpl(this, ioMgr, transactionLog, bufferSize));
	}

	@Override
	public synchronized Buffer getBufferForContainer(int containerNo) throws BufferException {
		Buffer buffer = bufferMapping.get(containerNo);
		if (buffer == null) {
			throw new BufferException("No buffer associated with container ID %s.", containerNo);
		}
		return buffer;
	}

	@Override
	public synchronized Buffer getBufferForPage(PageID pageId) throws BufferException {
		// A null page id looks up container 0 instead of failing.
		int containerNo = pageId != null ? pageId.getContainerNo() : 0;
		Buffer buffer = bufferMapping.get(containerNo);
		if (buffer == null) {
			throw new BufferException("No buffer associated with page number %s.", pageId);
		}
		return buffer;
	}

	@Override
	public synchronized void stopBuffer(int containerNo, boolean flush) throws BufferException {
		Buffer buffer = bufferMapping.get(containerNo);
		if (buffer == null) {
			throw new BufferException("A container with ID %s does not exist.", containerNo);
		}
		// The buffer is shut down before its entry is removed, so if shutdown throws, the buffer
		// stays registered.
		buffer.shutdown(flush);
		bufferMapping.remove(containerNo);
	}

	@Override
	public synchronized void shutdown() throws BufferException {
		for (Buffer buffer : bufferMapping.values()) {
			// Always flushes on shutdown, unlike stopBuffer where the caller chooses.
			buffer.shutdown(true);
		}
		bufferMapping.clear();
	}

	@Override
	public synchronized Collection<Buffer> getBuffers() {
		// The map's live values view, not a copy, so it changes as buffers start and stop.
		return bufferMapping.values();
	}

	@Override
	public long checkMinRedoLSN() {
		// With no started buffers the result stays Long.MAX_VALUE; otherwise it is the smallest
		// value reported by any buffer.
		long minRedoLSN = Long.MAX_VALUE;
		for (Buffer b : getBuffers()) {
			minRedoLSN = Math.min(minRedoLSN, b.checkMinRedoLSN());
		}
		return minRedoLSN;
	}
}
