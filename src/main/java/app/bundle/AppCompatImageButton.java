/*
 * Extends the platform image button so its background and image can be tinted through two helpers.
 * The constructor has each helper read its styled attributes, and every path that changes the
 * background, the image or the drawable state hands control back to the matching helper so the
 * tint is reapplied. Image tint values live in the helper's tintInfo object, which the support
 * setters create on first use. The hasLevelSet flag is shared between setImageLevel and
 * setImageDrawable to decide whether a newly set drawable keeps its own level.
 */
package app.bundle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.holder.ImageViewHelper;
import app.bundle.T0_2;
import app.bundle.m0_2;
import support.Lazies;

public class AppCompatImageButton extends ImageButton {
    public final BackgroundTintHelper backgroundHelper;
    public final ImageViewHelper imageHelper;
    public boolean hasLevelSet;

    public AppCompatImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(checkedContext(context), attrs, defStyleAttr);

        hasLevelSet = false;
		RetryAction.apply(this, getContext());

        // The helpers are assigned only after super() returns, so any overridden method the
        // superclass constructor calls sees them as null; that is why most overrides below test
        // for null first.
        backgroundHelper = new BackgroundTintHelper(this);
        backgroundHelper.loadFromAttributes(attrs, defStyleAttr);

        imageHelper = new ImageViewHelper(this);
        imageHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    // Runs the context check before the superclass constructor receives the context.
    private static Context checkedContext(Context context) {
        ThemeChecker.checkContext(context);
        return context;
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        if (backgroundHelper != null) {
            backgroundHelper.applyTint();
        }
        if (imageHelper != null) {
            imageHelper.applyTint();
        }
    }

    public ColorStateList getSupportBackgroundTintList() {
        return backgroundHelper != null ? backgroundHelper.getTintList() : null;
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return backgroundHelper != null ? backgroundHelper.getTintMode() : null;
    }

    public ColorStateList getSupportImageTintList() {
		// Yields null when there is no helper or its tintInfo is still null; the mode getter below
		// follows the same rule.
		ColorStateList colorStateList = null;
        T0_2 tintInfo;
        if (imageHelper != null && (tintInfo = (T0_2) imageHelper.tintInfo) != null) {
            colorStateList = tintInfo.a;
        }
        return colorStateList;
	}

    public PorterDuff.Mode getSupportImageTintMode() {
		PorterDuff.Mode mode = null;
        T0_2 tintInfo;
        if (imageHelper != null && (tintInfo = (T0_2) imageHelper.tintInfo) != null) {
            mode = tintInfo.b;
        }
		return mode;
    }

    @Override
    public final boolean hasOverlappingRendering() {
        // A RippleDrawable background always yields false; any other background defers to the
        // superclass answer.
        Drawable background = ((ImageView) imageHelper.view).getBackground();
        return !(background instanceof RippleDrawable) && super.hasOverlappingRendering();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        if (backgroundHelper != null) {
            backgroundHelper.onBackgroundChanged();
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        if (backgroundHelper != null) {
            backgroundHelper.onBackgroundResource(resId);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (imageHelper != null) {
            imageHelper.applyTint();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Until setImageLevel has been called, the incoming drawable's own level is recorded so it
        // can be put back after the superclass installs the drawable, since the view may apply its
        // own level to it.
        if (imageHelper != null && drawable != null && !hasLevelSet) {
            imageHelper.level = drawable.getLevel();
        }
        super.setImageDrawable(drawable);
        if (imageHelper != null) {
            imageHelper.applyTint();
            // Restores the recorded level on whatever drawable the view now holds; once
            // hasLevelSet is true, the level given to setImageLevel stays in effect instead.
            if (!hasLevelSet) {
                ImageView imageView = (ImageView) imageHelper.view;
                if (imageView.getDrawable() != null) {
                    imageView.getDrawable().setLevel(imageHelper.level);
                }
            }
        }
	}

	@Override
	public void setImageLevel(int level) {
		super.setImageLevel(level);
		// Set here and never cleared in this class, so from this call on setImageDrawable stops
		// preserving drawables' own levels.
		hasLevelSet = true;
	}

    @Override
    public void setImageResource(int resId) {
        // Does not call the superclass: the drawable is loaded through Lazies, passed to m0_2.a,
        // installed with setImageDrawable on the helper's view, and then the tint is reapplied. A
        // resId of 0 installs null and so clears the image.
        ImageViewHelper imageViewHelper = imageHelper;
        ImageView imageView = (ImageView) imageViewHelper.view;
        Drawable drawable = null;
        if (resId != 0) {
			Context context = imageView.getContext();
			Drawable loadDrawable = Lazies.loadDrawable(context, resId);
			if (loadDrawable != null) {
				m0_2.a(loadDrawable);
			}
			drawable = loadDrawable;
		}
        imageView.setImageDrawable(drawable);
        imageViewHelper.applyTint();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (imageHelper != null) {
            imageHelper.applyTint();
        }
    }

    public void setSupportBackgroundTintList(ColorStateList tint) {
        if (backgroundHelper != null) {
            backgroundHelper.setTintList(tint);
        }
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
        if (backgroundHelper != null) {
            backgroundHelper.setTintMode(tintMode);
        }
    }

    public void setSupportImageTintList(ColorStateList tint) {
        if (imageHelper != null) {
            // The tint info object is created lazily; the list goes into field a, flag d is set,
            // and the tint is reapplied at once.
            if (((T0_2) imageHelper.tintInfo) == null) {
                imageHelper.tintInfo = new T0_2();
            }
            T0_2 tintInfo = (T0_2) imageHelper.tintInfo;
            tintInfo.a = tint;
            tintInfo.d = true;
            imageHelper.applyTint();
        }
    }

    public void setSupportImageTintMode(PorterDuff.Mode tintMode) {
        if (imageHelper != null) {
            // Same steps as the list setter, but the mode goes into field b and flag c is set.
            if (((T0_2) imageHelper.tintInfo) == null) {
                imageHelper.tintInfo = new T0_2();
            }
            T0_2 tintInfo = (T0_2) imageHelper.tintInfo;
            tintInfo.b = tintMode;
            tintInfo.c = true;
            imageHelper.applyTint();
        }
    }
}
