/*
 * Holds one page of extracted document content: a direction code, a page number and untyped
 * layouts. TieExtractData keeps these in a list.
 */
package kd.ai.cvp.entity.ie.algoExtractDetailRet;

import java.io.Serializable;

public class TieDocContents implements Serializable{
	
	private static final long serialVersionUID = 4759077184654709010L;
	private int pageDirection;
	private int pageNum;
	/**
	 * Typed Object, so no structure is enforced here and callers cast as needed.
	 */
	private Object pageLayouts;

	public TieDocContents(int pageDirection, int pageNum, Object pageLayouts) {
		super();
		this.pageDirection = pageDirection;
		this.pageNum = pageNum;
		this.pageLayouts = pageLayouts;
	}
	/**
	 * Both int fields default to 0 and pageLayouts to null, so a page number of 0 may mean the
	 * value was never set.
	 */
	public TieDocContents() {
		super();
	}

	public int getPageDirection() {
		return pageDirection;
	}

	public void setPageDirection(int pageDirection) {
		this.pageDirection = pageDirection;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public Object getPageLayouts() {
		return pageLayouts;
	}

	public void setPageLayouts(Object pageLayouts) {
		this.pageLayouts = pageLayouts;
	}

}
