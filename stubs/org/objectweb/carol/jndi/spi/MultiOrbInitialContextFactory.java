/*
 * Stand-in for the JNDI initial context factory that AbsDeploymentSpecific.init() names, whose
 * real jar is not used here. It resolves rmi: names through the JDK's own RMI registry provider.
 */
package org.objectweb.carol.jndi.spi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * Initial context factory that hands back the JDK's rmi: URL context.
 */
public class MultiOrbInitialContextFactory implements InitialContextFactory {

    /**
     * @param env the JNDI environment
     * @return a context that resolves rmi: names
     * @throws NamingException if the JDK's rmi: provider cannot be had
     */
    public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
        return NamingManager.getURLContext("rmi", env);
    }
}
