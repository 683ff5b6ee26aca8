// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.easyservice.run.webstart;

/**
 * One command-line argument of an AppBootDescription.
 */
public class Argument {
	private String value;

	public Argument(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
