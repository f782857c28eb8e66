package xtc.server.xmlSvc.external;

import java.io.Serializable;

import xtc.driver.InfoObject;

/**
 * Klasse kapselt die Kosten einer Metaoperation. Wird an XTCmodule zurückgesendet anhand 
 * derer dann der "günstigste" Plan ausgesucht wird.
 *
 */
public class ExecutionCost implements InfoObject, Serializable {
	/**
	 * Costs are estimates; the plan number links this cost to the plan it belongs to.
	 */
	private int planNo;

	private long cpuCost;

	private long ioCost;

	/**
	 * Parameter order is cpu, io, plan number, which differs from the field order.
	 */
	public ExecutionCost(long cpuCost, long ioCost, int planNo) {
		this.cpuCost = cpuCost;
		this.ioCost = ioCost;
		this.planNo = planNo;
	}

	/**
	 * Getter für Nummer des Plans, zu welchem diese Kosten gehören.
	 * @return Nummer des Plans
	 */
	public int getPlanNo() {
		return planNo;
	}
	
	/**
	 * Getter für geschätzte CPU Kosten.
	 * @return CPU Kosten
	 */
	public long getCpuCost() {
		return cpuCost;
	}

	/**
	 * Getter für geschätzte I/O Kosten.
	 * @return I/O Kosten
	 */
	public long getIoCost() {
		return ioCost;
	}

	/**
	 * Setter für Nummer des zugehörigen Plans
	 * @param planNo
	 */
	public void setPlanNo(int planNo) {
		this.planNo = planNo;
	}

	/**
	 * Setter für CPU Kosten
	 * @param cpuCost
	 */
	public void setCpuCost(long cpuCost) {
		this.cpuCost = cpuCost;
	}

	/**
	 * Setter für I/O Kosten
	 * @param ioCost
	 */
	public void setIoCost(long ioCost) {
		this.ioCost = ioCost;
	}
}
