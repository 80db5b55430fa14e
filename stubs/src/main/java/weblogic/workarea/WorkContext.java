/*
 * Stand-in for weblogic.workarea.WorkContext, a value kept in the host's work-area context.
 * Callers read the value back through toString().
 */
package weblogic.workarea;

public interface WorkContext {
}
