/*
 * Prints, one per line, the run configurations that BundleConfigUtil.listRunConfigs returns for a
 * workspace folder, taken from the first argument or else "..".
 */
package com.garvanix.ci.tool;

import java.io.File;
import java.util.List;

public class ListRunsInCurWS {
	public static void main(String[] args){
		String ws = "..";
		if(args.length>0){
			ws = args[0];
		}
		List<String>rs = BundleConfigUtil.listRunConfigs(new File(ws));

		for(String r:rs){
			System.out.println(r);
		}
	}

}
