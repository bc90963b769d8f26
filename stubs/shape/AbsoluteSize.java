// Stand-in for Material's AbsoluteCornerSize under the shrunk name shape.AbsoluteSize (not served
// by the registries here): a corner size in pixels.
package shape;

public final class AbsoluteSize {

    public final float size;

    public AbsoluteSize(float size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AbsoluteSize && ((AbsoluteSize) other).size == size;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(size);
    }
}
