/*
 * Key made of a code, a tier and a flag. equals compares all three, with tier compared by
 * reference, and hashCode hashes the same three, so equal keys hash alike.
 */
package app.dispatch2;

import io.renbeza.client.Tier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class TierKey {
    public final int code;
    public final @NotNull Tier tier;
    public final boolean flag;

    public TierKey(final int code, final @NotNull Tier tier, final boolean flag) {
        this.code=code;
        this.tier=tier;
        this.flag=flag;
    }

    public final boolean equals(final @Nullable Object other) {
        return other instanceof TierKey&&(other==this||this.code==((TierKey) other).code&&this.flag==((TierKey) other).flag&&this.tier==((TierKey) other).tier);
    }

    public final int hashCode() {
        @Nullable Object thisAndState=this.code;
        return Objects.hash(new Object[]{thisAndState, this.tier, this.flag});
    }

    @NotNull public final String toString() {
        // Keys that differ only in tier or flag print the same.
        return String.valueOf(this.code);
    }
}
