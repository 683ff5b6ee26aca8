// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.platform.admin;

/**
 * Writes a status tree as text, a line a node, each child indented below its parent.
 */
public class FrameworkElementStatusNodePrinter {

	public static String print(FrameworkElementStatusNode node) {
		StringBuilder sb = new StringBuilder();
		print(node, "", sb);
		return sb.toString();
	}

	private static void print(FrameworkElementStatusNode node, String indent,
			StringBuilder sb) {
		sb.append(indent).append(node.getName()).append(": ")
				.append(node.getStatus()).append('\n');
		for (FrameworkElementStatusNode child : node.getChildren().values()) {
			print(child, indent + "  ", sb);
		}
	}
}
