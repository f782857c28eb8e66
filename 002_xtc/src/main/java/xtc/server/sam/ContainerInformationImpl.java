/*
 * Pairs one container's buffer MXBean and I/O MXBean and turns their current counters into
 * information objects. Each getBuffer or getIO call reads every getter again and passes the values
 * into a new BufferInformationImpl or IOInformationImpl.
 */
package xtc.server.sam;

import xtc.server.sam.fileSvc.IOInformation;
import xtc.server.sam.fileSvc.IOInformationImpl;
import xtc.server.sam.fileSvc.IOMXBean;
import xtc.server.sam.propCtrl.BufferInformation;
import xtc.server.sam.propCtrl.BufferInformationImpl;
import xtc.server.sam.propCtrl.BufferMXBean;

public class ContainerInformationImpl implements ContainerInformation{
	private BufferMXBean bufferMXBean;
	private IOMXBean ioMXBean;

	public BufferInformation getBuffer() {
		// The arguments are positional, so these getters must follow the constructor's parameter
		// order, from hit count first to access count last.
		return new BufferInformationImpl(bufferMXBean.getHitCnt(), bufferMXBean.getFaultCnt(), bufferMXBean.getFixCnt(), 
				bufferMXBean.getUnfixCnt(), bufferMXBean.getMContainerNo(), bufferMXBean.getMBufferSize(), bufferMXBean.getMPageSize(),
				bufferMXBean.getTotalPageCount(), bufferMXBean.getUsedPageCount(), bufferMXBean.getFreePageCount(), bufferMXBean.getAccessCount());
	}

	public IOInformation getIO() {
		// The same positional rule holds, running from block allocate count to file I/O total.
		return new IOInformationImpl(ioMXBean.getBlockAllocateCount(), ioMXBean.getBlockReleaseCount(),
				ioMXBean.getBlockReadCount(), ioMXBean.getBlockWriteCount(), ioMXBean.getContainerExtensionCount(),
				ioMXBean.getTotalBlockCount(), ioMXBean.getUsedBlockCount(), ioMXBean.getFreeBlockCount(), ioMXBean.getFileIOTotal());
	}

	public ContainerInformationImpl(BufferMXBean bufferMXBean, IOMXBean ioMXBean) {
		this.bufferMXBean = bufferMXBean;
		this.ioMXBean = ioMXBean;
	}
}
