package app.model;

import client.internal.ClientSupport;

import app.dispatch.Field;
import app.dispatch.FieldMap;
import app.dispatch2.BundleOutput;
import app.dispatch2.CsvWriter;
import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import app.dispatch2.ResultMapper;
import format.Formatter2;

import android.os.PersistableBundle;

import io.renbeza.client.Entity;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.domain.Acquirer;
import io.renbeza.client.domain.Receipt;
import io.renbeza.client.domain.ReceiptToken;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.domain.Store;

import java.util.Locale;
import java.util.Objects;

import text.format.CompoundOption;
import text.format.ReceiptTemplate;

/**
 * A receipt: its fields, each a display name and a value, laid out by its template. Blocks are
 * the template's sections (S store, A amount, B EMV); rows are the lines of the laid out receipt,
 * ROW_1 being the first.
 */
public final class ReceiptImpl implements Receipt, ResultMapper {

    public final String requestId;
    public final Entity entity;
    public final String templateId;
    public final ReceiptTemplate template;
    public final FieldMap fields;
    public final int rows;
    public final int minWidthInChars;
    public final Acquirer acquirer;
    public final Locale locale;
    public final Store store;
    public final Scheme scheme;
    public final ReceiptToken receiptToken;
    public final PersistableBundle posData;

    public ReceiptImpl(String requestId, Entity entity, String templateId, ReceiptTemplate template, FieldMap fields, int rows, int minWidthInChars, Acquirer acquirer, Locale locale, Store store, Scheme scheme, ReceiptToken receiptToken, PersistableBundle posData) {
        this.requestId = requestId;
        this.entity = entity;
        this.templateId = templateId;
        this.template = template;
        this.fields = fields;
        this.rows = rows;
        this.minWidthInChars = minWidthInChars;
        this.acquirer = acquirer;
        this.locale = locale;
        this.store = store;
        this.scheme = scheme;
        this.receiptToken = receiptToken;
        this.posData = posData;
    }

    @Override
    public OutputBuilder mapResult(OutputBuilder builder, Integer variant) {
        ClientSupport.fillRequestFields(builder, this);
        return builder;
    }

    @Override
    public ReceiptToken getReceiptToken() {
        return receiptToken;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public Store getStore() {
        return store;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public Scheme getScheme() {
        return scheme;
    }

    @Override
    public String getTemplateId() {
        return templateId;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public int getMinWidthInChars() {
        return minWidthInChars;
    }

    @Override
    public int getRows() {
        return rows;
    }

    @Override
    public PersistableBundle getPosData() {
        return posData;
    }

    public Acquirer getAcquirer() {
        return acquirer;
    }

    /** The value of the field; null when the receipt has no such field. */
    @Override
    public String get(String field) {
        Field entry = fields.get(field);
        return entry == null ? null : entry.value;
    }

    /** The display name of the field; null when the receipt has no such field. */
    @Override
    public String name(String field) {
        Field entry = fields.get(field);
        return entry == null ? null : entry.name;
    }

    /**
     * The line of the laid out receipt for a row key: ROW_1 is the first line. Null for a key that
     * is not a row key or a line past the end.
     */
    @Override
    public String get(int row, Integer width) {
        int index = 0;
        for (Integer key : Receipt.Keys.getRows()) {
            if (key == row) {
                String[] lines = ClientSupport.formatEntity(this, width, null).split("\n", -1);
                return index < lines.length ? lines[index] : null;
            }
            index++;
        }
        return null;
    }

    /** The section of the receipt for a block key (S, A or B); null for another key. */
    @Override
    public String get(char block, Integer width) {
        CompoundOption section;
        switch (block) {
            case Receipt.BLOCK_S:
                section = ReceiptTemplate.storeSection;
                break;
            case Receipt.BLOCK_A:
                section = ReceiptTemplate.amountSection;
                break;
            case Receipt.BLOCK_B:
                section = ReceiptTemplate.emvSection;
                break;
            default:
                return null;
        }
        return ClientSupport.formatEntity(this, width, null, section);
    }

    /**
     * The whole receipt laid out in width columns; pad fills the separator lines. Without justify
     * each line is trimmed of its padding.
     */
    @Override
    public String format(Integer width, boolean justify, Character pad) {
        String text = ClientSupport.formatEntity(this, width, pad == null ? null : pad.toString());
        if (justify) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (String line : text.split("\n", -1)) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line.trim());
        }
        return builder.toString();
    }

    /**
     * A receipt with posData counts as mutable, as a transaction does.
     */
    @Override
    public boolean immutable() {
        return posData == null;
    }

    @Override
    public Object toOutput(OutputType format, Integer width, Integer height, String locale) {
        OutputType outType = OutputUtil.delegate(format);
        if (Objects.equals(outType, OutputTypes.STRING)) {
            return toString();
        } else if (Objects.equals(outType, OutputTypes.SHORT_STRING)) {
            return Formatter2.describe(this, "Receipt", new Object[]{requestId, templateId}, false);
        } else if (Objects.equals(outType, OutputTypes.JSON)) {
            OutputBuilder builder = new JsonWriter(2, format);
            mapResult(builder, null);
            return (String) builder.build();
        } else if (Objects.equals(outType, OutputTypes.CSV)) {
            OutputBuilder builder2 = new CsvWriter(format, width, 12);
            mapResult(builder2, null);
            return (String) builder2.build();
        } else if (Objects.equals(outType, OutputTypes.BUNDLE)) {
            OutputBuilder builder3 = new BundleOutput(2, format);
            mapResult(builder3, null);
            return (PersistableBundle) builder3.build();
        }
        return ClientSupport.convertOutput(format, this, width, height, locale);
    }

    /**
     * Equal receipts have the same request, token, template, locale and fields.
     */
    @Override
    public boolean equals(Object that) {
        if (!(that instanceof ReceiptImpl)) return false;
        if (this == that) return true;
        ReceiptImpl r2 = (ReceiptImpl) that;
        return Objects.equals(requestId, r2.requestId) && Objects.equals(receiptToken, r2.receiptToken) && Objects.equals(templateId, r2.templateId) && Objects.equals(locale, r2.locale) && Objects.equals(fields, r2.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestId, receiptToken, templateId, locale, fields);
    }

    @Override
    public String toString() {
        return Formatter2.describe(this, "Receipt", new Object[]{requestId, entity, templateId, locale, receiptToken, rows}, false);
    }

}
