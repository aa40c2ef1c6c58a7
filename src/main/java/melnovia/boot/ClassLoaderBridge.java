/*
 * Shares state between every copy of this library in one JVM. A server loads each plugin, and with
 * it each plugin's shaded copy of these classes, in its own class loader, so a static field is per
 * copy. The maps live in the system properties instead, which every copy sees, under the key
 * "melnovia:" plus the namespace, and they hold only JDK types so any copy can use what another
 * stored.
 */
package melnovia.boot;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ClassLoaderBridge {

    private static final String KEY_PREFIX = "melnovia:";

    private ClassLoaderBridge() {
    }

    /**
     * One map per namespace for the whole JVM; computeIfAbsent on the system properties creates it
     * once even when several copies ask at the same time.
     */
    @SuppressWarnings("unchecked")
    public static ConcurrentMap<String, Object> sharedMap(String namespace) {
        return (ConcurrentMap<String, Object>) System.getProperties()
            .computeIfAbsent(KEY_PREFIX + namespace, key -> new ConcurrentHashMap<String, Object>());
    }
}
