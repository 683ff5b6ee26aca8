// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.platform.admin;

/**
 * Reports the status of a framework instance's bundles.
 */
public interface IPlatformStatusService {
	FrameworkElementStatusNode checkFrameworkStatus(FrameworkInfo frameworkInfo);
}
