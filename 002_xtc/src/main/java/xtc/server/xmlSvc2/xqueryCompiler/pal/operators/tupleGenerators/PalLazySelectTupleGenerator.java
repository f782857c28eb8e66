package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * Select tuple generator that delivers the tuples of the context item generating tuple variable
 * one at a time and evaluates the other (LET or EXISTS) tuple variables lazily, only when they are requested.
 * 
 */
public class PalLazySelectTupleGenerator 
extends PalAbstractTupleGenerator 
implements PalTupleGenerator
{
	
	/**
	 * See {@link #getContextTuple()} 
	 */
	private PalTuple contextTuple;

	/**
	 * The buffer for the input (e.g. FOR or LET query block tuples), one queue per tuple variable.
	 * See {@link #getBufferQueues()}
	 */
	private Queue<PalTuple>[] bufferQueues;
	
	/**
	 * See {@link #getContextItemGeneratingTupVarPos()} 
	 */
	private int contextItemGeneratingTupVarPos = 0;

	/**
	 * Used to ensure that the dummy "empty tuple" is returned only once when no
	 * tuple variable provides a context item.
	 * 
	 * See {@link #isDummyTupleDeliveredOnce()}
	 */
	private boolean dummyTupleDeliveredOnce = false;
	
	/**
	 * Used to keep track of whether the current context item for this tup var has been 
	 * already delivered or not.
	 * 
	 * @see PalLazySelectTupleGenerator#isContextItemDeliveredOnce()
	 */
	private boolean contextItemDeliveredOnce = false;
	
	/**
	 * Used to keep track whether the LET result tuple seq. has been delivered.
	 * See {@link #isLetResultDelivered()}
	 */
	private boolean letResultDelivered = false;


	/**
	 * Initializes this PalTupleGenerator and its tuple variables.
	 * 
	 * @param context the XQuery context
	 * @param tupVars the tuple variables that this PalTupleGenerator has to buffer
	 */
	@SuppressWarnings("unchecked")
	public PalLazySelectTupleGenerator(
			XTCxqueryContext context,
			ArrayList<QgmTupleVariable> tupVars)
	throws XTCexception
	{
		super(context, tupVars);
		init();
	}

	/**
	 * Initializes this PalTupleGenerator and its tuple variables.
	 * 
	 * @param context the XQuery context
	 * @param tupVars the tuple variables that this PalTupleGenerator has to buffer
	 * @param inputOperators the query block input PAL operators, one per tuple variable
	 * @param projectOperators the project operators of this tuple generator
	 */
	@SuppressWarnings("unchecked")
	public PalLazySelectTupleGenerator(
			XTCxqueryContext context,
			ArrayList<QgmTupleVariable> tupVars, 
			PalOperator[] inputOperators,
			PalProjectOperator[] projectOperators)
	throws XTCexception 
	{
		super(context, tupVars, inputOperators, projectOperators);
		init();
	}
	
	/**
	 * Inits the tuple generator and its query block tuple variables.
	 * 
	 * @throws XTCexception if more than one tuple variable provides a correlated input
	 */
	
	private void init() throws XTCexception {
		/*
		 *  Create one buffer queue for each tuple variable.
		 */
		bufferQueues = new LinkedList[tupVars.size()];
		for(int i=0; i<bufferQueues.length; i++) {
			bufferQueues[i] = new LinkedList<PalTuple>();
		}
		
		/*
		 *  Get the tuple variable that provides the context item of the query
		 *  block, if one exists.
		 */
		int i=0, ctxItemGeneratingTupVarsCount = 0;
		// Only a tuple variable with correlated operators supplies the context item; if none does,
		// the position stays 0.
		for(QgmTupleVariable tupVar : tupVars) {
			if(tupVar.getCorrelatedOperators().size()>0) {
				contextItemGeneratingTupVarPos = i;
				ctxItemGeneratingTupVarsCount++;
			}
			i++;
		}

		/*
		 *  A query block can have not more than one
		 *  tuple variable providing the context item.
		 */
		if(ctxItemGeneratingTupVarsCount>1)
			throw new XTCexception("PalTupleGenerator [constructor] more than one tuple variable provides a correlated input");
		
	}

	/**
	 * @throws XTCexception 
	 * @return Returns the current context tuple delivered by {@link #next()} - null if none was delivered yet.
	 * @see PalTupleGenerator#getContextTuple()
	 */
	@Override
	public PalTuple getContextTuple() throws XTCexception {
		return contextTuple;
	}

	/**
	 * Returns the current tuple of the tuple variable at the given position.
	 * For the context item generating tuple variable, the context tuple is returned once.
	 * For LET and EXISTS tuple variables, the buffered result is computed on first request.
	 */

	public PalTuple next(int tupVarPos) throws XTCexception {
		PalTuple tuple = null;

		if(tupVarPos==contextItemGeneratingTupVarPos) {
			/*
			 * Only one tuple containing the context tuple is delivered.
			 */
			if(!contextItemDeliveredOnce) {
				contextItemDeliveredOnce = true;
				tuple = contextTuple;
			}
		}
		
		else {
				/*
				 * Case of the tuple queue being empty: try to fill it.
				 */
			
				if(bufferQueues[tupVarPos].isEmpty()) {

					QgmTupleVariable tupVar = tupVars.get(tupVarPos);
					
					if(tupVar.isFor()) {
						throw new XTCexception("PalLazySelectTupleGenerator [next] FOR quantification not supported for tup var "+tupVar.getId());
					}
					
					if(tupVar.isLet()) {
						PalTuple crtTuple = inputOperators[tupVarPos].next();
						// An empty LET input still yields a result, an empty sequence, so the
						// caller sees a bound value rather than null.
						if(crtTuple==null) {							
							/*
							 * Deliver empty LET result
							 */
							PalTupleSequence tupSeq = new PalTupleSequence(); 
							bufferQueues[tupVarPos].add(tupSeq);
						}
						else
						{
							inputCounts[tupVarPos]++;
							
							PalTuple nextTuple = null;
							// A second read decides the shape: one tuple is delivered as is, two
							// or more become a sequence. Example: inputs a, b, c give a sequence
							// of 3 and inputCounts of 3.
							if ((nextTuple= inputOperators[tupVarPos].next()) == null){
								// there was only one tuple in the LET block => deliver it as it is
								bufferQueues[tupVarPos].add(crtTuple);
							}
							else {
								/*
								 * Deliver the whole LET result sequence.
								 */
								inputCounts[tupVarPos]++;
								PalTupleSequence tupSeq = null;
								// An input that already is a sequence is extended in place rather
								// than nested inside a new one.
								if(crtTuple instanceof PalTupleSequence) {
									tupSeq = (PalTupleSequence)crtTuple;
								}
								else {
									tupSeq = new PalTupleSequence();
									tupSeq.appendToSequence(crtTuple);
								}
								crtTuple = null;
								while(nextTuple != null) {
									tupSeq.appendToSequence(nextTuple);
									inputCounts[tupVarPos]++;
									nextTuple = inputOperators[tupVarPos].next();
								}
								bufferQueues[tupVarPos].add(tupSeq);
							}
						}
					}					
					
					else if(tupVar.isExists()) {
						/*
						 * We implement existential quantification by reading the sequence from
						 * the input op, one tuple at a time, until we find a true value
						 * or until we reach the end of the sequence.
						 */
						boolean found = false;
						// Reading stops at the first true tuple, so the rest of the input is not
						// consumed; inputCounts counts only the tuples actually read.
						while (!found){
							tuple = inputOperators[tupVarPos].next();
							if (tuple == null)
								break;
							inputCounts[tupVarPos]++;
							if (tuple.booleanValue()){
								found = true;
								bufferQueues[tupVarPos].add(new PalBoolean(true)); 
							}
						}
						
						// An empty input or all-false input yields false, so an EXISTS variable
						// always delivers exactly one boolean.
						if(!found) {
							/*
							 * Add new singleton 'false' tuple 
							 */
							bufferQueues[tupVarPos].add(new PalBoolean(false));
						}
					}
				
					
				}
	
				// The result stays in the queue (peek, not remove), so repeated calls for the same
				// context item return the same value without reading the input again.
				tuple = bufferQueues[tupVarPos].isEmpty() ? null : bufferQueues[tupVarPos].peek();
		}
		
		return tuple;
		
	}

	/**
	 * Opens the tuple variable at the given position.
	 */
	
	public void open(int tupVarPos) throws XTCexception {
		/*
		 * For the case of reading the current context item, simply reset
		 * the flag for returning the current tuple only once.
		 */
		if(tupVarPos==contextItemGeneratingTupVarPos) {
			// The context input is not reopened here, since that would restart iteration of the
			// outer tuples.
			contextItemDeliveredOnce = false;
		}
		else {
			inputOperators[tupVarPos].open();
		}
	}

	/**
	 * Closes the tuple variable at the given position.
	 */
	
	public void close(int tupVarPos) throws XTCexception {
		// The context item input is not closed here; its lifetime follows open() and close() of
		// the whole generator.
		if(tupVarPos!=contextItemGeneratingTupVarPos) {
			inputOperators[tupVarPos].close();
		}
	}
	

	/**
	 * Resets the counters and flags and opens the input operators.
	 */
	
	@Override
	public void open() throws XTCexception {
		dummyTupleDeliveredOnce = false;
		letResultDelivered = false;
		if(inputOperators==null) {
			throw new XTCexception("PalTupleGenerator [open] no input operators set on tup var "+tupVars.get(0).getId());
		}
		//initialize arrays holding bookkeeping counts
		inputCounts = new long[inputOperators.length];
		for(int i=0; i<inputOperators.length; i++) {
			if(inputOperators[i]==null) {
				throw new XTCexception("PalTupleGenerator [open] input operator "+i+" not set");
			}
			inputCounts[i] = 0;
		}
		
		/*
		 * Open all input operators, or only the one of the context item generating tuple variable.
		 */
		if(contextItemGeneratingTupVarPos == -1) { // cross product
			for(PalOperator inputOp : inputOperators) {
				inputOp.open();
			}			
		}
		else {
			// Other inputs are opened lazily through open(int), so they are not read before a
			// context item exists.
			inputOperators[contextItemGeneratingTupVarPos].open();
		}
	}
	
	/**
	 * Get the next query block input tuple from the context item generating tuple variable.
	 * For FOR quantification, one input tuple is read and, if it is a tuple sequence, its members
	 * are buffered and returned one by one. For LET quantification, the whole input is read
	 * and returned once as a single result.
	 * 
	 * If no tuple variable provides a context item, an empty dummy tuple is returned once.
	 * 
	 * See {@link PalLazySelectTupleGenerator#bufferQueues}, too.
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#next()
	 */
	
	@Override
	public PalTuple next() throws XTCexception {
		PalTuple tuple = null;

		if(contextItemGeneratingTupVarPos!=-1) {
			/*
			 * Fill the buffer of the context item generating tuple variable.
			 */
			while(bufferQueues[contextItemGeneratingTupVarPos].isEmpty()) {
				QgmTupleVariable tupVar = tupVars.get(contextItemGeneratingTupVarPos);
				if(tupVar.isFor()) {
					PalTuple forTuple = inputOperators[contextItemGeneratingTupVarPos].next();
					if(forTuple == null) {
						/*
						 * End of input reached: indicate no more tuples
						 */
						return null;
					}
					inputCounts[contextItemGeneratingTupVarPos]++;
					// A FOR input tuple that is a sequence is split, so each member becomes its
					// own context item; a plain tuple is queued as is.
					if(forTuple instanceof PalTupleSequence) {
						Iterator<PalTuple> iter = ((PalTupleSequence)forTuple).iterator();
						while(iter.hasNext()) {
							/*
							 * Add new tuple 
							 */
							bufferQueues[contextItemGeneratingTupVarPos].add(iter.next());
						}
					}
					else bufferQueues[contextItemGeneratingTupVarPos].add(forTuple);
				}
				else if(tupVar.isLet()) {
					if(letResultDelivered) {
						return null;
					}
					PalTupleSequence result = new PalTupleSequence();
					PalTuple currentTuple = null;
					// The whole LET input is drained into one sequence, and the flag set below
					// makes the next call return null instead of reading the input again.
					while((currentTuple = inputOperators[contextItemGeneratingTupVarPos].next())!=null) {
						result.appendToSequence(currentTuple);
						inputCounts[contextItemGeneratingTupVarPos]++;
					}
					letResultDelivered = true;
					// A LET input of exactly one tuple is delivered as that tuple rather than
					// wrapped, matching what next(int) does for non-context LET variables.
					if(result.isSingletonSequence()) {
						bufferQueues[contextItemGeneratingTupVarPos].add(result.getFromSequence(0));
					}
					else {
						bufferQueues[contextItemGeneratingTupVarPos].add(result);
					}
				}
				else {
					throw new XTCexception("PalLazySelectTupleGenerator [next] unsupported quantification mode");
				}
			}
			
			if(bufferQueues[contextItemGeneratingTupVarPos].isEmpty()) {
				return null;
			}
			tuple = bufferQueues[contextItemGeneratingTupVarPos].remove();
			contextTuple = tuple;
						
			/*
			 * Clear the buffers of all other tuple variables, as they belong
			 * to the previous context item.
			 */
			for(int i=0; i<bufferQueues.length; i++) {
				if(i!=contextItemGeneratingTupVarPos) bufferQueues[i].clear();
			}
			
			if(debug) {
				addTupleForDebugging(tuple);
			}
			
		} 
		/*
		 * No context item: deliver a single empty dummy tuple.
		 */
		else {
			if(!dummyTupleDeliveredOnce) {
				// A zero-width tuple lets a query block without a context item run its body
				// exactly once until open() resets the flag.
				tuple = new PalTupleImpl(0);
				dummyTupleDeliveredOnce = true;
			}
		}
		return tuple;
	}
	
	/**
	 * Closes this PAL operator and its child (input) operators.
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#close()
	 */
	
	@Override
	public void close() {
		if(debug) {
			printReturnedTuples();
		}
		// Resetting the flag lets a later open() and next() deliver the LET result again.
		letResultDelivered = false;
		for(PalOperator op : inputOperators) {
			op.close();
		}
	}
	
	/**
	 * Returns the id of this PAL op. 
	 */
	@Override
	public int getId() {
		return id;
	}

	public Queue<PalTuple>[] getBufferQueues() {
		return bufferQueues;
	}

	public int getContextItemGeneratingTupVarPos() {
		return contextItemGeneratingTupVarPos;
	}

	public boolean isDummyTupleDeliveredOnce() {
		return dummyTupleDeliveredOnce;
	}

	public boolean isContextItemDeliveredOnce() {
		return contextItemDeliveredOnce;
	}

	public boolean isLetResultDelivered() {
		return letResultDelivered;
	}

	public void setContextTuple(PalTuple contextTuple) {
		this.contextTuple = contextTuple;
	}

	public void setBufferQueues(Queue<PalTuple>[] bufferQueues) {
		this.bufferQueues = bufferQueues;
	}

	public void setContextItemGeneratingTupVarPos(int contextItemGeneratingTupVarPos) {
		this.contextItemGeneratingTupVarPos = contextItemGeneratingTupVarPos;
	}

	public void setDummyTupleDeliveredOnce(boolean dummyTupleDeliveredOnce) {
		this.dummyTupleDeliveredOnce = dummyTupleDeliveredOnce;
	}

	public void setContextItemDeliveredOnce(boolean contextItemDeliveredOnce) {
		this.contextItemDeliveredOnce = contextItemDeliveredOnce;
	}

	public void setLetResultDelivered(boolean letResultDelivered) {
		this.letResultDelivered = letResultDelivered;
	}

	
}
