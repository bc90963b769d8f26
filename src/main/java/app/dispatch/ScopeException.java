/*
 * A checked exception whose message falls back from the given text, to the scope's description, to
 * the cause's message.
 */
package app.dispatch;

public final class ScopeException extends Exception {
    public ScopeException(Scope scope, String str, Throwable th) {
        super(messageOf(scope, str, th), th);
    }

    public ScopeException(Scope scope, String str, Throwable th, int i) {
        // Bits 1, 2 and 4 of i null the scope, the text and the cause; for example, mask 5 keeps
        // only the text.
        this((i & 1) != 0 ? null : scope, (i & 2) != 0 ? null : str, (i & 4) != 0 ? null : th);
    }

    private static String messageOf(Scope scope, String str, Throwable th) {
        if (str != null) {
            return str;
        }
        String sb = scope != null ? scope.toString() : null;
        return (sb != null || th == null) ? sb : th.getMessage();
    }
}
