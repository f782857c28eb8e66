/*
 * Drives scheduled auto-indexing as a job that reschedules itself. A run does work only while the
 * auto-index mode is SCHEDULED. It asks the candidate handler for the single top candidate. When
 * exactly one comes back, it marks that candidate as under materialization, logs a CREATE_JOB
 * event and schedules an AutoIndexMaterializationJob for the bundle. It then waits three seconds
 * and submits itself again.
 */
package xtc.server.jobs;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.ai2.AIEvent;
import xtc.server.autoIndex.ai2.IndexBundle;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.thread.Job;
import xtc.server.taSvc.thread.JobScheduler;

public class AutoIndexControlJob extends Job {

	private final XTCtaMgr                    taMgr;
	private final MetaDataMgr                 metaDataMgr;
	private final JobScheduler                scheduler;
	private final AutoIndexManager			  autoIndexMgr;
	
	
	

	public AutoIndexControlJob(
			final XTCtaMgr taMgr, 
			final MetaDataMgr metaDataMgr, 
			final JobScheduler scheduler) {
		
		this.taMgr = taMgr;
		this.metaDataMgr = metaDataMgr;
		this.scheduler = scheduler;
		// The auto-index manager is fetched from the metadata manager once, at construction.
		this.autoIndexMgr=this.metaDataMgr.getAutoIndexMgr();
		System.out.println(this.getClass().getName()+" new AI control job created");
	}

	@Override
	public synchronized void doWork() throws Throwable {
		// The mode is checked at the start of the run and again before rescheduling, so leaving
		// SCHEDULED ends the loop after the current run.
		if (AutoIndexManager.autoIndexMode==AutoIndexManager.AUTO_INDEX_MODE.SCHEDULED) {
			// generate jobs on available candidates
			final IndexBundle path=autoIndexMgr.getCandidateHandler().generateTop(1);
			// for all jobs, * set status to 'under materialization'
			// * add events
			// * schedule a materialization job
			// then sleep some time and schedule a new control job
			if (path.size()==1) {
				System.out.println(this.getClass().getName()+" try to schedule the materialization of "+path.size()+" indexes.");
				// The state is set on the candidate's shared definition before the materialization
				// job is scheduled.
				path.getEntries().get(0).getSid().setState(SingleIdxDefinition.STATE.MATERIALIZATION);
				// The event records the current nanoTime, a duration of zero and the definition's
				// integer ID.
				AutoIndexManager.aiEvents.add(new AIEvent(AIEvent.EVENT_TYPE.CREATE_JOB, System.nanoTime(), 0L, path.getEntries().get(0).getSid().getIDasInt(), null));
				scheduler.schedule(new AutoIndexMaterializationJob(taMgr, metaDataMgr, scheduler, path), false);	
			}
			// When generateTop returns no candidate, the run only sleeps and reschedules. The
			// sleep blocks the thread running this synchronized doWork for 3000 ms.
			Thread.sleep(3000);	
			// The same instance is resubmitted, so a single control job object keeps looping while
			// the mode stays SCHEDULED.
			if (AutoIndexManager.autoIndexMode==AutoIndexManager.AUTO_INDEX_MODE.SCHEDULED)
				scheduler.schedule(this, false);				
		}
	}

}
