package xtc.server.docStatInfo.xseed;

/**
 * Open, close or end-of-stream event for a kernel vertex.
 * 
 *
 */
public class XTCxSeednodeEvent {
	
	/**
	 * These are non-final static fields, so a reassignment would change how every event is built
	 * and printed.
	 */
	public static int OPEN_EVENT=1;
	public static int CLOSE_EVENT=2;
	public static int EOS_EVENT=3;
	
	private int typeEvent;
	private int vertex_vocID;
	private int estimated_cardinality;
	private double fsel;
	private double bsel;
	private String label; // String representation of the vertex. 
	private int recursionLevel;	
	private String deweyID = null;
	
	/**
	 * Creates an event; cardinality and selectivities are only kept for OPEN_EVENT,
	 * an EOS_EVENT keeps only its type.
	 * @param eventType
	 * @param vertex_vocID
	 * @param estimated_cardinality
	 * @param fsel
	 * @param bsel
	 * @param recursionLevel
	 * @param id
	 */
	public XTCxSeednodeEvent(int eventType, int vertex_vocID, int estimated_cardinality, double fsel, double bsel, int recursionLevel, String id) {
		// An unknown event type matches no branch and leaves typeEvent at 0, which toString prints
		// as an empty string.
		if(eventType==this.OPEN_EVENT){
			this.typeEvent=this.OPEN_EVENT;
			this.vertex_vocID = vertex_vocID;
			this.estimated_cardinality=estimated_cardinality;
			this.fsel=fsel;
			this.bsel=bsel;
			this.recursionLevel = recursionLevel;
			this.label = Integer.toString(vertex_vocID);
			this.deweyID = id;
		}else if(eventType==this.CLOSE_EVENT){
			this.typeEvent=this.CLOSE_EVENT;
			this.vertex_vocID = vertex_vocID;
			this.recursionLevel = recursionLevel;
			this.label = Integer.toString(vertex_vocID);
			this.deweyID = id;
		}else if(eventType==this.EOS_EVENT){
			this.typeEvent=this.EOS_EVENT;
		}

	}

	
	public int getTypeEvent(){
		return this.typeEvent;
	}
	
	
	public int getVocId() {
		return this.vertex_vocID;
	}
	
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	public String getDeweyID() {
		return this.deweyID;
	}

	/**
	 * @return the cardinality
	 */
	public int getCardinality() {
		return estimated_cardinality;
	}
	
	/**
	 * @return the bsel
	 */
	public double getBsel() {
		return bsel;
	}

	/**
	 * Two xseednode events are equal if they have the same vocID same typeEvent 
	 * and same dewey ID.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof XTCxSeednodeEvent) ) {
			return false;
		}
		
		XTCxSeednodeEvent event = ((XTCxSeednodeEvent) obj);
		
		// Dewey IDs are compared by value; two EOS events (both null) are always equal.
		return event.vertex_vocID==this.vertex_vocID && (event.deweyID == null ? this.deweyID == null : event.deweyID.equals(this.deweyID)) && event.typeEvent==this.typeEvent;
	}
	
	@Override
	public String toString(){
		String str=new String();
		if(this.typeEvent==this.OPEN_EVENT){
			str+="\tOPEN_EVENT";
			str+="\t"+this.label;
			str+="\t"+this.deweyID;
			str+="\t"+Integer.toString(this.estimated_cardinality);
			str+="\t"+Double.toString(this.fsel);
			str+="\t"+Double.toString(this.bsel);
		}else if(this.typeEvent==this.CLOSE_EVENT){
			str+="\tCLOSE_EVENT";
			str+="\t"+this.label;
			str+="\t"+this.deweyID;
			str+="\t"+Integer.toString(this.estimated_cardinality);
		}else if(this.typeEvent==this.EOS_EVENT){
			str+="\tEOS_EVENT";
		}
		return str;
	}
	
}
