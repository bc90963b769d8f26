/*
 * Turns named values into the text of one JSON object, kept in a StringBuilder. Each apply call
 * serializes a value and appends it after a "{" or "," prefix chosen from the inherited state, and
 * create closes the object and returns the text. The static serialize method does the conversion:
 * a chain of instanceof checks renders domain types, dates, locales, arrays, maps and bundles, and
 * recurses for nested values. Bit flags in its options argument decide whether the index is passed
 * on, whether plain values are quoted, and whether nulls and empty containers are written or
 * dropped. Nested builders come from reset, which starts an empty writer with the same output
 * type.
 */
package app.dispatch2;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.PersistableBundle;

import app.model.AcquirerImpl;
import app.model.LoyaltyTokenImpl;
import app.model.ReceiptTokenImpl;
import app.dispatch.Field;
import app.ipc.ChunkRange;
import format.Formatter2;
import client.internal.ClientSupport;
import client.internal.Named;
import client.internal.ServerTime;

import io.renbeza.client.ClientUtil;
import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.domain.CardToken;
import io.renbeza.client.domain.Country;
import io.renbeza.client.domain.PaymentProcessor;
import io.renbeza.client.domain.PaymentServiceProvider;
import io.renbeza.client.domain.Scheme;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class JsonWriter extends OutputBuilder {

    /**
     * Escape table indexed by character code below 128. Each control character from 0 to 31 first
     * gets a six-character backslash-u form, such as backslash-u0001 for code 1. The assignments
     * that follow replace that form with the short escapes for tab, backspace, newline and
     * carriage return, and add entries for the quote and the backslash. Codes with no entry stay
     * null.
     */
    public static final String[] escapes = new String[128]; static {
        for (int i = 0; i < 32; ++i) escapes[i] = String.format("\\u%04x", i);
        escapes['"'] = "\\\"";
        escapes['\\'] = "\\\\";
        escapes['\t'] = "\\t";
        escapes['\b'] = "\\b";
        escapes['\n'] = "\\n";
        escapes['\r'] = "\\r";
    }

    /**
     * Text written so far. Every successful writeValue appends to it, and create appends the
     * closing brace, so the text has no final '}' until create runs.
     */
    public final StringBuilder buffer = new StringBuilder();

    /**
     * Bit 1 of options forces JSON as the output type, and otherwise the given type is kept. reset
     * relies on this when it passes 2, whose low bit is clear.
     */
    public JsonWriter (final int options, final OutputType type) {
        super(OutputTypes.JSON, (options & 1) != 0 ? OutputTypes.JSON : type);
    }

    /**
     * Gives a fresh writer with an empty buffer but the same output type; serialize uses it to
     * collect the result of a ResultMapper.
     */
    @Override public final OutputBuilder reset () {
        return new JsonWriter(2, outputType);
    }

    /**
     * The first value opens the object with '{' and later values are joined with ','. Character
     * sequences are flagged for quoting, and nested is passed on as forced, so when nested is true
     * a null or empty value is written instead of dropped.
     */
    @Override public final void apply (final String name, final Object value, final boolean nested) {
        writeValue(name, value, state == 0 ? "{" : ",", value instanceof CharSequence, nested, false);
    }

    /**
     * Appends the brace to the buffer itself, so each call adds another '}' to the text.
     */
    @Override public final Object create () {
        return buffer.append('}').toString();
    }

    /**
     * The argument index++ is evaluated before the prefix test, so index is already 1 for the
     * first item, which gets no prefix, and later items get ','. Options 48 keep the index and
     * write each null item as null. An empty iterable leaves only '[' in the buffer, so null is
     * returned, or [] when forced.
     */
    public final StringBuilder serializeIterable (final Iterable v, final boolean forced) {
        int index = 0;
        final StringBuilder buffer = new StringBuilder("[");
        for (final Object item : v) buffer.append(serialize(this, null, item, index++, index == 1 ? "" : ",", false, false, 48));
        return buffer.length() <= 1 && !forced ? null : buffer.append(']');
    }

    /**
     * Returns the text for one value with the prefix in front and, when name is given, the quoted
     * name and a colon; for example name "n", value 5 and prefix "," give ,"n":5. The first
     * matching branch wins, so branch order decides how a value of several types is written.
     * Nested calls pass 52 where no index applies and 48 for array and map elements.
     */
    public static String serialize (final JsonWriter out, final String name, Object value, final Integer index, final String prefix, boolean forceQuotes, boolean forced, final int options) {
        // 0x04: drop the index, 0x10: quote only char sequences, 0x20: write null and empty values
        final Integer i = (options & 4) != 0 ? null : index;
        // With bit 0x10 only character sequences count as quoted, and those are handled by
        // toJsonString, so the plain final branch then never adds quotes.
        forceQuotes = (options & 0x10) != 0 ? value instanceof CharSequence : forceQuotes;
        forced = (options & 0x20) != 0 || forced;
        // An unforced null returns the empty string, so the caller appends nothing, neither prefix
        // nor name. A forced null becomes the bare literal null. A ResultMapper fills a builder
        // from out.reset() with the index, and the built result is inserted as it is.
        if      (value == null) {
            if (!forced) return "";
            value = "null";
        }
        else if (value instanceof ResultMapper) { final ResultMapper m = (ResultMapper)value; final OutputBuilder b = out.reset(); m.mapResult(b, i); value = b.build(); }
        else if (value instanceof OutputBuilder) value = serialize(out, null, ((OutputBuilder)value).build(), i, "", false, false, 48);
        else if (value instanceof Output) value = ((Output)value).toOutput(out.outputType, i);
        else if (value instanceof Country) {
            final Country v = (Country)value;
            // The language goes through serialize with 52, so a missing language is written as
            // null. The display entry appears only when the writer has a localised type and a
            // display name comes back for it.
            final String buffer = "{\"alpha2\":\"" + v.getAlpha2() + "\",\"alpha3\":\"" + v.getAlpha3() + "\",\"numeric\":" + v.getNumeric() + ",\"language\":" + serialize(out, null, v.getLanguage(), null, "", false, false, 52);
            final LocalisedOutputType type = out.getLocalisedType();
            final String display = type != null ? v.forDisplayCountry(OutputUtil.component1(type)) : null;
            value = display != null ? buffer + ",\"display\":" + ClientSupport.toJsonString(display) + "}" : buffer + "}";
        }
        else if (value instanceof Currency) {
            final Currency v = (Currency)value;
            // The numeric code is written bare, and a display name is added only for a localised
            // output type.
            final String buffer = "{\"code\":\"" + v.getCurrencyCode() + "\",\"numeric\":" + v.getNumericCode();
            final LocalisedOutputType type = out.getLocalisedType();
            final String display = type != null ? v.getDisplayName(OutputUtil.component1(type)) : null;
            value = display != null ? buffer + ",\"display\":" + ClientSupport.toJsonString(display) + "}" : buffer + "}";
        }
        else if (value instanceof Date) {
            final Date v = (Date)value;
            final long time = v.getTime();
            final SimpleDateFormat format = ServerTime.ISO_FORMAT;
            // Writes epoch milliseconds, a UTC text from Formatter2 and the Date's own toString,
            // which uses the default time zone. The display entry is whatever formatDate returns
            // and is left out when that is null.
            final String buffer = "{\"time\":" + time + ",\"timeUtc\":\"" + Formatter2.formatUtc(v.getTime()) + "\",\"timeLocal\":" + ClientSupport.toJsonString(v.toString());
            final String display = out.formatDate(v);
            value = display != null ? buffer + ",\"display\":" + ClientSupport.toJsonString(display) + "}" : buffer + "}";
        }
        else if (value instanceof TimeZone) {
            final TimeZone v = (TimeZone)value;
            final String buffer = "{\"id\":\"" + v.getID() + "\"" + ",\"observesDaylightTime\":" + v.observesDaylightTime();
            final LocalisedOutputType type = out.getLocalisedType();
            final String display = type != null ? v.getDisplayName(OutputUtil.component1(type)) : null;
            value = display != null ? buffer + ",\"display\":" + ClientSupport.toJsonString(display) + "}" : buffer + "}";
        }
        else if (value instanceof Amount) {
            final Amount v = (Amount)value;
            // getMinor is written as a bare number and the currency through a recursive call. The
            // formatAmount text is placed inside quotes as it is.
            final String buffer = "{\"value\":" + v.getMinor() + ",\"currency\":" + serialize(out, null, v.getCurrency(), null, "", false, false, 52);
            final String display = out.formatAmount(v);
            value = display != null ? buffer + ",\"display\":\"" + display + "\"}" : buffer + "}";
        }
        else if (value instanceof AcquirerImpl) {
            final AcquirerImpl v = (AcquirerImpl)value;
            final PaymentProcessor processor = v.processor;
            final String acquirerName = v.name;
            final String buffer = "{\"id\":\"" + v.id + "\",\"processor\":\"" + processor + "\"";
            // The name is added only when it is available and differs from the processor's name,
            // so an acquirer named like its processor gets only id and processor. The processor is
            // written through its string form.
            value = ClientUtil.notAvailable(acquirerName) || Objects.equals(acquirerName, processor.getName()) ? buffer + "}" : buffer + ",\"name\":\"" + acquirerName + "\"}";
        }
        else if (value instanceof Aid) {
            final Aid v = (Aid)value;
            // The scheme key appears only when a scheme is available; aid and name are always
            // written.
            value = ClientUtil.notAvailable(v.getScheme()) ? "{\"aid\":\"" + v.getAid() + "\",\"name\":\"" + v.getName() + "\"}" : "{\"aid\":\"" + v.getAid() + "\",\"name\":\"" + v.getName() + "\",\"scheme\":\"" + v.getScheme() + "\"}";
        }
        else if (value instanceof BatchType) {
            value = "\"" + value + "\"";
        }
        else if (value instanceof ChunkRange) {
            final ChunkRange v = (ChunkRange)value;
            // All five fields are written bare, without quotes.
            value = "{\"chunk\":" + v.chunk + ",\"start\":" + v.start + ",\"end\":" + v.end + ",\"last\":" + v.last + ",\"capped\":" + v.capped + "}";
        }
        else if (value instanceof ThreadSnapshot) {
            final ThreadSnapshot v = (ThreadSnapshot)value;
            String b0 = "{\"id\":" + v.id + ",\"name\":" + serialize(out, null, v.name, null, "", false, false, 52);
            // unexpected and main are written only when true, so a false flag is absent rather
            // than written as false.
            if (v.unexpected) b0 += ",\"unexpected\":true";
            if (v.main) b0 += ",\"main\":true";
            b0 += "}";
            value = b0;
        }
        else if (value instanceof Scheme) {
            final Scheme v = (Scheme)value;
            // The id is written bare, and the name only when it is available.
            value = ClientUtil.notAvailable(v.getName()) ? "{\"id\":" + v.getId() + "}" : "{\"id\":" + v.getId() + ",\"name\":\"" + v.getName() + "\"}";
        }
        else if (value instanceof ServerTime) {
            final ServerTime v = (ServerTime)value;
            final long reference = v.reference;
            final long time = v.time;
            // The server key shows time and the device key shows reference. estimated moves time
            // forward by the device time elapsed since reference: with reference 1000, time 5000
            // and a clock of 1600 it is 5600. A time of 0 leaves the estimate at the current
            // clock.
            final String b0 = serialize(out, null, new Date(time), null, "", false, false, 52);
            final String b1 = serialize(out, null, new Date(reference), null, "", false, false, 52);
            long estimated = System.currentTimeMillis();
            if (time != 0L) {
                // elapsed device time since the reference, never negative
                final long elapsed = estimated - reference;
                estimated = (elapsed >= 0L ? elapsed : 0L) + time;
            }
            final String b2 = serialize(out, null, new Date(estimated), null, "", false, false, 52);
            // timeZone is the device default zone, not one taken from the ServerTime.
            final String b3 = serialize(out, null, TimeZone.getDefault(), null, "", false, false, 52);
            final String b4 = String.valueOf(v.getSkew(TimeUnit.MILLISECONDS));
            value = "{\"server\":" + b0 + ",\"device\":" + b1 + ",\"estimated\":" + b2 + ",\"timeZone\":" + b3 + ",\"skew\":" + b4 + "}";
        }
        else if (value instanceof Locale) {
            final Locale v = (Locale)value;
            final String b0 = v.getCountry();
            final String b1 = v.getLanguage();
            // Locale returns an empty string for an unset country or language, so those keys can
            // hold empty strings.
            value = "{\"country\":\"" + b0 + "\",\"language\":\"" + b1 + "\"}";
        }
        else if (value instanceof Field) {
            final Field v = (Field)value;
            final String fieldName = v.name;
            final String display = v.displayValue();
            // Four shapes: name with value, name only, value only, and the literal null when both
            // are missing. Unlike a plain null, that null is written even when forced is false.
            value = fieldName != null ?
                    display != null ? "{\"name\":\"" + fieldName + "\",\"value\":\"" + display + "\"}" : "{\"name\":\"" + fieldName + "\"}" :
                    display != null ? "{\"value\":\"" + display + "\"}" : "null";
        }
        else if (value instanceof LoyaltyTokenImpl) {
            final LoyaltyTokenImpl v = (LoyaltyTokenImpl)value;
            final String b0 = v.token;
            final String b1 = serialize(out, null, v.scheme, null, "", false, false, 52);
            // A missing partialPan is written as null. Scheme and aid go through serialize with
            // 52, which also writes their nulls as null.
            final String b2 = v.partialPan != null ? ClientSupport.toJsonString(v.partialPan) : "null";
            final String b3 = serialize(out, null, v.aid, null, "", false, false, 52);
            value = "{\"token\":\"" + b0 + "\",\"scheme\":" + b1 + ",\"partialPan\":" + b2 + ",\"aid\":" + b3 + "}";
        }
        else if (value instanceof PaymentServiceProvider) {
            final PaymentServiceProvider v = (PaymentServiceProvider)value;
            final String buffer = "{\"id\":\"" + v.getId() + "\"";
            // The name is added only when it is available.
            value = ClientUtil.notAvailable(v.getName()) ? buffer + "}" : buffer + ",\"name\":\"" + v.getName() + "\"}";
        }
        else if (value instanceof CardToken) {
            final CardToken v = (CardToken)value;
            final String b0 = v.getToken();
            // The provider is rendered by its own branch through the recursive call, and the token
            // is quoted as it is.
            final String b1 = serialize(out, null, v.getProvider(), null, "", false, false, 52);
            value = "{\"token\":\"" + b0 + "\",\"provider\":" + b1 + "}";
        }
        else if (value instanceof ReceiptTokenImpl) {
            final ReceiptTokenImpl v = (ReceiptTokenImpl)value;
            final String b0 = v.token;
            final String b1 = serialize(out, null, v.scheme, null, "", false, false, 52);
            value = "{\"token\":\"" + b0 + "\",\"scheme\":" + b1 + "}";
        }
        else if (value instanceof ErrorInfo) {
            final ErrorInfo v = (ErrorInfo)value;
            final String b0 = v.code;
            // message and locale are rendered by their own branches, while code is placed inside
            // quotes as it is.
            final String b1 = serialize(out, null, v.message, null, "", false, false, 52);
            final String b2 = serialize(out, null, v.locale, null, "", false, false, 52);
            value = "{\"code\":\"" + b0 + "\",\"message\":" + b1 + ",\"locale\":" + b2 + "}";
        }
        else if (value instanceof kotlin.Pair) {
            final kotlin.Pair v = (kotlin.Pair)value;
            final Object b0 = v.getFirst();
            final Object b1 = v.getSecond();
            final boolean r0 = b0 == null, r1 = b1 == null;
            final String s0 = r0 ? null : "\"name\":" + serialize(out, null, b0, null, "", false, false, 52);
            final String s1 = r1 ? null : "\"value\":" + serialize(out, null, b1, null, "", false, false, 52);
            // Each half is written only when it is not null. A pair of "k" and null gives
            // {"name":"k"}, and two nulls give the literal null.
            value = r0 ? r1 ? "null" : "{" + s1 + "}" : r1 ? "{" + s0 + "}" : "{" + s0 + "," + s1 + "}";
        }
        else if (value instanceof ComponentName) {
            final ComponentName v = (ComponentName)value;
            final String b0 = v.getPackageName();
            final String b1 = v.getClassName();
            value = "{\"packageName\":\"" + b0 + "\",\"className\":\"" + b1 + "\"}";
        }
        else if (value instanceof Named) {
            // Named is tested before Enum and Class, so an enum that implements Named is written
            // by getName, not by its constant name.
            value = "\"" + ((Named)value).getName() + "\"";
        }
        else if (value instanceof Enum) {
            // name() gives the declared constant and ignores any toString override.
            value = "\"" + ((Enum)value).name() + "\"";
        }
        else if (value instanceof Class) {
            value = "\"" + ((Class)value).getName() + "\"";
        }
        else if (value instanceof Collection) {
            // An empty collection that is not forced returns the empty string, so the entry is
            // dropped the same way a null is.
            final StringBuilder buffer = out.serializeIterable((Iterable)value, forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof Object[]) {
            // The primitive arrays below are wrapped as lists of boxed values, so each element
            // reaches the plain branch; an int[] holding 1 and 2 becomes [1,2].
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((Object[]) value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof int[]) {
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((int[])value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof long[]) {
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((long[])value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof byte[]) {
            // Bytes are written as signed decimals, so the byte 0xFF appears as -1.
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((byte[])value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof short[]) {
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((short[])value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof double[]) {
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((double[])value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof char[]) {
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((char[]) value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof boolean[]) {
            final StringBuilder buffer = out.serializeIterable(kotlin.collections.ArraysKt.asList((boolean[])value), forced);
            if (buffer == null) return "";
            value = buffer;
        }
        else if (value instanceof Map) {
            // form works like index in serializeIterable: the first entry opens with '{' and later
            // entries use ','. Keys become names through String.valueOf, and options 48 write null
            // values, so a=1 and b=null give {"a":1,"b":null}.
            int form = 0;
            final StringBuilder b0 = new StringBuilder();
            for (final Object o : ((Map)value).entrySet()) {
                final Map.Entry e = (Map.Entry)o;
                b0.append(serialize(out, String.valueOf(e.getKey()), e.getValue(), form++, form == 1 ? "{" : ",", false, false, 48));
            }
            // An empty builder means there were no entries: forced gives {}, and otherwise the
            // entry is dropped.
            if (b0.length() != 0) b0.append('}');
            else if (!forced) return "";
            else b0.append("{}");
            value = b0;
        }
        else if (value instanceof PersistableBundle) {
            int form = 0;
            final StringBuilder b0 = new StringBuilder();
            // Bundle keys are read as Strings, and each value is fetched with get and serialized
            // the same way as a map value.
            final BaseBundle v = (PersistableBundle)value;
            for (final Object o : v.keySet()) {
                final String key = (String)o;
                b0.append(serialize(out, key, v.get(key), form++, form == 1 ? "{" : ",", false, false, 48));
            }
            if (b0.length() != 0) b0.append('}');
            else if (!forced) return "";
            else b0.append("{}");
            value = b0;
        }
        else if (value instanceof CharSequence) {
            // toJsonString supplies its own surrounding quotes, as the display entries above rely
            // on.
            value = ClientSupport.toJsonString((CharSequence)value);
        }
        else value = forceQuotes ? "\"" + value + "\"" : String.valueOf(value);
        // Values that match no type branch are written through String.valueOf, so 5 becomes 5, or
        // "5" when quoting is forced.
        return name == null ? prefix + value : prefix + "\"" + name + "\":" + value;
    }

    /**
     * Option 4 drops the index. serialize builds the whole text before anything is appended, so a
     * ConcurrentModificationException leaves the buffer unchanged. That exception can come from
     * iterating a collection or map that changes meanwhile, and the retry starts again from that
     * unchanged buffer.
     */
    @SuppressWarnings("unchecked")
    public final void writeValue (final String name, final Object value, final String prefix, final boolean string, final boolean forced, final boolean retry) {
        try {
            buffer.append(serialize(this, name, value, null, prefix, string, forced, 4));
        } catch (final ConcurrentModificationException e) {
            // retried once, then rethrown
            if (retry) throw e;
            writeValue(name, value, prefix, string, forced, true);
        }
    }

    /**
     * Shows the output type and the text so far, which has no closing brace until create has run.
     */
    @Override public final String toString () {
        return outputType + "=" + buffer;
    }

}
