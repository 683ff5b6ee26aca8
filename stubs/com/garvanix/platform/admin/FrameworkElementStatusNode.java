// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.platform.admin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status of one element of a framework instance, with its children by name.
 */
public class FrameworkElementStatusNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum NodeStatus {
		normal, abnormal
	}

	private final String name;
	private final NodeStatus status;
	private final Map<String, FrameworkElementStatusNode> children = new LinkedHashMap<String, FrameworkElementStatusNode>();

	public FrameworkElementStatusNode(String name, NodeStatus status) {
		this.name = name;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public NodeStatus getStatus() {
		return status;
	}

	public Map<String, FrameworkElementStatusNode> getChildren() {
		return children;
	}
}
