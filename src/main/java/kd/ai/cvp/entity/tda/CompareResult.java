package kd.ai.cvp.entity.tda;

import kd.ai.cvp.entity.AlgoResult;

/**
 * 比对结果查询返回
 */
public class CompareResult extends AlgoResult<CompareData> {

}
