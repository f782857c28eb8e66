package xtc.server.docStatInfo.ps;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.docStatInfo.EstimatedResult;
import xtc.server.docStatInfo.XTCestimator;
import xtc.server.docStatInfo.xpath.XTCxpathExpressionEstimate;
import xtc.server.docStatInfo.xpath.XTCxpathStepEstimation;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public class PSEstimator {
	private Double validPathSum = 0.0;
	private Double targetSum = 0.0;
	private XTCestimator estimator = null;
	private final DBServices dbServices;
	
	public PSEstimator(DBServices dbServices, XTCestimator estimator){
		this.dbServices = dbServices;
		this.estimator = estimator;
	}
	
	/**
	 * Obtiene los nodos del path summary con un vocid especificado
	 * @param node -> Nodo de contexto
	 * @param vocid -> Vocid a buscar
	 * @param currentCard -> Cardinalidad acumulada del camino
	 */
	private ArrayList<PSNode> travelDescendant(PSNode node, int vocid, double currentCard){
		// A leaf has no descendants, so it adds nothing to the running sums.
		if(node.isLeaf()) return new ArrayList<>();
		
		ArrayList<PSNode> found = new ArrayList<>();
		PSNode n = node.findChild(vocid);
		
		if(n != null){
			this.targetSum += n.getCardinality();
			// Adds the path cardinality accumulated down to this match plus the match itself; with
			// currentCard 3 and a match of 5, 8 is added.
			this.validPathSum +=  currentCard + n.getCardinality();
			found.add(n);
		}
		
		for(PSNode child : node.getChildren()){
			// Recurses into every child, so a vocid nested under an earlier match is also found
			// and counted again in both sums.
			found.addAll(travelDescendant(child, vocid, currentCard + child.getCardinality()));
		}
		
		return found;
	}
	
	/**
	 * Wraps a single context node in a new list, which the main overload then clears and refills.
	 */
	public EstimatedResult estimateNode(XTCtransaction ta, Locator loc, String targetXPath, PSNode node, boolean isPredicate) throws XTCexception {
		ArrayList<PSNode> contextNode = new ArrayList<PSNode>();
		contextNode.add(node);
		return estimateNode(ta,loc,targetXPath,contextNode,isPredicate);
	}
	
	/**
	 * Estima el tamaño de un nodo del summary path en función de un xpath
	 * @param targetXPath -> XPath objetivo
	 * @param contextNodes -> Nodos de contexto
	 * @return resultado de la estimación
	 * @throws XTCexception 
	 */
	public EstimatedResult estimateNode(XTCtransaction ta, Locator loc, String targetXPath, ArrayList<PSNode> contextNodes, boolean isPredicate) throws XTCexception {

		EstimatedResult eresult = new EstimatedResult(estimator,targetXPath,isPredicate);
		
		XTCxpathExpressionEstimate expr = new XTCxpathExpressionEstimate(dbServices, targetXPath);
		
		PSNode psNode = null;
		
		Hashtable<Integer,Integer> nameSync = new Hashtable<Integer,Integer>();
		
		//Reseteamos los contadores de card y sel
		targetSum = 0.0;
		validPathSum = 0.0;
		
		// An empty context would leave nothing to step from, so it is rejected before any step is
		// taken.
		if(contextNodes == null || contextNodes.size() == 0) throw new XTCexception("Estimation requires non-null context nodes");
		
		// If is looking for the root node with its first step: '/*'
		if(contextNodes.size() == 1 && contextNodes.get(0).isRoot()){
			// The root alone stands for the first step with cardinality 1, so that step is dropped
			// from the expression.
			eresult.addStep(1.0);
			expr.removeFirstStep();
		}
			
		
		//Comenzamos a tomar el tiempo de ejecución
		eresult.resetTimer();
		eresult.startTimer();
		
		ArrayList<PSNode> newNodes = new ArrayList<PSNode>();
		
		double accNumerator = 0.0;
		while(expr.hasMoreSteps()){
			XTCxpathStepEstimation step = expr.getFirstStep();
			expr.removeFirstStep();
			int vocid = step.getTargetVocid(ta,loc);
			String axis = step.getAxisStr();
			
			// Counts how often each vocid occurs among the steps.
			Integer count = nameSync.get(vocid);
			if(count == null) count = new Integer(0);
			nameSync.put(vocid, count + 1);
			
			newNodes.clear();
			for(PSNode cnode : contextNodes){
				if("/".equals(axis)){
					psNode = cnode.findChild(vocid);
					if(psNode != null){
						newNodes.add(psNode);
					}
				}
				else{ // axis == "//"
					// The descendant axis collects every matching node below the context node, at
					// any depth.
					newNodes.addAll(travelDescendant(cnode, vocid, 0.0));			
				}
			}
				// When no context node has a match, the estimate ends with a zero step.
				if(newNodes.size() == 0){
					eresult.addStep(0.0);
					// TODO Hay que ver si será mejor hacer un rollback o no.
					eresult.stopTimer();
					return eresult;
				}
				double tmp = 0;
				for(PSNode n : newNodes){
					tmp += n.getCardinality();
				}
				
				// One step is added per axis step.
				eresult.addStep(tmp);
			// Mutates the caller's list; the matches of this step become the context of the next
			// one.
			contextNodes.clear();
			contextNodes.addAll(newNodes);
			// A predicate ends the estimate: any steps after it are not evaluated.
			if(step.getPredicate() != null){
				String predicate = step.getPredicate().getXPathXObject1().toString();
				System.out.printf("Predicado: %s\n",predicate);
				// Splits on a single spaced "and" or "or"; the first connective found decides how
				// all parts combine.
				Pattern p = Pattern.compile(" (and|or) ");
				Matcher m = p.matcher(predicate);
				String[] values = p.split(predicate);
				
				String bolVal = "and";
				if(m.find()) bolVal = m.group(1);
				double totReg = 0.0;
				double selVal = 1.0;
				
				// For "or" the part selectivities are summed starting from 0; for "and" they are
				// multiplied starting from 1.
				if(bolVal.equals("or")) selVal = 0.0;
				for(String val : values){
					// TODO: Pedir estimación del predicado (verficiar si necesita o no de contexto)
					EstimatedResult eres = estimateNode(ta,loc,val,new ArrayList<PSNode>(contextNodes),true);
					totReg += eres.getLastStep().getAccumulatedCardinality();
					if("or".equals(bolVal))
						selVal += eres.getLastStep().getStepSelectivity();
					else
						selVal *= eres.getLastStep().getStepSelectivity();
				}
				
				// Scales the predicate selectivity by the selectivity accumulated before the
				// predicate.
				selVal *= eresult.getLastStep().getAccumulatedSelectivity();
				eresult.addStep(eresult.getLastStep().getAccumulatedCardinality(),selVal,totReg,selVal);
				
				eresult.stopTimer();
				
				return eresult;
			}
		}
		
		eresult.stopTimer();
		return eresult;
	}
}
