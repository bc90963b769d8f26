/*
 * Wraps one deferred step as a no-argument Kotlin function whose behaviour is chosen by kind,
 * fixed by whichever constructor built it. Kinds 0 and 1 finish parsing a block option or a field
 * reference. Each fills its target once, guarded by a shared ObjectRef, and reports bad input as a
 * ParseFailureException carrying the text and two positions. Kind 2 retries a request by updating
 * it, logging the reason and re-submitting it through the session's connector. Exceptions leave
 * invoke unchecked.
 */
package app.dispatch;

import app.dispatch2.RequestImpl;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.transaction2.ClientConnector;
import app.transaction2.ClientSession;
import app.transaction2.ConnectionCheck;
import app.transaction2.ReplyHandler;
import logging.ExtendedLogger;
import logging2.LogMessage;
import text.format.CompoundOption;
import text.format.FieldRefOption;
import text.Strings;
import io.renbeza.client.domain.TransactionStates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DeferredParseAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * The generic slots hold different objects per kind; the constructors below show the mapping,
     * and invoke casts them back to match.
     */
    public final int kind;
    public final Object owner;
    public final Object marker;
    public final Object source;
    public final Object parseContext;
    public final Serializable buffer;
    public final CharSequence sequence;
    public final int offset;
    public final int endIndex;

    @Override
    public final Object invoke() {
        try {
            // Only the second constructor sets kind 2, so this branch re-sends a request. It
            // records offset as the callback code, optionally logs, then hands a ConnectionCheck
            // with the handler, request, session and endIndex to the connector.
            if (kind != 0 && kind != 1) {
                RequestImpl requestImpl = (RequestImpl) owner;
                requestImpl.callbackCode = offset;

                ExtendedLogger logger = ((MessengerClient) source).logger;
                String sequence = (String) this.sequence;
                MessageKey key = (MessageKey) parseContext;
                // Logging happens only when a logger exists and level 4 is enabled; a null request
                // code is shown as 'no code'.
                if (logger != null && logger.isEnabled(4)) {
                    Object code = requestImpl.requestCode;
                    Object message;
                    if (code == null) {
                        message = "no code";
                    } else {
                        message = code;
                    }
                    LogMessage info2 = logger.warnWith("Retrying because %s: (%s, %s) -> %s", sequence, key, message, requestImpl);
                    if (info2 != null) {
                        logger.withSpan(logger.getTagName(), 4, info2);
                    } else if (info2 != null) {
                        logger.logAt(4, info2, logger.getTagName());
                    }
                }

                ClientSession transactionOnLineList = (ClientSession) marker;
                ReplyHandler handler = (ReplyHandler) buffer;
                ClientConnector connector = transactionOnLineList.handle;
                connector.runWhenReady(false, new ConnectionCheck(handler, requestImpl, transactionOnLineList, endIndex));
                return kotlin.Unit.INSTANCE;
            }

            if (kind == 1) {
                StringBuilder specifierBuilder = (StringBuilder) buffer;
                FieldRefOption target = (FieldRefOption) parseContext;
                kotlin.jvm.internal.Ref.ObjectRef resultRef = (kotlin.jvm.internal.Ref.ObjectRef) owner;
                // The ObjectRef acts as a done flag: only the first call with a null element fills
                // the target, and later calls return at once. The element receives the boxed int
                // from the IntRef.
                if (resultRef.element == null) {
                    resultRef.element = ((kotlin.jvm.internal.Ref.IntRef) marker).element;
                    String fieldName = (String) ((kotlin.jvm.internal.Ref.ObjectRef) source).element;
                    boolean byValue = true;
                    // With a field name present, the builder holds a specifier, lower-cased with
                    // Locale.US so 'VAL' matches 'val'. v/val/value keep value mode, n/name switch
                    // to name mode, and anything else fails. Without a name, the builder text
                    // becomes the name and value mode stays on.
                    if (fieldName != null) {
                        target.setName(fieldName);
                        String specifier = specifierBuilder.toString().toLowerCase(Locale.US);
                        switch (specifier) {
                            case "v":
                            case "val":
                            case "value":
                                break;
                            case "n":
                            case "name":
                                byValue = false;
                                break;
                            default:
                                // offset and endIndex become the exception's line and column, and
                                // the target is passed as its option set.
                                throw new ParseFailureException(Strings.wrap("'", specifier, "' is illegal field specifier"), sequence, this.offset, this.endIndex, target, null);
                        }
                    } else {
                        target.setName(specifierBuilder.toString());
                    }
                    target.useValue = byValue;
                }
                return kotlin.Unit.INSTANCE;
            }

            kotlin.jvm.internal.Ref.ObjectRef blockNameRef = (kotlin.jvm.internal.Ref.ObjectRef) owner;
            // Same once-only guard as the field branch: a non-null element means this block was
            // already finished.
            if (blockNameRef.element != null) {
                return kotlin.Unit.INSTANCE;
            }

            StringBuilder blockNameBuilder = (StringBuilder) buffer;
            CompoundOption field = (CompoundOption) parseContext;

            blockNameRef.element = ((kotlin.jvm.internal.Ref.IntRef) marker).element;
            Object blockTagValue = ((kotlin.jvm.internal.Ref.ObjectRef) source).element;

            kotlin.Pair tagPair;

            // without a block tag the builder holds the name; otherwise it holds comma-separated states
            if (blockTagValue == null) {
                String blockTag = blockNameBuilder.toString();
                tagPair = new kotlin.Pair(blockTag, kotlin.collections.EmptyList.INSTANCE);
            } else {
                String blocktag = String.valueOf(blockTagValue);
                String stateString = blockNameBuilder.toString();

                char[] comma = new char[]{','};
                // Each comma-separated piece is trimmed and upper-cased before the enum lookup, so
                // ' a ,b' is looked up as A and B. An empty builder or a trailing comma yields an
                // empty piece, which valueOf rejects, so it fails as an invalid state.
                Iterable stateStrings = kotlin.text.StringsKt.split(stateString, new String[]{String.valueOf(comma[0])}, false, 0);
                Collection<Object> stateList = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(stateStrings, 10));
                for (Object stateId : stateStrings) {
                    String stateIdString = kotlin.text.StringsKt.trim((String) stateId).toString();
                    Locale locale = Locale.US;
                    stateIdString = stateIdString.toUpperCase(locale);
                    try {
                        stateId = TransactionStates.valueOf(stateIdString);
                    } catch (Exception exception) {
                        String errorMessage = Strings.concat("invalid block transaction state: ", stateIdString);
                        throw new ParseFailureException(errorMessage, sequence, this.offset, this.endIndex, field, null);
                    }
                    stateList.add(stateId);
                }
                tagPair = new kotlin.Pair(blocktag, stateList);
            }

            String blockName = (String) tagPair.getFirst();
            List tagList = (List) tagPair.getSecond();
            // The check covers both branches; with a block tag the name is the tag's string form,
            // so a blank tag fails here too.
            if (kotlin.text.StringsKt.isBlank(blockName)) {
                throw new ParseFailureException("missing block name", sequence, this.offset, this.endIndex, field, null);
            }

            field.name = blockName;
            // States are added to the option's existing tags, so repeated states collapse; a set
            // carrying Kotlin's KMappedMarker is rejected with a ClassCastException instead.
            Set writer = field.tags;
            if (!(writer instanceof kotlin.jvm.internal.markers.KMappedMarker)) {
                writer.addAll(tagList);
                return kotlin.Unit.INSTANCE;
            }
            kotlin.jvm.internal.TypeIntrinsics.throwCce(writer, "kotlin.collections.MutableSet");
            throw null;
        } catch (Throwable thrown) {
            // Every failure, including the checked ParseFailureException, passes through
            // sneakyThrow unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged, since invoke() cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Kind 1: the StringBuilder argument fills buffer, the CharSequence fills sequence, and the
     * two ints fill offset and endIndex.
     */
    public DeferredParseAction(kotlin.jvm.internal.Ref.ObjectRef source, kotlin.jvm.internal.Ref.IntRef source2, kotlin.jvm.internal.Ref.ObjectRef requestBlockTransactionState, FieldRefOption target, StringBuilder sequence, CharSequence offset, int requestUnblockTransaction_blockName, int nonBlocked) {
        super(0);
        this.kind = 1;
        this.owner = source;
        this.marker = source2;
        this.source = requestBlockTransactionState;
        this.parseContext = target;
        this.buffer = sequence;
        this.sequence = offset;
        this.offset = requestUnblockTransaction_blockName;
        this.endIndex = nonBlocked;
    }

    /**
     * Kind 2: the session goes to marker, the reply handler to buffer, the reason text to sequence
     * and the message key to parseContext.
     */
    public DeferredParseAction(RequestImpl requestImpl, int i, MessengerClient messengerClient, ClientSession transactionOnIncoming, int i2, ReplyHandler replyHandler, String str, MessageKey error) {
        super(0);
        this.kind = 2;
        this.owner = requestImpl;
        this.offset = i;
        this.source = messengerClient;
        this.marker = transactionOnIncoming;
        this.endIndex = i2;
        this.buffer = replyHandler;
        this.sequence = str;
        this.parseContext = error;
    }

    /**
     * Kind 0: same slot layout as kind 1, except that parseContext holds a CompoundOption.
     */
    public DeferredParseAction(kotlin.jvm.internal.Ref.ObjectRef source, kotlin.jvm.internal.Ref.IntRef source2, kotlin.jvm.internal.Ref.ObjectRef blockName, StringBuilder sequence, CharSequence offset, int requestBlockTransaction, int blockTag, CompoundOption field) {
        super(0);
        this.kind = 0;
        this.owner = source;
        this.marker = source2;
        this.source = blockName;
        this.buffer = sequence;
        this.sequence = offset;
        this.offset = requestBlockTransaction;
        this.endIndex = blockTag;
        this.parseContext = field;
    }
}
