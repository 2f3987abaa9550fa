package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.OcrPlanTemplateField;

/**
 * 提取关联设置字段映射：[{提取字段:单据字段}]
 */
public class TieRelateConfigField extends OcrPlanTemplateField {

}
