package logging;

/**
 * What the loggers of a composite writer are made from: the main writer's options (first) and
 * whether any writer wants records with their full tag (strict).
 */
public final class SpanRange {
    public final Object first;
    public final boolean strict;

    public SpanRange(Object first, boolean strict) {
        this.first = first;
        this.strict = strict;
    }

    @Override
    public final String toString() {
        return "[" + first + (strict ? "; strict]" : "]");
    }
}
