/*
 * Exercises ClassLoaderRegistry's leases: leases of one id share a single loader and every jar
 * added through any of them, different ids stay apart, a loader is closed and forgotten only when
 * its last hold is released, and a second copy of the library, loaded through an unrelated class
 * loader, reaches the same shared maps and loaders. CLASSES is added as the jar, so a test proves
 * a loader sees it by loading Environment through that loader.
 */
package melnovia.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.Test;

class ClassLoaderRegistryTest {

    /** The compiled library, added as a "jar" so a shared loader has classes of its own to load. */
    static final File CLASSES = new File(ClassLoaderRegistry.class.getProtectionDomain().getCodeSource().getLocation().getPath());

    @Test
    void leasesOfOneIdShareLoaderAndJars() throws Exception {
        // Lease b offers a non-null parent, but a acquired test:share first, so a's null parent is
        // the one kept.
        try (ClassLoaderRegistry.Lease a = ClassLoaderRegistry.acquire("test:share", null, "a");
             ClassLoaderRegistry.Lease b = ClassLoaderRegistry.acquire("test:share", getClass().getClassLoader(), "b");
             ClassLoaderRegistry.Lease other = ClassLoaderRegistry.acquire("test:other", null, "a")) {
            assertSame(a.loader(), b.loader());
            assertNull(b.loader().getParent(), "the first holder's parent is kept");
            assertNotSame(a.loader(), other.loader());
            // Because the shared loader's parent is null, Class.forName can only find Environment
            // in the jar a added, so the class is defined by the loader b sees; test:other never
            // got the jar.
            a.addJar(CLASSES);
            assertSame(b.loader(), Class.forName("melnovia.boot.Environment", false, b.loader()).getClassLoader());
            assertThrows(ClassNotFoundException.class, () -> Class.forName("melnovia.boot.Environment", false, other.loader()));
        }
    }

    @Test
    void lastReleaseClosesAndForgetsLoader() throws Exception {
        ClassLoaderRegistry.Lease a = ClassLoaderRegistry.acquire("test:release", null, "a");
        ClassLoaderRegistry.Lease b = ClassLoaderRegistry.acquire("test:release", null, "b");
        ClassLoader shared = a.loader();
        a.addJar(CLASSES);
        // The second close is ignored, so it does not release b's hold and c is handed the same
        // loader.
        a.close();
        a.close();
        ClassLoaderRegistry.Lease c = ClassLoaderRegistry.acquire("test:release", null, "c");
        assertSame(shared, c.loader(), "b still holds the loader after a closed twice");
        assertNotNull(shared.getResource("melnovia/boot/Environment.class"));
        // Once b and c release, the holders list is empty, so the loader is closed and a closed
        // URLClassLoader no longer finds the resource.
        b.close();
        c.close();
        assertNull(shared.getResource("melnovia/boot/Environment.class"), "the loader is closed");
        // The entry was removed on the last release, so acquiring the id again builds a new
        // loader.
        try (ClassLoaderRegistry.Lease fresh = ClassLoaderRegistry.acquire("test:release", null, "a")) {
            assertNotSame(shared, fresh.loader());
        }
    }

    @Test
    void copiesInOtherLoadersShareMapsAndLoaders() throws Exception {
        // The copy has a null parent, so its ClassLoaderBridge is a distinct class with its own
        // statics.
        try (URLClassLoader copy = new URLClassLoader(new URL[]{CLASSES.toURI().toURL()}, null);
             ClassLoaderRegistry.Lease mine = ClassLoaderRegistry.acquire("test:copies", null, "a")) {
            Class<?> bridge = copy.loadClass("melnovia.boot.ClassLoaderBridge");
            assertNotSame(ClassLoaderBridge.class, bridge);
            // Both copies get one map because it lives in the system properties, not in a static
            // field.
            assertSame(ClassLoaderBridge.sharedMap("locks"), bridge.getMethod("sharedMap", String.class).invoke(null, "locks"));
            assertNotSame(ClassLoaderBridge.sharedMap("locks"), ClassLoaderBridge.sharedMap("loaders"));

            Method acquire = copy.loadClass("melnovia.boot.ClassLoaderRegistry")
                .getMethod("acquire", String.class, ClassLoader.class, String.class);
            // The copy's Lease is a different class, so it is reached only through reflection and
            // the JDK AutoCloseable type.
            AutoCloseable theirs = (AutoCloseable) acquire.invoke(null, "test:copies", null, "b");
            assertSame(mine.loader(), theirs.getClass().getMethod("loader").invoke(theirs));
            theirs.getClass().getMethod("addJar", File.class).invoke(theirs, CLASSES);
            // A jar added through the other copy's lease is visible through this copy's lease.
            assertNotNull(Class.forName("melnovia.boot.Environment", false, mine.loader()));
            theirs.close();
        }
    }
}
