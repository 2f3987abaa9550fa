/*
 * Pairs a typed DistinguishData with a typed DistinguishPos for one template result; both start
 * null until their setters are called.
 */
package kd.ai.cvp.entity.template;

public class TemplateDistInfo {

  private DistinguishData distinguishData;

  private DistinguishPos distinguishPos;

  public DistinguishData getDistinguishData() {
    return distinguishData;
  }

  public void setDistinguishData(DistinguishData distinguishData) {
    this.distinguishData = distinguishData;
  }

  public DistinguishPos getDistinguishPos() {
    return distinguishPos;
  }

  public void setDistinguishPos(DistinguishPos distinguishPos) {
    this.distinguishPos = distinguishPos;
  }
}
