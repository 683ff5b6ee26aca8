package com.garvanix.ci.tool;

import java.io.File;
import java.io.IOException;

public class BundleResourceCopyTool {
	public static void main(String[] args) {
		int rt = 0;
		try {
			// Arguments are source then destination; the returned count is reported on standard
			// output.
			rt = PluginJarTool.copyResourceFileInSrcs(new File(args[0]),
					new File(args[1]));
			System.out.print(new StringBuilder("copy ").append(rt).append(
					" resource from ").append(args[0]).append(" to ").append(
					args[1]).toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
