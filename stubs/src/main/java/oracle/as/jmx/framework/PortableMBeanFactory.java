/*
 * Stand-in for oracle.as.jmx.framework.PortableMBeanFactory, which gives the MBean server to
 * register an application's MBeans on and places their names in the server's global name space.
 * On this host the server is the platform MBean server, and a name is placed in the global name
 * space by adding the key Application with the name of the running application. As an application's
 * MBeans are called on the commercial host, a dynamic MBean registered through this server is
 * called in the registering application's context (class loader and naming, through the
 * default ContextService) and, when the call comes over a JMX connection, as the connection's user
 * (its JMXPrincipal, logged in to the host's default realm without a password, as the connector
 * has checked it already). Other MBeans are registered as they are.
 */
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.AccessController;
import java.util.Hashtable;

import javax.enterprise.concurrent.ContextService;
import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXPrincipal;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import com.sun.enterprise.security.auth.WebAndEjbToJaasBridge;

public class PortableMBeanFactory {

    public PortableMBeanFactory() {
    }

    /**
     * The platform MBean server, whose registerMBean registers a dynamic MBean wrapped as the class
     * comment says; every other method is the platform server's own.
     */
    public MBeanServer getMBeanServer() {
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        return (MBeanServer) Proxy.newProxyInstance(MBeanServer.class.getClassLoader(), new Class<?>[] { MBeanServer.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("registerMBean") && args[0] instanceof DynamicMBean) {
                        args[0] = inApplicationContext((DynamicMBean) args[0]);
                    }
                    return call(method, platform, args);
                });
    }

    private static DynamicMBean inApplicationContext(DynamicMBean bean) throws NamingException {
        InvocationHandler asCaller = (proxy, method, args) -> {
            Subject subject = Subject.getSubject(AccessController.getContext());
            if (subject != null && !subject.getPrincipals(JMXPrincipal.class).isEmpty()) {
                // the contextual proxy restores the thread's security context after the call
                WebAndEjbToJaasBridge.loginPrincipal(subject.getPrincipals(JMXPrincipal.class).iterator().next().getName(), null);
            }
            return call(method, bean, args);
        };
        DynamicMBean caller = (DynamicMBean) Proxy.newProxyInstance(DynamicMBean.class.getClassLoader(),
                new Class<?>[] { DynamicMBean.class }, asCaller);
        ContextService contexts = (ContextService) new InitialContext().lookup("java:comp/DefaultContextService");
        DynamicMBean contextual = contexts.createContextualProxy(caller, DynamicMBean.class);
        // the contextual proxy hands on the bean's exceptions wrapped (undeclared, invocation target)
        return (DynamicMBean) Proxy.newProxyInstance(DynamicMBean.class.getClassLoader(), new Class<?>[] { DynamicMBean.class },
                (proxy, method, args) -> {
                    try {
                        return call(method, contextual, args);
                    } catch (UndeclaredThrowableException e) {
                        throw e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e;
                    }
                });
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Returns the name with the key Application set to the application's name, capture (the
     * application of the code's JNDI names java:global/capture/oddc-core/..., which runs here as the
     * standalone module oddc-core, the name java:app/AppName gives), as the configuration-copy
     * plug-in looks it up: for example EMDomain:type=EMIntegration becomes
     * EMDomain:type=EMIntegration,Application=capture.
     */
    public ObjectName translateObjectNameToGlobalNameSpace(ObjectName name)
            throws NamingException, MalformedObjectNameException {
        Hashtable<String, String> keys = new Hashtable<>(name.getKeyPropertyList());
        keys.put("Application", "capture");
        return new ObjectName(name.getDomain(), keys);
    }
}
