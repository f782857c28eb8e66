package xtc.server.propCtrl.manager;

import java.util.Collection;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Interface to the container management. It manages multiple containers and
 * their corresponding buffer. Provides access to a {@link Buffer} for a
 * specific container and {@link PageID page}.
 */
public interface BufferManager {

	/**
	 * Returns the {@link Buffer Buffer} covering a container with a given ID.
	 *
	 * @param containerNo Container No as determined by the {@link PageID}
	 * @return Buffer covering the specified container
	 * @throws BufferException if no {@link Buffer Buffer} is associated with
	 *                         the given ID, a {@link BufferException} is thrown.
	 */
	public Buffer getBufferForContainer(int containerNo) throws BufferException;

	/**
	 * Returns the {@link Buffer Buffer} covering a specified container.
	 *
	 * @param pageId Page ID which encodes the container ID to which the given
	 *               {@link Buffer Buffer} was originally assigned
	 * @return Buffer has been assigned to the given {@link PageID PageID}
	 * @throws BufferException if no {@link Buffer Buffer} is associated with
	 *                         the page, a {@link BufferException} is thrown.
	 */
	public Buffer getBufferForPage(PageID pageId) throws BufferException;

	/**
	 * Creates a new buffer for a specified container and assigns the given
	 * container ID to bufferSize number of pages in the buffer.
	 *
	 * @param bufferSize Size of the buffer. The number of pages that will be
	 *                   cached.
	 * @param pageSize   Size of the page within the buffer
	 * @param containerNo   Number by which the buffer will be identified. Must
	 *                   be set before calling this method. All subsequent calls
	 *                   to retrieve this buffer will use this number
	 * @throws BufferException if the file already exists or was created
	 *                         unsuccessfully, a {@link BufferException} is
	 *                         thrown.
	 */
	public void createBuffer(int bufferSize, int pageSize, int containerNo) throws BufferException;

	/**
	 * Creates a new buffer for a specified container and assigns the given
	 * container ID to bufferSize number of pages in the buffer.
	 *
	 * @param bufferSize Size of the buffer. The number of pages that will be
	 *                   cached.
	 * @param pageSize   Size of the page within the buffer
	 * @param containerNo   Number by which the buffer will be identified. Must
	 *                   be set before calling this method. All subsequent calls
	 *                   to retrieve this buffer will use this number
	 * @param containerPath Absolute path to the buffer file to create
	 * @param initialBlocks No. of blocks used to initialize the buffer (db container) file
	 * @param growthBlocks No. of additional blocks used to grown the buffer file if more space is reqiured
	 * @throws BufferException if the file already exists or was created
	 *                         unsuccessfully, a {@link BufferException} is
	 *                         thrown.
	 */
	public void createBuffer(int bufferSize, int pageSize, int containerNo, String containerPath, int initialBlocks, int growthBlocks) throws BufferException;


	/**
	 * Starts up the buffer of a given store. Opens its container, initializes
	 * the buffer and assigns a container ID to it. This buffer can then be
	 * retrieved by calling {@link #getBufferForContainer(int)
	 * getBufferForContainer} with the given container ID.
	 *
	 * @param bufferSize    Size of the buffer (in #pages). The number of pages
	 *                      that will be cached.
	 * @param containerNo      Number by which the buffer will be identified.
	 *                      Must be set before calling this method. All
	 *                      subsequent calls to retrieve this buffer will have
	 *                      to use this number
	 * @param containerPath Absolute path to the buffer file to open
	 * @throws BufferException if no file exists under the given filePath or the
	 *                         file was opened unsuccessfully, a
	 *                         {@link BufferException} is thrown.
	 */
	public void startBuffer(int bufferSize, int containerNo, String containerPath) throws BufferException;

	/**
	 * Shuts down the buffer with a given container ID. Closes its containers
	 * and makes its buffer unavailable. The ID will no longer have any calls to
	 * {@link #getBufferForContainer(int) getBufferForContainer}.
	 *
	 * @param containerNo      Number of the container which buffer will be shut down
	 * @param flush         If this flag is set, this method ensures that all
	 *                      changes to pages, initiated by write- and fix-calls,
	 *                      have been stored persistently on disk prior to the
	 *                      stop.
	 * @throws BufferException if no buffer is found for the given container ID
	 *                         or if anything goes wrong by shutting down this
	 *                         buffer, a {@link BufferException} is thrown.
	 */
	public void stopBuffer(int containerNo, boolean flush) throws BufferException;

	/**
	 * Shuts down this BufferManager. Shuts down all active {@link Buffer
	 * Buffers} by closing them, freeing their memory and flushing the
	 * containers. This method does not require previous {@link
	 * #stopBuffer(int, boolean) stops} of the buffers and is expected to be
	 * called only when the system itself is shut down.
	 *
	 * @throws BufferException if anything goes wrong while the buffers are
	 *                         shutting down, a {@link BufferException} is
	 *                         thrown.
	 */
	public void shutdown() throws BufferException;

	/**
	 * Returns all {@link Buffer Buffers} currently open.
	 *
	 * @return the Collection of all Buffers, for which {@link #stopBuffer(int,
	 *         boolean) stop()} has not been called.
	 */
	public Collection<Buffer> getBuffers();

	/**
	 * Returns the minimum redo LSN over all container buffers.
	 *
	 * @return min LSN of all container buffer
	 */
	long checkMinRedoLSN();
}
