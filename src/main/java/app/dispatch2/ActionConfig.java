/*
 * Holds the dispatch settings for one action class: threading, retry, timeout, delay, listeners
 * and lifecycle callbacks. The mask constructor swaps chosen arguments for defaults and forwards
 * to the full constructor. The full constructor derives transactional and mustRemainInBackground
 * from the action class, keeps the non-null match keys, and sets up a lazy listener value and a
 * lazy description that toString returns. Equality and hashing use only actionType, so two configs
 * for the same class are equal whatever their other settings.
 */
package app.dispatch2;

import common.ConfigFactory;
import factory.ClientFactory;
import app.dispatch.TaggedLambda;
import app.ipc.MessageKey;
import client.internal.DispatchFunction;
import client.internal.ProxyCall;
import io.renbeza.client.MustRemainInBackground;
import io.renbeza.client.transaction.TransactionAction;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

public final class ActionConfig {
    public final boolean exclusive;
    public final Flags retry;
    public final Long timeoutMillis;
    public final long delayMillis;
    public final kotlin.jvm.functions.Function1 onFinish;
    public final kotlin.jvm.functions.Function1 onError;
    public final int typeId;
    public final Class actionType;
    public final RequestResolver runner;
    public final boolean inBackground;
    public final Boolean mainOnly;

    public final ArrayList listeners;
    public final kotlin.Lazy lazyListeners;

    public final boolean transactional;
    public final boolean mustRemainInBackground;

    public final Object description;
    public final kotlin.jvm.functions.Function1 onStart;

    // Each set bit of defaults replaces the matching argument with its default value
    public ActionConfig(final Class actionType, final boolean strict, final MessageKey spec, final boolean inBackground, final Boolean mainOnly, final MatchKey l0, final MatchKey l1, final MatchKey l2, final MatchKey l3, final MatchKey l4, final Flags retry, final Long timeoutMillis, final long delayMillis, final kotlin.Pair[] preconditions, final kotlin.jvm.functions.Function1 onStart, final kotlin.jvm.functions.Function1 onError, final int defaults) {
        // typeId comes from spec.minor and the runner is a ConfigFactory built on spec. Bit 8
        // forces inBackground true and bit 16 forces mainOnly to TRUE. exclusive is true only for
        // a TransactionAction subclass that ends up not in background. With bit 8192 set, the
        // delay is half the timeout, or 15000 when timeoutMillis is null (30000/2); a 10000
        // timeout gives 5000. onFinish is RESET_COMPLETE unless bit 65536 makes it null.
        this(spec.minor, actionType, strict, new ConfigFactory(12, spec),
            (defaults&8)!=0||inBackground,
            (defaults&16)!=0? Boolean.TRUE : mainOnly,
            TransactionAction.class.isAssignableFrom(actionType)&&!((defaults&8)!=0||inBackground),
            (defaults&64)!=0? null : l0,
            (defaults&128)!=0? null : l1,
            (defaults&256)!=0? null : l2,
            (defaults&512)!=0? null : l3,
            (defaults&1024)!=0? null : l4,
            (defaults&2048)!=0? ClientFactory.createOptions(3, false) : retry,
            timeoutMillis,
            (defaults&8192)!=0? (timeoutMillis!=null? timeoutMillis.longValue() : 30000L)/2 : delayMillis,
            (defaults&16384)!=0? new kotlin.Pair[0] : preconditions,
            (defaults&32768)!=0? null : onStart,
            (defaults&65536)!=0? null : DispatchFunction.RESET_COMPLETE,
            (defaults&131072)!=0? null : onError);
        kotlin.text.Regex pattern=RenbezaUtils.ALPHANUMERIC_FILTER;
    }

    public ActionConfig(final int typeId, final Class actionType, final boolean strict, final RequestResolver runner, final boolean inBackground, final Boolean mainOnly, final boolean exclusive, final MatchKey l0, final MatchKey l1, final MatchKey l2, final MatchKey l3, final MatchKey l4, final Flags retry, final Long timeoutMillis, final long delayMillis, final kotlin.Pair[] preconditions, final kotlin.jvm.functions.Function1 onStart, final kotlin.jvm.functions.Function1 onFinish, final kotlin.jvm.functions.Function1 onError) {
        this.typeId=typeId;
        this.actionType=actionType;
        this.runner=runner;
        this.inBackground=inBackground;
        this.mainOnly=mainOnly;
        this.exclusive=exclusive;
        this.retry=retry;
        this.timeoutMillis=timeoutMillis;
        this.delayMillis=delayMillis;
        this.onStart=onStart;
        this.onFinish=onFinish;
        this.onError=onError;
        // strict forces transactional to true; otherwise it is true only when actionType is an
        // ActionSession subclass.
        boolean transactional=strict;
        if(!(strict)) {
            transactional=ActionSession.class.isAssignableFrom(actionType);
        }

        this.transactional=transactional;
        this.mustRemainInBackground=MustRemainInBackground.class.isAssignableFrom(actionType);
        this.listeners=(new ArrayList());

        // Null keys are skipped, so listeners holds from zero to five entries in argument order.
        for(MatchKey l : new MatchKey[]{l0, l1, l2, l3, l4}) {
            if(l!=null) {
                this.listeners.add(l);
            }
        }
        this.listeners.size();
        // Built on first access from preconditions and this config through TaggedLambda, not
        // during construction.
        this.lazyListeners=kotlin.LazyKt.lazy(new TaggedLambda(preconditions, this, 2));
        // NONE mode adds no locking, so concurrent first calls to toString may build the
        // description more than once.
        this.description=LazyKt.lazy(LazyThreadSafetyMode.NONE, new ProxyCall(7, this));
    }

    public final boolean isTransactional() {
        return this.transactional;
    }

    /**
     * Every field except actionType is ignored here, which keeps equals consistent with hashCode
     * below.
     */
    public final boolean equals(final @Nullable Object other) {
        return other instanceof ActionConfig? (other==this||Intrinsics.areEqual(this.actionType, ((ActionConfig) other).actionType)) : false;
    }

    public final int hashCode() {
        return this.actionType.hashCode();
    }

    public final String toString() {
        return (String) ((Lazy) this.description).getValue();
    }
}
