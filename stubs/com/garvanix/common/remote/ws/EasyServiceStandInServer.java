// Stand-in for a running framework instance, the host program that is not rebuilt here: it answers
// the admin, unit test and platform status services over EasyServiceClient's protocol, from the
// bundle names it is started with.
package com.garvanix.common.remote.ws;

import com.garvanix.common.remote.IAdminService;
import com.garvanix.junit.IESUnitTestClient;
import com.garvanix.platform.admin.FrameworkElementStatusNode;
import com.garvanix.platform.admin.FrameworkElementStatusNode.NodeStatus;
import com.garvanix.platform.admin.FrameworkInfo;
import com.garvanix.platform.admin.IPlatformStatusService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * Usage: EasyServiceStandInServer port [bundle ...]; listens on the loopback address only and
 * runs until shutdown is called.
 */
public class EasyServiceStandInServer implements IAdminService,
		IESUnitTestClient, IPlatformStatusService {
	private final ServerSocket serverSocket;
	private final List<String> bundles;
	private volatile boolean running = true;

	public EasyServiceStandInServer(int port, List<String> bundles)
			throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.bundles = bundles;
	}

	public static void main(String[] args) throws IOException {
		new EasyServiceStandInServer(Integer.parseInt(args[0]), Arrays.asList(
				args).subList(1, args.length)).serve();
	}

	public void serve() throws IOException {
		try {
			while (running) {
				Socket socket = serverSocket.accept();
				try {
					answer(socket);
				} finally {
					socket.close();
				}
			}
		} finally {
			serverSocket.close();
		}
	}

	private void answer(Socket socket) throws IOException {
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		boolean ok = true;
		Object answer;
		try {
			Class<?> type = (Class<?>) in.readObject();
			answer = type.getMethod((String) in.readObject(),
					(Class<?>[]) in.readObject()).invoke(this,
					(Object[]) in.readObject());
		} catch (InvocationTargetException e) {
			ok = false;
			answer = e.getCause();
		} catch (Exception e) {
			ok = false;
			answer = e;
		}
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.writeBoolean(ok);
		out.writeObject(answer);
		out.flush();
	}

	public void shutdown() {
		running = false;
	}

	public void testAll(String resultDir) throws IOException {
		testBundles(bundles, resultDir);
	}

	/**
	 * Refuses the whole call when a named bundle is not hosted; else writes TEST-<bundle>.xml for
	 * each one. The stand-in hosts no tests, so each suite is empty.
	 */
	public void testBundles(List<String> names, String resultDir)
			throws IOException {
		for (String name : names) {
			if (!bundles.contains(name)) {
				throw new IllegalArgumentException("bundle " + name
						+ " is not hosted by this instance");
			}
		}
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(new File(resultDir,
					"TEST-" + name + ".xml"));
			out.write(("<testsuite name=\"" + name
					+ "\" tests=\"0\" failures=\"0\" errors=\"0\"/>\n")
					.getBytes("utf-8"));
			out.close();
		}
	}

	public FrameworkElementStatusNode checkFrameworkStatus(
			FrameworkInfo frameworkInfo) {
		FrameworkElementStatusNode root = new FrameworkElementStatusNode(
				"framework", NodeStatus.normal);
		for (String name : frameworkInfo.getBundles()) {
			root.getChildren().put(name, new FrameworkElementStatusNode(name,
					bundles.contains(name) ? NodeStatus.normal
							: NodeStatus.abnormal));
		}
		return root;
	}
}
