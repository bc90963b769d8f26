/*
 * Lazy value builders for a ClientReadiness, selected by kind: 0 gives the creation time as a
 * Date, and 1 gives the JSON text written by ClientFactory.writeReadiness into a fresh JsonWriter.
 * Any other kind gives the formatted text that toString returns.
 */
package app.dispatch2;

import format.Formatter2;
import factory.ClientFactory;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;

import java.util.Date;

public final class ReadinessSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ClientReadiness readiness;

    public ReadinessSupplier(ClientReadiness readiness, int kind) {
        super(0);
        this.kind = kind;
        this.readiness = readiness;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new Date(this.readiness.created);
            case 1:
                {
                    OutputType<String> type = OutputTypes.JSON;
                    OutputBuilder output = new JsonWriter(2, type);
                    ClientFactory.writeReadiness(output, this.readiness);
                    return (String) output.build();
                }
            default:
                {
                    ClientReadiness current = this.readiness;
                    SdkDetails appInfo = current.appInfo;
                    // The last argument is true when the readiness is not ready, as in the
                    // short-string form; locked is passed as TRUE when set and as null otherwise.
                    return Formatter2.formatMessage(current, "Readiness", new Object[]{current.authenticated, current.configured,
                            current.configured, current.quarantined, current.locked ? Boolean.TRUE : null, appInfo.getApp(),
                            appInfo.target}, !current.ready);
                }
        }
    }
}
