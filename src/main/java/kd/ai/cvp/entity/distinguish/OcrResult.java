/*
 * Carries two kinds of recognition output: a flat area map from names to arbitrary values, and a
 * table map from names to rows of cells. Either map may be null, and the one-argument constructor
 * leaves the table unset.
 */
package kd.ai.cvp.entity.distinguish;

import java.util.List;
import java.util.Map;

public class OcrResult {
    private Map<String,Object> recognitionArea;
    /**
     * Each table name maps to a list of rows, each row a list of cell values, so
     * table.get(name).get(r).get(c) reaches one cell.
     */
    private Map<String, List<List<Object>>> table;

    /**
     * Leaves both maps null for callers or frameworks that fill them through the setters.
     */
    public OcrResult()
    {

    }
    /**
     * 两个参数的构造函数
     * @param recognitionArea：区域识别结果
     * @param table : 表格识别结果
     * 
     */
    public OcrResult(Map<String, Object> recognitionArea, Map<String, List<List<Object>>> table) {
        super();
        this.recognitionArea = recognitionArea;
        this.table = table;
    }

    /**
     * 一个参数的构造函数
     * @param recognitionArea 区域识别结果
     */
    public OcrResult(Map<String, Object> recognitionArea)
    { 
       // The table stays null with this constructor, so callers reading getTable must handle null.
       this.recognitionArea =recognitionArea;
    }

    /**
     * 获取区域识别结果
     */
    public Map<String, Object> getRecognitionArea() {
        return recognitionArea;
    }

    /**
     * 设置区域识别结果
     */
    public void setRecognitionArea(Map<String, Object> recognitionArea) {
        this.recognitionArea = recognitionArea;
    }

    /**
     * 获取表格识别结果
     */
    public Map<String, List<List<Object>>>  getTable() {
        return table;
    }

    /**
     * 设置表格识别结果
     */
    public void setTable(Map<String, List<List<Object>>>  table) {
        this.table = table;
    }
}
