/*
 * Prints, with no newline, what PluginJarTool.getBinDir returns for the first argument.
 */
package com.garvanix.ci.tool;

import java.io.File;
import java.io.IOException;

public class BundleBinDirGetter {
	public static void main(String[] args) throws IOException {
		System.out.print(PluginJarTool.getBinDir(new File(args[0])));
	}
}
