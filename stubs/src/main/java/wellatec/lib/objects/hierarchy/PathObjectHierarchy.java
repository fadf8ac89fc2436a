/*
 * Stand-in for the host viewer's API (the wellatec viewer can't be had here): the image's
 * annotations, in the order they were added.
 */
package wellatec.lib.objects.hierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wellatec.lib.objects.PathObject;

public final class PathObjectHierarchy {
    private final List<PathObject> annotations = new ArrayList<>();

    public Collection<PathObject> getAnnotationObjects() {
        return new ArrayList<>(annotations);
    }

    public void addObject(PathObject object) {
        annotations.add(object);
    }

    public void removeObject(PathObject object) {
        annotations.remove(object);
    }
}
