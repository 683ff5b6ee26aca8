// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.junit;

import java.io.IOException;
import java.util.List;

/**
 * Runs the unit tests of a framework instance's bundles and writes the results into a directory.
 */
public interface IESUnitTestClient {
	void testAll(String resultDir) throws IOException;

	void testBundles(List<String> bundles, String resultDir) throws IOException;
}
