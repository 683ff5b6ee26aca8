/*
 * Passes a bundle directory and a target directory, the first two arguments, to PluginJarTool.jar;
 * any failure, including fewer than two arguments, is printed and rethrown.
 */
package com.garvanix.ci.tool;

import java.io.File;
import java.io.IOException;

public class JarBundleTool {

	public static void main(String[] args) throws Exception {

		String bundleDir;
		String toDir;
		try {
			if (args.length < 2) {
				throw new IOException("JarBundleTool must be two args: bundle dir & to dir");
			}
			bundleDir = args[0];
			toDir = args[1];
			new PluginJarTool().jar(new File(bundleDir), new File(toDir));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

}
