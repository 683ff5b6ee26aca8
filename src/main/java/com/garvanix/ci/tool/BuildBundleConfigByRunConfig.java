/*
 * Prints, as pretty-printed XML rooted at a Config element, the bundle list parsed from a named
 * run configuration's config.ini in a workspace.
 */
package com.garvanix.ci.tool;

import com.garvanix.common.reflect.FieldAccesser;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;

import java.io.File;
import java.io.IOException;

public class BuildBundleConfigByRunConfig {
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out
					.println("BuildBundleConfigByRunConfig runconfigName [workspace]");
			return;
		}
		// With no second argument the workspace is the parent of the working directory.
		String ws = "..";
		if (args.length > 1) {
			ws = args[1];
		}
		File iniFile = BundleConfigUtil.getIniFile(new File(ws), args[0]);
		StarterConfig starterConfig = BundleConfigUtil.parse(iniFile
				.getAbsolutePath());
		IEasyObjectXMLTransformer xtf = new EasyObjectXMLTransformerImpl();
		// Pretty printing is turned on by setting a field through reflection, and a failure there
		// is ignored so export still runs.
		try {
			new FieldAccesser<IEasyObjectXMLTransformer, Boolean>(xtf,
					"prettyPrint").set(true);
		} catch (Throwable e) {
		}
		xtf.export(starterConfig, "Config", System.out, "utf-8", true);
	}
}
