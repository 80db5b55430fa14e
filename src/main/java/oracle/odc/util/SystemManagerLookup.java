/*
 * Finds the system manager session bean through JNDI by trying several name forms in turn, and can
 * read a setting either from that local view or, when none resolves, from the remote view.
 * lookupLocal does the name probing on a caller-supplied context; getSettingWithRemoteFallback
 * creates its own InitialContext on each call and uses lookupLocal before falling back to
 * REMOTE_NAME.
 */
package oracle.odc.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.odc.exception.CaptureException;
import oracle.odc.systemmanager.SystemManagerRemote;
import oracle.odc.systemmanager.SystemManagerSession;

/**
 * <p>
 * Centralized helpers for locating {@link SystemManagerSession} and
 * the {@link SystemManagerRemote} fallback when local lookups fail.
 * </p>
 */
public final class SystemManagerLookup {

  private static final Logger LOGGER = Logger.getLogger(SystemManagerLookup.class.getName());

  /**
   * Names are tried in this order and the first that resolves is used.
   */
  private static final String[] LOCAL_NAMES = {
      "java:global/capture/oddc-core/SystemManagerSessionBean!oracle.odc.systemmanager.SystemManagerSession",
      "SystemManagerSessionBean#oracle.odc.systemmanager.SystemManagerSession",
      "java:module/SystemManagerSessionBean!oracle.odc.systemmanager.SystemManagerSession",
      "java:app/oddc-core/SystemManagerSessionBean!oracle.odc.systemmanager.SystemManagerSession"
  };

  private static final String REMOTE_NAME = "SystemManagerSessionBean#oracle.odc.systemmanager.SystemManagerRemote";

  private SystemManagerLookup() {
  }

  /**
   * Attempts to resolve a local {@link SystemManagerSession} using the most common
   * JNDI lookup patterns.
   *
   * @param context active JNDI context
   * @return located session bean
   * @throws NamingException if no local session could be resolved
   */
  public static SystemManagerSession lookupLocal(final Context context) throws NamingException {
    // Holds the failure of the latest name tried; LOCAL_NAMES is never empty, so it is set
    // whenever every lookup fails.
    NamingException lastException = null;
    for (final String name : LOCAL_NAMES) {
      try {
        // A bound object that is not a SystemManagerSession fails the cast with
        // ClassCastException, which is not caught here.
        final SystemManagerSession session = (SystemManagerSession) context.lookup(name);
        LOGGER.log(Level.FINE, "SystemManagerSession lookup succeeded for " + name);
        return session;
      } catch (NamingException ne) {
        lastException = ne;
        LOGGER.log(Level.FINE, "SystemManagerSession lookup failed for " + name, ne);
      }
    }
    // Only the failure from the last name in the list reaches the caller; earlier ones are visible
    // only in FINE logging.
    throw lastException;
  }

  /**
   * Convenience helper that first attempts to read a setting from a local
   * {@link SystemManagerSession} and, if that cannot be resolved, falls back to the
   * {@link SystemManagerRemote} endpoint.
   *
   * @param key setting identifier
   * @return the parameter value from the repository
   * @throws NamingException if no local session is available and the remote view cannot be resolved
   * @throws CaptureException if the underlying session throws an error
   */
  public static String getSettingWithRemoteFallback(final String key) throws NamingException, CaptureException {
    final Context context = new InitialContext();
    try {
      final SystemManagerSession local;
      try {
        // Any NamingException from the local probing switches to the remote view.
        local = lookupLocal(context);
      } catch (NamingException ne) {
        // If the remote name cannot be resolved either, its NamingException goes to the caller.
        final SystemManagerRemote remote = (SystemManagerRemote) context.lookup(REMOTE_NAME);
        return remote.getSetting(key);
      }
      return local.getSetting(key);
    } finally {
      try {
        context.close();
      } catch (NamingException ce) {
        LOGGER.log(Level.FINE, "Closing the naming context failed", ce);
      }
    }
  }
}
