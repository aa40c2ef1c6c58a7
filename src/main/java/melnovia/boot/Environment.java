/*
 * Loads a plugin's settings in three layers: the built-in defaults, then the resource at
 * RESOURCE_PATH read through the plugin's class loader, then the extra values the caller passes.
 * The accessors read one setting each, falling back to its default when the given properties lack
 * it.
 */
package melnovia.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

public final class Environment {

    public static final String RESOURCE_PATH = "META-INF/melnovia/environment.properties";

    /**
     * "repo-melnovia" has no default: unset, MavenRepository refuses with "Repository required".
     */
    private static final Properties DEFAULTS = new Properties();

    static {
        DEFAULTS.setProperty("file-libs", "libraries");
        DEFAULTS.setProperty("file-light-plugins", "light-plugins");
    }

    private Environment() {
    }

    public static Properties load(ClassLoader loader) {
        return load(loader, null);
    }

    /**
     * Each layer overrides the one before; a null loader skips the resource and a null extra adds
     * nothing.
     */
    public static Properties load(ClassLoader loader, Map<String, String> extra) {
        Properties env = new Properties();
        env.putAll(DEFAULTS);
        if (loader != null) {
            try (InputStream in = loader.getResourceAsStream(RESOURCE_PATH)) {
                if (in != null) {
                    env.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + RESOURCE_PATH, e);
            }
        }
        if (extra != null) {
            env.putAll(extra);
        }
        return env;
    }

    public static String repoMelnovia(Properties env) {
        return setting(env, "repo-melnovia");
    }

    public static String fileLibs(Properties env) {
        return setting(env, "file-libs");
    }

    public static String fileLightPlugins(Properties env) {
        return setting(env, "file-light-plugins");
    }

    /**
     * Read from the JVM system property, not the settings; malformed or unset gives 10000 ms,
     * MavenRepository's own default.
     */
    public static int downloadReadTimeoutMs() {
        return Integer.getInteger("melnovia.download-read-timeout-ms", 10000);
    }

    private static String setting(Properties env, String key) {
        return env.getProperty(key, DEFAULTS.getProperty(key, ""));
    }
}
