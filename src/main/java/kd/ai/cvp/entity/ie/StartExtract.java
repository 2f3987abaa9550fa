/*
 * Pairs the file to extract from with the page selection to apply; with only the implicit
 * constructor, both start null until their setters are called.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.tda.StartComparisonFile;

public class StartExtract {
	private StartComparisonFile file;
	private PageSelection pageSelection;

	public StartComparisonFile getFile() {
		return file;
	}

	public void setFile(StartComparisonFile file) {
		this.file = file;
	}

	public PageSelection getPageSelection() {
		return pageSelection;
	}

	public void setPageSelection(PageSelection pageSelection) {
		this.pageSelection = pageSelection;
	}
}
