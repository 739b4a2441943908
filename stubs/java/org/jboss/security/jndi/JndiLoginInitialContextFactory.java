/*
 * Plain stand-in for the JBoss login naming factory org.jboss.security.jndi.JndiLoginInitialContextFactory
 * (not served): no login is made; the jnp://host:port provider is reached as the JDK's RMI registry
 * naming at rmi://host:port, which the stand-in app server (org.jboss.standin.AppServer) serves.
 */
package org.jboss.security.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class JndiLoginInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Hashtable<Object, Object> rmiEnvironment = new Hashtable<Object, Object>(environment);
		rmiEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		rmiEnvironment.put(Context.PROVIDER_URL, String.valueOf(environment.get(Context.PROVIDER_URL)).replaceFirst("^jnp:", "rmi:"));
		rmiEnvironment.remove(Context.URL_PKG_PREFIXES);
		return new InitialContext(rmiEnvironment);
	}
}
