/*
 * Builds Nashorn script engines that all share one class filter, which decides for each Java class
 * name whether a script may reach it, and wraps evaluation so that a refused lookup becomes a
 * readable ScriptException. The filter checks a deny list first, then built-in names and package
 * prefixes, then entries parsed from the oracle.odc.script_engine_allowed_packages system
 * property. Only an exact configured class name can override a denial. The parsed property is
 * cached in a volatile field and re-parsed whenever the raw property text changes. A thread-local
 * carries the last refused class name from the filter back to eval on the same thread.
 */
package oracle.odc.scriptmanager;

import com.microsoft.graph.core.requests.BaseGraphRequestAdapter;
import com.microsoft.graph.models.DriveItem;
import com.sun.mail.imap.IMAPFolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Part;
import javax.management.MBeanServer;
import javax.naming.Context;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import microsoft.exchange.webservices.data.EWSConstants;

import oracle.dms.instrument.Noun;
import oracle.odc.batchmanager.MetadataMergeOption;
import oracle.odc.commit.CommitEventObject;
import oracle.odc.data.DBSearchFieldInfo;
import oracle.odc.data.DBSearchResultRow;
import oracle.odc.data.DBSearchResults;
import oracle.odc.data.IndexValue;
import oracle.odc.docconverter.DocConverterJob;
import oracle.odc.docconverterprocessor.DocAttachmentIncludeOption;
import oracle.odc.docconverterprocessor.DocumentConverterContext;
import oracle.odc.docconverterprocessor.DocumentMergeOption;
import oracle.odc.docconverterprocessor.PostProcessContext;
import oracle.odc.entity.SystemParameter;
import oracle.odc.export.ExportDriverInformation;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportProcessorContext;
import oracle.odc.importprocessor.email.EmailSourceContext;
import oracle.odc.importprocessor.email.ms.graph.api.MSGraphEmailSourceContext;
import oracle.odc.importprocessor.email.ms.graph.api.Node;
import oracle.odc.importprocessor.folder.FolderSourceContext;
import oracle.odc.importprocessor.listfile.ListFileSourceContext;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.DocumentDefinition;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionJobField;
import oracle.odc.recognition.SeparatorDefinition;
import oracle.odc.recognition.SeparatorRuleDefinition;
import oracle.odc.recognitionprocessor.ProcessSeparatorPage;
import oracle.odc.recognitionprocessor.ProcessorAttachment;
import oracle.odc.recognitionprocessor.ProcessorDocument;
import oracle.odc.recognitionprocessor.ProcessorItem;
import oracle.odc.recognitionprocessor.RecognitionProcessorContext;
import oracle.odc.util.logger.BatchProcessorLogger;

/**
 * Public Capture API facade for Nashorn script engines.
 * <p>
 * Engines obtained from {@link #newScriptEngine()} apply the Capture class-lookup policy and bind a
 * compatibility {@code System.out} object that writes to standard output. Class-denial logging is kept
 * in one place.
 * <p>
 * Scripts are allowed to access a curated set of built-in Java classes and packages. The system
 * property {@code oracle.odc.script_engine_allowed_packages} can add extra comma-separated fully
 * qualified class names. A trailing dot such as {@code java.util.} allows a package prefix; a trailing
 * {@code .*} is treated the same way. Explicitly configured class names can unblock classes that are
 * otherwise denied, such as {@code java.lang.reflect.Method}.
 */
public final class CaptureScriptEngines {

    private static final Logger LOGGER = Logger.getLogger(CaptureScriptEngines.class.getName());
    /**
     * One filter instance serves every engine the factory creates, so its decisions, its cached
     * configuration and its logging are shared across all engines and threads.
     */
    private static final ClassFilter CAPTURE_CLASS_FILTER = new CaptureClassFilter();
    /**
     * Passes the refused name from the filter to eval. The filter runs on the evaluating thread,
     * so a per-thread slot lets eval learn which lookup was refused without seeing another
     * thread's result.
     */
    private static final ThreadLocal<String> BLOCKED_CLASS_FOR_CURRENT_THREAD = new ThreadLocal<String>();
    /**
     * Shared factory; each newScriptEngine call asks it for a fresh engine bound to
     * CAPTURE_CLASS_FILTER.
     */
    private static final NashornScriptEngineFactory NASHORN_FACTORY = new NashornScriptEngineFactory();
    /**
     * These three sets make each distinct name warn at most once per JVM, because Set.add returns
     * false for a repeat. Every name logged stays in its set.
     */
    private static final Set<String> LOGGED_UNSUPPORTED_NAMES = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> LOGGED_MBEAN_ALLOWANCES = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> LOGGED_DENIED_OVERRIDES = Collections.synchronizedSet(new HashSet<String>());
    // Engine binding that the script-level "System" object points its "out" member to.
    private static final String SYSTEM_OUT_BINDING = "__captureSystemOut";
    /**
     * The MBean and attribute names feed only the help text appended to blocked-name log messages.
     */
    private static final String SCRIPT_ALLOWED_PACKAGES_MBEAN =
            "oracle.capture:name=Config,type=config,EMTargetType=oracle_oddc";
    private static final String SCRIPT_ALLOWED_PACKAGES_ATTRIBUTE = "ScriptEngineAllowedPackages";
    private static final String SCRIPT_ALLOWED_PACKAGES_HELP =
            "To unblock, contact the Capture administrator to add the required Java class or package names "
                    + "as a comma-separated value in MBean " + SCRIPT_ALLOWED_PACKAGES_MBEAN + ", attribute "
                    + SCRIPT_ALLOWED_PACKAGES_ATTRIBUTE + ".";
    /**
     * These prefixes, such as java.util.Arrays$, match nested classes of Arrays and Collections.
     * The filter admits them so that results of Arrays.asList or Collections helpers stay usable
     * from scripts.
     */
    private static final String ARRAYS_IMPLEMENTATION_PREFIX = Arrays.class.getName() + "$";
    private static final String COLLECTIONS_IMPLEMENTATION_PREFIX = Collections.class.getName() + "$";

    /**
     * Each entry ends with a dot, so "a.b." matches "a.b.C" but not "a.bc.D". rootPackagePrefix
     * with 3 widens an entry to the first three package segments, which admits every subpackage
     * under that root.
     */
    private static final String[] BUILT_IN_PACKAGE_PREFIXES = new String[] {
            rootPackagePrefix(IMAPFolder.class, 3), rootPackagePrefix(DriveItem.class, 3),
            packagePrefix(DataHandler.class), packagePrefix(BigDecimal.class),
            packagePrefix(DecimalFormat.class), packagePrefix(Instant.class), packagePrefix(Part.class),
            rootPackagePrefix(SystemParameter.class, 3), rootPackagePrefix(EWSConstants.class, 3),
            packagePrefix(Noun.class)
    };
    /**
     * Exact names taken from Class.getName, so a nested type such as
     * BaseGraphRequestAdapter.Clouds is stored with a dollar sign before its simple name.
     */
    private static final Set<String> BUILT_IN_CLASS_NAMES = classNames(
            // Compatibility facade provided directly by Capture.
            SystemOutFacade.class, LoggerFacade.class,
            // Capture script API types.
            MetadataMergeOption.class, CommitEventObject.class, DBSearchFieldInfo.class,
            DBSearchResultRow.class, DBSearchResults.class, IndexValue.class,
            DocConverterJob.class, DocumentConverterContext.class, DocAttachmentIncludeOption.class,
            DocumentMergeOption.class, PostProcessContext.class, ExportDriverInformation.class,
            ImportJob.class, ImportProcessorContext.class, EmailSourceContext.class,
            MSGraphEmailSourceContext.class, Node.class, FolderSourceContext.class,
            ListFileSourceContext.class,
            RecognitionJob.class, RecognitionJobField.class, BarcodeDefinition.class,
            DocumentDefinition.class,
            SeparatorDefinition.class, SeparatorRuleDefinition.class, RecognitionProcessorContext.class,
            ProcessorDocument.class, ProcessorAttachment.class, ProcessorItem.class,
            ProcessSeparatorPage.class,
            oracle.odc.recognitionprocessor.PostProcessContext.class, BatchProcessorLogger.class,
            // Common Java value classes.
            Boolean.class, Byte.class, Character.class, Double.class, Float.class, Integer.class,
            Long.class, Number.class, Short.class, String.class,
            // Common Java runtime classes.
            ArrayList.class, Arrays.class, Calendar.class, Collections.class, Date.class,
            HashMap.class, HashSet.class, LinkedHashMap.class, LinkedHashSet.class,
            LinkedList.class, List.class, Locale.class, Map.class, Properties.class,
            ResourceBundle.class, Set.class, TreeMap.class, UUID.class, Vector.class,
            BufferedInputStream.class, ByteArrayInputStream.class, File.class,
            FilterInputStream.class, InputStream.class, java.sql.Date.class, Time.class,
            Timestamp.class, BaseGraphRequestAdapter.Clouds.class);
    /**
     * Checked before any allowance, so no built-in prefix can reopen these names; only an exact
     * configured class name can.
     */
    private static final Set<String> DENIED_CLASS_NAMES = classNames(
            Class.class, ClassLoader.class, ProcessBuilder.class,
            Runtime.class, SecurityManager.class, System.class,
            Thread.class);
    /**
     * A name beginning with com.sun is not caught by "sun.", because startsWith compares from the
     * first character.
     */
    private static final String[] DENIED_PACKAGE_PREFIXES = new String[] {
            packagePrefix(MethodHandle.class), packagePrefix(ManagementFactory.class),
            packagePrefix(Field.class), packagePrefix(MBeanServer.class), packagePrefix(Context.class),
            "sun.", "weblogic."
    };
    /**
     * Serializes re-parsing, so several filter calls that all see a changed property parse it only
     * once.
     */
    private static final ReentrantLock ALLOWED_PACKAGES_LOCK = new ReentrantLock();
    /**
     * Volatile, so filter threads read the latest parse without locking. It is first filled when
     * the class loads.
     */
    private static volatile AllowedPackages configuredAllowedPackages = parseConfiguredAllowedPackages();

    private CaptureScriptEngines() {
    }

    /**
     * Creates a Nashorn engine with the Capture class-lookup filter and compatibility bindings applied.
     * <p>
     * Execution and method invocation should go through {@link #eval(ScriptEngine, String)} and
     * {@link #invokeFunction(ScriptEngine, String, Object...)}.
     *
     * @return a Nashorn script engine configured with Capture compatibility guards.
     */
    public static ScriptEngine newScriptEngine() {
        // The filter is fixed when the engine is made. A later change to the allowed list reaches
        // existing engines through the filter's per-call property check, not by rebuilding them.
        ScriptEngine engine = NASHORN_FACTORY.getScriptEngine(CAPTURE_CLASS_FILTER);
        // Must run before the engine is returned, so the first script already sees the
        // script-level System object.
        installSystemOutCompatibility(engine);
        return engine;
    }

    /**
     * Evaluates script source through the engine returned by {@link #newScriptEngine()}.
     * <p>
     * Class-denied Nashorn errors are rewritten into a clearer Capture-specific message.
     *
     * @param engine script engine created for Capture.
     * @param script script source to evaluate.
     * @return the script evaluation result.
     * @throws ScriptException when the script cannot be evaluated.
     */
    public static Object eval(ScriptEngine engine, String script) throws ScriptException {
        if (engine == null) {
            throw new IllegalArgumentException("Script engine must not be null.");
        }
        if (script == null) {
            throw new IllegalArgumentException("Script source must not be null.");
        }

        // Drops any name left by an earlier filter call on this thread, such as one recorded
        // outside eval, so this evaluation's failure is not blamed on it.
        clearBlockedClassForCurrentThread();
        try {
            return engine.eval(script);
        } catch (ScriptException | RuntimeException exception) {
            // A name recorded by the filter during this evaluation takes priority. The cause-chain
            // search runs only when the slot is empty.
            String blockedClass = consumeBlockedClassForCurrentThread();
            if (blockedClass == null) {
                blockedClass = blockedClassFromNashornFailure(exception);
            }
            // Only blocked-class failures are rewritten. The original exception is kept as the
            // cause, so its details stay reachable.
            if (blockedClass != null) {
                LOGGER.log(Level.SEVERE, "Capture script blocked Java class: {0}", blockedClass);
                ScriptException enriched = new ScriptException(
                        "Capture script cannot access Java class: " + blockedClass);
                enriched.initCause(exception);
                throw enriched;
            }
            // Any other failure, checked or runtime, is rethrown as it is.
            throw exception;
        } finally {
            // Also clears after a successful run, so a refusal that did not fail the script does
            // not stay on this thread.
            clearBlockedClassForCurrentThread();
        }
    }

    /**
     * Invokes a named function through an engine returned by {@link #newScriptEngine()}.
     *
     * @param engine script engine created for Capture.
     * @param methodName function name to invoke.
     * @param args function arguments.
     * @return the function invocation result.
     * @throws ScriptException when the script engine cannot invoke the function.
     * @throws NoSuchMethodException when a function with the given name is not present.
     */
    public static Object invokeFunction(ScriptEngine engine, String methodName, Object... args)
            throws ScriptException, NoSuchMethodException {
        if (engine == null) {
            throw new IllegalArgumentException("Script engine must not be null.");
        }
        if (methodName == null || methodName.trim().isEmpty()) {
            throw new IllegalArgumentException("Script method name must not be null or empty.");
        }
        // Errors pass through unchanged, without the blocked-class rewrite that eval performs.
        // Engines from newScriptEngine are Nashorn engines, which implement Invocable.
        return ((Invocable) engine).invokeFunction(methodName, args);
    }

    /**
     * Re-reads {@code oracle.odc.script_engine_allowed_packages} and replaces the cached parse.
     */
    public static void refreshAllowedPackages() {
        // Parses without taking ALLOWED_PACKAGES_LOCK. The filter would also pick up a changed
        // property on its next call, since it compares the raw text each time.
        configuredAllowedPackages = parseConfiguredAllowedPackages();
    }

    private static void installSystemOutCompatibility(ScriptEngine engine) {
        // The facade is bound under an engine name first, because the snippet below refers to that
        // binding.
        engine.put(SYSTEM_OUT_BINDING, new SystemOutFacade());
        try {
            // Goes through eval so a failure is reported in the same way. It defines a script
            // global named System whose out member is the facade, so a script call such as
            // System.out.println(x) reaches SystemOutFacade.println.
            eval(engine, "var System = { out: " + SYSTEM_OUT_BINDING + " };");
        } catch (ScriptException exception) {
            // Escalated as an unchecked error rather than returning an engine that lacks the
            // System object.
            throw new IllegalStateException("Unable to install script System.out compatibility object.", exception);
        }
    }

    /**
     * Nashorn asks this filter about each Java class name a script reaches for; returning true
     * exposes the class.
     */
    private static final class CaptureClassFilter implements ClassFilter {
        @Override
        public boolean exposeToScripts(String fullClassName) {
            if (fullClassName == null) {
                logUnsupportedName(null);
                return false;
            }

            // Read once per call, so the deny override and the later allowance use the same parse.
            // The read also re-parses if the property text has changed.
            AllowedPackages allowedPackages = getConfiguredAllowedPackages();
            // Denial is tested first. For example, java.lang.Runtime is refused unless
            // "java.lang.Runtime" itself is configured; a configured prefix such as "java.lang."
            // does not override it.
            if (isDenied(fullClassName)) {
                if (allowedPackages.allowsDeniedClass(fullClassName)) {
                    logDeniedOverride(fullClassName);
                    return true;
                }
                recordBlockedClassForCurrentThread(fullClassName);
                logUnsupportedName(fullClassName);
                return false;
            }

            // Built-ins pass without any log entry; only configured allowances are logged, once
            // per name.
            if (isBuiltInAllowed(fullClassName)) {
                return true;
            }

            if (allowedPackages.allows(fullClassName)) {
                logMBeanAllowance(fullClassName);
                return true;
            }

            // Refusal is the default. A name that matches no list is recorded for eval's message
            // and warned about once.
            recordBlockedClassForCurrentThread(fullClassName);
            logUnsupportedName(fullClassName);
            return false;
        }
    }

    /**
     * Skips names that do not look like classes, so a package step such as "java.lang" cannot
     * replace a real class name in the slot.
     */
    private static void recordBlockedClassForCurrentThread(String fullClassName) {
        // Nashorn can call ClassFilter more than once during an eval; the most recent likely class name
        // is kept for the diagnostic.
        if (isLikelyClassName(fullClassName)) {
            BLOCKED_CLASS_FOR_CURRENT_THREAD.set(fullClassName);
        }
    }

    /**
     * Re-running the filter on each ClassNotFoundException message stops a missing but permitted
     * class from being reported as blocked. The recheck can record the name in the slot again;
     * eval's finally clears it.
     */
    private static String blockedClassFromNashornFailure(Throwable failure) {
        // Classes hidden by the filter can surface as ClassNotFoundException in the cause chain.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ClassNotFoundException) {
                String className = cause.getMessage();
                if (isLikelyClassName(className) && !CAPTURE_CLASS_FILTER.exposeToScripts(className)) {
                    return className;
                }
            }
        }
        return null;
    }

    /**
     * This is a heuristic: the part after the last dot must start with an upper-case letter.
     * "java.lang.Runtime" passes, while "java.lang", "Runtime" (no dot) and "java." fail.
     */
    private static boolean isLikelyClassName(String fullClassName) {
        if (fullClassName == null) {
            return false;
        }
        int lastDot = fullClassName.lastIndexOf('.');
        return lastDot >= 0 && lastDot < (fullClassName.length() - 1)
                && Character.isUpperCase(fullClassName.charAt(lastDot + 1));
    }

    /**
     * Reads and clears in one step, so one refusal is reported only once.
     */
    private static String consumeBlockedClassForCurrentThread() {
        String blockedClass = BLOCKED_CLASS_FOR_CURRENT_THREAD.get();
        BLOCKED_CLASS_FOR_CURRENT_THREAD.remove();
        return blockedClass;
    }

    private static void clearBlockedClassForCurrentThread() {
        BLOCKED_CLASS_FOR_CURRENT_THREAD.remove();
    }

    /**
     * Tests exact names first, then prefixes, then Arrays and Collections nested classes. The
     * first match wins; the order affects only cost, not the result.
     */
    private static boolean isBuiltInAllowed(String fullClassName) {
        if (BUILT_IN_CLASS_NAMES.contains(fullClassName)) {
            return true;
        }
        for (String packagePrefix : BUILT_IN_PACKAGE_PREFIXES) {
            if (fullClassName.startsWith(packagePrefix)) {
                return true;
            }
        }
        // Arrays.asList and Collections helper calls return JDK-private list implementations from java.util.
        if (isBuiltInCollectionImplementation(fullClassName)) {
            return true;
        }
        return false;
    }

    private static boolean isBuiltInCollectionImplementation(String fullClassName) {
        // Nested implementation classes of Arrays and Collections.
        return fullClassName.startsWith(ARRAYS_IMPLEMENTATION_PREFIX)
                || fullClassName.startsWith(COLLECTIONS_IMPLEMENTATION_PREFIX);
    }

    /**
     * Duplicate classes collapse to one name, and the result is wrapped read-only.
     */
    private static Set<String> classNames(Class<?>... classes) {
        Set<String> classNames = new HashSet<String>();
        for (Class<?> clazz : classes) {
            classNames.add(clazz.getName());
        }
        return Collections.unmodifiableSet(classNames);
    }

    /**
     * The appended dot limits the match to that package and its subpackages. For example,
     * "java.math." matches java.math.BigDecimal but not a package named java.mathx.
     */
    private static String packagePrefix(Class<?> clazz) {
        Package pkg = clazz.getPackage();
        return pkg.getName() + ".";
    }

    /**
     * Cuts the package name at the dot that ends segment number segmentCount. For "a.b.c.d" with
     * 3, the dots at indexes 1 and 3 raise segmentsSeen to 3, and the dot at 5 ends the cut,
     * giving "a.b.c.". A name with fewer segments, such as "a.b", is kept whole as "a.b.".
     */
    private static String rootPackagePrefix(Class<?> clazz, int segmentCount) {
        String packageName = clazz.getPackage().getName();
        int segmentEnd = packageName.length();
        int segmentsSeen = 1;
        for (int i = 0; i < packageName.length(); i++) {
            if (packageName.charAt(i) == '.') {
                if (segmentsSeen == segmentCount) {
                    segmentEnd = i;
                    break;
                }
                segmentsSeen++;
            }
        }
        return packageName.substring(0, segmentEnd) + ".";
    }

    private static boolean isDenied(String fullClassName) {
        // These entries expose process control, classloading, reflection, or management/naming internals.
        // An explicitly configured class name can still unblock a denied class.
        if (DENIED_CLASS_NAMES.contains(fullClassName)) {
            return true;
        }
        // Prefixes also cover every deeper subpackage of a denied package.
        for (String packagePrefix : DENIED_PACKAGE_PREFIXES) {
            if (fullClassName.startsWith(packagePrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A double-checked update. The unlocked comparison with the raw property text handles the
     * usual unchanged case. On a change, the lock is taken and the check repeated, so only one
     * thread parses. For example, changing the property from "a.B" to "a.B,c." makes matches fail
     * and triggers one re-parse.
     */
    private static AllowedPackages getConfiguredAllowedPackages() {
        // Read before the cache, so the comparison uses this call's property text.
        String source = readConfiguredAllowedPackages();
        AllowedPackages allowedPackages = configuredAllowedPackages;
        if (allowedPackages.matches(source)) {
            return allowedPackages;
        }
        ALLOWED_PACKAGES_LOCK.lock();
        try {
            allowedPackages = configuredAllowedPackages;
            if (!allowedPackages.matches(source)) {
                configuredAllowedPackages = parseConfiguredAllowedPackages(source);
            }
            return configuredAllowedPackages;
        } finally {
            ALLOWED_PACKAGES_LOCK.unlock();
        }
    }

    private static AllowedPackages parseConfiguredAllowedPackages() {
        return parseConfiguredAllowedPackages(readConfiguredAllowedPackages());
    }

    /**
     * Splits on commas and trims and normalizes each entry; invalid entries are logged and
     * skipped. For example, " java.util.*, a.b.C " gives the prefixes "java.util." and "a.b.C."
     * plus the class name "a.b.C".
     */
    private static AllowedPackages parseConfiguredAllowedPackages(String source) {
        // Blank or unset configuration gives empty lists, so only built-ins pass. The raw text is
        // still kept for change detection.
        if (source == null || source.trim().isEmpty()) {
            return new AllowedPackages(source, Collections.<String>emptySet(), Collections.<String>emptyList());
        }

        Set<String> classNames = new HashSet<String>();
        List<String> packagePrefixes = new ArrayList<String>();
        String[] packageNames = source.split(",");
        for (String packageName : packageNames) {
            String normalized = normalizeConfiguredName(packageName);
            if (normalized == null) {
                logUnsupportedConfiguredName(packageName);
                continue;
            }
            // A denied package prefix is dropped, because a prefix may not reopen denied code. A
            // denied exact class name is kept and logged as an override.
            if (isDenied(normalized)) {
                if (normalized.endsWith(".")) {
                    logUnsupportedName(normalized);
                    continue;
                }
                logDeniedOverride(normalized);
            }
            if (normalized.endsWith(".")) {
                packagePrefixes.add(normalized);
            } else {
                // A class entry also adds its name plus a dot as a prefix. Names starting with
                // "a.b.C." then pass allows, but only the exact name can override a denial.
                classNames.add(normalized);
                packagePrefixes.add(normalized + ".");
            }
        }
        return new AllowedPackages(source, classNames, packagePrefixes);
    }

    /**
     * Returns null for blank or malformed entries such as "a..b" or "1a".
     */
    private static String normalizeConfiguredName(String configuredName) {
        if (configuredName == null) {
            return null;
        }
        String normalized = configuredName.trim();
        // A trailing ".*" is reduced to a trailing dot, turning it into a package prefix.
        while (normalized.endsWith(".*")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.isEmpty() || !isQualifiedJavaName(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Logs at SEVERE every time a parse meets the entry, without the once-per-name set that the
     * other log helpers use.
     */
    private static void logUnsupportedConfiguredName(String configuredName) {
        LOGGER.log(Level.SEVERE, "Capture script class or package is blocked: {0}. {1}",
                new Object[] { String.valueOf(configuredName), SCRIPT_ALLOWED_PACKAGES_HELP });
    }

    /**
     * Null is ignored; the filter calls this with null when it receives a null name.
     */
    private static void logUnsupportedName(String name) {
        if (name == null) {
            return;
        }
        if (LOGGED_UNSUPPORTED_NAMES.add(name)) {
            LOGGER.log(Level.WARNING, "Capture script class or package is blocked: {0}. {1}",
                    new Object[] { name, SCRIPT_ALLOWED_PACKAGES_HELP });
        }
    }

    private static void logMBeanAllowance(String name) {
        if (LOGGED_MBEAN_ALLOWANCES.add(name)) {
            LOGGER.log(Level.WARNING,
                    "Capture script class or package is allowed because it is configured in the MBean: {0}",
                    name);
        }
    }

    private static void logDeniedOverride(String name) {
        if (LOGGED_DENIED_OVERRIDES.add(name)) {
            LOGGER.log(Level.WARNING,
                    "Capture script denied class is allowed because it is explicitly configured in the MBean: {0}",
                    name);
        }
    }

    /**
     * Walks segment by segment: start marks the first character of the current segment, which must
     * be a Java identifier start, and the other characters must be identifier parts. For example,
     * "java.util." is checked as "java.util" and passes, while "java..util" fails at the second
     * dot because i equals start.
     */
    private static boolean isQualifiedJavaName(String value) {
        // A configured package name ends with a dot after trailing '*' removal; accept either a class
        // name or a qualified package prefix.
        int start = 0;
        int length = value.length();
        if (value.endsWith(".")) {
            length--;
        }
        // A lone "." leaves a length of 0 and is rejected.
        if (length <= 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char current = value.charAt(i);
            if (current == '.') {
                if (i == start) {
                    return false;
                }
                start = i + 1;
            } else if (i == start) {
                if (!Character.isJavaIdentifierStart(current)) {
                    return false;
                }
            } else if (!Character.isJavaIdentifierPart(current)) {
                return false;
            }
        }
        // Rejects an empty last segment. For "a..", the length becomes 2, the dot at index 1 sets
        // start to 2, and 2 < 2 is false.
        return start < length;
    }


    /**
     * One parse of one property value. source is the raw text it came from and is used only for
     * change detection, classNames holds the exact configured names, and packagePrefixes holds
     * every dotted prefix, including those derived from class names.
     */
    private static final class AllowedPackages {
        private final String source;
        private final Set<String> classNames;
        private final List<String> packagePrefixes;

        AllowedPackages(String source, Set<String> classNames, List<String> packagePrefixes) {
            // Null is stored as empty text, matching the empty default of
            // readConfiguredAllowedPackages, so an unset property compares equal.
            this.source = source == null ? "" : source;
            this.classNames = classNames;
            this.packagePrefixes = packagePrefixes;
        }

        boolean matches(String otherSource) {
            return source.equals(otherSource == null ? "" : otherSource);
        }

        boolean allows(String fullClassName) {
            if (classNames.contains(fullClassName)) {
                return true;
            }
            for (String packagePrefix : packagePrefixes) {
                if (fullClassName.startsWith(packagePrefix)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only exact names count here, so configuring a package never reopens a denied class
         * inside it.
         */
        boolean allowsDeniedClass(String fullClassName) {
            return classNames.contains(fullClassName);
        }
    }

    private static String readConfiguredAllowedPackages() {
        // Read the raw system property; an empty value means no extra entries.
        return System.getProperty("oracle.odc.script_engine_allowed_packages", "");
    }

    /**
     * Minimal {@code System.out} facade for scripts that call {@code System.out}.
     * <p>
     * Script calls write to standard output.
     */
    public final static class SystemOutFacade {
        /**
         * Creates the compatibility facade used by scripts that call {@code System.out}.
         */
        public SystemOutFacade() {
        }

        /**
         * Writes {@code value} to standard output without a trailing newline.
         *
         * @param value value to format with Java string conversion.
         * @return this facade for method chaining.
         */
        public SystemOutFacade print(Object value) {
            // Writes to the JVM's standard output, not to any logger.
            System.out.print(toScriptString(value));
            return this;
        }

        /**
         * Writes a newline to standard output.
         *
         * @return this facade for method chaining.
         */
        public SystemOutFacade println() {
            System.out.println();
            return this;
        }

        /**
         * Writes {@code value} followed by a newline to standard output.
         *
         * @param value value to format with Java string conversion.
         * @return this facade for method chaining.
         */
        public SystemOutFacade println(Object value) {
            System.out.println(toScriptString(value));
            return this;
        }

        /**
         * Writes a formatted value to standard output.
         *
         * @param format Java format string.
         * @param args arguments referenced by the format string.
         * @return this facade for method chaining.
         */
        public SystemOutFacade printf(String format, Object... args) {
            // Format and arguments go straight to PrintStream.printf, so Java format rules apply,
            // and a bad format throws as it would there.
            System.out.printf(format, args);
            return this;
        }

        /**
         * Converts a script value to text using the same convention as Java {@code +} string
         * conversion, but without throwing an NPE for {@code null}.
         *
         * @param value value to convert.
         * @return {@code "null"} for a null value, {@code String.valueOf(value)} otherwise.
         */
        private String toScriptString(Object value) {
            if (value == null) {
                return "null";
            }
            return String.valueOf(value);
        }
    }

    /**
     * A thin wrapper over a java.util.logging Logger and on the built-in list, so scripts may call
     * it. Each method delegates directly, so the wrapped logger's level and handlers decide what
     * is recorded. The package-private constructor leaves creation to code in this package.
     */
    public final static class LoggerFacade {
        private final Logger logger;

        LoggerFacade(Logger logger) {
            this.logger = logger;
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void fine(String msg) {
            logger.fine(msg);
        }

        public void finer(String msg) {
            logger.finer(msg);
        }

        public void finest(String msg) {
            logger.finest(msg);
        }

        public void warning(String msg) {
            logger.warning(msg);
        }

        public void severe(String msg) {
            logger.severe(msg);
        }

        public void log(Level level, String msg) {
            logger.log(level, msg);
        }
    }

}
