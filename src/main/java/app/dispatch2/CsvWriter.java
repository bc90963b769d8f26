/*
 * Builds CSV text from key/value pairs: each value is flattened into quoted fields appended to one
 * buffer, while the dotted path of each keyed field is collected in rows to form a header line.
 * apply is the entry point; it goes through writeWithRollback, which records the sizes of rows and
 * buffer so that a ConcurrentModificationException part way through can be undone and retried
 * once. writeObject dispatches on the value's type and expands composite values into several
 * subkeys, and writeField does the quoting. create adds the "sep=" line and the header only when
 * sepHeader is set, and withPrefix makes header-less child writers whose rows carry a dotted
 * prefix.
 */
package app.dispatch2;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.PersistableBundle;

import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.Output;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.CardToken;
import io.renbeza.client.domain.Country;
import io.renbeza.client.domain.Scheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import text.Strings;
import format.Formatter2;
import client.internal.Named;
import client.internal.ServerTime;
import app.model.AcquirerImpl;
import app.model.LoyaltyTokenImpl;
import app.model.ReceiptTokenImpl;
import app.dispatch.Field;
import app.ipc.ChunkRange;

public final class CsvWriter extends OutputBuilder {

    /**
     * Written before every field except the first one apply writes; it must differ from
     * collSeparator and must not be exactly a double quote, '#' or '='.
     */
    public final String separator;
    /**
     * Written before the second and later elements of an iterable; those elements carry no key, so
     * one collection adds a single header row but several values.
     */
    public final String collSeparator;
    /**
     * When true, create prepends the sep line and the header; writers made by withPrefix and reset
     * always have it false.
     */
    public final boolean sepHeader;
    /**
     * Dotted path put in front of every header row this writer adds; null for a top-level writer.
     */
    public final String prefix;
    public final StringBuilder buffer;
    /**
     * Header names, one per field written with a non-null key, in write order; create joins them
     * into the header line.
     */
    public final ArrayList<String> rows;

    /**
     * Emulates default arguments through a bitmask: bit 4 replaces separator with the writer's
     * own, bit 8 forces nullable to false, and bit 16 drops collIndex. For example, defaults 28
     * (4+8+16) turns a call passing a null separator into writeObject(key, value,
     * receiver.separator, false, null), which is why the nested subfields below all pass 28.
     */
    public static void putValue(CsvWriter receiver, String key, Object value, String separator, boolean nullable, Integer collIndex, int defaults) {
        if ((defaults & 4) != 0) {
            separator = receiver.separator;
        }
        if ((defaults & 8) != 0) {
            nullable = false;
        }
        if ((defaults & 16) != 0) {
            collIndex = null;
        }
        receiver.writeObject(key, value, separator, nullable, collIndex);
    }

    /**
     * Bit 1 of flags forces the CSV output type. The separators are comma and pipe, and the header
     * is produced only when collIndex is null or 0.
     */
    public CsvWriter(OutputType outputType, Integer collIndex, int flags) {
        this((flags & 1) != 0 ? OutputTypes.CSV : outputType, String.valueOf(','), String.valueOf('|'), collIndex == null || collIndex == 0, null);
    }

    /**
     * The fields are assigned before validation, so an invalid separator still throws after the
     * buffers exist; both separators are checked individually and then against each other.
     */
    public CsvWriter(OutputType outputType, String separator, String collSeparator, boolean sepHeader, String prefix) {
        super(OutputTypes.CSV, outputType);

        this.separator = separator;
        this.collSeparator = collSeparator;
        this.sepHeader = sepHeader;
        this.prefix = prefix;

        this.buffer = new StringBuilder();
        this.rows = new ArrayList<>();

        checkSeparator("sep", separator);
        checkSeparator("coll", collSeparator);

        if (separator.equals(collSeparator)) {
            throw new IllegalArgumentException(new StringBuilder()
                .append("sep = <").append(separator).append("> != coll: <").append(collSeparator).append('>')
                .toString());
        }
    }

    /**
     * Builds a fresh empty writer with the same type and separators but no prefix and no header,
     * because withPrefix maps a null prefix to a null key; this writer is left unchanged.
     */
    @Override
    public final OutputBuilder reset() {
        return withPrefix(null, null, null);
    }

    @Override
    public final void apply(String key, Object value, boolean nullable) {
        // state comes from OutputBuilder; while it is 0 the field goes in with no leading
        // separator, otherwise this.separator is written first.
        String byIndex = state == 0 ? "" : separator;

        // The pair records the row count and buffer length before this value is written, which is
        // the point a rollback returns to.
        writeWithRollback(key, value, byIndex, nullable, false, new kotlin.Pair(rows.size(), buffer.length()));
    }

    @Override
    public final Object create() {
        // With rows [a, b] and separator ",", the buffer gets "sep=,\na,b\n" in front of the data
        // line; the header is joined with separator and ends in a newline.
        if (sepHeader) {
            //
            // Prepend the column header and the "sep=" line
            //
            buffer.insert(0, kotlin.collections.CollectionsKt.joinToString(rows, separator, "", "\n", -1, "...", null)).insert(0, "sep=" + separator + "\n");
        }

        return buffer.toString();
    }

    /**
     * The markers hold rows.size() and buffer.length() from before the first attempt. On a
     * ConcurrentModificationException, everything added after them is removed and the write runs
     * again with dropLast true, so a second failure propagates instead of looping.
     */
    public final void writeWithRollback(String key, Object value, String separator, boolean nullable, boolean dropLast, kotlin.Pair markers) {
        try {
            putValue(this, key, value, separator, nullable, null, 16);
        } catch (ConcurrentModificationException e) {
            //
            // This happens when value is a collection that is modified concurrently;
            // in this case roll back the partial output and try once more.
            //

            if (dropLast) {
                throw e;
            }

            //
            // Drop any rows and content that was rendered before the exception
            //
            int rowsSize = ((Number) markers.getFirst()).intValue();
            int bufSize = ((Number) markers.getSecond()).intValue();

            // Guards the subList call below, which needs the marker to be no larger than the
            // current row count.
            int dropCount = rows.size() - rowsSize;
            if (dropCount < 0) {
                throw new IllegalArgumentException(Strings.concatCount("Requested element count ", dropCount, " is less than zero."));
            }
            rows.subList(rowsSize, rows.size()).clear();
            buffer.delete(bufSize, buffer.length());
            //
            // Try again
            //
            writeWithRollback(key, value, separator, nullable, true, markers);
        }
    }

    public final CsvWriter withPrefix(String prefix, ResultMapper mapper, Integer collIndex) {
        // Joins the prefixes with a dot; for example, this.prefix "a" and prefix "b" give "a.b",
        // and a null prefix gives no prefix at all.
        String key = prefix != null ? (this.prefix != null ? Strings.concat3(this.prefix, ".", prefix) : prefix) : null;
        CsvWriter writer = new CsvWriter(outputType, separator, collSeparator, false, key);

        if (mapper != null) {
            // The mapper fills the child writer, which writeObject then merges back into this one
            // as a nested CsvWriter.
            mapper.mapResult(writer, collIndex);
        }

        return writer;
    }

    /**
     * Only the first element carries the key and the caller's separator, and later elements get
     * collSeparator and a null key, so they add no header row. For example, key "tags" with [x, y]
     * and separator "," appends ,"x"|"y" and one row "tags". Null elements are skipped entirely
     * through the non-nullable flag 8, and an empty iterable writes nothing, not even a header
     * row.
     */
    public final void writeIterable(String key, Iterable<?> iterable, String separator) {
        int index = 0;
        for (Object item : iterable) {
            putValue(this, index == 0 ? key : null, item, index == 0 ? separator : collSeparator, false, index, 8);
            index++;
        }
    }

    /**
     * Branch order matters: ResultMapper, CsvWriter and Output are tested before the concrete
     * types, and anything unmatched falls to writeField with its toString. In a composite, the
     * first subfield uses the caller's separator, which can be empty for the first field of a row,
     * and the later subfields use this.separator.
     */
    public final void writeObject(String key, Object value, String separator, boolean nullable, Integer collIndex) {
        if (value == null) {
            if (!nullable) {
                return;
            }

            // A null value is written as the quoted text "null" only when nullable is set;
            // otherwise it produces no separator and no row.
            writeField(key, separator, "null");

            return;
        } else if (value instanceof ResultMapper) {
            // The mapper renders into a child whose prefix already contains this key, and it
            // re-enters as a CsvWriter with a null key, so the child's rows are adopted unchanged.
            writeObject(null, withPrefix(key, (ResultMapper) value, collIndex), separator, false, collIndex);

            return;
        } else if (value instanceof CsvWriter) {
            //
            // A nested writer: append its rendered content and adopt its header rows under this key
            //
            StringBuilder builder = buffer.append(separator);

            ArrayList<String> childRows = ((CsvWriter) value).rows;
            String rendered = (String) ((CsvWriter) value).build();

            builder.append(rendered);
            //
            // Apply a prefix to any rendered rows
            //
            String rowPrefix = key != null ? (prefix != null ? Strings.concat3(prefix, ".", key) : key) : null;
            if (rowPrefix == null) {
                rows.addAll(childRows);

                return;
            }

            for (String item : childRows) {
                rows.add(rowPrefix + "." + item);
            }

            return;
        } else if (value instanceof Output) {
            writeField(key, separator, ((Output) value).toOutput(outputType, collIndex));

            return;
        } else {
            String displayKey;
            Object displayValue;
            String childKey;
            Object childValue;
            if (value instanceof Country) {
                // country.alpha2
                // country.alpha3
                // country.numeric
                // country.language
                // country.display
                writeField(Strings.concat(key, ".alpha2"), separator, ((Country) value).getAlpha2());
                writeField(key + ".alpha3", this.separator, ((Country) value).getAlpha3());
                writeField(key + ".numeric", this.separator, ((Country) value).getNumeric());
                // Going through putValue renders the language by its own type and skips it when it
                // is null, instead of writing an empty field.
                putValue(this, key + ".language", ((Country) value).getLanguage(), null, false, null, 28);

                // The display subfield appears only when a localised output type is set and yields
                // a name; otherwise the method returns before the shared final writeField.
                LocalisedOutputType type = getLocalisedType();
                displayValue = type == null ? null : ((Country) value).forDisplayCountry(OutputUtil.component1(type));
                if (displayValue == null) {
                    return;
                }

                displayKey = Strings.concat(key, ".display");
            } else if (value instanceof Currency) {
                // currency.code
                // currency.numeric
                // currency.display
                writeField(Strings.concat(key, ".code"), separator, ((Currency) value).getCurrencyCode());
                writeField(key + ".numeric", this.separator, ((Currency) value).getNumericCode());

                LocalisedOutputType type = getLocalisedType();
                displayValue = type == null ? null : ((Currency) value).getDisplayName(OutputUtil.component1(type));
                if (displayValue == null) {
                    return;
                }

                displayKey = Strings.concat(key, ".display");
            } else if (value instanceof Date) {
                // time.time
                // time.timeUtc
                // time.timeLocal
                // time.display
                writeField(Strings.concat(key, ".time"), separator, Long.valueOf(((Date) value).getTime()));
                writeField(key + ".timeUtc", this.separator, Formatter2.formatUtc(((Date) value).getTime()));
                writeField(key + ".timeLocal", this.separator, ((Date) value).toString());

                // formatDate may return null, in which case the value gets no display column.
                displayValue = formatDate((Date) value);
                if (displayValue == null) {
                    return;
                }

                displayKey = Strings.concat(key, ".display");
            } else if (value instanceof TimeZone) {
                // tz.id
                // tz.observesDaylightTime
                // tz.display
                writeField(Strings.concat(key, ".id"), separator, ((TimeZone) value).getID());
                writeField(key + ".observesDaylightTime", this.separator, Boolean.valueOf(((TimeZone) value).observesDaylightTime()));

                LocalisedOutputType type = getLocalisedType();
                displayValue = type == null ? null : ((TimeZone) value).getDisplayName(OutputUtil.component1(type));
                if (displayValue == null) {
                    return;
                }

                displayKey = Strings.concat(key, ".display");
            } else if (value instanceof Amount) {
                // amount.value
                // amount.currency
                // amount.display
                writeField(Strings.concat(key, ".value"), separator, ((Amount) value).getMinor());
                putValue(this, key + ".currency", ((Amount) value).getCurrency(), null, false, null, 28);

                displayValue = formatAmount((Amount) value);
                if (displayValue == null) {
                    return;
                }

                displayKey = Strings.concat(key, ".display");
            } else if (value instanceof AcquirerImpl) {
                writeField(Strings.concat(key, ".id"), separator, ((AcquirerImpl) value).id);

                displayKey = key + ".name";
                displayValue = ((AcquirerImpl) value).name;
            } else if (value instanceof Aid) {
                writeField(Strings.concat(key, ".aid"), separator, ((Aid) value).getAid());
                writeField(key + ".name", this.separator, ((Aid) value).getName());

                displayKey = key + ".scheme";
                displayValue = ((Aid) value).getScheme();
            } else if (value instanceof ChunkCursor) {
                // chunk.chunk
                // chunk.start
                // chunk.end
                // chunk.last
                // chunk.capped
                ChunkRange range = (ChunkCursor) value;
                writeField(Strings.concat(key, ".chunk"), separator, range.chunk);
                writeField(key + ".start", this.separator, range.start);
                writeField(key + ".end", this.separator, range.end);
                writeField(key + ".last", this.separator, range.last);

                displayKey = key + ".capped";
                displayValue = range.capped;
            } else if (value instanceof Locale) {
                writeField(Strings.concat(key, ".country"), separator, ((Locale) value).getCountry());

                displayKey = key + ".language";
                displayValue = ((Locale) value).getLanguage();
            } else if (value instanceof Field) {
                writeField(Strings.concat(key, ".name"), separator, ((Field) value).name);

                displayKey = key + ".value";
                displayValue = ((Field) value).displayValue();
            } else if (value instanceof LoyaltyTokenImpl) {
                writeField(Strings.concat(key, ".token"), separator, ((LoyaltyTokenImpl) value).token);
                writeField(key + ".partialPan", this.separator, ((LoyaltyTokenImpl) value).partialPan);
                putValue(this, key + ".scheme", ((LoyaltyTokenImpl) value).scheme, null, false, null, 28);

                childKey = Strings.concat(key, ".aid");
                childValue = ((LoyaltyTokenImpl) value).aid;
                putValue(this, childKey, childValue, null, false, null, 28);

                return;
            } else if (value instanceof ReceiptTokenImpl) {
                writeField(Strings.concat(key, ".token"), separator, ((ReceiptTokenImpl) value).token);

                childKey = key + ".scheme";
                childValue = ((ReceiptTokenImpl) value).scheme;
                putValue(this, childKey, childValue, null, false, null, 28);

                return;
            } else if (value instanceof CardToken) {
                writeField(Strings.concat(key, ".token"), separator, ((CardToken) value).getToken());

                childKey = key + ".paymentServiceProvider";
                childValue = ((CardToken) value).getProvider();
                putValue(this, childKey, childValue, null, false, null, 28);

                return;
            } else if (value instanceof Scheme) {
                writeField(Strings.concat(key, ".id"), separator, ((Scheme) value).getId());

                displayKey = key + ".name";
                displayValue = ((Scheme) value).getName();
            } else if (value instanceof ServerTime) {
                long reference = ((ServerTime) value).reference;
                long serverTime = ((ServerTime) value).time;
                // Flag 24 keeps the caller's separator, because this is the first subfield of the
                // composite; the later subfields use 28.
                putValue(this, Strings.concat(key, ".server"), new Date(serverTime), separator, false, null, 24);
                putValue(this, Strings.concat(key, ".device"), new Date(reference), null, false, null, 28);

                //
                // Include an updated estimate based on device reported time
                //
                putValue(this, Strings.concat(key, ".estimated"), new Date(serverTime == 0L ? System.currentTimeMillis() : Math.max(System.currentTimeMillis() - reference, 0L) + serverTime), null, false, null, 28);
                //
                // Include the timezone associated with the device time
                //
                putValue(this, Strings.concat(key, ".timeZone"), TimeZone.getDefault(), null, false, null, 28);
                //
                // Finally include the skew
                //
                displayKey = Strings.concat(key, ".skew");
                displayValue = ((ServerTime) value).getSkew(TimeUnit.MILLISECONDS);
            } else if (value instanceof ErrorInfo) {
                // model.code: value
                // model.message: value
                // model.locale: value
                writeField(Strings.concat(key, ".code"), separator, ((ErrorInfo) value).code);
                writeField(key + ".message", this.separator, ((ErrorInfo) value).message);

                childKey = key + ".locale";
                childValue = ((ErrorInfo) value).locale;
                putValue(this, childKey, childValue, null, false, null, 28);

                return;
            } else if (value instanceof kotlin.Pair) {
                // pair.name
                // pair.value
                putValue(this, Strings.concat(key, ".name"), ((kotlin.Pair) value).getFirst(), separator, false, null, 24);

                childKey = Strings.concat(key, ".value");
                childValue = ((kotlin.Pair) value).getSecond();
                putValue(this, childKey, childValue, null, false, null, 28);

                return;
            } else if (value instanceof ComponentName) {
                // component.packageName
                // component.className
                writeField(Strings.concat(key, ".packageName"), separator, ((ComponentName) value).getPackageName());

                displayKey = key + ".className";
                displayValue = ((ComponentName) value).getClassName();
            } else if (value instanceof Named) {
                //
                // Named value; include only the name
                //
                writeField(key, separator, ((Named) value).getName());

                return;
            } else if (value instanceof Enum) {
                //
                // An enum; include only the name
                //
                writeField(key, separator, ((Enum<?>) value).name());

                return;
            } else if (value instanceof Class) {
                //
                // A class reference; include only the name
                //
                writeField(key, separator, ((Class<?>) value).getName());

                return;
            } else if (value instanceof Collection) {
                //
                // Collections, arrays and maps are written element by element
                //
                writeIterable(key, (Iterable<?>) value, separator);

                return;
            } else if (value instanceof Object[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((Object[]) value), separator);

                return;
            } else if (value instanceof int[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((int[]) value), separator);

                return;
            } else if (value instanceof long[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((long[]) value), separator);

                return;
            } else if (value instanceof byte[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((byte[]) value), separator);

                return;
            } else if (value instanceof short[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((short[]) value), separator);

                return;
            } else if (value instanceof double[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((double[]) value), separator);

                return;
            } else if (value instanceof char[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((char[]) value), separator);

                return;
            } else if (value instanceof boolean[]) {
                writeIterable(key, kotlin.collections.ArraysKt.asList((boolean[]) value), separator);

                return;
            } else if (value instanceof Map) {
                // Each entry reaches the catch-all branch as a Map.Entry, so for java.util maps it
                // is written as key=value.
                writeIterable(key, ((Map<?, ?>) value).entrySet(), separator);

                return;
            } else if (value instanceof PersistableBundle) {
                BaseBundle bundle = (PersistableBundle) value;
                Iterable keys = bundle.keySet();
                // The bundle is copied into an insertion-ordered map, with capacity at least 16,
                // so it can be written through the same entry path as a Map.
                int capacity = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(keys, 10));
                LinkedHashMap map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                for (Object bundleKey : keys) {
                    map.put(bundleKey, bundle.get((String) bundleKey));
                }
                writeIterable(key, map.entrySet(), separator);

                return;
            } else {
                writeField(key, separator, value);

                return;
            }
            //
            // Write the final entry of a composite value
            //
            writeField(displayKey, this.separator, displayValue);
        }
    }

    /**
     * The separator is appended even when the value is null, and a row is added whenever the key
     * is non-null. Non-null text has newline, carriage return, tab and backspace turned into
     * spaces, whitespace runs collapsed, the ends trimmed and quotes doubled, and is then wrapped
     * in quotes: ' a\n"b" ' becomes "a ""b""".
     */
    public final void writeField(String key, String separator, Object value) {
        StringBuilder builder = buffer.append(separator);
        if (value != null) {
            String collapsed = value.toString().replaceAll("\n|\r|\t|\b", " ").replaceAll("\\s+", " ");
            CharSequence trimmed = kotlin.text.StringsKt.trim(collapsed);
            String after = kotlin.text.StringsKt.replace(trimmed.toString(), "\"", "\"\"", false);

            builder.append("\"").append(after).append("\"");
        }
        if (key != null) {
            String prefix = this.prefix;
            String prefixedKey = prefix != null ? Strings.concat3(prefix, ".", key) : key;

            rows.add(prefixedKey);
        }
    }

    /**
     * Shows the output type and the raw buffer only, without the sep line or the header.
     */
    @Override
    public final String toString() {
        return outputType + "=" + buffer;
    }

    /**
     * Switches on hashCode and confirms with equals, so only the exact one-character strings ", #
     * and = are rejected, and longer strings always pass. A double quote would clash with the
     * quoting that writeField applies.
     */
    public static void checkSeparator(String id, String chars) {
        switch (chars.hashCode()) {
            case 34:
                if (chars.equals("\"")) {
                    throw new IllegalArgumentException(new StringBuilder()
                        .append(id).append(" != <").append(chars).append('>')
                        .toString());
                }
                break;
            case 35:
                if (chars.equals("#")) {
                    throw new IllegalArgumentException(new StringBuilder()
                        .append(id).append(" != <").append(chars).append('>')
                        .toString());
                }
                break;
            case 61:
                if (chars.equals("=")) {
                    throw new IllegalArgumentException(new StringBuilder()
                        .append(id).append(" != <").append(chars).append('>')
                        .toString());
                }
        }
    }
}
