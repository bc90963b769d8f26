/*
 * Immutable snapshot of a client's readiness flags that derives its authenticated and ready values
 * once and can render itself in several output formats. Its plain-string and default-JSON
 * renderings are built lazily by ReadinessSupplier on first use and then reused. Other formats are
 * written fresh through ClientFactory.writeReadiness. Equality and hashing use the flags and app
 * details but not the creation time, while ordering uses only the creation time.
 */
package app.dispatch2;

import android.os.PersistableBundle;
import client.internal.ClientSupport;
import format.Formatter2;
import factory.ClientFactory;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Readiness;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class ClientReadiness implements Readiness, ResultMapper {
    public final Object jsonValue;
    public final boolean locked;
    public final Object stringValue;
    public final boolean quarantined;
    public final boolean authenticated;
    public final boolean ready;
    public final boolean configured;
    public final SdkDetails appInfo;
    public final kotlin.Lazy createdDate = kotlin.LazyKt.lazy(ClientCompatibility.NONE, new ReadinessSupplier(this, 0));
    /**
     * Wall-clock milliseconds at construction; drives age() and compareTo and is left out of
     * equals.
     */
    public final long created = System.currentTimeMillis();

    public ClientReadiness(boolean notRequested, boolean configured, boolean quarantined, boolean locked, SdkDetails appInfo) {
        this.configured = configured;
        this.quarantined = quarantined;
        this.locked = locked;
        this.appInfo = appInfo;
        // Authenticated needs the first argument true and the client unlocked; ready also needs
        // configured and not quarantined. For example, arguments (true, true, false, false) make
        // both true, and setting locked instead makes both false.
        this.authenticated = notRequested && !this.locked;
        this.ready = this.authenticated && configured && !this.quarantined;
        // Kinds 2 and 1 select the text and JSON builders in ReadinessSupplier; NONE mode does no
        // locking, so concurrent first reads may each build the value.
        this.stringValue = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new ReadinessSupplier(this, 2));
        this.jsonValue = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new ReadinessSupplier(this, 1));
    }

    @Override
    public final boolean getAuthenticated() {
        return this.authenticated;
    }

    @Override
    public final boolean getConfigured() {
        return this.configured;
    }

    @Override
    public final long getCreated() {
        return this.created;
    }

    @Override
    public final boolean getLocked() {
        return this.locked;
    }

    @Override
    public final boolean getQuarantined() {
        return this.quarantined;
    }

    @Override
    public final boolean getReady() {
        return this.ready;
    }

    @Override
    public final Object toOutput(OutputType outputType, Integer length, Integer limit, String mode) {
        // Output types are matched by their delegate, and any type not matched here goes to
        // ClientSupport.convertOutput with all the original arguments.
        OutputType delegate = OutputUtil.delegate(outputType);
        if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.STRING)) {
            return (String) ((kotlin.Lazy) this.stringValue).getValue();
        }
        if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.SHORT_STRING)) {
            return Formatter2.formatMessage(this, "Readiness", new Object[]{this.ready, this.appInfo.getApp(), this.appInfo.target}, !this.ready);
        }
        if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.JSON)) {
            // A localised JSON type can't reuse the cached default JSON string, so it is written
            // afresh with that type.
            if (!(outputType instanceof LocalisedOutputType)) {
                return (String) ((kotlin.Lazy) this.jsonValue).getValue();
            }
            OutputBuilder output = new JsonWriter(2, outputType);
            ClientFactory.writeReadiness(output, this);
            return (String) output.build();
        }
        if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.CSV)) {
            // CSV is the only branch here that passes the length argument on to its writer.
            OutputBuilder output = new CsvWriter(outputType, length, 12);
            ClientFactory.writeReadiness(output, this);
            return (String) output.build();
        }
        if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.BUNDLE)) {
            OutputBuilder output = new BundleOutput(2, outputType);
            ClientFactory.writeReadiness(output, this);
            return (PersistableBundle) output.build();
        }
        return ClientSupport.convertOutput(outputType, this, length, limit, mode);
    }

    @Override
    public final OutputBuilder mapResult(OutputBuilder builder, Integer offset) {
        ClientFactory.writeReadiness(builder, this);
        return builder;
    }

    @Override
    public final long age(TimeUnit unit) {
        // Elapsed milliseconds are converted down with truncation, so 90,000 ms asked for in
        // MINUTES gives 1.
        return unit.convert(System.currentTimeMillis() - this.created, TimeUnit.MILLISECONDS);
    }

    @Override
    public final boolean immutable() {
        return true;
    }

    @Override
    public final int hashCode() {
        // configured and created are left out of both hashCode and equals, which keeps the two
        // consistent with each other.
        return Objects.hash(this.ready, this.authenticated, this.quarantined, this.locked, this.appInfo);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ClientReadiness)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        ClientReadiness readiness = (ClientReadiness) other;
        if (this.ready != readiness.ready || this.authenticated != readiness.authenticated || this.quarantined != readiness.quarantined || this.locked != readiness.locked || !kotlin.jvm.internal.Intrinsics.areEqual(this.appInfo, readiness.appInfo)) {
            return false;
        }
        return true;
    }

    @Override
    public final int compareTo(Readiness value) {
        Readiness other = (Readiness) value;
        // Sign of the creation-time difference: an older snapshot compares below a newer one, and
        // equal milliseconds compare as 0.
        return Long.signum(getCreated() - other.getCreated());
    }

    @Override
    public final String toString() {
        return (String) ((kotlin.Lazy) this.stringValue).getValue();
    }
}
