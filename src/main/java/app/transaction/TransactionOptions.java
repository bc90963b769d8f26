/*
 * Holds the options of a transaction request on top of the base request options: receipt tier,
 * batch type, locales, an amount ISO code flag and two id-keyed maps of localized titles and
 * texts. Writes go through the base class's checkLocked with a flag that marks some fields as
 * lock-sensitive, while getters read under the object's monitor. The title and text maps are
 * handed out only as lazily created unmodifiable views supplied by ReadOnlyMapSupplier. Every
 * export format (bundle, JSON, CSV or a given builder) is filled by
 * SupportUtils.writeRequestFields, and copyInto transfers the values that are set to another
 * instance.
 */
package app.transaction;

import app.dispatch2.BundleOutput;
import app.dispatch2.CsvWriter;
import app.dispatch2.DispatchTask3;
import app.dispatch2.FailureImpl;
import app.dispatch2.JsonWriter;
import app.dispatch2.OutputBuilder;
import app.dispatch2.RequestOptionsImpl;

import app.dispatch.TaggedLambda;
import app.ipc.RequestInfo;
import client.internal.ClientSupport;

import text.Strings;
import runtime.Objects2;
import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import format.Formatter2;

import android.content.ComponentName;
import android.os.PersistableBundle;

import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.LocalisedTextIds;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.transaction.TransactionRequestOptions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class TransactionOptions
extends RequestOptionsImpl
implements TransactionRequestOptions {
    public Boolean amountIsoCodes;
    public BatchType batchType;
    public Locale appLocale2;
    /**
     * Backing maps keyed by boxed text id; within this class only putLocalisedText and copyInto
     * write them.
     */
    public final LinkedHashMap appTitlesMap = new LinkedHashMap();
    public final LinkedHashMap appTextsMap = new LinkedHashMap();
    /**
     * PUBLICATION mode may run the supplier more than once under contention but publishes a single
     * value. Because each value is a view over the live map, later puts remain visible through it.
     */
    public final Object appTitlesLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new ReadOnlyMapSupplier(this, 1));
    public final Object appTextsLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new ReadOnlyMapSupplier(this, 0));
    /**
     * Null means unset; getReceipt reports REMOTE in that case.
     */
    public Tier receipt;
    public Locale cardHolderLocale;

    public TransactionOptions(RequestInfo requestInfo) {
        super(requestInfo);
    }

    // The card holder locale, unless it only repeats the app locale.
    public final Locale explicitCardHolderLocale() {
        if (Objects2.areEqual(this.cardHolderLocale, this.appLocale2)) {
            return null;
        }
        return this.cardHolderLocale;
    }

    /**
     * Validates the id and the length before taking the lock. Unknown ids fail with code 1150 and
     * texts longer than maxLength fail with code 1151, so a 129-character title fails as "text too
     * long: 129 > 128". A null text counts as length 0 and passes the length check.
     */
    public final void putLocalisedText(int textId, String text, int maxLength, LinkedHashMap texts) {
        if (!LocalisedTextIds.contains(textId)) {
            throw ClientSupport.raise(new FailureImpl(null, null, null, 320, Integer.valueOf(1150), 0, null, Strings.withPrefix(textId, "no such text: "), null, 3535));
        }
        int locked = 0;
        int length = text != null ? text.length() : 0;
        if (length > maxLength) {
            throw ClientSupport.raise(new FailureImpl(null, null, null, 320, Integer.valueOf(1151), 0, null, "text too long: " + length + " > " + maxLength, null, 3535));
        }
        synchronized (this) {
            // The default texts (100 and 110) are checked with the lock flag set.
            this.checkLocked(textId == 100 || textId == 110 ? 1 : locked, text, texts.get(textId), new DispatchTask3(text, texts, textId, 1));
        }
    }

    @Override
    public final TransactionRequestOptions setAppText(int textId, String text) {
        // Texts allow up to 256 characters; titles allow up to 128.
        this.putLocalisedText(textId, text, 256, this.appTextsMap);
        return this;
    }

    @Override
    public final TransactionRequestOptions setAppTitle(int textId, String text) {
        this.putLocalisedText(textId, text, 128, this.appTitlesMap);
        return this;
    }

    /**
     * The single-argument setters and getters for titles and texts all use id 100.
     */
    @Override
    public final void setAppText(String text) {
        this.putLocalisedText(100, text, 256, this.appTextsMap);
    }

    @Override
    public final void setAppTitle(String text) {
        this.putLocalisedText(100, text, 128, this.appTitlesMap);
    }

    @Override
    public final RequestOptionsImpl setLockLevel(int level, boolean copy) {
        // The lock level only ever rises: with a current level of 2, a request for 1 keeps 2 and a
        // request for 3 sets 3. With copy true, a new instance sharing this request info is filled
        // through copyInto and returned instead of this.
        synchronized (this) {
            int current = this.lockLevel;
            this.lockLevel = level < current ? current : level;
        }
        if (copy) {
            return this.copyInto(new TransactionOptions(this.getRequestInfo()));
        }
        return this;
    }

    @Override
    public final OutputBuilder mapResult(OutputBuilder outputBuilder, Integer indent) {
        SupportUtils.writeRequestFields(outputBuilder, this);
        return outputBuilder;
    }

    @Override
    public final String toCsv(Integer indent) {
        OutputBuilder csvOutput = new CsvWriter(null, indent, 13);
        SupportUtils.writeRequestFields(csvOutput, this);
        return (String)csvOutput.build();
    }

    @Override
    public final TransactionOptions copyInto(RequestOptionsImpl requestOptionsImpl) {
        super.copyInto(requestOptionsImpl);
        TransactionOptions copy = (TransactionOptions)requestOptionsImpl;
        // getReceipt never returns null, so the receipt is always written to the copy, and it is
        // REMOTE when unset here.
        if (this.getReceipt() != null) {
            copy.setReceipt(this.getReceipt());
        }
        // The card holder locale is copied only when it differs from the app locale; the app
        // locale copied next lets the copy derive the same value.
        if (this.explicitCardHolderLocale() != null) {
            copy.cardHolderLocale = this.explicitCardHolderLocale();
        }
        Locale locale = this.appLocale2;
        if (locale != null) {
            copy.appLocale2 = locale;
        }
        if (this.getAmountIsoCodes() != null) {
            copy.setAmountIsoCodes(this.getAmountIsoCodes());
        }
        if (!this.getAppTitles().isEmpty()) {
            copy.appTitlesMap.putAll(this.appTitlesMap);
        }
        if (!this.getAppTexts().isEmpty()) {
            copy.appTextsMap.putAll(this.appTextsMap);
        }
        if (this.getBatchType() != null) {
            copy.setBatchType(this.getBatchType());
        }
        return copy;
    }

    @Override
    public final Boolean getAmountIsoCodes() {
        TransactionOptions transactionOptions = this;
        synchronized (transactionOptions) {
            return this.amountIsoCodes;
        }
    }

    @Override
    public final String getAppText() {
        // Returns entry 100 of the read-only texts view, or null when none was set.
        return (String)this.getAppTexts().get(100);
    }

    @Override
    public final Map getAppTexts() {
        return (Map)((Lazy)this.appTextsLazy).getValue();
    }

    @Override
    public final String getAppTitle() {
        return (String)this.getAppTitles().get(100);
    }

    @Override
    public final Map getAppTitles() {
        return (Map)((Lazy)this.appTitlesLazy).getValue();
    }

    @Override
    public final BatchType getBatchType() {
        TransactionOptions transactionOptions = this;
        synchronized (transactionOptions) {
            return this.batchType;
        }
    }

    @Override
    public final Locale getCardHolderLocale() {
        TransactionOptions transactionOptions = this;
        synchronized (transactionOptions) {
            // Falls back to the app locale: with app locale de and no distinct card holder locale,
            // de is returned.
            Locale locale = this.explicitCardHolderLocale();
            if (locale == null) {
                locale = this.appLocale2;
            }
            return locale;
        }
    }

    @Override
    public final Tier getReceipt() {
        TransactionOptions transactionOptions = this;
        synchronized (transactionOptions) {
            Tier tier = this.receipt;
            Tier tier2 = tier != null ? tier : Tier.REMOTE;
            return tier2;
        }
    }

    @Override
    public final PersistableBundle toBundle() {
        // Each export builds a fresh builder, fills it through writeRequestFields and casts the
        // built result to the type of that format.
        OutputBuilder bundleOutput = new BundleOutput(3, null);
        SupportUtils.writeRequestFields(bundleOutput, this);
        return (PersistableBundle)bundleOutput.build();
    }

    @Override
    public final String toJson() {
        OutputBuilder jsonOutput = new JsonWriter(3, null);
        SupportUtils.writeRequestFields(jsonOutput, this);
        return (String)jsonOutput.build();
    }

    @Override
    public final void setAmountIsoCodes(Boolean amountIsoCodes) {
        // Amount ISO codes and card holder locale pass lock flag 1 to checkLocked, while batch
        // type and receipt pass 0. Each setter passes the new value, the current one and a
        // TaggedLambda bound to this and the new value.
        this.checkLocked(1, amountIsoCodes, this.amountIsoCodes, new TaggedLambda(this, amountIsoCodes, 13));
    }

    @Override
    public final void setBatchType(BatchType batchType) {
        this.checkLocked(0, batchType, this.batchType, new TaggedLambda(this, batchType, 14));
    }

    @Override
    public final void setCardHolderLocale(Locale locale) {
        // The current value compared is the explicit locale, so it is passed as null when the card
        // holder locale repeats the app locale.
        this.checkLocked(1, locale, this.explicitCardHolderLocale(), new TaggedLambda(this, locale, 15));
    }

    @Override
    public final void setReceipt(Tier tier) {
        this.checkLocked(0, tier, this.receipt, new TaggedLambda(this, tier, 16));
    }

    @Override
    public final String toShortString() {
        // The short form lists only compatibility, processing updates and the switch-back timeout.
        return Formatter2.formatFields(this, "TransactionRequestOptions", new Object[]{this.getCompatibility(), this.getProcessingUpdates(), this.getSwitchBackTimeout()}, false);
    }

    @Override
    public final String toString() {
        ClientCompatibility compatibility = this.getCompatibility();
        Boolean processingUpdates = this.getProcessingUpdates();
        Long switchBackTimeout = this.getSwitchBackTimeout();
        Locale appLocale = this.getAppLocale();
        Locale cardHolderLocale = this.getCardHolderLocale();
        BatchType batchType = this.getBatchType();
        Tier tier = this.getReceipt();
        ComponentName componentName = this.getActivityToResume();
        // The activity to resume is reduced to its class name, or null when none is set.
        return Formatter2.formatFields(this, "TransactionRequestOptions", new Object[]{compatibility, processingUpdates, switchBackTimeout, appLocale, cardHolderLocale, batchType, tier, componentName != null ? componentName.getClassName() : null, this.getPosData()}, false);
    }
}
