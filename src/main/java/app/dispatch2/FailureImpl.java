/*
 * Holds one failure reported by the client: a primary and optional detailed code, the tier it came
 * from, the client version, the request it belongs to and an optional exception. Three convenience
 * constructors fill in defaults from a bit mask and then delegate to the full constructor. The
 * full constructor also builds a readable message when none is given. Text, full-version and JSON
 * forms are computed once through FailureLazyText holders. getError and asFailureException attach
 * the trace and cache the exception on first use.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Request;
import io.renbeza.client.Tier;

import java.util.Objects;

import app.ipc.RequestInfo;
import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import client.internal.ClientSupport;
import format.Formatter2;
import runtime.Objects2;
import factory.ClientFactory;
import text.BinaryFormat;

@SuppressWarnings("unchecked")
public final class FailureImpl implements Failure {

    // each bit of defaults selects the default value for the matching argument
    public FailureImpl(String label, RequestInfo request, TierKey code, TierKey detailedCode, int attempts, Tier origin, String version, String message, Throwable exception, ErrorInfo errorInfo, int defaults) {
        // Bits used here: 1 clears label, 2 clears request, 0x40 sets attempts to 0, 0x100 sets
        // version to the client description, 0x400 clears exception and 0x1000 clears errorInfo;
        // bit 0x800 clears enabled. Request code and callback id are always null on this path.
        this((defaults & 1) != 0 ? null : label, (defaults & 2) != 0 ? null : request, null, null, code, detailedCode, (defaults & 0x40) != 0 ? 0 : attempts, origin, (defaults & 0x100) != 0 ? ClientSupport.describeClient() : version, message, (defaults & 0x400) != 0 ? null : exception, (defaults & 0x800) == 0, (defaults & 0x1000) != 0 ? null : errorInfo);
    }

    // each bit of defaults selects the default value for the matching argument
    public FailureImpl(String label, RequestInfo request, Long requestCode, int code, Integer detailedCode, int attempts, Tier origin, String message, Throwable exception, int defaults) {
        // Takes the codes as plain ints and wraps them into TierKeys, the detailed one at tier
        // LOCAL. The version is always the client description, enabled is false, and callbackId
        // and errorInfo are null. Bit 4 clears requestCode, 0x20 clears detailedCode, 0x80 sets
        // origin to LOCAL and 0x200 clears message.
        this((defaults & 1) != 0 ? null : label, (defaults & 2) != 0 ? null : request, (defaults & 4) != 0 ? null : requestCode, null, Failures2.newErrorInfo(code), Failures2.newCodeInfo((defaults & 0x20) != 0 ? null : detailedCode, Tier.LOCAL), (defaults & 0x40) != 0 ? 0 : attempts, (defaults & 0x80) != 0 ? Tier.LOCAL : origin, ClientSupport.describeClient(), (defaults & 0x200) != 0 ? null : message, (defaults & 0x400) != 0 ? null : exception, false, null);
    }

    // Kotlin callers name every argument; a null origin is the default (LOCAL).
    public FailureImpl(String label, RequestInfo request, Long requestCode, int code, Integer detailedCode, int attempts, Tier origin, String message, Throwable exception) {
        this(label, request, requestCode, code, detailedCode, attempts, origin, message, exception, origin == null ? 0x80 : 0);
    }

    public FailureImpl(String label, RequestInfo request, Long requestCode, Integer callbackId, TierKey code, TierKey detailedCode, int attempts, Tier origin, String version, String message, Throwable exception, boolean enabled, ErrorInfo errorInfo) {
        this.callbackId = callbackId;
        this.attempts = attempts;
        this.codes = new TraceRef(code, detailedCode);
        // Without a message, one is assembled from "origin:codes", then the request (with
        // ":requestCode" if there is one), then the label unless it equals the request name
        // ignoring case, then the formatted callback id in parentheses. With no request, a
        // non-null label is always appended.
        if (message == null || BinaryFormat.isBlank(message)) {
            message = origin + ":" + codes;
            if (request != null) {
                if (requestCode == null) {
                    message = message + (" "+request);
                } else {
                    message = message + (" "+request + ":" + requestCode);
                }
            }
            if (label != null && !label.equalsIgnoreCase(request != null ? request.getName() : null))
                message = message + (" "+label);
            if (callbackId != null) {
                // Uses the shared formatter with the flag true, as defaultFormat does, rather than
                // formatCallbackId's false.
                String cid = CallbackIdFormatter.formatter.format(callbackId, true);
                message = message + (" ("+cid+")");
            }
        }
        this.message = message;
        this.label = label;
        this.origin = origin;
        this.version = version;
        // Starts pending so that the first getError call attaches the trace to the exception.
        this.errorPending = true;
        this.error = exception;
        this.enabled = enabled;
        this.request = request;
        this.failureDetail = errorInfo;
        this.requestCode = requestCode;
        // Kind 0 is the full version, 2 the text and 1 the JSON form; each is computed on first
        // read, and under contention the first published result is kept.
        this.fullVersionLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new FailureLazyText(this, 0));
        this.textLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new FailureLazyText(this, 2));
        this.jsonLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new FailureLazyText(this, 1));
    }

    public final String label;
    public final String message;

    public final TraceRef codes;
    public final Tier origin;
    public final String version;
    public final Object fullVersionLazy;
    public final Object textLazy;
    public final Object jsonLazy;

    /**
     * Payload read back by get and getValue; nothing in this class assigns it.
     */
    public Object value;

    public RequestInfo request;
    public Integer callbackId;
    public int attempts;
    public ErrorInfo failureDetail;
    public volatile boolean errorPending;
    public Throwable error;
    public Long requestCode;
    public FailureException cachedException;
    public final boolean enabled;

    /**
     * A FailureException is unwrapped to its failure and compared again, so an exception wrapping
     * an equal failure matches; null gives false.
     */
    public final boolean matchesFailure(Object value) {
        if (value != null) {
            if (value.equals(this)) {
                return true;
            }
            if (!(value instanceof FailureImpl) && value instanceof FailureException) {
                return matchesFailure(((FailureException)value).getFailure());
            }
        }
        return false;
    }

    // The level of a failure is its attempts value.
    public int getLevel() {
        return attempts;
    }

    public void setLevel(int level) {
        attempts = level;
    }

    @Override public Tier getOrigin() {
        return origin;
    }

    @Override public String getVersion() {
        return version;
    }

    @Override public Integer getCallbackId() {
        return callbackId;
    }

    @Override public String getFailureMessage() {
        // Only a root cause that is itself a FailureImpl with a failureDetail yields a message;
        // any other root, or none, gives null.
        Object rootError = FailureUtil.rootCause(this);
        ErrorInfo errorInfo = null;
        if (rootError != null) {
            FailureImpl failure;
            if (rootError instanceof FailureImpl) {
                failure = (FailureImpl) rootError;
            } else {
                failure = null;
            }
            if (failure != null) {
                errorInfo = failure.failureDetail;
            }
            if (errorInfo != null) {
                return errorInfo.toString();
            }
        }
        return null;
    }

    @Override
    public String getFullVersion() {
        return (String) ((Lazy) fullVersionLazy).getValue();
    }

    @Override
    public String getRequestId() {
        return request != null ? request.getName() : null;
    }

    @Override public Long getRequestCode() {
        return requestCode;
    }

    @Override
    public Object get(Class type) {
        // isInstance is false for null, so an unset value yields null for every type.
        return type.isInstance(value) ? value : null;
    }

    @Override
    public int getCode() {
        return codes.primary.code;
    }

    @Override
    public Integer getDetailedCode() {
        TierKey key = codes.secondary;
        return key != null ? key.code : null;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof FailureImpl))
            return false;
        if (that == this)
            return true;
        FailureImpl other = (FailureImpl)that;
        // Compares request, request code, both codes, origin and version; message, label,
        // attempts, callback id, value and the exception play no part.
        return Objects2.areEqual(request, other.request) && Objects2.areEqual(requestCode, other.requestCode) && getCode() == other.getCode() && Objects2.areEqual(getDetailedCode(), other.getDetailedCode()) && origin == other.origin && Objects2.areEqual(version, other.version);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, with the request represented by its name.
        return Objects.hash(requestCode, getRequestId(), getCode(), getDetailedCode(), origin, version);
    }

    @Override
    public boolean immutable() {
        return true;
    }

    @Override
    public String toString() {
        return (String) ((Lazy) textLazy).getValue();
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object toOutput(OutputType type, Integer limit, Integer threshold, String charset) {
        // STRING and JSON reuse the cached lazy text, while SHORT_STRING, CSV and BUNDLE are built
        // afresh on each call. Any other type goes to ClientSupport.convertOutput with the
        // original type.
        OutputType delegated = OutputUtil.delegate(type);
        if (Objects2.areEqual(delegated, OutputTypes.STRING)) {
            return (String) ((Lazy) textLazy).getValue();
        } else if (Objects2.areEqual(delegated, OutputTypes.SHORT_STRING)) {
            // Zero or negative attempts are passed as null.
            Object[] args = new Object[]{
                 requestCode,
                 getRequestId(),
                 codes,
                 attempts > 0 ? attempts : null,
            };
            return Formatter2.describe(this, "Failure", args, true);
        } else if (Objects2.areEqual(delegated, OutputTypes.JSON)) {
            return (String) ((Lazy) jsonLazy).getValue();
        } else if (Objects2.areEqual(delegated, OutputTypes.CSV)) {
            OutputBuilder out = new CsvWriter(null, limit, 13);
            ClientFactory.writeFailure(out, this);
            return (String) out.build();
        } else if (Objects2.areEqual(delegated, OutputTypes.BUNDLE)) {
            OutputBuilder out = new BundleOutput(3, null);
            ClientFactory.writeFailure(out, this);
            return (PersistableBundle) out.build();
        } else {
            return ClientSupport.convertOutput(type, this, limit, threshold, charset);
        }
    }

    @Override public Throwable getError() {
        // The flag is cleared before the trace is attached, so later calls return the error
        // without touching it again; a null error simply clears the flag.
        if (errorPending) {
            errorPending = false;
            Throwable pending = error;
            if (pending != null)
                Failures2.attachAppSwitchTrace(pending);
        }
        return error;
    }

    @Override public FailureException asFailureException() {
        return asFailureException(null);
    }

    @Override public FailureException asFailureException(Request throwableRequest) {
        // A failure tied to one request id is not raised for another. On a mismatch, a new failure
        // carrying an IllegalArgumentException with the other id is built, traced and returned
        // without being cached.
        if (getRequestId() != null && throwableRequest != null && !Objects2.areEqual(getRequestId(), throwableRequest.getId())) {
            Throwable iae = new IllegalArgumentException(throwableRequest.getId());
            String[] names = Failures2.ignoredPackages;
            // With the mask 2511, the message, exception and detailed code are kept, attempts
            // become 0, origin becomes LOCAL, and label, request and request code are cleared.
            FailureException fe = new FailureException(null, new FailureImpl(null, null, null, 320, Integer.valueOf(1090), 0, null, iae.getMessage(), iae, 2511));
            Failures2.attachAppSwitchTrace(fe);
            return fe;
        }
        // After the first cached result, the same exception object is returned, so repeated raises
        // throw one instance.
        FailureException cached = cachedException;
        if (cached != null)
            return cached;
        Throwable failureError = getError();
        // The error is reused only when it is a FailureException already wrapping this very
        // failure; otherwise a new one is made for the given request and traced.
        if (!(failureError instanceof FailureException) || ((FailureException)failureError).getFailure() != this) {
            failureError = new FailureException(throwableRequest, this);
            Failures2.attachAppSwitchTrace(failureError);
        }
        return cachedException = (FailureException)failureError;
    }

    @Override public Void raiseFailureException(Request request) {
        throw asFailureException(request);
    }
}
