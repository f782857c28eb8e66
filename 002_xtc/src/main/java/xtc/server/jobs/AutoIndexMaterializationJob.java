/*
 * Builds real indexes for a bundle of auto-index candidates inside one SERIALIZABLE transaction.
 * For each candidate it materializes a copy of the definition on that candidate's document and
 * persists it with the document's indexes. It records START_JOB and END_JOB events around the
 * build. It then registers the original definition as a virtual index under the negated ID of the
 * copy. Any failure rolls back the whole bundle.
 */
package xtc.server.jobs;

import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.ai2.AIEvent;
import xtc.server.autoIndex.ai2.IndexBundle;
import xtc.server.autoIndex.ai2.IndexBundleEntry;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.thread.Job;
import xtc.server.taSvc.thread.JobScheduler;

public class AutoIndexMaterializationJob extends Job {

	private final XTCtaMgr                    taMgr;
	private final MetaDataMgr                 metaDataMgr;
	private final JobScheduler                scheduler;
	private final AutoIndexManager			  autoIndexMgr;
	private final IndexBundle         		  candidates;
	
	
	

	public AutoIndexMaterializationJob(
			final XTCtaMgr taMgr, 
			final MetaDataMgr metaDataMgr, 
			final JobScheduler scheduler,
			final IndexBundle candidates) {
		
		this.taMgr = taMgr;
		this.metaDataMgr = metaDataMgr;
		this.scheduler = scheduler;
		this.autoIndexMgr=this.metaDataMgr.getAutoIndexMgr();
		this.candidates=candidates;
		System.out.println(this.getClass().getName()+" new AI materialization job for "+candidates.size()+" candidates created");
	}

	@Override
	public void doWork() throws Throwable {
		// materialize the candidates in one transaction
	    if (candidates.size()>0) {
		    // An empty bundle starts no transaction. All candidates share this transaction, so a
		    // failure on any one of them undoes the work of the whole run.
		    final XTCtransaction currTA = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		    try {
		    Locator l=null;
		    for (IndexBundleEntry candidate:candidates.getEntries()) {
		    	l=candidate.getLocator();
		    	final IdxDefinitions newIDX=new IdxDefinitions();
		    	// The copy is the one that gets built, so the candidate's own definition object
		    	// stays free to be registered as the virtual index below.
		    	SingleIdxDefinition sid = candidate.getSid().getCopy();
		    	newIDX.addDefinitions(sid);		    	
		    	System.out.println(this.getClass().getName()+" doWork: try to materialize "+candidate.getSid().getID()+" for "+l.getName());
		    	long startTime=System.nanoTime();
		    	AutoIndexManager.aiEvents.add(new AIEvent(AIEvent.EVENT_TYPE.START_JOB, startTime, 0L, candidate.getSid().getIDasInt(), null));
		    	// Index creation reads the document through a new scanner that is opened on the
		    	// candidate's locator in the same transaction.
		    	metaDataMgr.getNodeMgr().getIndexManager().createIndexes(currTA, l, newIDX, metaDataMgr.getNodeMgr().getScanner(currTA, l, null));
		    	System.out.println(this.getClass().getName()+" doWork: materialization of "+candidate.getSid().getID()+" for "+l.getName()+" done");
		    	// The new definition is added to the locator's persisted index set only after
		    	// createIndexes has returned.
		    	l.getIndexes(currTA).addAndPersist(currTA, newIDX);
		    	long endTime=System.nanoTime();
		    	// END_JOB stores the elapsed nanoseconds and the copy's integer ID as text; for
		    	// example, a start of 1000 and an end of 5000 record a duration of 4000.
		    	AutoIndexManager.aiEvents.add(new AIEvent(AIEvent.EVENT_TYPE.END_JOB, endTime, endTime-startTime, candidate.getSid().getIDasInt(), String.valueOf(sid.getIDasInt())));
		    	// the virtual index gets the negated id of the materialized copy
		    	candidate.getSid().setID(-sid.getIDasInt());
		    	// The ID was just set to the negation of the copy's ID, so a copy with ID 7 gives
		    	// -7. This change happens before the definition is added as a virtual index.
		    	l.getVirtualIndexes(currTA).addDefinition(candidate.getSid());
		    }
			currTA.commit();
		    } catch (Throwable e) {
		    	// Rollback runs before the rethrow, so the transaction is undone before the
		    	// original error reaches the scheduler.
		    	currTA.rollback();
		    	throw e;
		    }
	    }
    
	}

}
