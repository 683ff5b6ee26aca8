// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.easyservice.run.webstart;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.List;

/**
 * How an application is started: its JVM, JVM and program arguments and working directory.
 */
public class AppBootDescription {
	private String appName;
	private boolean fork;
	private String jvm;
	private List<Argument> jvmArgs;
	private List<Argument> programArgs;
	private String workingDir;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isFork() {
		return fork;
	}

	public void setFork(boolean fork) {
		this.fork = fork;
	}

	public String getJvm() {
		return jvm;
	}

	public void setJvm(String jvm) {
		this.jvm = jvm;
	}

	@XMLMapping(childTag = "argument")
	public List<Argument> getJvmArgs() {
		return jvmArgs;
	}

	public void setJvmArgs(List<Argument> jvmArgs) {
		this.jvmArgs = jvmArgs;
	}

	@XMLMapping(childTag = "argument")
	public List<Argument> getProgramArgs() {
		return programArgs;
	}

	public void setProgramArgs(List<Argument> programArgs) {
		this.programArgs = programArgs;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}
}
