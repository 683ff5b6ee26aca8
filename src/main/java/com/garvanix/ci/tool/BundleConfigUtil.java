/*
 * Reads the osgi.bundles and osgi.framework entries of an OSGi config.ini into a sorted
 * StarterConfig of BundleConfig entries, and finds such files under an Eclipse workspace's
 * .metadata/.plugins/org.eclipse.pde.core directory. parse reads the file line by line, strips
 * backslash escapes from each path and passes it to fillNameAndFile, which sets the file and takes
 * the name from PluginJarTool. main exports the parsed result as XML to a file, while getIniFile,
 * listRunConfigs and listRunInis locate run configurations.
 */
package com.garvanix.ci.tool;

import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BundleConfigUtil {
	/**
	 * Expects the config.ini path and the XML output path; any failure is printed, not thrown.
	 */
	public static void main(String[] args) {
		try {
			String input = args[0];
			String output = args[1];
			StarterConfig sc = parse(input);

			EasyObjectXMLTransformerImpl xtf = new EasyObjectXMLTransformerImpl();
			try {
				xtf.export(sc, "Config", new FileOutputStream(output), "UTF-8",
						true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fillNameAndFile(String s, BundleConfig bc)
			throws IOException {
		File file = new File(s);
		bc.bundleFile = file;
		bc.name = PluginJarTool.getBundleNameAndVersion(file)[0];
	}

	public static StarterConfig parse(String input)
			throws FileNotFoundException, IOException {
		File iniFile = new File(input);
		BufferedReader r = new BufferedReader(new InputStreamReader(
				new FileInputStream(iniFile)));
		String line = null;
		StarterConfig sc = new StarterConfig();
		// For a path built by getIniFile, the parent directory name is the run configuration name.
		sc.system = iniFile.getParentFile().getName();
		while ((line = r.readLine()) != null) {
			if (line.startsWith("osgi.bundles=")) {
				line = line.substring("osgi.bundles=".length());
				String[] entries = line.split("\\,");
				for (String s : entries) {
					s = s.trim();
					// Drops as many characters as the escaped prefix reference\:file\: has (16)
					// without checking them, so every entry must begin with that prefix.
					s = s.substring("reference\\:file\\:".length());
					StringBuilder sb = new StringBuilder();
					for (char c : s.toCharArray()) {
						if (c == '\\') {
							continue;// skip
						}
						sb.append(c);
					}
					s = sb.toString();
					BundleConfig bc = new BundleConfig();
					// an entry may carry "@<level>:start" after the bundle path
					int at = s.indexOf('@');
					if (at == -1) {
						bc.autoStart = false;
						fillNameAndFile(s, bc);
					} else {
						fillNameAndFile(s.substring(0, at), bc);
						int lt = s.lastIndexOf(":start");
						if (lt != -1) {
							// Example: plugins/a.jar@4:start has '@' at 13 and ':start' at 15,
							// giving path plugins/a.jar and level 4; an empty level as in @:start
							// makes parseInt throw.
							bc.startLevel = Integer.parseInt(s.substring(at + 1,
									lt));
						}
					}
					sc.bundles.add(bc);
				}
			} else if (line.startsWith("osgi.framework=file\\:")) {
				String s = line.substring("osgi.framework=file\\:".length());
				StringBuilder sb = new StringBuilder();
				for (char c : s.toCharArray()) {
					if (c == '\\') {
						continue;// skip
					}
					sb.append(c);
				}
				s = sb.toString();
				BundleConfig bc = new BundleConfig();
				fillNameAndFile(s, bc);
				// The framework entry gets level 0 and is sorted in with the other bundles.
				bc.startLevel = 0;
				sc.bundles.add(bc);
			}
		}
		r.close();
		// The order comes from BundleConfig's own comparison.
		Collections.sort(sc.bundles);
		return sc;
	}

	public static List<String> listRunConfigs(File workspaceDir) {
		File runDir = new File(workspaceDir,
				".metadata/.plugins/org.eclipse.pde.core");
		if (!runDir.isDirectory()) {
			return Collections.emptyList();
		}
		List<String> runs = new ArrayList<String>();
		for (String name : runDir.list()) {
			File rf = new File(runDir, name);
			// Only directories whose names contain no dot count as run configurations.
			if (rf.isDirectory() && rf.getName().indexOf('.') < 0) {
				runs.add(rf.getName());
			}
		}
		return runs;
	}

	public static File getIniFile(File workspaceDir, String runConfigName) {
		return new File(workspaceDir,
				".metadata/.plugins/org.eclipse.pde.core/" + runConfigName
						+ "/config.ini");
	}

	public static List<File> listRunInis(File workspaceDir) {
		File runDir = new File(workspaceDir,
				".metadata/.plugins/org.eclipse.pde.core");
		if (!runDir.isDirectory()) {
			return Collections.emptyList();
		}
		List<File> runIniFiles = new ArrayList<File>();
		for (String name : runDir.list()) {
			File rf = new File(runDir, name);
			// Unlike listRunConfigs, any directory name counts, as long as it holds a config.ini.
			if (rf.isDirectory()) {
				File ini = new File(rf, "config.ini");
				if (ini.exists()) {
					runIniFiles.add(ini);
				}
			}
		}
		return runIniFiles;
	}
}
