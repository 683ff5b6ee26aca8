/*
 * Tests DeployTool from start to finish. Setup builds an instance folder holding launcher, patch,
 * agent and bundle jars, plus files that should not survive. It writes the instance's
 * BundleConfig.xml through BundleConfigUtil from a config.ini and sets every system property
 * listed in PROPERTIES. One test runs the tool and checks the exact file tree and the content of
 * the scripts, boot.xml, updateSite.xml and garvanixUI.boot. The other checks the messages init
 * gives for bad properties. The properties are cleared after each test so they do not leak into
 * later tests in the same JVM.
 */
package com.garvanix.ci.tool;

import static com.garvanix.ci.tool.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployToolTest {
	/**
	 * PROPERTIES and the values array in makeInstance are paired by index, so both must keep the
	 * same order and length.
	 */
	static final String[] PROPERTIES = { "JAVA_INIT_MEMORY", "JAVA_MAX_MEMORY", "INSTANCE_ROOT",
			"INSTANCE_IS_CLIENT", "APPLICATION_CONFIG_PATH", "WEBSTART_TOOL_DIR" };
	/**
	 * Each of these must exist after the deploy with the app name filled in and no "#{"
	 * placeholder left.
	 */
	static final String[] SCRIPTS = { "remotedebug.sh", "remotedebug.bat", "start.bat", "start.sh",
			"startdemon.sh", "stop.bat", "stop.sh" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File root;

	/**
	 * An instance named "myapp" whose BundleConfig.xml lists com.a and the system bundle, with an
	 * unlisted bundle, a folder, an OSGi cache and a log to clear.
	 */
	@Before
	public void makeInstance() throws Exception {
		root = tmp.newFolder("inst");
		File g = new File(root, "garvanix");
		write(new File(g, "run_x.jar"), "run");
		write(new File(g, "org.eclipse.equinox.launcher_1.0.jar"), "launcher");
		write(new File(g, "garvanix_security_patch.jar"), "patch");
		write(new File(g, "garvanix_cft.jar"), "abc");
		File a = bundleJar(new File(g, "plugins/com.a_1.0.jar"), "com.a", "1.0");
		File osgi = bundleJar(new File(g, "plugins/org.eclipse.osgi_3.2.0.ES.jar"), "org.eclipse.osgi", "3.2.0");
		// com.b is not referenced by config.ini and is missing from the expected tree, so the
		// deploy must drop plugins that BundleConfig.xml does not list.
		bundleJar(new File(g, "plugins/com.b_1.0.jar"), "com.b", "1.0");
		// The folder afolder, the org.eclipse.osgi cache and x.log are also missing from the
		// expected tree, so the deploy must remove them.
		write(new File(g, "plugins/afolder/f.txt"), "f");
		write(new File(g, "org.eclipse.osgi/cache.txt"), "cache");
		write(new File(root, "x.log"), "log");
		// The config.ini sits in a folder named myapp, and "myapp" is the name the assertions
		// expect in the scripts, boot.xml, updateSite.xml and the JNLP title.
		File ini = write(new File(tmp.getRoot(), "myapp/config.ini"), "osgi.framework=file\\:" + osgi
				+ "\nosgi.bundles=reference\\:file\\:" + a + "@start\n");
		// Produces garvanix/BundleConfig.xml, which the expected tree still holds after the
		// deploy.
		BundleConfigUtil.main(new String[] { ini.getPath(), new File(g, "BundleConfig.xml").getPath() });

		File webstart = tmp.newFolder("webstart");
		write(new File(webstart, "index.st"), "index");
		write(new File(webstart, "default.st"), "default");
		write(new File(webstart, "ext/lib/e.jar"), "e");
		// The values "256" and "1024" are expected back as -Xms256m and -Xmx1024m in start.sh and
		// boot.xml.
		String[] values = { "256", "1024", root.getPath(), "true", "conf/client.xml", webstart.getPath() };
		for (int i = 0; i < PROPERTIES.length; i++) {
			System.setProperty(PROPERTIES[i], values[i]);
		}
	}

	@After
	public void clearProperties() {
		for (String p : PROPERTIES) {
			System.clearProperty(p);
		}
	}

	@Test
	public void clientDeployLeavesTheInstanceReady() throws Exception {
		// No arguments are passed; all input comes from the system properties set in makeInstance.
		DeployTool.main(new String[0]);

		// The launcher jar is expected both at garvanix/ and copied into garvanix/plugins.
		// index.st, default.st and ext/lib/e.jar come from the webstart folder.
		assertEquals(Arrays.asList("acnebulaUI.boot", "boot.xml", "default.st", "ext/lib/e.jar",
				"garvanix/BundleConfig.xml", "garvanix/garvanix_cft.jar", "garvanix/garvanix_security_patch.jar",
				"garvanix/org.eclipse.equinox.launcher_1.0.jar", "garvanix/plugins/com.a_1.0.jar",
				"garvanix/plugins/org.eclipse.equinox.launcher_1.0.jar", "garvanix/plugins/org.eclipse.osgi_3.2.0.ES.jar",
				"garvanix/run_x.jar", "garvanixMILUI.boot", "garvanixUI.boot", "index.st", "remotedebug.bat",
				"remotedebug.sh", "start.bat", "start.sh", "startdemon.sh", "stop.bat", "stop.sh", "updateSite.xml"),
				files(root));
		for (String script : SCRIPTS) {
			String s = read(new File(root, script));
			assertTrue(script, s.contains("myapp") && !s.contains("#{"));
		}
		assertTrue(read(new File(root, "start.sh")).contains(
				"java -Xms256m -Xmx1024m -Dosgi.noShutdown=true -DCNEBULA_ES_CFG_PATH=conf/client.xml -jar garvanix/run_x.jar"));

		String boot = read(new File(root, "boot.xml"));
		assertTrue(boot, boot.contains("<Boot><appName>myapp</appName><fork>true</fork><jvmArgs><argument><value>-Xms256m</value>"));
		// boot.xml paths are expected with backslashes whatever the host's file separator is.
		assertTrue(boot, boot.contains("<value>-Xbootclasspath/p:garvanix\\garvanix_security_patch.jar</value>"));
		assertTrue(boot, boot.contains("<value>-javaagent:garvanix\\garvanix_cft.jar</value>"));
		// The classpath value must list the launcher, then the osgi jar, then run_x.jar, joined by
		// ';'.
		assertTrue(boot, boot.contains("<value>garvanix\\plugins\\org.eclipse.equinox.launcher_1.0.jar;"
				+ "garvanix\\plugins\\org.eclipse.osgi_3.2.0.ES.jar;garvanix\\run_x.jar</value>"));

		String site = read(new File(root, "updateSite.xml"));
		assertTrue(site, site.contains("<UpdateSiteInfo><appName>myapp</appName>"));
		// Each file entry gives the md5, the name and the path from the instance root with a
		// leading '/'.
		assertTrue(site, site.contains("<file><md5>900150983cd24fb0d6963f7d28e17f72</md5>"
				+ "<name>garvanix_cft.jar</name><path>/garvanix/garvanix_cft.jar</path></file>"));
		assertTrue(site, site.contains("<path>/start.sh</path>"));

		String jnlp = read(new File(root, "garvanixUI.boot"));
		assertTrue(jnlp, jnlp.contains("<title>myapp</title>") && jnlp.contains("<jar href=\"garvanix/run_x.jar\"/>"));
	}

	/**
	 * Passes only if init throws a RuntimeException whose message equals the given one exactly.
	 */
	void assertRefused(String message) {
		try {
			new DeployTool().init();
			fail("init passed");
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void initRefusesMissingOrInvalidProperties() {
		// Each step leaves the earlier bad values in place, so the messages show the order init
		// checks in: JAVA_MAX_MEMORY first, then INSTANCE_IS_CLIENT, then WEBSTART_TOOL_DIR.
		System.setProperty("WEBSTART_TOOL_DIR", new File(root, "x.log").getPath());
		assertRefused("WEBSTART_TOOL_DIR property is not a valid dir");
		// "TRUE" is refused while setup's "true" is accepted, so this check is case-sensitive.
		System.setProperty("INSTANCE_IS_CLIENT", "TRUE");
		assertRefused("INSTANCE_IS_CLIENT property is not valid");
		System.clearProperty("JAVA_MAX_MEMORY");
		assertRefused("JAVA_MAX_MEMORY property can not be null");
	}
}
