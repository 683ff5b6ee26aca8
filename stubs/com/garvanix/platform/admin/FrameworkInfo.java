// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.platform.admin;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The names of the bundles that a framework instance should run.
 */
public class FrameworkInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> bundles = new ArrayList<String>();

	@XMLMapping(childTag = "bundle")
	public List<String> getBundles() {
		return bundles;
	}

	public void setBundles(List<String> bundles) {
		this.bundles = bundles;
	}
}
