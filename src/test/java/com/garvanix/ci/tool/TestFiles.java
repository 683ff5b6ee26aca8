/*
 * Helpers shared by the tests. write and read handle UTF-8 files, and write creates parent
 * folders. files lists a tree's files as sorted, '/'-separated relative paths. bundleJar builds a
 * jar holding only a manifest with a symbolic name and version, and stdout captures what a tool
 * prints to System.out.
 */
package com.garvanix.ci.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.function.ThrowingRunnable;

/**
 * Files the tests make, and what a tool prints.
 */
class TestFiles {

	static File write(File file, String content) throws IOException {
		// Creating the parents lets tests name deep paths without preparing folders.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("utf-8"));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "utf-8");
	}

	/**
	 * The paths of the files under root, sorted.
	 */
	static List<String> files(File root) {
		List<String> rt = new ArrayList<String>();
		collect(root, "", rt);
		// listFiles gives no fixed order, so sorting keeps comparisons with fixed lists stable.
		Collections.sort(rt);
		return rt;
	}

	private static void collect(File dir, String prefix, List<String> rt) {
		// dir must be an existing folder: listFiles returns null otherwise.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				// '/' is used whatever the platform separator, so expected lists are the same on
				// every system.
				collect(f, prefix + f.getName() + "/", rt);
			} else {
				rt.add(prefix + f.getName());
			}
		}
	}

	static String manifest(String name, String version) {
		return "Manifest-Version: 1.0\nBundle-SymbolicName: " + name
				+ ";singleton:=true\nBundle-Version: " + version + "\n";
	}

	/**
	 * A bundle jar holding only its manifest.
	 */
	static File bundleJar(File file, String name, String version) throws IOException {
		file.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
		// The manifest is written as a plain entry named META-INF/MANIFEST.MF.
		out.write(manifest(name, version).getBytes("utf-8"));
		out.close();
		return file;
	}

	static String stdout(ThrowingRunnable tool) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The new stream flushes automatically. The finally block restores System.out even when
		// the tool throws, and the captured bytes are decoded only after it is restored.
		System.setOut(new PrintStream(buf, true, "utf-8"));
		try {
			tool.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString("utf-8");
	}
}
