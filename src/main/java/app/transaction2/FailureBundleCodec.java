/*
 * Converts failures to and from PersistableBundle form. toBundle writes the code, detailed code,
 * message, an optional nested request bundle, the origin name and the label. fromBundle reads
 * these keys back, plus locale, attempts and raw-code keys that toBundle does not write, and
 * rebuilds a FailureImpl. It then maps the remote code and detail onto a local code and code info,
 * and returns a new FailureImpl that wraps the decoded failure as its cause with the origin
 * flipped. Implementers supply getLog, which is used only to report decoding errors; a null or
 * empty bundle, or any error while decoding, gives null.
 */
package app.transaction2;

import android.os.PersistableBundle;

import app.bundle.BundleHelper;
import app.dispatch2.ErrorInfo;
import app.dispatch2.FailureImpl;
import app.dispatch2.Failures2;
import app.dispatch2.SdkDetails;
import app.dispatch2.TierKey;
import app.ipc.ChunkRange;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.ipc.Version;
import client.internal.ClientSupport;
import runtime.Objects2;
import enums.EnumOrdinals;
import io.renbeza.client.FailureException;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Tier;
import keys.BundleKeys2;
import keys.PayloadKeys;
import keys.RangeKeys;
import logging.ExtendedLogger;
import kotlin.ranges.IntRange;
import text.BinaryFormat;
import kotlin.Pair;

public interface FailureBundleCodec {

    /**
     * Static helper; a null failure gives null, and no bundle is created.
     */
    static PersistableBundle toBundle(final FailureImpl failure) {
        if (failure == null) {
            return null;
        }
        final PersistableBundle result = new PersistableBundle();

        // basic info
        BundleHelper.putValue(result, BundleKeys2.CODE, failure.getCode());
        BundleHelper.putValue(result, BundleKeys2.DETAILED_CODE, failure.getDetailedCode());
        BundleHelper.putValue(result, BundleKeys2.MESSAGE, failure.message);

        // request info
        final RequestInfo request = failure.request;
        final PersistableBundle requestBundle;
        if (request != null) {
            requestBundle = new PersistableBundle();
            BundleHelper.putValue(requestBundle, PayloadKeys.POS_TYPE, request.posType);
            // Packs the key into one int, e.g. major 2 and minor 5 give 512 | 5 = 517; only the
            // low 8 bits of minor survive the packing.
            BundleHelper.putValue(requestBundle, PayloadKeys.MESSAGE_KEY,
                    request.messageKey != null ? (request.messageKey.major << 8) | (request.messageKey.minor & 0xFF) : null
            );
            BundleHelper.putValue(requestBundle, PayloadKeys.SESSION_ID, request.sessionId);
            BundleHelper.putValue(requestBundle, PayloadKeys.REQUEST_ID, request.id);
            BundleHelper.putValue(requestBundle, PayloadKeys.TIMESTAMP, request.timestamp);
            BundleHelper.putValue(requestBundle, PayloadKeys.RANGE, BundleHelper.toBundle(request.range));
            BundleHelper.putValue(requestBundle, PayloadKeys.EXPIRY, request.expiry);
            BundleHelper.putValue(requestBundle, PayloadKeys.PRIORITY, request.priority);
        } else requestBundle = null;
        // The request entry is written even when it is null, so a failure without a request keeps
        // the key with no nested bundle.
        BundleHelper.putValue(result, BundleKeys2.REQUEST, requestBundle);

        // meta info
        BundleHelper.putValue(result, BundleKeys2.ORIGIN, failure.origin.name());
        BundleHelper.putValue(result, BundleKeys2.LABEL, failure.label);

        return result;
    }

    /**
     * Decodes a bundle into a remote-origin failure and re-expresses it in local codes; a null or
     * empty bundle returns null before the try block.
     */
    default FailureImpl fromBundle(
            final SdkDetails details, final PersistableBundle bundle, final Version version) {
        final ExtendedLogger error = this.getLog();

        if (bundle != null && !bundle.isEmpty()) {
            try {
                // Any stored value other than exactly "LOCAL", including a missing one, reads as
                // REMOTE.
                final Tier origin = Objects2.areEqual(BundleHelper.getValue(bundle, BundleKeys2.ORIGIN), "LOCAL")
                        ? Tier.LOCAL : Tier.REMOTE;
                final ErrorInfo locale = BundleHelper.readLocale(
                        (PersistableBundle) BundleHelper.getValue(bundle, BundleKeys2.LOCALE), version);
                final String label = (String) BundleHelper.getValue(bundle, BundleKeys2.LABEL);
                final Integer storedCode = (Integer) BundleHelper.getValue(bundle, BundleKeys2.CODE);
                // A missing code defaults to 450, which then goes through the 450 mapping branch
                // below.
                final int c = storedCode != null ? storedCode.intValue() : 450;
                final TierKey code = new TierKey(c, Tier.REMOTE, false);
                final TierKey detailed = Failures2.newCodeInfo(
                        (Integer) BundleHelper.getValue(bundle, BundleKeys2.DETAILED_CODE), Tier.REMOTE);
                final Integer storedAttempts = (Integer) BundleHelper.getValue(bundle, BundleKeys2.ATTEMPTS);
                final int attempts = storedAttempts != null ? storedAttempts.intValue() : 0;
                final String message = (String) BundleHelper.getValue(bundle, BundleKeys2.MESSAGE);
                final PersistableBundle requestBundle = (PersistableBundle) BundleHelper.getValue(bundle, BundleKeys2.REQUEST);

                RequestInfo request;
                if (requestBundle != null) {
                    final String storedPosType = (String) BundleHelper.getValue(requestBundle, PayloadKeys.POS_TYPE);
                    // posType defaults to "pos" when it is absent.
                    final String posType = storedPosType == null ? "pos" : storedPosType;
                    final Integer packedKey = (Integer) BundleHelper.getValue(requestBundle, PayloadKeys.MESSAGE_KEY);
                    MessageKey messageKey;
                    if (packedKey != null) {
                        int packed = packedKey;
                        // Reverses the packing, e.g. 517 >>> 8 = 2 and 517 & 0xFF = 5.
                        messageKey = new MessageKey(packed >>> 8, packed & 0xFF);
                    } else {
                        messageKey = null;
                    }
                    final String sessionId = (String) BundleHelper.getValue(requestBundle, PayloadKeys.SESSION_ID);
                    String requestId = (String) BundleHelper.getValue(requestBundle, PayloadKeys.REQUEST_ID);
                    // The request id falls back to the session id, so a request is rebuilt only
                    // when a session id is present.
                    if (requestId == null) {
                        requestId = sessionId;
                    }
                    final Long timestamp = (Long) BundleHelper.getValue(requestBundle, PayloadKeys.TIMESTAMP);
                    final Long expiry = (Long) BundleHelper.getValue(requestBundle, PayloadKeys.EXPIRY);
                    final Integer priority = (Integer) BundleHelper.getValue(requestBundle, PayloadKeys.PRIORITY);
                    if (sessionId != null && requestId != null) {
                        final PersistableBundle rangeBundle = (PersistableBundle) BundleHelper.getValue(requestBundle, PayloadKeys.RANGE);
                        Integer start;
                        ChunkRange range;
                        // A range is rebuilt only when it has a start. Position defaults to 0 and
                        // partial to false, enabled to true; complete defaults to position >= end
                        // when an end is given, e.g. position 10 with end 8 gives true, and no end
                        // gives false.
                        if (rangeBundle != null && (start = (Integer) BundleHelper.getValue(rangeBundle, RangeKeys.START)) != null) {
                            int startValue = start;
                            Integer position = (Integer) BundleHelper.getValue(rangeBundle, RangeKeys.POSITION);
                            int positionValue;
                            if (position != null) {
                                positionValue = position;
                            } else {
                                positionValue = 0;
                            }
                            Integer end = (Integer) BundleHelper.getValue(rangeBundle, RangeKeys.END);
                            Boolean storedComplete = (Boolean) BundleHelper.getValue(rangeBundle, RangeKeys.COMPLETE);
                            boolean complete = storedComplete != null ? storedComplete.booleanValue()
                                    : end != null && positionValue >= end.intValue();
                            Boolean storedPartial = (Boolean) BundleHelper.getValue(rangeBundle, RangeKeys.PARTIAL);
                            boolean partial = storedPartial != null ? storedPartial.booleanValue() : false;
                            Boolean storedEnabled = (Boolean) BundleHelper.getValue(rangeBundle, RangeKeys.ENABLED);
                            boolean enabled = storedEnabled != null ? storedEnabled.booleanValue() : true;
                            Integer directionIndex = (Integer) BundleHelper.getValue(rangeBundle, RangeKeys.DIRECTION);
                            int direction;
                            if (directionIndex != null) {
                                int index = directionIndex.intValue();
                                try {
                                    // An out-of-range direction index throws inside the lookup and
                                    // is caught, so direction falls back to 0.
                                    direction = EnumOrdinals.values(3)[index];
                                } catch (Exception ignored) {
                                    direction = 0;
                                }
                            } else {
                                direction = 0;
                            }
                            range = new ChunkRange(startValue, positionValue, end, partial, complete, direction, enabled);
                        } else {
                            range = null;
                        }
                        request = new RequestInfo(posType, messageKey, sessionId, requestId, timestamp, priority, range, expiry);
                    } else {
                        request = null;
                    }
                } else {
                    request = null;
                }

                String version2;
                // Local origins record the short string of details, or "N/A" when details or its
                // string is missing; remote origins record the client description.
                if (origin.getLocal()) {
                    if (details != null) {
                        version2 = OutputUtil.toShortString(details);
                        if (version2 == null) {
                            version2 = "N/A";
                        }
                    } else {
                        version2 = "N/A";
                    }
                } else {
                    version2 = ClientSupport.describeClient();
                }

                final FailureImpl decoded = new FailureImpl(
                        label, request, code, detailed, attempts, origin, version2, message, null, locale, 1036
                );

                final String message2 = decoded.message;
                // A missing raw code counts as 0 and is used only by the fallback branches.
                final Integer storedRaw = (Integer) BundleHelper.getValue(bundle, BundleKeys2.RAW_CODE);
                final int raw;
                if (storedRaw != null) {
                    raw = storedRaw;
                } else {
                    raw = 0;
                }

                // maps the remote failure code onto a local code and detail
                Pair mapped;
                // Code 110 is mapped by detail. Detail 30 is decided by the message:
                // AUTHENTICATION_REQUIRED gives 2900, CONFIG_REQUIRED gives 2950, anything else
                // 420. Detail 40 gives 2900; 60, 61 and 592 give 430; 70 gives 2950; other details
                // in 580–599 give 410 (e.g. 585); everything else gives 420.
                if (decoded.getCode() == 110) {
                    Integer c2 = decoded.getDetailedCode();
                    int mappedCode;
                    if (c2 == null || c2.intValue() != 30) {
                        if (c2 == null || c2.intValue() != 40) {
                            if ((c2 == null || c2.intValue() != 60) && (c2 == null || c2.intValue() != 61)) {
                                if (c2 != null && c2.intValue() == 70) {
                                    mappedCode = 2950;
                                } else if (c2 == null || c2.intValue() != 592) {
                                    IntRange intRange = new IntRange(580, 599);
                                    if (c2 != null && intRange.contains(c2)) {
                                        mappedCode = 410;
                                    } else {
                                        mappedCode = 420;
                                    }
                                } else {
                                    mappedCode = 430;
                                }
                            } else {
                                mappedCode = 430;
                            }
                        } else {
                            mappedCode = 2900;
                        }
                    } else if (!BinaryFormat.containsText(message2, "AUTHENTICATION_REQUIRED", false)) {
                        if (BinaryFormat.containsText(message2, "CONFIG_REQUIRED", false)) {
                            mappedCode = 2950;
                        } else {
                            mappedCode = 420;
                        }
                    } else {
                        mappedCode = 2900;
                    }
                    mapped = new Pair(mappedCode, BundleHelper.toErrorCode(decoded, null));
                } else if (decoded.getCode() == 490) {
                    Integer c2 = decoded.getDetailedCode();
                    Integer code_ = c2 == null || c2.intValue() != 501 ? 77 : 78;
                    mapped = new Pair(490, code_);
                } else if (decoded.getCode() == 450) {
                    Integer c2 = decoded.getDetailedCode();
                    Integer c3;
                    if (c2 == null || c2.intValue() != 550) {
                        if (c2 == null || c2.intValue() != 551) {
                            c3 = c2 != null && c2.intValue() == 552 ? Integer.valueOf(430) : null;
                        } else {
                            c3 = 420;
                        }
                    } else {
                        c3 = 410;
                    }

                    if (c3 != null) {
                        mapped = new Pair(500, c3);
                    } else {
                        mapped = new Pair(460, -raw);
                    }
                } else if (decoded.getCode() == 470) {
                    mapped = new Pair(470, BundleHelper.toErrorCode(decoded, 5040));
                } else if (decoded.getCode() == 480) {
                    Integer c2 = decoded.getDetailedCode();
                    Integer recovery = c2 == null || c2.intValue() != 151 ? 480 : 410;
                    mapped = new Pair(recovery, BundleHelper.toErrorCode(decoded, null));
                } else if (decoded.getCode() == 510) {
                    Integer c2 = decoded.getDetailedCode();
                    if (c2 == null || c2.intValue() != 409) {
                        TierKey key1 = BundleHelper.toErrorCode(decoded, null);
                        mapped = new Pair(550, key1 == null ? BundleHelper.negateRemoteCode(decoded) : key1);
                    } else {
                        mapped = new Pair(330, 199);
                    }
                } else if (decoded.getCode() == 500) {
                    TierKey key1 = BundleHelper.toErrorCode(decoded, null);
                    mapped = new Pair(540, key1 == null ? BundleHelper.negateRemoteCode(decoded) : key1);
                } else if (decoded.getCode() == 520) {
                    mapped = new Pair(420, BundleHelper.negateRemoteCode(decoded));
                } else if (decoded.getCode() == 600) {
                    mapped = new Pair(600, BundleHelper.toErrorCode(decoded, null));
                } else if (decoded.getCode() == 100) {
                    mapped = new Pair(120, BundleHelper.toErrorCode(decoded, null));
                } else if (decoded.getCode() == 101) {
                    mapped = new Pair(300, BundleHelper.negateRemoteCode(decoded));
                } else if (decoded.getCode() == 200) {
                    mapped = new Pair(200, BundleHelper.negateRemoteCode(decoded));
                } else if (decoded.getCode() == 481) {
                    mapped = new Pair(410, BundleHelper.negateRemoteCode(decoded));
                } else if (decoded.getCode() == 320) {
                    mapped = new Pair(320, BundleHelper.toErrorCode(decoded, null));
                } else if (decoded.getCode() != 120 && raw != -700) {
                    if (raw == -900) {
                        mapped = new Pair(900, BundleHelper.negateRemoteCode(decoded));
                    } else if (raw == -100) {
                        mapped = new Pair(310, BundleHelper.negateRemoteCode(decoded));
                    } else if (raw == -200) {
                        mapped = new Pair(450, BundleHelper.negateRemoteCode(decoded));
                    } else {
                        TierKey key2 = Failures2.newCodeInfo(raw, Tier.REMOTE);
                        mapped = new Pair(460, key2);
                    }
                } else {
                    mapped = new Pair(700, BundleHelper.negateRemoteCode(decoded));
                }

                int code1 = ((Number) mapped.getFirst()).intValue();
                final Object codeInfo = mapped.getSecond();
                // A message containing "runtime invalid" overrides whatever code the branches
                // chose, setting it to 420.
                if (BinaryFormat.containsText(message2, "runtime invalid", true)) {
                    code1 = 420;
                }

                final TierKey errorInfo = Failures2.newErrorInfo(code1);
                // The second value of the pair may be a TierKey, an Integer or null; anything that
                // is not a TierKey becomes local code info.
                TierKey code_ = codeInfo instanceof TierKey ? (TierKey) codeInfo : null;
                final TierKey code2;
                if (code_ != null) {
                    code2 = code_;
                } else {
                    Integer raw1 = codeInfo instanceof Integer ? (Integer) codeInfo : null;
                    code2 = Failures2.newCodeInfo(raw1, Tier.LOCAL);
                }

                final int attempt = decoded.attempts;
                // Appends the decoded code in parentheses unless the mapped code is 460 and the
                // message already contains that number. For example, code 450 with message "x" and
                // no matching detail maps to 460 and gives "x (450)".
                final String message3 = code1 != 460 || !BinaryFormat.containsText(message2, String.valueOf(decoded.getCode()), false)
                        ? message2 + " (" + decoded.getCode() + ")"
                        : message2;

                // The decoded failure becomes the cause of the returned failure, and the origin is
                // flipped so that a LOCAL bundle yields a REMOTE result.
                final FailureException fault = decoded.asFailureException(null);
                return new FailureImpl(null, null, errorInfo, code2, attempt,
                        origin == Tier.LOCAL ? Tier.REMOTE : Tier.LOCAL,
                        origin == Tier.LOCAL ? ClientSupport.describeClient() : decoded.version,
                        message3, fault, null, 6159);
            } catch (Throwable throwable) {
                // Every decoding error is swallowed; it is logged when a logger exists, and null
                // is returned.
                if (error != null) {
                    error.logFull(6, throwable, "__36e1917b436a38ed97895f70c6558f36b8e0eab23f2bf2ccf9cc042047a3d37e__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", bundle, throwable);
                }

                return null;
            }
        } else return null;
    }

    /**
     * May return null; fromBundle checks for that before logging.
     */
    public ExtendedLogger getLog();
}
