package app.dispatch2;

import android.os.PersistableBundle;

import app.bundle.BundleHelper;
import app.dispatch.TaggedLambda;
import app.holder.StateHolder;
import app.ipc.RequestInfo;
import app.logging.TaggedLogger;
import callbacks.LogCallback;
import client.internal.CallbackToken;
import client.internal.ClientSupport;
import client.internal.IdentifiedValue;
import client.internal.LoginRequestFilter;
import client.internal.Named;
import factory.ClientFactory;
import keys.PayloadKeys;
import logging.ExtendedLogger;
import logging2.LogMessage;
import storage.RequestCache;
import text.Strings;
import util.Formatter2;
import io.renbeza.client.Action;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.CapabilitiesUtil;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Manager;
import io.renbeza.client.Privileges;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.RequestState;
import io.renbeza.client.Requests;
import io.renbeza.client.Tier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base class for request dispatching.
 */
public abstract class RequestDispatcher implements Manager, Requests, Named, Disposable2 {

  /**
   * Template for storing requests.
   */
  public final RequestView store;

  public final String name;

  public final RenbezaClient client;

  public final IdentifiedValue dispatcher;

  // Logging
  public final TaggedLogger log;

  public final StateHolder config;

  public final V0.k_2 limiter;

  public final ConcurrentHashMap cache;

  @Override
  public final Iterator iterator() {
    // processed() must return an ArrayList, or the cast throws.
    return ((ArrayList) store.processed()).iterator();
  }

  /**
   * Runs the specified action with one of the available privileges as determined by the state.
   */
  public final FailureImpl runWithSelectedPrivileges(ActionRunner state, int callingProcess) {
    if (state != null) {
      ClientCapabilities capabilities = defaultScheduler(this);
      LinkedHashSet modes = state.privileges();
      Privileges privileges;
      if (modes.size() > 1) {
        // Initiate custom callback
        f1.l_2 selector = state.config.privilegesSelector;
        // Without a selector, a null first argument picks the first late privilege, and any other
        // first argument picks the first non-late one. state.args must hold at least one element,
        // or the indexing throws.
        if (selector == null) {
          // Prefer late privileges without a first argument, otherwise early ones
          Iterator iterator = modes.iterator();
          Object candidate;
          boolean matches;
          do {
            if (!iterator.hasNext()) {
              candidate = null;
              break;
            }
            candidate = iterator.next();
            Privileges mode = (Privileges) candidate;
            Object[] args = state.args;
            matches = false;
            if (args[0] == null) {
              matches = mode.getLate();
            } else if (!mode.getLate()) {
              matches = true;
            }
          } while (!matches);
          privileges = (Privileges) candidate;
          if (privileges == null) {
            privileges = (Privileges) W0.i_2.k0(modes);
          }
        } else {
          privileges = (Privileges) selector.invoke(state);
        }
      } else {
        // Initiate with sole available privileges
        privileges = (Privileges) W0.i_2.k0(modes);
      }
      return state.execute(capabilities, privileges, callingProcess, null);
    }
    // A null state yields no failure.
    return null;
  }

  public final FailureImpl validateAction(ActionRunner runner, Action action,
      ClientCompatibility compatibility, int dispatcher, Object argumentValue,
      ArgumentSpec argument, boolean checkDevice) {
    Integer tooManyAttemptsCode = 280;
    int invalidCode = 100;
    Integer mismatchCode = 100;

    // Validate device
    if (checkDevice) {
      FailureImpl f3 = validateDevice(dispatcher);
      if (f3 != null) {
        return f3;
      }
    }

    // Quarantine
    FailureImpl quarantined;
    if (dispatcher == 1) {
      LogCallback logCallback = ClientLogCallback.callback;
      Action current;
      if (runner != null) {
        current = runner.action;
      } else {
        current = null;
      }
      QuarantineAware aware;
      if (current instanceof QuarantineAware) {
        aware = (QuarantineAware) current;
      } else {
        aware = null;
      }
      // Quarantine is consulted only for dispatcher 1. It is also skipped when the current action
      // is QuarantineAware and reports that it does not check quarantine.
      if (aware != null ? aware.checksQuarantine() : true) {
        Quarantine quarantine = QuarantineManager.INSTANCE.lookup(300);
        if (quarantine != null) {
          quarantined = quarantine.failure;
        } else {
          quarantined = null;
        }
      } else {
        quarantined = null;
      }
    } else {
      quarantined = null;
    }
    if (quarantined != null) {
      return quarantined;
    }

    // Collect capabilities
    ClientCapabilities client = defaultScheduler(this);
    ClientReadiness clientReadiness;
    if (client != null) {
      clientReadiness = client.getReadiness();
    } else {
      clientReadiness = null;
    }

    // Validate new action
    ArgumentValidation r3 = new ArgumentValidation(runner, this, dispatcher, argumentValue, argument,
        client, compatibility);
    V0.k_2 clientCompatibility = new V0.k_2(r3, null);
    V0.g result;
    check: {
      if (runner == null) {
        // Validate action class
        if (action instanceof ActionDelegate) {
          int flags = ((ActionDelegate) action).getInvalid$renbeza_client_release();
          // Only the lowest flag bit matters here: flags 3 gives 1005, while flags 2 keeps 100.
          if (flags != 0 && (flags & 1) == 1) {
            invalidCode = 1005;
          }
        }
        // Without a runner, validation always fails, since invalidCode is never null.
        result = new V0.g(invalidCode, action);
      } else {
        matched: {
          // A null action ends in the request mismatch below. So does an action that is neither
          // the runner's action nor the delegate of a delegating runner action.
          if (action != null) {
            Action current = runner.action;
            if (current != action) {
              DelegatingRequestHandler delegating;
              if (current instanceof DelegatingRequestHandler) {
                delegating = (DelegatingRequestHandler) current;
              } else {
                delegating = null;
              }
              if ((delegating != null ? delegating.delegate : null) != action) {
                break matched;
              }
            }
            // Validate action class
            if (!this.store.actionType.isInstance(action)) {
              result = new V0.g(101, action);
              break check;
            }
            LinkedHashMap supported;
            ClientCompatibility supportedCompatibility;
            if (client != null && (supported = client.supportedActions) != null) {
              supportedCompatibility = (ClientCompatibility) supported.get(runner.config.key);
            } else {
              supportedCompatibility = null;
            }
            // Only an explicit NONE rejects the action. An action missing from the supported map
            // passes.
            if (supportedCompatibility == ClientCompatibility.NONE) {
              // Action unsupported
              result = new V0.g(150, "!supported: " + action);
              break check;
            }
            // Dispatcher 1 skips the authentication and configuration requirements.
            if (dispatcher != 1 && g1.g.a(runner.config.requiresAuthentication, Boolean.TRUE)
                && (clientReadiness == null || !clientReadiness.authenticated)) {
              // App is not authenticated
              result = new V0.g(200, "!authenticated: " + action);
              break check;
            }
            if (dispatcher != 1 && runner.config.requiresConfiguration
                && (clientReadiness == null || !clientReadiness.configured)) {
              result = new V0.g(210, "!configured: " + action);
              break check;
            }
            if (((V0.g) clientCompatibility.getValue()).g_2 != null) {
              // Return previous failure.
              result = (V0.g) clientCompatibility.getValue();
              break check;
            }

            // Check against stored request if specified
            ActionRunner r8 = findState(action);
            if (r8 == null) {
              result = new V0.g(mismatchCode, null);
              break check;
            }
            // The loop runs over the runner's argument count, so the stored runner must have at
            // least as many arguments.
            int count = runner.args.length;
            result = null;
            for (int n = 0; n < count; n++) {
              Object t = r8.args[n];
              Object v = runner.args[n];
              compare: {
                // An argument pair rejected by g1.g.a gives 102. Arguments whose boxedPair holds a
                // primitive class stop after that check. Any other argument must also be the same
                // instance as the stored one, or the result is 103.
                if (!g1.g.a(t, v)) {
                  result = new V0.g(102, t + " != " + v);
                } else {
                  if (v != null) {
                    V0.g r2 = ClientSupport.boxedPair(v.getClass());
                    Class c2 = (Class) r2.g_2;
                    Class c3 = (Class) r2.h;
                    if (c2.isPrimitive() || c3 != null && c3.isPrimitive()) {
                      result = null;
                      break compare;
                    }
                  }
                  if (t != v) {
                    result = new V0.g(103, t + " !== " + v);
                  } else {
                    result = null;
                  }
                }
              }
              if (result != null) {
                break;
              }
            }
            if (result != null) {
              break check;
            }

            // Apply rules for new requests
            Object errorData;
            Integer errorCode;
            if (dispatcher == 1) {
              // The login-attempt limit applies only to dispatcher 1 and to actions whose
              // requiresAuthentication is null.
              if (runner.config.requiresAuthentication == null) {
                // Inspect too many login attempts
                RequestView view = this.store;
                LoginRequestFilter filter = LoginRequestFilter.INSTANCE;
                LinkedList s = RequestView.filter((ArrayList) view.all(), filter);
                int i = s.size();
                if (i >= 3) {
                  int k;
                  if (s.isEmpty()) {
                    k = 0;
                  } else {
                    Iterator iterator = s.iterator();
                    k = 0;
                    while (iterator.hasNext()) {
                      // Counts the stored login requests whose state reports a failure. The
                      // counter throws instead of wrapping if it ever passes Integer.MAX_VALUE.
                      if (((PendingRequest) iterator.next()).state.getFailure() && ++k < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                      }
                    }
                  }

                  // Generate error if enough calls have been made
                  if (i > 8 || i - k >= 3) {
                    // Blocks when more than 8 login requests are stored, or when at least 3 of
                    // them have not failed. For example, 5 requests with 3 failures gives 5 - 3 =
                    // 2 and passes, 5 requests with 1 failure gives 4 and blocks, and 9 requests
                    // always block.
                    String message = "too many login attempts: " + i + "/" + k;
                    Tier tier = Tier.LOCAL;
                    // The assignment inside the call sets errorCode to 280. The failure itself
                    // becomes errorData and is returned further down in place of a new one.
                    errorData = new FailureImpl(null, null, null, 310, errorCode = tooManyAttemptsCode, 200,
                        tier, message, null, 3343);
                  } else {
                    errorData = null;
                    errorCode = null;
                  }
                } else {
                  errorData = null;
                  errorCode = null;
                }
              } else {
                errorData = null;
                errorCode = null;
              }
              if (errorCode == null) {
                ActionConfig seq3 = runner.config;
                if (!seq3.reentrant && seq3.referencesRequest) {
                  // Find the request code argument
                  ArrayList keys = seq3.arguments;
                  int size = keys.size();
                  int index = 0;
                  Object found;
                  do {
                    if (index >= size) {
                      found = null;
                      break;
                    }
                    found = keys.get(index);
                    index++;
                  } while (((ArgumentSpec) found).kind != 5);
                  ArgumentSpec codeArgument = (ArgumentSpec) found;
                  if (codeArgument != null) {
                    // Argument positions are one-based, so position 2 reads args[1].
                    int position = codeArgument.position - 1;
                    Object v = runner.args[position];
                    // A failure placed in the request code slot is thrown instead of being read as
                    // a code.
                    if (v instanceof FailureImpl) {
                      throw ClientSupport.raise((FailureImpl) v);
                    }
                    // Any non-null value that is not a String throws ClassCastException here.
                    String requestCode = (String) String.class.cast(v);
                    if (requestCode != null) {
                      RequestView view = this.store;
                      RequestPredicate predicate = new RequestPredicate(1, requestCode);
                      PendingRequest cell2 = (PendingRequest) W0.i_2.l0(
                          RequestView.filter((ArrayList) view.all(), predicate));
                      if (cell2 != null) {
                        RequestState state = cell2.state;
                        // Rejects with 180, reported under main code 500, only while the other
                        // request is incomplete and its origin is not detached.
                        if (!state.getComplete() && !cell2.origin.detached) {
                          // Check state of other request
                          errorCode = 180;
                          errorData = "!complete: " + requestCode + "=" + state;
                        }
                      }
                    }
                  }
                }
              }
            } else {
              errorData = null;
              errorCode = null;
            }
            // A null errorCode here lets validation go on to privilege selection.
            result = new V0.g(errorCode, errorData);
            break check;
          }
        }
        // Request mismatch
        result = new V0.g(mismatchCode, runner.action + " !~ " + action);
      }
    }

    // Create failure if we have an error
    Object errorCode = result.g_2;
    Object errorData = result.h;
    Integer errorCode2 = (Integer) errorCode;
    if (errorCode2 != null) {
      V0.g indexed;
      // When errorData is a V0.g, its h is reported as the argument index and its g_2 as the
      // detail.
      if (errorData instanceof V0.g) {
        indexed = (V0.g) errorData;
      } else {
        indexed = null;
      }
      Object errorArgIndex;
      if (indexed != null) {
        errorArgIndex = indexed.h;
        errorData = indexed.g_2;
      } else {
        errorArgIndex = null;
      }

      int errorFallbackCode;
      // Picks the failure's main code from the detailed code. 180 gives 500, 150 to 153 give 200,
      // 200 gives 2900, 210 gives 2950, and unmatched codes give 310. 1005 and 1006 are tested
      // before the branch built from 1000 and 1050, so they always give 200.
      if (errorCode2.intValue() == 180) {
        errorFallbackCode = 500;
      } else if (errorCode2.intValue() == 150 || errorCode2.intValue() == 151 || errorCode2.intValue() == 152
          || errorCode2.intValue() == 153 || errorCode2.intValue() == 1005 || errorCode2.intValue() == 1006) {
        errorFallbackCode = 200;
      } else if (errorCode2.intValue() == 200) {
        errorFallbackCode = 2900;
      } else if (errorCode2.intValue() == 210) {
        errorFallbackCode = 2950;
      } else if (new k1.c(1000, 1050, 1).a(errorCode2)) {
        errorFallbackCode = 320;
      } else {
        errorFallbackCode = 310;
      }

      FailureImpl f1;
      if (errorData instanceof FailureImpl) {
        f1 = (FailureImpl) errorData;
      } else {
        f1 = null;
      }
      if (f1 != null) {
        // Only a failure with no attempts value gets dispatcher + 70, e.g. 71 for dispatcher 1.
        if (f1.attempts == 0) {
          f1.attempts = dispatcher + 70;
        }
        errorData = f1.message;
      }

      // Create message
      String msg = "invalid action";
      // For main code 320 the text names the argument. Dispatcher 5 gives "invalid action callback
      // response argument", other values of 4 or more give "invalid action callback argument", and
      // lower values give "invalid action argument". Each is followed by " #" and the index when
      // one is known.
      if (errorFallbackCode == 320) {
        if (dispatcher >= 4) {
          if (dispatcher == 5) {
            msg = "invalid action callback response";
          } else {
            msg = "invalid action callback";
          }
        }
        msg = msg.concat(" argument");
        if (errorArgIndex != null) {
          msg = msg + " #" + errorArgIndex;
        }
      } else if (errorCode2.intValue() == 152) {
        if (errorArgIndex == null) {
          msg = "invalid action argument";
        } else {
          msg = "invalid action argument #" + errorArgIndex;
        }
      }
      String text = errorData != null ? msg + ": " + errorData : msg;

      // Create new error
      FailureImpl f2 = new FailureImpl(null, null, null, errorFallbackCode, errorCode2, dispatcher + 70, null,
          text, null, 3471);
      if (f1 != null) {
        Failure f4 = FailureUtil.rootCause(f1);
        FailureImpl f5;
        if (f4 instanceof FailureImpl) {
          f5 = (FailureImpl) f4;
        } else {
          f5 = null;
        }
        // The new failure is attached to the root cause only when that cause has no error yet and
        // is not the new failure itself, so an earlier error is never overwritten.
        if (f5 != null && f5 != f2 && f5.error == null) {
          f5.errorPending = true;
          f5.error = f2.asFailureException(null);
        }
        // An existing failure takes precedence over the new one, and its message has already
        // replaced errorData in the text.
        return f1;
      }
      return f2;
    }

    return runWithSelectedPrivileges(runner, dispatcher);
  }

  public FailureImpl logUnsupportedOptions(RequestOptionsImpl options, ClientCapabilities client) {
    Version ver = client.descriptor.version;

    // Processing updates on older versions
    int processingUpdates = ver.compareVersion(Versions.PROCESSING_UPDATES);
    // Processing updates are counted only on versions older than PROCESSING_UPDATES.
    int unsupported = processingUpdates < 0 && g1.g.a(options.getProcessingUpdates(), Boolean.TRUE) ? 1 : 0;

    // Switch back timeout
    Number timeout = options.getSwitchBackTimeout();
    // The switch-back timeout counts as unsupported in these cases: any timeout on versions at or
    // below SWITCH_BACK_TIMEOUT, under 6000 ms before LOCALE, under 3000 ms before
    // SHORT_SWITCH_BACK, and under 1000 ms after that. For example, 2500 ms counts on a version
    // between LOCALE and SHORT_SWITCH_BACK but not on a later one.
    int withTimeout = unsupported + ((ver.compareVersion(Versions.SWITCH_BACK_TIMEOUT) <= 0 ? timeout != null
        : ver.compareVersion(Versions.LOCALE) < 0 ? timeout != null && timeout.longValue() < 6000L
        : ver.compareVersion(Versions.SHORT_SWITCH_BACK) < 0 ? timeout != null && timeout.longValue() < 3000L
        : timeout != null && timeout.longValue() < 1000L) ? 1 : 0);

    // Locale
    Locale locale;
    String language;
    int unsupportedLocale;
    // The locale's language is checked only on versions at LOCALE or newer.
    if (ver.compareVersion(Versions.LOCALE) >= 0 && (locale = options.locale()) != null
        && (language = locale.getLanguage()) != null
        && !CapabilitiesUtil.supportedLanguages(client).contains(language)) {
      unsupportedLocale = 1;
    } else {
      unsupportedLocale = 0;
    }
    // The total ranges from 0 to 3 and is only logged. This method never reports a failure.
    int result = withTimeout + unsupportedLocale;
    boolean warn = result > 0;

    TaggedLogger log = this.log;
    if (log != null) {
      ExtendedLogger logger = log.logger;
      if (warn && logger.isEnabled(5)) {
        LogMessage message = logger.format("%d unsupported request option(s): %s -> %s", result, ver, options);
        if (message != null) {
          log.log(logger.tag(), 5, message);
        } else if (message != null) {
          log.logLater(5, message, logger.tag());
        }
      }
    }

    // Continue to evaluate clients callback.
    return null;
  }

  // Interface: Requests
  @Override
  public RequestOptions options(Request p) {
    return p.getOptions();
  }

  @Override
  public final boolean process(Request p) {
    IdentifiedValue c = this.dispatcher;
    Object result;
    synchronized (c.value) {
      result = Formatter2.withLock(c, null, new TaggedLambda(this, p, 11), 5);
    }
    // Unboxing throws NullPointerException if the locked call yields null.
    return (Boolean) result;
  }

  public final FailureImpl checkRequest(Request p, int dispatcher, Object argumentValue, ArgumentSpec argument) {
    Integer unknownCode = 320;
    Integer staleCode = 330;

    // Validate device
    FailureImpl f3 = validateDevice(dispatcher);
    if (f3 != null) {
      return f3;
    }

    // Dispatcher 2 marks an invalidation. It is accepted only for a request still in CREATED with
    // no processed result.
    boolean requestInvalid = dispatcher == 2;
    Integer errorCode;
    check: {
      // Check if request is invalid
      if (p == null) {
        // A null request counts as stale (190) for dispatcher 3 and above, and as invalid (165)
        // below that.
        errorCode = dispatcher >= 3 ? 190 : 165;
      } else if (!(p instanceof RequestImpl)) {
        // Reject unknown instances
        errorCode = 166;
      } else {
        RequestImpl vp = (RequestImpl) p;
        if (vp.getDisposed()) {
          // Reject disposed callback
          errorCode = 191;
        } else if (vp.getManager() == this) {
          // Validate state
          boolean unknown;
          synchronized (this.dispatcher.value) {
            RequestCache requests = this.store.cache;
            Map pending = (LinkedHashMap) requests.pending;
            LinkedHashMap queued = (LinkedHashMap) requests.entries;
            String ref = vp.requestId;
            known: {
              if (!pending.containsKey(ref)) {
                // Check if first part has succeeded
                if (vp.getChunked()) {
                  // A chunked request whose parent part succeeded is admitted by adding it to
                  // pending while the lock is held.
                  PendingRequest firstPart = (PendingRequest) queued.get(vp.info.parentId);
                  if ((firstPart != null ? firstPart.state : null) == RequestState.SUCCEEDED) {
                    pending.put(ref, p);
                    unknown = false;
                    break known;
                  }
                }
                // Only accept response callbacks for stored requests
                unknown = argument != null || dispatcher != 5 || !queued.containsKey(ref);
              } else {
                unknown = false;
              }
            }
          }
          if (unknown) {
            // A final, unknown request is reported as stale (192). A live one is reported as
            // unknown (1080), which maps to main code 320.
            errorCode = vp.state.getFinal() ? 192 : 1080;
          } else if (requestInvalid && vp.state != RequestState.CREATED) {
            // Ignore repeated signals
            errorCode = 168;
          } else if (requestInvalid && vp.getProcessed() != null) {
            // Ignore repeated invalidations
            errorCode = 169;
          } else {
            if (dispatcher != 5) {
              // Validate against known request
              boolean final2;
              // The lock is taken again, so the stored state may have changed since the check
              // above.
              synchronized (this.dispatcher.value) {
                PendingRequest pq = (PendingRequest) ((LinkedHashMap) this.store.cache.entries).get(vp.requestId);
                final2 = pq != null ? pq.state.getFinal() : false;
              }
              if (final2) {
                errorCode = 193;
                break check;
              }
            }
            if (vp.component != null) {
              if (vp.getChunked() && !vp.clientOptions.features.chunking) {
                errorCode = 170;
              } else if (requestInvalid && vp.hasElapsed(305000L, TimeUnit.MILLISECONDS)) {
                errorCode = staleCode;
              } else {
                errorCode = null;
              }
            } else {
              errorCode = 194;
            }
          }
        } else {
          // Reject unrelated instances
          errorCode = 167;
        }
      }
    }

    // Map error code
    RequestImpl r;
    if (p instanceof RequestImpl) {
      r = (RequestImpl) p;
    } else {
      r = null;
    }
    k1.c invalidRange = new k1.c(165, 170, 1);
    V0.g mapped;
    if (errorCode != null && invalidRange.a(errorCode)) {
      // Illegal argument
      mapped = new V0.g(310, "invalid");
    } else {
      k1.c staleRange = new k1.c(190, 199, 1);
      if (errorCode != null && staleRange.a(errorCode)) {
        // Outdated request reference
        mapped = new V0.g(staleCode, "stale");
      } else if (errorCode == null || errorCode.intValue() != 1081) {
        // A null code, or a code outside the mapped groups, produces no failure here.
        if (errorCode == null || errorCode.intValue() != 1080) {
          // General
          mapped = new V0.g(null, null);
        } else {
          // Illegal reference
          mapped = new V0.g(unknownCode, "unknown");
        }
      } else {
        mapped = new V0.g(unknownCode, "code in use: " + String.valueOf(r != null ? r.requestCode : null));
      }
    }
    Integer failureCode = (Integer) mapped.g_2;
    String errorData = (String) mapped.h;

    // Resolve runner from request
    ActionRunner vp = r != null ? r.config : null;

    // Create failure if we have an error
    if (failureCode != null) {
      RequestInfo info = r != null ? r.info : null;
      String message = Strings.concat("request ", errorData);
      return new FailureImpl(null, info, null, failureCode.intValue(), errorCode, dispatcher + 70, null, message,
          null, 3469);
    }

    // Privileges run first, and action validation follows only when that returns no failure.
    FailureImpl f1 = runWithSelectedPrivileges(vp, dispatcher);
    if (f1 == null) {
      // Evaluate action state from request
      ActionRunner runner = r != null ? r.config : null;
      Action action;
      ActionRunner config;
      if (r != null && (config = r.config) != null) {
        action = config.action;
      } else {
        action = null;
      }
      ClientCompatibility compatibility;
      RequestOptionsImpl options;
      if (r != null && (options = r.getOptions()) != null) {
        compatibility = options.getCompatibility();
      } else {
        compatibility = null;
      }
      // The device was already validated at the start, so it is not checked again.
      return validateAction(runner, action, compatibility, dispatcher, argumentValue, argument, false);
    }
    return f1;
  }

  @Override
  public final boolean requestFor(Action action, Long duration, RequestHandlerOnRequest requestHandler) {
    return dispatchOnRequest(action, duration, requestHandler, null);
  }

  public FailureImpl createFailure(Object cause, Request request, Object data, Integer callbackId) {
    boolean isImpl = request instanceof RequestImpl;
    Long noRequestCode = null;
    RequestImpl impl;
    if (isImpl) {
      impl = (RequestImpl) request;
    } else {
      impl = null;
    }
    FailureImpl failure = ClientFactory.toFailure(cause, impl != null ? impl.info : null,
        request != null ? request.getRequestCode() : noRequestCode);
    failure.value = data;
    // A null callbackId keeps whatever value toFailure set.
    if (callbackId != null) {
      failure.callbackId = callbackId;
    }
    return failure;
  }

  /**
   * Stores the request with the specified status.
   */
  public final PendingRequest storeRequest(RequestImpl request, RequestState requestState,
      DelayedResultHandler callback, Long delay) {
    PendingRequest p = updateState(this, request, requestState, null, callback, delay, 4);

    // Add to storage
    String requestId = request.requestId;
    RequestCache requests = store.cache;
    LinkedHashMap queued = (LinkedHashMap) requests.entries;
    // At most one entry is evicted per call, the first key in iteration order. Its listener
    // callbacks and completion timer are detached so neither fires for a disposed request.
    if (queued.size() > requests.limit) {
      TimerManager handler = client.getClientManager().timers;

      // Purge first element
      Iterator it = queued.keySet().iterator();
      if (it.hasNext()) {
        PendingRequest pq = (PendingRequest) queued.remove((String) it.next());
        if (pq != null) {
          pq.disposed = true;
          pq.result = null;

          // Remove listener
          CallbackToken ticket1 = pq.listener;
          if (ticket1 != null) {
            pq.listener = null;
            ((MainHandler) MainThread.handler.getValue()).removeCallbacksAndMessages(ticket1);
          }

          // Remove from timer itself, timers are not aware of requests.
          f1.q_2 ticket = pq.completion;
          if (ticket != null) {
            pq.completion = null;
            handler.cancel(ticket, false);
          }
        }
      }
    }
    LinkedHashMap pending = (LinkedHashMap) requests.pending;
    // The stored request no longer counts as pending.
    pending.remove(requestId);

    // Purge old pending requests
    if (pending.size() > 16) {
      Iterator it = pending.entrySet().iterator();
      while (it.hasNext() && pending.size() > 16) {
        RequestImpl value = (RequestImpl) ((Map.Entry) it.next()).getValue();
        if (value.state == RequestState.CREATED) {
          it.remove();
          TaggedLogger log = this.log;
          Object[] args = {value, this};
          log.logger.print(5, "Purged pending request: %s -> %s", args);
        }
      }
    }
    return p;
  }

  @Override
  public final String toString() {
    return Formatter2.describe(this, new Object[]{getDispatchLimit(), store}, false);
  }

  public RequestOptionsImpl applyLocale(RequestOptionsImpl options, PersistableBundle source) {
    String appLocale = (String) BundleHelper.getValue(source, PayloadKeys.LOCALE);
    // A missing locale leaves the options unchanged. The same instance is returned either way.
    if (appLocale != null) {
      options.appLocale = Locale.forLanguageTag(appLocale);
    }
    return options;
  }

  public RequestOptionsImpl createOptions(RequestInfo info) {
    return new RequestOptionsImpl(info);
  }

  public final V0.g checkWithHandler(RequestImpl request, int dispatcher, String checkHandler, boolean requestId) {
    IdentifiedValue c = this.dispatcher;
    Object result;
    synchronized (c.value) {
      result = Formatter2.withLock(c, null, new AbortCheck(request, dispatcher, checkHandler, this, requestId), 5);
    }
    return (V0.g) result;
  }
}
