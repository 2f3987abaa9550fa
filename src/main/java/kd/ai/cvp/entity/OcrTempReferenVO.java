/*
 * Bundles an image with the rect, field, table-field, table and anchor lists and the helperStatus
 * flag. Every list starts empty and helperStatus starts true, so a no-arg instance works without
 * setup. The constructors and setters replace those defaults by storing the caller's own
 * references.
 */
package kd.ai.cvp.entity;

import java.util.ArrayList;
import java.util.List;

public class OcrTempReferenVO {
	
	// 文档及图片数据
	private OcrImage image = new OcrImage();
	// 框选识别区域
	private List<Object> rect = new ArrayList<>();
	// 识别字段
	private List<Object> field = new ArrayList<>();
	// 识别表格字段
	private List<String> tableField = new ArrayList<>();
	/** 前端标注数据 **/
	private List<Object> table = new ArrayList<>(10);
	// 关键词锚点识别
	private List<Object> anchor = new ArrayList<>(10);
	// 是否使用标注结果
	private boolean helperStatus = true;
	
	public OcrTempReferenVO() {
		
	}
	
	/**
	 * Only the image changes; all lists stay empty and helperStatus stays true.
	 */
	public OcrTempReferenVO(OcrImage image) {
		this.image = image;
	}
	
	/**
	 * Keeps helperStatus at its default of true. A null list passed in is stored as null and
	 * replaces the empty default.
	 */
	public OcrTempReferenVO(OcrImage image, List<Object> rect, List<Object> field, List<String> tableField, List<Object> table, List<Object> anchor) {
		this.image = image;
		this.rect = rect;
		this.field = field;
		this.tableField = tableField;
		this.table = table;
		this.anchor = anchor;
	}
	
	public OcrTempReferenVO(OcrImage image, List<Object> rect, List<Object> field, List<String> tableField, List<Object> table, List<Object> anchor, boolean helperStatus) {
		this.image = image;
		this.rect = rect;
		this.field = field;
		this.tableField = tableField;
		this.table = table;
		this.anchor = anchor;
		this.helperStatus = helperStatus;
	}
	
	public OcrImage getImage() {
		return image;
	}
	public void setImage(OcrImage image) {
		this.image = image;
	}
	public List<Object> getRect() {
		return rect;
	}
	public void setRect(List<Object> rect) {
		this.rect = rect;
	}
	public List<Object> getField() {
		return field;
	}
	public void setField(List<Object> field) {
		this.field = field;
	}
	/**
	 * Stores the caller's list reference rather than a copy, so later edits to that list show up
	 * here too.
	 */
	public void setTable(List<Object> table) {
		this.table = table;
	}
	public boolean isHelperStatus() {
		return helperStatus;
	}
	public void setHelperStatus(boolean helperStatus) {
		this.helperStatus = helperStatus;
	}

	public void setAnchor(List<Object> anchor) {
		this.anchor = anchor;
	}

	public List<String> getTableField() { return tableField; }

	public void setTableField(List<String> tableField) { this.tableField = tableField; }

	public List<Object> getTable() {
		return table;
	}

	public List<Object> getAnchor() {
		return anchor;
	}
}
