/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): a named
 * classification, one shared instance per name.
 */
package wellatec.lib.objects.classes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PathClass {
    private static final Map<String, PathClass> INSTANCES = new ConcurrentHashMap<>();
    private final String name;

    private PathClass(String name) {
        this.name = name;
    }

    public static PathClass getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, PathClass::new);
    }

    public String getName() {
        return name;
    }
}
