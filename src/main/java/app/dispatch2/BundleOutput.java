/*
 * Flattens arbitrary values into a PersistableBundle using dotted keys, acting as the
 * bundle-shaped OutputBuilder. apply and putSafe write into the shared bundle field. putValue
 * dispatches on the runtime type of each value and either stores it directly or splits it into
 * sub-keys such as key.alpha2 or key.time, recursing through putValueDefault for nested parts.
 * create hands the filled bundle back. ResultMapper values are built in a fresh builder from reset
 * and stored as one value, while collections, arrays and maps become child bundles keyed by
 * position or by map key.
 */
package app.dispatch2;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.PersistableBundle;

import app.model.AcquirerImpl;
import app.model.LoyaltyTokenImpl;
import app.model.ReceiptTokenImpl;
import client.internal.Named;
import client.internal.ServerTime;
import app.dispatch.Field;
import app.ipc.ChunkRange;
import format.Formatter2;
import text.Strings;
import bundles.ObjectPool;

import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.CardToken;
import io.renbeza.client.domain.Country;
import io.renbeza.client.domain.PaymentServiceProvider;
import io.renbeza.client.domain.Scheme;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class BundleOutput extends OutputBuilder {
    /**
     * Root container that every top-level apply writes into and that create returns; its object is
     * read back as a PersistableBundle.
     */
    public final ObjectPool bundle = new ObjectPool(new PersistableBundle(), 6);

    // Bit 4 of the mask resets the flag to false.
    public static void putValueDefault(BundleOutput bundleOutput, ObjectPool objectPool, String str, Object obj, boolean z, int i) {
        bundleOutput.putValue(objectPool, str, obj, (i & 4) != 0 ? false : z, null);
    }

    /**
     * Writes each element under its position as a string key, "0", "1" and so on, into a fresh
     * child pool, then stores that child under str. Elements go through putValue with keepEmpty
     * false, so nulls leave gaps: [a, null, b] produces keys "0" and "2" only. An empty result is
     * stored as null unless z is true.
     */
    public final void putIterable(ObjectPool objectPool, String str, Iterable iterable, boolean z) {
        ObjectPool objectPool2 = new ObjectPool(null, 7);
        int i = 0;
        for (Object obj : iterable) {
            int i2 = i + 1;
            // i turns negative only after Integer.MAX_VALUE elements; throwIndexOverflow then
            // throws, so the throw null is never reached.
            if (i < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
            putValueDefault(this, objectPool2, String.valueOf(i), obj, false, 12);
            i = i2;
        }
        Object t = objectPool2.object;
        PersistableBundle persistableBundle = (PersistableBundle) t;
        if (!z) {
            if (persistableBundle.isEmpty()) {
                persistableBundle = null;
            }
        }
        objectPool.put(str, persistableBundle);
    }

    @Override
    public final OutputBuilder reset() {
        // Mask 2 leaves bit 1 clear, so the new builder keeps this builder's outputType but starts
        // with its own empty bundle.
        return new BundleOutput(2, this.outputType);
    }

    @Override
    public final void apply(String str, Object obj, boolean z) {
        // Passed as a first attempt, so one retry is allowed on concurrent modification.
        putSafe(str, obj, z, false);
    }

    @Override
    public final Object create() {
        return (PersistableBundle) this.bundle.object;
    }

    public BundleOutput(int i, OutputType outputType) {
        // Bit 1 of the mask discards the outputType argument and uses OutputTypes.BUNDLE instead;
        // with bit 1 clear the argument is kept.
        super(OutputTypes.BUNDLE, (i & 1) != 0 ? OutputTypes.BUNDLE : outputType);
    }

    // Retries once when the value changed while it was being written.
    public final void putSafe(String str, Object obj, boolean z, boolean z2) {
        try {
            // Mask 8 keeps z as given, so a top-level null is written as the string "null" when z
            // is true and skipped otherwise.
            putValueDefault(this, this.bundle, str, obj, z, 8);
        } catch (ConcurrentModificationException e) {
            // z2 marks the retry; a second ConcurrentModificationException propagates to the
            // caller.
            if (!z2) {
                putSafe(str, obj, z, true);
                return;
            }
            throw e;
        }
    }

    /**
     * Type checks run in a fixed order and the first match wins, so a value that is both a
     * ResultMapper and an Output goes through mapResult only. index is forwarded to mapResult and
     * toOutput; within this class it is non-null only for map entries, where it is the entry's
     * iteration position.
     */
    public final void putValue(ObjectPool target, String key, Object value, boolean keepEmpty, Integer index) {
        if (value == null) {
            // A null is kept as the literal string "null" only when keepEmpty is set; otherwise
            // nothing is written for the key.
            if (keepEmpty) {
                target.put(key, "null");
                return;
            }
        } else {
            if (value instanceof ResultMapper) {
                ResultMapper source = (ResultMapper) value;
                // The nested builder comes from reset, so the mapper writes into its own empty
                // bundle, which is then stored as one value under key.
                OutputBuilder nested = reset();
                source.mapResult(nested, index);
                target.put(key, nested.build());
                return;
            }
            if (value instanceof OutputBuilder) {
                // The builder is built first and its result re-dispatched, so whatever it produces
                // is flattened by the same rules.
                putValue(target, key, ((OutputBuilder) value).build(), keepEmpty, index);
                return;
            }
            if (value instanceof Output) {
                target.put(key, ((Output) value).toOutput(outputType, index));
                return;
            }
            boolean isCountry = value instanceof Country;
            // display stays null unless a localised type is configured and the lookup gives a
            // name; while it is null, no .display key is written and the method ends after the
            // other sub-keys.
            Object display = null;
            if (isCountry) {
                String alpha2Key = Strings.concat(key, ".alpha2");
                Country country = (Country) value;
                target.put(alpha2Key, country.getAlpha2());
                target.put(key + ".alpha3", country.getAlpha3());
                target.put(key + ".numeric", country.getNumeric());
                // Language goes through putValueDefault with keepEmpty dropped, so a null language
                // writes no key.
                putValueDefault(this, target, key + ".language", country.getLanguage(), false, 12);
                LocalisedOutputType type = getLocalisedType();
                if (type != null) {
                    display = country.forDisplayCountry(OutputUtil.component1(type));
                }
                if (display != null) {
                    target.put(key + ".display", display);
                    return;
                }
            } else if (value instanceof Currency) {
                String codeKey = Strings.concat(key, ".code");
                Currency currency = (Currency) value;
                target.put(codeKey, currency.getCurrencyCode());
                target.put(key + ".numeric", currency.getNumericCode());
                LocalisedOutputType type = getLocalisedType();
                if (type != null) {
                    display = currency.getDisplayName(OutputUtil.component1(type));
                }
                if (display != null) {
                    target.put(key + ".display", display);
                    return;
                }
            } else if (value instanceof Date) {
                String timeKey = Strings.concat(key, ".time");
                Date date = (Date) value;
                // Each date yields up to four keys: epoch milliseconds in .time, a UTC text from
                // Formatter2 in .timeUtc, Date.toString in .timeLocal, and .display only when
                // formatDate returns non-null.
                target.put(timeKey, date.getTime());
                String utcKey = key + ".timeUtc";
                SimpleDateFormat format = ServerTime.ISO_FORMAT;
                target.put(utcKey, Formatter2.formatUtc(date.getTime()));
                target.put(key + ".timeLocal", date.toString());
                String formatted = formatDate(date);
                if (formatted != null) {
                    target.put(key + ".display", formatted);
                    return;
                }
            } else if (value instanceof TimeZone) {
                String idKey = Strings.concat(key, ".id");
                TimeZone zone = (TimeZone) value;
                target.put(idKey, zone.getID());
                target.put(key + ".observesDaylightTime", zone.observesDaylightTime());
                LocalisedOutputType type = getLocalisedType();
                if (type != null) {
                    display = zone.getDisplayName(OutputUtil.component1(type));
                }
                if (display != null) {
                    target.put(key + ".display", display);
                    return;
                }
            } else if (value instanceof Amount) {
                String valueKey = Strings.concat(key, ".value");
                Amount amount = (Amount) value;
                // The amount is stored in minor units under .value, while the currency is
                // re-dispatched by its own type, so a java.util.Currency there becomes
                // .currency.code, .currency.numeric and an optional .currency.display.
                target.put(valueKey, amount.getMinor());
                putValueDefault(this, target, key + ".currency", amount.getCurrency(), false, 12);
                String formatted = formatAmount(amount);
                if (formatted != null) {
                    target.put(key + ".display", formatted);
                    return;
                }
            } else {
                if (value instanceof AcquirerImpl) {
                    String idKey = Strings.concat(key, ".id");
                    AcquirerImpl acquirer = (AcquirerImpl) value;
                    target.put(idKey, acquirer.id);
                    target.put(key + ".name", acquirer.name);
                    return;
                }
                if (value instanceof PaymentServiceProvider) {
                    String idKey = Strings.concat(key, ".id");
                    PaymentServiceProvider provider = (PaymentServiceProvider) value;
                    target.put(idKey, provider.getId());
                    target.put(key + ".name", provider.getName());
                    return;
                }
                if (value instanceof Aid) {
                    String aidKey = Strings.concat(key, ".aid");
                    Aid aid = (Aid) value;
                    target.put(aidKey, aid.getAid());
                    target.put(key + ".name", aid.getName());
                    target.put(key + ".scheme", aid.getScheme());
                    return;
                }
                if (value instanceof ChunkRange) {
                    String chunkKey = Strings.concat(key, ".chunk");
                    ChunkRange range = (ChunkRange) value;
                    target.put(chunkKey, range.chunk);
                    target.put(key + ".start", range.start);
                    target.put(key + ".end", range.end);
                    target.put(key + ".last", range.last);
                    target.put(key + ".capped", range.capped);
                    return;
                }
                // ThreadSnapshot is handled after this block, at the end of the method; every
                // other remaining type is tested inside it.
                if (!(value instanceof ThreadSnapshot)) {
                    if (value instanceof Locale) {
                        String countryKey = Strings.concat(key, ".country");
                        Locale locale = (Locale) value;
                        target.put(countryKey, locale.getCountry());
                        target.put(key + ".language", locale.getLanguage());
                        return;
                    }
                    if (value instanceof Field) {
                        String nameKey = Strings.concat(key, ".name");
                        Field setting = (Field) value;
                        target.put(nameKey, setting.name);
                        target.put(key + ".value", setting.displayValue());
                        return;
                    }
                    // types whose last part is written as a nested value
                    String nestedKey;
                    // Branches that set nestedKey and nestedValue fall through to one
                    // putValueDefault call at the end of this block, so that last part is
                    // flattened by its own type with nulls skipped.
                    Object nestedValue;
                    if (value instanceof LoyaltyTokenImpl) {
                        String tokenKey = Strings.concat(key, ".token");
                        LoyaltyTokenImpl token = (LoyaltyTokenImpl) value;
                        target.put(tokenKey, token.token);
                        target.put(key + ".partialPan", token.partialPan);
                        // The scheme is re-dispatched by type, so a Scheme value expands to
                        // .scheme.id and .scheme.name.
                        putValueDefault(this, target, key + ".scheme", token.scheme, false, 12);
                        nestedKey = Strings.concat(key, ".aid");
                        nestedValue = token.aid;
                    } else if (value instanceof ReceiptTokenImpl) {
                        String tokenKey = Strings.concat(key, ".token");
                        ReceiptTokenImpl token = (ReceiptTokenImpl) value;
                        target.put(tokenKey, token.token);
                        nestedKey = key + ".scheme";
                        nestedValue = token.scheme;
                    } else if (value instanceof CardToken) {
                        String tokenKey = Strings.concat(key, ".token");
                        CardToken token = (CardToken) value;
                        target.put(tokenKey, token.getToken());
                        nestedKey = key + ".paymentServiceProvider";
                        // A PaymentServiceProvider here ends up as .paymentServiceProvider.id and
                        // .paymentServiceProvider.name.
                        nestedValue = token.getProvider();
                    } else {
                        if (value instanceof Scheme) {
                            String idKey = Strings.concat(key, ".id");
                            Scheme scheme = (Scheme) value;
                            target.put(idKey, scheme.getId());
                            target.put(key + ".name", scheme.getName());
                            return;
                        }
                        if (value instanceof ServerTime) {
                            String serverKey = Strings.concat(key, ".server");
                            ServerTime time = (ServerTime) value;
                            // reference serves as the device clock reading paired with the server
                            // time; both are written as full Date expansions under .device and
                            // .server.
                            long deviceTime = time.reference;
                            long serverTime = time.time;
                            putValueDefault(this, target, serverKey, new Date(serverTime), false, 12);
                            putValueDefault(this, target, Strings.concat(key, ".device"), new Date(deviceTime), false, 12);
                            String estimatedKey = Strings.concat(key, ".estimated");
                            long currentTimeMillis = System.currentTimeMillis();
                            long l = 0L;
                            // server time advanced by the device time elapsed since it was received
                            if (serverTime != 0L) {
                                // Example: server 1,000,000, reference 999,000 and a current clock
                                // of 1,005,000 give elapsed 6,000 and an estimate of 1,006,000. A
                                // clock that went backwards gives a negative elapsed time, clamped
                                // to 0 by l, so the estimate never falls below the server time.
                                // With serverTime 0 the estimate is the device's current clock.
                                long elapsed = currentTimeMillis - deviceTime;
                                currentTimeMillis = (elapsed >= 0L ? elapsed : l) + serverTime;
                            }
                            putValueDefault(this, target, estimatedKey, new Date(currentTimeMillis), false, 12);
                            // The device's default zone is written alongside and expanded through
                            // the TimeZone branch.
                            putValueDefault(this, target, Strings.concat(key, ".timeZone"), TimeZone.getDefault(), false, 12);
                            target.put(Strings.build(new StringBuilder(), key, ".skew"), time.getSkew(TimeUnit.MILLISECONDS));
                            return;
                        }
                        if (value instanceof ErrorInfo) {
                            String codeKey = Strings.concat(key, ".code");
                            ErrorInfo message = (ErrorInfo) value;
                            target.put(codeKey, message.code);
                            target.put(key + ".message", message.message);
                            // A java.util.Locale here is flattened into .locale.country and
                            // .locale.language.
                            nestedKey = key + ".locale";
                            nestedValue = message.locale;
                        } else {
                            // kotlin.Pair values are written after this chain, under .name and .value.
                            if (!(value instanceof kotlin.Pair)) {
                                if (value instanceof ComponentName) {
                                    String packageKey = Strings.concat(key, ".packageName");
                                    ComponentName name = (ComponentName) value;
                                    target.put(packageKey, name.getPackageName());
                                    target.put(key + ".className", name.getClassName());
                                    return;
                                }
                                if (value instanceof Named) {
                                    // Named, Enum and Class values collapse to one string under
                                    // the key itself, with no sub-keys.
                                    target.put(key, ((Named) value).getName());
                                    return;
                                }
                                if (value instanceof Enum) {
                                    target.put(key, ((Enum) value).name());
                                    return;
                                }
                                if (value instanceof Class) {
                                    target.put(key, ((Class) value).getName());
                                    return;
                                }
                                if (value instanceof Collection) {
                                    // Collections keep the caller's keepEmpty, unlike nested
                                    // parts, so an empty collection is stored as an empty child
                                    // bundle only when keepEmpty is true.
                                    putIterable(target, key, (Iterable) value, keepEmpty);
                                    return;
                                }
                                List list;
                                // Each array type is wrapped as a list view and written like a
                                // collection; object arrays are checked first, then each primitive
                                // type in turn.
                                if (value instanceof Object[]) {
                                    list = kotlin.collections.ArraysKt.asList((Object[]) value);
                                } else if (value instanceof int[]) {
                                    int[] is = (int[]) value;
                                    list = kotlin.collections.ArraysKt.asList(is);
                                } else if (value instanceof long[]) {
                                    long[] ls = (long[]) value;
                                    list = kotlin.collections.ArraysKt.asList(ls);
                                } else {
                                    boolean isBytes = value instanceof byte[];
                                    int i = 0;
                                    if (isBytes) {
                                        byte[] bs = (byte[]) value;
                                        list = kotlin.collections.ArraysKt.asList(bs);
                                    } else if (value instanceof short[]) {
                                        short[] ss = (short[]) value;
                                        list = kotlin.collections.ArraysKt.asList(ss);
                                    } else if (value instanceof double[]) {
                                        double[] ds = (double[]) value;
                                        list = kotlin.collections.ArraysKt.asList(ds);
                                    } else if (value instanceof char[]) {
                                        list = kotlin.collections.ArraysKt.asList((char[]) value);
                                    } else {
                                        if (!(value instanceof boolean[])) {
                                            if (value instanceof Map) {
                                                // Map entries go into a child bundle under
                                                // String.valueOf of each map key, so distinct keys
                                                // with equal string forms, such as 1 and "1", share
                                                // one key. Each entry passes its iteration position
                                                // as index and keepEmpty false, so null values are
                                                // dropped.
                                                ObjectPool entries = new ObjectPool(null, 7);
                                                for (Object item : ((Map) value).entrySet()) {
                                                    int next = i + 1;
                                                    if (i < 0) {
                                                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                                                        throw null;
                                                    }
                                                    Map.Entry entry = (Map.Entry) item;
                                                    Object entryKey = entry.getKey();
                                                    Object entryValue = entry.getValue();
                                                    putValue(entries, String.valueOf(entryKey), entryValue, false, i);
                                                    i = next;
                                                }
                                                BaseBundle result = (PersistableBundle) entries.object;
                                                // display is still null on this path, so an empty
                                                // map is stored as null unless keepEmpty is true.
                                                target.put(key, keepEmpty || !result.isEmpty() ? result : display);
                                                return;
                                            }
                                            // Any type not matched above, such as a String or a
                                            // boxed number, is stored as it is.
                                            target.put(key, value);
                                            return;
                                        }
                                        boolean[] zs = (boolean[]) value;
                                        list = kotlin.collections.ArraysKt.asList(zs);
                                    }
                                }
                                putIterable(target, key, list, keepEmpty);
                                return;
                            }
                            String nameKey = Strings.concat(key, ".name");
                            kotlin.Pair pair = (kotlin.Pair) value;
                            putValueDefault(this, target, nameKey, pair.getFirst(), false, 12);
                            nestedKey = Strings.concat(key, ".value");
                            nestedValue = pair.getSecond();
                        }
                    }
                    putValueDefault(this, target, nestedKey, nestedValue, false, 12);
                    return;
                }
                String idKey = Strings.concat(key, ".id");
                ThreadSnapshot field = (ThreadSnapshot) value;
                target.put(idKey, field.id);
                target.put(key + ".name", field.name);
                // The unexpected and main flags are written only when true, so an absent key means
                // false.
                if (field.unexpected) {
                    target.put(Strings.concat(key, ".unexpected"), Boolean.TRUE);
                }
                if (field.main) {
                    target.put(Strings.concat(key, ".main"), Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public final String toString() {
        return this.outputType + "=" + this.bundle;
    }
}
