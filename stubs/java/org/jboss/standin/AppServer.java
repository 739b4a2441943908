/*
 * Plain stand-in for the JBoss application server (a host program, not rebuilt). Started through
 * jboss-modules.jar, as JBoss is, so that jps names it by that jar (module: stubs/modules):
 *   java -jar target/lib/jboss-modules.jar -mp stubs/modules org.jboss.standin <naming host> <naming port> [client id ...]
 * It serves an RMI registry on the naming port (with the platform JMX connector bound as jmxrmi),
 * and the platform MBean server over remoting-jmx on <naming host>:9999, holding a HornetQ
 * TopicControl for serverPublishTopic whose durable subscriptions carry the client ids given.
 */
package org.jboss.standin;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.StandardMBean;
import javax.management.remote.rmi.RMIJRMPServerImpl;

import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.management.TopicControl;
import org.jboss.remoting3.Endpoint;
import org.jboss.remoting3.Remoting;
import org.jboss.remoting3.remote.RemoteConnectionProviderFactory;
import org.jboss.remoting3.security.SimpleServerAuthenticationProvider;
import org.jboss.remoting3.spi.NetworkServerProvider;
import org.jboss.remotingjmx.RemotingConnectorServer;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Sequence;

public class AppServer {

	public static final int MANAGEMENT_PORT = 9999;

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int namingPort = Integer.parseInt(args[1]);
		final Object[] subscriptions = new Object[args.length - 2];
		for (int i = 2; i < args.length; i++) {
			// queue name, client id, subscription name, durable, message count
			subscriptions[i - 2] = new Object[] { "jms.topic.serverPublishTopic", args[i], args[i] + "-subscription",
					Boolean.TRUE, Integer.valueOf(0) };
		}
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		InvocationHandler topic = (proxy, method, methodArgs) -> {
			if (method.getName().equals("listDurableSubscriptions")) {
				return subscriptions;
			}
			if (method.getName().equals("getDurableSubscriptionCount")) {
				return subscriptions.length;
			}
			throw new UnsupportedOperationException(method.getName());
		};
		TopicControl topicControl = (TopicControl) Proxy.newProxyInstance(AppServer.class.getClassLoader(),
				new Class<?>[] { TopicControl.class }, topic);
		mbeanServer.registerMBean(new StandardMBean(topicControl, TopicControl.class),
				ObjectNameBuilder.DEFAULT.getJMSTopicObjectName("serverPublishTopic"));

		RMIJRMPServerImpl rmiServer = new RMIJRMPServerImpl(0, null, null, null);
		rmiServer.setMBeanServer(mbeanServer);
		UnicastRemoteObject.exportObject(rmiServer, 0);
		LocateRegistry.createRegistry(namingPort).bind("jmxrmi", rmiServer.toStub());

		Endpoint endpoint = Remoting.createEndpoint("AppServer", OptionMap.EMPTY);
		endpoint.addConnectionProvider("remote", new RemoteConnectionProviderFactory(),
				OptionMap.create(Options.SSL_ENABLED, Boolean.FALSE));
		NetworkServerProvider serverProvider = endpoint.getConnectionProviderInterface("remote", NetworkServerProvider.class);
		serverProvider.createServer(new InetSocketAddress(host, MANAGEMENT_PORT),
				OptionMap.create(Options.SASL_MECHANISMS, Sequence.of("ANONYMOUS"), Options.SASL_POLICY_NOANONYMOUS, Boolean.FALSE),
				new SimpleServerAuthenticationProvider(), null);
		new RemotingConnectorServer(mbeanServer, endpoint).start();
		System.out.println("App server stand-in up: naming " + host + ":" + namingPort + ", management " + host + ":"
				+ MANAGEMENT_PORT + ", connected clients " + (args.length - 2));
	}
}
