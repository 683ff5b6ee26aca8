package com.garvanix.ci.tool;

import java.io.File;

/**
 * One bundle of a run configuration; a startLevel of -1 means the StarterConfig's default level.
 */
public class BundleConfig implements Comparable<BundleConfig> {

	String name;
	File bundleFile;
	boolean autoStart = true;
	int startLevel = -1;

	/**
	 * Ordered by start level, then by name.
	 */
	public int compareTo(BundleConfig o) {
		// The -1 default is compared as is, so it sorts ahead of every explicit level, 0 included.
		if (startLevel != o.startLevel) {
			return startLevel < o.startLevel ? -1 : 1;
		}
		// Equal levels fall back to the name, which must not be null here.
		return name.compareTo(o.name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getBundleFile() {
		return bundleFile;
	}

	public void setBundleFile(File bundleFile) {
		this.bundleFile = bundleFile;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}

}
