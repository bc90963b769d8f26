/*
 * Converts payment-client data to and from PersistableBundle and holds small color, view, window,
 * text and range helpers. Writers go through put into putAny, which maps each Java value onto a
 * bundle type: narrow arrays become int arrays, and collections, maps and bundles become nested
 * bundles. Readers go through getOptional or getRequired into getValue, which narrows those values
 * back; with a Version context a value of the wrong type throws BundleException. The read methods
 * turn any Throwable into null. Acquirers and service providers are interned by ID in the static
 * caches of their model classes, which all threads share.
 */
package app.bundle;

import activity.BaseActivity;
import collections.CollectionUtil;
import color.ColorMath;
import compat.ColorResolver;
import compat.CompatBase;
import app.dispatch2.Failures2;
import app.dispatch2.ErrorInfo;
import app.dispatch2.TierKey;
import app.dispatch2.FailureImpl;
import core.LanguageInfo;
import app.model.AcquirerImpl;
import app.model.AidImpl;
import app.model.PaymentServiceProviderImpl;
import app.model.StoreImpl;
import enums.EnumOrdinals;
import insets.InsetsListener;
import app.ipc.BundleException;
import app.ipc.ChunkRange;
import ipc.ClientInfo;
import app.ipc.Version;
import keyboard.KeyboardController;
import keys.AcquirerKeys;
import keys.BundleKey;
import keys.BundleKeys2;
import keys.RangeKeys;
import keys.ClientInfoKeys;
import keys.LanguageKeys;
import keys.MerchantKeys;
import keys.ProviderKeys;
import keys.SchemeKeys;
import keys.StoreKeys;
import runtime.Objects2;
import parsing.EnumParser;
import kotlin.ranges.IntRange;
import rules.ValueFilter;
import rules.ValueRule;
import rules.ViewState;
import kotlin.text.StringsKt;
import view.InsetsControllerApi30;
import view.InsetsControllerLegacy;
import view.ViewCompatHolder;
import view.ViewInsets;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.ClientUtil;
import io.renbeza.client.Failure;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.DomainUtil;
import io.renbeza.client.domain.PaymentProcessor;
import io.renbeza.client.domain.PaymentProcessors;
import io.renbeza.client.domain.Scheme;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract only for the instance hooks declared below; every static helper works without an
 * instance.
 */
public abstract class BundleHelper {
    public static boolean enabled;
    public static Method reflectMethod;
    /**
     * Each constant pairs a number from 1 to 9 with 1; these are the values the connection code
     * passes as the read context to getRequired, which hands them to BundleException when a value
     * has the wrong type.
     */
    public static final Version CONTEXT_1 = new Version(1, 1);
    public static final Version CONTEXT_2 = new Version(2, 1);
    public static final Version CONTEXT_3 = new Version(3, 1);
    public static final Version CONTEXT_4 = new Version(4, 1);
    public static final Version CONTEXT_5 = new Version(5, 1);
    public static final Version CONTEXT_6 = new Version(6, 1);
    public static final Version CONTEXT_7 = new Version(7, 1);
    public static final Version CONTEXT_8 = new Version(8, 1);
    public static final Version CONTEXT_9 = new Version(9, 1);
    // The protocol versions 1.1 to 1.9 as the connection code names them.
    public static final Version mode1 = CONTEXT_1;
    public static final Version mode2 = CONTEXT_2;
    public static final Version mode3 = CONTEXT_3;
    public static final Version mode4 = CONTEXT_4;
    public static final Version mode5 = CONTEXT_5;
    public static final Version mode6 = CONTEXT_6;
    public static final Version mode7 = CONTEXT_7;
    public static final Version mode8 = CONTEXT_8;
    public static final Version mode9 = CONTEXT_9;

    /**
     * Hooks left to subclasses; none of the static code in this class calls them.
     */
    public abstract ViewPropertyAnimator animateView(View view, int id);

    public abstract boolean evaluate(ValueRule valueRule, Object first, Object second);

    public abstract int getVersion();

    public abstract int measureMargin(View view, ViewGroup.MarginLayoutParams margin);

    public abstract void onTransition(ViewState from, ViewState to);

    public abstract void onThreadSwitch(ViewState state, Thread newThread);

    public abstract boolean matches(ValueRule valueRule, ValueFilter valueFilter);

    public abstract boolean matchesRange(ValueRule valueRule, ViewState start, ViewState end);

    /**
     * Stores the map under the temporary key "_" so that putAny's Map branch builds the nested
     * bundle, then takes that bundle back out. A null map stores nothing, so the lookup yields
     * null and an empty bundle is returned. For example, {"a"=1, "b"=null} gives a bundle holding
     * only a=1, because null keys and values are dropped.
     */
    public static final PersistableBundle mapToBundle(Map<?, ?> map) {
        PersistableBundle result = new PersistableBundle();
        putAny("_", map, result);
        PersistableBundle persistableBundle = result.getPersistableBundle("_");
        return persistableBundle == null ? new PersistableBundle() : persistableBundle;
    }

    /**
     * Returns null for a null or empty bundle, for an ID equal to Scheme.NO_SCHEME's ID, and for
     * any failure while reading.
     */
    public static final Scheme readScheme(PersistableBundle bundle, Version context) {
        if (bundle != null && !bundle.isEmpty()) {
            try {
                // A missing ID makes getRequired return null, and unboxing it throws
                // NullPointerException, which the catch turns into null; a wrong-typed ID throws
                // BundleException and also ends in null.
                int id = ((Number) getRequired(bundle, SchemeKeys.ID, context)).intValue();
                if (id != Scheme.NO_SCHEME.getId()) {
                    return DomainUtil.schemeOf(id, (String) getOptional(bundle, SchemeKeys.NAME));
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Builds a StoreImpl from the merchant keys. Any exception, including a parse error on the ID,
     * yields null rather than a partial object.
     */
    public static final StoreImpl readTransaction(PersistableBundle bundle, Version context) {
        if (bundle != null && !bundle.isEmpty()) {
            try {
                // The ID travels as text and is parsed to long, so a missing or non-numeric ID,
                // such as null or "12a", throws and the method returns null.
                long id = Long.parseLong((String) getRequired(bundle, MerchantKeys.ID, context));
                // getRequired only throws for a wrong type; an absent name, address, city, postal
                // code or country arrives here as null and is passed on to StoreImpl.
                String name = (String) getRequired(bundle, MerchantKeys.NAME, context);
                String address = (String) getRequired(bundle, MerchantKeys.ADDRESS, context);
                String city = (String) getRequired(bundle, MerchantKeys.CITY, context);
                String postalCode = (String) getRequired(bundle, MerchantKeys.POSTAL_CODE, context);
                String country = (String) getRequired(bundle, MerchantKeys.COUNTRY, context);
                Boolean activeValue = (Boolean) getOptional(bundle, MerchantKeys.ACTIVE);
                // A missing ACTIVE flag counts as false.
                boolean active = activeValue != null ? activeValue.booleanValue() : false;
                String aliasValue = (String) getOptional(bundle, MerchantKeys.ALIAS);
                // Alias, phone and email become null when ClientUtil.notAvailable rejects them.
                // The website is kept as read, and like every optional string here it is cut at
                // the first '|'.
                String alias = aliasValue != null && !ClientUtil.notAvailable(aliasValue) ? aliasValue : null;
                String phoneValue = (String) getOptional(bundle, MerchantKeys.PHONE);
                String phone = phoneValue != null && !ClientUtil.notAvailable(phoneValue) ? phoneValue : null;
                String emailValue = (String) getOptional(bundle, MerchantKeys.EMAIL);
                String email = emailValue != null && !ClientUtil.notAvailable(emailValue) ? emailValue : null;
                String website = (String) getOptional(bundle, MerchantKeys.WEBSITE);
                return new StoreImpl(id, alias, name, address, postalCode, city, country, phone, email, website, active);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The theme attribute either points to a color resource (resourceId non-zero), which
     * ColorResolver loads, or holds the color inline in data. defaultColor is returned when the
     * attribute doesn't resolve or the lookup yields null.
     */
    public static int resolveColor(Context context, int attribute, int defaultColor) {
        TypedValue value = CompatBase.resolveAttribute(context, attribute);
        Integer color;
        if (value != null) {
            int resourceId = value.resourceId;
            color = resourceId != 0 ? ColorResolver.getColor(context, resourceId) : value.data;
        } else {
            color = null;
        }
        if (color != null) {
            return color;
        }
        return defaultColor;
    }

    /**
     * Same resolution as resolveColor, but resolveOrThrow receives the view's canonical class name
     * and no default is possible.
     */
    public static int resolveColorOrThrow(View view, int attribute) {
        Context context = view.getContext();
        TypedValue value = CompatBase.resolveOrThrow(view.getContext(), attribute, view.getClass().getCanonicalName());
        int resourceId = value.resourceId;
        if (resourceId != 0) {
            return ColorResolver.getColor(context, resourceId);
        }
        return value.data;
    }

    /**
     * A ColorDrawable gives a one-color list. ColorStateListDrawable exists only from API 29, so
     * the SDK check runs before the instanceof. Any other drawable gives null.
     */
    public static ColorStateList colorStateListOf(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
        }
        if (Build.VERSION.SDK_INT >= 29 && drawable instanceof ColorStateListDrawable) {
            return ((ColorStateListDrawable) drawable).getColorStateList();
        }
        return null;
    }

    // Converts sRGB to CIE XYZ; the color counts as light when Y is above 50%.
    public static boolean isLight(int color) {
        // The value 0 returns false at once. Alpha is ignored, because only the red, green and
        // blue channels are used.
        if (color != 0) {
            // One three-element array per thread is kept in ColorMath's ThreadLocal; it is created
            // on first use and reused afterwards.
            ThreadLocal tempArray = ColorMath.tempArray;
            double[] xyz = (double[]) tempArray.get();
            if (xyz == null) {
                xyz = new double[3];
                tempArray.set(xyz);
            }
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            // The array is shared through ColorMath, so this check throws if something else stored
            // an array of another length in it.
            if (xyz.length != 3) {
                throw new IllegalArgumentException("outXyz must have a length of 3.");
            }
            double redNormalized = red / 255.0;
            double redLinear;
            // This is the sRGB transfer function: below 0.04045 the curve is linear, and above it
            // the power 2.4 applies. For a gray of 128, 128/255 = 0.502, which gives
            // (0.557/1.055)^2.4 ≈ 0.216.
            if (redNormalized < 0.04045) {
                redLinear = redNormalized / 12.92;
            } else {
                redLinear = Math.pow((redNormalized + 0.055) / 1.055, 2.4);
            }
            double greenNormalized = green / 255.0;
            double greenLinear;
            if (greenNormalized < 0.04045) {
                greenLinear = greenNormalized / 12.92;
            } else {
                greenLinear = Math.pow((greenNormalized + 0.055) / 1.055, 2.4);
            }
            double blueNormalized = blue / 255.0;
            double blueLinear;
            if (blueNormalized < 0.04045) {
                blueLinear = blueNormalized / 12.92;
            } else {
                blueLinear = Math.pow((blueNormalized + 0.055) / 1.055, 2.4);
            }
            xyz[0] = (0.1805 * blueLinear + (0.3576 * greenLinear + 0.4124 * redLinear)) * 100.0;
            double luminance = xyz[1] = (0.0722 * blueLinear + (0.7152 * greenLinear + 0.2126 * redLinear)) * 100.0;
            xyz[2] = (blueLinear * 0.9505 + (greenLinear * 0.1192 + redLinear * 0.0193)) * 100.0;
            // Y runs from 0 to 100. White gives (0.0722 + 0.7152 + 0.2126) × 100 = 100 and counts
            // as light; gray 128 gives about 21.6 and does not.
            if (luminance / 100.0 > 0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either test is enough, so a no-break space, which Character.isWhitespace rejects but
     * isSpaceChar accepts, also counts.
     */
    public static boolean isWhitespace(char character) {
        return Character.isWhitespace(character) || Character.isSpaceChar(character);
    }

    /**
     * The overlay's own alpha is scaled by alphaFactor and rounded, then the result is composited
     * over background. For example, alpha 200 with factor 0.5 becomes 100.
     */
    public static int blendColors(int background, int overlay, float alphaFactor) {
        return ColorMath.composite(ColorMath.withAlpha(overlay, Math.round(Color.alpha(overlay) * alphaFactor)), background);
    }

    // Only walks up the parent chain; no hint text is set.
    public static void checkHintText(EditorInfo info, InputConnection connection, TextView view) {
        if (connection != null && info.hintText == null) {
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            }
        }
    }

    /**
     * Resolves the processor in three steps: first from processorName, then from the PROCESSOR
     * key, and otherwise from the NAME value parsed through EnumParser into PaymentProcessors. Any
     * exception yields null.
     */
    public static final AcquirerImpl readAcquirer(PersistableBundle bundle, String processorName, Version context) {
        if (bundle != null && !bundle.isEmpty()) {
            try {
                String name = (String) getOptional(bundle, AcquirerKeys.NAME);
                ConcurrentHashMap cache = AcquirerImpl.cache;
                // A missing ID is null, and ConcurrentHashMap rejects null keys, so the lookup
                // below throws and the method returns null.
                String id = (String) getRequired(bundle, AcquirerKeys.ID, context);
                PaymentProcessor processor = DomainUtil.processor(processorName);
                if (processor == null) {
                    String processorValue = (String) getOptional(bundle, AcquirerKeys.PROCESSOR);
                    String processorKey = processorValue == null ? name : processorValue;
                    processor = (PaymentProcessor) EnumParser.INSTANCE.parse(PaymentProcessors.class, processorKey);
                }
                ConcurrentHashMap acquirers = AcquirerImpl.cache;
                // The acquirer is interned by ID. If two threads race, putIfAbsent keeps the first
                // instance and the loser adopts it. Once an ID is cached, its first name and
                // processor stay even if a later bundle carries different ones.
                Object acquirer = acquirers.get(id);
                if (acquirer == null) {
                    // Without a NAME, the processor's own name is used.
                    acquirer = new AcquirerImpl(id, name == null ? processor.getName() : name, processor);
                    Object existing = acquirers.putIfAbsent(id, acquirer);
                    if (existing != null) {
                        acquirer = existing;
                    }
                }
                return (AcquirerImpl) acquirer;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Interns by StoreKeys.ID in the shared PaymentServiceProviderImpl cache, with the same get,
     * putIfAbsent and adopt pattern as readAcquirer. A missing ID throws inside the map lookup and
     * yields null.
     */
    public static final PaymentServiceProviderImpl readMerchant(PersistableBundle bundle, Version context) {
        if (bundle != null && !bundle.isEmpty()) {
            try {
                ConcurrentHashMap cache = PaymentServiceProviderImpl.cache;
                String id = (String) getRequired(bundle, StoreKeys.ID, context);
                String name = (String) getOptional(bundle, StoreKeys.NAME);
                ConcurrentHashMap stores = PaymentServiceProviderImpl.cache;
                Object store = stores.get(id);
                if (store == null) {
                    // A name that ClientUtil.notAvailable rejects is stored as null.
                    store = new PaymentServiceProviderImpl(id, ClientUtil.notAvailable(name) ? null : name);
                    Object existing = stores.putIfAbsent(id, store);
                    if (existing != null) {
                        store = existing;
                    }
                }
                return (PaymentServiceProviderImpl) store;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Remote-tier codes are reported as negatives. A non-negative code on a non-local tier, for
     * example 42, becomes -42 with the flag cleared; negative codes and local-tier codes are
     * returned unchanged. Code 0 is also rebuilt, as 0 with the flag false.
     */
    public static final TierKey toRemoteError(FailureImpl failure) {
        TierKey error = failure.codes.primary;
        Tier tier = error.tier;
        if (!tier.getLocal()) {
            int code = error.code;
            if (code >= 0) {
                error = new TierKey(-code, tier, false);
            }
        }
        return error;
    }

    /**
     * Yields the secondary error code, normalised like toRemoteError, or a local-tier code built
     * from fallbackCode when there is none.
     */
    public static final TierKey detailedErrorOf(Failure failure, Integer fallbackCode) {
        TierKey detailed;
        if (failure instanceof FailureImpl) {
            detailed = ((FailureImpl) failure).codes.secondary;
            // A FailureImpl without a secondary code returns null here, without using
            // fallbackCode.
            if (detailed == null) {
                return null;
            }
            int code = detailed.code;
            // A secondary code of 0 counts as absent, so the fallback applies. Negation keeps the
            // original flag.
            if (code != 0) {
                Tier tier = detailed.tier;
                if (!tier.getLocal() && code >= 0) {
                    detailed = new TierKey(-code, tier, detailed.flag);
                }
            } else {
                detailed = null;
            }
        } else {
            Integer detailedCode = failure.getDetailedCode();
            if (detailedCode != null && detailedCode.intValue() != 0) {
                // For other Failure types the detailed code is always negated and paired with the
                // failure's origin. For example, 7 becomes -7.
                detailed = Failures2.newCodeInfo(-detailedCode.intValue(), failure.getOrigin());
            } else {
                detailed = null;
            }
        }
        if (detailed == null) {
            if (fallbackCode == null) {
                return null;
            }
            detailed = Failures2.newCodeInfo(fallbackCode, Tier.LOCAL);
        }
        return detailed;
    }

    /**
     * Reads element number index of a collection that putAny stored, whose keys are "0-", "1-" and
     * so on. It returns null when that element was null and therefore skipped, or when it isn't a
     * nested bundle.
     */
    public static final PersistableBundle getIndexed(PersistableBundle bundle, int index) {
        Object value = bundle.get(index + "-");
        if (value instanceof PersistableBundle) {
            return (PersistableBundle) value;
        }
        return null;
    }

    /**
     * Null fields are skipped by put, and empty strings are dropped by putAny. A type of 0 counts
     * as absent; any other type is stored as its EnumOrdinals ordinal.
     */
    public static PersistableBundle toBundle(ClientInfo info) {
        Integer noType = null;
        if (info == null) {
            return null;
        }
        PersistableBundle bundle = new PersistableBundle();
        put(bundle, ClientInfoKeys.NAME, info.name);
        put(bundle, ClientInfoKeys.VERSION, info.version);
        put(bundle, ClientInfoKeys.PACKAGE_NAME, info.packageName);
        put(bundle, ClientInfoKeys.VENDOR, info.vendor);
        put(bundle, ClientInfoKeys.BUILD, info.build);
        put(bundle, ClientInfoKeys.PLATFORM, info.platform);
        BundleKey typeKey = ClientInfoKeys.TYPE;
        int type = info.type;
        put(bundle, typeKey, type != 0 ? Integer.valueOf(EnumOrdinals.ordinal(type)) : noType);
        return bundle;
    }

    /**
     * A null context selects the lenient path in getValue: a value of the wrong type gives null,
     * and text is cut at the first '|'.
     */
    public static final Object getOptional(PersistableBundle bundle, BundleKey key) {
        return getValue(bundle, key.name, key.type, null);
    }

    /**
     * A value of the wrong type throws BundleException for this context. An absent key still
     * returns null, so callers must handle null themselves.
     */
    public static final Object getRequired(PersistableBundle bundle, BundleKey key, Version context) {
        return getValue(bundle, key.name, key.type, context);
    }

    // Codec forms of put, getOptional and getRequired by key.
    public static final void putValue(PersistableBundle bundle, BundleKey key, Object value) {
        put(bundle, key, value);
    }

    public static final Object getValue(PersistableBundle bundle, BundleKey key) {
        return getOptional(bundle, key);
    }

    public static final Object requireValue(PersistableBundle bundle, BundleKey key, Version version) {
        return getRequired(bundle, key, version);
    }

    // A ChunkRange under the RangeKeys; the rank is stored as its ordinal index.
    public static final PersistableBundle toBundle(ChunkRange range) {
        if (range == null) {
            return null;
        }
        PersistableBundle bundle = new PersistableBundle();
        // Fields are paired with keys here (chunk to START, start to POSITION, explicitEnd to END,
        // last to COMPLETE, capped to PARTIAL, forward to ENABLED, rank to DIRECTION). readRange
        // reads the same keys back into the matching constructor positions, so any change must be
        // mirrored there.
        put(bundle, RangeKeys.START, range.chunk);
        put(bundle, RangeKeys.POSITION, range.start);
        put(bundle, RangeKeys.END, range.explicitEnd);
        put(bundle, RangeKeys.COMPLETE, range.last);
        put(bundle, RangeKeys.PARTIAL, range.capped);
        put(bundle, RangeKeys.ENABLED, range.forward);
        put(bundle, RangeKeys.DIRECTION, range.rank != 0 ? Integer.valueOf(EnumOrdinals.ordinal(range.rank)) : null);
        return bundle;
    }

    // Reads what toBundle(ChunkRange) writes, with the failure codec's defaults; no start, no range.
    public static final ChunkRange readRange(PersistableBundle bundle) {
        Integer chunk = bundle != null ? (Integer) getOptional(bundle, RangeKeys.START) : null;
        if (chunk == null) {
            return null;
        }
        Integer start = (Integer) getOptional(bundle, RangeKeys.POSITION);
        // A missing start counts as 0.
        int startValue = start != null ? start : 0;
        Integer end = (Integer) getOptional(bundle, RangeKeys.END);
        Boolean last = (Boolean) getOptional(bundle, RangeKeys.COMPLETE);
        Boolean capped = (Boolean) getOptional(bundle, RangeKeys.PARTIAL);
        Boolean forward = (Boolean) getOptional(bundle, RangeKeys.ENABLED);
        Integer index = (Integer) getOptional(bundle, RangeKeys.DIRECTION);
        int rank = 0;
        if (index != null) {
            try {
                // The stored ordinal indexes EnumOrdinals.values(3); an index outside that array
                // throws, and the catch leaves rank at 0.
                rank = EnumOrdinals.values(3)[index];
            } catch (Exception ignored) {
                rank = 0;
            }
        }
        // capped defaults to false and forward to true. Without a COMPLETE value, the range counts
        // as last when an end exists and start is at or past it. For example, start 10 with end 10
        // gives true, start 3 with end 10 gives false, and no end gives false.
        return new ChunkRange(chunk, startValue, end, capped != null && capped,
                last != null ? last : end != null && startValue >= end, rank, forward == null || forward);
    }

    // A failure detail: the error code, message and message locale that the Renbeza app sent.
    public static final ErrorInfo readLocale(PersistableBundle bundle, Version version) {
        // Unlike the read methods, nothing is caught here: with a non-null version, a wrong-typed
        // code, message or locale throws BundleException to the caller. Because a version is
        // passed, these strings are not cut at '|'.
        if (bundle == null || bundle.isEmpty()) {
            return null;
        }
        return new ErrorInfo((String) getValue(bundle, "code", String.class, version),
                (String) getValue(bundle, "message", String.class, version),
                (String) getValue(bundle, "locale", String.class, version));
    }

    /**
     * Delegates to detailedErrorOf; negateRemoteCode below delegates to toRemoteError in the same
     * way.
     */
    public static final TierKey toErrorCode(FailureImpl failure, Integer fallbackCode) {
        return detailedErrorOf(failure, fallbackCode);
    }

    public static final TierKey negateRemoteCode(FailureImpl failure) {
        return toRemoteError(failure);
    }

    // Looks the value up under the hash code of the name.
    public static final Object getHashed(PersistableBundle bundle, String name, Class type) {
        // For example, the name "id" hashes to 105 × 31 + 100 = 3355, so the key read is "3355".
        // The lookup uses the lenient path with no context.
        return getValue(bundle, String.valueOf(name.hashCode()), type, null);
    }

    // Without a read context, text keeps only the part before the first '|';
    // with one, a value of the wrong type throws.
    public static final Object getValue(PersistableBundle bundle, String key, Class type, Version context) {
        Object value = bundle.get(key);
        if (value != null) {
            int index = 0;
            // This branch turns any stored value into text, so an int 5 read as a CharSequence
            // gives "5". The split limit of 2 keeps only the head: "abc|def|g" gives "abc".
            if (context == null && CharSequence.class.isAssignableFrom(type)) {
                return StringsKt.split(value.toString(), new String[]{"|"}, false, 2).get(0);
            }
            // This reverses putAny's widening of byte, char and short arrays. The casts give back
            // the original values, because putAny stored them exactly; for example, byte -1 was
            // stored as -1.
            if (Objects2.areEqual(type, byte[].class) && value instanceof int[]) {
                int[] ints = (int[]) value;
                byte[] bytes = new byte[ints.length];
                int length = ints.length;
                int target = 0;
                while (index < length) {
                    bytes[target] = (byte) ints[index];
                    index++;
                    target++;
                }
                return bytes;
            }
            if (Objects2.areEqual(type, char[].class) && value instanceof int[]) {
                int[] ints = (int[]) value;
                char[] chars = new char[ints.length];
                int length = ints.length;
                int target = 0;
                while (index < length) {
                    chars[target] = (char) ints[index];
                    index++;
                    target++;
                }
                return chars;
            }
            if (Objects2.areEqual(type, short[].class) && value instanceof int[]) {
                int[] ints = (int[]) value;
                short[] shorts = new short[ints.length];
                int length = ints.length;
                int target = 0;
                while (index < length) {
                    shorts[target] = (short) ints[index];
                    index++;
                    target++;
                }
                return shorts;
            }
            // bundle.get returns boxed objects and Class.isInstance is always false for a
            // primitive class, so primitive types are swapped for their wrapper classes first.
            if (type.isPrimitive()) {
                if (type.equals(int.class)) {
                    type = Integer.class;
                } else if (type.equals(long.class)) {
                    type = Long.class;
                } else if (type.equals(boolean.class)) {
                    type = Boolean.class;
                } else if (type.equals(short.class)) {
                    type = Short.class;
                } else if (type.equals(byte.class)) {
                    type = Byte.class;
                } else if (type.equals(char.class)) {
                    type = Character.class;
                } else if (type.equals(float.class)) {
                    type = Float.class;
                } else if (type.equals(double.class)) {
                    type = Double.class;
                }
            }
            // An exact wrapper match is needed: a stored Long read as Integer does not match.
            if (type.isInstance(value)) {
                return value;
            }
            // With a context, a mismatch throws; without one it falls through to null, the same
            // result as an absent key.
            if (context != null) {
                throw new BundleException(context, bundle, null);
            }
        }
        return null;
    }

    /**
     * Appends padChars cyclically from its first character until the length is reached. For
     * example, padEnd(5, "ab", "xy") gives "abxyx". A value already long enough comes back
     * unchanged. padChars must not be empty when padding is needed, because the modulo would
     * divide by zero.
     */
    public static final String padEnd(int length, CharSequence value, String padChars) {
        StringBuilder builder = new StringBuilder(value);
        int padLength = padChars.length();
        int position = 0;
        while (builder.length() < length) {
            builder.append(padChars.charAt(position % padLength));
            position++;
        }
        return builder.toString();
    }

    /**
     * Null values are never written, so they read back as absent keys.
     */
    public static final void put(PersistableBundle bundle, BundleKey key, Object value) {
        if (value != null) {
            putAny(key.name, value, bundle);
        }
    }

    // Byte, char and short arrays are stored as int arrays; collections, maps and
    // bundles become nested bundles (collection elements keyed by "index-").
    public static void putAny(String key, Object value, PersistableBundle bundle) {
        if (value != null) {
            if (value instanceof CharSequence) {
                String string = value.toString();
                // An empty string is not stored at all; the branch ends without a put.
                if (string.length() > 0) {
                    bundle.putString(key, string);
                    return;
                }
            } else {
                // Only Integer, Long, Double and Boolean match among boxed values. Float, Short,
                // Byte and Character reach none of the branches and are dropped without error.
                if (value instanceof Integer) {
                    bundle.putInt(key, ((Number) value).intValue());
                    return;
                }
                if (value instanceof Long) {
                    bundle.putLong(key, ((Number) value).longValue());
                    return;
                }
                if (value instanceof Double) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                    return;
                }
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                    return;
                }
                boolean isEnum = value instanceof Enum;
                if (isEnum) {
                    // Enums are written through toString, so an enum that overrides it is stored
                    // in that form.
                    bundle.putString(key, ((Enum) value).toString());
                    return;
                }
                // The component type must be exactly String; an Object[] that holds strings
                // matches none of the branches and is dropped.
                if (value instanceof Object[] && Objects2.areEqual(value.getClass().getComponentType(), String.class)) {
                    bundle.putStringArray(key, (String[]) value);
                    return;
                }
                boolean isByteArray = value instanceof byte[];
                int index = 0;
                if (isByteArray) {
                    byte[] bytes = (byte[]) value;
                    int[] ints = new int[bytes.length];
                    int length = bytes.length;
                    int target = 0;
                    while (index < length) {
                        // Bytes are sign-extended when widened, so byte -1 is stored as -1, not
                        // 255.
                        ints[target] = bytes[index];
                        index++;
                        target++;
                    }
                    bundle.putIntArray(key, ints);
                    return;
                }
                if (value instanceof char[]) {
                    char[] chars = (char[]) value;
                    int[] ints = new int[chars.length];
                    int length = chars.length;
                    int target = 0;
                    while (index < length) {
                        ints[target] = chars[index];
                        index++;
                        target++;
                    }
                    bundle.putIntArray(key, ints);
                    return;
                }
                if (value instanceof short[]) {
                    short[] shorts = (short[]) value;
                    int[] ints = new int[shorts.length];
                    int length = shorts.length;
                    int target = 0;
                    while (index < length) {
                        ints[target] = shorts[index];
                        index++;
                        target++;
                    }
                    bundle.putIntArray(key, ints);
                    return;
                }
                if (value instanceof int[]) {
                    bundle.putIntArray(key, (int[]) value);
                    return;
                }
                if (value instanceof long[]) {
                    bundle.putLongArray(key, (long[]) value);
                    return;
                }
                if (value instanceof double[]) {
                    bundle.putDoubleArray(key, (double[]) value);
                    return;
                }
                if (value instanceof boolean[]) {
                    bundle.putBooleanArray(key, (boolean[]) value);
                    return;
                }
                if (value instanceof PersistableBundle) {
                    // The stored bundle is a new PersistableBundle built from the given one, not
                    // the same object.
                    bundle.putPersistableBundle(key, new PersistableBundle((PersistableBundle) value));
                    return;
                }
                if (value instanceof Collection) {
                    PersistableBundle nested = new PersistableBundle();
                    for (Object element : (Iterable) value) {
                        // The index advances for null elements too, so ["a", null, "c"] is stored
                        // as "0-" = "a" and "2-" = "c". A negative index means the int counter
                        // wrapped past Integer.MAX_VALUE, and CollectionUtil.throwIndexOverflow
                        // reports it.
                        int nextIndex = index + 1;
                        if (index < 0) {
                            CollectionUtil.throwIndexOverflow();
                            throw null;
                        }
                        if (element != null) {
                            putAny(index + "-", element, nested);
                        }
                        index = nextIndex;
                    }
                    bundle.putPersistableBundle(key, nested);
                    return;
                }
                if (value instanceof Map) {
                    PersistableBundle nested = new PersistableBundle();
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                        Object entryKey = entry.getKey();
                        Object entryValue = entry.getValue();
                        if (entryKey != null && entryValue != null) {
                            // Map keys are stored by toString, and entries with a null key or
                            // value are skipped. Two keys with the same text share one slot, and
                            // the one iterated later overwrites the first.
                            putAny(entryKey.toString(), entryValue, nested);
                        }
                    }
                    bundle.putPersistableBundle(key, nested);
                    return;
                }
                if (value instanceof BaseBundle) {
                    BaseBundle source = (BaseBundle) value;
                    Set<String> keys = source.keySet();
                    // Each value of a BaseBundle goes through putAny again, so values it can't
                    // store are dropped and nested bundles are converted recursively.
                    PersistableBundle nested = new PersistableBundle(keys.size());
                    for (String nestedKey : keys) {
                        putAny(nestedKey, source.get(nestedKey), nested);
                    }
                    bundle.putPersistableBundle(key, nested);
                    return;
                }
                if (isEnum) {
                    bundle.putString(key, ((Enum) value).name());
                }
            }
        }
    }

    // Black content background and non-light system bar appearance.
    public static void applyDarkSystemBars(BaseActivity activity) {
        // Works on the content view: it sets the background first, then builds one insets
        // controller for the status bars and one for the navigation bars. Each is an
        // InsetsControllerApi30 from API 30 and an InsetsControllerLegacy below that. Finally, an
        // InsetsListener is installed on the same view.
        View view = activity.findViewById(android.R.id.content);
        view.setBackgroundColor(-16777216);
        Window window = activity.getWindow();
        KeyboardController keyboard = new KeyboardController(view, 4);
        CompatBase statusController;
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsControllerApi30 api30Controller = new InsetsControllerApi30(window.getInsetsController(), keyboard);
            statusController = api30Controller;
            api30Controller.window = window;
        } else {
            statusController = new InsetsControllerLegacy(window, keyboard);
        }
        statusController.setLightStatusBars(false);
        Window navigationWindow = activity.getWindow();
        KeyboardController navigationKeyboard = new KeyboardController(view, 4);
        CompatBase navigationController;
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsControllerApi30 api30Controller = new InsetsControllerApi30(navigationWindow.getInsetsController(), navigationKeyboard);
            navigationController = api30Controller;
            api30Controller.window = navigationWindow;
        } else {
            navigationController = new InsetsControllerLegacy(navigationWindow, navigationKeyboard);
        }
        navigationController.setLightNavigationBars(false);
        InsetsListener listener = new InsetsListener(9);
        WeakHashMap viewMap = ViewCompatHolder.viewMap;
        ViewInsets.setInsetsListener(view, listener);
    }

    // Transparent window background, so that what lies behind the activity shows through.
    public static void setupTransparentWindow(Activity activity) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The ID and name are required, but either may still be null when absent; only a wrong type
     * throws and yields null. The description is optional and cut at the first '|'.
     */
    public static final AidImpl toAid(PersistableBundle bundle, Version context) {
        if (bundle != null && !bundle.isEmpty()) {
            try {
                BundleKey idKey = ProviderKeys.ID;
                BundleKey nameKey = ProviderKeys.NAME;
                Object idValue = getRequired(bundle, idKey, context);
                Object nameValue = getRequired(bundle, nameKey, context);
                String id = (String) idValue;
                String name = (String) nameValue;
                return new AidImpl(id, name, (String) getOptional(bundle, ProviderKeys.DESCRIPTION));
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    public static final String padStart(int length, CharSequence value, String padChars) {
        StringBuilder builder = new StringBuilder();
        int padLength = padChars.length();
        int missing = length - value.length();
        int position = 0;
        while (builder.length() < missing) {
            builder.append(padChars.charAt(position % padLength));
            position++;
        }
        return builder.append(value).toString();
    }

    public static final LanguageInfo readLanguageInfo(PersistableBundle bundle, Version context) {
        if (bundle != null && !bundle.isEmpty()) {
            try {
                String code = (String) getRequired(bundle, LanguageKeys.CODE, context);
                String name = (String) getRequired(bundle, LanguageKeys.NAME, context);
                // A missing tag is null, and Locale.forLanguageTag(null) throws
                // NullPointerException, so the catch makes the whole result null.
                String languageTag = (String) getRequired(bundle, LanguageKeys.LANGUAGE_TAG, context);
                // Required for the bundle to be accepted, though not kept.
                String displayName = (String) getRequired(bundle, LanguageKeys.DISPLAY_NAME, context);
                return new LanguageInfo(code, name, Locale.forLanguageTag(languageTag));
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Dots in the package name become underscores, and a null name becomes "trace". For example,
     * package "a.b.c" with no name gives "a_b_c_trace_".
     */
    public static String tracePrefix(Application application, String name) {
        return StringsKt.replace(application.getPackageName(), ".", "_", false) + "_" + (name == null ? "trace" : name) + "_";
    }

    public static void checkRadix(int radix) {
        // Accepts 2 to 36 inclusive, so radix 36 passes and 37 or 1 throws.
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * Both arguments are null-checked by name first. The raw compareTo must accept a
     * ClientCompatibility argument, or it throws ClassCastException.
     */
    public static Comparable coerceAtLeast(Comparable value, ClientCompatibility minimumValue) {
        Objects2.checkParameter("<this>", value);
        Objects2.checkParameter("minimumValue", minimumValue);
        if (value.compareTo(minimumValue) < 0) {
            return minimumValue;
        }
        return value;
    }

    public static int coerceIn(int value, int minimum, int maximum) {
        // An empty range throws before any comparison; a range with minimum equal to maximum is
        // allowed and always returns that value. For example, coerceIn(15, 0, 10) returns 10 and
        // coerceIn(-3, 0, 10) returns 0.
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum
                    + " is less than minimum " + minimum + ".");
        }
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    /**
     * Every element must be a String, because each one is cast. For example, ["ab", "abcd", "x"]
     * gives 4, and an empty list gives 0.
     */
    public static final int maxLength(LinkedList list) {
        Iterator iterator = list.iterator();
        Integer longest;
        if (!iterator.hasNext()) {
            longest = null;
        } else {
            longest = ((String) iterator.next()).length();
            while (iterator.hasNext()) {
                Integer length = ((String) iterator.next()).length();
                if (longest.compareTo(length) < 0) {
                    longest = length;
                }
            }
        }
        if (longest != null) {
            return longest;
        }
        return 0;
    }
}
