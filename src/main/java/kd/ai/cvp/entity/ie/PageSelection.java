/*
 * Holds a page-selection choice: an integer type code and a free-selection string for pages the
 * user picks.
 */
package kd.ai.cvp.entity.ie;

public class PageSelection {
	
	private int type;//页面选择类型
	private String freeSelection;//自选页面

	/**
	 * With this constructor, type defaults to 0 and freeSelection to null.
	 */
	public PageSelection() {
		super();
	}

	public PageSelection(int type, String freeSelection) {
		super();
		this.type = type;
		this.freeSelection = freeSelection;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFreeSelection() {
		return freeSelection;
	}

	public void setFreeSelection(String freeSelection) {
		this.freeSelection = freeSelection;
	}

}
