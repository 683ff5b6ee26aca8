/*
 * Holds a launcher setup and renders it as an osgi.bundles line. The setup is a system value, a
 * default start level and a list of BundleConfig entries, set through bean accessors, with the
 * list mapped from bundle child tags. toConfigIniFile writes a header file's bytes followed by
 * that line to a target file.
 */
package com.garvanix.ci.tool;

import com.garvanix.common.annotations.xml.XMLMapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StarterConfig {

	String system;
	int defaultLevel = 4;
	List<BundleConfig> bundles = new ArrayList<BundleConfig>();

	public String toConfigIniString(){
		boolean first = true;
		String rt ="osgi.bundles=";
		for(BundleConfig b: bundles){
			int level = (b.startLevel==-1)?defaultLevel:b.startLevel;
			if(!first){
				rt+=",";
			}
			rt+=b.name;
			if(b.autoStart){
				rt+="@"+level+"\\:start";
			}
			first=false;
		}
		return rt;
	}
	
	public void toConfigIniFile(File headerfile,File file)throws IOException{
		FileInputStream in = new FileInputStream(headerfile);
		byte[] buf = new byte[in.available()];
		in.read(buf);
		in.close();
		String rt = new String(buf);
		rt+=toConfigIniString();
		
		FileOutputStream out = new FileOutputStream(file);
		out.write(rt.getBytes());
		out.close();
	}
		
	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public int getDefaultLevel() {
		return defaultLevel;
	}

	public void setDefaultLevel(int defaultLevel) {
		this.defaultLevel = defaultLevel;
	}

	@XMLMapping(childTag="bundle")
	public List<BundleConfig> getBundles() {
		return bundles;
	}

	public void setBundles(List<BundleConfig> bundles) {
		this.bundles = bundles;
	}

}
