/*
 * Tests the plugin-project tools on one project made before each test. The project has a manifest
 * for com.x.plug 1.2.0 and a build.properties whose bin.includes names META-INF/, "." and icons/.
 * Its .classpath gives src as the source folder and classes as the output folder, and there are
 * files under classes, src and icons. The tests cover jarring, printing the source and output
 * folders, copying resources, PluginJarTool.copyFile with a blacklist, and CoberturaAppender's
 * rewriting of Import-Package. BUNDLE_ROOT is cleared after each test because CoberturaAppender
 * reads it.
 */
package com.garvanix.ci.tool;

import static com.garvanix.ci.tool.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File plug;
	File out;

	/**
	 * A plugin project with its output folder "classes", a class file there, and under src a
	 * .java file, a resource and a CVS folder.
	 */
	@Before
	public void makePluginProject() throws IOException {
		plug = new File(tmp.getRoot(), "ws/plug");
		write(new File(plug, "META-INF/MANIFEST.MF"), manifest("com.x.plug", "1.2.0"));
		// The "\\\n" line continuations keep the three entries in one bin.includes value.
		write(new File(plug, "build.properties"), "bin.includes = META-INF/,\\\n .,\\\n icons/\n");
		write(new File(plug, ".classpath"), "<classpath>\n"
				+ "\t<classpathentry kind=\"src\" path=\"src\"/>\n"
				+ "\t<classpathentry kind=\"output\" path=\"classes\"/>\n</classpath>\n");
		write(new File(plug, "classes/com/x/A.class"), "bytes");
		write(new File(plug, "src/com/x/A.java"), "class A {}");
		write(new File(plug, "src/com/x/msg.properties"), "k=v");
		write(new File(plug, "src/CVS/Entries"), "cvs");
		write(new File(plug, "icons/i.png"), "png");
		out = tmp.newFolder("out");
	}

	@After
	public void clearProperty() {
		System.clearProperty("BUNDLE_ROOT");
	}

	@Test
	public void projectIsJarredByBinIncludes() throws Exception {
		// The jar name is expected as symbolic name plus '_' plus version, without the
		// ";singleton:=true" attribute the manifest carries.
		JarBundleTool.main(new String[] { plug.getPath(), out.getPath() });

		ZipFile jar = new ZipFile(new File(out, "com.x.plug_1.2.0.jar"));
		assertNotNull(jar.getEntry("META-INF/MANIFEST.MF"));
		// The "." entry must put the output folder's content at the jar root: A.class is expected
		// at com/x, not under classes/.
		assertNotNull(jar.getEntry("com/x/A.class"));
		assertNotNull(jar.getEntry("icons/i.png"));
		assertNull(jar.getEntry("com/x/A.java"));
		assertNull(jar.getEntry("classes/com/x/A.class"));
		jar.close();
	}

	@Test(expected = IOException.class)
	public void jarBundleToolNeedsTwoArgs() throws Exception {
		JarBundleTool.main(new String[] { plug.getPath() });
	}

	@Test
	public void sourceAndOutputFoldersArePrinted() throws Throwable {
		// The source folder is printed relative to the project's parent folder.
		assertEquals("../plug/src", stdout(() -> BundleSrcsGetter.main(new String[] { plug.getPath() })));
		assertEquals("classes", stdout(() -> BundleBinDirGetter.main(new String[] { plug.getPath() })));

		write(new File(plug, ".classpath"), "<classpath>\n</classpath>\n");
		// With no output entry in .classpath, "bin" is printed.
		assertEquals("bin", stdout(() -> BundleBinDirGetter.main(new String[] { plug.getPath() })));
	}

	@Test
	public void resourcesAreCopiedAndCounted() throws Throwable {
		String printed = stdout(() -> BundleResourceCopyTool.main(new String[] { plug.getPath(), out.getPath() }));

		// The 6 counted files are exactly those listed below. msg.properties lands both in src and
		// in the output folder classes, while A.java, A.class and the CVS folder are left out.
		assertEquals("copy 6 resource from " + plug.getPath() + " to " + out.getPath(), printed);
		assertEquals(Arrays.asList(".classpath", "META-INF/MANIFEST.MF", "build.properties",
				"classes/com/x/msg.properties", "icons/i.png", "src/com/x/msg.properties"), files(out));
	}

	@Test
	public void copyFileSkipsBlackListedFoldersAndDotFiles() throws IOException {
		final List<String> copied = new ArrayList<String>();
		PluginJarTool tool = new PluginJarTool();
		// The blacklist matches folder names at any depth: CVS sits under src. .classpath is
		// skipped as a dot file.
		tool.blackList.add("classes");
		tool.blackList.add("CVS");
		tool.copyFile(plug, out, new CopyFileListener() {
			public void oncopy(File file, File dest) {
				// Records each destination relative to out. After sorting, this must equal the
				// file tree, so the listener fires once per copied file.
				copied.add(dest.getPath().substring(out.getPath().length() + 1));
			}
		});

		List<String> expected = Arrays.asList("META-INF/MANIFEST.MF", "build.properties",
				"icons/i.png", "src/com/x/A.java", "src/com/x/msg.properties");
		assertEquals(expected, files(out));
		Collections.sort(copied);
		assertEquals(expected, copied);
	}

	/**
	 * Replaces the manifest, points BUNDLE_ROOT at the project, runs the appender and returns the
	 * rewritten manifest.
	 */
	String appendCobertura(String manifest) throws IOException {
		write(new File(plug, "META-INF/MANIFEST.MF"), manifest);
		System.setProperty("BUNDLE_ROOT", plug.getPath());
		CoberturaAppender.main(new String[0]);
		return read(new File(plug, "META-INF/MANIFEST.MF"));
	}

	@Test
	public void coberturaPackagesAreImported() throws IOException {
		String added = " net.sourceforge.cobertura.coveragedata,\n net.sourceforge.cobertura.instrument,\n net.sourceforge.cobertura.util";
		// The three cases are a multi-line header, a single-entry header and no header. In each,
		// the three packages go after the header's first entry, or into a new Import-Package
		// header at the end when none exists.
		assertEquals("A: 1\nImport-Package: a,\n" + added + ",\n b\nB: 2\n",
				appendCobertura("A: 1\nImport-Package: a,\n b\nB: 2\n"));
		assertEquals("Import-Package: a,\n" + added + "\nB: 2\n",
				appendCobertura("Import-Package: a\nB: 2\n"));
		assertEquals("A: 1\nImport-Package:" + added + "\n",
				appendCobertura("A: 1\n"));
	}

	/**
	 * With BUNDLE_ROOT unset, the appender throws.
	 */
	@Test(expected = RuntimeException.class)
	public void coberturaAppenderNeedsBundleRoot() {
		CoberturaAppender.main(new String[0]);
	}
}
