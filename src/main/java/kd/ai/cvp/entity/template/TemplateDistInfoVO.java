/*
 * Mirrors TemplateDistInfo but types distinguishData and distinguishPos as Object, so any value
 * can be stored and readers must inspect or cast it.
 */
package kd.ai.cvp.entity.template;

public class TemplateDistInfoVO {

  private Object distinguishData;

  private Object distinguishPos;

  public Object getDistinguishData() {
    return distinguishData;
  }

  public void setDistinguishData(Object distinguishData) {
    this.distinguishData = distinguishData;
  }

  public Object getDistinguishPos() {
    return distinguishPos;
  }

  public void setDistinguishPos(Object distinguishPos) {
    this.distinguishPos = distinguishPos;
  }
}
