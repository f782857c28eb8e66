/*
 * Controls automatic indexing for the server. It reads the mode, interval, gatherer and index-type
 * switches from Config at construction and registers itself as a memory-info contributor. start()
 * then builds the virtual index ID manager and a candidate handler, and may schedule a control
 * job. Query processing calls generateCandidatesAndOptimize() and analyzePalUsage(), which hand
 * their work to the selected candidate handler. The mode is a static field shared by all
 * instances. Changing the mode can schedule the control job and writes the new mode back to
 * Config. Events for log analysis go into the static aiEvents list, which can be exported as CSV.
 */
package xtc.server.autoIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.ai2.AIEvent;
import xtc.server.autoIndex.ai2.CandidateHandler;
import xtc.server.autoIndex.ai2.CandidateHandlerFullVersion;
import xtc.server.autoIndex.ai2.CandidateHandlerListVersion;
import xtc.server.autoIndex.ai2.CandidateHandlerPCRVersion;
import xtc.server.autoIndex.ai2.VirtualIndexIDManager;
import xtc.server.config.ConfigManager;
import xtc.server.jobs.AutoIndexControlJob;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.xmlSvc.procedure.InfoContributorMemory;
import xtc.server.xmlSvc.procedure.MemInfoObject;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc.procedure.statistics.ListMem;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;

public class AutoIndexManager implements InfoContributorMemory
{	
	/**
	 * Config keys read by the constructor; AI_MODE is also written back by
	 * setAutoIndexModeConfig().
	 */
	public static final String AI_MODE = "xtc.server.autoIndex.mode";
	public static final String AI_INTERVAL = "xtc.server.autoIndex.interval";
	public static final String AI_GATHERER = "xtc.server.autoIndex.gatherer";
	
	public static final String AI_RECOMMEND_ELEMENT = "xtc.server.autoIndex.recommend.element"; 
	public static final String AI_RECOMMEND_CONTENT = "xtc.server.autoIndex.recommend.content";
	public static final String AI_RECOMMEND_PATH = "xtc.server.autoIndex.recommend.path";
	public static final String AI_RECOMMEND_CAS = "xtc.server.autoIndex.recommend.cas";
	
	public static final int QGM_USAGE_PER_BENEFIT = 10;
	public static final int PAL_USAGE_PER_BENEFIT = 1;
	public static final int PAL_QGM_BENEFIT_RATIO = 10;
	public static final boolean ADD_QGM_BENEFIT = false;
	
	//@todo think about it this could be also function of the costs
	public static int NET_BENEFIT_THRESHOLD = 20;
	
	public static final boolean AUTO_INDEX_LAZY_MANAGEMENT = false;
	
	public enum AUTO_INDEX_MODE 
	{
		NONE, MANUAL, EAGER, LAZY, SCHEDULED
	};
	
	/**
	 * Static, so every instance and caller reads the same current mode; it starts as NONE until
	 * the constructor parses the configured value.
	 */
	public static AUTO_INDEX_MODE autoIndexMode = AUTO_INDEX_MODE.NONE;
	
	
	private int interval = 0;
	private String gatherMethod = "";
	
	private boolean recommendElementIndex = true;
	private boolean recommendContentIndex = true;
	private boolean recommendPathIndex = true;
	private boolean recommendCasIndex = true;
	
	private MetaDataMgr metaDataMgr;
	private XTCnodeMgr nodeMgr;
	private XTCtaMgr taMgr;
	
	public static final boolean DEBUG = true;
	public static final boolean DEBUG_CANDIDATES = false;
	public static final boolean DEEP_DEBUG = false;

	private VirtualIndexIDManager virtualIndexIdMgr;
	private CandidateHandler candidateHandler;
	private JobScheduler scheduler;

	// events for the log analyzer
	public static List<AIEvent> aiEvents = new ArrayList<AIEvent>(500);
	
	/**
	 * Only reads settings and registers with the ListMem procedure. The candidate handler and
	 * virtual index manager stay null until start() runs.
	 */
	public AutoIndexManager(MetaDataMgr theMetaDataMgr, XTCnodeMgr theNodeMgr, XTCtaMgr theTaMgr)
	{
		this.taMgr = theTaMgr;
		this.metaDataMgr = theMetaDataMgr;
		this.nodeMgr = theNodeMgr;
		
		this.interval = Config.getInteger(AI_INTERVAL);
		this.gatherMethod = Config.getString(AI_GATHERER);
		
		this.recommendElementIndex = Config.getBoolean(AI_RECOMMEND_ELEMENT);
		this.recommendContentIndex = Config.getBoolean(AI_RECOMMEND_CONTENT);
		this.recommendPathIndex = Config.getBoolean(AI_RECOMMEND_PATH);
		this.recommendCasIndex = Config.getBoolean(AI_RECOMMEND_CAS);

		// Unrecognized mode strings map to NONE, which switches automatic indexing off.
		autoIndexMode = this.getModeFromString(Config.getString(AI_MODE));
		
		((ListMem) ProcedureUtil.getProcedure(ListMem.class.getSimpleName().toLowerCase())).addInfoContributor(this);
	}
	
	/**
	 * Chooses the candidate handler from the gatherer setting, ignoring case: "pcr-based" or
	 * "list-based", with the full version used for any other value, including an empty string.
	 */
	private void initAutoIndexing() throws TransactionException
	{
		this.virtualIndexIdMgr = new VirtualIndexIDManager(this.metaDataMgr, this.taMgr);
		
		if (this.gatherMethod.toLowerCase().equals("pcr-based"))
		{
			this.candidateHandler = new CandidateHandlerPCRVersion(this.taMgr);
		}
		else if (this.gatherMethod.toLowerCase().equals("list-based"))
		{
			this.candidateHandler = new CandidateHandlerListVersion(this.taMgr, this.metaDataMgr);
		}
		else 
		{
			this.candidateHandler = new CandidateHandlerFullVersion(this.taMgr);
		}
	}
	
	/**
	 * Returns early without locking when the mode is unchanged, then checks again inside the
	 * synchronized block before assigning. A control job is scheduled only on a switch into
	 * SCHEDULED.
	 */
	private void setAutoIndexMode(AUTO_INDEX_MODE theAutoIndexMode) throws XTCexception
	{
		if (theAutoIndexMode == AutoIndexManager.autoIndexMode)
		{
			return;
		}

		synchronized(AutoIndexManager.autoIndexMode)
		{
			if (theAutoIndexMode != AutoIndexManager.autoIndexMode)
			{
				AutoIndexManager.autoIndexMode = theAutoIndexMode;

				if (theAutoIndexMode == AUTO_INDEX_MODE.SCHEDULED)
				{
					// schedule control job
					scheduleControlJob();
				}
			}
		}
	}
	
	public boolean isAutoIndex()
	{
		return autoIndexMode != AUTO_INDEX_MODE.NONE;
	}
	
	/**
	 * Matching ignores case and defaults to NONE; a null argument throws NullPointerException at
	 * the first comparison.
	 */
	public AUTO_INDEX_MODE getModeFromString(String theMode)
	{
		if (theMode.equalsIgnoreCase("manual"))
		{
			return AUTO_INDEX_MODE.MANUAL;
		}
		
		if (theMode.equalsIgnoreCase("eager"))
		{
			return AUTO_INDEX_MODE.EAGER;
		}
		
		if (theMode.equalsIgnoreCase("lazy"))
		{
			return AUTO_INDEX_MODE.LAZY;
		}
		
		if (theMode.equalsIgnoreCase("scheduled"))
		{
			return AUTO_INDEX_MODE.SCHEDULED;
		}
		
		return AUTO_INDEX_MODE.NONE;
	}
	
	/**
	 * Inverse of getModeFromString(), so the strings it returns parse back to the same mode; NONE
	 * and any other value give "none".
	 */
	public String getStringFromMode(AUTO_INDEX_MODE theMode)
	{
		switch (theMode)
		{
			case MANUAL:
			{
				return "manual";
			}
		
			case EAGER:
			{
				return "eager";
			}
		
			case LAZY:
			{
				return "lazy";
			}
		
			case SCHEDULED:
			{
				return "scheduled";
			}
		
			default:
			{
				return "none";
			}
		}
	}

	/**
	 * Sets the live mode first, then stores its canonical string under AI_MODE so the setting
	 * matches the running state.
	 */
	public void setAutoIndexModeConfig(String theMode) throws XTCexception
	{
		AUTO_INDEX_MODE newMode = getModeFromString(theMode);
		
		if (newMode == autoIndexMode)
		{
			return;
		}

		synchronized(autoIndexMode)
		{
			this.setAutoIndexMode(newMode);
			Config.set(AI_MODE, this.getStringFromMode(newMode));
		}
	}


	/**
	 * Filters the candidates on the context before anything else. Candidate indexes are copied
	 * into the query context only when the handler supports PAL analysis, since only then are path
	 * usages recorded for them. The handler's analysis runs last, on the filtered set.
	 */
	public void generateCandidatesAndOptimize(AutoIndexEnumerationContext theEnumCtx)
	throws XTCexception
	{
		theEnumCtx.filterCandidateIndex();
		if (DEBUG) candidateHandler.list(theEnumCtx, "Filtered Candidates");
		
		// if this type doesn't support pal support, there is no need to create usages in pathanalyzerlite
		// so there is no need to add candidate indexes to context
		
		// @todo this is a bit dirty hack
		if (this.candidateHandler.supportPalAnalysis()) 
		{
			// store candidate index information in context
			theEnumCtx.addCandidateIndexToQueryContext();
		}
		
		candidateHandler.analyzeAIContext(theEnumCtx);
	}
	
	/**
	 * Requires start() to have set up a candidate handler; with none, this call throws
	 * NullPointerException.
	 */
	public void analyzePalUsage(XTCxqueryContext theQueryCtx) throws XTCexception
	{
		// @todo this could add additional path type usages
		
		candidateHandler.analyzePalUsage(theQueryCtx);
	}
	
	//@todo locator still works fine ???
	public String listVirtualIndexes(XTCtransaction theTa, Locator theLoc)
	throws XTCexception
	{
		// Builds one line per virtual index definition that the handler returns for the locator
		// and transaction, each followed by a newline.
		StringBuilder aResult = new StringBuilder();
		
		for (SingleIdxDefinition aDef : this.candidateHandler.getIndexDefinitions(theLoc, theTa, true))
		{
			aResult.append(aDef.toString() + "\n");
		}
		
		return aResult.toString();
	}
	
	/**
	 * Reports the mode held after the change, which is NONE if the string was not recognized.
	 */
	public String changeAutoIndexMode(String theNewMode) throws XTCexception
	{
		//@todo validate...
		this.setAutoIndexModeConfig(theNewMode);
		return "Autonomous indexing mode changed to " + this.autoIndexMode;
	}
	
	/**
	 * Deregisters from ListMem and shuts down the handler if one exists. The virtual index manager
	 * is not null-checked, so this expects start() to have created it.
	 */
	public void shutdown() throws XTCexception
	{
		// remove the info contributor
		((ListMem) ProcedureUtil.getProcedure(ListMem.class.getSimpleName().toLowerCase())).removeInfoContributor(this);
		
		if (this.candidateHandler != null)
		{
			this.candidateHandler.shutdown();
		}
		
		this.virtualIndexIdMgr.shutdown();
	}
	
	public VirtualIndexIDManager getVirtualIndexIDManager()
	{
		return this.virtualIndexIdMgr;
	}
	
	public CandidateHandler getCandidateHandler()
	{
		return this.candidateHandler;
	}
	
	public void setCandidateHandler(CandidateHandler theCandidatehandler)
	{
		this.candidateHandler = theCandidatehandler;
	}
	
	/**
	 * Returns null before start() has created a handler.
	 */
	public AutoIndexEnumerationContext getEnumerationContext(XTCxqueryContext theQueryCtx)
	{
		return (this.candidateHandler == null ? null : this.candidateHandler.getEnumerationContext(theQueryCtx));
	}
	
	public boolean supportPalAnalysis()
	{
		return this.candidateHandler.supportPalAnalysis();
	}
	
	/**
	 * If initialization throws a TransactionException, automatic indexing is switched off by
	 * setting the mode to NONE. Other XTCexceptions, such as ones from scheduling, propagate to
	 * the caller.
	 */
	public void start() throws XTCexception
	{
		try
		{
			// create schedule
			this.initAutoIndexing();
			this.scheduleControlJob();
		}
		catch (TransactionException e)
		{
			AutoIndexManager.autoIndexMode = AUTO_INDEX_MODE.NONE;
		}
	}
	
	private void scheduleControlJob() throws XTCexception
	{		
		// Fetches the scheduler anew on each call; the job is scheduled only in SCHEDULED mode
		// when a JobScheduler resource is available, otherwise nothing happens.
		this.scheduler = ConfigManager.getResource(JobScheduler.class);
		
		if (AutoIndexManager.autoIndexMode == AUTO_INDEX_MODE.SCHEDULED && this.scheduler != null)
		{
			// Records a START_AI event with the current nanoTime before the control job is handed
			// to the scheduler.
			this.aiEvents.add(new AIEvent(AIEvent.EVENT_TYPE.START_AI, System.nanoTime(), 0, 0, null));
			this.scheduler.schedule(new AutoIndexControlJob(this.taMgr, this.metaDataMgr, this.scheduler), false);
		}
	}
	
	@Override
	/**
	 * Implement InfoContributor
	 */
	public MemInfoObject getMemoryInfo() 
	{
		// Estimates both memory figures as the event count times AIEvent.MEMINFOSIZE, for example
		// 500 events give 500 * MEMINFOSIZE.
		return  new MemInfoObject(this.getClass().getName(), this.aiEvents.size()*AIEvent.MEMINFOSIZE, this.aiEvents.size()*AIEvent.MEMINFOSIZE);
	}

	@Override
	/**
	 * Implement InfoContributor
	 */
	public String getInfo() 
	{
		return new String("AutoIndexManager v0.2 (ai 2.0) current mode " + this.autoIndexMode);
	}
	
	@Override
	/**
	 * Implement InfoContributor
	 */
	public int getInfoID() 
	{
		return 0;
	}


	/**
	 * Produces one semicolon-separated line per event: time, duration, event, refID and note.
	 */
	public String getCSVHistory() 
	{
		StringBuilder sb = new StringBuilder();
		synchronized(this.aiEvents)
		{
			// Sorts the shared event list in place by AIEvent's natural ordering while holding its
			// lock, so the stored order changes as well.
			Collections.sort(this.aiEvents);
			
			for(AIEvent event: this.aiEvents)
			{
				sb.append(event.time + ";" +
						event.duration + ";" + 
						event.event + ";" + 
						event.refID + ";" + 
						event.note + "\n");
			}
		}
		
		return sb.toString();
	}

	public boolean isRecommendElementIndex()
	{
		return recommendElementIndex;
	}

	public void setRecommendElementIndex(boolean recommendElementIndex)
	{
		this.recommendElementIndex = recommendElementIndex;
	}

	public boolean isRecommendContentIndex()
	{
		return recommendContentIndex;
	}

	public void setRecommendContentIndex(boolean recommendContentIndex)
	{
		this.recommendContentIndex = recommendContentIndex;
	}

	public boolean isRecommendPathIndex()
	{
		return recommendPathIndex;
	}

	public void setRecommendPathIndex(boolean recommendPathIndex)
	{
		this.recommendPathIndex = recommendPathIndex;
	}

	public boolean isRecommendCasIndex()
	{
		return recommendCasIndex;
	}

	public void setRecommendCasIndex(boolean recommendCasIndex)
	{
		this.recommendCasIndex = recommendCasIndex;
	}
}
