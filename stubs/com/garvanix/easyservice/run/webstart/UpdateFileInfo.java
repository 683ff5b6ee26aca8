// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.easyservice.run.webstart;

/**
 * One file of an update site: its name, its path from the site root and its MD5.
 */
public class UpdateFileInfo {
	private String name;
	private String path;
	private String md5;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
