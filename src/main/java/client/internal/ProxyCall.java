/*
 * Bundles many zero-argument Kotlin functions into one class: the kind chosen at construction
 * selects the branch of invoke, and input carries the single object that branch casts and works
 * on. The branches cover guarded lambda calls, building maps, sets and strings from their input,
 * estimating server time, parsing a version suffix, signalling or awaiting a condition, and making
 * debug tags. The Function0 constructor always uses kind 8, which runs the callback and returns
 * Unit.
 */
package client.internal;

import app.dispatch.FieldMap;
import app.dispatch.LocaleKey;
import app.dispatch.LocaleKeys;
import app.dispatch.TaggedLambda;

import app.dispatch2.ActionConfig;
import app.dispatch2.ChunkCursor;
import app.dispatch2.Flags;
import app.dispatch2.ReadOnlyOutputList;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestResolver;
import app.dispatch2.AwaitableAction;
import app.dispatch2.OutputBuilder;
import app.dispatch2.Version;

import app.logging.LogcatLogger;
import app.logging.RenbezaLog;

import text.format.ReceiptTemplate;
import text.format.SelectorList;

import android.os.Looper;
import android.os.Messenger;

import androidx.lifecycle.H_2;
import androidx.lifecycle.S_2;

import kotlin.text.Charsets;

import collections.ArrayUtil;
import collections.MapUtil;

import common.ConfigFactory;
import text.Strings;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import io.renbeza.client.ClientOptions;
import io.renbeza.client.LocalisedOutputType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import kotlin.jvm.internal.Lambda;

import app.ipc.LoggingHandler;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;

import app.transaction2.PingRequest;
import app.transaction2.Pinger;

import format.Formatter2;

public final class ProxyCall extends Lambda implements Function0 {

    public final int kind;
    public final Object input;

    public ProxyCall(int kind, Object input) {
        super(0);
        this.kind = kind;
        this.input = input;
    }

    public ProxyCall(Function0 callback) {
        super(0);
        this.kind = 8;
        this.input = callback;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Any Exception from the lambda is swallowed and reported as a null result.
            case 0: {
                TaggedLambda lambda = (TaggedLambda) input;
                try {
                    return lambda.invoke();
                } catch (Exception e) {
                    return null;
                }
            }
            case 1: {
                Map map = new LinkedHashMap();
                ReceiptTemplate receiptTemplate = (ReceiptTemplate) input;
                ArrayList lines = receiptTemplate.lines;
                int size = lines.size();
                // Only flat selector lists are kept, keyed from 1 in their order of appearance:
                // lines flat, not flat, flat map keys 1 and 2 to the first and third lines.
                int index = 1;
                for (int i = 0; i < size; i++) {
                    SelectorList list = (SelectorList) lines.get(i);
                    if (list.flat) map.put(index++, list);
                }
                return map;
            }
            case 2: {
                FieldMap fields = (FieldMap) input;
                return new ConfigFactory(9, fields);
            }
            case 3: {
                LocaleKey locale = (LocaleKey) input;
                String lang = locale.language;
                String country = locale.country;
                // Keys run from most to least specific and end with the empty key; the linked set
                // drops duplicates while keeping that order.
                LocaleKey[] keys = new LocaleKey[]{LocaleKeys.of(lang, country, locale.locale), ClientSupport.getMessageFormat(lang, country, null, 4), ClientSupport.getMessageFormat(lang, null, null, 6), LocaleKeys.EMPTY};
                LinkedHashSet set = new LinkedHashSet(MapUtil.mapCapacity(4));
                ArrayUtil.toCollection(keys, set);
                return set;
            }
            case 4: {
                TaggedLambda lambda = (TaggedLambda) input;
                byte[] bytes = (byte[]) lambda.invoke();
                // Decodes the lambda's bytes as UTF-8, or returns null when it gives none.
                return bytes != null ? new String(bytes, Charsets.UTF_8) : null;
            }
            case 5: {
                long now = System.currentTimeMillis();
                ServerTime serverTime = ((RenbezaLog) input).config.environmentHolder;
                Long adjusted;
                if (serverTime != null) {
                    // A time of 0 means there is no server time, so the local clock is used as is.
                    // Otherwise the elapsed local time is added to the server time, with negative
                    // elapsed time treated as 0: time 1000, reference 500 and now 800 give 1300.
                    if (serverTime.time == 0L) {
                        adjusted = now;
                    } else {
                        long elapsed = now - serverTime.reference;
                        adjusted = (elapsed >= 0L ? elapsed : 0L) + serverTime.time;
                    }
                } else {
                    adjusted = null;
                }
                // The Pair's first element is the estimate, or null when there is no server time
                // holder; the second is always the local time read above.
                return new Pair(adjusted, now);
            }
            case 6: {
                String text = ((Version) input).suffix;
                Integer value = ClientSupport.parseIntOrNull(10, text);
                // Retries with 16 as the first argument only when the call with 10 gives null, and
                // returns 0 when both do.
                if (value == null) value = ClientSupport.parseIntOrNull(16, text);
                return value != null ? value.intValue() : 0;
            }
            case 7: {
                ActionConfig config = (ActionConfig) input;
                Flags flags = config.retry;
                ArrayList actions = config.listeners;
                RequestResolver resolver = config.runner;
                return flags + ": " + actions + ": " + resolver;
            }
            case 8: {
                ((Function0) input).invoke();
                return Unit.INSTANCE;
            }
            case 9: {
                OutputBuilder outputBuilder = (OutputBuilder) input;
                LocalisedOutputType type = outputBuilder.getLocalisedType();
                return type != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, type.getLocale()) : null;
            }
            case 10: {
                AwaitableAction action = (AwaitableAction) input;
                action.getCond$renbeza_client_release().signal();
                return Unit.INSTANCE;
            }
            case 11: {
                ReadOnlyOutputList list = (ReadOnlyOutputList) input;
                return new ChunkCursor(list.source.range);
            }
            case 12: {
                ClientOptions options = (ClientOptions) input;
                return options;
            }
            case 13: {
                RequestDispatcher dispatcher = (RequestDispatcher) input;
                return dispatcher.getTimersSource();
            }
            case 14: {
                Condition condition = (Condition) input;
                try {
                    // Waits at most one second: true when signalled in time, false on timeout, and
                    // null if the wait is interrupted.
                    return Boolean.valueOf(condition.await(1L, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    return null;
                }
            }
            case 15: {
                return H_2.e((S_2) input);
            }
            case 16: {
                LoggingHandler loggingHandler = (LoggingHandler) input;
                // When the owner yields no client, the fixed tag "mbh" is returned. Otherwise the
                // tag joins the log tag with the identity hashes of the messenger's binder and of
                // the looper.
                MessengerClient messengerClient = (MessengerClient) loggingHandler.owner.get();
                if (messengerClient != null) {
                    String tag = messengerClient.logTag + ":" + System.identityHashCode(((Messenger) messengerClient.messengerLazy.getValue()).getBinder()) + ":" + (System.identityHashCode(messengerClient.looper));
                    if (tag != null) return tag;
                }
                return "mbh";
            }
            case 17: {
                MessageKey key = (MessageKey) input;
                // Formats the key as minor, a hyphen, then major, in that order.
                return key.minor + "-" + key.major;
            }
            case 18: {
                PingRequest request = (PingRequest) input;
                Pinger pinger = request.owner;
                SimpleName lock = pinger.string;
                // Runs the named call while holding the pinger's name object, so other code
                // synchronized on that object is held off meanwhile.
                synchronized (lock) {
                    Formatter2.invokeNamed(lock, null, new TaggedLambda(request, pinger, 20), 5);
                }
                return Unit.INSTANCE;
            }
            default: {
                // Any kind not listed above expects a Logcat logger and puts the class name of its
                // log options inside "LogCatDelegate[...]".
                return Strings.wrap("LogCatDelegate[", Formatter2.classOf(((LogcatLogger) input).logOptions).getName(), "]");
            }
        }
    }
}
