package kd.ai.cvp.entity.template;

/**
 * 识别规则数据（代码未读取其成员）
 */
public class DistinguishData {

}
