/*
 * Leases class loaders by id, one loader per id for the whole JVM. The first plugin to acquire an
 * id builds the loader with its parent; later plugins share it and every jar added through any
 * lease. Each lease is one hold, and when the last hold is released the loader is closed and
 * forgotten. The entries live in ClassLoaderBridge's "loaders" map as JDK types only, so copies of
 * this library in different plugins share one loader too: a copy adds jars to a loader made by
 * another copy through the Consumer stored beside it.
 */
package melnovia.boot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class ClassLoaderRegistry {

    private static final String NAMESPACE = "loaders";
    // Slots of an entry: the loader, the Consumer<URL> that adds to it, and the holders' plugin ids.
    private static final int LOADER = 0;
    private static final int ADD_URL = 1;
    private static final int HOLDERS = 2;

    private ClassLoaderRegistry() {
    }

    /**
     * Acquire and release lock the shared map itself, the one monitor every copy sees, so an entry
     * is never handed out while its last holder is closing it.
     */
    public static Lease acquire(String id, ClassLoader parent, String pluginId) {
        Map<String, Object> loaders = ClassLoaderBridge.sharedMap(NAMESPACE);
        synchronized (loaders) {
            Object[] entry = (Object[]) loaders.computeIfAbsent(id, key -> newEntry(parent));
            holders(entry).add(pluginId);
            return new Lease(id, entry, pluginId);
        }
    }

    private static Object[] newEntry(ClassLoader parent) {
        SharedLoader loader = new SharedLoader(parent);
        Consumer<URL> addUrl = loader::add;
        return new Object[]{loader, addUrl, new ArrayList<String>()};
    }

    @SuppressWarnings("unchecked")
    private static List<String> holders(Object[] entry) {
        return (List<String>) entry[HOLDERS];
    }

    /**
     * One plugin's hold on a shared loader.
     */
    public static final class Lease implements AutoCloseable {

        private final String id;
        private final Object[] entry;
        private final String pluginId;
        private final AtomicBoolean closed = new AtomicBoolean();

        private Lease(String id, Object[] entry, String pluginId) {
            this.id = id;
            this.entry = entry;
            this.pluginId = pluginId;
        }

        public ClassLoader loader() {
            return (ClassLoader) entry[LOADER];
        }

        /**
         * Adds the jar to the shared loader, so it is visible through every lease of the id.
         */
        @SuppressWarnings("unchecked")
        public void addJar(File jar) throws MalformedURLException {
            ((Consumer<URL>) entry[ADD_URL]).accept(jar.toURI().toURL());
        }

        /**
         * Releases this lease's hold once; a second close does nothing. The last release closes
         * the loader and removes the entry, so the next acquire builds a fresh one.
         */
        @Override
        public void close() throws IOException {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            Map<String, Object> loaders = ClassLoaderBridge.sharedMap(NAMESPACE);
            synchronized (loaders) {
                List<String> holders = holders(entry);
                holders.remove(pluginId);
                if (!holders.isEmpty()) {
                    return;
                }
                loaders.remove(id, entry);
            }
            ((URLClassLoader) entry[LOADER]).close();
        }
    }

    /**
     * Exposes URLClassLoader's protected addURL to the Consumer stored in the entry.
     */
    private static final class SharedLoader extends URLClassLoader {

        SharedLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        void add(URL url) {
            addURL(url);
        }
    }
}
