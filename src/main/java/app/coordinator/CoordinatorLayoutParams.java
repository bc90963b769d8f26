/*
 * Layout parameters for a coordinator layout's children, holding gravity, anchor, keyline and
 * inset-edge settings, two interaction flags and an optional behavior. Only the attribute-set
 * constructor reads styled attributes. When a behavior class name is present, it expands the name
 * to a full class name, finds its public constructor through a per-thread cache keyed by that
 * name, instantiates it with the context and attributes, and calls onAttached on the result. The
 * copying constructors take only the base size and margins, leaving the coordinator fields at
 * their defaults and behavior null.
 */
package app.coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.res.Styleable;

import text.Strings;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
    /**
     * Set by the attribute constructor whenever attribute 3 is present, even if its value is empty
     * and behavior stays null; every other constructor leaves it false.
     */
    public boolean behaviorResolved;
    public LayoutBehavior behavior;
    public boolean didAcceptNestedScroll;
    public boolean didBlockInteraction;
    public int gravity;
    public View anchorView = null;
    public View anchorDirectChild = null;
    public int keyline = -1;
    public int anchorId = -1;
    public int anchorGravity = 0;
    public int insetEdge = 0;
    public int dodgeInsetEdges = 0;
    public int insetOffsetX = 0;
    public int insetOffsetY = 0;

    public final Rect childRect = new Rect();

    public CoordinatorLayoutParams() {
        // -2 is WRAP_CONTENT, for both width and height.
        super(-2, -2);
        this.behaviorResolved = false;
        this.gravity = 0;
    }

    public CoordinatorLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.behaviorResolved = false;
        this.gravity = 0;
        TypedArray array = context.obtainStyledAttributes(attributeSet, Styleable.CoordinatorLayout_Layout);
        this.gravity = array.getInteger(0, 0);
        this.anchorId = array.getResourceId(1, -1);
        this.anchorGravity = array.getInteger(2, 0);
        this.keyline = array.getInteger(6, -1);
        this.insetEdge = array.getInt(5, 0);
        this.dodgeInsetEdges = array.getInt(4, 0);
        boolean hasBehavior = array.hasValue(3);
        this.behaviorResolved = hasBehavior;
        if (hasBehavior) {
            String name = array.getString(3);
            String widgetPackage = CoordinatorLayout.z;
            LayoutBehavior resolved;
            // A present but empty name leaves behavior null without error.
            if (TextUtils.isEmpty(name)) {
                resolved = null;
            } else {
                // A leading dot means the name is relative to the app package: with package
                // "org.sample", ".SwipeBehavior" becomes "org.sample.SwipeBehavior". A name with a
                // dot anywhere else is used as given.
                if (name.startsWith(".")) {
                    // Relative class name: resolve against the app's package
                    name = context.getPackageName() + name;
                } else if (name.indexOf('.') < 0) {
                    // Bare class name: resolve against the default widget package
                    String defaultPackage = CoordinatorLayout.z;
                    // A bare name such as "SwipeBehavior" gets z and a dot in front; if z is empty
                    // the bare name is kept.
                    if (!TextUtils.isEmpty(defaultPackage)) {
                        name = defaultPackage + "." + name;
                    }
                }
                try {
                    // Per-thread cache of behavior constructors by class name
                    ThreadLocal constructors = CoordinatorLayout.B;
                    // Each thread creates its own map on first use, so lookups need no locking;
                    // entries are keyed by the expanded name.
                    Map map = (Map) constructors.get();
                    if (map == null) {
                        map = new HashMap();
                        constructors.set(map);
                    }
                    Constructor constructor = (Constructor) map.get(name);
                    if (constructor == null) {
                        // The class is loaded without being initialized, and getConstructor finds
                        // only a public constructor whose parameter types match
                        // CoordinatorLayout.A_3.
                        constructor = Class.forName(name, false, context.getClassLoader())
                                .getConstructor(CoordinatorLayout.A_3);
                        constructor.setAccessible(true);
                        map.put(name, constructor);
                    }
                    // Any failure here becomes a RuntimeException naming the class. This covers an
                    // unknown class, no matching constructor, a constructor that throws, or a
                    // result that is not a LayoutBehavior.
                    resolved = (LayoutBehavior) constructor.newInstance(context, attributeSet);
                } catch (Exception e) {
                    throw new RuntimeException(Strings.concat("Could not inflate Behavior subclass ", name), e);
                }
            }
            this.behavior = resolved;
        }
        // The array is recycled before onAttached and must not be read after this.
        array.recycle();
        LayoutBehavior layoutBehavior = this.behavior;
        if (layoutBehavior != null) {
            layoutBehavior.onAttached(this);
        }
    }

    public CoordinatorLayoutParams(CoordinatorLayoutParams coordinatorLayoutParams) {
        super((ViewGroup.MarginLayoutParams) coordinatorLayoutParams);
        this.behaviorResolved = false;
        this.gravity = 0;
    }

    public CoordinatorLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
        this.behaviorResolved = false;
        this.gravity = 0;
    }

    public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
        this.behaviorResolved = false;
        this.gravity = 0;
    }

    /**
     * 0 reports didBlockInteraction, 1 reports didAcceptNestedScroll, and any other value returns
     * false.
     */
    public final boolean hasFlag(int i) {
        if (i == 0) {
            return this.didBlockInteraction;
        }
        if (i != 1) {
            return false;
        }
        return this.didAcceptNestedScroll;
    }
}
