/*
 * Supplies handler statistics, chosen by kind. Kinds 0 and 1 return the given tracker, or a new
 * timed entry from the shared client named "exec" or "wait" when it is null. Kind 2 writes the
 * tracker as JSON and returns the text, and any other kind returns a formatted one-line summary.
 */
package app.dispatch2;

import factory.ClientFactory;
import format.Formatter2;
import client.internal.ClientSupport;
import io.renbeza.client.OutputTypes;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StatsSupplier extends Lambda implements Function0 {
    public final @Nullable CallbackTracker stats;
    public final int kind;

    public StatsSupplier(final @Nullable CallbackTracker stats, int kind) {
        super(0);
        this.kind=kind;
        this.stats=stats;
    }

    public StatsSupplier(final @Nullable CallbackTracker stats, TrackedHandler handler, int kind) {
        super(0);
        this.kind=kind;
        this.stats=stats;
    }

    public final Object invoke() {
        Object result;
        switch(kind) {
            default:
                // This path reads stats directly, so it needs a non-null tracker. A name that is
                // not immutable gets a trailing '*', warn 2 of count 10 shows as "2/10", and a
                // positive warn sets the final flag.
                result=Formatter2.format(stats, stats.immutable? stats.name : stats.name + '*', new Object[]
                    {stats.request,
                        stats.warn+"/"+stats.count,
                        stats.min+"<="+stats.avg+"<="+stats.max+"<="+stats.sum,
                        stats.limit,
                        stats.threadView,
                        stats.entries},
                    stats.warn> 0);
                break;
            case 1:
                result=stats==null? ClientSupport.createTimedEntry(ClientFactory.client, "wait", null, false) : stats;
                break;
            case 2:
                @NotNull OutputBuilder json=new JsonWriter(2, OutputTypes.JSON);
                ClientFactory.writeStats(json, stats);
                return (String) json.build();
            case 0:
                result=stats==null? ClientSupport.createTimedEntry(ClientFactory.client, "exec", null, false) : stats;
                break;
        }

        return result;
    }
}
