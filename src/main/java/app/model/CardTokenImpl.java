/*
 * Immutable card token bound to a payment service provider; two tokens are equal when their
 * providers are equal and their token strings match, with case sensitivity chosen by the caller.
 */
package app.model;

import io.renbeza.client.domain.CardToken;
import io.renbeza.client.domain.PaymentServiceProvider;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CardTokenImpl implements CardToken {

    public final String token;
    public final PaymentServiceProviderImpl provider;

    public CardTokenImpl(String token, PaymentServiceProviderImpl provider) {
        this.token = token;
        this.provider = provider;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public PaymentServiceProvider getProvider() {
        return provider;
    }

    @Override
    public boolean equals(Object that, boolean standardCaseSensitivity) {
        if (!(that instanceof CardTokenImpl)) return false;
        if (this == that) return true;
        CardTokenImpl t2 = (CardTokenImpl) that;
        // The flag is passed as Kotlin's ignoreCase argument, so false treats "Ab" and "ab" as
        // different and true treats them as equal; null tokens are handled.
        return Intrinsics.areEqual(provider, t2.provider) && StringsKt.equals(token, t2.token, standardCaseSensitivity);
    }

    @Override
    public boolean equals(Object that) {
        return equals(that, false);
    }

    @Override
    public String toString() {
        return token + ":" + provider;
    }

    @Override
    public int hashCode() {
        // Lower-casing keeps the hash equal for tokens matched under either flag; leaving out the
        // provider still agrees with equals.
        return token.toLowerCase(Locale.US).hashCode();
    }

}
