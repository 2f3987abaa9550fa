package kd.ai.cvp.entity.param;

/**
 * 图片识别算法参数
 */
public class OcrImageAlgoParamsVO {

}
