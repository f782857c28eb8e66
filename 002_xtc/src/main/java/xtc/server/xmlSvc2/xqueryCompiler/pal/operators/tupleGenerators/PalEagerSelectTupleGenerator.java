/*
 * Eagerly evaluates a list of tuple variables, each fed by one input operator, into combined
 * output tuples. One variable drives the loop: the first that is a for or has correlated
 * operators. The public next pulls the driver's tuples one at a time. For each of them,
 * enqueueAllTuples opens, drains and closes every other input, and enqueueCartesianProduct joins
 * the results onto the unified queue that next hands out. The per-input queues hold tuples read
 * ahead by the private next(pos), and tupleSizes and startPositions, set once in init, place each
 * variable's items in a tuple of tupleLength slots.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class PalEagerSelectTupleGenerator extends PalAbstractTupleGenerator implements 
		PalEagerTupleGenerator {
    /************************************************************************
     * member variables
    ************************************************************************/
    /* tuple information */
    private PalTuple            contextTuple;               // for context item
    /**
     * Sum of all tupleSizes, and so the slot count of each combined tuple built in
     * enqueueCartesianProduct.
     */
    private int                 tupleLength;                // number of tuple slots
    private int[]               tupleSizes;                 // no of tuple slots needed by input i
    private int[]               startPositions;             // start position in "global" tuple for input i tuples

    /* enqueuing */
    private Queue<PalTuple>[]   bufferQueues;                // one tuple buffer queue for each input
    /**
     * Stays 0 when no variable qualifies in init, so the first input then drives the loop; init
     * only assigns values of 0 or more, so -1 can come only from the setter.
     */
    private int                 contextItemGeneratingTupVarPos = 0; // The tuple variable that generates
                                                                   // the context Tuple and Item is needed for
                                                                   //   a stable sorting of the output
                                                                   // -1 means context item is root node
    private boolean             contextItemGeneratingTupVarPosAssigned = false;
   
    /* dequeuing */
    private Queue<PalTuple>     bufferQueue;                // unified buffer queue
    /**
     * Set by next(pos) once the driving let input is exhausted, and ends the refill loop in
     * next().
     */
    private boolean             done;
    /**
     * Stays true until next(pos) hands out a tuple at any position, so a driving let input that
     * yields nothing still produces one empty sequence.
     */
    private boolean             nothingReturned;

    
    /************************************************************************
     * constructors
    ************************************************************************/
    public PalEagerSelectTupleGenerator(XTCxqueryContext xtcQueryContext, ArrayList<QgmTupleVariable> tupleVariables) 
    		throws XTCexception {
    	super(xtcQueryContext, tupleVariables);
    	// init reads the inherited tupVars, so it can only run after the superclass constructor
    	// has set them.
    	init();
    }
    /*
     * full constructor for PalEagerSelectTupleGenerator
     */
    public PalEagerSelectTupleGenerator(XTCxqueryContext xtcQueryContext, 
    							 ArrayList<QgmTupleVariable> tupleVariables,
                                 PalOperator inputOperators [], 
                                 PalProjectOperator[] inputProjections) throws XTCexception {
    	super(xtcQueryContext, tupleVariables, inputOperators, inputProjections);
    	init();
    }

    
    private void init() throws XTCexception {
    	/* enqueuing */
    	bufferQueue = new LinkedList<PalTuple>();
    	// A raw LinkedList array is created because Java cannot create arrays of a generic type;
    	// slot i buffers tuple variable i.
    	bufferQueues = new LinkedList [tupVars.size()];
    	for (int i=0; i < bufferQueues.length; i++) {
    		bufferQueues[i] = new LinkedList<PalTuple>();
    	}
    	
        /* tuple information */
        int i = 0;
    	int countGenTup = 0;
        tupleLength=0;
        tupleSizes = new int[tupVars.size()];
        startPositions = new int[tupVars.size()];
        for (QgmTupleVariable var:tupVars) {
        	// Later matches are skipped because the assigned flag is already set, so the first
        	// qualifying variable stays the driver.
        	if (!contextItemGeneratingTupVarPosAssigned && (var.getCorrelatedOperators().size()>0 || var.isFor())) {
        		contextItemGeneratingTupVarPos = i;	        
        		contextItemGeneratingTupVarPosAssigned = true;	
        		countGenTup++;
        	}
            // let, exists, a variable fed by another tuple variable, or one without a projection
            // takes a single slot; otherwise the projection's tuple size decides.
            if (var.isLet() || var.isExists() || var.getInput() instanceof QgmTupleVariableRef || var.getInput().getProjectionSpecification() == null)
            		tupleSizes[i] = 1;
            else 
            	tupleSizes[i] = var.getInput().getProjectionSpecification().getTupleSize(true);
            // Example: sizes 2, 1, 1 give start positions 0, 2, 3 and a tupleLength of 4.
            startPositions[i] = tupleLength;
            tupleLength += tupleSizes[i];
            i++;
        }
        
    	if (countGenTup>1) 
    		throw new XTCexception("PalTupleGenerator [constructor] more than one tuple variable provides a correlated input");
        
        /* dequeuing  */
        done = false;
        nothingReturned = true;
    }

    
    /************************************************************************
     * operator methods
    ************************************************************************/
    /*
     * getContextTuple()
     */
    public PalTuple getContextTuple() throws XTCexception {
        return contextTuple;
    }
    /*
     * open()
     */
    public void open () throws XTCexception {
        if (inputOperators == null) {
            throw new XTCexception("PalTupleGenerator [open] no input operators set");
        }
        // Counts restart on each open, and next(pos) adds one per tuple read from input pos.
        inputCounts = new long[inputOperators.length];
        for (int i=0; i<inputOperators.length; i++) {
        	if (inputOperators[i] == null) {
                throw new XTCexception("PalTupleGenerator [open] input operator "+i+" not set");
        	}
            inputCounts[i] = 0;
        }
        // Only the driving input is opened here; enqueueAllTuples opens and closes the other
        // inputs once for each driving tuple.
        if (contextItemGeneratingTupVarPos == -1) {
        	for (PalOperator op:inputOperators) {
        		op.open();
        	}
        } else
        	inputOperators[contextItemGeneratingTupVarPos].open();
        done = false;
        nothingReturned = true;
    }
    /**
     * Returns the next buffered tuple of input pos, or null if none could be buffered. An empty
     * queue is refilled first: a for input is split into single tuples, a let input is gathered
     * into one sequence, and an exists input becomes one boolean.
     */
    private PalTuple next(int pos) throws XTCexception {
    	if (bufferQueues[pos].isEmpty()) {
        	QgmTupleVariable tupVar = tupVars.get(pos);
        	if (tupVar.isFor()) {
                PalTuple tuple = inputOperators[pos].next();
                if (tuple == null)
                	return null;
                else {
                	inputCounts[pos]++;
	                // @@TODO: PalSequence should not be created now
	                PalTupleSequence palSequence = null;
	                // An input may return either a sequence or a lone tuple; wrapping the lone
	                // tuple lets one loop unpack both.
	                if (!(tuple instanceof PalTupleSequence) ){
	                	palSequence = new PalTupleSequence();
	                	palSequence.appendToSequence(tuple);
	                } else 
	                	palSequence = (PalTupleSequence)tuple;
	
	                for (PalTuple oneTup:palSequence) 
	                	bufferQueues[pos].add(oneTup);
                }
        	}
        	
        	// A let reads its whole input: no tuple gives an empty sequence, one tuple is buffered
        	// as is, and two or more are joined into one sequence.
        	if (tupVar.isLet()) {
        		PalTuple tuple = inputOperators[pos].next();
            	if (tuple == null) {
            		// For the driving input, exhaustion sets done, and an empty sequence is
            		// buffered only if nothing was returned yet, so the second call returns null.
            		// Any other let input gets an empty sequence, which ends the drain loop in
            		// enqueueAllTuples.
            		if (pos == contextItemGeneratingTupVarPos) {            			
            			done = true;
            			if (nothingReturned)
            				bufferQueues[pos].add(new PalTupleSequence()); // return an empty sequence
            		}	
            		else
            			bufferQueues[pos].add(new PalTupleSequence()); // return an empty sequence
            	}
        		else {
        			inputCounts[pos]++;
        			PalTuple nextTuple = inputOperators[pos].next();
        			if (nextTuple == null)  
        				bufferQueues[pos].add(tuple);
        			else {
                    	inputCounts[pos]++;
        				// @@TODO: PalSequence should not be created now
        				PalTupleSequence palSequence = null;
        				if (!(tuple instanceof PalTupleSequence) ){
        					palSequence = new PalTupleSequence();
        					palSequence.appendToSequence(tuple);
        				} else 
        					palSequence = (PalTupleSequence)tuple;

        				while (nextTuple != null) {
        					palSequence.appendToSequence(nextTuple);
                        	inputCounts[pos]++;
        					nextTuple = inputOperators[pos].next();
        				}
        				bufferQueues[pos].add(palSequence);
        			}
        		}
        	}
        	
        	// Reads until a tuple's booleanValue is true and buffers one PalBoolean: true if one
        	// was found, false if the input ran out first; later tuples stay unread.
        	if (tupVar.isExists()) {
        		boolean foundTrue=false;
        		while (!foundTrue) {
        			PalTuple tuple = inputOperators[pos].next();
        			if (tuple == null) 
        				break; 
        			else {
        				inputCounts[pos]++;
            			if (tuple.booleanValue()==true) {
            				bufferQueues[pos].add(new PalBoolean(true));
            				foundTrue=true;
            			}
        			}
        		}
        		if (!foundTrue) {
        			bufferQueues[pos].add(new PalBoolean(false));
        		}
        	}
        }
		if (bufferQueues[pos].isEmpty()) 
			return null;
		else {
			PalTuple retTuple = bufferQueues[pos].remove();			
			// Keeps the latest driving tuple so getContextTuple can return it.
			if (contextItemGeneratingTupVarPos == pos)
				contextTuple = retTuple;
			nothingReturned = false;
			return retTuple;
		}
	}
    /**
     * Joins cpList into full tuples on the unified queue. Entry 0 holds the driving tuple, and
     * entry i is paired with tuple variable i and its start position. Example: one driving tuple,
     * a for entry with 3 tuples and a let entry give 3 tuples, each holding the same let sequence.
     */
    private void enqueueCartesianProduct(ArrayList<PalTupleSequence> cpList) throws XTCexception {
    	// produce Cartesian product
    	PalTupleSequence cProduct = null, resultTuples = null;
		// A single entry is queued unchanged, without being widened to tupleLength slots.
		if (cpList.size() == 1) 
			cProduct = cpList.get(0);
		else {
    		cProduct = cpList.get(0);
    		// preprocess cProduct
    		resultTuples = new PalTupleSequence();
    		// Each driving tuple goes into slot 0 of a fresh tuple with tupleLength slots.
    		for (PalTuple tuple:cProduct) {
    			PalTuple newTup =  new PalTupleImpl(tupleLength);
    			newTup.addItemToTuple(tuple, 0);
    			resultTuples.appendToSequence(newTup);
    		}
    		cProduct = resultTuples;

    		for (int i=1; i<cpList.size();i++) {
    			resultTuples = new PalTupleSequence();
    			PalTupleSequence tuples = cpList.get(i);
    			if (tupVars.get(i).isFor()) {
    				for (PalTuple tup1:cProduct) {
    					for (PalTuple tup2:tuples) {
    						// The copy gives every pairing its own slots, so filling one output
    						// tuple leaves the other combinations untouched.
    						PalTuple tup1copy = tup1.copy();    						
    						tup1copy.addItemToTuple(tup2, startPositions[i]);
    						resultTuples.appendToSequence(tup1copy);
    					}
    				}
    			} else if (tupVars.get(i).isLet()) {
					for (PalTuple tup1:cProduct) {
						// The whole let sequence fills one slot, and the partial tuple is changed
						// in place because each one yields exactly one output.
						tup1.addItemToTuple(tuples, startPositions[i]);
						resultTuples.appendToSequence(tup1);
					}
    			} else 
    				throw new XTCexception("PalEagerSelectTupleGenerator [enqueueCartesianProduct] unsupported quantification mode");
    			cProduct = resultTuples;    			
    		}
    	}
    	// enqueue sequence in buffer(s)
    	boolean contextItemComplete=false;
        // If any variable is a for, each combined tuple is queued on its own; if none is, the
        // whole product is queued as one sequence tuple.
        for (QgmTupleVariable var:tupVars) {
        	if (var.isFor()) {
        		contextItemComplete = true;
        		break;
        	}
        }
    	
    	if (contextItemComplete) {
    		// enqueue all tuples of sequence
            for (PalTuple tuple:cProduct)
            	bufferQueue.add(tuple);
    	} else {    		
    		// enqueue entire sequence as a single tuple
    		bufferQueue.add(cProduct);
    	}
    }

    /**
     * Evaluates every non-driving input once for singleTuple, reopening it so it starts fresh, and
     * passes all of their results, with the driving tuple first, to enqueueCartesianProduct.
     */
    private void enqueueAllTuples(PalTuple singleTuple) throws XTCexception {
    	// generate list of tuples sequence;
    	ArrayList<PalTupleSequence> cpList = new ArrayList<PalTupleSequence>(inputOperators.length);
    	PalTupleSequence ctxtSeq = new PalTupleSequence();
    	ctxtSeq.appendToSequence(singleTuple);
		cpList.add(ctxtSeq);
        for (int i=0; i<inputOperators.length; i++) {
        	if (i!=contextItemGeneratingTupVarPos) {
        		PalTupleSequence tupleSeq;
        		inputOperators[i].open();
        		PalTuple pt = next(i); 
        		// An input with no result still adds one tuple of tupleSizes[i] empty sequences,
        		// so the product does not become empty; for example, size 2 gives a tuple of two
        		// empty sequences.
        		if (pt == null || pt.isEmptySequence()) {
        			// generate empty tuples as there should always be as many tuple returned by the input i as tuple variable i has tuple columns 
        			PalItem[] items = new PalItem[tupleSizes[i]];
        			for (int j=0;j<items.length;j++)
        				items[j]=new PalTupleSequence();
        			tupleSeq = new PalTupleSequence();
        			tupleSeq.appendToSequence(new PalTupleImpl(items));
        		} else {
        			tupleSeq = new PalTupleSequence();
        			// collect tuples until the input is exhausted or returns an empty sequence
        			while (pt != null && !pt.isEmptySequence()) {
                    	tupleSeq.appendToSequence(pt);
                		// A let input returns its full sequence first and an empty sequence next,
                		// which ends this loop.
                		pt = next(i); 
        			} 
        		}
        		// Closed once drained, so the next driving tuple reopens it.
        		inputOperators[i].close();
    			cpList.add(tupleSeq);
        	}
        }
    	enqueueCartesianProduct(cpList);
    }

    /*
     * next()
     */
    public PalTuple next() throws XTCexception {
        // Pulls driving tuples until one of them queues output or the driving let input is done; a
        // null from the driving input ends the call at once.
        while (bufferQueue.isEmpty() && !done) {
        	if (contextItemGeneratingTupVarPos == -1) {
        		// at this point in time this branch should never be taken
        		throw new XTCexception("PalEagerSelectTupleGenerator [next] unsupported branch");
        	} else {
                PalTuple tuple = next(contextItemGeneratingTupVarPos);
                if (tuple == null)
                	return null;
                else {
                	// inputCount counts driving tuples, apart from the per-input inputCounts.
                	inputCount++;
                	QgmTupleVariable var = tupVars.get(contextItemGeneratingTupVarPos);
                	// A for driver may return a sequence, and each member gets its own round of
                	// enqueueAllTuples; a let driver's sequence gets a single round.
                	if (var.isFor()) {
		                PalTupleSequence palSequence = null;
		                if (!(tuple instanceof PalTupleSequence) ){
		                	palSequence = new PalTupleSequence();
		                	palSequence.appendToSequence(tuple);
		                	} else palSequence=(PalTupleSequence) tuple;
		                for (PalTuple seqTuple:palSequence) {
		                	/* put all tupleVar in a PalTuple
		                	 * call 'next' on them and enqueue returned Tuple/Seq.
		                	 */
		                	enqueueAllTuples(seqTuple);
		                }
            		} else 
	                	if (var.isLet())
	                		enqueueAllTuples(tuple);
	                	else
	                		throw new XTCexception("PalEagerSelectTupleGenerator [next] unsupported quantification mode");
                }
            }
        }
        if (bufferQueue.isEmpty()) 
        	return null;
        else {
        	PalTuple retTuple = bufferQueue.remove();
        	// In debug mode each returned tuple is recorded and printed at close.
        	if (debug)
        		addTupleForDebugging(retTuple);
    		return retTuple;
        }
    }


    /************************************************************************
     * other methods
    ************************************************************************/
    public void close () {
    	if (debug)
    		printReturnedTuples();
        // Clears the buffers and per-run flags and closes every input, so open can start a new
        // run.
        contextTuple = null;
        for (int i=0;i<bufferQueues.length;i++)
	        bufferQueues[i].clear();
        bufferQueue.clear();
    	for (PalOperator op:inputOperators) {
    		op.close();
    	}
        done = false;
        nothingReturned = true;
    }


	/**
	 * These getters return the internal arrays and queues themselves, so changes made through them
	 * affect this generator.
	 */
	public int getTupleLength() {
		return tupleLength;
	}
	public int[] getTupleSizes() {
		return tupleSizes;
	}
	public int[] getStartPositions() {
		return startPositions;
	}
	public Queue<PalTuple>[] getBufferQueues() {
		return bufferQueues;
	}
	public int getContextItemGeneratingTupVarPos() {
		return contextItemGeneratingTupVarPos;
	}
	public boolean isContextItemGeneratingTupVarPosAssigned() {
		return contextItemGeneratingTupVarPosAssigned;
	}
	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}
	public boolean isDone() {
		return done;
	}
	public boolean isNothingReturned() {
		return nothingReturned;
	}
	public void setContextTuple(PalTuple contextTuple) {
		this.contextTuple = contextTuple;
	}
	/**
	 * Setters replace single fields without recomputing the others, so tupleLength, tupleSizes and
	 * startPositions must stay consistent, and bufferQueues needs one queue per tuple variable.
	 */
	public void setTupleLength(int tupleLength) {
		this.tupleLength = tupleLength;
	}
	public void setTupleSizes(int[] tupleSizes) {
		this.tupleSizes = tupleSizes;
	}
	public void setStartPositions(int[] startPositions) {
		this.startPositions = startPositions;
	}
	public void setBufferQueues(Queue<PalTuple>[] bufferQueues) {
		this.bufferQueues = bufferQueues;
	}
	public void setContextItemGeneratingTupVarPos(int contextItemGeneratingTupVarPos) {
		this.contextItemGeneratingTupVarPos = contextItemGeneratingTupVarPos;
	}
	public void setContextItemGeneratingTupVarPosAssigned(boolean contextItemGeneratingTupVarPosAssigned) {
		this.contextItemGeneratingTupVarPosAssigned = contextItemGeneratingTupVarPosAssigned;
	}
	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}
	public void setDone(boolean done) {
		this.done = done;
	}
	public void setNothingReturned(boolean nothingReturned) {
		this.nothingReturned = nothingReturned;
	}	
    
}
