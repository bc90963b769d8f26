/*
 * Gathers static helpers and one multi-purpose callback object whose behaviour is picked by an
 * integer variant fixed at construction. The static side keeps a single ClientConnector in
 * ClientConnector.instance, guarded by ClientConnector.LOCK. getOrCreateConnector builds it on
 * first use, getCapabilities and isConnected read it, and disposeConnector clears it and the
 * connector cache so the next call starts fresh. writeRequestFields is the shared serializer that
 * TransactionOptions uses for every output format. The instance side answers menu, install-profile
 * and factory callbacks, builds intents for the service and logs install results unless the
 * variant is 8.
 */
package app.transaction;

import app.dispatch2.ClientCapabilities;
import app.dispatch2.OutputBuilder;
import app.dispatch2.RenbezaClient;

import app.action.ConfigActionMarshaller;
import app.discovery.ComponentQuery;
import app.discovery.PackageMatcher;
import app.discovery.QueryContext;
import app.logging.TaggedLogger;
import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;

import text.Strings;
import logging.ExtendedLogger;
import logging2.LogEntryFactory;
import logging2.LogMessage;
import menu.MenuCallback;
import menu.MenuModel;
import model.DefaultViewModel;
import pool.ObjectPool;
import profile.InstallCallback;
import res.Styleables;
import shape.AbsoluteSize;
import shape.ShapeModel;
import text.MarkedText;
import text.BinaryFormat;
import strings.StringCompare;
import format.Formatter2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.J_2;
import androidx.lifecycle.M_2;
import androidx.lifecycle.P_2;
import androidx.recyclerview.widget.RecyclerView;

import io.renbeza.client.R;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class SupportUtils implements P_2, InstallCallback, MenuCallback {
   /**
    * Shared instance with variant 20, the only variant whose toString goes through
    * Formatter2.formatObject.
    */
   public static final SupportUtils DEFAULT_INSTANCE = new SupportUtils(20);
   // Selects which of the merged behaviours this instance provides.
   public final int variant;

   public SupportUtils(int variant) {
      this.variant = variant;
   }

   /**
    * The view argument is ignored; any instance built this way gets variant 13.
    */
   public SupportUtils(RecyclerView view) {
      this.variant = 13;
   }

   /**
    * Joins prefix and text unless text already starts with prefix, in which case text is returned
    * unchanged; a null or blank text yields prefix alone. The separator is inserted only when text
    * begins with a letter or digit, so with separator "." and prefix "io", text "foo" gives
    * "io.foo" and text ".foo" also gives "io.foo" without doubling the dot.
    */
   public static final String mergeText(String separator, String prefix, String text) {
      AtomicInteger sequence = LogEntryFactory.idCounter;
      if (text != null && !BinaryFormat.isBlank(text)) {
         if (!StringCompare.startsWith(text, prefix, false)) {
            return Strings.concat(prefix, !Character.isLetterOrDigit(text.charAt(0)) ? "" : separator, text);
         }
         return text;
      }
      return prefix;
   }

   // Returns the shared connector, creating it (with a default setup when none is given) on first use.
   public static ClientConnector getOrCreateConnector(RenbezaClient client, TransactionMarshaller setup) {
      ClientConnector connector;
      // The whole check-and-create runs under the lock so concurrent callers cannot create two
      // connectors; a setup passed once the connector exists is ignored.
      synchronized (ClientConnector.LOCK) {
         connector = ClientConnector.instance;
         if (connector == null) {
            // Default setup: a config marshaller and an object pool of size 4, both logging
            // through the client's log.
            if (setup == null) {
               TaggedLogger log = client.getLog();
               ConfigActionMarshaller marshaller = new ConfigActionMarshaller(client, log, 1);
               TaggedLogger poolLog = client.getLog();
               ObjectPool pool = new ObjectPool(4, poolLog);
               setup = new TransactionMarshaller(marshaller, pool, null, 11);
            }
            // The component query is resolved for the target of the client's integrator options.
            ComponentQuery query = ClientConnector.pool.forTarget(client, client.options.getIntegrator().getTarget());
            connector = new ClientConnector(client, query, setup);
            ClientConnector.instance = connector;
         }
      }
      return connector;
   }

   /**
    * Tears down the shared connector under the same lock used for creation, logging it at level 4
    * first when that level is enabled; the cache is cleared and the instance reset even when no
    * connector exists.
    */
   public static void disposeConnector() {
      synchronized (ClientConnector.LOCK) {
         ClientConnector connector = ClientConnector.instance;
         if (connector != null) {
            ExtendedLogger logger = connector.logger;
            if (logger != null && logger.isEnabled(4)) {
               LogMessage message = logger.warnWith("Disposing: %s", connector);
               if (message != null) {
                  logger.withSpan(logger.getTagName(), 4, message);
               } else if (message != null) {
                  logger.logAt(4, message, logger.getTagName());
               }
            }
         }
         ClientConnector.cache.clear();
         ClientConnector.instance = null;
      }
   }

   /**
    * Writes the twelve request fields in a fixed order. toBundle, toJson, toCsv and mapResult in
    * TransactionOptions all call this, so a field added here appears in every format. Only
    * requestId and compatibility are passed true as the third argument.
    */
   public static OutputBuilder writeRequestFields(OutputBuilder outputBuilder, TransactionOptions transactionOptions) {
      outputBuilder.addEntry("requestId", transactionOptions.getRequestId(), true);
      outputBuilder.addEntry("compatibility", transactionOptions.getCompatibility(), true);
      outputBuilder.addEntry("token", transactionOptions.getToken(), false);
      outputBuilder.addEntry("processingUpdates", transactionOptions.getProcessingUpdates(), false);
      outputBuilder.addEntry("appLocale", transactionOptions.getAppLocale(), false);
      outputBuilder.addEntry("switchBackTimeout", transactionOptions.getSwitchBackTimeout(), false);
      outputBuilder.addEntry("posData", transactionOptions.getPosData(), false);
      outputBuilder.addEntry("batchType", transactionOptions.getBatchType(), false);
      outputBuilder.addEntry("appTitles", transactionOptions.getAppTitles(), false);
      outputBuilder.addEntry("appTexts", transactionOptions.getAppTexts(), false);
      outputBuilder.addEntry("cardHolderLocale", transactionOptions.getCardHolderLocale(), false);
      outputBuilder.addEntry("amountIsoCodes", transactionOptions.getAmountIsoCodes(), false);
      return outputBuilder;
   }

   /**
    * Returns the capabilities of the connector's current session, or null when no connector exists
    * or it has no current session; the read happens under the connector lock so disposal cannot
    * interleave with it.
    */
   public static ClientCapabilities getCapabilities() {
      ClientCapabilities capabilities;
      synchronized (ClientConnector.LOCK) {
         ClientConnector connector = ClientConnector.instance;
         capabilities = null;
         if (connector != null) {
            ClientConnection connection = connector.currentSession();
            if (connection != null) {
               capabilities = connection.capabilities;
            }
         }
      }
      return capabilities;
   }

   /**
    * This, getCurrentSession and disposeAll are plain aliases that delegate without adding
    * behaviour.
    */
   public static ClientCapabilities currentSession() {
      return getCapabilities();
   }

   public static ClientCapabilities getCurrentSession() {
      return getCapabilities();
   }

   public static void disposeAll() {
      disposeConnector();
   }

   /**
    * Reports false when no connector has been created or it has been disposed; otherwise it asks
    * the connector while still holding the lock.
    */
   public static boolean isConnected() {
      boolean connected;
      synchronized (ClientConnector.LOCK) {
         ClientConnector connector = ClientConnector.instance;
         if (connector != null) {
            connected = connector.isConnected();
         } else {
            connected = false;
         }
      }
      return connected;
   }

   /**
    * Validates a style resource and its inset attributes; a styleResId of 0 is rejected before any
    * resources are read.
    */
   public static SupportUtils createFromResource(Context context, int styleResId) {
      Formatter2.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0);
      // Insets are read by attribute index in the order left 0, right 1, top 2, bottom 3, each
      // defaulting to 0 pixels.
      TypedArray typedArray = context.obtainStyledAttributes(styleResId, Styleables.CALENDAR_ITEM);
      int left = typedArray.getDimensionPixelOffset(0, 0);
      int top = typedArray.getDimensionPixelOffset(2, 0);
      int right = typedArray.getDimensionPixelOffset(1, 0);
      int bottom = typedArray.getDimensionPixelOffset(3, 0);
      Rect rect = new Rect(left, top, right, bottom);
      Formatter2.getColorStateList(context, typedArray, 4);
      Formatter2.getColorStateList(context, typedArray, 9);
      Formatter2.getColorStateList(context, typedArray, 7);
      typedArray.getDimensionPixelSize(8, 0);
      ShapeModel.builder(context, typedArray.getResourceId(5, 0), typedArray.getResourceId(6, 0), new AbsoluteSize(0)).build();
      // The typed array is recycled before the insets are checked, so only the Rect copies are
      // used after this point.
      typedArray.recycle();
      SupportUtils style = new SupportUtils(12);
      // Each inset must be non-negative; the returned object carries variant 12 and none of the
      // values read above.
      Formatter2.checkNonNegative(rect.left);
      Formatter2.checkNonNegative(rect.top);
      Formatter2.checkNonNegative(rect.right);
      Formatter2.checkNonNegative(rect.bottom);
      return style;
   }

   /**
    * Builds a path holding a single straight segment from the start point to the end point.
    */
   public static Path buildPath(float startX, float startY, float endX, float endY) {
      Path path = new Path();
      path.moveTo(startX, startY);
      path.lineTo(endX, endY);
      return path;
   }

   private final void onReset() {
   }

   private final void onEvent(int code, Object data) {
   }

   @Override
   public void onMenuClosed(MenuModel menu, boolean allClosing) {
   }

   /**
    * Builds the intent used to reach the service. A String target produces an implicit intent
    * carrying an action and a data URI; any other target produces an explicit intent for a
    * ServerService component.
    */
   public Intent createIntent(QueryContext queryContext, PackageMatcher packageMatcher, Object target) {
      Context context = queryContext.application;
      Intent intent = new Intent();
      if (target instanceof String) {
         Uri uri = Uri.parse(String.format("%s://%s/*", Arrays.copyOf(new Object[]{context.getResources().getString(R.string.renbeza__uri_scheme, Arrays.copyOf(new Object[0], 0)), target}, 2)));
         intent.setAction(context.getResources().getString(R.string.renbeza__action_transaction, Arrays.copyOf(new Object[0], 0))).setData(uri);
         // Restricting the package is optional; without a matcher, any app that handles the action
         // may receive the intent.
         if (packageMatcher != null) {
            intent.setPackage(packageMatcher.fullName);
         }
         return intent;
      }
      String className = "io.renbeza";
      String packageName;
      // Package and class prefix fall back independently to the same built-in default name: a
      // matcher with fullName "a.b" and baseName "a" targets package "a.b" and class
      // "a.ServerService", while a missing matcher uses the default for both.
      if (packageMatcher == null || (packageName = packageMatcher.fullName) == null) {
         packageName = "io.renbeza";
      }
      if (packageMatcher != null) {
         String baseName = packageMatcher.baseName;
         if (baseName != null) {
            className = baseName;
         }
      }
      intent.setComponent(new ComponentName(packageName, className.concat(".ServerService")));
      return intent;
   }

   @Override
   public M_2 c(Class modelClass) {
      switch (this.variant) {
         case 1:
            return new DefaultViewModel();
         default:
            return new J_2(true);
      }
   }

   @Override
   public boolean onSubMenuOpened(MenuModel menu) {
      return false;
   }

   @Override
   public void onDiagnostic() {
      // Instances with variant 8 stay silent for both diagnostics and install results.
      if (this.variant == 8) {
         return;
      }
      Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
   }

   /**
    * Maps a profile-install result code to its name and logs it. Codes 6, 7 and 8 are logged as
    * errors with data cast to Throwable, so for those codes data must be a Throwable or null.
    * Every other code is logged at debug level, including unknown ones such as 9, which map to an
    * empty message.
    */
   @Override
   public void onResult(int code, Object data) {
      int current = this.variant;
      String message = null;
      if (current != 8) {
         switch (code) {
            case 1: {
               message = "RESULT_INSTALL_SUCCESS";
               break;
            }
            case 2: {
               message = "RESULT_ALREADY_INSTALLED";
               break;
            }
            case 3: {
               message = "RESULT_UNSUPPORTED_ART_VERSION";
               break;
            }
            case 4: {
               message = "RESULT_NOT_WRITABLE";
               break;
            }
            case 5: {
               message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
               break;
            }
            case 6: {
               message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
               break;
            }
            case 7: {
               message = "RESULT_IO_EXCEPTION";
               break;
            }
            case 8: {
               message = "RESULT_PARSE_EXCEPTION";
               break;
            }
            case 10: {
               message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
               break;
            }
            case 11: {
               message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
               break;
            }
            default: {
               message = "";
            }
         }
         if (code != 6) {
            if (code != 7) {
               if (code != 8) {
                  Log.d("ProfileInstaller", message);
                  return;
               }
            }
            Log.e("ProfileInstaller", message, (Throwable)data);
            return;
         }
         Log.e("ProfileInstaller", message, (Throwable)data);
         return;
      }
   }

   /**
    * Returns the signatures of the installed package; getPackageInfo throws NameNotFoundException
    * when the package is not installed.
    */
   public Signature[] getSignatures(PackageManager manager, String packageName) throws PackageManager.NameNotFoundException {
      return manager.getPackageInfo(packageName, 64).signatures;
   }

   /**
    * True only for MarkedText instances; plain strings and other sequences give false.
    */
   public boolean isCustomSequence(CharSequence charSequence) {
      return charSequence instanceof MarkedText;
   }

   @Override
   public String toString() {
      // Only the shared variant-20 instance formats itself through Formatter2; all others use
      // Object.toString.
      if (this.variant != 20) {
         return super.toString();
      }
      return Formatter2.formatObject(this, new Object[0], false);
   }
}
