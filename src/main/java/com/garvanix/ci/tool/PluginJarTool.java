/*
 * Packages an Eclipse-style plugin project folder into a jar and copies its files. jar reads the
 * bundle name and version from the manifest, the bin.includes list from build.properties and the
 * output folder from .classpath. It then writes name_version.jar, with jarFolder recursing over
 * folders and jarBinaryFile streaming each file into one entry. copyResourceFileInSrcs instead
 * copies project files through copyFileWithFilter, which skips paths matching APattern filters.
 * copyFile is a separate recursive copy driven by the blackList folder names and a
 * CopyFileListener callback. Logging goes to standard output only when the DEBUG_TAG system
 * property is "true".
 */
package com.garvanix.ci.tool;

import com.garvanix.aas.rt.APattern;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.PropertyResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PluginJarTool {
	/**
	 * Read once when the class loads, so setting the property later has no effect on logPrintln.
	 */
	static String DEBUG_TAG = System.getProperty("DEBUG_TAG");    
	
	public static void logPrintln(Object msg)
	{
		if("true".equals(DEBUG_TAG))
		{
			System.out.println(msg);
		}
	}
	
	public static void logPrintln(String msg)
	{
		if("true".equals(DEBUG_TAG))
		{
			System.out.println(msg);
		}
	}	
	
	/**
	 * Turns a prefix into a directory path for entry names: "" stays "" so top-level entries get
	 * no leading slash, "lib" becomes "lib/", and "lib/" is unchanged.
	 */
	String fixEntry(String entryPrefix) {
		if (entryPrefix.length() == 0 || entryPrefix.endsWith("/")) {
			return entryPrefix;
		} else {
			return entryPrefix + "/";
		}
	}

	/**
	 * Unlike fixEntry, this also maps "" to "/", so every folder entry name ends in a slash, which
	 * marks a directory entry in a zip. For example, the root call from jar with prefix "" writes
	 * a "/" entry.
	 */
	String fixFolderEntry(String entryPrefix) {
		if (entryPrefix.endsWith("/")) {
			return entryPrefix;
		} else {
			return entryPrefix + "/";
		}
	}

	/**
	 * entry is the folder's path inside the jar. With appendFolderName true, prefix "a" and folder
	 * "b" give "a/b". With false, the folder's contents go directly under the prefix, as jar does
	 * for the output folder and for bin.includes folders. Recursive calls always pass true, so
	 * subfolder names are kept.
	 */
	public void jarFolder(ZipOutputStream jarFileStream, String entryPrefix,
			File folder, boolean appendFolderName) throws IOException {
		logPrintln("insert folder : " + folder.getAbsolutePath());
		String entry = appendFolderName ? fixEntry(entryPrefix)
				+ folder.getName() : fixEntry(entryPrefix);
		String folderEntry = fixFolderEntry(entry);
		logPrintln("insert " + folderEntry);
		try {
			jarFileStream.putNextEntry(new ZipEntry(folderEntry));
			jarFileStream.closeEntry();
		} catch (ZipException e) {
			// ZipOutputStream rejects a repeated entry name with a ZipException whose message
			// starts with this text. A repeated folder entry is ignored so the same folder can be
			// added twice, and any other zip error is rethrown.
			if (e.getMessage().startsWith("duplicate entry:")) {
				// folder entry already written
			} else {
				throw e;
			}
		}
		// folder.list() returns names in file-system order, so the order of entries in the jar can
		// differ between machines.
		for (String f : folder.list()) {
			File file = new File(folder, f);
			if (file.isDirectory()) {
				jarFolder(jarFileStream, entry, file, true);
			} else {
				jarBinaryFile(jarFileStream, file, fixEntry(entry)
						+ file.getName());
			}
		}
	}

	public void jarBinaryFile(ZipOutputStream jarFileStream, File file,
			String entry) throws IOException, FileNotFoundException {
		// CVS bookkeeping files are left out by their path suffix, while the CVS folder entry and
		// any other files inside it are still added.
		if (entry.endsWith("CVS/Entries") || entry.endsWith("CVS/Repository")
				|| entry.endsWith("CVS/Root")) {
			logPrintln("skip cvs file " + file.getAbsolutePath());
			return;
		}
		logPrintln("insert " + entry);
		jarFileStream.putNextEntry(new ZipEntry(entry));
		byte[] buf = new byte[1024];
		int c = 0;
		FileInputStream fin = new FileInputStream(file);
		// Copies in 1024-byte chunks until read returns -1 at end of file; the entry must stay
		// open until all bytes are written.
		while ((c = fin.read(buf)) > 0) {
			jarFileStream.write(buf, 0, c);
		}
		fin.close();
		jarFileStream.closeEntry();		
	}

	/**
	 * A directory bundle is read from its META-INF/MANIFEST.MF file, and a jar bundle from the
	 * same entry inside the zip. Both the stream and the zip are closed after parsing.
	 */
	public static String[] getBundleNameAndVersion(File bundle)throws IOException{
		InputStream in = null;
		ZipFile file = null;
		if (bundle.isDirectory()) {
			in = new FileInputStream(new File(bundle,
					"META-INF/MANIFEST.MF"));
		} else {
			file = new ZipFile(bundle);
			in = file.getInputStream(file.getEntry("META-INF/MANIFEST.MF"));
		}
		String[] rt = getBundleNameAndVersion(in);
		in.close();
		if (file != null) {
			file.close();
		}
		return rt;
	}
	
	/**
	 * Scans line by line for the two headers. A later occurrence overwrites an earlier one, and a
	 * missing header leaves null in its slot of the returned pair. Directives are cut at the first
	 * ';', so "Bundle-SymbolicName: com.x.core;singleton:=true" gives "com.x.core". Only the first
	 * physical line of each header value is read.
	 */
	public static String[] getBundleNameAndVersion(InputStream manifest)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				manifest));
		String ml = null;
		String bundleName = null;
		String bundleVersion = null;

		while ((ml = reader.readLine()) != null) {
			if (ml.startsWith("Bundle-SymbolicName:")) {
				bundleName = ml.substring("Bundle-SymbolicName:".length()).trim();
				int d = bundleName.indexOf(';');
				if (d > 0) {
					bundleName = bundleName.substring(0, d);
				}
			} else if (ml.startsWith("Bundle-Version:")) {
				bundleVersion = ml.substring("Bundle-Version:".length()).trim();
			}
		}

		return new String[] { bundleName, bundleVersion };
	}


	/**
	 * Collects the path of each kind="src" entry in .classpath as "../<plugin folder
	 * name>/<path>", joined by ':'. For example, src and res in plugin folder "p" give
	 * "../p/src:../p/res". Returns "" when nothing matches. The pattern needs the attributes in
	 * this order and the tag closed with "/>" on the same line.
	 */
	public static String getSrcs(File pluginDirFile) throws IOException  {
		StringBuilder sb = new StringBuilder();
		Pattern outputPattern = Pattern
				.compile("\\Q<classpathentry kind=\"src\" path=\"\\E(.+)\\Q\"\\E/\\>");
		BufferedReader creader = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(pluginDirFile, ".classpath"))));
		String ol = null;
		while ((ol = creader.readLine()) != null) {
			Matcher m = outputPattern.matcher(ol);
			if (m.find()) {
				if(sb.length()>0)
					sb.append(":");
				
				sb.append("../"+pluginDirFile.getName()+"/"+m.group(1));
			}
		}
		creader.close();
		return sb.toString();
	}
	
	/**
	 * Returns the path of the first kind="output" entry in .classpath, closing the reader early on
	 * a match. It falls back to "bin" when no line matches.
	 */
	public static String getBinDir(File pluginDirFile) throws IOException  {	
		Pattern outputPattern = Pattern.compile("\\Q<classpathentry kind=\"output\" path=\"\\E(.+)\\Q\"\\E/\\>");
		BufferedReader creader = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(pluginDirFile, ".classpath"))));
		String ol = null;
		while ((ol = creader.readLine()) != null) {			
			Matcher m = outputPattern.matcher(ol);
			if (m.find()) {
				creader.close();
				return m.group(1);
			}
		}
		creader.close();
		return "bin";
	}	
	
	public static boolean hitFilter(String n,APattern[]patterns){
		
		
		// Backslashes become slashes first, so Windows paths compare against the slash-based
		// patterns built in copyFileWithFilter. A null pattern array matches nothing.
		n=n.replace('\\', '/');
		
		if(patterns==null)
			return false;
		
		for(APattern ap:patterns){
			 if(ap.equals(n))
				 return true;
		}
		
		return false;
	}	
	
	/**
	 * Each filter string is normalised to forward slashes and parsed into an APattern once, so the
	 * recursive copy reuses the same patterns for every path.
	 */
	public static int copyFileWithFilter(File s,File t,String[]filters)throws IOException{
		
		APattern [] patterns=null;
		
		if(filters!=null){
			patterns=new APattern[filters.length];
			for(int i=0;i<filters.length;i++){
				String f=filters[i].replace("\\", "/");
				patterns[i]=new APattern().parse(f);
			}
		}
		
		return copyFileWithFilter(s, t, patterns);
	}
	
	/**
	 * Returns the number of files copied.
	 */
	public static int copyFileWithFilter(File s,File t,APattern[] patterns)throws IOException{
		int rt=0;
		
		// The absolute path is tested before the directory check, so a folder whose path matches a
		// pattern is skipped together with everything under it.
		if(hitFilter(s.getAbsolutePath(),patterns)){
			logPrintln("skip "+s.getAbsolutePath());
			return rt;
		}
		
		if(s.isDirectory()){

			// Target folders are created even when every file inside them is filtered out, so the
			// copy can contain empty folders.
			t.mkdirs();
			
			for(String f:s.list()){
				rt+=copyFileWithFilter(new File(s, f),new File(t,f),patterns);
			}
			
			return rt;
		}else{
			logPrintln("copy "+s.getAbsolutePath()+" to "+t.getAbsolutePath());					
		}
		
		
		FileInputStream fin=new FileInputStream(s);
		FileOutputStream fout=new FileOutputStream(t);
		byte[]buf=new byte[1204];
		int c=0;
		while((c=fin.read(buf))>0)
			fout.write(buf, 0, c);
		fin.close();
		fout.close();	
		// Only regular files count toward the result; a folder contributes just the sum of its
		// children's counts.
		rt++;
		return rt;
	}	
	
	/**
	 * Works in two passes. First, each source folder's contents are copied straight into
	 * outDir/<output folder>, leaving out *.java files and CVS folders, so the resources end up
	 * beside the compiled output. Second, the whole project is copied into outDir, skipping its
	 * own output folder's contents and the same file types. Returns the number of files copied in
	 * both passes together.
	 */
	public static int copyResourceFileInSrcs(File pluginDirFile, File outDir) throws IOException {


		logPrintln("copyResourceFileInSrcs v2.0");
		
		
		String srcstr=getSrcs(pluginDirFile);
		String binDir=getBinDir(pluginDirFile);

		
		String[] filter = { "*.java", "*/CVS", "*/CVS/" };
		
		String[]srcs=srcstr.isEmpty()?new String[0]:srcstr.split("\\:");
		String[]srcsfilter=new String[srcs.length+3];
		int rt=0;
		File targetBinDir=new File(outDir, binDir);
		targetBinDir.mkdirs();
		
		for(int i=0;i<srcs.length;i++){
			String sf=srcs[i];							
			// Each source path from getSrcs starts with "../<plugin folder name>/", so resolving
			// it under pluginDirFile leads back into the same project folder.
			File srcDir=new File(pluginDirFile, sf);
			rt+=copyFileWithFilter(srcDir,targetBinDir , filter);
			srcsfilter[i]=srcDir.getAbsolutePath()+"/*";												 
		}
		

		logPrintln("copy libs and meta-info from :"+pluginDirFile.getAbsolutePath()+" to "+outDir.getAbsolutePath());
		
		// The first pattern skips everything under the project's own output folder; the other
		// three repeat the source-pass filters.
		String[] binfilter = { new File(pluginDirFile, binDir).getAbsolutePath()+
									"/*","*.java", "*/CVS", "*/CVS/",};
		
		logPrintln("filters : "+Arrays.asList(binfilter).toString());
		
		rt+=copyFileWithFilter(pluginDirFile,outDir,binfilter);
			
		return rt;		
		
	}	
	
	/**
	 * jar a eclipse plugin project
	 * 
	 * @param pluginDirFile
	 * @param outDir
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public File jar(File pluginDirFile, File outDir)
			throws FileNotFoundException, IOException {

		// Requires META-INF/MANIFEST.MF, build.properties and .classpath in pluginDirFile. The jar
		// is named from the manifest, so name com.x.core and version 1.0.0 give
		// com.x.core_1.0.0.jar in outDir.
		String[] nameAndVersion = getBundleNameAndVersion(pluginDirFile);
		String bundleName = nameAndVersion[0];
		String bundleVersion = nameAndVersion[1];

		FileInputStream buildIn = new FileInputStream(new File(pluginDirFile,
				"build.properties"));
		PropertyResourceBundle build = new PropertyResourceBundle(buildIn);
		buildIn.close();
		if (build.containsKey("output..")) {
			logPrintln("output=" + build.getString("output.."));
		}
		if (build.containsKey("source..")) {
			logPrintln("source=" + build.getObject("source.."));
		}
		String[] binaryDirs = null;
		if (build.containsKey("bin.includes")) {
			// bin.includes is a comma-separated list such as "META-INF/,.,plugin.xml"; each item
			// is trimmed in the loop below.
			binaryDirs = build.getString("bin.includes").split("\\,");
			logPrintln("bin=" + Arrays.asList(binaryDirs).toString());
		}
		String output = getBinDir(pluginDirFile);

		File jarFile = new File(outDir, bundleName + "_" + bundleVersion
				+ ".jar");
		logPrintln("jar file : " + jarFile.getAbsolutePath());
		ZipOutputStream jarFileStream = new ZipOutputStream(
				new FileOutputStream(jarFile));
		for (String bd : binaryDirs) {
			bd = bd.trim();
			File dbf = new File(pluginDirFile, bd);
			// "." stands for the compiled classes, so the output folder from .classpath is written
			// at the jar root. Other items are added only if they exist: folders keep their own
			// path, so "META-INF/" yields "META-INF/MANIFEST.MF", and files become a single entry.
			if (bd.equals(".")) {
				jarFolder(jarFileStream, "", new File(pluginDirFile, output),
						false);
			} else if (dbf.exists()) {
				if (dbf.isDirectory()) {
					jarFolder(jarFileStream, bd,
							new File(pluginDirFile, bd), false);
				} else {
					jarBinaryFile(jarFileStream, dbf, bd);
				}
			}

		}// for

		// Closing writes the zip central directory, without which the jar cannot be read.
		jarFileStream.close();
		return jarFile;

	}// jar

	/**
	 * Folder names, not paths, that copyFile skips at any depth; the set starts empty.
	 */
	public HashSet<String> blackList = new HashSet<String>();
	
	
	/**
	 * Recursive copy that skips folders named in blackList and every file whose name starts with
	 * '.', such as .#backup files. The listener, if not null, is called after each copied file,
	 * and skipped files and folders trigger no call.
	 */
	public void copyFile(File s, File t, CopyFileListener listener)
			throws IOException {
		if (s.isDirectory()) {
			if (blackList.contains(s.getName())) {
				logPrintln("skip black folder " + s.getAbsolutePath());
				return;
			}
			t.mkdirs();
			for (String f : s.list()) {
				copyFile(new File(s, f), new File(t, f), listener);
			}
		} else {
			if (s.getName().startsWith(".#") || s.getName().startsWith(".")) {
				logPrintln("skip black file " + s.getAbsolutePath());
				return;
			}
			FileInputStream fin = new FileInputStream(s);
			FileOutputStream fout = new FileOutputStream(t);
			byte[] buf = new byte[1204];
			int c = 0;
			while ((c = fin.read(buf)) > 0)
				fout.write(buf, 0, c);
			fin.close();
			fout.close();
			
			if(listener!=null)
				listener.oncopy(s,t);
		}
	}

}
