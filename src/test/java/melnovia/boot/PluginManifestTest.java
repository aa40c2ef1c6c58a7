/*
 * Tests PluginManifest: reading a manifest from a plugin jar, falling back to a class loader
 * resource, the cache keyed to each jar file, deriving a package from a class name, scanning and
 * merging the shared plugins of one series, and ordering versions that carry build numbers. Jars
 * are written with RepoServer.plugin or RepoServer.jar into the temporary directory.
 */
package melnovia.boot;

import static melnovia.boot.RepoServer.plugin;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManifestTest {

    @TempDir
    Path dir;

    @Test
    void readManifestDerivesBuildSeriesModeAndModules() throws Exception {
        // "+b12" gives build 12, the series is the first two version parts, the mode is matched
        // without regard to case, and modules are trimmed with blanks and duplicates dropped in
        // first-seen order.
        PluginManifest manifest = PluginManifest.readManifest(plugin(dir.resolve("p.jar"),
            "version=6.2.0+b12", "runtime-mode=Shared", "modules=a, b,,a"));
        assertEquals(12, manifest.build);
        assertEquals("6.2", manifest.series);
        assertTrue(manifest.isSharedMode());
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(manifest.modules.toArray()));
        // With no plugin-id the jar's file name is used.
        assertEquals("p.jar", manifest.pluginId);
        // An explicit build setting overrides the number in the version suffix.
        assertEquals(30, PluginManifest.readManifest(plugin(dir.resolve("b.jar"), "version=6.2.0+b12", "build=30")).build);
        assertFalse(PluginManifest.readManifest(plugin(dir.resolve("l.jar"), "plugin-id=l")).isSharedMode());
        // A blank version, or a jar without the manifest entry, gives null.
        assertNull(PluginManifest.readManifest(plugin(dir.resolve("blank.jar"), "version= ")));
        assertNull(PluginManifest.readManifest(RepoServer.jar(dir.resolve("none.jar"), "other.txt", "")));
    }

    @Test
    void loadFallsBackToClassLoaderResource() throws Exception {
        File classes = RepoServer.jar(dir.resolve("classes.jar"), PluginManifest.MANIFEST_PATH, "plugin-id=cp\nversion=7.1.3");
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, null)) {
            // The jar does not exist, so loadSelf reads the manifest resource through the loader.
            PluginManifest self = PluginManifest.loadSelf(loader, dir.resolve("missing.jar").toFile());
            assertEquals("cp", self.pluginId);
            assertEquals("7.1", self.series);
            assertEquals("cp", PluginManifest.load(dir.toFile(), loader, null).pluginId);
        }
        // With neither a loader nor a jar there is no source, so loadSelf throws.
        assertThrows(IllegalStateException.class, () -> PluginManifest.loadSelf(null, null));
    }

    @Test
    void cachedManifestIsReadAgainWhenJarChanges() throws Exception {
        File jar = plugin(dir.resolve("plugins/p.jar"), "version=1.0");
        File plugins = jar.getParentFile();
        assertEquals("1.0", PluginManifest.readCachedManifest(plugins, jar).version);
        // The jar is rewritten and its time set back five seconds so its modification time differs
        // from the cached one even within the same second.
        plugin(jar.toPath(), "version=2.0.10");
        assertTrue(jar.setLastModified(jar.lastModified() - 5000));
        assertEquals("2.0.10", PluginManifest.readCachedManifest(plugins, jar).version);
    }

    @Test
    void resolvePackagePrefersPluginPackage() throws Exception {
        PluginManifest named = PluginManifest.readManifest(plugin(dir.resolve("n.jar"), "plugin-package=x.y"));
        // plugin-package wins; otherwise the package before a trailing boot segment is used, the
        // full package when boot is not last, and an empty one for a class with no package.
        assertEquals("x.y", named.resolvePackage("a.b.boot.Main"));
        PluginManifest plain = PluginManifest.readManifest(plugin(dir.resolve("p.jar"), "version=1"));
        assertEquals("a.b", plain.resolvePackage("a.b.boot.Main"));
        assertEquals("a.boot.c", plain.resolvePackage("a.boot.c.Main"));
        assertEquals("", plain.resolvePackage("Main"));
    }

    @Test
    void scanMergesSharedPluginsPerSeries() throws Exception {
        // a and b are shared in 6.2, c only names series 6.2 without shared mode, d is in 7.0 and
        // e sits in the extra folder.
        plugin(dir.resolve("plugins/a.jar"), "version=6.2.0", "build=5", "runtime-mode=shared", "modules=x");
        plugin(dir.resolve("plugins/b.jar"), "version=6.2.0+b10", "runtime-mode=shared", "modules=y", "kotlin=1.9.0");
        File legacy = plugin(dir.resolve("plugins/c.jar"), "version=6.3.0", "series=6.2", "modules=legacy");
        plugin(dir.resolve("plugins/d.jar"), "version=7.0.1", "runtime-mode=shared");
        plugin(dir.resolve("extra/e.jar"), "version=6.2.0+b12", "runtime-mode=shared");
        File plugins = dir.resolve("plugins").toFile();
        Properties env = Environment.load(null, Collections.singletonMap("file-light-plugins", "extra"));

        // The merge takes the highest version and build from e, the kotlin version from b, and the
        // modules of shared plugins only, so legacy is absent.
        PluginManifest.MergedManifest merged = PluginManifest.getOrScan(plugins, "6.2", env);
        assertEquals("6.2.0+b12", merged.version);
        assertEquals(12, merged.build);
        assertEquals("1.9.0", merged.kotlinVersion);
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), merged.modules);
        assertEquals("7.0.1", PluginManifest.getOrScan(plugins, "7.0", env).version);
        assertTrue(PluginManifest.getOrScan(plugins, "8.0", env).isEmpty());
        // Merging only a manifest that is not in shared mode gives an empty result.
        assertTrue(PluginManifest.merge(Collections.singletonList(PluginManifest.readManifest(legacy))).isEmpty());
        // Without the setting, b's build 10 is the highest in the plugins folder.
        assertEquals(10, PluginManifest.getOrScan(plugins, "6.2").build, "without the setting extra/ is not scanned");

        plugin(dir.resolve("plugins/f.jar"), "version=6.2.1", "runtime-mode=shared");
        // The scan result is reused until clearCache, so the new f.jar is not seen.
        assertEquals(12, PluginManifest.getOrScan(plugins, "6.2", env).build, "a scan stays cached");
        PluginManifest.clearCache();
        assertEquals("6.2.1", PluginManifest.getOrScan(plugins, "6.2", env).version);
    }

    @Test
    void versionsCompareReleaseFirstThenBuild() {
        // Equal release parts leave the build to decide: 5 from the suffix beats 3.
        assertTrue(PluginManifest.compareVersion("6.2.0+5", 0, "6.2.0", 3) > 0);
        assertTrue(PluginManifest.compareVersion("6.2.0", 0, "6.2.0+b2", 0) < 0);
        // The release parts are compared before builds, so 6.2.1 beats any build of 6.2.0.
        assertTrue(PluginManifest.compareVersion("6.2.1", 0, "6.2.0+b99", 0) > 0);
        // A "+b4" suffix equals an explicit build of 4.
        assertEquals(0, PluginManifest.compareVersion("6.2.0+b4", 0, "6.2.0", 4));
    }
}
