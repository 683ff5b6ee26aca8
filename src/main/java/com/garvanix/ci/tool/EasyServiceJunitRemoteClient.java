/*
 * Runs unit tests inside a remote instance through IESUnitTestClient, found at ES_UNIT_TEST_HOST
 * and ES_UNIT_TEST_PORT, passing ES_UNIT_TEST_RESULT_DIR as the result directory. When
 * ES_UNIT_TEST_BUNDLES is unset or empty every bundle is tested, otherwise only the listed ones.
 */
package com.garvanix.ci.tool;

import com.garvanix.common.remote.ws.EasyServiceClient;
import com.garvanix.junit.IESUnitTestClient;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class EasyServiceJunitRemoteClient {
	
	public static void main(String[] args){
		String host=System.getProperty("ES_UNIT_TEST_HOST");
		if(host==null||host.isEmpty()){
			throw new RuntimeException("host property not exist");
		}
		
		String portString=System.getProperty("ES_UNIT_TEST_PORT");
		if(portString==null||portString.isEmpty()){
			throw new RuntimeException("port property not exist");
		}
		
		int port;
		try {
			port=new Integer(portString);
		} catch (Exception e) {
			throw new RuntimeException("port property"+portString+"is not a valid port number");
		}
		
		String directory=System.getProperty("ES_UNIT_TEST_RESULT_DIR");
		if(directory==null||directory.isEmpty()){
			throw new RuntimeException("result directory property not exist");
		}
		
		File fileDir=new File(directory);
		// The directory must already exist; it is not created.
		if(!fileDir.isDirectory()){
			throw new RuntimeException("result directory property"+directory+"not exist");
		}
		
		String bundlesProperty=System.getProperty("ES_UNIT_TEST_BUNDLES");
		boolean testAll=true;
		List<String> bs=null;
		if(bundlesProperty!=null&&!bundlesProperty.isEmpty()){
			testAll=false;
			// Names are split on commas without trimming, so "a, b" gives "a" and " b".
			bs=Arrays.asList(bundlesProperty.split(","));
		}
		
		try {
			IESUnitTestClient esUnitTestClient=EasyServiceClient.lookup(host, port, IESUnitTestClient.class);
			if(testAll){
				esUnitTestClient.testAll(directory);
			}else{
				esUnitTestClient.testBundles(bs, directory);
			}
			
		} catch (Exception e) {
			throw new RuntimeException("error call remote unit test",e);
		}
		
	}

}
