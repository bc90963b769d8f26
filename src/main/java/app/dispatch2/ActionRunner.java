/*
 * Holds one action with its config, and validates, consumes and keys the parameters sent with it.
 * Each runner copies the config's parameter policies into its own ordered map, which
 * consumeParameter drains one key at a time. validateParameter screens each value by privilege,
 * null rule, version, protocol, chunking and kind. For the privilege step it calls checkPrivilege,
 * which asks requiredPrivileges for the privileges listed by @Require on the action's interfaces.
 * bindKey fixes the protocol key on its first call and demands the same key on every later call.
 * toString marks in angle brackets an action that needs neither a transaction nor any privilege.
 */
package app.dispatch2;

import io.renbeza.client.Action;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.Privilege;
import io.renbeza.client.Privileges;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.Scheme;
import io.renbeza.client.meta.Require;
import io.renbeza.client.transaction.StoreCard;

import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import client.internal.ClientSupport;
import text.Strings;
import logging.ExtendedLogger;
import logging2.LogMessage;
import io.renbeza.client.Chunkable;
import app.ipc.MessageKey;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.Pair;
import collections.ArrayUtil;
import collections.CollectionUtil;
import app.context.ActionContextImpl;
import app.transaction2.ConstantCache;
import app.transaction2.NamedEntry;

public final class ActionRunner {
    /**
     * Message key stored by the first bindKey call. It stays null until then, and later calls
     * compare against it rather than replace it.
     */
    public MessageKey protocolKey;
    public final Action action;
    public final ActionConfig descriptor;
    /**
     * This runner's own copy of the config's parameter policies, keyed by message key in the
     * config's order. consumeParameter removes entries once they are satisfied.
     */
    public final LinkedHashMap parameters;
    /**
     * Always five slots in constructor order: the three values, the stored card and the option
     * flag. The mask constructor leaves the last two null.
     */
    public final Object[] arguments;

    public ActionRunner(Action action, ActionConfig descriptor, Object first, Object second, Object third, int mask) {
        // Bits 4, 8 and 0x10 of mask blank the first, second and third value. For example, mask
        // 0x0C keeps only third; other bits have no effect here.
        this(action, descriptor, (mask & 4) != 0 ? null : first, (mask & 8) != 0 ? null : second,
                (mask & 0x10) != 0 ? null : third, null, null);
    }

    public ActionRunner(Action action, ActionConfig descriptor, Object first, Object second, Object third,
            StoreCard card, Boolean option) {
        this.action = action;
        this.descriptor = descriptor;
        // The LinkedHashMap copy constructor keeps insertion order and gives this runner a
        // separate map to remove from, so the config's map is left as it was.
        parameters = new LinkedHashMap<>((Map) descriptor.lazyListeners.getValue());
        arguments = new Object[]{first, second, third, card, option};
    }

    public final FailureImpl checkPrivilege(ClientCapabilities capabilities, Privilege privilege, int direction,
            Object value) {
        Integer code;
        // With no capabilities, or with bit 1 of privilegeMask set, every check is skipped and the
        // method returns null.
        if (capabilities != null && (capabilities.privilegeMask & 1) == 0) {
            int failureCode;
            if (privilege != null) {
                if (!privilege.getUnknown()) {
                    if (!capabilities.privileges.contains(privilege)) {
                        failureCode = 300;
                        code = failureCode;
                    } else if (value != null || CollectionUtil.contains(requiredPrivileges(), privilege)) {
                        code = null;
                    } else {
                        failureCode = 310;
                        code = failureCode;
                    }
                } else {
                    failureCode = 310;
                    code = failureCode;
                }
            } else if (descriptor.transactional) {
                code = null;
            } else {
                failureCode = 300;
                code = failureCode;
            }
        } else {
            code = null;
        }
        if (code != null) {
            // The detail tells the cases apart: 110 without a privilege, 111 with a privilege but
            // no value, and 112 with both.
            int detail = privilege == null ? 110 : value == null ? 111 : 112;
            String name;
            // A missing privilege, or one without a name, is reported under the word privilege.
            if (privilege == null || (name = privilege.getName()) == null) {
                name = "privilege";
            }
            String message = Strings.join("!", name, value == null ? "" : ": " + value);
            // The failure's direction argument is offset by 70, so direction 2 becomes 72.
            return new FailureImpl(null, null, null, code.intValue(), Integer.valueOf(detail), direction + 70, null,
                    message, null, 3471);
        }
        return null;
    }

    /**
     * Returns RenbezaUtils.VALID, or a tuple of an Integer code and a detail (a message or the
     * failing value). Checks run in this order and the first failure wins: privilege, null
     * handling, passed-through errors, version, protocol, chunking, then the kind-specific rules.
     */
    public final Pair validateParameter(ExtendedLogger logger, Object value, MatchKey spec, int direction,
            ClientCompatibility compatibility, ClientCapabilities capabilities) {
        // Starts as the value itself. Only the kind 4 branch replaces it with a looked-up
        // constant.
        Object resolved = value;
        // These codes are shared by several branches: 1030 for a scheme the client lacks, 152 for
        // a version or protocol below the key's minimum, and 1000 for null or blank input.
        Integer schemeMismatch = 1030;
        Integer unsupported = 152;
        Integer missing = 1000;
        if (spec != null) {
            Privilege privilege = spec.privilege;
            // Privilege is checked only when a value is present. A null value goes on to the null
            // rules below.
            if (privilege != null && value != null) {
                FailureImpl failure = checkPrivilege(capabilities, privilege, direction, value);
                if (failure != null) {
                    Integer detailedCode = failure.getDetailedCode();
                    // The failure object itself becomes the detail, and its detailed code becomes
                    // the code.
                    return new Pair(detailedCode, failure);
                }
            }
        }
        // flag is only ever assigned 1, so wherever the closing log check reads it, it is
        // non-zero.
        int flag;
        Pair result;
        // Three labelled blocks steer the result. Breaking accepted sets the shared EMPTY_PAIR.
        // Breaking failed, or falling out of that block, keeps whatever result already holds.
        // Breaking checked skips straight to the closing log check with result unchanged.
        checked: {
            accepted: {
                failed: {
                    if (spec == null) {
                        // With no key, only a null value is accepted; any other value fails with
                        // 1001.
                        if (value == null) {
                            flag = 1;
                            break accepted;
                        }
                        Integer code = 1001;
                        String message = "!" + value;
                        result = new Pair(code, message);
                    } else {
                        app.ipc.Version minProtocol = spec.filter;
                        Version minVersion = spec.scope;
                        // maxLevel is the maximum text length for the three text kinds; null means
                        // no limit.
                        Integer maxLength = spec.maxLevel;
                        if (value == null) {
                            // A strict key refuses null; the default (mask 8) ones take it.
                            if (!spec.strict) {
                                flag = 1;
                                break accepted;
                            }
                            result = new Pair(missing, "!null");
                        } else if (value instanceof FailureImpl) {
                            Integer detailedCode = ((FailureImpl) value).getDetailedCode();
                            result = new Pair(detailedCode, value);
                        } else if (value instanceof Throwable) {
                            Integer code = 950;
                            result = new Pair(code, value);
                        } else {
                            // Version and protocol only block under FULL compatibility, outside
                            // direction 1, and with known capabilities. Under any other
                            // compatibility a shortfall passes this step and is only warned about
                            // after the checks.
                            if (direction != 1 && capabilities != null) {
                                Version clientVersion = capabilities.descriptor.version;
                                if (compatibility == ClientCompatibility.FULL && minVersion != null
                                        && clientVersion.compareVersion(minVersion) < 0) {
                                    String message = "!version: " + clientVersion + " < " + minVersion + ": " + value;
                                    result = new Pair(unsupported, message);
                                    break failed;
                                }
                            }
                            if (direction != 1 && capabilities != null) {
                                app.ipc.Version clientProtocol = capabilities.config;
                                if (compatibility == ClientCompatibility.FULL && minProtocol != null
                                        && clientProtocol.compareVersions(minProtocol) < 0) {
                                    String message = "!protocol: " + clientProtocol + " < " + minProtocol + ": " + value;
                                    result = new Pair(unsupported, message);
                                    break failed;
                                }
                            }
                            // A chunkable value is refused with 1009 unless the key enables it.
                            if (value instanceof Chunkable && !spec.enabled) {
                                Integer code = 1009;
                                String message = "!chunkable: " + value;
                                result = new Pair(code, message);
                            } else {
                                // kind picks the rule set. Kinds 2 and 3 are Strings screened by a
                                // filter, and kind 1 is any char sequence with no filter. Kind 4
                                // resolves a typed constant and kind 5 is a UUID. Every other kind
                                // checks only amounts and schemes and accepts the rest.
                                int kind = spec.index;
                                if (kind == 2) {
                                    if (!(value instanceof String)) {
                                        Integer code = 1040;
                                        String message = "!".concat(value.getClass().getSimpleName());
                                        result = new Pair(code, message);
                                    } else {
                                        CharSequence sequence = (CharSequence) value;
                                        if (StringsKt.isBlank(sequence)) {
                                            result = new Pair(missing, "!empty");
                                        } else {
                                            Regex filter = RenbezaUtils.ALPHANUMERIC_FILTER;
                                            Pattern pattern = filter.toPattern();
                                            // A match of the filter anywhere in the text rejects
                                            // it with 1041, and the message shows the pattern
                                            // used.
                                            if (pattern.matcher(sequence).find()) {
                                                Integer code = 1041;
                                                String regex = pattern.pattern();
                                                String message = "!" + value + ": " + regex;
                                                result = new Pair(code, message);
                                            } else {
                                                String text;
                                                // Length is counted in chars. With maxLevel 8, a
                                                // ten-char String fails with 1042 and the message
                                                // ends in 10 > 8.
                                                if (maxLength == null || (text = (String) value).length() <= maxLength.intValue()) {
                                                    flag = 1;
                                                    break accepted;
                                                }
                                                Integer code = 1042;
                                                int length = text.length();
                                                String message = "!" + value + ": " + length + " > " + maxLength;
                                                result = new Pair(code, message);
                                            }
                                        }
                                    }
                                } else if (kind == 3) {
                                    if (!(value instanceof String)) {
                                        Integer code = 1043;
                                        String message = "!".concat(value.getClass().getSimpleName());
                                        result = new Pair(code, message);
                                    } else {
                                        CharSequence sequence = (CharSequence) value;
                                        if (StringsKt.isBlank(sequence)) {
                                            result = new Pair(missing, "!empty");
                                        } else {
                                            // The same steps as kind 2, with a different filter
                                            // and codes 1043 to 1045.
                                            Regex filter = RenbezaUtils.SAFE_CHARS_FILTER;
                                            Pattern pattern = filter.toPattern();
                                            if (pattern.matcher(sequence).find()) {
                                                Integer code = 1044;
                                                String regex = pattern.pattern();
                                                String message = "!" + value + ": " + regex;
                                                result = new Pair(code, message);
                                            } else {
                                                String text;
                                                if (maxLength == null || (text = (String) value).length() <= maxLength.intValue()) {
                                                    flag = 1;
                                                    break accepted;
                                                }
                                                Integer code = 1045;
                                                int length = text.length();
                                                String message = "!" + value + ": " + length + " > " + maxLength;
                                                result = new Pair(code, message);
                                            }
                                        }
                                    }
                                } else if (kind == 1) {
                                    // Unlike kinds 2 and 3, this accepts any CharSequence rather
                                    // than only String, and applies no character filter.
                                    if (!(value instanceof CharSequence)) {
                                        Integer code = 1046;
                                        String message = "!".concat(value.getClass().getSimpleName());
                                        result = new Pair(code, message);
                                    } else {
                                        CharSequence sequence = (CharSequence) value;
                                        if (StringsKt.isBlank(sequence)) {
                                            result = new Pair(missing, "!empty");
                                        } else {
                                            if (maxLength == null || sequence.length() <= maxLength.intValue()) {
                                                flag = 1;
                                                break accepted;
                                            }
                                            Integer code = 1047;
                                            int length = sequence.length();
                                            String message = "!" + value + ": " + length + " > " + maxLength;
                                            result = new Pair(code, message);
                                        }
                                    }
                                } else {
                                    if (kind != 5) {
                                        if (kind == 4) {
                                            // A value that is already a NamedEntry becomes
                                            // resolved itself, and so fails below with 1007.
                                            if (value instanceof NamedEntry) {
                                                flag = 1;
                                            } else {
                                                // Typed values are resolved through their single interface
                                                Class[] interfaces = value.getClass().getInterfaces();
                                                int length = interfaces.length;
                                                flag = 1;
                                                // Only a class with exactly one interface is looked
                                                // up, by that interface and the value's string form.
                                                // With no interfaces, several interfaces, or a
                                                // lookup that throws, resolved stays null and the
                                                // result is 1008.
                                                if (length == 1) {
                                                    try {
                                                        resolved = ConstantCache.INSTANCE.getConstant(interfaces[0], value.toString());
                                                    } catch (Exception ignored) {
                                                        resolved = null;
                                                    }
                                                } else {
                                                    resolved = null;
                                                }
                                            }
                                            if (resolved == null) {
                                                Integer code = 1008;
                                                String message = "!type: " + value;
                                                result = new Pair(code, message);
                                                break checked;
                                            }
                                            // A lookup that yields a NamedEntry counts as unknown
                                            // and fails with 1007; any other non-null constant is
                                            // accepted.
                                            if (resolved instanceof NamedEntry) {
                                                Integer code = 1007;
                                                String message = "!unknown: " + value;
                                                result = new Pair(code, message);
                                                break checked;
                                            }
                                            break accepted;
                                        }
                                        flag = 1;
                                        // An amount must have non-negative minor units (else
                                        // 1013). When capabilities are known, its currency must
                                        // also be in the supported set (else 1020).
                                        if (value instanceof Amount) {
                                            Amount amount = (Amount) value;
                                            if (amount.getMinor() < 0L) {
                                                Integer code = 1013;
                                                Currency currency = amount.getCurrency();
                                                String message = value + " < 0 " + currency;
                                                result = new Pair(code, message);
                                                break checked;
                                            }
                                            if (capabilities != null) {
                                                Set currencies = capabilities.supportedCurrencies;
                                                if (!currencies.contains(amount.getCurrency())) {
                                                    Integer code = 1020;
                                                    String message = value + " != " + currencies;
                                                    result = new Pair(code, message);
                                                    break checked;
                                                }
                                            }
                                            break accepted;
                                        }
                                        // With capabilities, any scheme other than NO_SCHEME must
                                        // share an id with a supported scheme. Without
                                        // capabilities, only a negative id is refused. Values that
                                        // are neither amounts nor schemes are accepted.
                                        if (value instanceof Scheme) {
                                            if (capabilities != null) {
                                                Iterable schemes = capabilities.supportedSchemes;
                                                if (!value.equals(Scheme.NO_SCHEME)) {
                                                    Iterator iterator = schemes.iterator();
                                                    Object match;
                                                    // Walks the supported schemes until an id matches;
                                                    // running out of schemes leaves match null.
                                                    do {
                                                        if (!iterator.hasNext()) {
                                                            match = null;
                                                            break;
                                                        }
                                                        match = iterator.next();
                                                    } while (((Scheme) match).getId() != ((Scheme) value).getId());
                                                    if (match == null) {
                                                        String message = value + " != " + schemes;
                                                        result = new Pair(schemeMismatch, message);
                                                        break checked;
                                                    }
                                                }
                                            } else if (((Scheme) value).getId() < 0) {
                                                // This failure carries code 1030 with a null detail.
                                                result = new Pair(schemeMismatch, null);
                                                break checked;
                                            }
                                        }
                                        break accepted;
                                    }
                                    // Kind 5: a UUID object passes at once. Anything else passes
                                    // only if its string form parses as a UUID; otherwise it fails
                                    // with 1050.
                                    if (value instanceof UUID) {
                                        flag = 1;
                                        break accepted;
                                    }
                                    try {
                                        UUID.fromString(value.toString());
                                        // A parsable string also yields EMPTY_PAIR, but reaches it
                                        // through the failed path rather than accepted.
                                        result = RenbezaUtils.EMPTY_PAIR;
                                    } catch (Exception ignored) {
                                        Integer code = 1050;
                                        String message = "!UUID: " + value;
                                        result = new Pair(code, message);
                                    }
                                }
                            }
                        }
                    }
                }
                flag = 1;
                break checked;
            }
            result = RenbezaUtils.EMPTY_PAIR;
        }
        // Only accepted results reach the warning, and only outside FULL compatibility, for
        // direction 2, with known capabilities. A version below the key's minimum, or else a
        // protocol below it, is logged at level 5 but never turns the result into a failure.
        if (Objects.equals(result, RenbezaUtils.EMPTY_PAIR) && spec != null) {
            app.ipc.Version minProtocol = spec.filter;
            Version minVersion = spec.scope;
            if (compatibility != ClientCompatibility.FULL && direction == 2 && capabilities != null) {
                app.ipc.Version clientProtocol = capabilities.config;
                SdkDetails info = capabilities.descriptor;
                String reason;
                if (minVersion != null && info.version.compareVersion(minVersion) < 0) {
                    reason = "!version: " + info.version + " < " + minVersion;
                } else if (minProtocol != null && clientProtocol.compareVersions(minProtocol) < 0) {
                    reason = "!protocol: " + clientProtocol + " < " + minProtocol;
                } else {
                    reason = null;
                }
                if (logger != null && (reason == null ? 0 : flag) != 0 && logger.isEnabled(5)) {
                    LogMessage message = logger.warnWith("Unsupported action parameter: [%s] %s: %s -> %s", spec,
                            reason, value, this.action);
                    if (message != null) {
                        logger.withSpan(logger.getTagName(), 5, message);
                    } else if (message != null) {
                        logger.logAt(5, message, logger.getTagName());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns FALSE when the key has no pending policy. Returns the MatchKey itself when its
     * policy function was run, and TRUE for any other policy. A TRUE answer, whether from a
     * Boolean policy or from the MatchKey's function, removes the key, so a later call with that
     * key returns FALSE. Any other answer leaves the key pending.
     */
    public final Object consumeParameter(RequestImpl request, MessageKey key, Object value) {
        LinkedHashMap parameters = this.parameters;
        Object policy = parameters.get(key);
        if (policy == null) {
            return Boolean.FALSE;
        }
        Regex filter = RenbezaUtils.ALPHANUMERIC_FILTER;
        Boolean done = policy instanceof Boolean ? (Boolean) policy
                : policy instanceof MatchKey ? (Boolean) ((MatchKey) policy).policy.invoke(request, value) : null;
        Boolean accepted = Boolean.TRUE;
        if (Objects.equals(done, accepted)) {
            parameters.remove(key);
        }
        if (policy instanceof MatchKey) {
            return policy;
        }
        return accepted;
    }

    /**
     * Resolves the key for the envelope's request version through the config's runner. The first
     * call stores that key. Each later call must resolve an equal key or throws a failure with
     * code 310 and detail 127, naming both keys, the version and this runner.
     */
    public final MessageKey bindKey(app.transaction2.ClientConnection envelope) {
        app.ipc.Version version = envelope.requestState.version;
        MessageKey resolved = descriptor.runner.resolve(version);
        MessageKey current = protocolKey;
        if (current == null) {
            protocolKey = resolved;
            return resolved;
        }
        if (!current.equals(resolved)) {
            throw ClientSupport.toException(new FailureImpl(null, null, null, 310, Integer.valueOf(127), 0, null,
                    resolved + " != " + current + ": " + version + " - " + this, null, 3535));
        }
        return resolved;
    }

    /** The action's code: its config's type id (the minor of the action's message key: its manager's receiver id). */
    public final int getCode() {
        return descriptor.typeId;
    }

    public final boolean isTransactional() {
        return descriptor.transactional;
    }

    public final LinkedHashSet requiredPrivileges() {
        Class baseType = this.descriptor.actionType;
        Regex filter = RenbezaUtils.ALPHANUMERIC_FILTER;
        Action action = this.action;
        Class actualType;
        if (action instanceof DelegatingRequestHandler) {
            actualType = ((DelegatingRequestHandler) action).delegate.getType$renbeza_client_release();
            if (actualType == null) {
                actualType = Action.class;
            }
        } else {
            actualType = action.getClass();
        }
        LinkedHashSet privileges = new LinkedHashSet<>();
        LinkedHashSet types = new LinkedHashSet<>();
        // collectInterfaces fills types; only the types it adds are read for the annotation.
        RenbezaUtils.collectInterfaces(baseType, actualType, types);
        Iterator iterator = types.iterator();
        while (iterator.hasNext()) {
            Require annotation = (Require) ((Class) iterator.next()).getAnnotation(Require.class);
            if (annotation != null) {
                Privileges[] required = annotation.privileges();
                privileges.addAll((Collection) ArrayUtil.asCollection(required));
            }
        }
        return privileges;
    }

    @Override
    public final String toString() {
        boolean transactional = descriptor.transactional;
        Action action = this.action;
        if (!transactional && requiredPrivileges().isEmpty()) {
            return "<" + action + ">";
        }
        return action.toString();
    }
}
