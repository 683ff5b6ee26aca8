// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.common.str;

import java.util.Map;

/**
 * Fills the #{name} placeholders of a template.
 */
public class SimpleStringTemplate {

	/**
	 * Throws IllegalArgumentException for a placeholder that env has no value for.
	 */
	public static String eval(Map<String, String> env, String template) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int start;
		while ((start = template.indexOf("#{", from)) != -1) {
			int end = template.indexOf('}', start);
			if (end == -1) {
				break;
			}
			String name = template.substring(start + 2, end);
			if (!env.containsKey(name)) {
				throw new IllegalArgumentException("no value for #{" + name + "}");
			}
			sb.append(template, from, start).append(env.get(name));
			from = end + 1;
		}
		return sb.append(template.substring(from)).toString();
	}
}
