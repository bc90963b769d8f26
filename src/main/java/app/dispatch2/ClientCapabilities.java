/*
 * Holds a read-only snapshot of what a connected client offers: identity, descriptor, terminal,
 * store, privileges, schemes, locales, currencies, application IDs, and a table giving each action
 * class a support level. The constructor copies each collection and derives compatibility, the
 * action table and the no-privileges flag from the descriptor version and privilege mask. After
 * construction only the cached readiness and the lazily built outputs change. Readiness is rebuilt
 * when the global quarantine status changes; equality compares most fields, while hashing uses the
 * client ID alone.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import io.renbeza.client.Capabilities;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.Descriptor;
import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Privilege;
import io.renbeza.client.config.ConfigureAtRenbeza;
import io.renbeza.client.config.ConfigureRenbeza;
import io.renbeza.client.config.GetCapabilities;
import io.renbeza.client.config.GetRuntime;
import io.renbeza.client.config.GetRenbezaKey;
import io.renbeza.client.config.GetStore;
import io.renbeza.client.config.GetStores;
import io.renbeza.client.config.LaunchRenbeza;
import io.renbeza.client.config.LoginAtRenbeza;
import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.domain.Acquirer;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.PaymentServiceProvider;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.RenbezaTarget;
import io.renbeza.client.domain.Store;
import io.renbeza.client.transaction.CancellationTransaction;
import io.renbeza.client.transaction.GetBatches;
import io.renbeza.client.transaction.GetReceipt;
import io.renbeza.client.transaction.GetTransaction;
import io.renbeza.client.transaction.GetTransactions;
import io.renbeza.client.transaction.LoyaltyTransaction;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.ProcessPendingTransaction;
import io.renbeza.client.transaction.RefundTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import format.Formatter2;
import app.model.AcquirerImpl;
import app.model.StoreImpl;
import factory.ClientFactory;
import client.internal.ClientSupport;

public final class ClientCapabilities implements Capabilities {

    public final String clientId;
    public final app.ipc.Version config;
    public final SdkDetails descriptor;
    public final Boolean authenticated;
    public final Boolean locked;
    public final long cancellationInterval;

    public final AcquirerImpl acquirer;
    public final PaymentServiceProvider paymentServiceProvider;
    public final String terminalId;

    public final StoreImpl store;
    public final Scheme defaultScheme;

    public final Set privileges;
    /**
     * Bit mask of privilege flags, where zero means none; it is read by hasPrivilegeFlags and
     * noPrivileges.
     */
    public final int privilegeMask;

    public final Set supportedSchemes;
    public final Set supportedLocales;
    public final Set supportedCurrencies;
    /**
     * Keyed by each Aid's getAid() value, in the order supplied.
     */
    public final Map supportedApplicationIds;

    /**
     * Maps each action class to FULL, PARTIAL or NONE for this client's version.
     */
    public final LinkedHashMap supportedActions;

    public final ClientCompatibility compatibility;
    public final boolean noPrivileges;

    /**
     * Both outputs are kotlin.Lazy values, built on first use and then reused.
     */
    public final Object stringOutput;
    public final Object jsonOutput;

    /**
     * Volatile, so a readiness value rebuilt by one thread is visible to the others.
     */
    public volatile ClientReadiness cachedReadiness;
    public long createdAt;

    public ClientCapabilities(String clientId, app.ipc.Version config, SdkDetails descriptor, Boolean authenticated, Boolean locked, AcquirerImpl acquirer, PaymentServiceProvider paymentServiceProvider, String terminalId, StoreImpl store, long cancellationInterval, int privilegeMask, Collection privileges, Collection supportedApplicationIds, Scheme defaultScheme, Collection supportedSchemes, Collection supportedLocales, Collection supportedCurrencies) {
        this.clientId = clientId;
        this.config = config;
        this.descriptor = descriptor;
        this.authenticated = authenticated;
        this.locked = locked;
        this.acquirer = acquirer;
        this.paymentServiceProvider = paymentServiceProvider;
        this.terminalId = terminalId;
        this.store = store;
        this.cancellationInterval = cancellationInterval;
        this.privilegeMask = privilegeMask;

        // Each collection is copied into a LinkedHashSet, which keeps the caller's order and drops
        // duplicates, then wrapped read-only. Later changes to the arguments therefore do not
        // reach this object.
        this.privileges = Collections.unmodifiableSet( new LinkedHashSet( privileges ) );
        this.supportedSchemes = Collections.unmodifiableSet( new LinkedHashSet( supportedSchemes ) );
        this.supportedLocales = Collections.unmodifiableSet( new LinkedHashSet( supportedLocales ) );
        this.supportedCurrencies = Collections.unmodifiableSet( new LinkedHashSet( supportedCurrencies ) );

        // When two Aids share a key, the later one replaces the earlier value, while the key keeps
        // its first position in the map.
        ArrayList entries = new ArrayList( kotlin.collections.CollectionsKt.collectionSizeOrDefault(supportedApplicationIds, 10) );
        for( Iterator iterator = supportedApplicationIds.iterator(); iterator.hasNext(); ) {
            Aid supportedApplicationId = (Aid) iterator.next();
            entries.add( new kotlin.Pair( supportedApplicationId.getAid(), supportedApplicationId ) );
        }
        LinkedHashMap joinMap = new LinkedHashMap();
        kotlin.collections.MapsKt.toMap(entries, joinMap);
        this.supportedApplicationIds = Collections.unmodifiableMap( joinMap );

        // A default scheme missing from the supported schemes becomes null, so getDefaultScheme
        // returns a supported scheme or null.
        this.defaultScheme = kotlin.collections.CollectionsKt.contains( this.supportedSchemes, defaultScheme) ? defaultScheme : null;

        Version version = this.descriptor.version;
        // Compatibility is FULL only for versions strictly above STORES; a version equal to STORES
        // gets PARTIAL.
        this.compatibility = version.compareVersion( Versions.STORES ) > 0 ? ClientCompatibility.FULL : ClientCompatibility.PARTIAL;

        this.createdAt = System.currentTimeMillis();

        LinkedHashMap supportedActions = new LinkedHashMap();
        Version version1 = this.descriptor.version;
        // Payment and loyalty need PAYMENT for FULL support. Refund, transaction lookup and
        // receipts need REFUND. Below these thresholds they stay PARTIAL rather than NONE.
        ClientCompatibility clientCompatibility = version1.compareVersion( Versions.PAYMENT ) >= 0 ? ClientCompatibility.FULL : ClientCompatibility.PARTIAL;
        supportedActions.put( PaymentTransaction.class, clientCompatibility);
        supportedActions.put(LoyaltyTransaction.class, clientCompatibility );

        ClientCompatibility clientCompatibility1 = version1.compareVersion( Versions.REFUND ) >= 0 ? ClientCompatibility.FULL : ClientCompatibility.PARTIAL;
        supportedActions.put( RefundTransaction.class, clientCompatibility1);
        supportedActions.put(GetTransaction.class, clientCompatibility1 );
        supportedActions.put( GetReceipt.class, clientCompatibility1);

        // GetTransactions needs a version strictly above STORES for FULL. Batches and cancellation
        // are FULL at every version, and pending processing drops to NONE below PENDING.
        supportedActions.put(GetTransactions.class, version1.compareVersion( Versions.STORES ) > 0 ? ClientCompatibility.FULL : ClientCompatibility.PARTIAL );
        supportedActions.put(GetBatches.class, ClientCompatibility.FULL );
        supportedActions.put(CancellationTransaction.class, ClientCompatibility.FULL );
        supportedActions.put(ProcessPendingTransaction.class, version1.compareVersion( Versions.PENDING ) >= 0 ? ClientCompatibility.FULL : ClientCompatibility.NONE );

        // Runtime queries and launching are NONE below RUNTIME. The capability query is FULL from
        // REFUND and PARTIAL from RUNTIME. Store lookups are FULL from STORES inclusive and
        // PARTIAL from RUNTIME.
        ClientCompatibility clientCompatibility2 = version1.compareVersion( Versions.RUNTIME ) >= 0 ? ClientCompatibility.FULL : ClientCompatibility.NONE;
        supportedActions.put( GetRuntime.class, clientCompatibility2);
        supportedActions.put(LaunchRenbeza.class, clientCompatibility2 );
        ClientCompatibility clientCompatibility3 = version1.compareVersion( Versions.REFUND ) >= 0 ? ClientCompatibility.FULL : version1.compareVersion( Versions.RUNTIME ) >= 0 ? ClientCompatibility.PARTIAL : ClientCompatibility.NONE;
        supportedActions.put( GetCapabilities.class, clientCompatibility3);
        ClientCompatibility clientCompatibility4 = version1.compareVersion( Versions.STORES ) >= 0 ? ClientCompatibility.FULL : version1.compareVersion( Versions.RUNTIME ) >= 0 ? ClientCompatibility.PARTIAL : ClientCompatibility.NONE;
        supportedActions.put( GetStores.class, clientCompatibility4);
        supportedActions.put(GetStore.class, clientCompatibility4 );

        // Key retrieval and login need REFUND, while configuration is FULL from STORES and PARTIAL
        // from REFUND.
        ClientCompatibility clientCompatibility5 = version1.compareVersion( Versions.REFUND ) >= 0 ? ClientCompatibility.FULL : ClientCompatibility.NONE;
        supportedActions.put( GetRenbezaKey.class, clientCompatibility5);
        supportedActions.put(LoginRenbeza.class, clientCompatibility5 );
        supportedActions.put( ConfigureRenbeza.class, version1.compareVersion( Versions.STORES ) >= 0 ? ClientCompatibility.FULL : version1.compareVersion( Versions.REFUND ) >= 0 ? ClientCompatibility.PARTIAL : ClientCompatibility.NONE );

        // Both "At" actions are FULL from PENDING and NONE below REFUND. Example: a version at or
        // above REFUND but below PENDING gets PARTIAL for both.
        ClientCompatibility clientCompatibility6 = ClientCompatibility.FULL;
        if( version1.compareVersion( Versions.PENDING ) < 0 ) {
            clientCompatibility6 = version1.compareVersion( Versions.REFUND ) >= 0 ? ClientCompatibility.PARTIAL : ClientCompatibility.NONE;
        }
        supportedActions.put( LoginAtRenbeza.class, clientCompatibility6);
        supportedActions.put(ConfigureAtRenbeza.class, clientCompatibility6 );
        this.supportedActions = supportedActions;

        boolean z = false;
        // Only a zero mask sets noPrivileges, and equals compares this flag instead of the mask
        // itself.
        if( privilegeMask == 0 ) {
            z = true;
        }
        this.noPrivileges = z;

        // PUBLICATION mode lets concurrent callers run the builder at the same time, and the first
        // finished value is kept for all of them. CapabilitiesOutput with 1 builds the text used
        // by STRING and toString, and with 0 builds the JSON form.
        kotlin.LazyThreadSafetyMode lazyMode = kotlin.LazyThreadSafetyMode.PUBLICATION;
        this.stringOutput = kotlin.LazyKt.lazy( lazyMode, new CapabilitiesOutput( this, 1) );
        this.jsonOutput = kotlin.LazyKt.lazy( lazyMode, new CapabilitiesOutput( this, 0) );
    }

    @Override
    public final Set getPrivileges() {
        return privileges;
    }

    /**
     * Returns null for a null ID. Otherwise the ID is upper-cased with Locale.US, so the device
     * locale has no effect, and looked up as an exact key. On a miss, each stored Aid in insertion
     * order is asked for an extended match, and the first non-null answer is returned, or null if
     * none matches.
     */
    @Override
    public final Aid get(String applicationId) {
        Aid aid = null;
        if( applicationId != null ) {
            applicationId = applicationId.toUpperCase(Locale.US);
            Map map = supportedApplicationIds;
            aid = (Aid) map.get(applicationId);
            if( aid == null ) {
                for( Iterator iterator = map.values().iterator(); iterator.hasNext(); ) {
                    Aid aid1 = ((Aid) iterator.next()).extended(applicationId);
                    if( aid1 != null ) {
                        return aid1;
                    }
                }
                aid = null;
            }
        }
        return aid;
    }

    @Override
    public final Boolean getLocked() {
        return locked;
    }

    /**
     * Null yields null, and the NO_SCHEME ID yields Scheme.NO_SCHEME even when it is not
     * supported. Any other ID returns the first supported scheme with that ID, or null once the
     * iterator runs out.
     */
    @Override
    public final Scheme get(Integer schemeId) {
        if( schemeId == null ) {
            return null;
        }
        Scheme noScheme = Scheme.NO_SCHEME;
        if( schemeId == noScheme.getId() ) {
            return noScheme;
        }
        Iterator iterator = supportedSchemes.iterator();
        Object obj;
        Scheme scheme;
        do {
            if( !iterator.hasNext() ) {
                obj = null;
                break;
            }
            obj = iterator.next();
            scheme = (Scheme) obj;
        } while( scheme.getId() != schemeId );
        return (Scheme) obj;
    }

    @Override
    public final RenbezaTarget getTarget() {
        return descriptor.target;
    }

    @Override
    public final Boolean getAuthenticated() {
        return authenticated;
    }

    @Override
    public final boolean contains(Privilege privilege) {
        return privilege != null && privileges.contains(privilege);
    }

    @Override
    public final long getCancellationInterval() {
        return cancellationInterval;
    }

    /**
     * PARTIAL counts as supported here; only a null argument, an unmapped class or a NONE entry
     * gives false.
     */
    @Override
    public final boolean contains(Class action) {
        if( action != null ) {
            ClientCompatibility supportedAction = (ClientCompatibility) supportedActions.get(action);
            if( supportedAction == null || supportedAction == ClientCompatibility.NONE ) {
                return false;
            }
            return true;

        }
        return false;
    }

    @Override
    public final PaymentServiceProvider getPaymentServiceProvider() {
        return paymentServiceProvider;
    }

    @Override
    public final Set getSupportedLocales() {
        return supportedLocales;
    }

    @Override
    public final Scheme getDefaultScheme() {
        return defaultScheme;
    }

    @Override
    public final Set getSupportedCurrencies() {
        return supportedCurrencies;
    }

    @Override
    public final ClientCompatibility getCompatibility() {
        return compatibility;
    }

    @Override
    public final Map getSupportedActions() {
        return supportedActions;
    }

    @Override
    public final Acquirer getAcquirer() {
        return acquirer;
    }

    @Override
    public final Map getSupportedApplicationIds() {
        return supportedApplicationIds;
    }

    @Override
    public final Store getStore() {
        return store;
    }

    @Override
    public final Set getSupportedSchemes() {
        return supportedSchemes;
    }

    @Override
    public final String getTerminalId() {
        return terminalId;
    }

    @Override
    public final boolean immutable() {
        return true;
    }

    /**
     * True only when neither mask is zero and every requested bit is set in this client's mask.
     * Example: own mask 0b1010 with request 0b0010 gives true, while request 0b0011 masks to
     * 0b0010, which differs from the request, so it gives false.
     */
    public final boolean hasPrivilegeFlags(int privilegeMask) {
        return this.privilegeMask != 0 && privilegeMask != 0 && (this.privilegeMask & privilegeMask) == privilegeMask;
    }

    @Override
    public final Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Reuses the cached readiness unless none exists or its quarantine flag differs from the
     * current QuarantineManager state. Every other input is a final field, so only quarantine
     * forces a rebuild. The client counts as open when terminal ID and store are both set, and a
     * null authenticated or locked value counts as false.
     */
    @Override
    public final ClientReadiness getReadiness() {
        ClientReadiness clientReadiness = cachedReadiness;
        boolean quarantinedUntil = QuarantineManager.INSTANCE.quarantinedUntil() != null;
        if( clientReadiness == null || clientReadiness.quarantined != quarantinedUntil ) {
            Boolean authenticated = this.authenticated;
            Boolean locked = this.locked;
            boolean isAuthenticated = kotlin.jvm.internal.Intrinsics.areEqual(authenticated, Boolean.TRUE);
            boolean open = terminalId != null && store != null;
            this.cachedReadiness = clientReadiness = new ClientReadiness( isAuthenticated, open, quarantinedUntil, kotlin.jvm.internal.Intrinsics.areEqual(locked, Boolean.TRUE), descriptor);
        }
        return clientReadiness;
    }

    /**
     * Branches on the delegate of the requested type. Plain string and non-localised JSON come
     * from the lazily cached forms. Localised JSON, CSV and bundle outputs are written fresh on
     * each call through ClientFactory.writeTerminal. Any other type goes to
     * ClientSupport.convertOutput.
     */
    @Override
    public final Object toOutput(OutputType outputType, Integer width, Integer height, String charset) {
        OutputType delegate = OutputUtil.delegate(outputType);
        if( kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.STRING) ) {
            return (String) ((kotlin.Lazy) stringOutput).getValue();
        }
        if( kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.SHORT_STRING) ) {
            // The short form lists app, target, client ID, readiness, terminal, store and
            // application ID keys; the final argument tells whether any privilege bit is set.
            return Formatter2.formatNamed(
                    this,
                    "Capabilities",
                    new Object[]{
                            descriptor.getApp(),
                            descriptor.target,
                            clientId,
                            getReadiness(),
                            terminalId,
                            store,
                            supportedApplicationIds.keySet()},
                    privilegeMask != 0);
        }
        if( kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.JSON) ) {
            // The cached JSON is shared by every caller, so a localised type gets its own writer
            // instead.
            if( outputType instanceof LocalisedOutputType ) {
                JsonWriter jsonOutput = new JsonWriter( 2, outputType);
                ClientFactory.writeTerminal( jsonOutput, this);
                return (String) jsonOutput.build();
            }
            return (String) ((kotlin.Lazy) jsonOutput).getValue();
        }
        if( kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.CSV) ) {
            CsvWriter csvWriter = new CsvWriter( outputType, width, 12);
            ClientFactory.writeTerminal( csvWriter, this);
            return (String) csvWriter.build();
        }
        if( kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.BUNDLE) ) {
            BundleOutput bundleOutput = new BundleOutput( 2, outputType);
            ClientFactory.writeTerminal( bundleOutput, this);
            return (PersistableBundle) bundleOutput.build();
        }
        return ClientSupport.convertOutput(outputType, this, width, height, charset);
    }

    /**
     * Equality needs matching client ID, no-privileges flag, descriptor and target, current
     * readiness, acquirer, provider, terminal, store, default scheme, cancellation interval,
     * privileges, action table, schemes, currencies, locales and application ID keys. The
     * privilege mask, config, creation time and Aid values are not compared. Because readiness
     * follows quarantine, the result for the same two objects can change over time.
     */
    @Override
    public final boolean equals(Object obj) {
        String clientId;
        SdkDetails descriptor;
        if( obj instanceof ClientCapabilities ) {
            ClientCapabilities clientCapabilities = (ClientCapabilities) obj;
            if(this != obj) {
                clientId = clientCapabilities.clientId;
                descriptor = clientCapabilities.descriptor;
                if( !kotlin.jvm.internal.Intrinsics.areEqual(this.clientId, clientId) || this.noPrivileges != clientCapabilities.noPrivileges || !this.descriptor.equals(descriptor) || this.descriptor.target != descriptor.target || !this.getReadiness().equals(clientCapabilities.getReadiness()) || !kotlin.jvm.internal.Intrinsics.areEqual(acquirer, clientCapabilities.acquirer) || !kotlin.jvm.internal.Intrinsics.areEqual(paymentServiceProvider, clientCapabilities.paymentServiceProvider) || !kotlin.jvm.internal.Intrinsics.areEqual(terminalId, clientCapabilities.terminalId) || !kotlin.jvm.internal.Intrinsics.areEqual(store, clientCapabilities.store) || !kotlin.jvm.internal.Intrinsics.areEqual(defaultScheme, clientCapabilities.defaultScheme) || cancellationInterval != clientCapabilities.cancellationInterval || !kotlin.jvm.internal.Intrinsics.areEqual(privileges, clientCapabilities.privileges) || !kotlin.jvm.internal.Intrinsics.areEqual(supportedActions, clientCapabilities.supportedActions) || !kotlin.jvm.internal.Intrinsics.areEqual(supportedSchemes, clientCapabilities.supportedSchemes) || !kotlin.jvm.internal.Intrinsics.areEqual(supportedCurrencies, clientCapabilities.supportedCurrencies) || !kotlin.jvm.internal.Intrinsics.areEqual(supportedLocales, clientCapabilities.supportedLocales) || !kotlin.jvm.internal.Intrinsics.areEqual(supportedApplicationIds.keySet(), clientCapabilities.supportedApplicationIds.keySet()) )
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the client ID alone, which stays consistent with equals because equal objects must
     * share a client ID.
     */
    @Override
    public final int hashCode() {
        return clientId.hashCode();
    }

    @Override
    public final String toString() {
        return (String) ((kotlin.Lazy) stringOutput).getValue();
    }
}
