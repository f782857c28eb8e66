/*
 * Declares a container of Plan objects that is seeded, filled, counted, iterated over and cleared.
 */
package xtc.server.xmlSvc2.optimizer.mesh;

import java.util.Iterator;

import xtc.server.xmlSvc2.optimizer.plans.Plan;

public interface Mesh {

  public void put(Plan plan);

  public int size();

  public Iterator<Plan> iterator();

  public void initialize(Plan plan);

  public void clear();

}
