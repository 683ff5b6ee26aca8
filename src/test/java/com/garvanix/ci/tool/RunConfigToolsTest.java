/*
 * Tests the tools that turn a PDE run configuration's config.ini into a StarterConfig and back.
 * Before each test, the workspace gets two runs under .metadata/.plugins/org.eclipse.pde.core,
 * myrun and other.run, each with a config.ini whose bundle jars are created too. It also gets a
 * folder no.ini that holds no config.ini. The tests check conversion to BundleConfig.xml, pretty
 * printing, listing runs, writing a config.ini back, and refusal of a start level that is not a
 * number.
 */
package com.garvanix.ci.tool;

import static com.garvanix.ci.tool.TestFiles.*;
import static org.junit.Assert.*;

import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunConfigToolsTest {
	/** The osgi.bundles line the test run's config.ini gives: ordered, levels and autoStart. */
	static final String BUNDLES = "osgi.bundles=com.a@4\\:start,com.c,org.eclipse.osgi@0\\:start,com.b@2\\:start,com.d@2\\:start";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File ws;

	@Before
	public void makeWorkspace() throws Exception {
		ws = tmp.newFolder("ws");
		writeConfigIni(new File(runs(ws), "myrun/config.ini"), tmp.newFolder("plugins"));
		// Both runs share one plugins folder, so the second call rewrites the same jars and both
		// inis hold the same paths.
		writeConfigIni(new File(runs(ws), "other.run/config.ini"), new File(tmp.getRoot(), "plugins"));
		new File(runs(ws), "no.ini").mkdirs();
	}

	static File runs(File ws) {
		return new File(ws, ".metadata/.plugins/org.eclipse.pde.core");
	}

	/**
	 * A config.ini naming a framework jar and bundles with "@2\:start", with "@start" and with no
	 * "@"; the bundle jars are made in plugins.
	 */
	static File writeConfigIni(File ini, File plugins) throws Exception {
		// These are written in the order d, a, c, b. BUNDLES expects a, c, then the framework,
		// then b and d, which is BundleConfig's order when -1 (no level) sorts first. com.a's
		// "@start" comes out as @4 from osgi.bundles.defaultStartLevel.
		String[][] bundles = { { "com.d", "@2\\:start" }, { "com.a", "@start" },
				{ "com.c", "" }, { "com.b", "@2\\:start" } };
		StringBuilder sb = new StringBuilder("#Configuration File\nosgi.framework=file\\:");
		sb.append(bundleJar(new File(plugins, "org.eclipse.osgi_3.2.jar"), "org.eclipse.osgi", "3.2"));
		sb.append("\nosgi.bundles=");
		for (String[] b : bundles) {
			File jar = bundleJar(new File(plugins, b[0] + "_1.0.jar"), b[0], "1.0");
			sb.append("reference\\:file\\:").append(jar.getPath()).append(b[1]).append(',');
		}
		// Drops the trailing comma after the last bundle.
		sb.setLength(sb.length() - 1);
		return write(ini, sb.append("\nosgi.bundles.defaultStartLevel=4\n").toString());
	}

	static StarterConfig parseXml(byte[] xml) throws Exception {
		return new EasyObjectXMLTransformerImpl().parse(new ByteArrayInputStream(xml), StarterConfig.class);
	}

	@Test
	public void configIniBecomesBundleConfigXml() throws Exception {
		File out = new File(tmp.getRoot(), "out.xml");
		BundleConfigUtil.main(new String[] { new File(runs(ws), "myrun/config.ini").getPath(), out.getPath() });

		String xml = read(out);
		assertTrue(xml.contains("<Config><bundles><bundle>"));
		// Reads the XML back into a StarterConfig.
		StarterConfig sc = parseXml(xml.getBytes("utf-8"));
		assertEquals("myrun", sc.getSystem());
		assertEquals(BUNDLES, sc.toConfigIniString());
		// The bundle file is expected as the absolute jar path in plugins.
		assertEquals(new File(tmp.getRoot(), "plugins/com.a_1.0.jar"), sc.getBundles().get(0).getBundleFile());
	}

	@Test
	public void namedRunIsPrettyPrintedToStdout() throws Throwable {
		String xml = stdout(() -> BuildBundleConfigByRunConfig.main(new String[] { "myrun", ws.getPath() }));

		assertTrue(xml, xml.contains("\n  <bundles>\n    <bundle>\n"));
		assertEquals(BUNDLES, parseXml(xml.getBytes("utf-8")).toConfigIniString());
	}

	@Test
	public void runsWithoutDotAreListed() throws Throwable {
		// Only myrun is printed: other.run and no.ini both have a dot in their names.
		assertEquals("myrun\n", stdout(() -> ListRunsInCurWS.main(new String[] { ws.getPath() })));
	}

	@Test
	public void runInisAreListedAndConfigIniIsWrittenBack() throws Exception {
		// The order is not fixed, so the lists are compared as sets. no.ini holds no config.ini
		// and is not listed.
		List<File> inis = BundleConfigUtil.listRunInis(ws);
		assertEquals(new HashSet<File>(inis), new HashSet<File>(Arrays.asList(
				new File(runs(ws), "myrun/config.ini"), new File(runs(ws), "other.run/config.ini"))));

		// Either ini may come first; both list the same bundles, so BUNDLES fits either.
		StarterConfig sc = BundleConfigUtil.parse(inis.get(0).getPath());
		File header = write(new File(tmp.getRoot(), "header.ini"), "# header\n");
		File ini = new File(tmp.getRoot(), "config.ini");
		sc.toConfigIniFile(header, ini);
		// The header is copied as is, followed only by the osgi.bundles line, with no trailing
		// newline.
		assertEquals("# header\n" + BUNDLES, read(ini));
	}

	@Test
	public void aFolderWithoutRunsListsNone() throws Exception {
		// A folder with no .metadata gives empty lists, not an exception.
		assertTrue(BundleConfigUtil.listRunConfigs(tmp.getRoot()).isEmpty());
		assertTrue(BundleConfigUtil.listRunInis(tmp.getRoot()).isEmpty());
	}

	@Test(expected = NumberFormatException.class)
	public void aLevelThatIsNoNumberIsRefused() throws Exception {
		File jar = bundleJar(new File(tmp.getRoot(), "x.jar"), "x", "1");
		// The level "two" cannot be parsed as a number, so parse throws NumberFormatException.
		BundleConfigUtil.parse(write(new File(tmp.getRoot(), "r/config.ini"),
				"osgi.bundles=reference\\:file\\:" + jar + "@two\\:start\n").getPath());
	}
}
