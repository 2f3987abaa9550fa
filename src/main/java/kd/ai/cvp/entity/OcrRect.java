/*
 * Holds rectangle entries in a list that starts empty, so getRectData is non-null until replaced.
 */
package kd.ai.cvp.entity;

import java.util.ArrayList;
import java.util.List;

public class OcrRect {

	private List<Object> rectData = new ArrayList<Object>();

	public List<Object> getRectData() {
		return rectData;
	}

	public void setRectData(List<Object> rectData) {
		this.rectData = rectData;
	}
}
