/*
 * Orders PalTuples lexicographically by the item positions listed in orderSpec. Empty sequences
 * sort before all other items, and the remaining items are compared with their own compareTo. For
 * example, with orderSpec {2, 0}, position 2 decides first, and only a tie there falls through to
 * position 0.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin;

import java.util.Comparator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public class PalTupleSortingComparator implements Comparator {
  private int id;
  private int[] orderSpec;

  public PalTupleSortingComparator(int id, int[] orderSpec) {
    this.id = id;
    this.orderSpec = orderSpec;
  }

  public PalTupleSortingComparator(int[] orderSpec){
    this.id = -1;
    this.orderSpec = orderSpec;
  }

  public int compare(Object obj1, Object obj2) {
    try {
      PalTuple tuple1 = (PalTuple)obj1;
      PalTuple tuple2 = (PalTuple)obj2;

      PalItem i1 = null;
      PalItem i2 = null;

      for(int n = 0; n < orderSpec.length; n++){
        int actPos = orderSpec[n];

        i1 = tuple1.getTupleItemAtPos(actPos);
        i2 = tuple2.getTupleItemAtPos(actPos);

        //empty sequences are sorted before all other items
        if(i1.isEmptySequence() && i2.isEmptySequence()){
          //they are equal at this position -> compare the next position
          continue;
        }else if(i2.isEmptySequence()){
          //empty sequence is always less
          return 1;
        }else if(i1.isEmptySequence()){
          return -1;
        }

        //compare atype values
        int comp = i1.compareTo(i2);
        if(comp != 0){
          return comp;
        }
      }

      // Every listed position compared equal, or orderSpec is empty.
      return 0;
    } catch (XTCexception e) {
      e.printStackTrace();
      // compare() cannot throw checked exceptions. The XTCexception is therefore printed and
      // rethrown as a ClassCastException, which the Comparator contract allows.
      throw new ClassCastException(e.toString());
    }
  }
}
