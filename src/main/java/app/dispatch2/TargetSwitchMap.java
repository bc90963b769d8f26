/*
 * Builds once, at class load, a table from target ordinals to switch case numbers in which only
 * ANY is set.
 */
package app.dispatch2;

import io.renbeza.client.domain.RenbezaTarget;

// ordinal lookup used by switches over RenbezaTarget
public abstract class TargetSwitchMap {
    public static final int[] $SwitchMap$io$renbeza$client$domain$RenbezaTarget;

    static {
        int[] map = new int[RenbezaTarget.values().length];
        try {
            map[RenbezaTarget.ANY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$renbeza$client$domain$RenbezaTarget = map;
    }
}
