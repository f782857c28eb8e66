/*
 * Polls an XTC server over JMX and exposes what it reports as sensor objects grouped under system
 * and per-container sources. The outer class is a thread. Its constructor connects through
 * createProxy, sizes the local container list to the server's, prepares the system source and then
 * starts run. While streaming is enabled, run calls update every 200 ms; update pushes fresh
 * SystemInformation and each container's IO and buffer beans into the nested sources and sends an
 * XtcUpdateEvent to every update listener. Errors go through handleRuntimeError, which counts
 * consecutive failures and moves the streaming state through ERROR and RECOVERING to FAILED, while
 * startStreaming, stopStreaming and finalize steer the loop through shared flags and one monitor.
 */
package sensor.xtc;

import java.io.IOException;
import java.net.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import logging.LogHandler;

import org.apache.log4j.Level;

import sensor.xtc.buffer.AccessCountSensor;
import sensor.xtc.buffer.BufferManagerSensorSource;
import sensor.xtc.buffer.BuffersizeSensor;
import sensor.xtc.buffer.FixCountSensor;
import sensor.xtc.buffer.FreePageCountSensor;
import sensor.xtc.buffer.HitCountSensor;
import sensor.xtc.buffer.MissCountSensor;
import sensor.xtc.buffer.PagesizeSensor;
import sensor.xtc.buffer.TotalPageCountSensor;
import sensor.xtc.buffer.UnfixCountSensor;
import sensor.xtc.buffer.UsedPageCountSensor;
import sensor.xtc.container.ContainerSensorSource;
import sensor.xtc.io.BlockAllocatedCountSensor;
import sensor.xtc.io.BlockReadCountSensor;
import sensor.xtc.io.BlockReleasedCountSensor;
import sensor.xtc.io.BlockWriteCountSensor;
import sensor.xtc.io.ContainerExtentCountSensor;
import sensor.xtc.io.FreeBlockCountSensor;
import sensor.xtc.io.IOManagerSensorSource;
import sensor.xtc.io.TotalBlockCountSensor;
import sensor.xtc.io.UsedBlockCountSensor;
import sensor.xtc.system.FreeMemorySensor;
import sensor.xtc.system.SystemCpuLoadSensor;
import sensor.xtc.system.SystemSensorSource;
import sensor.xtc.system.TotalCpuLoadSensor;
import sensor.xtc.system.TotalMemorySensor;
import sensor.xtc.system.UsedMemorySensor;
import sensor.xtc.system.UserCpuLoadSensor;

import streaming.events.UpdateListener;
import streaming.state.StreamingState;
import streaming.state.StreamingStateChangeEvent;
import streaming.state.StreamingStateChangeListener;
import streaming.xtc.XtcUpdateEvent;

import xtc.server.sam.ContainerInformation;
import xtc.server.sam.SuperMXBean;
import xtc.server.sam.fileSvc.IOInformation;
import xtc.server.sam.misc.SystemInformation;
import xtc.server.sam.propCtrl.BufferInformation;

/**
 * Runs as its own thread named "XtcStreamHandler". The constructor starts it, so the thread is
 * alive as soon as construction succeeds, but it stays idle until startStreaming sets isEnabled,
 * because isEnabled starts false.
 */
public class XtcSensorSourceImpl extends Thread implements XtcSensorSource {
	
	
	//==========================================================================================================
	//  CLASS CONFIGURATION
	//----------------------------------------------------------------------------------------------------------


	/**
	 * the polling interval in milliseconds
	 */
	private static final int POLLING_INTERVAL = 200;
	
	/**
	 * the maximum number of failures handled
	 */
	private static final int MAX_FAULT_RETRY_COUNT = 5;	

	
	//==========================================================================================================
	//  CLASS COMPOSITION
	//----------------------------------------------------------------------------------------------------------

	/**
	 * The container sensor sources of XTC.
	 */
	private List<ContainerSensorSource> containers;

	/**
	 * the system sensors of xtc
	 */
	private SystemSensorSource system;


	//==========================================================================================================
	//  CLASS INTERNALS
	//----------------------------------------------------------------------------------------------------------

	/**
	 * The object I communicate with the XTC super.
	 */
	private SuperMXBean source;

	/**
	 * The list of UpdateListeners registered for this class.
	 */
	private List<UpdateListener> updateListeners;

	/**
	 * The streaming state.
	 */
	private StreamingState streamingState;

	/**
	 * The list of StreamingStateChangeListeners.
	 */
	private List<StreamingStateChangeListener> stateChangeListeners;

	/**
	 * The semaphore for changing the streaming state.
	 */
	private final Object streamingStateSemaphore = new Object();

	/**
	 * The semaphore for running request and notifying this thread.
	 */
	private final Object streamThreadSemaphore = new Object();

	/**
	 * The number of consecutive errors handled by my thread.
	 */
	private int faultCount;

	/**
	 * <code>true</code> if this thread is enabled. If enabled this thread will produce update events.
	 */
	private boolean isEnabled;

	/**
	 * <code>true</code> if this thread is running
	 */
	private boolean isRunning;

	/**
	 * the bean to use of XTCs MBeanServer
	 */
	private ObjectName beanName;

	/**
	 * the service url to use
	 */
	private JMXServiceURL serviceUrl;

	
	//==========================================================================================================
	//  CLASS IMPLEMENTATION--Container Sensors
	//----------------------------------------------------------------------------------------------------------

	
	public class ContainerSensorSourceImpl implements ContainerSensorSource {
	
		//==========================================================================================================
		//  CLASS IMPLEMENTATION--Buffer Manager Sensors
		//----------------------------------------------------------------------------------------------------------


		
		public class BufferManagerSensorSourceImpl implements BufferManagerSensorSource {

			
				
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Hit Count Sensor
			//----------------------------------------------------------------------------------------------------------


			public class HitCountSensorImpl extends HitCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					// Returns the buffer source this sensor was built with. The field of the same
					// name shadows the outer class's SuperMXBean source, so inside these sensor
					// classes "source" always means the BufferManagerSensorSource.
					return source;
				}

				/**
				 * Every buffer sensor is built by BufferManagerSensorSourceImpl with itself as the
				 * argument, so each sensor stays tied to one source for that source's whole life.
				 */
				public HitCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
				
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Miss Count Sensor
			//----------------------------------------------------------------------------------------------------------
			/**
			 * {@link MissCountSensor} implementation.
			 * 
			 *
			 */
			public class FaultCountSensorImpl extends MissCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					// Hands back the same source as the other buffer sensors. The miss count that
					// source reports comes from the bean's fault counter, getFaultCnt, which is
					// how this Fault-named class fits MissCountSensor.
					return source;
				}

				/**
				 * Built once, for the missCountSensor field of the enclosing source; nothing else
				 * in the file creates one.
				 */
				public FaultCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Fix Count Sensor
			//----------------------------------------------------------------------------------------------------------

			
			
			/**
			 * {@link FixCountSensor} implementation.
			 * 
			 *
			 */
			public class FixCountSensorImpl extends FixCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					return source;
				}

				public FixCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Unfix Count Sensor
			//----------------------------------------------------------------------------------------------------------

			
			
			/**
			 * {@link UnfixCountSensor} implementation.
			 * 
			 *
			 */
			public class UnfixCountSensorImpl extends UnfixCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					return source;
				}

				public UnfixCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Buffer Size Sensor
			//----------------------------------------------------------------------------------------------------------

			
			
			/**
			 * {@link BuffersizeSensor} implementation.
			 * 
			 *
			 */
			public class BuffersizeSensorImpl extends BuffersizeSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					return source;
				}

				/**
				 * Built in the enclosing constructor body rather than at the field declaration.
				 * Either way it exists before the source's constructor returns.
				 */
				public BuffersizeSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Page Size Sensor
			//----------------------------------------------------------------------------------------------------------

			
			
			/**
			 * {@link PagesizeSensor} implementation.
			 * 
			 *
			 */
			public class PagesizeSensorImpl extends PagesizeSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					return source;
				}

				public PagesizeSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Total Page Count Sensor
			//----------------------------------------------------------------------------------------------------------

			
			
			/**
			 * {@link TotalPageCountSensor} implementation.
			 * 
			 *
			 */
			public class TotalPageCountSensorImpl extends TotalPageCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					return source;
				}

				public TotalPageCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Used Page Count Sensor
			//----------------------------------------------------------------------------------------------------------
			


			/**
			 * {@link UsedPageCountSensor} implementation.
			 * 
			 *
			 */
			public class UsedPageCountSensorImpl extends UsedPageCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					// The used page sensor shares its source with the total and free page sensors,
					// and all three values come from the same bufferManagerBean field.
					return source;
				}

				public UsedPageCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Free Page Count Sensor
			//----------------------------------------------------------------------------------------------------------
			



			/**
			 * {@link FreePageCountSensor} implementation.
			 * 
			 *
			 */
			public class FreePageCountSensorImpl extends FreePageCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					return source;
				}

				public FreePageCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Access Count Sensor
			//----------------------------------------------------------------------------------------------------------
			



			/**
			 * {@link AccessCountSensor} implementation.
			 * 
			 *
			 */
			public class AccessCountSensorImpl extends AccessCountSensor {
				
				
				//--------------------------------------------------------------------------------------
				//  INTERFACE
				//--------------------------------------------------------------------------------------
				
				
				@Override
				protected BufferManagerSensorSource getSource() {
					return source;
				}

				public AccessCountSensorImpl(BufferManagerSensorSource source) {
					this.source = source;
				}

					
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private BufferManagerSensorSource source;


			}

			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--Buffer Manager Sensors: Values and Sensors
			//----------------------------------------------------------------------------------------------------------
			

			

			@Override
			public long getMissCount() {
				// Every value getter here reads through bufferManagerBean, which stays null until
				// the first update(BufferInformation). Calling any of them earlier throws
				// NullPointerException. The outer update refreshes the bean once per poll through
				// ContainerSensorSourceImpl.update.
				return bufferManagerBean.getFaultCnt();
			}

			@Override
			public long getFixCount() {
				return bufferManagerBean.getFixCnt();
			}

			@Override
			public long getHitCount() {
				return bufferManagerBean.getHitCnt();
			}

			@Override
			public int getBuffersize() {
				// Buffer size and page size come back as int from getMBufferSize and getMPageSize,
				// while the counters are long.
				return bufferManagerBean.getMBufferSize();
			}
			

			@Override
			public int getPagesize() {
				return bufferManagerBean.getMPageSize();
			}

			@Override
			public long getUnfixCount() {
				return bufferManagerBean.getUnfixCnt();
			}

			/**
			 * Total, free and used page counts are three separate reads from the bean; none is
			 * derived from the others here.
			 */
			@Override
			public long getTotalPageCount() {
				return bufferManagerBean.getTotalPageCount();
			}

			@Override
			public long getFreePageCount() {
				return bufferManagerBean.getFreePageCount();
			}


			@Override
			public long getUsedPageCount() {
				return bufferManagerBean.getUsedPageCount();
			}


			@Override
			public long getAccessCount() {
				return bufferManagerBean.getAccessCount();
			}
			
			
			/**
			 * The sensor getters return the same final objects on every call, so a caller can keep
			 * a sensor reference across polls; its source stays this object while only the bean
			 * behind it is replaced.
			 */
			@Override
			public HitCountSensor getHitCountSensor() {
				return hitCountSensor;
			}

			@Override
			public MissCountSensor getMissCountSensor() {
				return missCountSensor;
			}

			@Override
			public UnfixCountSensor getUnfixCountSensor() {
				return unfixCountSensor;
			}

			@Override
			public FixCountSensor getFixCountSensor() {
				return fixCountSensor;
			}

			@Override
			public PagesizeSensor getPageSizeSensor() {
				return pagesizeSensor;
			}

			@Override
			public BuffersizeSensor getBufferSizeSensor() {
				return buffersizeSensor;
			}

			
			@Override
			public FreePageCountSensor getFreePageCountSensor() {
				return freePageCountSensor;
			}

			@Override
			public TotalPageCountSensor getTotalPageCountSensor() {
				return totalPageCountSensor;
			}


			@Override
			public UsedPageCountSensor getUsedPageCountSensor() {
				return usedPageCountSensor;
			}


			@Override
			public AccessCountSensor getAccessCountSensor() {
				return accessCountSensor;
			}


			/**
			 * These four sensors are created during field initialization with this source as their
			 * argument, and the constructor body creates the other six. All ten fields are final,
			 * so each buffer source owns exactly one sensor of each kind.
			 */
			private final HitCountSensor	 	 		hitCountSensor		 		= new HitCountSensorImpl(this);
			private final MissCountSensor	 	 		missCountSensor		 		= new FaultCountSensorImpl(this);
			private final FixCountSensor	 	 		fixCountSensor 				= new FixCountSensorImpl(this);
			private final UnfixCountSensor	 	 		unfixCountSensor 			= new UnfixCountSensorImpl(this);
			private final BuffersizeSensor	 	 		buffersizeSensor;
			private final PagesizeSensor	 	 		pagesizeSensor 				= new PagesizeSensorImpl(this);
			private final TotalPageCountSensor  		totalPageCountSensor;
			private final UsedPageCountSensor       	usedPageCountSensor;         
			private final FreePageCountSensor   		freePageCountSensor;         
			private final AccessCountSensor		    	accessCountSensor;
			
			
			
			
			/**
			 * The last BufferInformation passed to update. Each poll replaces it rather than
			 * merging into it.
			 */
			private BufferInformation bufferManagerBean;

			
			//--------------------------------------------------------------------------------------
			//  Construction
			//--------------------------------------------------------------------------------------
			
			
			public BufferManagerSensorSourceImpl() {
				// Field initializers run before this body, so the five inline sensors already
				// exist here. The result is the same as initializing all ten inline.
				this.buffersizeSensor     = new BuffersizeSensorImpl(this);
				this.totalPageCountSensor = new TotalPageCountSensorImpl(this);
				this.usedPageCountSensor  = new UsedPageCountSensorImpl(this);
				this.freePageCountSensor  = new FreePageCountSensorImpl(this);
				this.accessCountSensor    = new AccessCountSensorImpl(this);
			}

			
			//--------------------------------------------------------------------------------------
			//  Implementation of BufferManagerSensorSource
			//--------------------------------------------------------------------------------------
			
			
			@Override
			public void update(BufferInformation bufferManagerBean) {
				// Called from ContainerSensorSourceImpl.update with information.getBuffer(). It
				// only stores the reference and does no checking, so a null bean makes the next
				// value read fail.
				this.bufferManagerBean = bufferManagerBean;
			}
			
			
			
		}

		
		//==========================================================================================================
		//  CLASS IMPLEMENTATION--IO Manager Sensor
		//----------------------------------------------------------------------------------------------------------


		
		public class IOManagerSensorSourceImpl implements IOManagerSensorSource {


			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Block Allocated Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class BlockAllocatedCountSensorImpl extends BlockAllocatedCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of BlockAllocatedCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					// Returns the IO source this sensor was built with. As in the buffer sensors,
					// the field shadows the outer SuperMXBean source.
					return source;
				}
				
				/**
				 * Built only by the field initializers of IOManagerSensorSourceImpl, with that
				 * source as the argument.
				 */
				public BlockAllocatedCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}
				
				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;

			}
			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Block Read Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class BlockReadCountSensorImpl extends BlockReadCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of BlockReadCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					return source;
				}
				

				public BlockReadCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}

				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;


			}

			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Block Write Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class BlockWriteCountSensorImpl extends BlockWriteCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of BlockWriteCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					return source;
				}
				

				public BlockWriteCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}

				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;


			}

			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Block Released Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class BlockReleasedCountSensorImpl extends BlockReleasedCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of BlockReleasedCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					return source;
				}
				
				public BlockReleasedCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}

				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;


			}

			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Container Extent Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class ContainerExtentCountSensorImpl extends ContainerExtentCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of ContainerExtentCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					return source;
				}
				
				public ContainerExtentCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}

				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;


			}

			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Total Block Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class TotalBlockCountSensorImpl extends TotalBlockCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of TotalBlockCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					// Like every IO sensor here, it holds no value of its own; the readings live
					// in its source's ioManagerBean.
					return source;
				}
				
				public TotalBlockCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}

				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;


			}
			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Free Block Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class FreeBlockCountSensorImpl extends FreeBlockCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of FreeBlockCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					return source;
				}
				
				public FreeBlockCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}

				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;


			}
			
			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor: Used Block Count Sensor
			//----------------------------------------------------------------------------------------------------------


			
			public class UsedBlockCountSensorImpl extends UsedBlockCountSensor {

				//--------------------------------------------------------------------------------------
				//  Implementation of UsedBlockCountSensor
				//--------------------------------------------------------------------------------------
				

				@Override
				protected IOManagerSensorSource getSource() {
					return source;
				}
				
				public UsedBlockCountSensorImpl(IOManagerSensorSource source) {
					this.source = source;
				}

				//--------------------------------------------------------------------------------------
				//  COMPOSITION
				//--------------------------------------------------------------------------------------

				/**
				 * the source of this sensor
				 */
				private IOManagerSensorSource source;


			}

			
			//==========================================================================================================
			//  CLASS IMPLEMENTATION--IO Manager Sensor
			//----------------------------------------------------------------------------------------------------------


			@Override
			public long getBlockAllocate() {
				// The five event counters are read as getXCount().getCnt(), through a nested
				// counter object, while the three block totals below are plain values. Every
				// getter needs update(IOInformation) to have run first, or ioManagerBean is null
				// and the call throws NullPointerException.
				return ioManagerBean.getBlockAllocateCount().getCnt();
			}

			@Override
			public long getBlockRead() {
				return ioManagerBean.getBlockReadCount().getCnt();
			}

			@Override
			public long getBlockRelease() {
				return ioManagerBean.getBlockReleaseCount().getCnt();
			}

			@Override
			public long getBlockWrite() {
				return ioManagerBean.getBlockWriteCount().getCnt();
			}

			@Override
			public long getContainerExt() {
				return ioManagerBean.getContainerExtensionCount().getCnt();
			}

			
			@Override
			public long getFreeBlockCount() {
				// Free, total and used block counts are read straight from the bean, one call
				// each, with no arithmetic between them.
				return ioManagerBean.getFreeBlockCount();
			}

			@Override
			public long getTotalBlockCount() {
				return ioManagerBean.getTotalBlockCount();
			}

			@Override
			public long getUsedBlockCount() {
				return ioManagerBean.getUsedBlockCount();
			}

			
			
			/**
			 * Returns the same sensor object on every call, one per kind, created along with the
			 * source.
			 */
			@Override
			public BlockAllocatedCountSensor getBlockAllocatedSensor() {
				return blockAllocatedCountSensor;
			}

			@Override
			public BlockReadCountSensor getBlockReadSensor() {
				return blockReadCountSensor;
			}

			@Override
			public BlockReleasedCountSensor getBlockReleaseSensor() {
				return blockReleasedCountSensor;
			}

			@Override
			public BlockWriteCountSensor getBlockWriteSensor() {
				return blockWriteCountSensor;
			}

			@Override
			public ContainerExtentCountSensor getContainerExtentCountSensor() {
				return containerExtentCountSensor;
			}

			@Override
			public FreeBlockCountSensor getFreeBlockCountSensor() {
				return freeBlockCountSensor;
			}

			@Override
			public TotalBlockCountSensor getTotalBlockCountSensor() {
				return totalBlockCountSensor;
			}

			@Override
			public UsedBlockCountSensor getUsedBlockCountSensor() {
				return usedBlockCountSensor;
			}

			
			
			/**
			 * All eight IO sensors are created at field initialization with this source, so this
			 * class needs no explicit constructor.
			 */
			private final BlockAllocatedCountSensor    blockAllocatedCountSensor    = new BlockAllocatedCountSensorImpl(this);
			private final BlockReadCountSensor         blockReadCountSensor         = new BlockReadCountSensorImpl(this);
			private final BlockWriteCountSensor        blockWriteCountSensor        = new BlockWriteCountSensorImpl(this);
			private final BlockReleasedCountSensor     blockReleasedCountSensor     = new BlockReleasedCountSensorImpl(this);
			private final ContainerExtentCountSensor   containerExtentCountSensor   = new ContainerExtentCountSensorImpl(this);
			private final TotalBlockCountSensor        totalBlockCountSensor        = new TotalBlockCountSensorImpl(this);
			private final FreeBlockCountSensor         freeBlockCountSensor         = new FreeBlockCountSensorImpl(this);
			private final UsedBlockCountSensor         usedBlockCountSensor         = new UsedBlockCountSensorImpl(this);
			
			/**
			 * The last IOInformation received. It is null until the first container update.
			 */
			private IOInformation ioManagerBean;

			
			//--------------------------------------------------------------------------------------
			//  Implementation of IOManagerSensorSource
			//--------------------------------------------------------------------------------------
			
			
			@Override
			public void update(IOInformation ioManagerBean) {
				// Stores only the reference. It is called from ContainerSensorSourceImpl.update
				// with information.getIO().
				this.ioManagerBean = ioManagerBean;
			}


			
		}

		/**
		 * The buffer and IO sources are created once per container and kept across polls, so
		 * sensors obtained from them stay usable while the container's data changes underneath.
		 */
		@Override
		public BufferManagerSensorSource getBufferManager() {
			return bufferManager;
		}

		@Override
		public IOManagerSensorSource getIOManager() {
			return ioManager;
		}
		
		/**
		 * Final and assigned in the constructor, while ioManager is initialized inline. Both exist
		 * before any update call.
		 */
		private final BufferManagerSensorSource bufferManager;
		private final IOManagerSensorSource ioManager = new IOManagerSensorSourceImpl();

		/**
		 * Shadows the outer SuperMXBean source. It holds the latest ContainerInformation for this
		 * container and is written only by update.
		 */
		private ContainerInformation source;

		/**
		 * Creates the buffer source. The IO source already exists from its field initializer.
		 */
		public ContainerSensorSourceImpl(){
			this.bufferManager = new BufferManagerSensorSourceImpl();
		}

		/**
		 * Fans one ContainerInformation out to the two child sources. The argument must not be
		 * null: getIO() is called on it directly, so a null argument throws NullPointerException
		 * after the source field is cleared but before either child is touched.
		 */
		@Override
		public void update(ContainerInformation information) {
			this.source = information;
			// IO first, then buffer. The order carries no dependency, because each child only
			// stores its bean.
			ioManager.update(information.getIO());
			bufferManager.update(information.getBuffer());
		}
		
	}

		
	
	//==========================================================================================================
	//  CLASS IMPLEMENTATION--System Sensors
	//----------------------------------------------------------------------------------------------------------

	/**
	 * {@link SystemSensorSource} implementation.
	 * 
	 *
	 */
	public class SystemSensorSourceImpl implements SystemSensorSource {

		//--------------------------------------------------------------------------------------
		//  class Implementation--System Sensors: Total Cpu Load
		//--------------------------------------------------------------------------------------
		
		
		
		/**
		 * {@link TotalCpuLoadSensor} implementation.
		 * 
		 *
		 */
		public class TotalCpuLoadSensorImpl extends TotalCpuLoadSensor {
			
			
			//--------------------------------------------------------------------------------------
			//  INTERFACE
			//--------------------------------------------------------------------------------------
			
			
			@Override
			protected SystemSensorSource getSource() {
				// Returns the system source this sensor was made with. The field shadows the outer
				// SuperMXBean source.
				return source;
			}

			/**
			 * Built only by the field initializers of SystemSensorSourceImpl.
			 */
			public TotalCpuLoadSensorImpl(SystemSensorSource source) {
				this.source = source;
			}

				
			//--------------------------------------------------------------------------------------
			//  COMPOSITION
			//--------------------------------------------------------------------------------------

			/**
			 * the source of this sensor
			 */
			private SystemSensorSource source;


		}


		//--------------------------------------------------------------------------------------
		//  class Implementation--System Sensors: System Cpu Load
		//--------------------------------------------------------------------------------------
		
		
		
		/**
		 * {@link SystemCpuLoadSensor} implementation.
		 * 
		 *
		 */
		public class SystemCpuLoadSensorImpl extends SystemCpuLoadSensor {
			
			
			//--------------------------------------------------------------------------------------
			//  INTERFACE
			//--------------------------------------------------------------------------------------
			
			
			@Override
			protected SystemSensorSource getSource() {
				// The system CPU sensor shares its source with the total and user CPU sensors; the
				// three source getters differ only in which bean value they read.
				return source;
			}

			public SystemCpuLoadSensorImpl(SystemSensorSource source) {
				this.source = source;
			}

				
			//--------------------------------------------------------------------------------------
			//  COMPOSITION
			//--------------------------------------------------------------------------------------

			/**
			 * the source of this sensor
			 */
			private SystemSensorSource source;


		}


		//--------------------------------------------------------------------------------------
		//  class Implementation--System Sensors: User Cpu Load
		//--------------------------------------------------------------------------------------
		
		
		
		/**
		 * {@link UserCpuLoadSensor} implementation.
		 * 
		 *
		 */
		public class UserCpuLoadSensorImpl extends UserCpuLoadSensor {
			
			
			//--------------------------------------------------------------------------------------
			//  INTERFACE
			//--------------------------------------------------------------------------------------
			
			
			@Override
			protected SystemSensorSource getSource() {
				return source;
			}

			public UserCpuLoadSensorImpl(SystemSensorSource source) {
				this.source = source;
			}

				
			//--------------------------------------------------------------------------------------
			//  COMPOSITION
			//--------------------------------------------------------------------------------------

			/**
			 * the source of this sensor
			 */
			private SystemSensorSource source;


		}


		//--------------------------------------------------------------------------------------
		//  class Implementation--System Sensors: Total Memory
		//--------------------------------------------------------------------------------------
		
		
		
		/**
		 * {@link TotalMemorySensor} implementation.
		 * 
		 *
		 */
		public class TotalMemorySensorImpl extends TotalMemorySensor {
			
			
			//--------------------------------------------------------------------------------------
			//  INTERFACE
			//--------------------------------------------------------------------------------------
			
			
			@Override
			protected SystemSensorSource getSource() {
				return source;
			}

			public TotalMemorySensorImpl(SystemSensorSource source) {
				this.source = source;
			}

				
			//--------------------------------------------------------------------------------------
			//  COMPOSITION
			//--------------------------------------------------------------------------------------

			/**
			 * the source of this sensor
			 */
			private SystemSensorSource source;


		}


		//--------------------------------------------------------------------------------------
		//  class Implementation--System Sensors: Free Memory
		//--------------------------------------------------------------------------------------
		
		
		
		/**
		 * {@link FreeMemorySensor} implementation.
		 * 
		 *
		 */
		public class FreeMemorySensorImpl extends FreeMemorySensor {
			
			
			//--------------------------------------------------------------------------------------
			//  INTERFACE
			//--------------------------------------------------------------------------------------
			
			
			@Override
			protected SystemSensorSource getSource() {
				return source;
			}

			public FreeMemorySensorImpl(SystemSensorSource source) {
				this.source = source;
			}

				
			//--------------------------------------------------------------------------------------
			//  COMPOSITION
			//--------------------------------------------------------------------------------------

			/**
			 * the source of this sensor
			 */
			private SystemSensorSource source;


		}


		//--------------------------------------------------------------------------------------
		//  class Implementation--System Sensors: Used Memory
		//--------------------------------------------------------------------------------------
		
		
		
		/**
		 * {@link UsedMemorySensor} implementation.
		 * 
		 *
		 */
		public class UsedMemorySensorImpl extends UsedMemorySensor {
			
			
			//--------------------------------------------------------------------------------------
			//  INTERFACE
			//--------------------------------------------------------------------------------------
			
			
			@Override
			protected SystemSensorSource getSource() {
				return source;
			}

			public UsedMemorySensorImpl(SystemSensorSource source) {
				this.source = source;
			}

				
			//--------------------------------------------------------------------------------------
			//  COMPOSITION
			//--------------------------------------------------------------------------------------

			/**
			 * the source of this sensor
			 */
			private SystemSensorSource source;


		}
		
		//--------------------------------------------------------------------------------------
		//  Implementation of CPU USAGE
		//--------------------------------------------------------------------------------------
		

		
		@Override
		public double getSystemCpuUsagePercent() {
			// CPU figures are read as doubles from the SystemInformation last stored by update or
			// setSource. Before either has run, systemMXBean is null and these calls throw
			// NullPointerException. loadSystem can also store null when no proxy exists.
			return systemMXBean.getSystemCpuUsage();
		}

		@Override
		public double getTotalCpuUsagePercent() {
			return systemMXBean.getTotalCpuUsage();
		}

		@Override
		public double getUserCpuUsagePercent() {
			return systemMXBean.getUserCpuUsage();
		}
		

		@Override
		public SystemCpuLoadSensor getSystemCpuUsageSensor() {
			return systemCpuLoadSensor;
		}

		@Override
		public TotalCpuLoadSensor getTotalCpuUsageSensor() {
			return totalCpuLoadSensor;
		}

		@Override
		public UserCpuLoadSensor getUserCpuUsageSensor() {
			return userCpuLoadSensor;
		}

		
		/**
		 * Memory values are longs read directly from the same bean, with the same null
		 * precondition as the CPU getters.
		 */
		@Override
		public long getFreeMemory() {
			return systemMXBean.getFreeMemory();
		}
		
		@Override
		public FreeMemorySensor getFreeMemorySensor() {
			return freeMemorySensor;
		}

		@Override
		public long getTotalMemory() {
			return systemMXBean.getTotalMemory();
		}

		@Override
		public TotalMemorySensor getTotalMemorySensor() {
			return totalMemorySensor;
		}

		@Override
		public long getUsedMemory() {
			return systemMXBean.getUsedMemory();
		}

		@Override
		public UsedMemorySensor getUsedMemorySensor() {
			return usedMemorySensor;
		}

		
		/**
		 * Six final sensors, each created with this source during field initialization, so one
		 * system source always owns one sensor of each kind.
		 */
		private final TotalCpuLoadSensor totalCpuLoadSensor = new TotalCpuLoadSensorImpl(this);
		private final SystemCpuLoadSensor systemCpuLoadSensor = new SystemCpuLoadSensorImpl(this);
		private final UserCpuLoadSensor userCpuLoadSensor = new UserCpuLoadSensorImpl(this);
		private final TotalMemorySensor totalMemorySensor = new TotalMemorySensorImpl(this);
		private final FreeMemorySensor freeMemorySensor = new FreeMemorySensorImpl(this);
		private final UsedMemorySensor usedMemorySensor = new UsedMemorySensorImpl(this);
		
		/**
		 * Written by both update and setSource. setSource runs when a connection is made, and
		 * update runs on each poll.
		 */
		private SystemInformation systemMXBean;
		
		
		//--------------------------------------------------------------------------------------
		//  Implementation of SystemSensorSource
		//--------------------------------------------------------------------------------------
		
		
		@Override
		public void update(SystemInformation information) {
			// Called by the outer update once per poll with source.getSystemMXBean().
			this.systemMXBean = information;
		}

		@Override 
		public void setSource(SystemInformation internal) {
			// Makes the same assignment as update. loadSystem uses this method and passes null
			// when createProxy reported XTC down.
			this.systemMXBean = internal;
			
		}
	}


	//==========================================================================================================
	//  CLASS IMPLEMENTATION--SuperOrdinate Sensors
	//----------------------------------------------------------------------------------------------------------

	@Override
	public ContainerSensorSource getContainer(int index) {
		// Grows the list on demand. With 2 containers and index 4, missing = 4 + 1 - 2 = 3, so
		// three empty sources are appended and the size becomes 5. A negative index skips this
		// block and makes containers.get throw IndexOutOfBoundsException.
		if (index >= containers.size()) {
			int missing = index + 1 - containers.size();
			for (int i = 0; i < missing; i++) {
				// New sources hold no beans until the next update pairs them with
				// source.getContainer(i); reading their values before that throws
				// NullPointerException.
				containers.add(new ContainerSensorSourceImpl());				
			}
		}
		// Returns the existing object when the index is already in range, so repeated calls give
		// the same source.
		return containers.get(index);
	}


	@Override
	public int getContainerCount() {
		// Counts local sources, which loadContainers and getContainer maintain. The count can
		// exceed the server's after getContainer grows the list.
		return containers.size();
	}

	@Override
	public SystemSensorSource getSystem() {
		// After a successful construction this is never null, because the constructor always runs
		// loadSystem, which creates the source even when no proxy exists.
		return system;
	}
	

	@Override
	public StreamingState getStreamingState() {
		// Null until the polling thread first sets a state. Its first pass sets STOPPED, since
		// isEnabled starts false.
		return streamingState;
	}

	
	//==========================================================================================================
	//  CLASS IMPLEMENTATION--Loading
	//----------------------------------------------------------------------------------------------------------
	
	/**
	 * loads the containers.
	 * 
	 * @throws Throwable if an error occurs.
	 */
	private void loadContainers() throws Throwable {
		// With no proxy, the local list is left as it is rather than emptied.
		if (source == null) return;
		//
		// Containers on sam server have been created, but not here.
		//
		for (int i = getContainerCount() ; i < source.getContainerCount(); i++) containers.add(new ContainerSensorSourceImpl());
		//
		// Containers on sam server have been removed, but still exist here.
		//
		for (int i = getContainerCount() ; i > source.getContainerCount(); i--) containers.remove(i - 1);
		
		
	}

	
	
	/**
	 * loads the system sensors
	 * 
	 * @throws Throwable if an error occurs.
	 */
	private void loadSystem() throws Throwable {
		// Created once and kept across reconnects, so sensors handed out by getSystem survive a
		// reconnect; only the bean behind them is replaced.
		if (system == null)  system = new SystemSensorSourceImpl();
		// Passes null when createProxy reported XTC down, dropping the bean from the previous
		// connection.
		if (source == null) system.setSource(null);
		else                system.setSource(source.getSystemMXBean());
	}




	//==========================================================================================================
	//  CLASS IMPLEMENTATIONS--Constructors
	//----------------------------------------------------------------------------------------------------------

	

	/**
	 * 
	 * @param serviceUrl the JMX service url of XTC
	 * @param beanName the name of the super bean
	 * @throws Throwable if connection to XTC could not been established.
	 */
	public XtcSensorSourceImpl(
			JMXServiceURL serviceUrl, 
			ObjectName beanName
			) throws Throwable {
		//
		// Variable Initialization
		//
		this.isRunning              = true;
		// These lists must exist before connectToDatabase runs, because loadContainers adds to
		// containers.
		this.updateListeners        = new ArrayList<UpdateListener>();
		this.stateChangeListeners   = new ArrayList<StreamingStateChangeListener>();
		this.containers             = new ArrayList<ContainerSensorSource>();
		this.serviceUrl             = serviceUrl;
		// Kept so update and recoverFromRuntimeError can reconnect later with the same URL and
		// bean name.
		this.beanName               = beanName;
		//
		// create a proxy
		//
		connectToDatabase();
		//
		// Start me
		//
		setName("XtcStreamHandler");
		// Started only after the connection attempt, so if connectToDatabase throws, the
		// constructor fails and no thread runs. A null proxy (server refusing the connection) does
		// not stop construction, and update retries the connection later.
		start();
	}

	

	/**
	 * establish the connection to the server.
	 * 
	 * @throws Throwable
	 */
	private void connectToDatabase() throws Throwable {
		//
		// Load the objects to sensor
		//
		source = createProxy();
		// Containers and system are loaded only after source is assigned, because both loaders
		// read it; each reconnect redoes both steps.
		loadContainers();
		loadSystem();
	}
	

	/**
	 * creates the proxy for the super mx bean. This method catches {@link IOException}s caused by a
	 * {@link ConnectException} and logs an info in that case.
	 * 
	 * @return the proxy itself or <code>null</code> if XTC reports that it is not available.
	 * @throws IOException if the connection fails for another reason
	 */
	private SuperMXBean createProxy() throws IOException {
		try {	
			// Opens a new connector on each call; the returned proxy sends its calls over this
			// connection.
			MBeanServerConnection jmxConnection = JMXConnectorFactory.connect(serviceUrl).getMBeanServerConnection();
			// The final true asks JMX for a proxy that also implements NotificationEmitter.
			return JMX.newMXBeanProxy(jmxConnection, beanName, SuperMXBean.class, true);
		}
		catch(IOException e) {
			//
			// Look at the innermost cause to detect a refused connection
			//
			Throwable rootCause = getRootCause(e);
			// For example, an IOException whose cause chain ends in a java.net.ConnectException
			// lands here and yields null, so callers treat a refused connection as "no proxy"
			// rather than as an exception. Any other root cause rethrows the original IOException.
			if (rootCause instanceof ConnectException) {
				LogHandler.log(this, Level.INFO, "XTC database seems to be down..");
				return null;
			}
			else throw e;
		}
		
	}


	/**
	 * Returns the innermost cause of the given throwable.
	 * 
	 * @param e the throwable to inspect
	 * @return the root cause, or <code>e</code> itself if it has no cause
	 */
	private Throwable getRootCause(Throwable e) {
		// Follows getCause until it returns null. For an exception with no cause, e itself is
		// returned.
		if (e.getCause() == null) return e;
		// Recurses one level for each wrapped cause.
		return getRootCause(e.getCause());
	}

		
	/**
	 * Updates my data objects and notifies the {@link UpdateListener}s of this class.
	 * 
	 * @throws RemoteException if the connection to XTC could not be established
	 */
	@Override
	public void update() throws RemoteException {
		//
		// If my source does not exist maybe i am restarted.
		//
		if (source == null) try { connectToDatabase(); } catch (Throwable e) {throw new RemoteException("Connection to XTC is broken.", e);}
		// createProxy returns null when XTC refuses the connection. That counts as an error, so a
		// source that cannot reach XTC reports FAILED after its retries.
		if (source == null) throw new RemoteException("XTC is not available.");
		//
		// get the system super
		//
		system.update(source.getSystemMXBean());
		//
		// get the containers of xtc
		//		
		for (int i = 0; i < containers.size(); i++) {
			// Pairs local source i with server container i. The loop bound is the local list size,
			// not the server's container count.
			ContainerSensorSource containerSensorSource = containers.get(i);
			// Each call reaches the server through the proxy. A failure here throws out of update
			// before listeners are notified, leaving earlier containers refreshed and later ones
			// holding their previous beans.
			containerSensorSource.update(source.getContainer(i));
		}
		//
		// Notify all listeners
		//
		for (UpdateListener listener : updateListeners) listener.update(new XtcUpdateEvent(this));
		
	}


	/**
	 * adds an {@link UpdateListener} for this {@link XtcSensorSource}
	 */
	@Override
	public void addUpdateListener(UpdateListener listener) {
		// Guards on the list itself. updateStreamingState uses the same pattern for
		// stateChangeListeners.
		synchronized (updateListeners) {
			updateListeners.add(listener);
		}
	}

	
	/**
	 * removes an {@link UpdateListener} for this {@link XtcSensorSource}
	 */
	@Override
	public void removeUpdateListener(UpdateListener listener) {
		synchronized (updateListeners) {
			// Removes the first matching entry only, so a listener added twice stays registered
			// once.
			updateListeners.remove(listener);
		}		
	}

	
	/**
	 * updates the streaming state and notifies all listeners
	 * 
	 * @param newState the new streaming state
	 */
	private void updateStreamingState(StreamingState newState) {
		// The outer lock serializes state changes, so two threads cannot interleave an assignment
		// with another thread's notifications. The listener-list lock is always taken inside it,
		// in this order.
		synchronized (streamingStateSemaphore) {
			// A repeated state returns without notifying. This is why the RUNNING set on every
			// poll fires listeners only on the transition into RUNNING.
			if (streamingState == newState) return;
			streamingState = newState;
			synchronized (stateChangeListeners) {
				for (StreamingStateChangeListener streamingStateChangeListener : stateChangeListeners) {
					// Each listener gets its own event carrying newState. Listeners run on the
					// calling thread, usually the polling thread, while both locks are held.
					streamingStateChangeListener.streamingStateChange(new StreamingStateChangeEvent(this, newState));
				}
			}			
		}
	}

	/**
	 * Takes the same lock as the notification loop, so another thread cannot change the list while
	 * notifications are in progress.
	 */
	@Override
	public void addStreamingStateChangeListener(StreamingStateChangeListener listener) {
		synchronized (stateChangeListeners) {
			stateChangeListeners.add(listener);
		}
	}

	
	/**
	 * Removal takes the same lock; a listener removed during a notification from another thread
	 * waits until that notification ends.
	 */
	@Override
	public void removeStreamingStateChangeListener(StreamingStateChangeListener listener) {
		synchronized (stateChangeListeners) {
			stateChangeListeners.remove(listener);
		}
	}

	@Override
	public void startStreaming() {
		// Sets the flag before notifying. If the thread is not yet waiting, the isEnabled check
		// before its wait keeps it from blocking.
		isEnabled = true;
		// A fresh start gets the full allowance of consecutive errors before FAILED, even after an
		// earlier shutdown for too many errors.
		faultCount = 0;
		synchronized (streamThreadSemaphore) {
			// Wakes the polling thread if it is waiting on this monitor. Only that one thread ever
			// waits here.
			streamThreadSemaphore.notify();											
		}
	}

	@Override
	public void stopStreaming() {
		// No notify is needed. The loop sees the flag on its next pass, after the current poll and
		// sleep, then reports STOPPED and waits.
		isEnabled = false;
	}


	@Override
	public void run() {
		// lastTime is the scheduled time of the next poll, not the time of the last one.
		long lastTime = System.currentTimeMillis();
		// Ends only when finalize clears isRunning, after which the final STOPPED below is sent.
		while (isRunning) {
			try {
				if (isEnabled) {
					// Any exception, including the RemoteException update throws when XTC is
					// unreachable, skips the rest of this pass and goes to handleRuntimeError.
					update();
					//
					// if source could not be loaded we will be stopped later
					//
					if (source != null) updateStreamingState(StreamingState.RUNNING);
					//
					// Wait and sleep before next run
					//
					lastTime += POLLING_INTERVAL;
					// Fixed-rate schedule: starting at t=1000, lastTime becomes 1200. If update
					// returned at 1050, the thread sleeps 150 ms; if it returned at 1300, it
					// sleeps 0 and the next target is 1400. Slow polls are made up rather than
					// pushing the whole schedule back.
					try {
						Thread.sleep(Math.max(0, lastTime - System.currentTimeMillis()));
					} catch (InterruptedException e) {/* who kills me! */}
				}
				else {
					//
					// Notify state changes to all listeners
					//
					updateStreamingState(StreamingState.STOPPED);
					//
					// Wait for next start
					//
					synchronized (streamThreadSemaphore) {
						try {
							// Blocks until startStreaming or finalize calls notify, unless streaming
							// was started before this thread got here. A spurious or interrupted
							// wake-up just re-runs the loop, which re-checks isEnabled and isRunning.
							if (!isEnabled) streamThreadSemaphore.wait();
						} catch (InterruptedException e) {/* who kills me! */}
					}
					//
					// For the next start reset lastTime
					//
					lastTime = Math.max(lastTime, System.currentTimeMillis());
				}				
				//
				// Reset the fault count, we have been running fine
				//
				faultCount = 0;
			}
			catch(Exception e) {
				// Reached after a failure in either branch. faultCount is not reset on this pass,
				// so consecutive failures add up.
				handleRuntimeError(e);
			}
		}
		// Final state after shutdown. It sends nothing if the state is already STOPPED.
		updateStreamingState(StreamingState.STOPPED);
	}


	/**
	 * handles occurred errors. 
	 * 
	 * @param e the last error caught.
	 */
	private void handleRuntimeError(Throwable e) {
		// ERROR is reported on every failure, and RECOVERING or FAILED follows. Listeners
		// therefore see ERROR then RECOVERING for each of the first four consecutive failures, and
		// ERROR then FAILED on the fifth.
		updateStreamingState(StreamingState.ERROR);
		// Worked count: faults 1 to 4 are below MAX_FAULT_RETRY_COUNT (5) and go to recovery,
		// while the fifth stops streaming. A successful pass in run sets the count back to 0.
		faultCount++;
		LogHandler.log(this, Level.WARN, "Error occured:", e);
		if (faultCount < MAX_FAULT_RETRY_COUNT) recoverFromRuntimeError(e);
		else {
			LogHandler.log(this, Level.ERROR, "Too many errors occured. Shutting down..");
			// Clears isEnabled, so the next loop pass takes the idle branch, reports STOPPED after
			// this FAILED, and waits for startStreaming.
			stopStreaming();
			updateStreamingState(StreamingState.FAILED);
		}
	}
	

	/**
	 * tries to recover from an runtime error caught.
	 * 
	 * @param e the catched exception.
	 */
	private void recoverFromRuntimeError(Throwable e) {
		// Runs on the polling thread, so the pause below also delays the next poll.
		updateStreamingState(StreamingState.RECOVERING);
		try {
			// A fixed one-second back-off before the next attempt, separate from the 200 ms
			// polling interval.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {/* who wakes up before time ! */}
		// Only a java.rmi.ConnectException triggers a reconnect here; other errors just wait out
		// the pause. A failed reconnect is logged, not counted, and update itself reconnects
		// whenever source is null.
		if (e instanceof java.rmi.ConnectException ) try { connectToDatabase(); } catch (Throwable throwable) {
			LogHandler.log(this, Level.ERROR, "Error while recovering:", throwable);
		}
	}

	/**
	 * Overwritten method for "graceful" shutdown.
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Lets the run loop finish after its current pass.
			isRunning = false;
			synchronized (streamThreadSemaphore) {
				// Wakes the thread if it is waiting for startStreaming, so it can see isRunning
				// false and leave the loop.
				streamThreadSemaphore.notify();				
			}
		} finally {
			// Placed in finally so the superclass finalizer runs even if the notify throws.
			super.finalize();
		}
	}
}
