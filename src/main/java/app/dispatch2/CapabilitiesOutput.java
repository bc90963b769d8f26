/*
 * Renders a ClientCapabilities object in one of two forms, chosen by kind. Kind 0 writes it as
 * JSON through the shared terminal writer. Any other kind gathers the descriptor, identity,
 * acquirer, store, readiness, scheme, currency, privilege and action data into a named
 * Capabilities description.
 */
package app.dispatch2;

import app.model.AcquirerImpl;
import app.model.StoreImpl;
import format.Formatter2;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.Readiness;
import io.renbeza.client.domain.PaymentServiceProvider;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.RenbezaTarget;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import factory.ClientFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CapabilitiesOutput extends Lambda implements Function0 {

    public final int kind;
    public final ClientCapabilities owner;

    public CapabilitiesOutput(ClientCapabilities owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                OutputType<String> type = OutputTypes.JSON;
                // The JSON form is rebuilt on each call.
                OutputBuilder builder = new JsonWriter(2, type);
                ClientFactory.writeTerminal(builder, owner);
                String json = (String) builder.build();
                return json;
            }
            default: {
                ClientCapabilities c = owner;
                SdkDetails d = c.descriptor;
                int privilegeMask = c.privilegeMask;
                String app = d.getApp();
                RenbezaTarget target = d.target;
                String clientId = c.clientId;
                AcquirerImpl acquirer = c.acquirer;
                PaymentServiceProvider paymentServiceProvider = c.paymentServiceProvider;
                Readiness readiness = c.getReadiness();
                String terminalId = c.terminalId;
                StoreImpl store = c.store;
                // Only the application ids are listed, not the values they map to.
                Set applications = c.supportedApplicationIds.keySet();
                Scheme defaultScheme = c.defaultScheme;
                Set supportedSchemes = c.supportedSchemes;
                Set supportedCurrencies = c.supportedCurrencies;
                Set permissions = c.privileges;
                LinkedHashMap supportedActions = c.supportedActions;
                ArrayList actions = new ArrayList<>(supportedActions.size());
                // Each supported action becomes SimpleName=value, in the map's insertion order,
                // since supportedActions is a LinkedHashMap.
                for (Map.Entry entry : (Set<Map.Entry>) supportedActions.entrySet()) {
                    actions.add(((Class) entry.getKey()).getSimpleName() + "=" + entry.getValue());
                }
                // A zero mask is left out as null; otherwise the binary form is left-padded with
                // zeros to at least five digits, so mask 5 gives 00101 and mask 40 gives 101000.
                String maskString = privilegeMask == 0 ? null :
                        "" + kotlin.text.StringsKt.padStart(Integer.toBinaryString(privilegeMask), 5, '0');
                Object[] args = { app, target, clientId, acquirer, paymentServiceProvider, readiness, terminalId, store,
                        applications, defaultScheme, supportedSchemes,supportedCurrencies, permissions, actions,
                        maskString };
                // The final flag is true only when a privilege mask is set.
                return Formatter2.describeNamed(c, "Capabilities", args, privilegeMask != 0);
            }
        }
    }
}
