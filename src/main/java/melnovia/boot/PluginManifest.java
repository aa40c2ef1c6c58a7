/*
 * Reads the properties entry at MANIFEST_PATH from plugin jars into immutable manifest values and
 * caches directory scans. Each scan covers the plugins directory plus an optional light-plugins
 * directory and is keyed by both paths. A scan reads every jar's manifest and indexes it by
 * absolute path. It also merges the shared-mode manifests of each series into a MergedManifest
 * holding the highest version and build, the highest Kotlin and coroutines versions and the union
 * of modules. Per-file lookups reuse a cached entry only while the file's length and modification
 * time are unchanged, otherwise they re-read it and store the result. A scan stays cached until
 * clearCache, so the per-series merge never reflects jars added afterwards.
 */
package melnovia.boot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PluginManifest {

    public static final String MANIFEST_PATH = "META-INF/melnovia/manifest.properties";
    public static final String MODE_SHARED = "shared";

    /**
     * Key is the plugins path, "|", then the light-plugins path, or nothing when none resolves.
     */
    private static final ConcurrentHashMap<String, DirScan> DIR_SCANS = new ConcurrentHashMap<>();

    public final String pluginId;
    public final String series;
    public final String version;
    /**
     * Never negative; see the constructor for how it is derived.
     */
    public final int build;
    public final String runtimeMode;
    public final Set<String> modules;
    public final String kotlinVersion;
    public final String coroutinesVersion;

    public final File sourceJar;
    public final String pluginPackage;

    /**
     * Both are -1 when the source is not a regular file, so matchesFile always rejects such
     * manifests.
     */
    private final long sourceLastModified;
    private final long sourceLength;

    private PluginManifest(Properties properties, File sourceJar) {
        // A missing version defaults to "0.0.0"; only a present but blank one throws, which
        // readManifest turns into null.
        String versionValue = properties.getProperty("version", "0.0.0").trim();
        if (versionValue.isEmpty()) {
            throw new IllegalArgumentException("Version must not be blank");
        }

        String packageValue = properties.getProperty("plugin-package", "").trim();
        String seriesValue = properties.getProperty("series", "").trim();
        String pluginIdValue = properties.getProperty("plugin-id", "").trim();
        // Lowercased so "Shared" also counts as shared mode; anything else, including the default,
        // is not shared.
        String runtimeModeValue = properties.getProperty("runtime-mode", "legacy").trim().toLowerCase();

        this.version = versionValue;
        // A positive "build" property wins; otherwise the "+" suffix is parsed, e.g. "6.2.0+b12"
        // with no build property gives 12.
        this.build = Math.max(parseBuild(versionValue, properties.getProperty("build", "0")), 0);
        this.runtimeMode = runtimeModeValue;
        // Without an explicit series it is major.minor of the version, e.g. "6.2.0" gives "6.2".
        this.series = seriesValue.isEmpty() ? deriveSeries(versionValue) : seriesValue;
        this.kotlinVersion = properties.getProperty("kotlin", "1.8.22").trim();
        this.coroutinesVersion = properties.getProperty("kotlin-coroutines", "1.7.3").trim();
        Set<String> moduleSet = new LinkedHashSet<>();
        // Comma-separated; blank entries are dropped and duplicates collapse while first-seen
        // order is kept.
        for (String part : properties.getProperty("modules", "").split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                moduleSet.add(trimmed);
            }
        }
        this.modules = moduleSet.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(moduleSet);
        // Falls back to the jar's file name, then to "unknown" when there is no jar.
        this.pluginId = !pluginIdValue.isEmpty() ? pluginIdValue : (sourceJar != null ? sourceJar.getName() : "unknown");
        this.sourceJar = sourceJar;
        this.pluginPackage = packageValue.isEmpty() ? null : packageValue;

        boolean fileAvailable = sourceJar != null && sourceJar.isFile();
        this.sourceLastModified = fileAvailable ? sourceJar.lastModified() : -1L;
        this.sourceLength = fileAvailable ? sourceJar.length() : -1L;
    }

    public boolean isSharedMode() {
        return MODE_SHARED.equals(runtimeMode);
    }

    /**
     * Staleness check: length and modification time must equal the values captured at
     * construction.
     */
    private boolean matchesFile(File file) {
        return file != null
            && file.isFile()
            && sourceLength >= 0
            && file.length() == sourceLength
            && file.lastModified() == sourceLastModified;
    }

    public static PluginManifest readManifest(File jar) {
        if (jar == null || !jar.isFile()) {
            return null;
        }
        try (ZipFile zipFile = new ZipFile(jar)) {
            ZipEntry entry = zipFile.getEntry(MANIFEST_PATH);
            if (entry == null) {
                return null;
            }
            Properties properties = new Properties();
            try (InputStream inputStream = zipFile.getInputStream(entry)) {
                properties.load(inputStream);
            }
            return new PluginManifest(properties, jar);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Prefers the jar on disk; otherwise reads the resource through the loader, still recording
     * the given jar, which may be null, as the source.
     */
    public static PluginManifest loadSelf(ClassLoader loader, File jar) throws IOException {
        PluginManifest fromDisk = readManifest(jar);
        if (fromDisk != null) {
            return fromDisk;
        }
        if (loader != null) {
            try (InputStream inputStream = loader.getResourceAsStream(MANIFEST_PATH)) {
                if (inputStream != null) {
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    return new PluginManifest(properties, jar);
                }
            }
        }
        throw new IllegalStateException("Missing " + MANIFEST_PATH + " for MelnoVia shared plugin");
    }

    public static PluginManifest readCachedManifest(File jarsDir, File jar) {
        return readCachedManifest(jarsDir, jar, null);
    }

    public static PluginManifest readCachedManifest(File jarsDir, File jar, Properties env) {
        // Without a usable directory nothing is cached and the jar is read directly.
        if (jarsDir == null || !jarsDir.isDirectory() || jar == null) {
            return readManifest(jar);
        }
        DirScan scan = getOrScanDir(jarsDir, env);
        String absolutePath = jar.getAbsolutePath();
        PluginManifest cached = scan.byPath.get(absolutePath);
        if (cached != null && cached.matchesFile(jar)) {
            return cached;
        }
        PluginManifest fresh = readManifest(jar);
        // Never written into DirScan.EMPTY, whose immutable empty map would reject the put.
        if (fresh != null && scan != DirScan.EMPTY) {
            scan.byPath.put(absolutePath, fresh);
        }
        return fresh;
    }

    public static PluginManifest load(File jarsDir, ClassLoader classLoader, File sourceJar) throws IOException {
        return load(jarsDir, classLoader, sourceJar, null);
    }

    public static PluginManifest load(File jarsDir, ClassLoader classLoader, File sourceJar, Properties env) throws IOException {
        PluginManifest cached = readCachedManifest(jarsDir, sourceJar, env);
        if (cached != null) {
            return cached;
        }
        // Classpath-only fallback with no source jar, so the plugin id becomes "unknown" unless
        // the manifest sets it.
        return loadSelf(classLoader, null);
    }

    /**
     * An explicit plugin-package wins; otherwise the class's package is used minus a trailing
     * ".boot", e.g. "a.b.boot.Main" gives "a.b".
     */
    public String resolvePackage(String className) {
        if (pluginPackage != null) {
            return pluginPackage;
        }
        if (className == null) {
            return "";
        }
        int idx = className.lastIndexOf('.');
        // idx > 0 means a class with no package, or a name starting with '.', gives "".
        String defaultPkg = idx > 0 ? className.substring(0, idx) : "";
        if (defaultPkg.endsWith(".boot")) {
            return defaultPkg.substring(0, defaultPkg.length() - ".boot".length());
        }
        return defaultPkg;
    }

    public static MergedManifest getOrScan(File jarsDir, String series) {
        return getOrScan(jarsDir, series, null);
    }

    public static MergedManifest getOrScan(File jarsDir, String series, Properties env) {
        if (jarsDir == null || !jarsDir.isDirectory()) {
            return MergedManifest.EMPTY;
        }
        DirScan scan = getOrScanDir(jarsDir, env);
        // With no series, every cached manifest is merged, including ones later added by
        // readCachedManifest; merge still skips non-shared ones.
        if (series == null || series.isEmpty()) {
            return merge(scan.byPath.values());
        }
        // Only series with at least one shared-mode jar have an entry.
        return scan.mergedBySeries.getOrDefault(series, MergedManifest.EMPTY);
    }

    /**
     * Only shared-mode manifests count; if none is shared the result is EMPTY.
     */
    public static MergedManifest merge(Collection<PluginManifest> manifests) {
        String bestVersion = null;
        int bestBuild = 0;
        Set<String> moduleUnion = new LinkedHashSet<>();
        String kotlin = null;
        String coroutines = null;

        for (PluginManifest manifest : manifests) {
            if (!manifest.isSharedMode()) {
                continue;
            }
            // Strictly greater replaces, so among equal versions the first one seen is kept.
            if (bestVersion == null || compareVersion(manifest.version, manifest.build, bestVersion, bestBuild) > 0) {
                bestVersion = manifest.version;
                bestBuild = manifest.build;
            }
            moduleUnion.addAll(manifest.modules);
            // Kotlin and coroutines versions are compared with build 0; blank values and the
            // literal "null" are treated as absent.
            if (isPresent(manifest.kotlinVersion) && (kotlin == null || compareVersion(manifest.kotlinVersion, 0, kotlin, 0) > 0)) {
                kotlin = manifest.kotlinVersion;
            }
            if (isPresent(manifest.coroutinesVersion) && (coroutines == null || compareVersion(manifest.coroutinesVersion, 0, coroutines, 0) > 0)) {
                coroutines = manifest.coroutinesVersion;
            }
        }
        if (bestVersion == null) {
            return MergedManifest.EMPTY;
        }
        return new MergedManifest(bestVersion, bestBuild, kotlin, coroutines, moduleUnion);
    }

    public static void clearCache() {
        DIR_SCANS.clear();
    }

    private static DirScan getOrScanDir(File jarsDir, Properties env) {
        // The light-plugins directory is part of the cache key, so an environment pointing
        // elsewhere gets its own scan.
        File linkedLightPlugins = resolveLightPluginsDir(jarsDir, env);
        String cacheKey = jarsDir.getAbsolutePath() + "|" + (linkedLightPlugins == null ? "" : linkedLightPlugins.getAbsolutePath());
        // computeIfAbsent runs the scan at most once per key; concurrent callers for the same key
        // receive the same DirScan.
        return DIR_SCANS.computeIfAbsent(cacheKey, k -> {
            List<File> jars = new ArrayList<>();
            collectJars(jarsDir, jars);
            // Skips the second listing when both paths are equal, so no jar is read twice.
            if (linkedLightPlugins != null && !linkedLightPlugins.equals(jarsDir)) {
                collectJars(linkedLightPlugins, jars);
            }
            if (jars.isEmpty()) {
                return DirScan.EMPTY;
            }
            // byPath is concurrent because readCachedManifest may add entries after the scan;
            // bySeries is only used during this computation.
            Map<String, PluginManifest> byPath = new ConcurrentHashMap<>();
            Map<String, List<PluginManifest>> bySeries = new LinkedHashMap<>();
            for (File jar : jars) {
                PluginManifest manifest = readManifest(jar);
                if (manifest == null) {
                    continue;
                }
                byPath.put(jar.getAbsolutePath(), manifest);
                if (manifest.isSharedMode()) {
                    bySeries.computeIfAbsent(manifest.series, unused -> new ArrayList<>()).add(manifest);
                }
            }
            Map<String, MergedManifest> merged = new LinkedHashMap<>();
            bySeries.forEach((s, list) -> merged.put(s, merge(list)));
            return new DirScan(byPath, merged);
        });
    }

    private static void collectJars(File dir, List<File> out) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // Only names ending in ".jar" are kept, and names starting with a dot are excluded.
        File[] candidates = dir.listFiles((d, name) -> !name.startsWith(".") && name.endsWith(".jar"));
        // listFiles returns null on an I/O error.
        if (candidates == null) {
            return;
        }
        for (File jar : candidates) {
            if (jar.isFile()) {
                out.add(jar);
            }
        }
    }

    private static File resolveLightPluginsDir(File jarsDir, Properties env) {
        // A null env loads a default environment with no class loader.
        String lightPath = Environment.fileLightPlugins(env != null ? env : Environment.load(null));
        File configured = new File(lightPath);
        // An absolute path is used only if it is a directory.
        if (configured.isAbsolute()) {
            return configured.isDirectory() ? configured : null;
        }

        // A relative path is tried first against the parent of jarsDir, then against the working
        // directory.
        File parent = jarsDir.getParentFile();
        File relative = parent != null ? new File(parent, lightPath) : configured;
        if (relative.isDirectory()) {
            return relative;
        }
        return configured.isDirectory() ? configured : null;
    }

    /**
     * Release parts are compared first and builds only break ties; a non-positive build argument
     * is replaced by the version's "+" suffix. Example: "6.2.0+5" with build 0 against "6.2.0"
     * with build 3 compares 5 with 3, giving a positive result.
     */
    public static int compareVersion(String leftVersion, int leftBuild, String rightVersion, int rightBuild) {
        int release = MavenRepository.Artifact.compareVersion(stripBuild(leftVersion), stripBuild(rightVersion));
        if (release != 0) {
            return release;
        }
        int resolvedLeftBuild = leftBuild > 0 ? leftBuild : parseBuild(leftVersion, "0");
        int resolvedRightBuild = rightBuild > 0 ? rightBuild : parseBuild(rightVersion, "0");
        return Integer.compare(resolvedLeftBuild, resolvedRightBuild);
    }

    private static String deriveSeries(String versionValue) {
        String core = stripBuild(versionValue);
        String[] parts = core.split("\\.");
        // Non-numeric or missing parts become 0, e.g. "x" gives series "0.0".
        int major = parseLeadingInt(parts.length > 0 ? parts[0] : null);
        int minor = parseLeadingInt(parts.length > 1 ? parts[1] : null);
        return major + "." + minor;
    }

    private static int parseBuild(String versionValue, String fallback) {
        // The fallback is parsed as an explicit build property first and wins when positive.
        int buildProperty = parseLeadingInt(fallback);
        if (buildProperty > 0) {
            return buildProperty;
        }
        int idx = versionValue != null ? versionValue.indexOf('+') : -1;
        // No '+', or a '+' at the very end, gives build 0.
        if (idx < 0 || idx + 1 >= versionValue.length()) {
            return 0;
        }
        String buildPart = versionValue.substring(idx + 1);
        // An optional b or B prefix is dropped, so "+b12-rc" gives 12.
        if (buildPart.startsWith("b") || buildPart.startsWith("B")) {
            buildPart = buildPart.substring(1);
        }
        return parseLeadingInt(buildPart);
    }

    /**
     * Reads digits until the first non-digit after trimming, so "12abc" gives 12 and "abc" gives
     * 0.
     */
    private static int parseLeadingInt(String value) {
        if (value == null) {
            return 0;
        }
        int result = 0;
        String trimmed = value.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if (ch < '0' || ch > '9') {
                break;
            }
            result = result * 10 + (ch - '0');
        }
        return result;
    }

    private static String stripBuild(String version) {
        if (version == null) {
            return "";
        }
        int idx = version.indexOf('+');
        return idx >= 0 ? version.substring(0, idx) : version;
    }

    private static boolean isPresent(String value) {
        return value != null && !value.isEmpty() && !"null".equalsIgnoreCase(value);
    }

    public static final class MergedManifest {
        /**
         * Its null version is what isEmpty tests.
         */
        public static final MergedManifest EMPTY = new MergedManifest(null, 0, null, null, Collections.emptySet());

        public final String version;
        public final int build;
        public final String kotlinVersion;
        public final String coroutinesVersion;
        public final Set<String> modules;

        MergedManifest(String version, int build, String kotlinVersion, String coroutinesVersion, Set<String> modules) {
            this.version = version;
            this.build = build;
            this.kotlinVersion = kotlinVersion;
            this.coroutinesVersion = coroutinesVersion;
            // Copied into an unmodifiable set, so later changes to the caller's set do not show
            // through.
            this.modules = Collections.unmodifiableSet(new LinkedHashSet<>(modules));
        }

        public boolean isEmpty() {
            return version == null;
        }
    }

    /**
     * One directory scan: manifests by absolute jar path and merged shared manifests by series.
     */
    private static final class DirScan {
        static final DirScan EMPTY = new DirScan(Collections.emptyMap(), Collections.emptyMap());

        final Map<String, PluginManifest> byPath;
        final Map<String, MergedManifest> mergedBySeries;

        DirScan(Map<String, PluginManifest> byPath, Map<String, MergedManifest> mergedBySeries) {
            this.byPath = byPath;
            this.mergedBySeries = mergedBySeries;
        }
    }
}
