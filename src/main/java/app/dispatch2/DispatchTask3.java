/*
 * Runs one of two no-argument jobs, chosen by kind. For any nonzero kind, target is a map: the
 * entry for key is set when payload is a non-blank string and removed otherwise. For kind 0,
 * target is a client: for key, it closes the matches for the options' handler, log options and
 * client handler in that order, then disposes the client's logger.
 */
package app.dispatch2;

import io.renbeza.client.ClientOptions;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;

public final class DispatchTask3 extends Lambda implements Function0 {
    public final Object payload;
    public final Object target;
    public final int key;
    public final int kind;

    public DispatchTask3(Object payload, Object target, int key, int kind) {
        super(0);
        this.kind=kind;
        this.payload=payload;
        this.target=target;
        this.key=key;
    }

    public final Object invoke() {
        if(this.kind!=0) {
            LinkedHashMap map=(LinkedHashMap) this.target;
            String value=(String) this.payload;
            int entryKey=this.key;
            // A null, empty or whitespace-only value removes the entry, so a blank string is never
            // stored.
            if(value!=null&&!StringsKt.isBlank(value)) {
                map.put(entryKey, value);
            } else {
                map.remove(entryKey);
            }

            return Unit.INSTANCE;
        } else {
            ClientOptions options=(ClientOptions) this.payload;
            RenbezaClient client=(RenbezaClient) this.target;
            int entryKey=this.key;
            client.closeMatching(entryKey, 1, options.getHandler());
            client.closeMatching(entryKey, 16, options.getLogOptions());
            client.closeMatching(entryKey, 8, options.getClientHandler());
            client.getLog().logger.dispose();
            return Unit.INSTANCE;
        }
    }
}
