// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.easyservice.run.webstart;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The files an application's update site offers.
 */
public class UpdateSiteInfo {
	public String fileListXml;
	public String appName;
	public String appVersion;
	public List<UpdateFileInfo> updateFileList = new ArrayList<UpdateFileInfo>();

	public String getFileListXml() {
		return fileListXml;
	}

	public void setFileListXml(String fileListXml) {
		this.fileListXml = fileListXml;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	@XMLMapping(childTag = "file")
	public List<UpdateFileInfo> getUpdateFileList() {
		return updateFileList;
	}

	public void setUpdateFileList(List<UpdateFileInfo> updateFileList) {
		this.updateFileList = updateFileList;
	}
}
