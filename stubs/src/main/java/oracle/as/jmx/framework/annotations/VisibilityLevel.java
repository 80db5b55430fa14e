/*
 * Stand-in for oracle.as.jmx.framework.annotations.VisibilityLevel, the view levels a
 * Visibility annotation names.
 */
package oracle.as.jmx.framework.annotations;

public enum VisibilityLevel {
    Advanced
}
