/*
 * Copies resources from the first argument's directory to the second's with
 * PluginJarTool.copyResourceFileInSrcs and prints the returned count.
 */
package com.garvanix.ci.tool;

import java.io.File;
import java.io.IOException;

public class BundleResourceCopyTool {
	public static void main(String[] args) {
		int rt = 0;
		try {
			rt = PluginJarTool.copyResourceFileInSrcs(new File(args[0]),
					new File(args[1]));
			System.out.print("copy " + rt + " resource from " + args[0]
					+ " to " + args[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
