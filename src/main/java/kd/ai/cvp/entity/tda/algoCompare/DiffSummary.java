/*
 * Summarizes a comparison: the page totals of the base and compared documents, the overall
 * difference count, the replace, delete and insert counts, and the pages where differences occur.
 * Int fields start at 0 and the two page fields start as null until they are set.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

public class DiffSummary implements Serializable {

  private static final long serialVersionUID = 6783315227662946363L;
  /**
   * Name casing is mixed (totalPagebase, totalpageCompare), and the accessors follow it, so any
   * mapping by bean property name must use these exact spellings.
   */
  private int totalPagebase;
  private int totalpageCompare;
  /**
   * diffSum is stored on its own, and nothing here keeps it equal to diffReplace + diffDelete +
   * diffInsert.
   */
  private int diffSum;
  private int diffReplace;
  private int diffDelete;
  private int diffInsert;
  /**
   * Typed as Object, so callers must cast to the type that was stored.
   */
  private Object diffPageNumBase;
  private Object diffPageNumCompare;
  
public int getTotalPagebase() {
    return totalPagebase;
}
public void setTotalPagebase(int totalPagebase) {
    this.totalPagebase = totalPagebase;
}
public int getTotalpageCompare() {
    return totalpageCompare;
}
public void setTotalpageCompare(int totalpageCompare) {
    this.totalpageCompare = totalpageCompare;
}
public int getDiffSum() {
    return diffSum;
}
public void setDiffSum(int diffSum) {
    this.diffSum = diffSum;
}
public int getDiffReplace() {
    return diffReplace;
}
public void setDiffReplace(int diffReplace) {
    this.diffReplace = diffReplace;
}
public int getDiffDelete() {
    return diffDelete;
}
public void setDiffDelete(int diffDelete) {
    this.diffDelete = diffDelete;
}
public int getDiffInsert() {
    return diffInsert;
}
public void setDiffInsert(int diffInsert) {
    this.diffInsert = diffInsert;
}
public Object getDiffPageNumBase() {
    return diffPageNumBase;
}
public void setDiffPageNumBase(Object diffPageNumBase) {
    this.diffPageNumBase = diffPageNumBase;
}
public Object getDiffPageNumCompare() {
    return diffPageNumCompare;
}
public void setDiffPageNumCompare(Object diffPageNumCompare) {
    this.diffPageNumCompare = diffPageNumCompare;
}
  
}
