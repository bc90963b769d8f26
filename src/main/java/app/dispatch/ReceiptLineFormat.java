/*
 * A one-argument function that ignores its argument and checks a requested receipt width against
 * the template held by the state holder. If the width is wide enough, it builds a table
 * configuration from the template's entry count and that width.
 */
package app.dispatch;

import app.holder.StateHolder;
import kotlin.Lazy;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import table.TableConfig;
import text.format.ReceiptTemplate;

import java.util.Map;

public final class ReceiptLineFormat extends Lambda implements Function1 {
    public final StateHolder printer;
    public final int width;

    public ReceiptLineFormat(StateHolder stateHolder, int i) {
        super(1);
        this.printer = stateHolder;
        this.width = i;
    }

    @Override
    public final Object invoke(Object obj) {
        ReceiptTemplate receiptTemplate = (ReceiptTemplate) this.printer.primary;
        int i = receiptTemplate.width;
        int i2 = this.width;
        // Equal widths pass. For example, a template width of 32 with a request of 30 throws
        // "illegal receipt width: 30 < 32 chars", while a request of 40 proceeds.
        if (i2 < i) {
            // Mask 5 drops the scope and the cause, so the message text is kept as given.
            throw sneakyThrow(new ScopeException(null, "illegal receipt width: " + i2 + " < " + i + " chars", null, 5));
        }
        // Reading the lazy root here forces its first computation if no earlier call has done so.
        return new TableConfig(((Map) ((Lazy) receiptTemplate.lazyRoot).getValue()).size(), i2);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
