/*
 * Validates a pending action's arguments and reports the first failure as a pair of an integer
 * code and a detail, or RenbezaUtils.EMPTY_PAIR when nothing fails. It runs as a zero-argument
 * function that holds the runner, the dispatcher, and one extra trailing value with its key. The
 * checks run in a fixed order: first a pending throwable from the dispatcher, then the delegate's
 * invalid-argument bit mask, then each listener key against the argument at the same position, and
 * last the trailing key against the stored value.
 */
package app.dispatch2;

import io.renbeza.client.Action;
import io.renbeza.client.ClientCompatibility;

import java.util.ArrayList;

import app.logging.TaggedLogger;

public final class ArgumentValidation extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final ClientCapabilities capabilities;
    public final RequestDispatcher dispatcher;
    public final int index;
    public final ActionRunner runner;
    public final ClientCompatibility compatibility;
    public final MatchKey trailingKey;
    public final Object value;

    public ArgumentValidation(ActionRunner actionRunner, RequestDispatcher requestDispatcher, int i, Object obj, MatchKey matchKey, ClientCapabilities clientCapabilities, ClientCompatibility clientCompatibility) {
        super(0);
        this.runner = actionRunner;
        this.dispatcher = requestDispatcher;
        this.index = i;
        this.value = obj;
        this.trailingKey = matchKey;
        this.capabilities = clientCapabilities;
        this.compatibility = clientCompatibility;
    }

    @Override
    public final Object invoke() {
        RequestDispatcher requestDispatcher = this.dispatcher;
        TaggedLogger taggedLogger1 = requestDispatcher.log;
        ClientCompatibility compatibility1 = this.compatibility;
        // With no compatibility given, the client's configured compatibility is passed to
        // validateParameter.
        if (compatibility1 == null) {
            compatibility1 = requestDispatcher.client.options.getCompatibility();
        }
        ActionRunner actionRunner = this.runner;
        Object[] values = actionRunner.arguments;
        Action action = actionRunner.action;
        if (action instanceof DelegatingRequestHandler) {
            ThreadLocal pendingStates = Dispatcher.pendingStates;
            // Only delegating handlers consult the dispatcher's pending state. A throwable there
            // ends validation with the PrivilegeConstant's code when it carries one, and with 1003
            // otherwise.
            Throwable thr = (Throwable) Dispatcher.takePendingState().getFirst();
            if (thr != null) {
                PrivilegeConstant privilegeConstant = thr instanceof PrivilegeConstant ? (PrivilegeConstant) thr : null;
                Integer code;
                int num2;
                if (privilegeConstant != null && (code = privilegeConstant.code) != null) {
                    num2 = code;
                } else {
                    num2 = 1003;
                }
                return new kotlin.Pair(num2, thr);
            }
            // Position of the first invalid argument, taken from the lowest set bit of the mask
            int lowestOneBit = Integer.lowestOneBit(((DelegatingRequestHandler) action).delegate.getInvalid$renbeza_client_release());
            int i;
            // A zero mask has a lowest bit of zero. A mask whose lowest set bit is the sign bit
            // gives a negative value. Both mean no invalid position. Example: mask 6 (binary 110)
            // has lowest bit 2, so i becomes 1.
            if (lowestOneBit <= 0) {
                i = -1;
            } else {
                i = Integer.numberOfTrailingZeros(lowestOneBit);
            }
            if (i >= 0) {
                // Bit 0 reports code 1005 with no detail. Bit i above 0 reports 1002 with values[i
                // - 1], so bit i refers to argument i - 1; mask 6 yields "missing or invalid #1: "
                // followed by values[0].
                if (i > 0) {
                    return new kotlin.Pair(1002, new kotlin.Pair("missing or invalid #" + i + ": " + values[i - 1], i));
                }
                return new kotlin.Pair(1005, null);
            }
        }
        ArrayList keys = actionRunner.descriptor.listeners;
        int size = keys.size();
        int position = 0;
        int i2 = 0;
        while (i2 < size) {
            Object item = keys.get(i2);
            i2++;
            int next = position + 1;
            if (position < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
            MatchKey trailingKey1 = (MatchKey) item;
            // Keys pair with arguments by position, and the first key whose validation returns a
            // code ends the loop. The reported value is the converted one when validateParameter
            // supplies it, else the raw argument.
            Object argument = values[position];
            kotlin.Pair result = actionRunner.validateParameter(taggedLogger1, argument, trailingKey1, this.index, compatibility1, this.capabilities);
            Integer code = (Integer) result.getFirst();
            Object converted = result.getSecond();
            if (code != null) {
                return new kotlin.Pair(code, new kotlin.Pair(converted != null ? converted : argument, trailingKey1));
            }
            position = next;
        }
        MatchKey trailingKey2 = this.trailingKey;
        // The trailing key is optional and is checked only after every listener key has passed.
        if (trailingKey2 != null) {
            Object obj = this.value;
            kotlin.Pair result = actionRunner.validateParameter(taggedLogger1, obj, trailingKey2, this.index, compatibility1, this.capabilities);
            Integer code = (Integer) result.getFirst();
            Object converted = result.getSecond();
            if (code != null) {
                return new kotlin.Pair(code, new kotlin.Pair(converted != null ? converted : obj, trailingKey2));
            }
        }
        return RenbezaUtils.EMPTY_PAIR;
    }
}
