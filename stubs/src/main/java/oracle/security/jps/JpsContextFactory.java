/*
 * Stand-in for oracle.security.jps.JpsContextFactory, which hands out the security context of the
 * running server. One server process has one context.
 */
package oracle.security.jps;

public class JpsContextFactory {

    private static final JpsContextFactory FACTORY = new JpsContextFactory();
    private static final JpsContext CONTEXT = new JpsContext();

    private JpsContextFactory() {
    }

    public static JpsContextFactory getContextFactory() {
        return FACTORY;
    }

    public JpsContext getContext() {
        return CONTEXT;
    }
}
