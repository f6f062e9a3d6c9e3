/*
 * Label and value pair for list adapters. The indent level is fixed at construction, while the
 * label and value can be changed later.
 */
package org.welvavio.mobile.model;

public class AdapterItem {
	private String display;
	private String data;
	private final int indent;

	public AdapterItem(String display, String data, int indent) {
		this.display = display;
		this.data = data;
		this.indent = indent;
	}

	/**
	 * Indent defaults to 0.
	 */
	public AdapterItem(String display, String data) {
		this(display, data, 0);
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return display;
	}
	public String getData() { return data; }
	public int getIndent() { return this.indent; }

	/**
	 * Returns the label, so anything that renders items through toString shows display.
	 */
	public String toString() {
		return this.display;
	}
}
