package com.garnolor.epp.core.md;

/**
 * One column of the issue navigator. maxChars is null when the column text is not cut.
 */
public class NavigatorColumnDefinition {

	private String name;
	private String label;
	private Integer maxChars;

	public NavigatorColumnDefinition() {
	}

	/**
	 * The label is the name itself.
	 */
	public NavigatorColumnDefinition(String name) {
		this.name = name;
		this.label = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getMaxChars() {
		return maxChars;
	}

	public void setMaxChars(Integer maxChars) {
		this.maxChars = maxChars;
	}
}
