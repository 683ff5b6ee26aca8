/*
 * Prepares an unpacked instance directory for startup and distribution, driven by JVM system
 * properties. init must run before deploy: it validates the properties, finds the run_*.jar,
 * launcher, patch, agent and OSGi system-bundle files under INSTANCE_ROOT/garvanix, and loads
 * BundleConfig.xml into starterConfig, and every later step reads those fields. deploy prunes the
 * OSGi cache, logs and plugins not listed in the bundle config, copies the launcher into plugins,
 * renders start/stop scripts from classpath templates, and writes boot.xml and updateSite.xml.
 * Client instances also get web start descriptors and support files.
 */
package com.garvanix.ci.tool;

import com.garvanix.common.str.SimpleStringTemplate;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;
import com.garvanix.easyservice.run.Md5Util;
import com.garvanix.easyservice.run.webstart.AppBootDescription;
import com.garvanix.easyservice.run.webstart.Argument;
import com.garvanix.easyservice.run.webstart.UpdateFileInfo;
import com.garvanix.easyservice.run.webstart.UpdateSiteInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployTool {
	private File instanceRoot;
	private StarterConfig starterConfig;
	/**
	 * Set from INSTANCE_IS_CLIENT; only when true does deploy write the web start files.
	 */
	private boolean isClient=false;
	/**
	 * These four hold bare file names found by findFile in init, relative to garvanix (or
	 * garvanix/plugins for systemBundle), and are concatenated into boot.xml paths.
	 */
	private String garvanix_security_patch_file;
	private String garvanix_cft_file;
	private String launcher_file;
	private String systemBundle;
	/**
	 * Value of APPLICATION_CONFIG_PATH, handed to the started JVM as -DCNEBULA_ES_CFG_PATH.
	 */
	private String nebulaConfigPath;
	/**
	 * Directory holding index.st, default.st and ext, which are copied into client instances.
	 */
	private File webstartToolDir;

	private EasyObjectXMLTransformerImpl xmlTransformer=new EasyObjectXMLTransformerImpl();

	/**
	 * Comes from StarterConfig.getSystem() and names the app in the scripts, boot.xml and the
	 * descriptors.
	 */
	String appName;

	/**
	 * Raw property strings; createBootXML appends "m", so "512" becomes -Xms512m, so they hold
	 * megabytes without a unit.
	 */
	String initMemory;
	String maxMemory;
	/**
	 * Name of the first run_*.jar listed in garvanix; it goes on the classpath and into the
	 * descriptors.
	 */
	String runjar;

	/**
	 * Checked exceptions from deploy are wrapped so main declares none; failures in init propagate
	 * unwrapped.
	 */
	public static void main(String[] args){
		DeployTool tool=new DeployTool();
		tool.init();

		try {
			tool.deploy();
		} catch (Exception e) {
			throw new RuntimeException("error when deploy application",e);
		}

	}

	/**
	 * Every required property is checked before any file is read, so a bad setting fails with a
	 * RuntimeException that names it.
	 */
	public void init(){
		initMemory=System.getProperty("JAVA_INIT_MEMORY");
		if(initMemory==null){
			throw new RuntimeException("JAVA_INIT_MEMORY property can not be null");
		}
		
		maxMemory=System.getProperty("JAVA_MAX_MEMORY");
		if(maxMemory==null){
			throw new RuntimeException("JAVA_MAX_MEMORY property can not be null");
		}

		String instanceRootStr=System.getProperty("INSTANCE_ROOT");
		if(instanceRootStr==null){
			throw new RuntimeException("INSTANCE_ROOT property can not be null");
		}

		String isClientStr=System.getProperty("INSTANCE_IS_CLIENT");
		// Only the exact strings "true" or "false" pass; "TRUE" is rejected even though
		// Boolean.parseBoolean would accept it.
		if(isClientStr==null||(!(isClientStr.equals("true")||isClientStr.equals("false")))){
			throw new RuntimeException("INSTANCE_IS_CLIENT property is not valid");
		}

		isClient=Boolean.parseBoolean(isClientStr);
		nebulaConfigPath=System.getProperty("APPLICATION_CONFIG_PATH");
		if(nebulaConfigPath==null){
			throw new RuntimeException("APPLICATION_CONFIG_PATH property cannot be null");
		}

		String webstartToolDirStr=System.getProperty("WEBSTART_TOOL_DIR");
		if(webstartToolDirStr==null){
			throw new RuntimeException("WEBSTART_TOOL_DIR cannot be null");
		}

		webstartToolDir=new File(webstartToolDirStr);
		if(!(webstartToolDir.exists()&&webstartToolDir.isDirectory())){
			throw new RuntimeException("WEBSTART_TOOL_DIR property is not a valid dir");
		}

		instanceRoot=new File(instanceRootStr);
		if(!(instanceRoot.exists()&&instanceRoot.isDirectory())){
			throw new RuntimeException("INSTANCE_ROOT property is not exist or it's not a directory");
		}

		// The garvanix subdirectory must exist, as listFiles returns null otherwise; listFiles has
		// no defined order, so with several run_*.jar files which one is picked is not fixed.
		for(File f:new File(instanceRoot,"garvanix").listFiles()){
			String name=f.getName();
			if(name.startsWith("run_")&&name.endsWith(".jar")){
				runjar=name;
				break;
			}
		}

		if(runjar==null){
			throw new RuntimeException("can not find run*.jar in "+new File(instanceRoot,"garvanix"));
		}

		try {
			// The parsed bundle list decides which plugins survive deleteUnnecessaryFiles, and its
			// system name becomes appName.
			starterConfig=xmlTransformer.parse(new FileInputStream(new File(instanceRoot,"garvanix/BundleConfig.xml")), StarterConfig.class);
		} catch (Exception e) {
			throw new RuntimeException("error when loading BundleConfig.xml",e);
		}

		garvanix_security_patch_file=findFile(new File(instanceRoot,"garvanix"),"garvanix_security_patch");
		garvanix_cft_file=findFile(new File(instanceRoot,"garvanix"),"garvanix_cft");
		launcher_file=findFile(new File(instanceRoot,"garvanix"),"org.eclipse.equinox.launcher");

		// Both substrings must appear, so a name containing "org.eclipse.osgi_3" but not "ES" does
		// not match.
		systemBundle=findFile(new File(instanceRoot,"garvanix/plugins"),"org.eclipse.osgi_3","ES");

		appName=starterConfig.getSystem();

	}

	/**
	 * Returns the name, without path, of the first entry whose name contains every given
	 * substring, or null; with no substrings the first entry matches, since containAll is then
	 * true.
	 */
	private String findFile(File dir,String...containStr){
		for(File f:dir.listFiles()){
			if(containAll(f.getName(),containStr)){
				return f.getName();
			}
		}
		return null;
	}

	/**
	 * Case-sensitive substring test that stops at the first miss.
	 */
	private boolean containAll(String source,String...containStr){
		for(String pattern:containStr){
			if(!source.contains(pattern)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Order matters: pruning runs first, so removed files never reach the update list and the
	 * launcher copy made next is not judged by shouldNotDelete; scripts and boot.xml are written
	 * before createUpdateSiteXML, so they are listed with MD5s, while client files written later
	 * are not.
	 */
	public void deploy() throws IOException{
		deleteUnnecessaryFiles();

		copyEquinoxLauncherToPlugins();

		createBatchFiles();

		createBootXML();

		createUpdateSiteXML();

		if(isClient){
			createClientNeedFiles();
		}
	}

	/**
	 * Throws a NullPointerException when no launcher file exists in garvanix, since
	 * getEquinoxLauncher returns null.
	 */
	private void copyEquinoxLauncherToPlugins() throws IOException {
		File source=getEquinoxLauncher();
		// The copy keeps the launcher's name under garvanix/plugins, replacing any existing file
		// there, which is the path createBootXML puts on the classpath.
		copy(source,new File(instanceRoot,"garvanix/plugins/"+source.getName()));
	}

	private File getEquinoxLauncher(){
		File garvanixDir=new File(instanceRoot,"garvanix");
		for(File f:garvanixDir.listFiles()){
			if(f.getName().contains("org.eclipse.equinox.launcher")){
				return f;
			}
		}
		return null;
	}

	/**
	 * Streams bytes in 1 KB chunks; the target is created or truncated, and its parent directory
	 * must already exist.
	 */
	public void copy(File source,File target) throws IOException{
		FileInputStream is=new FileInputStream(source);
		FileOutputStream os=new FileOutputStream(target);
		byte[] buffer=new byte[1024];
		int length=-1;
		while((length=is.read(buffer))!=-1){
			os.write(buffer,0,length);
		}

		os.flush();
		os.close();
		is.close();
	}

	/**
	 * Log files are matched only at the top level of the instance root; nested .log files stay.
	 */
	private void deleteUnnecessaryFiles() throws IOException {
		File osgiCache=new File(instanceRoot,"garvanix/org.eclipse.osgi");
		if(osgiCache.exists()&&osgiCache.isDirectory()){
			deleteFileOrDir(osgiCache);
		}

		for (File f : instanceRoot.listFiles()) {
			if (f.getName().endsWith(".log")) {
				deleteFileOrDir(f);
			}
		}

		File pluginDir = new File(instanceRoot, "garvanix/plugins");
		// Every plugins subdirectory is removed, because shouldNotDelete returns false for
		// directories.
		for (File pf : pluginDir.listFiles()) {
			if(!shouldNotDelete(pf)){
				deleteFileOrDir(pf);
			}
		}
	}

	/**
	 * Returns true only for a regular file whose bundle name from PluginJarTool equals a
	 * BundleConfig name; the version at index 1 is ignored, so any version of a listed bundle is
	 * kept.
	 */
	private boolean shouldNotDelete(File pf) throws IOException {
		if(pf.isDirectory()){
			return false;
		}

		String[] nameAndVersion = PluginJarTool.getBundleNameAndVersion(pf);
		if(nameAndVersion==null||nameAndVersion[0]==null){
			// A plugin whose name can't be read is reported and then deleted.
			System.out.println("can't get name of "+pf.getAbsolutePath());
			return false;
		}

		for(BundleConfig bundleConfig:starterConfig.getBundles()){
			if(nameAndVersion[0].equals(bundleConfig.getName())){
				return true;
			}
		}

		return false;
	}

	/**
	 * Depth-first, so a directory's contents are removed before the directory itself; a path that
	 * is neither file nor directory, such as one already gone, is skipped.
	 */
	private void deleteFileOrDir(File f){
		if(f.isFile()){
			f.delete();
		}else if(f.isDirectory()){
			for(File sub:f.listFiles()){
				deleteFileOrDir(sub);
			}
			f.delete();
		}else{
			return;
		}

	}

	/**
	 * Reads the whole stream as UTF-8; any error returns null.
	 */
	public static String urlToString(URL url) {
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = in.read(buffer)) != -1) {
				buf.write(buffer, 0, length);
			}

			return new String(buf.toByteArray(),"utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each template is rendered with these variables and written to the instance root under its
	 * name minus ".tpl", e.g. "start.sh.tpl" becomes "start.sh".
	 */
	private void createBatchFiles() throws IOException {
		String[] templates={
			"remotedebug.sh.tpl",
			"remotedebug.bat.tpl",
			"start.bat.tpl",
			"start.sh.tpl",
			"startdemon.sh.tpl",
			"stop.bat.tpl",
			"stop.sh.tpl"
		};

		Map<String, String> env=new HashMap<String, String>();
		env.put("ini_memory", initMemory);
		env.put("max_memory", maxMemory);
		env.put("App_Name", appName);
		env.put("run_jar", runjar);
		String confPath=System.getProperty("APPLICATION_CONFIG_PATH");
		if(confPath==null){
			confPath="conf/server.xml";
		}
		env.put("conf_path", confPath);

		for(String tpl:templates){
			// getResource resolves the name against this class's package, so the templates must
			// sit beside DeployTool on the classpath.
			String tplcontent=urlToString(this.getClass().getResource(tpl));
			// A missing template or an eval failure fails the deploy.
			FileOutputStream fout=new FileOutputStream(new File(instanceRoot,tpl.substring(0, tpl.length()-4)));
			// The output file already exists when eval runs, so a failure leaves it empty.
			try {
				// Scripts are always written as UTF-8, whatever the platform default is.
				fout.write(SimpleStringTemplate.eval(env, tplcontent).getBytes("utf-8"));
			} catch (Exception e) {
				fout.close();
				throw new IOException("error when writing "+tpl, e);
			}
			fout.close();
		}

	}

	/**
	 * Walks rootDir recursively, recording each file's path as pathPrefix plus "/name", e.g.
	 * "/garvanix/plugins/a.jar"; a precomputed MD5 keyed by absolute path is used when present.
	 */
	public void collectUpdateFiles(File rootDir,String pathPrefix,List<UpdateFileInfo> updateList,Map<String,String> copiedFileOrgMd5) throws IOException{
		for(String f:rootDir.list()){ 
			File ff=new File(rootDir,f);
			if(ff.isDirectory()){
				collectUpdateFiles(ff, pathPrefix+"/"+f,updateList,copiedFileOrgMd5);
			}else{
				UpdateFileInfo uf=new UpdateFileInfo();
				uf.setName(f);
				uf.setPath(pathPrefix+"/"+f);
				String md5=copiedFileOrgMd5.get(ff.getAbsolutePath());
				if(md5==null){
					md5=Md5Util.compute(ff);
				}
				uf.setMd5(md5);
				updateList.add(uf);
			}
		}
	}

	/**
	 * boot.xml asks for a forked JVM; all its paths are relative to the working directory ".", and
	 * the classpath uses backslashes and ';' separators, as do the win32/x86 program arguments.
	 */
	private void createBootXML() throws IOException{
		AppBootDescription bd=new AppBootDescription();
		bd.setAppName(appName);
		bd.setFork(true);
		bd.setJvm(null);

		List<Argument> jvmArgs=new ArrayList<Argument>();
		jvmArgs.add(new Argument("-Xms"+initMemory+"m"));
		jvmArgs.add(new Argument("-Xmx"+maxMemory+"m"));
		jvmArgs.add(new Argument("-Xbootclasspath/p:garvanix\\"+garvanix_security_patch_file));
		jvmArgs.add(new Argument("-javaagent:garvanix\\"+garvanix_cft_file));
		jvmArgs.add(new Argument("-Dorg.osgi.framework.bootdelegation=sun.*,com.sun.*,javax.*"));
		jvmArgs.add(new Argument("-Dosgi.contextClassLoaderParent=app"));
		jvmArgs.add(new Argument("-Dosgi.parentClassloader=app"));
		jvmArgs.add(new Argument("-Declipse.ignoreApp=true"));
		jvmArgs.add(new Argument("-Dosgi.noShutdown=true"));
		jvmArgs.add(new Argument("-DCNEBULA_MLOG=ERROR"));
		jvmArgs.add(new Argument("-DCNEBULA_ES_CFG_PATH="+nebulaConfigPath));

		jvmArgs.add(new Argument("-classpath"));
		// launcher_file was found in garvanix but is referenced under garvanix\plugins, where
		// copyEquinoxLauncherToPlugins placed a copy.
		jvmArgs.add(new Argument("garvanix\\plugins\\"+launcher_file+";garvanix\\plugins\\"+systemBundle+";garvanix\\"+runjar));

		// The main class comes last among the JVM arguments, so everything in programArgs becomes
		// its arguments.
		jvmArgs.add(new Argument("com.garvanix.easyservice.run.EasyServiceFwkStarter"));

		List<Argument> programArgs=new ArrayList<Argument>();
		programArgs.add(new Argument("-configuration"));
		programArgs.add(new Argument("garvanix"));
		programArgs.add(new Argument("-os"));
		programArgs.add(new Argument("win32"));
		programArgs.add(new Argument("-ws"));
		programArgs.add(new Argument("win32"));
		programArgs.add(new Argument("-arch"));
		programArgs.add(new Argument("x86"));
		programArgs.add(new Argument("-console"));

		bd.setJvmArgs(jvmArgs);
		bd.setProgramArgs(programArgs);
		bd.setWorkingDir(".");

		FileOutputStream bout=new FileOutputStream(new File(instanceRoot,"boot.xml"));
		xmlTransformer.export(bd, "Boot", bout, "utf-8",true);
		bout.close();
	}

	/**
	 * @throws IOException
	 */
	private void createUpdateSiteXML() throws IOException{

		// 生成相应的update site info
		HashMap<String,String> fileNameToMd5=new HashMap<String,String>();
		// Computes an MD5 for every file under the instance root, keyed by bare file name.
		initFileMd5(instanceRoot, fileNameToMd5);

		UpdateSiteInfo us=new UpdateSiteInfo();
		// updateSite.xml is written after the walk below, so it is not in its own list unless a
		// copy is left from an earlier run.
		us.fileListXml="updateSite.xml";
		us.appName=starterConfig.getSystem();
		us.appVersion="1.0";

		// An empty prefix makes listed paths start at the root, e.g. "/garvanix/run_x.jar".
		collectUpdateFiles(instanceRoot,"", us.updateFileList,fileNameToMd5);

		FileOutputStream ufout=new FileOutputStream(new File(instanceRoot,us.fileListXml));
		xmlTransformer.export(us, "UpdateSiteInfo", ufout, "utf-8",true);
		ufout.close();
	}

	/**
	 * Writes the web start (JNLP) boot files for client instances.
	 * @throws IOException
	 */
	private void createClientNeedFiles() throws IOException{
		copyWebstartToolDir();

		// The three descriptors share their header, jar and launch section; only garvanixUI.boot
		// allows offline use and adds a desktop and menu shortcut, and only acnebulaUI.boot adds
		// the UAS_ARTIFACT property. The #{...} placeholders are written literally and are not
		// filled in here.
		StringBuilder ub=new StringBuilder();
		ub.append("<jnlp spec=").append("\"6.0+\"").append(" codebase=\"#{curpath}\" >\n")
		.append("<information>\n")
		.append("\t<title>"+appName+"</title>\n")
		.append("\t<vendor>CNebula</vendor>\n")
		.append("   <description>"+appName+"</description>\n")
		.append("   <description kind=\"short\">"+appName+" </description>\n")
		.append("<icon href=\"icon.png\"/>\n")
		.append("<icon kind=\"splash\" href=\"splash.gif\"/>\n")
		.append("\t<offline-allowed/>\n")
		.append("<shortcut online=\"true\">\n")
		.append("  <desktop/>\n")
		.append("  <menu submenu=\"GarvaNix\"/>\n")
		.append("</shortcut>\n")
		.append("</information>\n")
		.append("<security><all-permissions/></security>\n")
		.append("<update check=\"always\" policy=\"always\" />")
		.append("<resources>\n")
		.append("<!--j2se version=\"1.6+\" href=\"http://jdl.sun.com/webapps/getjava/BrowserRedirect?locale=zh_CN&amp;host=java.com\"/-->\n")
		.append("<jar href=\"garvanix/"+runjar+"\"/> \n")
		.append("</resources>\n")
		.append("<application-desc main-class=\"com.garvanix.easyservice.run.webstart.WebStartMain\">\n")
		.append("<argument>"+appName+"</argument>\n")
		.append("<argument>#{host}</argument>\n")
		.append("<argument>#{port}</argument>\n")
		.append("<argument>/update</argument>\n")
		.append("</jnlp>\n");

		FileOutputStream ubfout=new FileOutputStream(new File(instanceRoot,"garvanixUI.boot"));
		// getBytes() with no charset uses the platform default encoding, unlike the UTF-8 scripts.
		ubfout.write(ub.toString().getBytes());
		ubfout.close();

		StringBuilder aub=new StringBuilder();
		aub.append("<jnlp spec=").append("\"6.0+\"").append(" codebase=\"#{curpath}\" >\n")
		.append("<information>\n")
		.append("\t<title>"+appName+"</title>\n")
		.append("\t<vendor>CNebula</vendor>\n")
		.append("   <description>"+appName+"</description>\n")
		.append("   <description kind=\"short\">"+appName+" </description>\n")
		.append("<icon href=\"icon.png\"/>\n")
		.append("<icon kind=\"splash\" href=\"splash.gif\"/>\n")
		.append("</information>\n")
		.append("<security><all-permissions/></security>\n")
		.append("<update check=\"always\" policy=\"always\" />")
		.append("<resources>\n")
		.append("<!--j2se version=\"1.6+\" href=\"http://jdl.sun.com/webapps/getjava/BrowserRedirect?locale=zh_CN&amp;host=java.com\"/-->\n")
		.append("<jar href=\"garvanix/"+runjar+"\"/> \n")
		.append("<property name=\"UAS_ARTIFACT\" value=\"#{artifact}\"/>")
		.append("</resources>\n")
		.append("<application-desc main-class=\"com.garvanix.easyservice.run.webstart.WebStartMain\">\n")
		.append("<argument>"+appName+"</argument>\n")
		.append("<argument>#{host}</argument>\n")
		.append("<argument>#{port}</argument>\n")
		.append("<argument>/update</argument>\n")
		.append("</jnlp>\n");

		FileOutputStream aubfout=new FileOutputStream(new File(instanceRoot,"acnebulaUI.boot"));
		aubfout.write(aub.toString().getBytes());
		aubfout.close();

		StringBuilder ubMIL=new StringBuilder();
		ubMIL.append("<jnlp spec=").append("\"6.0+\"").append(" codebase=\"#{curpath}\" >\n")
		.append("<information>\n")
		.append("\t<title>"+appName+"</title>\n")
		.append("\t<vendor>CNebula</vendor>\n")
		.append("   <description>"+appName+"</description>\n")
		.append("   <description kind=\"short\">"+appName+" </description>\n")
		.append("<icon href=\"icon.png\"/>\n")
		.append("<icon kind=\"splash\" href=\"splash.gif\"/>\n")
		.append("</information>\n")
		.append("<security><all-permissions/></security>\n")
		.append("<update check=\"always\" policy=\"always\" />")
		.append("<resources>\n")
		.append("<!--j2se version=\"1.6+\" href=\"http://jdl.sun.com/webapps/getjava/BrowserRedirect?locale=zh_CN&amp;host=java.com\"/-->\n")
		.append("<jar href=\"garvanix/"+runjar+"\"/> \n")
		.append("</resources>\n")
		.append("<application-desc main-class=\"com.garvanix.easyservice.run.webstart.WebStartMain\">\n")
		.append("<argument>"+appName+"</argument>\n")
		.append("<argument>#{host}</argument>\n")
		.append("<argument>#{port}</argument>\n")
		.append("<argument>/update</argument>\n")
		.append("</jnlp>\n");

		FileOutputStream ubMILfout=new FileOutputStream(new File(instanceRoot,"garvanixMILUI.boot"));
		ubMILfout.write(ubMIL.toString().getBytes());
		ubMILfout.close();

	}

	/**
	 * new File(parent, "/ext") still resolves "/ext" as a child of parent, so ext is copied to the
	 * instance root.
	 */
	private void copyWebstartToolDir() throws IOException {
		copy(new File(webstartToolDir,"index.st"), new File(instanceRoot,"index.st"));
		copy(new File(webstartToolDir,"default.st"), new File(instanceRoot,"default.st"));
		copyDir(new File(webstartToolDir,"/ext"), new File(instanceRoot,"/ext"));
	}

	/**
	 * mkdir creates a single level, which is enough because recursion creates each parent before
	 * its children; an existing target is reused and its files overwritten.
	 */
	private void copyDir(File source,File target) throws IOException{
		if(!(target.exists()&&target.isDirectory())){
			target.mkdir();
		}
		for(File f:source.listFiles()){
			if(f.isFile()){
				copy(f,new File(target,f.getName()));
			}else{
				copyDir(f,new File(target,f.getName()));
			}
		}
	}

	/**
	 * Files with the same name in different directories share one key, and the one visited last
	 * keeps its MD5.
	 */
	private void initFileMd5(File root,HashMap<String,String> fileNameToMd5) throws IOException{
		for(File f:root.listFiles()){
			if(f.isFile()){
				fileNameToMd5.put(f.getName(), Md5Util.compute(f));
			}else{
				initFileMd5(f, fileNameToMd5);
			}
		}
	}
}
