/*
 * Stand-in for oracle.adf.share.ADFContext: the context of the current request, here only its
 * security context.
 */
package oracle.adf.share;

import oracle.adf.share.security.SecurityContext;

public class ADFContext {

    private static final ADFContext INSTANCE = new ADFContext();

    /**
     * The context of the current request; it holds no state of its own.
     */
    public static ADFContext getCurrent() {
        return INSTANCE;
    }

    public SecurityContext getSecurityContext() {
        return new SecurityContext();
    }
}
