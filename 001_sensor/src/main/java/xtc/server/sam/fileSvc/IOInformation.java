package xtc.server.sam.fileSvc;

import xtc.server.sam.Tuple;

public interface IOInformation {
	// Information block for Block Allocation working with read/write data 
	
		public Tuple getBlockAllocateCount();
		/**
		 * Each Tuple gives count, sum, min, max and average for one operation type.
		 */
		public Tuple getBlockReadCount();
		public Tuple getBlockWriteCount();	
		public Tuple getBlockReleaseCount();
		
		// Extension recorded
		public Tuple getContainerExtensionCount();
		// information about current container
		public long getBsc(); // BlockScopId
		// total block count in container
		public long getTotalBlockCount();
		/**
		 * Free and used block counts describe the current container, alongside the total.
		 */
		public long getFreeBlockCount();
		public long getUsedBlockCount();
		public long getFileIOTotal(); // how many fileIO recordes
}
