package kd.ai.cvp.entity.template;

/**
 * 表格坐标（模板设计器绘制，代码未读取其成员）
 */
public class Coordinate {

}
