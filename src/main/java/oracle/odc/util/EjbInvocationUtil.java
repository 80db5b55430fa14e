/*
 * Tells whether the current EJB call arrived through the given business interface, returning false
 * on null arguments instead of throwing.
 */
package oracle.odc.util;

import javax.ejb.SessionContext;

public final class EjbInvocationUtil {
    
    private EjbInvocationUtil() {}
    
    public static boolean isInvokedThrough(SessionContext ctx, Class<?> interfaceClass) {
        if (ctx == null || interfaceClass == null) {
            return false;
        }
        try {
            return interfaceClass.equals(ctx.getInvokedBusinessInterface());
        }
        catch(IllegalStateException e) {
            return false;
        }
    }
    
}
