package core;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * A message policy that answers the same fixed flag for every message it is asked about.
 */
public final class ModeFlag extends Lambda implements Function2 {
    public final boolean flag;

    public ModeFlag(boolean flag) {
        super(2);
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object key, Object value) {
        return flag;
    }
}
