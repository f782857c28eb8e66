package xtc.server.autoIndex.ai2;

/**
 * Record AutoIndex related event
 * There are five event types: START_AI, CREATE_JOB, START_JOB, END_JOB, END_QUERY_MARK
 *
 * @param <T>
 */
public class AIEvent<T> implements Comparable<T>{

	public final static int MEMINFOSIZE=24+16;
	
	public enum EVENT_TYPE {START_AI, CREATE_JOB, START_JOB, END_JOB, END_QUERY_MARK}
	
	public final EVENT_TYPE event;
	public final long time;
	public final long duration; // only valid for END_JOB
	public final int refID;  // only valid for START_JOB and END_JOB, is JOB ID
	public final String note;
	
	public AIEvent(EVENT_TYPE event, long time, long duration, int refID, String note) {
		this.event=event;
		this.time=time;
		this.duration=duration;
		this.refID=refID;
		this.note=note;
	}

	@Override
	public int compareTo(T teer) {
		// Orders by time only; equal times compare as 0.
		// teer must be an AIEvent, or the cast throws ClassCastException.
		return Long.compare(time, ((AIEvent<T>)teer).time);
	}	

}
