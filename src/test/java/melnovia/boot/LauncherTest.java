/*
 * Runs Launcher.launch end to end against a local repository server that start seeds with the core
 * jar under three versions, with libraries downloaded into the temporary directory. The tests
 * cover the returned handle, one shared loader per version series, a core-jar setting that
 * bypasses the repository, choosing the core version from the merged manifests, and failures that
 * either release the lease and throw or end the JVM. The last case forks a JVM that runs this
 * class's main.
 */
package melnovia.boot;

import static melnovia.boot.RepoServer.plugin;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    /** The stand-in core jar that Maven builds from stubs/common-core. */
    static final File CORE = new File("target/common-core.jar");

    @TempDir
    Path dir;
    RepoServer server;

    @BeforeEach
    void start() throws IOException {
        server = new RepoServer(dir.resolve("remote"));
        // Every version serves the same jar bytes; only the repository path differs.
        for (String version : new String[]{"6.2.0", "6.4.3", "7.0.0"}) {
            server.put(core(version), Files.readAllBytes(CORE.toPath()));
        }
    }

    @AfterEach
    void stop() {
        server.close();
    }

    static String core(String version) {
        // The repository-relative path of the core artifact at the given version, used both to
        // seed the server and to find the file under libs.
        return new MavenRepository.Artifact("io.izzel.melnovia", "common-core", version).path();
    }

    Launcher.Handle launch(File jar, String... settings) {
        Map<String, String> extra = new HashMap<>();
        extra.put("repo-melnovia", server.url());
        extra.put("file-libs", dir.resolve("libs").toString());
        // settings are read as alternating key and value, so an odd count would index past the end
        // of the array.
        for (int i = 0; i < settings.length; i += 2) {
            extra.put(settings[i], settings[i + 1]);
        }
        // Extra settings override both the defaults and any environment resource, so every launch
        // uses this server and the temporary libs folder.
        return Launcher.launch(LauncherTest.class, jar, LauncherTest.class.getClassLoader(), null, extra);
    }

    /** Runs the action and returns what it printed. */
    static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is decoded.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void launchFetchesCoreAndReturnsHandle() throws Exception {
        File jar = plugin(dir.resolve("plugins/a.jar"), "plugin-id=alpha", "version=6.2.0", "runtime-mode=shared");
        try (Launcher.Handle handle = launch(jar)) {
            assertEquals("alpha", handle.pluginId);
            assertEquals("melnovia", handle.pluginPackage);
            assertEquals(jar, handle.jarFile);
            // The core was downloaded into libs at its repository path.
            assertTrue(dir.resolve("libs").resolve(core("6.2.0")).toFile().isFile());
        }
    }

    @Test
    void seriesShareOneLoaderAndHandleClosesOnce() throws Exception {
        File a = plugin(dir.resolve("plugins/a.jar"), "plugin-id=a", "version=6.2.0");
        File b = plugin(dir.resolve("plugins/b.jar"), "plugin-id=b", "version=6.2.0");
        File c = plugin(dir.resolve("plugins/c.jar"), "plugin-id=c", "version=7.0.0");
        Launcher.Handle[] handles = new Launcher.Handle[3];
        assertTrue(printed(() -> handles[0] = launch(a)).contains("attached a (1 attached)"));
        // b is in the same 6.2 series as a, so the request count must not change: the series'
        // loader already has the core jar.
        int requests = server.requests.get();
        assertTrue(printed(() -> handles[1] = launch(b)).contains("attached b (2 attached)"));
        assertEquals(requests, server.requests.get(), "the series' loader already holds the core");
        // 7.0.0 is another series, so c gets its own loader with one holder.
        assertTrue(printed(() -> handles[2] = launch(c)).contains("attached c (1 attached)"), "another series, another loader");
        String closing = printed(() -> {
            handles[0].close();
            handles[0].close();
        });
        // The second close prints nothing, so exactly one detached line appears.
        assertEquals("[RuntimeLoader] detached a (1 attached)", closing.trim());
        handles[1].close();
        handles[2].close();
    }

    @Test
    void coreJarWinsOverRepository() throws Exception {
        File jar = plugin(dir.resolve("plugins/a.jar"), "version=6.2.0");
        // A blank repository is accepted because core-jar is given; with no plugin-id the jar's
        // file name becomes the plugin id, and zero requests show nothing was fetched.
        try (Launcher.Handle handle = launch(jar, "repo-melnovia", "", "core-jar", CORE.getAbsolutePath())) {
            assertEquals("a.jar", handle.pluginId);
        }
        assertEquals(0, server.requests.get());
    }

    @Test
    void coreVersionIsHigherOfMergedAndOwn() throws Exception {
        // Both plugins are shared in series 6.4; the launch fetches the higher 6.4.3 from b rather
        // than its own 6.4.0.
        File own = plugin(dir.resolve("plugins/a.jar"), "version=6.4.0", "runtime-mode=shared");
        plugin(dir.resolve("plugins/b.jar"), "version=6.4.3", "runtime-mode=shared");
        launch(own).close();
        assertTrue(dir.resolve("libs").resolve(core("6.4.3")).toFile().isFile());
        assertFalse(dir.resolve("libs").resolve(core("6.4.0")).toFile().exists());
        // An explicit core-version overrides both the merged and the plugin's own version.
        launch(own, "core-version", "7.0.0").close();
        assertTrue(dir.resolve("libs").resolve(core("7.0.0")).toFile().isFile(), "an explicit core-version wins");
    }

    @Test
    void failedLaunchReleasesLeaseAndThrowsCause() throws Exception {
        File jar = plugin(dir.resolve("plugins/a.jar"), "version=8.1.0");
        File empty = RepoServer.jar(dir.resolve("empty.jar"), "marker.txt", "x");
        // The core jar holds only marker.txt, so loading the runtime fails with a
        // ClassNotFoundException wrapped in IllegalStateException.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> launch(jar, "core-jar", empty.toString()));
        assertTrue(e.getCause() instanceof ClassNotFoundException);
        // The probe acquires the id the test expects for series 8.1; since the failed launch
        // released its hold, this loader is fresh and lacks the marker jar.
        try (ClassLoaderRegistry.Lease lease = ClassLoaderRegistry.acquire("melnovia:loader:8_1", null, "probe")) {
            assertNull(lease.loader().getResource("marker.txt"), "the failed launch's loader was released");
        }
        // A whitespace-only repository with no core-jar is refused before any download.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> launch(jar, "repo-melnovia", " "));
        assertEquals("Repository required", refused.getMessage());
    }

    @Test
    void failedLaunchHaltsWhenAsked() throws Exception {
        File jar = plugin(dir.resolve("plugins/a.jar"), "version=8.2.0");
        Path output = dir.resolve("output.txt");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child runs main with the plugin jar and a nonexistent core jar on the same
        // classpath, with its output and errors merged into one file.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LauncherTest.class.getName(),
            jar.toString(), dir.resolve("missing.jar").toString()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(new String(Files.readAllBytes(output), StandardCharsets.UTF_8).contains("Failed to initialize shared runtime"));
        // 255 rather than main's own exit status 0 shows the failed launch ended the JVM before
        // launch returned.
        assertEquals(255, process.exitValue());
    }

    /** The forked plugin of failedLaunchHaltsWhenAsked: args are the plugin jar and a core jar. */
    public static void main(String[] args) {
        Map<String, String> extra = new HashMap<>();
        extra.put("core-jar", args[1]);
        // This setting is what the test relies on to turn the failed launch into ending the JVM.
        extra.put("disable-when-primitive-loader-error", "true");
        Launcher.launch(LauncherTest.class, new File(args[0]), LauncherTest.class.getClassLoader(), null, extra);
        System.exit(0);
    }
}
