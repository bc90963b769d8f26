/*
 * Supplies default conversions between client state and PersistableBundle sections; implementors
 * only provide the logger and the RenbezaClient. buildRequestBundle writes session, descriptor,
 * integrator, time, activity and request sections into the caller's bundle. It draws on the client
 * manager, the request info, the request, its options and the status code computed by
 * RequestBuilder.build. readStatusCode and parseResponse read values back from received bundles.
 * Both return 0 or null for a null or empty bundle or when reading throws, logging the throwable
 * when a logger exists.
 */
package app.transaction2;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;

import app.bundle.BundleHelper;
import app.discovery.ActivityResolver;
import app.dispatch2.AppSdkInfo;
import app.dispatch2.RenbezaClient;
import app.dispatch2.ClientManagerImpl;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestOptionsImpl;
import app.dispatch2.SdkDetails;
import app.dispatch2.ClientCapabilities;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.ipc.Version;
import kotlin.Lazy;
import client.internal.AppProvider;
import client.internal.ClientSupport;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.RenbezaTarget;
import java.util.Arrays;
import java.util.Locale;
import keys.ActivityKeys;
import keys.BundleKey;
import keys.DescriptorKeys;
import keys.IntegratorKeys;
import keys.PayloadKeys;
import keys.SessionKeys;
import keys.TimeKeys;
import keys.TransactionSections;
import runtime.Objects2;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import pool.ObjectPool;
import logging.ExtendedLogger;
import app.transaction.SupportUtils;
import text.Strings;

public interface TransactionBundles {
    ExtendedLogger getLog();

    RenbezaClient getClient();

    default int readStatusCode(@Nullable PersistableBundle b) {
        ExtendedLogger log = getLog();

        try {
            if (b == null || b.isEmpty()) {
                return 0;
            } else {
                // The value must be a String; another type makes the cast throw, which reaches the
                // catch below and returns 0.
                String str = (String) BundleHelper.getValue(b, PayloadKeys.status);
                return str == null ? 0 : Strings.toInt(str);
            }
        } catch (Throwable t) {
            if (log != null) {
                log.logFull(6, t, "__36e1917b436a38ed97895f70c6558f36b8e0eab23f2bf2ccf9cc042047a3d37e__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", b, t);
            }
            return 0;
        }
    }

    /**
     * Fills and returns target itself. The session and descriptor sections are passed to putValue
     * as null when sessionId or the client manager's descriptor is missing. The integrator, time,
     * activity and request sections are always new bundles.
     */
    default PersistableBundle buildRequestBundle(@Nullable String sessionId, @Nullable RequestInfo req,
            @Nullable RequestImpl request, @Nullable RequestOptionsImpl opt, int status,
            @NotNull PersistableBundle target, @NotNull Version version) {
        // getClient() must be non-null, and cm.integrator is dereferenced below without a check.
        ClientManagerImpl cm = getClient().getClientManager();
        BundleKey sessionKey = TransactionSections.session;
        Long noTimeout = null;
        PersistableBundle sessionBundle;
        if (sessionId != null) {
            sessionBundle = new PersistableBundle();
            BundleHelper.putValue(sessionBundle, SessionKeys.id, sessionId);
            // Besides the session id, stores the id of the client log's current record.
            BundleHelper.putValue(sessionBundle, SessionKeys.logSessionId, getClient().getLog().getRecord().id());
        } else {
            sessionBundle = null;
        }
        BundleHelper.putValue(target, sessionKey, sessionBundle);

        BundleKey descriptorKey = TransactionSections.descriptor;
        AppSdkInfo descriptor = cm.getDescriptor();
        PersistableBundle descriptorBundle;
        if (descriptor == null) {
            descriptorBundle = null;
        } else {
            descriptorBundle = new PersistableBundle();
            String clientId = String.valueOf(descriptor.clientId);
            // Untrusted client ids are marked with a trailing star
            String shownClientId = !descriptor.clientIdTrusted ? Strings.concat(clientId, "*") : clientId;
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.clientId, shownClientId);
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.appId, descriptor.appId);
            BundleKey appNameKey = DescriptorKeys.appName;
            BundleHelper.putValue(descriptorBundle, appNameKey, descriptor.getAppName());
            BundleKey appVersionKey = DescriptorKeys.appVersion;
            BundleHelper.putValue(descriptorBundle, appVersionKey, descriptor.getAppVersion());
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.appPackage, descriptor.packageName);
            BundleHelper.putValue(descriptorBundle, appNameKey, descriptor.getAppName());
            BundleHelper.putValue(descriptorBundle, appVersionKey, descriptor.getAppVersion());
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.installId, (String) descriptor.platformInfo.getValue());
            // The deviceId value comes from a kotlin Lazy, so the first getValue computes it.
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.deviceId, (String) ((Lazy) descriptor.capabilityCache).getValue());
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.sdkName, descriptor.sdkName);
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.sdkVersion, descriptor.getSdkVersion());
            // The platform version is written as four separate entries; parseResponse reads these
            // same keys back into a Version.
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.major, descriptor.getPlatformVersion().major);
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.minor, descriptor.getPlatformVersion().minor);
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.suffix, descriptor.getPlatformVersion().suffix);
            BundleHelper.putValue(descriptorBundle, DescriptorKeys.revision, descriptor.getPlatformVersion().revision);
        }
        BundleHelper.putValue(target, descriptorKey, descriptorBundle);

        BundleKey integratorKey = TransactionSections.integrator;
        Integrator i = cm.integrator;
        PersistableBundle integratorBundle = new PersistableBundle();
        String id = i.getId();
        String merchant = i.getMerchant();
        int[] secret = cm.integrator.getSecret();
        // The array placed in the bundle is a fresh copy, not the array object returned by
        // getSecret.
        int[] secretCopy = Arrays.copyOf(secret, secret.length);
        IntegratorEnvironment environment = i.getEnvironment();
        BundleHelper.putValue(integratorBundle, IntegratorKeys.id, id);
        BundleHelper.putValue(integratorBundle, IntegratorKeys.merchant, merchant);
        BundleHelper.putValue(integratorBundle, IntegratorKeys.secret, secretCopy);
        // Stored as the environment name, a colon, then its description.
        BundleHelper.putValue(integratorBundle, IntegratorKeys.environment,
                ClientSupport.environmentName(environment) + ":" + environment.getDescription());
        BundleHelper.putValue(target, integratorKey, integratorBundle);

        boolean stale = false;
        boolean skipActivity;
        // The shared flag is read under the options' own lock. Only Boolean.TRUE suppresses the
        // activity; null or FALSE let it through.
        if (opt != null) {
            Boolean immutable;
            synchronized (opt) {
                immutable = opt.getSharedFlag();
            }
            skipActivity = Objects2.areEqual(immutable, Boolean.TRUE);
        } else {
            skipActivity = false;
        }
        ComponentName activityToResume;
        if (skipActivity || opt == null) {
            activityToResume = null;
        } else {
            activityToResume = opt.getActivityToResume();
        }
        if (activityToResume != null) {
            ActivityResolver application = (ActivityResolver) cm.connectionLazy.getValue();
            boolean exported = false;
            try {
                PackageManager packageManager = ((AppProvider) application.provider).getApplication().getPackageManager();
                // On API 33 and later, the ComponentInfoFlags overload is used, and earlier the
                // int overload, with the same flags value. Any exception, such as
                // NameNotFoundException for an unknown component, leaves exported false.
                exported = (Build.VERSION.SDK_INT >= 33
                        ? packageManager.getActivityInfo(activityToResume, PackageManager.ComponentInfoFlags.of(131072))
                        : packageManager.getActivityInfo(activityToResume, 131072)).exported;
            } catch (Exception ignored) {
            }
            // Only exported activities can be resumed by the other app
            if (!exported) {
                activityToResume = null;
            }
        }

        BundleKey timeKey = TransactionSections.time;
        PersistableBundle timeBundle = new PersistableBundle();
        // Wall-clock time of building, in milliseconds since the epoch.
        BundleHelper.putValue(timeBundle, TimeKeys.timestamp, System.currentTimeMillis());
        BundleHelper.putValue(target, timeKey, timeBundle);

        BundleKey activityKey = TransactionSections.activity;
        PersistableBundle activityBundle = new PersistableBundle();
        // caller is the descriptor's package even when no activity is resumed. The class, package
        // and token entries are null unless an exported activity survived the checks above.
        BundleHelper.putValue(activityBundle, ActivityKeys.caller, descriptor != null ? descriptor.packageName : null);
        BundleHelper.putValue(activityBundle, ActivityKeys.className, activityToResume != null ? activityToResume.getClassName() : null);
        BundleHelper.putValue(activityBundle, ActivityKeys.packageName, activityToResume != null ? activityToResume.getPackageName() : null);
        BundleHelper.putValue(activityBundle, ActivityKeys.token, activityToResume == null || opt == null ? null : opt.getToken());
        BundleHelper.putValue(target, activityKey, activityBundle);

        BundleKey requestKey = TransactionSections.request;
        PersistableBundle requestBundle = new PersistableBundle();
        // Without request info, this section holds only the reference, status, locale,
        // processing-updates, stale and switch-back entries.
        if (req != null) {
            BundleHelper.putValue(requestBundle, PayloadKeys.id, req.id);
            BundleKey messageKeyKey = PayloadKeys.messageKey;
            MessageKey key = req.messageKey;
            Integer packedKey;
            if (key != null) {
                // Code in the high bits, sub code in the low byte
                int high = key.major << 8;
                // For example, major 3 and minor 5 give (3 << 8) | 5 = 773; a minor above 255
                // would spill into the major's bits.
                packedKey = key.minor | high;
            } else {
                packedKey = null;
            }
            BundleHelper.putValue(requestBundle, messageKeyKey, packedKey);
            BundleHelper.putValue(requestBundle, PayloadKeys.code, req.posType);
            BundleHelper.putValue(requestBundle, PayloadKeys.name, req.sessionId);
            BundleHelper.putValue(requestBundle, PayloadKeys.label, req.timestamp);
            BundleHelper.putValue(requestBundle, PayloadKeys.attributes, BundleHelper.toBundle(req.range));
            BundleHelper.putValue(requestBundle, PayloadKeys.flags, req.expiry);
            BundleHelper.putValue(requestBundle, PayloadKeys.reference, req.priority);
        }
        BundleHelper.putValue(requestBundle, PayloadKeys.reference, request != null ? request.callbackCode : null);
        BundleKey statusKey = PayloadKeys.status;
        String statusName;
        // RequestBuilder.build passes 1 to 3. Code 4 maps to ABORTED, and any other value throws
        // NullPointerException.
        switch (status) {
            case 1:
                statusName = "SUCCEEDED";
                break;
            case 2:
                statusName = "ACK";
                break;
            case 3:
                statusName = "FAILED";
                break;
            case 4:
                statusName = "ABORTED";
                break;
            default:
                throw new NullPointerException();
        }
        BundleHelper.putValue(requestBundle, statusKey, statusName);
        BundleKey localeKey = PayloadKeys.locale;
        String languageTag;
        Locale locale;
        if (opt != null && (locale = opt.getAppLocale()) != null) {
            // Stored as a BCP 47 tag such as en-US; null when there are no options or no app
            // locale.
            languageTag = locale.toLanguageTag();
        } else {
            languageTag = null;
        }
        BundleHelper.putValue(requestBundle, localeKey, languageTag);
        BundleKey processingUpdatesKey = PayloadKeys.processingUpdates;
        boolean processing;
        Boolean processingUpdates;
        // Missing options and a null flag both give false.
        if (opt != null && (processingUpdates = opt.getProcessingUpdates()) != null) {
            processing = processingUpdates;
        } else {
            processing = false;
        }
        BundleHelper.putValue(requestBundle, processingUpdatesKey, processing);
        BundleKey staleKey = PayloadKeys.serviceStale;
        ObjectPool pool = ClientConnector.pool;
        // The capability state is read once and its createdAt is compared with the wall clock.
        // 900000 ms is 15 minutes, so a state created 960000 ms ago marks the service stale;
        // otherwise the still-false stale local is stored.
        ClientCapabilities state = SupportUtils.getCapabilities();
        // The service counts as stale when unknown, not ready, not bound or bound for more than 15 minutes
        BundleHelper.putValue(requestBundle, staleKey,
                state == null || !state.getReadiness().ready || !SupportUtils.isConnected()
                        || System.currentTimeMillis() - state.createdAt > 900000L ? true : stale);
        // With no options, noTimeout, a null Long, is stored.
        BundleHelper.putValue(requestBundle, PayloadKeys.switchBackTimeout, opt != null ? opt.getSwitchBackTimeout() : noTimeout);
        BundleHelper.putValue(target, requestKey, requestBundle);
        return target;
    }

    /**
     * Reads the descriptor keys that buildRequestBundle writes in its descriptor section, passing
     * version to each read. service and type are not taken from the bundle but copied straight
     * into the result.
     */
    @Nullable
    default SdkDetails parseResponse(@Nullable PersistableBundle b, @NotNull Version version,
            @NotNull String service, @NotNull RenbezaTarget type) {
        ExtendedLogger log = getLog();

        try {
            if (b == null || b.isEmpty()) {
                return null;
            } else {
                BundleKey revisionKey;
                // This app.dispatch2.Version is a different type from the app.ipc.Version
                // parameter.
                app.dispatch2.Version serviceVersion = new app.dispatch2.Version(
                        ((Number) BundleHelper.requireValue(b, DescriptorKeys.major, version)).intValue(),
                        ((Number) BundleHelper.requireValue(b, DescriptorKeys.minor, version)).intValue(),
                        (String) BundleHelper.requireValue(b, DescriptorKeys.suffix, version),
                        ((Number) BundleHelper.requireValue(b, revisionKey = DescriptorKeys.revision, version)).intValue());
                String sdkName = (String) BundleHelper.requireValue(b, DescriptorKeys.sdkName, version);
                String sdkVersion = (String) BundleHelper.requireValue(b, DescriptorKeys.sdkVersion, version);
                // The revision key is read a second time by name and type; a null result makes
                // intValue throw, which the catch turns into a null return.
                int sdkRevision = ((Number) BundleHelper.getValue(b, revisionKey.name, revisionKey.type, version)).intValue();
                String appName = (String) BundleHelper.requireValue(b, DescriptorKeys.appName, version);
                String appVersion = (String) BundleHelper.requireValue(b, DescriptorKeys.appVersion, version);
                // appId is read without requiring it, so a missing appId leaves the field null
                // instead of failing the parse.
                String appId = (String) BundleHelper.getValue(b, DescriptorKeys.appId);
                return new SdkDetails(serviceVersion, sdkName, sdkVersion, sdkRevision, service, appId, appName, appVersion, type);
            }
        } catch (Throwable t) {
            if (log != null) {
                log.logFull(6, t, "__36e1917b436a38ed97895f70c6558f36b8e0eab23f2bf2ccf9cc042047a3d37e__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", b, t);
            }
            return null;
        }
    }
}
