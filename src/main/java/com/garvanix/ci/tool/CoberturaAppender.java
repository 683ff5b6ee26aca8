/*
 * Adds the Cobertura packages coveragedata, instrument and util to the Import-Package header of
 * the MANIFEST.MF under the BUNDLE_ROOT system property's directory, and rewrites the file in
 * place as UTF-8. Lines are copied until the header is found. Only the header's first line is
 * inspected, and the new packages go right after it, so any continuation lines follow them. If
 * there is no header, a new one is placed at the end of the main section. Line endings become LF,
 * and any failure is rethrown as a RuntimeException.
 */
package com.garvanix.ci.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CoberturaAppender {
	public static void main(String[] args) {
		String bundleRoot = System.getProperty("BUNDLE_ROOT");
		if (bundleRoot == null || bundleRoot.isEmpty()) {
			throw new RuntimeException("Bundle root properties not set");
		}
		File metaInfoFile = new File(bundleRoot + "/META-INF/MANIFEST.MF");
		if (!metaInfoFile.exists()) {
			throw new RuntimeException("MANIFEST.MF not exist");
		}
		StringBuilder result = new StringBuilder();
		boolean findImport = false;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(metaInfoFile), "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Import-Package:")) {
					// A trailing comma means the list goes on below, so each added package ends
					// with a comma too; otherwise the line gets a comma and the last added package
					// ends the list.
					if (line.endsWith(",")) {
						result.append(line).append("\n");
						result.append(" ")
								.append("net.sourceforge.cobertura.coveragedata")
								.append(",").append("\n");
						result.append(" ")
								.append("net.sourceforge.cobertura.instrument")
								.append(",").append("\n");
						result.append(" ")
								.append("net.sourceforge.cobertura.util")
								.append(",").append("\n");
					} else {
						result.append(line).append(",").append("\n");
						result.append(" ")
								.append("net.sourceforge.cobertura.coveragedata")
								.append(",").append("\n");
						result.append(" ")
								.append("net.sourceforge.cobertura.instrument")
								.append(",").append("\n");
						result.append(" ")
								.append("net.sourceforge.cobertura.util")
								.append("\n");
					}
					findImport = true;
					break;
				} else {
					result.append(line).append("\n");
				}
			}
			if (findImport) {
				// After the insertion the remaining lines are copied unchanged.
				while ((line = reader.readLine()) != null) {
					result.append(line).append("\n");
				}
			} else {
				// Without an existing header a new one is added at the end of the main section,
				// before the blank line that ends it.
				int mainEnd = result.indexOf("\n\n");
				// Example: for Manifest-Version: 1.0, a blank line, then Name: x, the pair of
				// newlines starts at 21, so the cut is at 22, which keeps the first line's
				// newline, and sections starts with the blank line. With no blank line the header
				// goes at the end.
				mainEnd = mainEnd == -1 ? result.length() : mainEnd + 1;
				String sections = result.substring(mainEnd);
				result.setLength(mainEnd);
				result.append("Import-Package: ")
						.append("net.sourceforge.cobertura.coveragedata")
						.append(",").append("\n");
				result.append(" ")
						.append("net.sourceforge.cobertura.instrument")
						.append(",").append("\n");
				result.append(" ").append("net.sourceforge.cobertura.util")
						.append("\n");
				result.append(sections);
			}
			reader.close();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(metaInfoFile), "utf-8"));
			writer.append(result.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
			throw new RuntimeException("error when append cobertura package", e);
		}
	}
}
