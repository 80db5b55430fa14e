/*
 * Stand-in for oracle.as.jmx.framework.annotations.Name, which names an MBean operation's
 * parameter. Kept at run time, where ODCSystemMBeanImpl reads it through reflection.
 */
package oracle.as.jmx.framework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Name {

    String value();
}
