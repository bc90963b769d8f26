/*
 * Supplies read-only views of a TransactionOptions instance's localized maps for its lazy
 * properties: variant 0 wraps the app texts map and any other value wraps the app titles map. Each
 * call wraps the live map without copying it.
 */
package app.transaction;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Collections;

public final class ReadOnlyMapSupplier
extends Lambda
implements Function0 {
    // 0 supplies the app texts, anything else the app titles.
    public final int variant;
    public final TransactionOptions transaction;

    public ReadOnlyMapSupplier(TransactionOptions transaction, int variant) {
        super(0);
        this.variant = variant;
        this.transaction = transaction;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return Collections.unmodifiableMap(this.transaction.appTextsMap);
            default:
                return Collections.unmodifiableMap(this.transaction.appTitlesMap);
        }
    }
}
