package kd.ai.cvp.entity;

/**
 * 算法服务返回结果，data 随接口不同（数字、布尔、对象）
 */
public class AlgoResultData extends AlgoResult<Object> {

}
