/*
 * Stand-in for oracle.as.jmx.framework.annotations.Visibility, which marks an MBean member for
 * the management console's view level.
 */
package oracle.as.jmx.framework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Visibility {

    VisibilityLevel value();
}
