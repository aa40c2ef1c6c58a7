/*
 * Checks how Environment layers the defaults, the resource read through a class loader and the
 * extra values, how its accessors fall back, and the read-timeout system property.
 */
package melnovia.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentTest {

    @Test
    void extraOverridesResourceOverridesDefaults(@TempDir Path dir) throws Exception {
        Path resource = dir.resolve(Environment.RESOURCE_PATH);
        Files.createDirectories(resource.getParent());
        // The resource sets file-libs and repo-melnovia; extra overrides only repo-melnovia, so
        // file-libs comes from the resource and file-light-plugins from the defaults.
        Files.write(resource, "file-libs=res-libs\nrepo-melnovia=http://127.0.0.1:1/res\n".getBytes(StandardCharsets.ISO_8859_1));
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, null)) {
            Properties env = Environment.load(loader, Collections.singletonMap("repo-melnovia", "http://127.0.0.1:1/extra"));
            assertEquals("res-libs", Environment.fileLibs(env));
            assertEquals("http://127.0.0.1:1/extra", Environment.repoMelnovia(env));
            assertEquals("light-plugins", Environment.fileLightPlugins(env));
            // The one-argument load reads the same resource with no extra layer.
            assertEquals("res-libs", Environment.load(loader).getProperty("file-libs"));
        }
    }

    @Test
    void nullLoaderAndExtraGiveDefaults() {
        Properties env = Environment.load(null, null);
        assertEquals("libraries", env.getProperty("file-libs"));
        assertEquals("light-plugins", env.getProperty("file-light-plugins"));
        // repo-melnovia has no default, so its accessor falls back to an empty string.
        assertEquals("", Environment.repoMelnovia(env));
        // An empty Properties still yields the default, because setting passes DEFAULTS as the
        // fallback.
        assertEquals("libraries", Environment.fileLibs(new Properties()), "accessors fall back to the default");
        assertEquals(10000, Environment.downloadReadTimeoutMs());
        // The property is cleared in finally so any other code reading it sees the 10000 ms
        // default again.
        System.setProperty("melnovia.download-read-timeout-ms", "250");
        try {
            assertEquals(250, Environment.downloadReadTimeoutMs());
        } finally {
            System.clearProperty("melnovia.download-read-timeout-ms");
        }
    }
}
