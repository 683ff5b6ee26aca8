// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.aas.rt;

import java.util.regex.Pattern;

/**
 * A path glob: '*' matches any run of characters, '/' included; everything else is literal.
 */
public class APattern {
	private Pattern regex;

	public APattern parse(String glob) {
		StringBuilder sb = new StringBuilder();
		String[] parts = glob.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".*");
			}
			sb.append(Pattern.quote(parts[i]));
		}
		regex = Pattern.compile(sb.toString());
		return this;
	}

	/**
	 * Tells whether the path string o matches the glob.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof String && regex.matcher((String) o).matches();
	}
}
