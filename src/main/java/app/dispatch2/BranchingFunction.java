/*
 * Packs five two-argument behaviours into one Kotlin function object. The kind given at
 * construction picks the behaviour, and the payload holds what that behaviour needs. Kind 0 merges
 * an incoming capability node with the one held in the quarantine store, and kind 1 scores a
 * pending request by its source id. Kind 2 finds the earliest delimiter in a character sequence,
 * kind 3 drains and fires a connector's pending callbacks, and any other kind forwards a boolean
 * and a failure to an offload callback. The payload is cast to a different type per kind, so a
 * kind paired with the wrong payload fails with a ClassCastException.
 */
package app.dispatch2;

import io.renbeza.client.FailureException;

import app.logging.OffloadCallback;
import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntProgression;
import kotlin.jvm.internal.Lambda;
import runtime.Objects2;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class BranchingFunction extends Lambda implements Function2 {
    /**
     * Selects the branch in invoke; 0 to 3 have their own cases, and every other value takes the
     * offload-callback path at the end.
     */
    public final int kind;
    /**
     * Per-kind input: ClientCapabilities for 0, a source id String for 1, a List of delimiter
     * Strings for 2, a ClientConnector for 3, and an OffloadCallback otherwise.
     */
    public final Object payload;

    public BranchingFunction(int kind, Object payload) {
        super(2);
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object arg1, Object arg2) {
        switch (this.kind) {
            case 0: {
                // Returns true when the held node (arg1) wins and only has capabilities pushed
                // into it; returns false when the incoming node (arg2) is adopted, or when both
                // are null.
                CapabilityNode capabilityNode = (CapabilityNode) arg1;
                CapabilityNode capabilityNode2 = (CapabilityNode) arg2;
                ClientCapabilities clientCapabilities = (ClientCapabilities) this.payload;
                // the existing node is kept when the new failure is a quarantine (250) or local, or the existing one is remote
                boolean bl = capabilityNode2 != null && capabilityNode2.descriptor != null && capabilityNode2.descriptor.getCode() == 250
                        || capabilityNode2 != null && capabilityNode2.descriptor != null && capabilityNode2.descriptor.origin != null && capabilityNode2.descriptor.origin.getLocal()
                        || capabilityNode != null && capabilityNode.descriptor != null && capabilityNode.descriptor.origin != null && !capabilityNode.descriptor.origin.getLocal();
                if (bl) {
                    if (capabilityNode == null) return true;
                    capabilityNode.propagateCapabilities(clientCapabilities);
                    return true;
                }
                // The incoming node gets the held one as its parent, so the older failure stays
                // reachable through the chain.
                if (capabilityNode2 != null) {
                    capabilityNode2.parent = capabilityNode;
                }
                if (capabilityNode2 == null) return false;
                // Capabilities come from the held node's chain when it has any, otherwise from the
                // payload; a missing held node, or one whose findCapabilities gives null, falls
                // back to the payload.
                ClientCapabilities clientCapabilities2 = clientCapabilities;
                if (capabilityNode != null) {
                    ClientCapabilities clientCapabilities3 = capabilityNode.findCapabilities();
                    clientCapabilities2 = clientCapabilities3 != null ? clientCapabilities3 : clientCapabilities;
                }
                capabilityNode2.propagateCapabilities(clientCapabilities2);
                // bl is false on this path, so an adopted incoming node always yields false.
                return bl;
            }
            case 1: {
                PendingRequest pendingRequest = (PendingRequest) arg1;
                ((Number) arg2).intValue();
                // Scores 3 when the request's source id equals the payload string and 0 otherwise;
                // the numeric second argument does not affect the result.
                return Objects2.areEqual(pendingRequest.source.id, (String) this.payload) ? 3 : 0;
            }
            case 2: {
                // Returns Pair(index, delimiterLength) for the earliest delimiter at or after
                // startIndex, or null when none occurs; matching is case-sensitive because
                // ignoreCase is passed as false.
                CharSequence sequence = (CharSequence) arg1;
                int startIndex = ((Number) arg2).intValue();
                Objects2.checkNotNull("$this$$receiver", sequence);
                Collection delimiters = (Collection) (List) this.payload;
                Pair result = null;
                Pair found;
                search: {
                    // A single delimiter takes a plain indexOf search; the list and iterator
                    // checks that follow only confirm there is exactly one element before it is
                    // read.
                    if (delimiters.size() == 1) {
                        Iterable iterable = (Iterable) delimiters;
                        Object single;
                        if (iterable instanceof List) {
                            List list = (List) iterable;
                            int size = list.size();
                            if (size == 0) {
                                throw new NoSuchElementException("List is empty.");
                            }
                            if (size != 1) {
                                throw new IllegalArgumentException("List has more than one element.");
                            }
                            single = list.get(0);
                        } else {
                            Iterator iterator = iterable.iterator();
                            if (!iterator.hasNext()) {
                                throw new NoSuchElementException("Collection is empty.");
                            }
                            single = iterator.next();
                            if (iterator.hasNext()) {
                                throw new IllegalArgumentException("Collection has more than one element.");
                            }
                        }
                        String delimiter = (String) single;
                        int n = StringsKt.indexOf(sequence, delimiter, startIndex, false);
                        found = n >= 0 ? new Pair(n, delimiter) : null;
                        break search;
                    }
                    // A negative start is clamped to 0 so the scan below begins inside the
                    // sequence.
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    // With step 1 the progression's last value is the sequence length itself, so
                    // positions up to and including the end are tried, which lets an empty
                    // delimiter match at the very end.
                    int n = new IntProgression(startIndex, sequence.length(), 1).getLast();
                    // Strings use the String overload of regionMatches; other CharSequences go
                    // through regionMatchesImpl in the second loop, with the same scanning logic.
                    if (sequence instanceof String) {
                        if (startIndex <= n) {
                            while (true) {
                                Iterator iterator = delimiters.iterator();
                                String match = null;
                                while (iterator.hasNext()) {
                                    String candidate = (String) iterator.next();
                                    // At each position the delimiters are tried in list order and
                                    // the first match wins, even when a longer one would also
                                    // match; for example, "a,b;c" with [",", ";"] from 0 gives
                                    // index 1 with delimiter ",".
                                    if (!StringsKt.regionMatches(candidate, 0, (String) sequence, startIndex, candidate.length(), false)) continue;
                                    match = candidate;
                                    break;
                                }
                                if (match != null) {
                                    found = new Pair(startIndex, match);
                                    break search;
                                }
                                // Stops after testing the last position rather than stepping past
                                // it.
                                if (startIndex == n) break;
                                ++startIndex;
                            }
                        }
                        found = null;
                        break search;
                    }
                    // Non-String sequences: same position-by-position scan, and an empty delimiter
                    // list never matches, so the result is null.
                    if (startIndex <= n) {
                        while (true) {
                            Iterator iterator = delimiters.iterator();
                            String match = null;
                            while (iterator.hasNext()) {
                                String candidate = (String) iterator.next();
                                if (!StringsKt.regionMatchesImpl(candidate, 0, sequence, startIndex, candidate.length(), false)) continue;
                                match = candidate;
                                break;
                            }
                            if (match != null) {
                                found = new Pair(startIndex, match);
                                break search;
                            }
                            if (startIndex == n) break;
                            ++startIndex;
                        }
                    }
                    found = null;
                }
                // Only the index and the match length are returned, not the delimiter text; for
                // example, a match of ";" at index 3 becomes Pair(3, 1).
                if (found != null) {
                    result = new Pair(found.getFirst(), ((String) found.getSecond()).length());
                }
                return result;
            }
            case 3: {
                ClientConnection clientConnection = (ClientConnection) arg1;
                Exception exception = (Exception) arg2;
                ClientConnector clientConnector = (ClientConnector) this.payload;
                ArrayList list;
                // The list is copied and cleared while its lock is held, so each pending callback
                // is taken once, and callbacks registered while the loop runs wait for a later
                // drain.
                synchronized (clientConnector.pendingCallbacks) {
                    list = new ArrayList<>(clientConnector.pendingCallbacks);
                    clientConnector.pendingCallbacks.clear();
                }
                for (Object biCallback : list) {
                    ((Function2) biCallback).invoke(clientConnection, exception);
                }
                return Unit.INSTANCE;
            }
        }
        // Fallback for any unmatched kind: arg1 counts as true only when it equals Boolean.TRUE,
        // so null or any other object passes false to the callback together with the
        // FailureException in arg2.
        FailureException failureException = (FailureException) arg2;
        ((OffloadCallback) this.payload).invoke(Objects2.areEqual(arg1, Boolean.TRUE), failureException);
        return Unit.INSTANCE;
    }
}
