/*
 * Stand-in for oracle.as.jmx.framework.annotations.Description, which points an MBean interface
 * or member at its description in a resource bundle.
 */
package oracle.as.jmx.framework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Description {

    String resourceKey();

    String resourceBundleBaseName();
}
