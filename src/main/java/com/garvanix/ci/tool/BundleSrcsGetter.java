/*
 * Prints, with no newline, what PluginJarTool.getSrcs returns for the first argument.
 */
package com.garvanix.ci.tool;

import java.io.File;
import java.io.IOException;

public class BundleSrcsGetter {
	public static void main(String[] args) throws IOException {
		System.out.print(PluginJarTool.getSrcs(new File(args[0])));
	}
}
