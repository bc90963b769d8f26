// Stand-in for AndroidX Collection's container helpers under the shrunk name
// collection.ContainerMarkers (not served by the registries here): the marker of a deleted slot.
package collection;

public final class ContainerMarkers {

    /** Marks a deleted value slot in the sparse arrays. */
    public static final Object DELETED = new Object();

    private ContainerMarkers() {
    }
}
