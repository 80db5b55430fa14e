/*
 * Checks whether a class name is listed in a standard service-provider file
 * (META-INF/services/<interface name>) visible to the class loader, and creates an instance only
 * when it is. findProvider first asks isRegisteredProvider, which scans every copy of that
 * resource and hands each one to containsProvider to read line by line. Read and instantiation
 * failures are logged as warnings and turn into a negative answer or null rather than an
 * exception.
 */
package oracle.odc.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServiceProviderRegistry {
  private ServiceProviderRegistry() {
  }

  public static <T> T findProvider(final Class<T> providerType, final String className, final Logger logger) {
    // The name must appear in a service file before Class.forName runs, so an unlisted class is
    // never loaded or constructed.
    if (!isRegisteredProvider(providerType, className, logger)) {
      return null;
    }

    try {
      final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
      final Class<?> providerClass = Class.forName(className, true,
          contextLoader != null ? contextLoader : ServiceProviderRegistry.class.getClassLoader());
      if (providerType.isAssignableFrom(providerClass)) {
        // The class needs an accessible no-argument constructor; a listed class of the wrong type
        // is logged and yields null.
        return providerType.cast(providerClass.newInstance());
      }
      logger.warning("Registered provider does not implement " + providerType.getName() + ": " + className);
    } catch (final ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      logger.log(Level.WARNING, "Unable to instantiate registered provider: " + className, e);
    }
    return null;
  }

  public static boolean isRegisteredProvider(final Class<?> providerType, final String className, final Logger logger) {
    if (isBlank(className)) {
      return false;
    }

    final String serviceResource = serviceResource(providerType);
    // The thread's context loader is preferred so service files of the calling application are
    // seen; this class's own loader is used only when none is set.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = ServiceProviderRegistry.class.getClassLoader();
    }

    try {
      // Each jar or directory on the class path can contribute its own copy of the file, and the
      // first one listing the name wins.
      final Enumeration<URL> resources = loader.getResources(serviceResource);
      while (resources.hasMoreElements()) {
        if (containsProvider(resources.nextElement(), className, logger)) {
          return true;
        }
      }
    } catch (final IOException e) {
      logger.log(Level.WARNING, "Unable to read provider resources: " + serviceResource, e);
    }
    return false;
  }

  private static String serviceResource(final Class<?> providerType) {
    return "META-INF/services/" + providerType.getName();
  }

  private static boolean containsProvider(final URL resource, final String className, final Logger logger) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // A line such as "com.example.Impl  # note" matches "com.example.Impl"; the match is exact
        // and case-sensitive.
        if (className.equals(stripComment(line).trim())) {
          return true;
        }
      }
    } catch (final IOException e) {
      logger.log(Level.WARNING, "Unable to read provider resource: " + resource, e);
    }
    return false;
  }

  private static String stripComment(final String line) {
    final int commentStart = line.indexOf('#');
    return commentStart >= 0 ? line.substring(0, commentStart) : line;
  }

  private static boolean isBlank(final String value) {
    return value == null || value.trim().isEmpty();
  }
}
