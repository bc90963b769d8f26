/*
 * Converts the Renbeza client's config actions to and from PersistableBundle payloads.
 * buildPayload writes an action's own fields into one bundle, then adds the fields for the message
 * header: request info, a store, credentials, a result or a version. createRequest reads a reply
 * bundle back. It chooses first by header and then by the action's type, and falls back to the
 * capabilities from loadConfig when a store reply holds no store. readStores and readRenbezaKey
 * are the shared readers, and both read the bundle against the given Version. An action with no
 * mapping raises a FailureImpl in either direction.
 */
package app.action;

import keys.BooleanKeys;
import keys.BundleKey;
import keys.ExtendedKeys;
import keys.LongKeys;
import keys.PayloadKeys;
import keys.PriorityPresets;
import keys.SessionKeys;
import keys.SharedKeys;
import keys.VersionKeys;

import app.dispatch2.ActionRunner;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.EncryptedKey;
import app.dispatch2.FailureImpl;
import app.dispatch2.SdkDetails;
import app.dispatch2.RenbezaClient;
import app.ipc.BundleException;
import app.ipc.ChunkRange;
import app.ipc.MessageKey;
import app.ipc.ChunkBatch;
import app.ipc.RequestInfo;
import app.ipc.Version;
import app.model.StoreImpl;
import app.bundle.BundleHelper;
import app.transaction.SupportUtils;
import app.transaction2.BundleFactory;
import app.transaction2.ClientConnector;
import app.transaction2.ConstantCache;
import app.transaction2.TransactionBundles;
import logging.ExtendedLogger;
import client.internal.ClientSupport;
import client.internal.RandomFiller;
import pool.ObjectPool;
import enums.EnumOrdinals;
import format.Formatter2;

import io.renbeza.client.Action;
import io.renbeza.client.RenbezaKeyType;
import io.renbeza.client.Tier;
import io.renbeza.client.config.ConfigAction;
import io.renbeza.client.config.ConfigureAtRenbeza;
import io.renbeza.client.config.ConfigureRenbeza;
import io.renbeza.client.config.GetCapabilities;
import io.renbeza.client.config.GetRuntime;
import io.renbeza.client.config.GetRenbezaKey;
import io.renbeza.client.config.GetStore;
import io.renbeza.client.config.GetStores;
import io.renbeza.client.config.LaunchRenbeza;
import io.renbeza.client.config.LoginAtRenbeza;
import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.domain.EncryptedPassword;
import io.renbeza.client.domain.LateEncryptedPassword;
import io.renbeza.client.domain.RenbezaCredentials;
import io.renbeza.client.domain.RenbezaPassword;
import io.renbeza.client.domain.UsernamePassword;

import android.os.BaseBundle;
import android.os.PersistableBundle;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class ConfigActionMarshaller implements BundleFactory, TransactionBundles {

   /**
    * A value of 1 makes toString report HeaderMarshaller; getClient and getLog return the same
    * fields for every kind.
    */
   public final int kind;
   public final RenbezaClient client;
   /**
    * May be null; createRequest checks it before logging a credentials parse failure.
    */
   public final ExtendedLogger log;

   public ConfigActionMarshaller(final RenbezaClient client, final ExtendedLogger log, final int kind) {
      this.kind = kind;
      this.client = client;
      this.log = log;
   }

   /**
    * Reads an indexed list of stores and never returns null: a null bundle, or an empty list
    * without range info, gives a new empty ArrayList. When the bundle carries a start key, the
    * list is wrapped in a ChunkBatch with a ChunkRange, and that batch is returned even if it
    * holds no stores.
    */
   public List readStores(final PersistableBundle persistableBundle, final Version version) {
      List stores = null;
      if (persistableBundle != null) {
         // The count comes from the "s" entry when it is present; otherwise the bundle's own entry
         // count is used.
         final Integer valueSize = (Integer) BundleHelper.getValue(persistableBundle, "s", Integer.TYPE, null);
         final int size;
         if (valueSize != null) {
            size = valueSize;
         } else {
            size = ((BaseBundle) persistableBundle).size();
         }
         final ArrayList list = new ArrayList<>(size);
         if (0 <= size) {
            for (int i = 0; ; i++) {
               // Each entry is read on its own, so a throwing or null entry is skipped without
               // dropping the entries around it.
               try {
                  final StoreImpl object = BundleHelper.readTransaction(BundleHelper.getIndexed(persistableBundle, i), version);
                  if (object != null) {
                     list.add(object);
                  }
               } catch (Throwable th) {
               }
               if (i == size) {
                  break;
               }
            }
         }

         ChunkRange chunkRange = null;
         // Range info exists only when the start key does; without it no ChunkRange is built and
         // the plain list is returned.
         final Integer valueIntStart = (Integer) BundleHelper.getValue(persistableBundle, SessionKeys.startKey);
         if (valueIntStart != null) {
            final int intValue = valueIntStart.intValue();
            final Integer valueIntRank = (Integer) BundleHelper.getValue(persistableBundle, SessionKeys.rankKey);
            // A missing rank counts as 0.
            final int intValue2 = valueIntRank != null ? valueIntRank.intValue() : 0;
            final Integer valueIntEnd = (Integer) BundleHelper.getValue(persistableBundle, SessionKeys.endKey);
            final Boolean valueBoolCapped = (Boolean) BundleHelper.getValue(persistableBundle, SessionKeys.cappedKey);
            // Without an explicit capped flag, the range counts as capped when an end is known and
            // rank has reached it. For example, rank 10 and end 10 give true, while rank 4 and end
            // 10, or no end at all, give false.
            boolean b;
            if (valueBoolCapped != null) {
               b = valueBoolCapped;
            } else {
               b = (valueIntEnd != null && intValue2 >= valueIntEnd);
            }
            final Boolean valueBoolExplicitEnd = (Boolean) BundleHelper.getValue(persistableBundle, SessionKeys.explicitEndKey);
            // explicitEnd defaults to false here, and forward defaults to true below.
            final boolean b2 = valueBoolExplicitEnd != null ? valueBoolExplicitEnd.booleanValue() : false;
            final Boolean valueBoolForward = (Boolean) BundleHelper.getValue(persistableBundle, SessionKeys.forwardKey);
            final boolean b3 = valueBoolForward != null ? valueBoolForward.booleanValue() : true;
            final Integer valueIntChunk = (Integer) BundleHelper.getValue(persistableBundle, SessionKeys.chunkKey);
            // The chunk value indexes the table from EnumOrdinals.values(3); a missing value, or
            // an index that throws, leaves 0.
            int n = 0;
            if (valueIntChunk != null) {
               try {
                  n = EnumOrdinals.values(3)[valueIntChunk.intValue()];
               } catch (Exception ex4) {
                  n = 0;
               }
            }

            // The end value stays boxed, so a missing end reaches ChunkRange as null rather than
            // 0.
            chunkRange = new ChunkRange(intValue, intValue2, valueIntEnd, b2, b, n, b3);
         }

         if (chunkRange == null) {
            // Without a range, an empty list becomes null here and is then replaced by an empty
            // ArrayList below.
            stores = list.isEmpty() ? null : list;
         } else {
            final Object wrapped = new ChunkBatch(list, chunkRange);
            stores = (List) wrapped;
         }
      }

      if (stores == null) {
         stores = new ArrayList<>(0);
      }

      return stores;
   }

   /**
    * Turns a reply bundle into the result object for the action. The descriptor, credentials,
    * stores, store, result and failure headers are checked first, each with fixed handling. Only
    * when none of them returns does the action's type decide. A descriptor header with a null
    * payload skips every later check and returns null.
    */
   @Override
   public Object createRequest(MessageKey header, final RequestInfo requestInfo,
                               final Action action, PersistableBundle payload, final FailureImpl failure,
                               PersistableBundle headers, final Version version) {
      final ConfigAction configAction = (ConfigAction) action;
      Object obj = null;
      if (Intrinsics.areEqual(header, PriorityPresets.descriptorMessage)) {
         if (payload != null) {
            return (String) BundleHelper.getValue(payload, PayloadKeys.descriptorKey);
         }
      }
      else {
         if (Intrinsics.areEqual(header, PriorityPresets.credentialsMessage)) {
            LoginRenbeza.State state = null;
            // A null or empty payload leaves state null, which becomes ENTER_CREDENTIALS when the
            // pair is built.
            if (payload != null && !((BaseBundle)payload).isEmpty()) {
               try {
                  // Codes 0, 1 and 2 map to ENTER_CREDENTIALS, INVALID_CREDENTIALS and
                  // RENBEZA_LOCKED; any other value maps to INCOMPLETE.
                  final Object value = BundleHelper.getValue(payload, SharedKeys.anyKey);
                  if (Intrinsics.areEqual(value, 0)) {
                     state = LoginRenbeza.State.ENTER_CREDENTIALS;
                  }
                  else if (Intrinsics.areEqual(value, 1)) {
                     state = LoginRenbeza.State.INVALID_CREDENTIALS;
                  }
                  else if (Intrinsics.areEqual(value, 2)) {
                     state = LoginRenbeza.State.RENBEZA_LOCKED;
                  }
                  else {
                     state = LoginRenbeza.State.INCOMPLETE;
                  }
               }
               catch (Throwable log) {
                  // A read failure is logged at level 6 only when a logger is set, and it leaves
                  // state null.
                  final ExtendedLogger log2 = this.log;
                  if (log2 != null) {
                     log2.logFull(6, log, "__36e1917b436a38ed97895f70c6558f36b8e0eab23f2bf2ccf9cc042047a3d37e__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", payload, log);
                  }
               }
            }

            final Object orElse = state;
            // readRenbezaKey throws for a null or empty payload, so this branch fails on such
            // payloads even though the state has a default.
            return new Pair<>(state != null ? orElse : LoginRenbeza.State.ENTER_CREDENTIALS, readRenbezaKey(payload, version));
         }
         // The stores and store headers are read the same way as the GetStores and GetStore
         // actions, but without the capabilities fallback.
         if (Intrinsics.areEqual(header, PriorityPresets.storesMessage)) {
            return readStores(payload, version);
         }
         if (Intrinsics.areEqual(header, PriorityPresets.storeMessage)) {
            return BundleHelper.readTransaction(payload, version);
         }
         if (Intrinsics.areEqual(header, PriorityPresets.resultMessage)) {
            // For the result header, a failure takes precedence over the payload; with neither
            // present, null is returned.
            if (failure != null) {
               return failure;
            }
            if (payload != null) {
               return BundleHelper.getValue(payload, SharedKeys.anyKey);
            }
            return null;
         }
         else if (Intrinsics.areEqual(header, PriorityPresets.failureMessage) && failure != null) {
            return failure;
         }
         if (configAction instanceof GetStores) {
            return readStores(payload, version);
         }
         if (configAction instanceof GetStore) {
            // When no store can be read, the current capabilities' store is used only if the
            // request named neither an acquirer store id nor a store id. A request for a specific
            // store with nothing readable ends in null.
            final Object transactionBundle = BundleHelper.readTransaction(payload, version);
            if (transactionBundle != null) {
               return transactionBundle;
            } else {
               final GetStore getStore = (GetStore) configAction;
               if (getStore.getAcquirerStoreId() == null && getStore.getStoreId() == null) {
                  final ClientCapabilities session = this.loadConfig();
                  return (session != null) ? session.store : null;
               }
            }
         }
         else if (configAction instanceof ConfigureRenbeza || configAction instanceof ConfigureAtRenbeza) {
            // Both configure actions fall back to the capabilities' store whenever no store can be
            // read, whatever their query.
            final Object transactionBundle2 = BundleHelper.readTransaction(payload, version);
            if (transactionBundle2 != null) {
               return transactionBundle2;
            }
            final ClientCapabilities session = this.loadConfig();
            return (session != null) ? session.store : null;
         }
         else if (configAction instanceof GetCapabilities) {
            return this.loadConfig();
         }
         else if (configAction instanceof GetRenbezaKey) {
            // This branch sets obj and leaves through the final return; readRenbezaKey throws
            // rather than returning null.
            obj = this.readRenbezaKey(payload, version);
         }
         else {
            if (configAction instanceof LaunchRenbeza || configAction instanceof LoginRenbeza) {
               if (payload != null) {
                  // Only a stored Boolean true counts as success; any other value, or a null
                  // payload, gives false.
                  return Intrinsics.areEqual(BundleHelper.getValue(payload, SharedKeys.anyKey), true);
               }
               return false;
            }
            else if (configAction instanceof LoginAtRenbeza) {
               if (payload != null) {
                  return Intrinsics.areEqual(BundleHelper.getValue(payload, SharedKeys.anyKey), true);
               }
               return false;
            }
            else if (configAction instanceof GetRuntime) {
               // The runtime reply is expected as an Object array under anyKey; any other value,
               // or none, ends in an empty list.
               if (payload != null) {
                  obj = BundleHelper.getValue(payload, SharedKeys.anyKey);
               } else {
                  obj = null;
               }
               Object list = obj;
               if (list instanceof Object[]) {
                  obj = ((Object[])list);
               } else {
                  obj = null;
               }

               list = obj;
               if (obj != null) {
                  final int length = ((Object[])list).length;
                  obj = new ArrayList<>(length);
                  if (0 <= length) {
                     for (int i = 0; ; i++) {
                        // Elements become text through String.valueOf, so a null element is stored
                        // as the text "null".
                        try {
                           ((ArrayList) obj).add(String.valueOf(((Object[]) list)[i]));
                        } catch (Throwable th4) {
                        }

                        if (i == length) {
                           break;
                        }
                     }
                  }
                  if (!((ArrayList<Object>)obj).isEmpty()) {
                     list = obj;
                  } else {
                     list = null;
                  }
               }

               // The caller always receives a list, never null, and an array that yields no
               // strings gives an empty list.
               if (list == null) {
                  obj = new ArrayList<>(0);
               } else {
                  obj = list;
               }
               return obj;
            }
            else {
               // Any other ConfigAction has no reply mapping and raises a FailureImpl whose
               // message names the action and its class.
               final String simpleName = Reflection.getOrCreateKotlinClass(configAction.getClass()).getSimpleName();
               final String message = "!unmarshall: " + configAction + " (" + simpleName + ")";
               throw ClientSupport.raise(new FailureImpl(null, null, null, 310, (Integer) 100, 0, null, message, null, 3535));
            }
         }
      }
      return obj;
   }

   /**
    * Fetches the current capabilities from SupportUtils. The getClass call on the client manager
    * throws a NullPointerException when the client has no manager, before any capabilities are
    * read.
    */
   public ClientCapabilities loadConfig() {
      this.client.getClientManager().getClass();
      final ObjectPool objectPool = ClientConnector.pool;
      return SupportUtils.getCapabilities();
   }

   /**
    * Builds one bundle in two stages, both writing into payloadBundle: first the action's own
    * fields, then the fields for the header. The payload argument is read according to the header
    * and ignored when it has the wrong type. The credentials header returns early once a
    * UsernamePassword is written; every other path reaches the final return.
    */
   @Override
   public PersistableBundle buildPayload(MessageKey header, final ActionRunner actionRunner, final Object payload, final Version version) {
      final PersistableBundle payloadBundle = new PersistableBundle();
      final ConfigAction configAction = (ConfigAction) actionRunner.action;
      // These actions, and ConfigureAtRenbeza, send no action fields.
      if (!(configAction instanceof GetCapabilities) && !(configAction instanceof GetRuntime) && !(configAction instanceof LaunchRenbeza)) {
         if (configAction instanceof ConfigureAtRenbeza) {}
         else if (configAction instanceof ConfigureRenbeza) {
            // A null query writes nothing.
            final String query = ((ConfigureRenbeza) configAction).getQuery();
            if (query != null) {
               final PersistableBundle persistableBundle = new PersistableBundle();
               BundleHelper.putValue(payloadBundle, ExtendedKeys.offsetKey, (Object)query);
            }
         }
         else if (configAction instanceof GetStore) {
            // Only one store selector is sent: the acquirer store id when set, otherwise the store
            // id as decimal text of its long value. For example, a store id of 42 is written as
            // "42".
            final String accquirerStoreId = ((GetStore) configAction).getAcquirerStoreId();
            PersistableBundle b = null;
            if (accquirerStoreId != null) {
               b = new PersistableBundle();
               BundleHelper.putValue(payloadBundle, ExtendedKeys.acquirerStoreIdKey, (Object)accquirerStoreId);
            }
            // b is non-null only when the acquirer id was written, so it marks that the store id
            // must be skipped.
            if (b == null) {
               final Number storeId = ((GetStore) configAction).getStoreId();
               if (storeId != null) {
                  final PersistableBundle persistableBundle3 = new PersistableBundle();
                  BundleHelper.putValue(payloadBundle, ExtendedKeys.storeIdKey, (Object)String.valueOf(storeId.longValue()));
               }
            }
         }
         else if (configAction instanceof GetStores) {
            // As with GetStore, a set query wins, and the linked flag is written only when there
            // is no query.
            final String query2 = ((GetStores) configAction).getQuery();
            PersistableBundle b = null;
            if (query2 != null) {
               b = new PersistableBundle();
               BundleHelper.putValue(payloadBundle, ExtendedKeys.offsetKey, (Object)query2);
            }
            if (b == null) {
               final Boolean linked = ((GetStores) configAction).getLinked();
               if (linked != null) {
                  final PersistableBundle persistableBundle5 = new PersistableBundle();
                  BundleHelper.putValue(payloadBundle, ExtendedKeys.enabledKey, (Object)linked);
               }
            }
         }
         else if (configAction instanceof LoginRenbeza) {
            // The force flag is always written for both login actions, whether true or false.
            final boolean force = ((LoginRenbeza) configAction).getForce();
            final PersistableBundle persistableBundle6 = new PersistableBundle();
            BundleHelper.putValue(payloadBundle, BooleanKeys.boolKey, (Object)force);
         }
         else if (configAction instanceof LoginAtRenbeza) {
            final boolean force2 = ((LoginAtRenbeza) configAction).getForce();
            final PersistableBundle persistableBundle7 = new PersistableBundle();
            BundleHelper.putValue(payloadBundle, BooleanKeys.boolKey, (Object)force2);
         }
         else if (configAction instanceof GetRenbezaKey) {
            final RenbezaKeyType type = ((GetRenbezaKey) configAction).getType();
            if (type != null) {
               final PersistableBundle persistableBundle8 = new PersistableBundle();
               // The key type travels as its toString() text. readRenbezaKey resolves it back
               // through ConstantCache.
               BundleHelper.putValue(payloadBundle, LongKeys.secondKey, (Object)type.toString());
            }
         }
         else {
            // Any other action cannot be marshalled and raises a FailureImpl naming the action and
            // its class.
            final String simpleName = Reflection.getOrCreateKotlinClass(configAction.getClass()).getSimpleName();
            final String message = "!marshall: " + configAction + " (" + simpleName + ")";
            throw ClientSupport.raise(new FailureImpl(null, null, null, 310, (Integer) 100, 0, null, message, null, 3535));
         }
      }
      // The stores header takes either a RequestInfo or a StoreImpl as payload, and RequestInfo is
      // checked first.
      if (Intrinsics.areEqual(header, PriorityPresets.storesMessage)) {
         final StoreImpl storeImpl = payload instanceof StoreImpl ? ((StoreImpl) payload) : null;
         if (payload instanceof RequestInfo) {
            final RequestInfo requestInfo = (RequestInfo) payload;
            BundleHelper.putValue(payloadBundle, PayloadKeys.id, requestInfo.id);
            final BundleKey versionKey = PayloadKeys.messageKey;
            final MessageKey version2 = requestInfo.messageKey;
            Integer packedVersion = null;
            // A missing message key writes a null version; for major 2 and minor 5, the packed
            // value is 2 << 8 | 5 = 517.
            if (version2 != null) {
               final int major = version2.major;
               final int minor = version2.minor;
               // major in the high byte, minor in the low byte
               packedVersion = major << 8 | minor;
            }
            BundleHelper.putValue(payloadBundle, versionKey, (Object)packedVersion);
            BundleHelper.putValue(payloadBundle, PayloadKeys.code, requestInfo.posType);
            BundleHelper.putValue(payloadBundle, PayloadKeys.name, requestInfo.sessionId);
            BundleHelper.putValue(payloadBundle, PayloadKeys.label, requestInfo.timestamp);
            // The range is nested as a bundle of its own through BundleHelper.toBundle.
            BundleHelper.putValue(payloadBundle, PayloadKeys.attributes, BundleHelper.toBundle(requestInfo.range));
            BundleHelper.putValue(payloadBundle, PayloadKeys.flags, requestInfo.expiry);
            BundleHelper.putValue(payloadBundle, PayloadKeys.reference, requestInfo.priority);
         }
         else if (storeImpl != null) {
            final PersistableBundle persistableBundle9 = new PersistableBundle();
            // Both ids are written as text through String.valueOf.
            BundleHelper.putValue(payloadBundle, ExtendedKeys.storeIdKey, (Object)String.valueOf(storeImpl.id));
            BundleHelper.putValue(payloadBundle, ExtendedKeys.acquirerStoreIdKey, (Object)String.valueOf(storeImpl.acquirerStoreId));
            BundleHelper.putValue(payloadBundle, ExtendedKeys.nameKey, (Object)storeImpl.name);
            BundleHelper.putValue(payloadBundle, ExtendedKeys.addressKey, (Object)storeImpl.address);
            BundleHelper.putValue(payloadBundle, ExtendedKeys.zipKey, (Object)storeImpl.zip);
            BundleHelper.putValue(payloadBundle, ExtendedKeys.cityKey, (Object)storeImpl.city);
            // storeImpl.country must be non-null here, or the getAlpha2 call throws a
            // NullPointerException.
            BundleHelper.putValue(payloadBundle, ExtendedKeys.countryKey, (Object)storeImpl.country.getAlpha2());
            BundleHelper.putValue(payloadBundle, ExtendedKeys.phoneKey, (Object)storeImpl.phone);
            BundleHelper.putValue(payloadBundle, ExtendedKeys.businessRegistrationNumberKey, (Object)storeImpl.businessRegistrationNumber);
            BundleHelper.putValue(payloadBundle, ExtendedKeys.flagKey, (Object)storeImpl.flag);
            final BundleKey limitKey = ExtendedKeys.limitKey;
            // The time zone is sent as its ID under limitKey, or as null when the store has none.
            final TimeZone timeZone = storeImpl.getTimeZone();
            String id;
            if (timeZone != null) {
               id = timeZone.getID();
            } else {
               id = null;
            }
            BundleHelper.putValue(payloadBundle, limitKey, (Object)id);
         }
      }
      else if (Intrinsics.areEqual(header, PriorityPresets.storeMessage)) {
         Integer key;
         // The store header carries an optional Integer, written under countKey only when present.
         if (payload instanceof Integer) {
            key = (Integer) payload;
         }
         else {
            key = null;
         }
         if (key != null) {
            final PersistableBundle persistableBundle10 = new PersistableBundle();
            final int intValue = key.intValue();
            BundleHelper.putValue(payloadBundle, ExtendedKeys.countKey, (Object)intValue);
         }
      }
      else if (Intrinsics.areEqual(header, PriorityPresets.credentialsMessage)) {
         final RenbezaCredentials renbezaCredentials;
         // A UsernamePassword whose password is a LateEncryptedPassword is rejected with a
         // LOCAL-tier FailureImpl before any credential field is written.
         if (payload instanceof RenbezaCredentials) {
            renbezaCredentials = (RenbezaCredentials) payload;
         }
         else {
            renbezaCredentials = null;
         }
         if (renbezaCredentials instanceof UsernamePassword) {
            if (((UsernamePassword) (renbezaCredentials)).getPassword() instanceof LateEncryptedPassword) {
               final Integer value = 40;
               final Tier local = Tier.LOCAL;
               throw ClientSupport.raise(new FailureImpl(null, null, null, 310, value, 0, local, null, null, 3919));
            }
         }
         if (renbezaCredentials != null) {
            final PersistableBundle persistableBundle11 = new PersistableBundle();
            if (renbezaCredentials instanceof UsernamePassword) {
               final BundleKey charsKey = BooleanKeys.charsKey;
               // Each secret array is copied first and only then passed to RandomFiller, so the
               // bundle receives the values as they were before the fill.
               final char[] username = ((UsernamePassword) (renbezaCredentials)).getUsername();
               final SecureRandom secureRandom = RandomFiller.SECURE_RANDOM;
               final char[] copy = Arrays.copyOf(username, username.length);
               RandomFiller.fillChars(username);
               BundleHelper.putValue(payloadBundle, charsKey, (Object)copy);
               final BundleKey intsKey = BooleanKeys.intsKey;
               final int[] password = ((UsernamePassword) (renbezaCredentials)).getPassword().getPassword();
               final int[] copy2 = Arrays.copyOf(password, password.length);
               RandomFiller.fillInts(password);
               BundleHelper.putValue(payloadBundle, intsKey, (Object)copy2);
               final BundleKey textKey = BooleanKeys.textKey;
               final char[] unlockToken = renbezaCredentials.getUnlockToken();
               char[] copy3;
               // A missing unlock token writes null under textKey.
               if (unlockToken != null) {
                  copy3 = Arrays.copyOf(unlockToken, unlockToken.length);
                  RandomFiller.fillChars(unlockToken);
               }
               else {
                  copy3 = null;
               }
               BundleHelper.putValue(payloadBundle, textKey, (Object)copy3);
               final BundleKey firstKey = LongKeys.firstKey;
               final RenbezaPassword password2 = ((UsernamePassword) (renbezaCredentials)).getPassword();
               String name;
               // A name is sent only for an EncryptedPassword; other password kinds send null
               // under firstKey.
               if (password2 instanceof EncryptedPassword) {
                  name = ((EncryptedPassword) password2).getName();
               }
               else {
                  name = null;
               }
               BundleHelper.putValue(payloadBundle, firstKey, name);
               return payloadBundle;
            }
         }
      }
      else if (!Intrinsics.areEqual(header, PriorityPresets.descriptorMessage) && !Intrinsics.areEqual(header, PriorityPresets.versionMessage)) {
         if (Intrinsics.areEqual(header, PriorityPresets.resultMessage) || Intrinsics.areEqual(header, PriorityPresets.failureMessage)) {
            final Object o = (payload == null) ? Boolean.FALSE : payload;
            final PersistableBundle persistableBundle12 = new PersistableBundle();
            BundleHelper.putValue(payloadBundle, SharedKeys.anyKey, o);
         }
      }
      else {
         // Descriptor and version headers send the MessageKey's major and minor under separate
         // keys, not packed as on the stores header.
         MessageKey key2;
         if (payload instanceof MessageKey) {
            key2 = (MessageKey) payload;
         }
         else {
            key2 = null;
         }
         if (key2 != null) {
            final PersistableBundle persistableBundle13 = new PersistableBundle();
            final int major2 = ((MessageKey) key2).major;
            BundleHelper.putValue(payloadBundle, VersionKeys.majorKey, (Object)major2);
            final int minor2 = ((MessageKey) key2).minor;
            BundleHelper.putValue(payloadBundle, VersionKeys.minorKey, (Object)minor2);
         }
      }
      return payloadBundle;
   }

   @Override
   public final RenbezaClient getClient() {
      // Both branches return the same field, so kind has no effect on the result.
      switch (kind) {
         case 0:
            return client;
         default:
            return client;
      }
   }

   @Override
   public final ExtendedLogger getLog() {
      // Both branches return the same field, which may be null.
      switch (kind) {
         case 0:
            return log;
         default:
            return log;
      }
   }

   /**
    * Reads an EncryptedKey and never returns null. A null or empty bundle, missing capabilities or
    * descriptor, or any failure while reading becomes a BundleException. Type, name, long value
    * and bytes are each read with getRequired, while the descriptor comes from loadConfig rather
    * than the bundle.
    */
   public EncryptedKey readRenbezaKey(final PersistableBundle persistableBundle, final Version version) {
      if (persistableBundle == null || persistableBundle.isEmpty()) {
         throw new BundleException(version, persistableBundle, null);
      }
      EncryptedKey key;
      try {
         final ClientCapabilities capabilities = this.loadConfig();
         SdkDetails descriptor;
         if (capabilities != null) {
            descriptor = capabilities.descriptor;
         } else {
            descriptor = null;
         }
         if (descriptor == null) {
            key = null;
         } else {
            final String valueStr = (String) BundleHelper.getRequired(persistableBundle, LongKeys.secondKey, version);
            // The type text written by buildPayload for GetRenbezaKey is looked up as a
            // RenbezaKeyType constant.
            final RenbezaKeyType type = (RenbezaKeyType) ConstantCache.INSTANCE.getConstant(RenbezaKeyType.class, valueStr);
            final String name = (String) BundleHelper.getRequired(persistableBundle, LongKeys.firstKey, version);
            final long longValue = ((Number) BundleHelper.getRequired(persistableBundle, LongKeys.longKey, version)).longValue();
            final byte[] bytes = (byte[]) BundleHelper.getRequired(persistableBundle, LongKeys.payloadKey, version);
            key = new EncryptedKey(type, name, descriptor, longValue, bytes);
         }
      }
      catch (Throwable th) {
         // Every failure inside the try is wrapped with its cause; the null-key case below raises
         // one without a cause.
         throw new BundleException(version, persistableBundle, th);
      }
      if (key == null) {
         throw new BundleException(version, persistableBundle, null);
      }
      return key;
   }

   @Override
   public String toString() {
      // Kind 1 formats with the HeaderMarshaller label; any other kind falls back to
      // Object.toString.
      switch (kind) {
         case 1:
            return Formatter2.format(this, new Object[]{"HeaderMarshaller"}, false);
         default:
            return super.toString();
      }
   }
}
