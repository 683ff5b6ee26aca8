// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.common.remote.ws;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;

/**
 * Looks up a remote service: each call on the returned proxy opens a socket to host:port, writes
 * the interface, method name, parameter types and arguments with Java serialization, and reads a
 * flag and the answer: the result, or the exception that the service threw, which is rethrown.
 */
public class EasyServiceClient {

	@SuppressWarnings("unchecked")
	public static <T> T lookup(final String host, final int port, Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(),
				new Class<?>[] { type }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args)
							throws Throwable {
						Socket socket = new Socket(host, port);
						try {
							ObjectOutputStream out = new ObjectOutputStream(
									socket.getOutputStream());
							out.writeObject(method.getDeclaringClass());
							out.writeObject(method.getName());
							out.writeObject(method.getParameterTypes());
							out.writeObject(args);
							out.flush();
							ObjectInputStream in = new ObjectInputStream(
									socket.getInputStream());
							boolean ok = in.readBoolean();
							Object answer = in.readObject();
							if (!ok) {
								throw (Throwable) answer;
							}
							return answer;
						} finally {
							socket.close();
						}
					}
				});
	}
}
