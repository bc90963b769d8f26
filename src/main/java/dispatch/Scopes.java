package dispatch;

/**
 * Qualifies an id with the dispatch scope it was made in, the way dispatched threads are named.
 */
public final class Scopes {
    private Scopes() {
    }

    /**
     * Scope 7 and id "pay" give "7-pay"; without a scope the id stays as it is.
     */
    public static String qualify(Integer scope, String id) {
        return scope == null ? id : scope + "-" + id;
    }
}
