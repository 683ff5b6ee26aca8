// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.common.remote;

/**
 * The administration service of a running framework instance.
 */
public interface IAdminService {
	void shutdown();
}
