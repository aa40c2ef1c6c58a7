/*
 * Stand-in for the runtime's core jar, io.izzel.melnovia:common-core, which can't be had here. It
 * holds only the one method Launcher looks up and does the plain work Launcher expects of it: it
 * reads the calling plugin's manifest, attaches the plugin, and returns a detacher, the plugin id
 * and the plugin's package. Compiled against the library by the build script beside it.
 */
package melnovia.loader;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import melnovia.boot.PluginManifest;

public final class RuntimeLoader {

    private static final Set<String> ATTACHED = ConcurrentHashMap.newKeySet();

    private RuntimeLoader() {
    }

    public static Object[] load(File jar, File jarsDir, ClassLoader invoker, ClassLoader runtimeLoader,
                                String pluginId, String className, Properties env) throws IOException {
        PluginManifest manifest = PluginManifest.load(jarsDir, invoker, jar, env);
        ATTACHED.add(pluginId);
        System.out.println("[RuntimeLoader] attached " + pluginId + " (" + ATTACHED.size() + " attached)");
        AutoCloseable detacher = () -> {
            ATTACHED.remove(pluginId);
            System.out.println("[RuntimeLoader] detached " + pluginId + " (" + ATTACHED.size() + " attached)");
        };
        return new Object[]{detacher, pluginId, manifest.resolvePackage(className)};
    }
}
