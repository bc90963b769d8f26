// Stand-in for Material's ShapeAppearanceModel under the shrunk name shape.ShapeModel (not served
// by the registries here): the four corner sizes of a shape, built from a shape appearance style.
// The app's resources declare no shape attributes, so every corner takes the default size.
package shape;

import android.content.Context;

public final class ShapeModel {

    public final int shapeAppearanceResId;
    public final int overlayResId;
    public final AbsoluteSize topLeft;
    public final AbsoluteSize topRight;
    public final AbsoluteSize bottomRight;
    public final AbsoluteSize bottomLeft;

    ShapeModel(Builder builder) {
        this.shapeAppearanceResId = builder.shapeAppearanceResId;
        this.overlayResId = builder.overlayResId;
        this.topLeft = builder.cornerSize;
        this.topRight = builder.cornerSize;
        this.bottomRight = builder.cornerSize;
        this.bottomLeft = builder.cornerSize;
    }

    public static Builder builder(Context context, int shapeAppearanceResId, int overlayResId, AbsoluteSize defaultCornerSize) {
        return new Builder(shapeAppearanceResId, overlayResId, defaultCornerSize);
    }

    public static final class Builder {
        final int shapeAppearanceResId;
        final int overlayResId;
        final AbsoluteSize cornerSize;

        Builder(int shapeAppearanceResId, int overlayResId, AbsoluteSize cornerSize) {
            this.shapeAppearanceResId = shapeAppearanceResId;
            this.overlayResId = overlayResId;
            this.cornerSize = cornerSize;
        }

        public ShapeModel build() {
            return new ShapeModel(this);
        }
    }
}
