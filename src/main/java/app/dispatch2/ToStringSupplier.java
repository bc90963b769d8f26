/*
 * Lazy text builders for a CallbackRecord, selected by kind: 0 writes the record as JSON with
 * ClientFactory.writeCallback, and any other kind formats a one-line summary.
 */
package app.dispatch2;

import client.internal.ServerTime;
import format.Formatter2;
import factory.ClientFactory;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import common.ConfigFactory;
import text.Strings;

import java.text.SimpleDateFormat;

public final class ToStringSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final CallbackRecord record;

    public ToStringSupplier(CallbackRecord record, int kind) {
        super(0);
        this.kind = kind;
        this.record = record;
    }

    @Override
    public final Object invoke() {
        CallbackRecord record = this.record;
        switch (this.kind) {
            case 0:
                {
                    OutputType<String> type = OutputTypes.JSON;
                    OutputBuilder output = new JsonWriter(2, type);
                    ClientFactory.writeCallback(output, record);
                    return (String) output.build();
                }
            default:
                {
                    boolean warn = record.getWarn();
                    long originalTime = record.time;
                    String name = record.name;
                    // A warning record gets "!" after its name, and the final formatMessage
                    // argument repeats the same warn state.
                    if (warn) {
                        name = Strings.withSuffix(name, "!");
                    }
                    ConfigFactory configFactory = CallbackIdFormatter.formatter;
                    Integer num = record.id;
                    // The id goes through the shared CallbackIdFormatter.formatter instead of
                    // being printed as a raw number.
                    String formattedId = configFactory.format(num, true);
                    // With suppressWarn the time becomes a string with "!" appended, so 1500
                    // becomes "1500!"; otherwise it stays a Long.
                    Object time = record.suppressWarn ? originalTime + "!" : Long.valueOf(originalTime);
                    SimpleDateFormat isoFormat = ServerTime.ISO_FORMAT;
                    // Created and recorded times are formatted with Formatter2.formatTime, while
                    // thread and throwable are passed as they are.
                    return Formatter2.formatMessage(record, name, new Object[]{formattedId, time, Formatter2.formatTime(record.created),
                            Formatter2.formatTime(record.recorded), record.thread, record.throwable}, record.getWarn());
                }
        }
    }
}
