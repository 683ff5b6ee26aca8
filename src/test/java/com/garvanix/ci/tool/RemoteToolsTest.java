/*
 * Tests the remote tools against an EasyServiceStandInServer that hosts com.a and com.b on a
 * background thread. Setup picks a free port, starts the server and points both the instance and
 * the unit-test host and port properties at it. Teardown shuts the server down through
 * EasyServiceFrameworkCloser when a test left it running, then clears every property in
 * PROPERTIES. The tests cover closing, per-bundle JUnit result files, status checks against a
 * FrameworkInfo file, and refusal when host or port is missing.
 */
package com.garvanix.ci.tool;

import static com.garvanix.ci.tool.TestFiles.*;
import static org.junit.Assert.*;

import com.garvanix.common.remote.ws.EasyServiceStandInServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteToolsTest {
	static final String[] PROPERTIES = { "ES_INSTANCE_HOST", "ES_INSTANCE_PORT", "ES_UNIT_TEST_HOST",
			"ES_UNIT_TEST_PORT", "ES_UNIT_TEST_RESULT_DIR", "ES_UNIT_TEST_BUNDLES", "FRAMEWORK_CHECK_INFO_PATH" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Thread serving;
	String port;

	/**
	 * The stand-in instance, hosting com.a and com.b, on a free port.
	 */
	@Before
	public void startInstance() throws IOException {
		// Binding port 0 lets the system pick a free port. It is closed at once so the server can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		port = String.valueOf(free.getLocalPort());
		free.close();
		final EasyServiceStandInServer server = new EasyServiceStandInServer(Integer.parseInt(port),
				Arrays.asList("com.a", "com.b"));
		// serve blocks until shutdown is called, so it runs on its own thread. An IOException
		// there is only printed.
		serving = new Thread(() -> {
			try {
				server.serve();
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		serving.start();
		System.setProperty("ES_INSTANCE_HOST", "127.0.0.1");
		System.setProperty("ES_INSTANCE_PORT", port);
		System.setProperty("ES_UNIT_TEST_HOST", "127.0.0.1");
		System.setProperty("ES_UNIT_TEST_PORT", port);
	}

	@After
	public void stopInstance() throws InterruptedException {
		// A test may have cleared host or port, so they are set again before the closer is called.
		if (serving.isAlive()) {
			System.setProperty("ES_INSTANCE_HOST", "127.0.0.1");
			System.setProperty("ES_INSTANCE_PORT", port);
			EasyServiceFrameworkCloser.main(new String[0]);
			// Waits at most 5 seconds for the serving thread to end.
			serving.join(5000);
		}
		for (String p : PROPERTIES) {
			System.clearProperty(p);
		}
	}

	@Test
	public void closerEndsTheInstance() throws InterruptedException {
		// The closer's shutdown call is itself the last connection served: once it is answered,
		// the loop sees running as false and ends.
		EasyServiceFrameworkCloser.main(new String[0]);
		serving.join(5000);
		assertFalse(serving.isAlive());
	}

	@Test
	public void unitTestResultsAreWrittenPerBundle() throws IOException {
		File results = tmp.newFolder("results");
		System.setProperty("ES_UNIT_TEST_RESULT_DIR", results.getPath());
		// Without ES_UNIT_TEST_BUNDLES, every hosted bundle is tested, giving one
		// TEST-<bundle>.xml each.
		EasyServiceJunitRemoteClient.main(new String[0]);
		assertEquals(Arrays.asList("TEST-com.a.xml", "TEST-com.b.xml"), files(results));

		File named = tmp.newFolder("named");
		System.setProperty("ES_UNIT_TEST_RESULT_DIR", named.getPath());
		System.setProperty("ES_UNIT_TEST_BUNDLES", "com.b");
		EasyServiceJunitRemoteClient.main(new String[0]);
		assertEquals(Arrays.asList("TEST-com.b.xml"), files(named));
	}

	@Test
	public void unitTestOfABundleNotHostedFails() throws IOException {
		File results = tmp.newFolder("results");
		System.setProperty("ES_UNIT_TEST_RESULT_DIR", results.getPath());
		// com.q is not hosted, so the server refuses the whole call before writing any file.
		// results stays empty even though com.b is hosted. The server's exception is expected as
		// the cause of the client's RuntimeException.
		System.setProperty("ES_UNIT_TEST_BUNDLES", "com.b,com.q");
		try {
			EasyServiceJunitRemoteClient.main(new String[0]);
			fail("com.q was tested");
		} catch (RuntimeException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("com.q"));
		}
		assertEquals(Collections.emptyList(), files(results));
	}

	/**
	 * Writes a FrameworkInfo XML file with one bundle element per name.
	 */
	static File frameworkInfo(File file, String... bundles) throws IOException {
		StringBuilder sb = new StringBuilder("<FrameworkInfo>\n  <bundles>\n");
		for (String b : bundles) {
			sb.append("    <bundle>").append(b).append("</bundle>\n");
		}
		return write(file, sb.append("  </bundles>\n</FrameworkInfo>\n").toString());
	}

	@Test
	public void statusIsCheckedAgainstTheFrameworkInfo() throws IOException {
		System.setProperty("FRAMEWORK_CHECK_INFO_PATH", frameworkInfo(tmp.newFile(), "com.a", "com.b").getPath());
		PlatformStatusServiceClient.main(new String[0]);

		System.setProperty("FRAMEWORK_CHECK_INFO_PATH", frameworkInfo(tmp.newFile(), "com.a", "com.zz").getPath());
		try {
			PlatformStatusServiceClient.main(new String[0]);
			fail("com.zz passed");
		} catch (RuntimeException e) {
			// The message gives the framework line, then each listed bundle with its status.
			// com.zz is abnormal because the server does not host it.
			assertEquals("framework status : framework: normal\n  com.a: normal\n  com.zz: abnormal\n", e.getMessage());
		}
	}

	void assertRefused(Runnable tool, String message) {
		try {
			tool.run();
			fail("not refused: " + message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void missingHostOrPortIsRefused() throws IOException {
		// Each refusal must be a RuntimeException with exactly this message.
		System.clearProperty("ES_INSTANCE_PORT");
		assertRefused(() -> EasyServiceFrameworkCloser.main(new String[0]), "port property not exist");
		System.clearProperty("ES_UNIT_TEST_HOST");
		assertRefused(() -> EasyServiceJunitRemoteClient.main(new String[0]), "host property not exist");
		System.setProperty("FRAMEWORK_CHECK_INFO_PATH", frameworkInfo(tmp.newFile(), "com.a").getPath());
		System.clearProperty("ES_INSTANCE_HOST");
		// ES_INSTANCE_PORT is still cleared from the first step, yet the message names the host,
		// so this client checks the host first. FRAMEWORK_CHECK_INFO_PATH is set so that the
		// refusal comes from the host.
		assertRefused(() -> PlatformStatusServiceClient.main(new String[0]), "host property not exist");
	}
}
