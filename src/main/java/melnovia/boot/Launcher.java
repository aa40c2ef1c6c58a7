/*
 * Boots a shared runtime for a calling plugin. It locates the caller's jar and reads its manifest,
 * then leases a class loader shared by every plugin of the same series. It makes sure that loader
 * can see the runtime loader class, first adding a common-core jar taken from an override path or
 * fetched from a Maven repository. It then calls that class's static load reflectively. The
 * returned detacher and the lease are wrapped in a Handle, and closing the Handle releases both
 * once; a failed launch releases them at once.
 */
package melnovia.boot;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Launcher {

    /**
     * Looked up reflectively in the shared loader, so its static load method must accept exactly
     * the seven parameter types requested in launch.
     */
    private static final String LOADER_CLASS = "melnovia.loader.RuntimeLoader";
    private static final String LOADER_ID_PREFIX = "melnovia:loader:";

    private Launcher() {
    }

    /** 完整入库。jarHint 为 null 或不存在时由 CodeSource 自定位。 */
    public static Handle launch(Class<?> callerClass,
                                File jarHint,
                                ClassLoader runtimeLoader,
                                String devPluginId) {
        return launch(callerClass, jarHint, runtimeLoader, devPluginId, null);
    }

    /**
     * 完整入库（支持额外环境变量）。
     *
     * @param extraEnv 额外环境变量，交给 Environment.load；可为 null。
     */
    public static Handle launch(Class<?> callerClass,
                                File jarHint,
                                ClassLoader runtimeLoader,
                                String devPluginId,
                                Map<String, String> extraEnv) {
        // The caller's loader serves three uses: reading the manifest and environment, and being
        // passed to the runtime as the invoking loader.
        ClassLoader invoker = callerClass.getClassLoader();
        File jar = resolveJar(callerClass, jarHint);
        // 反查推测 plugins 目录
        File jarsDir = (jar != null && jar.getParentFile() != null) ? jar.getParentFile() : new File("plugins");
        // Loaded before the try so the catch block can still read the disable flag.
        Properties env = Environment.load(invoker, extraEnv);

        // Both stay null until created, so the catch block only closes what was actually obtained;
        // closeQuietly skips nulls.
        ClassLoaderRegistry.Lease loaderLease = null;
        AutoCloseable detacher = null;
        try {
            PluginManifest self = PluginManifest.loadSelf(invoker, jar);
            // A non-blank devPluginId wins; a blank one such as "  " falls back to the manifest's
            // plugin id.
            String pluginId = nonBlank(devPluginId, self.pluginId);

            // Plugins with the same series get the same loader id, e.g. series "6.2" becomes
            // "melnovia:loader:6_2".
            loaderLease = ClassLoaderRegistry.acquire(loaderId(self.series), runtimeLoader, pluginId);
            Class<?> bridge = ensureLoader(loaderLease, jarsDir, self, env);

            Method load = bridge.getMethod("load",
                File.class, File.class, ClassLoader.class, ClassLoader.class,
                String.class, String.class, Properties.class);
            // Static call with a null receiver; the returned array must hold the detacher at index
            // 0, a plugin id at 1 (blank falls back to pluginId) and the plugin package at 2.
            Object[] out = (Object[]) load.invoke(null,
                jar, jarsDir, invoker, runtimeLoader,
                pluginId, callerClass.getName(), env);

            // Assigned before the Handle is built, so a bad cast of out[1] or out[2] still lets
            // the catch block close the detacher.
            detacher = (AutoCloseable) out[0];
            return new Handle(nonBlank((String) out[1], pluginId), (String) out[2], jar, detacher, loaderLease);
        } catch (Throwable t) {
            Throwable cause = t;
            // Unwraps reflection wrappers so the real failure is printed or rethrown.
            while (cause instanceof InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            closeQuietly(detacher);
            closeQuietly(loaderLease);
            // Only the exact value "true" triggers this; halt ends the JVM immediately with status
            // -1 without running shutdown hooks.
            if ("true".equals(env.getProperty("disable-when-primitive-loader-error"))) {
                System.err.println("[MelnoVia] Failed to initialize shared runtime. Shutting down server.");
                cause.printStackTrace();
                Runtime.getRuntime().halt(-1);
            }
            // Unchecked failures propagate unchanged; only checked ones are wrapped.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Failed to launch MelnoVia runtime for " + devPluginId, cause);
        }
    }

    private static Class<?> ensureLoader(ClassLoaderRegistry.Lease loader,
                                         File jarsDir,
                                         PluginManifest self,
                                         Properties env) throws IOException, ClassNotFoundException {
        // Locking the shared loader stops two concurrent launches in one series from both adding
        // the core jar; the second one finds the class already loadable.
        synchronized (loader.loader()) {
            try {
                // Succeeds when an earlier launch already added the core jar or the loader can
                // already see the class.
                return Class.forName(LOADER_CLASS, true, loader.loader());
            } catch (ClassNotFoundException ignored) {
                // fallthrough：loader 缺失，由 Launcher 解析 common-core
            }
            // nonBlank with an empty fallback turns a missing or blank "core-jar" into "", which
            // selects the download path.
            String coreOverride = nonBlank(env.getProperty("core-jar"), "");
            File coreJar;
            if (!coreOverride.isEmpty()) {
                coreJar = new File(coreOverride);
            } else {
                // An explicit "core-version" wins, but resolveCoreVersion is an argument and so
                // always runs, scanning jarsDir either way.
                String coreVersion = nonBlank(env.getProperty("core-version"), resolveCoreVersion(jarsDir, self, env));
                String repo = Environment.repoMelnovia(env);
                File libsDir = new File(Environment.fileLibs(env));
                int readTimeout = Environment.downloadReadTimeoutMs();
                coreJar = new MavenRepository(libsDir, Collections.singletonList(repo), readTimeout)
                    .fetch(new MavenRepository.Artifact("io.izzel.melnovia", "common-core", coreVersion));
            }
            // If the added jar lacks the class, this second lookup throws ClassNotFoundException,
            // which launch handles.
            loader.addJar(coreJar);
            return Class.forName(LOADER_CLASS, true, loader.loader());
        }
    }

    /**
     * Returns the higher of the directory's merged shared version and this plugin's own; a tie
     * keeps the plugin's own. Example: self 6.2.0 build 5 against merged 6.2.0 build 10 compares
     * positive, so merged.version wins.
     */
    private static String resolveCoreVersion(File jarsDir, PluginManifest self, Properties env) {
        PluginManifest.MergedManifest merged = PluginManifest.getOrScan(jarsDir, self.series, env);
        if (!merged.isEmpty() && PluginManifest.compareVersion(merged.version, merged.build, self.version, self.build) > 0) {
            return merged.version;
        }
        return self.version;
    }

    private static String loaderId(String series) {
        // Locale.ROOT keeps the result independent of the default locale; every character outside
        // a-z, 0-9 and underscore becomes an underscore.
        return LOADER_ID_PREFIX + series.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    private static File resolveJar(Class<?> callerClass, File jarHint) {
        // The hint is used only if it exists on disk.
        if (jarHint != null && jarHint.exists()) return jarHint;
        try {
            URL location = callerClass.getProtectionDomain().getCodeSource().getLocation();
            File jar;
            // A jar: URL points inside an archive, so the outer jar file is taken from the
            // connection.
            if ("jar".equals(location.getProtocol())) {
                jar = new File(((JarURLConnection) location.openConnection()).getJarFileURL().toURI());
            } else {
                jar = new File(location.toURI());
            }
            return jar.exists() ? jar : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String nonBlank(String value, String fallback) {
        // Returns the trimmed value, so " abc " yields "abc".
        return (value == null || value.trim().isEmpty()) ? fallback : value.trim();
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Result of a successful launch, owning the detacher and the loader lease.
     */
    public static final class Handle implements AutoCloseable {

        public final String pluginId;
        public final String pluginPackage;
        public final File jarFile;
        private final AutoCloseable detacher;
        private final ClassLoaderRegistry.Lease loaderLease;
        private final AtomicBoolean closed = new AtomicBoolean();

        Handle(String pluginId, String pluginPackage, File jarFile,
               AutoCloseable detacher, ClassLoaderRegistry.Lease loaderLease) {
            this.pluginId = pluginId;
            this.pluginPackage = pluginPackage;
            this.jarFile = jarFile;
            this.detacher = detacher;
            this.loaderLease = loaderLease;
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent and thread-safe; the detacher closes before the
            // lease, the same order as launch's cleanup.
            if (closed.compareAndSet(false, true)) {
                closeQuietly(detacher);
                closeQuietly(loaderLease);
            }
        }
    }
}
