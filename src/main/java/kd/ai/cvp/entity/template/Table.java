/*
 * Describes one table in a template: its position coordinates, a table name, the column header
 * names, per-column offsets and per-column field types. All of these are plain get/set properties
 * with no validation.
 */
package kd.ai.cvp.entity.template;

import java.math.BigDecimal;
import java.util.List;

public class Table {
	
	/**
	 * 坐标信息
	 */
	private List<Coordinate> positon;

	/**
	 * The getter and setter for positon pass the list reference straight through, so changes to
	 * the returned list change this table.
	 */
	public List<Coordinate> getPositon() {
		return positon;
	}

	public void setPositon(List<Coordinate> positon) {
		this.positon = positon;
	}

	/**
	 * 发票另外信息  金额  税额
	 */
	private String tableName;
	
	/**
	 * 表格列表名称   商品名称   规格型号  单价  数量
	 */
	private List<String> tableListName;
	
	/**
	 * 列偏移量
	 */
	private List<BigDecimal> colSpacing;
	
	
	/**
	 * Nothing in this class checks that tableFieldType, tableListName and colSpacing have matching
	 * lengths.
	 */
	private List<String> tableFieldType;

	public List<BigDecimal> getColSpacing() {
		return colSpacing;
	}

	public void setColSpacing(List<BigDecimal> colSpacing) {
		this.colSpacing = colSpacing;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<String> getTableListName() {
		return tableListName;
	}

	public void setTableListName(List<String> tableListName) {
		this.tableListName = tableListName;
	}

	public List<String> getTableFieldType() {
		return tableFieldType;
	}

	public void setTableFieldType(List<String> tableFieldType) {
		this.tableFieldType = tableFieldType;
	}
}
