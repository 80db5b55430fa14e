/*
 * An ObjectInputStream that reads only the classes it is given and the other classes of their
 * packages, their arrays, primitive types, and the Java platform classes that CaptureObjectInputFilter
 * admits (java.lang, java.util, java.time, java.math). Any other class in the stream, for example a
 * product class of another package, fails with InvalidClassException before an object of it is built.
 */
package oracle.odc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Set;

public class RestrictedObjectInputStream extends ObjectInputStream {

    /**
     * Element types of the classes given, so String[] admits String and String[][].
     */
    private final Set<Class<?>> allowedClasses = new HashSet<Class<?>>();
    private final Set<Package> allowedPackages = new HashSet<Package>();

    public RestrictedObjectInputStream(InputStream in, Class<?>... allowedClasses) throws IOException {
        super(in);
        for (Class<?> allowed : allowedClasses) {
            this.allowedClasses.add(baseComponentType(allowed));
            // a processor names its own class; the state it keeps is a class of the same package
            this.allowedPackages.add(baseComponentType(allowed).getPackage());
        }
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Loads the class without initializing it, then decides.
        Class<?> serialClass = super.resolveClass(desc);
        Class<?> base = baseComponentType(serialClass);
        if (base.isPrimitive() || allowedClasses.contains(base) || isAllowedPackage(base)
                || isAdmittedPlatformClass(base)) {
            return serialClass;
        }
        throw new InvalidClassException(serialClass.getName(), "Unauthorized deserialization attempt");
    }

    /**
     * A class of the Java platform itself (loaded by the bootstrap loader) that the shared capture
     * filter allows.
     */
    private boolean isAllowedPackage(Class<?> clazz) {
        return clazz.getClassLoader() != null && allowedPackages.contains(clazz.getPackage());
    }

    private static boolean isAdmittedPlatformClass(final Class<?> clazz) {
        if (clazz.getClassLoader() != null) {
            return false;
        }
        ObjectInputFilter.FilterInfo info = new ObjectInputFilter.FilterInfo() {
            public Class<?> serialClass() {
                return clazz;
            }

            public long arrayLength() {
                return -1;
            }

            public long depth() {
                return 1;
            }

            public long references() {
                return 0;
            }

            public long streamBytes() {
                return 0;
            }
        };
        return CaptureObjectInputFilter.INSTANCE.checkInput(info) == ObjectInputFilter.Status.ALLOWED;
    }

    private static Class<?> baseComponentType(Class<?> clazz) {
        Class<?> base = clazz;
        while (base.isArray()) {
            base = base.getComponentType();
        }
        return base;
    }
}
