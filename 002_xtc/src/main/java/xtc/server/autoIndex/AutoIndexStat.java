package xtc.server.autoIndex;

import java.io.Serializable;

public class AutoIndexStat implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

  // total benefit
  private int benefit=0;
  
  // total cost
  private int cost=0;
  
  // false means only one lookup is issued, for example, to populate a doc
  private boolean sequence=false;
  
  // count on how many times it is used to satisfy a query/update through QGM  (at runtime)
  private int qgmUsage=0;
  // count on how many times it is used to satisfy a query/update through PAL (at runtime)
  private int palUsage=0;
 
  public AutoIndexStat() {
  }
  
  public AutoIndexStat(int b, int c) {
    benefit=b;
    cost=c;
  }
  
  /**
   * Leaves benefit, cost and palUsage at zero.
   */
  public AutoIndexStat(int qgmusage, boolean seq) {
    qgmUsage=qgmusage;
    sequence=seq;
  }

  /**
   * @return the benefit
   */
  public int getBenefit() {
    return benefit;
  }

  /**
   * @param benefit the benefit to set
   */
  public void setBenefit(int benefit) {
    this.benefit = benefit;
  }

  /**
   * @return the cost
   */
  public int getCost() {
    return cost;
  }

  /**
   * @param cost the cost to set
   */
  public void setCost(int cost) {
    this.cost = cost;
  }

  /**
   * @return the sequence
   */
  public boolean isSequence() {
    return sequence;
  }

  /**
   * @param sequence the sequence to set
   */
  public void setSequence(boolean sequence) {
    this.sequence = sequence;
  }

  /**
   * @return the qgmUsage
   */
  public int getQgmUsage() {
    return qgmUsage;
  }

  /**
   * @param qgmUsage the qgmUsage to set
   */
  public void setQgmUsage(int qgmUsage) {
    this.qgmUsage = qgmUsage;
  }

  /**
   * @return the palUsage
   */
  public int getPalUsage() {
    return palUsage;
  }

  /**
   * @param palUsage the palUsage to set
   */
  public void setPalUsage(int palUsage) {
    this.palUsage = palUsage;
  }
  
  public void incrementPalUsage() {
    palUsage++;
  }
  
  /**
   * Returns the net benefit for this index: the accumulated benefit
   * plus the weighted usage counts, minus the cost.
   * @return the net benefit
   */
  public int getNetBenefit() {
    int b = this.getBenefit();
    int c = this.getCost();
    // Each PAL use counts fully, while QGM uses count in whole tens. Example: benefit 5, cost 3,
    // palUsage 4, qgmUsage 25 gives 5 + 4 + 2 - 3 = 8. Fewer than 10 QGM uses add nothing.
    b = b + (palUsage / AutoIndexManager.PAL_USAGE_PER_BENEFIT) + (qgmUsage / AutoIndexManager.QGM_USAGE_PER_BENEFIT) - c;
    return b;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  /**
   * Merges s into this stat by summing all counters. sequence stays true once either side is true.
   * Only this object's lock is taken.
   */
  public synchronized void add(AutoIndexStat s) {
    benefit += s.benefit;
    cost += s.cost;
    sequence=sequence || s.sequence;  // sequence is special
    
    qgmUsage += s.qgmUsage;
    palUsage += s.palUsage;
  }

  @Override
  public String toString() {
    String result="";
    result += "benefit:" + String.valueOf(benefit);
    result += " cost:" + String.valueOf(cost); 
    result += " sequence:" + String.valueOf(sequence);
    result += " qgm usage:" + String.valueOf(qgmUsage);
    result += " pal usage:" + String.valueOf(palUsage);
    result+="\n";
    return result;
  }
  
  /**
   * Builds one aistat element prefixed by indent spaces. An indent of zero or less gives no
   * prefix. The line ends with a newline.
   */
  public String toStringIndent(int indent) {
    StringBuilder result=new StringBuilder();  
    
    String is="";
    for(int i=0;i<indent;i++)
      is=is.concat(" ");
    
    result.append(is+"<" + "aistat");
    result.append(" aibenefit=" + "\"" + String.valueOf(benefit) + "\"" );
    result.append(" aicost=" + "\"" + String.valueOf(cost) + "\"" );
    result.append(" aisequence=" + "\"" + String.valueOf(sequence) + "\"" );
    result.append(" aiqgmusage=" + "\"" + String.valueOf(qgmUsage) + "\"" );
    result.append(" aipalusage=" + "\"" + String.valueOf(palUsage) + "\"" );

    result.append(" />\n");
    
    return result.toString();
  }
  
  /**
   * Copies fields under this object's lock, unlike clone, which takes no lock.
   */
  public synchronized AutoIndexStat getCopy() {
    AutoIndexStat res=new AutoIndexStat(qgmUsage, sequence);
    res.setBenefit(benefit);
    res.setCost(cost);
    res.setPalUsage(palUsage);
    return res;    
  }
}
