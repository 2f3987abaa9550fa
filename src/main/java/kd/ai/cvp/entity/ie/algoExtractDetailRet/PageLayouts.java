/*
 * Describes one layout block on a page: its forms, index, location, type string and texts. Every
 * field except layoutType is typed Object, so callers must cast to whatever structure the producer
 * stored. Instances are Serializable, but Java serialization of one succeeds only if those Object
 * values are serializable too.
 */
package kd.ai.cvp.entity.ie.algoExtractDetailRet;

import java.io.Serializable;

public class PageLayouts implements Serializable{

	private static final long serialVersionUID = 419057033117734779L;
	private Object forms;
	/**
	 * The index is typed Object rather than int, so no numeric range or non-null value is enforced
	 * here.
	 */
	private Object layoutIdx;
	private Object layoutLocation;
	private String layoutType;
	private Object texts;

	public PageLayouts(Object forms, Object layoutIdx, Object layoutLocation, String layoutType, Object texts) {
		super();
		this.forms = forms;
		this.layoutIdx = layoutIdx;
		this.layoutLocation = layoutLocation;
		this.layoutType = layoutType;
		this.texts = texts;
	}

	/**
	 * Leaves every field null for population through the setters.
	 */
	public PageLayouts() {
		super();
	}
	
	public Object getForms() {
		return forms;
	}

	public void setForms(Object forms) {
		this.forms = forms;
	}

	public Object getLayoutIdx() {
		return layoutIdx;
	}

	public void setLayoutIdx(Object layoutIdx) {
		this.layoutIdx = layoutIdx;
	}

	public Object getLayoutLocation() {
		return layoutLocation;
	}

	public void setLayoutLocation(Object layoutLocation) {
		this.layoutLocation = layoutLocation;
	}

	public String getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}

	public Object getTexts() {
		return texts;
	}

	public void setTexts(Object texts) {
		this.texts = texts;
	}

}
