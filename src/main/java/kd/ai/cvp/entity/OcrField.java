/*
 * Holds field entries in a list that starts empty, so it is non-null until replaced.
 */
package kd.ai.cvp.entity;

import java.util.ArrayList;
import java.util.List;

public class OcrField {

	private List<Object> fieldData = new ArrayList<Object>();

	public List<Object> getFieldData() {
		return fieldData;
	}

	public void setFieldData(List<Object> fieldData) {
		this.fieldData = fieldData;
	}
}
