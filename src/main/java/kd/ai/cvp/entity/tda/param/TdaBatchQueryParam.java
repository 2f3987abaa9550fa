/*
 * Holds a tenant's code and name plus a list of task ids as one serializable batch-query
 * parameter. sourceType starts as "cvp" and changes only through its setter.
 */
package kd.ai.cvp.entity.tda.param;

import java.io.Serializable;
import java.util.List;

public class TdaBatchQueryParam implements Serializable {

  /**
   * Kept constant so serialized copies still deserialize across builds; change it only if the
   * field layout changes incompatibly.
   */
  private static final long serialVersionUID = 6385935702080256344L;
  private String tenanteCode;
  private String tenanteName;
  private String sourceType = "cvp";
  private List<Long> taskIds;

  /**
   * Keeps the given list reference as passed; sourceType stays "cvp" unless setSourceType is
   * called afterwards.
   */
  public TdaBatchQueryParam(String tenanteCode, String tenanteName, List<Long> taskIds) {
    this.tenanteCode = tenanteCode;
    this.tenanteName = tenanteName;
    this.taskIds = taskIds;
  }

  public String getTenanteCode() {
    return tenanteCode;
  }

  public void setTenanteCode(String tenanteCode) {
    this.tenanteCode = tenanteCode;
  }

  public String getTenanteName() {
    return tenanteName;
  }

  public void setTenanteName(String tenanteName) {
    this.tenanteName = tenanteName;
  }

  public List<Long> getTaskIds() {
    return taskIds;
  }

  public void setTaskIds(List<Long> taskIds) {
    this.taskIds = taskIds;
  }

  public String getSourceType() {
    return sourceType;
  }

  public void setSourceType(String sourceType) {
    this.sourceType = sourceType;
  }
}
