/*
 * Checks a running platform instance against a framework description and throws when any checked
 * element is not normal. main reads the info file path, host and port from system properties. It
 * parses the file into a FrameworkInfo with an XML transformer loaded by class name, then asks the
 * remote IPlatformStatusService for a status tree. isNormal walks that tree, and a failing result
 * makes main throw with the printed tree as its message. When FRAMEWORK_CHECK_INFO_PATH is unset,
 * main returns at once and no check runs.
 */
package com.garvanix.ci.tool;

import com.garvanix.common.remote.ws.EasyServiceClient;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.platform.admin.FrameworkElementStatusNode;
import com.garvanix.platform.admin.FrameworkElementStatusNodePrinter;
import com.garvanix.platform.admin.FrameworkInfo;
import com.garvanix.platform.admin.IPlatformStatusService;

import java.io.File;

public class PlatformStatusServiceClient {
	public static void main(String[] args) {
		String fwkInfoPath = System.getProperty("FRAMEWORK_CHECK_INFO_PATH");
		// no framework info path given: nothing to check
		if (fwkInfoPath == null) {
			return;
		}
				
		String host= System.getProperty("ES_INSTANCE_HOST");
		if(host==null || host.isEmpty()){
			throw new RuntimeException("host property not exist");
		}
		
		String portString= System.getProperty("ES_INSTANCE_PORT");
		if(portString==null || portString.isEmpty()){
			throw new RuntimeException("port property not exist");
		}
		
		int port;
		try{
			// new Integer throws NumberFormatException for text such as "80a", which is rewrapped
			// here with the offending value. Any parsable int is accepted, including 0 or 70000.
			port=new Integer(portString);
		}catch(Exception e){
			throw new RuntimeException("port property"+portString+"is not a valid port number");
		}
		
		
		IEasyObjectXMLTransformer xtf=null;
		try{
			 // The implementation is created reflectively by class name, so a missing class or a
			 // missing no-arg constructor shows up as this wrapped RuntimeException.
			 xtf=(IEasyObjectXMLTransformer) Class.forName("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl").newInstance();
		}catch(Exception e){
			throw new RuntimeException("error when init xml transformer",e);
		}		
		
		FrameworkInfo frameworkInfo =null;
		
		try {
			frameworkInfo = xtf.parse(new File(fwkInfoPath).toURL(),
					FrameworkInfo.class);
		} catch (Exception e) {
			throw new RuntimeException(
					"error when parse framworkinfo file " + fwkInfoPath, e);
		}
		
		FrameworkElementStatusNode fwkStatusNode=null;
		try {
			IPlatformStatusService platformStatusService = EasyServiceClient
					.lookup(host, port, IPlatformStatusService.class);
			
			fwkStatusNode= platformStatusService.checkFrameworkStatus(frameworkInfo);
		} catch (Exception e) {
			throw new RuntimeException("error check framework", e);
		}
		
		
		if(isNormal(fwkStatusNode))
		{
			//ok
			return;
		}
		else
		{
			throw new RuntimeException("framework status : " + FrameworkElementStatusNodePrinter.print(fwkStatusNode));
		}

	}

	/**
	 * Looks at the root's children and their children only, so the root's own status and anything
	 * deeper are not examined. It returns false at the first node that is not normal, and true
	 * when the root has no children.
	 */
	private static boolean isNormal(FrameworkElementStatusNode fwkStatusNode) {
		for(String bname:fwkStatusNode.getChildren().keySet())
		{
			FrameworkElementStatusNode bstatus=fwkStatusNode.getChildren().get(bname);
			if(!bstatus.getStatus().equals(FrameworkElementStatusNode.NodeStatus.normal))
			{
				return false;
			}
			for(String iname:bstatus.getChildren().keySet())
			{
				FrameworkElementStatusNode istatus=bstatus.getChildren().get(iname);
				if(!istatus.getStatus().equals(FrameworkElementStatusNode.NodeStatus.normal))
				{
					return false;
				}				
			}
		}
		
		
		return true;
	}

	
}
