/*
 * The library's example: a plugin that shades in melnovia-boot and launches the shared runtime when
 * it starts. example/run packages it with its manifest, and the library, as
 * plugins/example-plugin.jar. Its key=value arguments are passed on as extra settings.
 */
package melnovia.example.boot;

import java.util.LinkedHashMap;
import java.util.Map;

import melnovia.boot.Launcher;

public final class ExamplePlugin {

    private ExamplePlugin() {
    }

    public static void main(String[] args) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            settings.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try (Launcher.Handle handle = Launcher.launch(ExamplePlugin.class, null, ExamplePlugin.class.getClassLoader(), null, settings)) {
            System.out.println("pluginId: " + handle.pluginId);
            System.out.println("pluginPackage: " + handle.pluginPackage);
            System.out.println("jarFile: " + handle.jarFile);
        }
    }
}
