/*
 * Holds the state shared by loggers that use the same StateHolder: the scope, a
 * TransactionMarshaller built from the scope and the creating logger's Leveler, and a concurrent
 * set of message hashes that Logger2.logValues uses to report each message once. levelIfEnabled is
 * the first gate on every Logger2 output path.
 */
package logging2;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.DisposableLogger;
import app.transaction.TransactionMarshaller;
import runtime.Objects2;

public final class LogContext {
    public final TransactionMarshaller formatter;
    public final DisposableLogger scope;
    public final Set reportedHashes;

    public LogContext(DisposableLogger scope, Logger2 log) {
        this.scope = scope;
        formatter = new TransactionMarshaller(scope, log.leveler);
        reportedHashes = Collections.newSetFromMap(new ConcurrentHashMap());
    }

    @Override
    public final String toString() {
        DisposableLogger scope = this.scope;
        StringBuilder append = new StringBuilder("formatter: ").append(formatter).append("; scope: [");
        scope.getClass();
        return append.append(System.identityHashCode(scope)).append("]").toString();
    }

    @Override
    public final boolean equals(Object other) {
        // Contexts match when their scopes are the same object or hold equal log maps, and their
        // formatters are equal; hashCode uses only the formatter, which keeps it consistent with
        // this.
        return (other instanceof LogContext) && (this == other || ((scope == ((LogContext) other).scope || Objects2.equal(((Map) (scope.log.getValue())), ((Map) ((LogContext) other).scope.log.getValue()))) && Objects2.equal(formatter, ((LogContext) other).formatter)));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(formatter);
    }

    public final Integer levelIfEnabled(int invalidLevel, Leveler leveler) {
        Integer nullableLevel = null;
        // Returns null when the scope is disposed, when the level is outside the Leveler's bounds
        // (it maps to MIN_VALUE, which isEnabled rejects), or when the level is past the
        // threshold; otherwise returns the level itself.
        boolean allowed = !scope.disposed;
        if (allowed) {
            int level = leveler.checkInRange(invalidLevel);
            nullableLevel = leveler.isEnabled(level) ? level : null;
        }
        return nullableLevel;
    }
}
