/*
 * Shuts down a running framework instance: it reads ES_INSTANCE_HOST and ES_INSTANCE_PORT, looks
 * up the remote IAdminService at that address and calls shutdown.
 */
package com.garvanix.ci.tool;

import com.garvanix.common.remote.IAdminService;
import com.garvanix.common.remote.ws.EasyServiceClient;

public class EasyServiceFrameworkCloser {
	
	public static void main(String[] args){
		
		String host=System.getProperty("ES_INSTANCE_HOST");
		if(host==null||host.isEmpty()){
			throw new RuntimeException("host property not exist");
		}
		
		String portString=System.getProperty("ES_INSTANCE_PORT");
		if(portString==null||portString.isEmpty()){
			throw new RuntimeException("port property not exist");
		}
		
		int port;
		try {
			// Any non-numeric text is rejected here, but no port range is checked.
			port=new Integer(portString);
		} catch (Exception e) {
			throw new RuntimeException("port property"+portString+"is not a valid port number");
		}
		
		try {
			IAdminService adminService=EasyServiceClient.lookup(host, port, IAdminService.class);
			adminService.shutdown();
		} catch (Exception e) {
			throw new RuntimeException("error colse framework",e);
		}
		
	}

}
