package app.holder;

import compat.CallbackEvent;
import compat.Client2;
import compat.InsetsListener;
import compat.ItemInfo;
import compat.TransactionTypeConstant;
import compat.ViewAnimation;
import compat.WindowInsetsData;

import text.format.CompoundOption;
import text.format.CharPadding;
import text.format.DefaultOption;
import text.format.ExcludeOption;
import text.format.FieldRefOption;
import text.format.FrameOption;
import text.format.Style;
import text.format.IncludeOption;
import text.format.LocaleOption;
import text.format.Lowercase;
import text.format.Mandatory;
import text.format.Merge;
import text.format.Option;
import text.format.Optional;
import text.format.PadEndOption;
import text.format.PadStartOption;
import text.format.ReceiptTemplate;
import text.format.RemoveRegexOption;
import text.format.SpacingOption;
import text.format.OptionList;
import text.format.SelectorList;
import text.format.OptionSet;
import text.format.QuotedText;
import text.format.UnknownOption;
import text.format.Uppercase;
import text.format.VariableOption;

import app.dispatch.ListRendering;
import io.renbeza.client.domain.TransactionStates;
import app.dispatch.CurrencyFormatter;
import app.dispatch.ErrorHolder;
import app.dispatch.Field;
import app.dispatch.FieldMap;
import app.dispatch.ReceiptLineFormat;
import app.dispatch.ClientCallbackTask;
import app.dispatch.ResponseTask;
import app.dispatch.Scope;
import app.dispatch.ScopeException;
import app.dispatch.ScopeValue;
import app.dispatch.ScopePath;
import app.dispatch.TextRendering;

import app.dispatch2.ClientContext;
import app.dispatch2.RequestResolver;

import actionmode.ModeHandle;
import actionmode.ModeWrapper;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.ActionMode;
import android.view.Choreographer;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;

import androidx.fragment.app.H_2;
import androidx.fragment.app.S_2;

import appcompat.Callback;
import appcompat.FadeListener;
import appcompat.HostActivity;

import app.bundle.BundleHelper;

import collection.ContainerMarkers;
import collection.IndexedMap;
import collection.LongKeyedArray;
import kotlin.jvm.internal.markers.KMutableIterator;

import kotlin.collections.CollectionsKt;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import constraints.ConstraintEntry;
import constraints.ConstraintSetData;
import constraints.CustomAttributes;

import logging2.LogContext;

import format.Formatter2;

import emojiview.EditableFactory;
import emojiview.EmojiWatcher;

import factory.ClientFactory;

import font.FailureTask;
import font.FontResult;
import font.TypefaceTask;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import graphics.EdgeInsets;
import graphics.FontCallback;

import io.renbeza.client.Tier;

import kotlin.jvm.internal.Ref;
import runtime.Objects2;

import layout.PaddingSnapshot;

import logging.ExtendedLogger;

import app.logging.TaggedLogger;

import kotlin.jvm.internal.markers.KMappedMarker;

import menu.MenuModel;
import menu.MenuWrapper;

import app.ipc.DirectedOffset;
import app.ipc.LoggingHandler;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.ipc.Version;

import oscompat.BundleCompat;
import oscompat.CancelListener;

import recycler.ActiveRequest;
import recycler.BoundFlags;
import recycler.BoundsCallback;
import recycler.HolderRecord;
import recycler.ItemHolder;

import remote.ConnectionCallback;
import remote.RemoteBinding;
import app.transaction2.ClientConnector;

import render.TemplateAction;

import result.ActivityResultData;

import app.connect.ServiceIntentQueue;
import app.connect.ServiceConnector;

import sheet.SheetInsetsState;

import solver.SolverRow;

import client.internal.DispatchFunction;
import client.internal.ClientSupport;
import client.internal.NullEntry;
import client.internal.TimestampedValue;

import table.TableRenderer;

import text.BinaryFormat;
import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.Lazy;
import kotlin.Triple;
import kotlin.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared two-slot holder; what {@code primary} and {@code secondary} hold depends on {@code kind}.
 */
public final class StateHolder implements RequestResolver, androidx.emoji2.text.p_2, CancelListener, InsetsListener, androidx.fragment.app.FragmentLifecycleCallbacksDispatcher {
    /**
     * Fixed at construction; toString switches on it, and it tells which methods may be called on
     * this holder.
     */
    public final int kind;
    /**
     * Public and mutable; every method casts it to the type its kind expects, and some methods
     * replace it.
     */
    public Object primary;
    /**
     * Second slot; like primary, its meaning depends on kind, and reset, shiftForRemove and others
     * read or replace it.
     */
    public Object secondary;

    /**
     * Builds the default contents for a few kinds. Kind 8 takes the Choreographer and the Looper
     * of the calling thread. Kind 18 takes two empty SparseIntArrays, and kind 21 an IndexedMap
     * and a LongKeyedArray, which the item-record methods use.
     */
    public StateHolder(final int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 8: {
                // Looper.myLooper returns null on a thread that has no looper, so secondary may be
                // null here.
                this.primary = Choreographer.getInstance();
                this.secondary = Looper.myLooper();
                break;
            }
            // clearCache empties the first of these two arrays.
            case 18: {
                this.primary = new SparseIntArray();
                this.secondary = new SparseIntArray();
                break;
            }
            // popInfo, addToPostLayout, removeFromDisappeared and removeViewHolder read this
            // layout: records keyed by holder in primary and holders in secondary.
            case 21: {
                this.primary = new IndexedMap(0);
                this.secondary = new LongKeyedArray();
                break;
            }
            // Any other kind gets the cache layout that putCachedValue uses. The pair of 0L and
            // null is the fallback it returns when a key had no earlier entry, so callers get a
            // pair even on a first insert.
            default: {
                this.primary = new Pair(0L, (Object) null);
                this.secondary = new LinkedHashMap<>();
                break;
            }
        }
    }

    /**
     * Only secondary is set; primary stays null until a method fills it, as ensureSize does for an
     * int array.
     */
    public StateHolder(final int n, final Object secondary) {
        this.kind = n;
        this.secondary = secondary;
    }

    /**
     * Both slots stay null; the boolean only selects this overload.
     */
    public StateHolder(final int kind, final boolean b) {
        this.kind = kind;
    }

    /**
     * Kind 11; toString on this kind returns the text of the ErrorHolder kept in secondary.
     */
    public StateHolder(final TaggedLogger log) {
        this.kind = 11;
        final Object primary = this;
        ((StateHolder) primary).primary = log;
        ((StateHolder) primary).secondary = new ErrorHolder(new ClientFactory(29));
    }

    /**
     * Kind 3: getAppTasksSafe reads the application from the context in primary and logs through
     * the tagged logger in secondary.
     */
    public StateHolder(final ClientContext context) {
        this.kind = 3;
        final Object primary = this;
        ((StateHolder) primary).primary = context;
        ((StateHolder) primary).secondary = context.log.withTag("ap");
    }

    /**
     * General form for callers that build the slots themselves, such as a kind-6 pairing of a
     * ReceiptTemplate and a TableRenderer that format and toString expect.
     */
    public StateHolder(final Object primary, final Object secondary, final int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Kind 23 puts a fresh Object in primary, so each holder gets its own instance there; toString
     * returns only the log context's text.
     */
    public StateHolder(final LogContext log) {
        this.kind = 23;
        final Object primary = this;
        final Object primary2 = new Object();
        ((StateHolder) primary).primary = primary2;
        ((StateHolder) primary).secondary = log;
    }

    /**
     * Kind 26: removePending keys the WeakHashMap by binder, so entries for a binder no longer
     * strongly held elsewhere can be dropped by the garbage collector.
     */
    public StateHolder(final MessengerClient primary) {
        this.kind = 26;
        this.primary = primary;
        this.secondary = new WeakHashMap<>();
    }

    /**
     * Kind 9: resolve returns primary for versions at or above BundleHelper.mode8 and secondary
     * for older ones.
     */
    public StateHolder(final MessageKey key, final MessageKey key2) {
        this.kind = 9;
        this.primary = key;
        this.secondary = key2;
    }

    /**
     * Kind 16: the lifecycle dispatch methods read the manager from secondary and iterate the
     * copy-on-write list in primary, which can be iterated while other threads add to it.
     */
    public StateHolder(final H_2 manager) {
        this.kind = 16;
        this.primary = new CopyOnWriteArrayList<>();
        this.secondary = manager;
    }

    /**
     * Kind 20: findViewInBounds and isViewInBounds reuse this single BoundFlags as scratch space
     * and overwrite its fields on every call.
     */
    public StateHolder(final BoundsCallback primary) {
        this.kind = 20;
        this.primary = primary;
        final BoundFlags obj = new BoundFlags();
        obj.flags = 0;
        this.secondary = obj;
    }

    /**
     * Kind 15 with only the Animation set; secondary stays null.
     */
    public StateHolder(final Animation animation) {
        this.kind = 15;
        this.primary = animation;
        this.secondary = null;
    }

    /**
     * Kind 15 with only the Animator set; primary stays null.
     */
    public StateHolder(final Animator animator) {
        this.kind = 15;
        this.primary = null;
        this.secondary = animator;
    }

    /**
     * Kind 0 as parallel arrays, colors in primary and stop positions in secondary. list2 must
     * hold at least as many elements as list, or get throws IndexOutOfBoundsException, and a null
     * element fails on unboxing. For example, lists of two colors and of 0f and 1f give two stops.
     */
    public StateHolder(final ArrayList list, final ArrayList list2) {
        this.kind = 0;
        final int size = list.size();
        this.primary = new int[size];
        this.secondary = new float[size];
        for (int i = 0; i < size; ++i) {
            ((int[]) this.primary)[i] = (Integer) list.get(i);
            ((float[]) this.secondary)[i] = (Float) list2.get(i);
        }
    }

    /**
     * Two colors spread evenly: the first at 0.0 and the second at 1.0.
     */
    public StateHolder(final int n, final int n2) {
        this.kind = 0;
        this.primary = new int[] { n, n2 };
        this.secondary = new float[] { 0.0f, 1.0f };
    }

    /**
     * Three colors with the middle one at 0.5, halfway between the ends.
     */
    public StateHolder(final int n, final int n2, final int n3) {
        this.kind = 0;
        this.primary = new int[] { n, n2, n3 };
        this.secondary = new float[] { 0.0f, 0.5f, 1.0f };
    }

    /**
     * Kind 10 ties an EditText to an EmojiWatcher: the watcher is registered for text changes, and
     * the field gets a shared Editable factory.
     */
    public StateHolder(final EditText primary) {
        this.kind = 10;
        this.primary = primary;
        final EmojiWatcher watcher = new EmojiWatcher(primary);
        this.secondary = watcher;
        primary.addTextChangedListener(watcher);
        // The factory is created once per process with double-checked locking, so concurrent
        // constructors build only one instance.
        if (EditableFactory.instance == null) {
            final Object lock = EditableFactory.LOCK;
            synchronized (lock) {
                if (EditableFactory.instance == null) {
                    final EditableFactory factory = new EditableFactory();
                    try {
                        // Passing false loads the class without running its static initializer; if
                        // the lookup fails the error is swallowed, watcherClass stays unset, and
                        // the factory is still published.
                        EditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EditableFactory.class.getClassLoader());
                    }
                    catch (final Throwable t) {}
                    EditableFactory.instance = factory;
                }
            }
        }
        // Runs on each construction, even when the factory already existed.
        primary.setEditableFactory(EditableFactory.instance);
    }

    /**
     * Kind 22: onDestroyActionMode and onPrepareActionMode read the wrapper from primary and the
     * window callback from secondary.
     */
    public StateHolder(final Callback secondary, final androidx.emoji2.text.v_2 primary) {
        this.kind = 22;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Counts items one by one into rows of perRow. For any positive perRow the result equals count
     * / perRow rounded down: count 7 and perRow 3 close rows after items 3 and 6 and return 2. A
     * perRow of zero or less takes the else branch on each item instead, so count 2 with perRow 0
     * gives 2 rows plus 1 at the end, 3.
     */
    public static int countFullRows(final int count, final int perRow) {
        int column = 0;
        int rows = 0;
        for (int i = 0; i < count; ++i) {
            ++column;
            if (column == perRow) {
                ++rows;
                column = 0;
            }
            else if (column > perRow) {
                ++rows;
                column = 1;
            }
        }
        // With positive perRow the column stays between 0 and perRow - 1, so this only adds a row
        // when perRow is zero or less.
        return column + 1 > perRow ? rows + 1 : rows;
    }

    /**
     * Applies the options to the string in list order and returns it wrapped by the scope. Each
     * option it recognises is removed from the list, so the caller's mutable list keeps only the
     * options left unhandled, which the rendering callbacks later receive. A null input is treated
     * as an empty string.
     */
    public static ScopeValue applyRules(final Scope scope, String s, final List list) {
        final Iterator iterator = list.iterator();
        // Normalising null first lets the blank checks and equality tests below run without null
        // checks.
        if (s == null) {
            s = "";
        }
        final String ignoreId = scope.ignoreId;
        final FieldMap context = scope.context;
        final CurrencyFormatter config = context.config;
        // When the value already equals the scope's ignore marker, no option runs and the list is
        // left untouched.
        if (!s.equals(ignoreId)) {
            while (iterator.hasNext()) {
                final Option next = (Option) iterator.next();
                boolean b = true;
                if (next instanceof LocaleOption) {
                    final LocaleOption localeOption = (LocaleOption) next;
                    final String language = localeOption.locale.getLanguage();
                    final String country = localeOption.locale.getCountry();
                    final String language2 = config.locale.getLanguage();
                    final String country2 = config.locale.getCountry();
                    // A locale option blanks the value when it does not fit the configured locale.
                    // With a blank language only the countries are compared; with a blank country
                    // only the languages are. Otherwise both must match. For example, an option of
                    // en-US against a configured en-GB blanks the value, while a bare en against
                    // en-GB keeps it.
                    if (BinaryFormat.isBlank(language) ? !Objects2.areEqual(country, country2)
                            : BinaryFormat.isBlank(country) ? !language.equals(language2)
                            : !language.equals(language2) || !country.equals(country2)) {
                        s = "";
                    }
                }
                else if (next instanceof Mandatory) {
                    // leaves the value as it is
                }
                else if (next instanceof Optional) {
                    // Optional turns a blank value into the ignore marker, and the check after the
                    // chain then stops processing at once.
                    if (BinaryFormat.isBlank(s)) {
                        s = ignoreId;
                    }
                }
                else if (next instanceof DefaultOption) {
                    if (BinaryFormat.isBlank(s)) {
                        s = ((DefaultOption) next).value;
                    }
                }
                else if (next instanceof RemoveRegexOption) {
                    s = ((RemoveRegexOption) next).pattern.matcher(s).replaceAll("");
                }
                else if (next instanceof ExcludeOption) {
                    final ExcludeOption excludeOption = (ExcludeOption) next;
                    // The selector is a pair whose secondary names a field and whose primary holds
                    // an optional Pattern. With a field name the test runs on that field's display
                    // value, or on an empty string if the field is absent; without one it runs on
                    // the current value.
                    final String s2 = (String) excludeOption.selector.secondary;
                    String displayValue;
                    if (s2 != null) {
                        final Field value = context.get(s2);
                        if ((displayValue = ((value != null) ? value.displayValue() : null)) == null) {
                            displayValue = "";
                        }
                    }
                    else {
                        displayValue = s;
                    }
                    final Pattern pattern = (Pattern) excludeOption.selector.primary;
                    // Without a pattern the test asks, ignoring case, whether the tested text
                    // contains the current value. With no field name the tested text is the value
                    // itself, so the test holds and an exclude option empties the value.
                    if ((pattern != null) ? pattern.matcher(displayValue).find() : StringsKt.contains(displayValue, s, true)) {
                        s = "";
                    }
                }
                else if (next instanceof IncludeOption) {
                    final IncludeOption includeOption = (IncludeOption) next;
                    final String s3 = (String) includeOption.selector.secondary;
                    String displayValue2;
                    if (s3 != null) {
                        final Field value2 = context.get(s3);
                        if ((displayValue2 = ((value2 != null) ? value2.displayValue() : null)) == null) {
                            displayValue2 = "";
                        }
                    }
                    else {
                        displayValue2 = s;
                    }
                    final Pattern pattern2 = (Pattern) includeOption.selector.primary;
                    // Include is the inverse of exclude: the value is blanked when the selector
                    // does not match. With neither field nor pattern it is kept, since a text
                    // always contains itself.
                    if (!((pattern2 != null) ? pattern2.matcher(displayValue2).find() : StringsKt.contains(displayValue2, s, true))) {
                        s = "";
                    }
                }
                else if (next instanceof Uppercase) {
                    s = s.toUpperCase(config.locale);
                }
                else if (next instanceof Lowercase) {
                    s = s.toLowerCase(config.locale);
                }
                else if (next instanceof PadStartOption) {
                    final CharPadding padding = ((PadStartOption) next).padding;
                    s = BinaryFormat.padStart(s, padding.width, padding.fill);
                }
                else if (next instanceof PadEndOption) {
                    final CharPadding padding2 = ((PadEndOption) next).padding;
                    s = BinaryFormat.padEnd(s, padding2.width, padding2.fill);
                }
                else if (!(next instanceof UnknownOption) && !(next instanceof VariableOption)) {
                    // Only option types outside this chain stay in the list; Unknown and Variable
                    // options count as handled and are removed.
                    b = false;
                }
                // Once the value becomes the ignore marker the loop stops, and the current option
                // and every later one stay in the list.
                if (Objects2.areEqual(s, ignoreId)) {
                    break;
                }
                // A non-null value of b means the option was consumed above.
                if (b) {
                    // only iterators that support removal are pruned
                    if (!(iterator instanceof KMappedMarker) || iterator instanceof KMutableIterator) {
                        iterator.remove();
                    }
                }
            }
        }
        // The caller reads both the value and the ignored flag from this wrapper.
        return scope.wrap(s);
    }

    /**
     * Runs one rendering step against the renderer. A ScopeException passes through unchanged; any
     * other throwable, checked or not, is wrapped in a ScopeException with code 2 and the given
     * scope, which format may pass as null.
     */
    public static Object invokeWrapped(final TableRenderer tableRenderer, final Scope scope, final Function1 callback1) {
        try {
            return callback1.invoke(tableRenderer);
        }
        catch (final Throwable t) {
            // Rethrowing a ScopeException as it is keeps the scope and code from the place that
            // first failed.
            if (t instanceof ScopeException) {
                throw rethrow(t);
            }
            throw rethrow(new ScopeException(scope, null, t, 2));
        }
    }

    /**
     * Builds a one-line summary such as [id: 5; top: ...; base: ...; orig: ...] from the task's
     * RecentTaskInfo, or the text null for a null task.
     */
    public static String describeTask(final ActivityManager.AppTask task) {
        if (task == null) {
            return "null";
        }
        final ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
        int n;
        // On API 29 and above the id comes from taskId; older releases read persistentId instead.
        if (Build.VERSION.SDK_INT >= 29) {
            n = task.getTaskInfo().taskId;
        }
        else {
            n = taskInfo.persistentId;
        }
        final ComponentName topActivity = taskInfo.topActivity;
        final ComponentName baseActivity = taskInfo.baseActivity;
        final StringBuilder sb = new StringBuilder();
        sb.append("[id: ");
        sb.append(n);
        sb.append("; top: ");
        sb.append(topActivity);
        sb.append("; base: ");
        sb.append(baseActivity);
        sb.append("; orig: ");
        sb.append(taskInfo.origActivity);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Passes the save-state event on before visiting the registered listeners: when the manager's
     * v is non-null, the dispatcher reached through its j() gets the event with true, whatever
     * value was passed in.
     */
    public void dispatchSaveInstanceState(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            // The parent's dispatcher is told before this level's listeners, so outer levels see
            // the event first.
            parent.j().l.dispatchSaveInstanceState(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order as the save-state dispatch, for the started event.
     */
    public void dispatchStarted(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchStarted(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the stopped event.
     */
    public void dispatchStopped(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchStopped(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the view-created event.
     */
    public void dispatchViewCreated(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchViewCreated(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the view-destroyed event.
     */
    public void dispatchViewDestroyed(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchViewDestroyed(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the activity-created event.
     */
    public void dispatchActivityCreated(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchActivityCreated(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the attached event; it also reads the host from the manager
     * first.
     */
    public void dispatchAttached(final boolean recursive) {
        final H_2 manager = (H_2) this.secondary;
        final HostActivity host = manager.t.n;
        final androidx.fragment.app.q_2 parent = manager.v;
        if (parent != null) {
            parent.j().l.dispatchAttached(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the created event.
     */
    public void dispatchCreated(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchCreated(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the destroyed event.
     */
    public void dispatchDestroyed(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchDestroyed(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the detached event.
     */
    public void dispatchDetached(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchDetached(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the paused event.
     */
    public void dispatchPaused(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchPaused(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the pre-attached event, after reading the host from the
     * manager.
     */
    public void dispatchPreAttached(final boolean recursive) {
        final H_2 manager = (H_2) this.secondary;
        final HostActivity host = manager.t.n;
        final androidx.fragment.app.q_2 parent = manager.v;
        if (parent != null) {
            parent.j().l.dispatchPreAttached(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the pre-created event.
     */
    public void dispatchPreCreated(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchPreCreated(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Same parent-first order, for the resumed event.
     */
    public void dispatchResumed(final boolean recursive) {
        final androidx.fragment.app.q_2 parent = ((H_2) this.secondary).v;
        if (parent != null) {
            parent.j().l.dispatchResumed(true);
        }
        final Iterator iterator = ((CopyOnWriteArrayList) this.primary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Makes the int array in primary long enough to index position, and marks every new slot with
     * -1. Callers use -1 as the empty mark, and shiftForInsert and shiftForRemove call this before
     * moving entries.
     */
    public void ensureSize(final int position) {
        final int[] data = (int[]) this.primary;
        if (data == null) {
            // The first array has at least 11 slots: position 3 gives max(3, 10) + 1 = 11, and
            // position 40 gives 41.
            final int[] created = new int[Math.max(position, 10) + 1];
            this.primary = created;
            Arrays.fill(created, -1);
            return;
        }
        // An array that already covers position is left as it is.
        if (position >= data.length) {
            int length;
            // grow by doubling until the position fits
            for (length = data.length; length <= position; length *= 2) {}
            // The old contents are copied to the front of the new array. For example, a length of
            // 11 and position 30 grow to 22 and then 44.
            System.arraycopy(data, 0, this.primary = new int[length], 0, data.length);
            final int[] grown = (int[]) this.primary;
            // Only the slots added beyond the old length are set to -1, so existing values
            // survive.
            Arrays.fill(grown, data.length, grown.length, -1);
        }
    }

    /**
     * Walks children from index from toward to, with to excluded, stepping up or down by one. It
     * returns the first child whose edges match preferredFlags; failing that, it returns the last
     * child in walk order that matched acceptableFlags, or null. A zero mask skips that test, and
     * from equal to to returns null at once.
     */
    public View findViewInBounds(int from, final int to, final int preferredFlags, final int acceptableFlags) {
        final BoundFlags flags = (BoundFlags) this.secondary;
        final BoundsCallback callback = (BoundsCallback) this.primary;
        final int parentStart = callback.parentStart();
        final int parentEnd = callback.parentEnd();
        // The direction follows the arguments, so the same walk searches forward or backward, for
        // example from 0 to 5 or from 4 down to -1.
        final int step = to > from ? 1 : -1;
        View acceptable = null;
        for (; from != to; from += step) {
            View child;
            switch (callback.mode) {
                case 0:
                    child = callback.layoutManager.getChildAt(from);
                    break;
                default:
                    child = callback.layoutManager.getChildAt(from);
                    break;
            }
            final int childStart = callback.childStart(child);
            final int childEnd = callback.childEnd(child);
            flags.parentStart = parentStart;
            flags.parentEnd = parentEnd;
            flags.childStart = childStart;
            flags.childEnd = childEnd;
            // A preferred match ends the search at once, even if an acceptable match was found
            // earlier.
            if (preferredFlags != 0) {
                flags.flags = preferredFlags;
                if (flags.matches()) {
                    return child;
                }
            }
            // Each later acceptable match replaces the earlier one, so the one nearest to to is
            // kept.
            if (acceptableFlags != 0) {
                flags.flags = acceptableFlags;
                if (flags.matches()) {
                    acceptable = child;
                }
            }
        }
        // Null when no child matched either mask.
        return acceptable;
    }

    /**
     * Only the first SparseIntArray of kind 18 is emptied.
     */
    public void clearCache() {
        ((SparseIntArray) this.primary).clear();
    }

    /**
     * Tests a single view with the same parent and child edges as findViewInBounds, against the
     * fixed mask 24579; it writes into the shared BoundFlags like that method.
     */
    public boolean isViewInBounds(final View view) {
        final BoundFlags flags = (BoundFlags) this.secondary;
        final BoundsCallback callback = (BoundsCallback) this.primary;
        final int parentStart = callback.parentStart();
        final int parentEnd = callback.parentEnd();
        final int childStart = callback.childStart(view);
        final int childEnd = callback.childEnd(view);
        flags.parentStart = parentStart;
        flags.parentEnd = parentEnd;
        flags.childStart = childStart;
        flags.childEnd = childEnd;
        flags.flags = 24579;
        return flags.matches();
    }

    /**
     * Opens count empty slots at position in the position array and moves later entries right,
     * then moves pending requests at or after position forward by count. An absent array, or a
     * position past its end, leaves everything unchanged. For example, [a, b, c, d, e] with an
     * insert of 2 at index 1 becomes [a, -1, -1, b, c, ...].
     */
    public void shiftForInsert(final int position, final int count) {
        final int[] data = (int[]) this.primary;
        if (data != null && position < data.length) {
            final int end = position + count;
            ensureSize(end);
            final int[] grown = (int[]) this.primary;
            // The copy keeps the array length, so entries moved past the end are dropped.
            System.arraycopy(grown, position, grown, end, grown.length - position - count);
            // The opened range is marked with -1 as empty.
            Arrays.fill((int[]) this.primary, position, end, -1);
            final List requests = (ArrayList) this.secondary;
            if (requests != null) {
                // Every request whose position is at or after the insert point moves by count;
                // earlier requests keep their positions.
                for (int i = requests.size() - 1; i >= 0; i--) {
                    final ActiveRequest request = (ActiveRequest) ((ArrayList) this.secondary).get(i);
                    final int requestPosition = request.position;
                    if (requestPosition >= position) {
                        request.position = requestPosition + count;
                    }
                }
            }
        }
    }

    /**
     * Removes count slots at position by moving later entries left and filling the tail with -1.
     * Requests inside the removed range are dropped, and later ones move back by count; for
     * example, removing 3 at position 2 drops a request at 3 and moves one at 6 to 3.
     */
    public void shiftForRemove(final int position, final int count) {
        final int[] data = (int[]) this.primary;
        if (data != null && position < data.length) {
            final int end = position + count;
            ensureSize(end);
            final int[] grown = (int[]) this.primary;
            // ensureSize(end) above makes sure the source range starting at end lies inside the
            // array.
            System.arraycopy(grown, end, grown, position, grown.length - position - count);
            final int[] current = (int[]) this.primary;
            // The last count slots would otherwise keep stale copies of the moved entries.
            Arrays.fill(current, current.length - count, current.length, -1);
            final List requests = (ArrayList) this.secondary;
            if (requests != null) {
                for (int i = requests.size() - 1; i >= 0; i--) {
                    final ActiveRequest request = (ActiveRequest) ((ArrayList) this.secondary).get(i);
                    final int requestPosition = request.position;
                    if (requestPosition >= position) {
                        // Walking the list from the end lets remove(i) run without skipping the
                        // element after it.
                        if (requestPosition < end) {
                            ((ArrayList) this.secondary).remove(i);
                        }
                        else {
                            request.position = requestPosition - count;
                        }
                    }
                }
            }
        }
    }

    /**
     * First hands the destroyed mode to the wrapped platform callback, then tears down the
     * window's action-mode UI. It cancels a pending popup show, fades the mode view out, clears
     * the mode, and asks for insets to be applied again before reporting that the mode finished.
     */
    public void onDestroyActionMode(final ModeHandle mode) {
        final androidx.emoji2.text.v_2 wrapper = (androidx.emoji2.text.v_2) this.primary;
        ((ActionMode.Callback) wrapper.g).onDestroyActionMode(wrapper.e(mode));
        final Callback callbatch = (Callback) this.secondary;
        // When a popup is in use, its queued show runnable is taken off the decor view so it
        // cannot appear after the mode ends.
        if (callbatch.modePopup != null) {
            callbatch.window.getDecorView().removeCallbacks(callbatch.showPopupRunnable);
        }
        // Any fade still running is cancelled before a new fade to alpha 0 starts.
        if (callbatch.modeView != null) {
            final ViewAnimation e = callbatch.fadeAnimation;
            if (e != null) {
                e.cancel();
            }
            final ViewAnimation a4 = CallbackEvent.animate(callbatch.modeView);
            a4.alpha(0.0f);
            // Keeping the new animation lets a later call cancel it.
            callbatch.fadeAnimation = a4;
            a4.setListener(new FadeListener(2, this));
        }
        // Cleared before the insets request and the finished callback, so code they trigger sees
        // no active mode.
        callbatch.actionMode = null;
        final ViewGroup g_4 = callbatch.subDecor;
        final WeakHashMap a5 = CallbackEvent.tags;
        TransactionTypeConstant.requestApplyInsets(g_4);
        callbatch.onActionModeFinished();
    }

    /**
     * Asks for insets first, then wraps the mode and menu for the platform callback. Menu wrappers
     * are cached in the wrapper's IndexedMap keyed by the original menu, so repeated prepare calls
     * hand over the same wrapper. The menu must be a MenuModel, or the cast fails when the first
     * wrapper is built.
     */
    public boolean onPrepareActionMode(final ModeHandle mode, final Menu menu) {
        final ViewGroup g_3 = ((Callback) this.secondary).subDecor;
        final WeakHashMap a3 = CallbackEvent.tags;
        TransactionTypeConstant.requestApplyInsets(g_3);
        final androidx.emoji2.text.v_2 wrapper = (androidx.emoji2.text.v_2) this.primary;
        final ActionMode.Callback callback = (ActionMode.Callback) wrapper.g;
        final ModeWrapper wrapped = wrapper.e(mode);
        final IndexedMap menus = (IndexedMap) wrapper.j;
        // A cache hit skips building a new MenuWrapper.
        Menu wrappedMenu = (Menu) menus.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapper((Context) wrapper.h, (MenuModel) menu);
            menus.put(menu, wrappedMenu);
        }
        return callback.onPrepareActionMode(wrapped, wrappedMenu);
    }

    /**
     * Hands a font result to the callback through the Handler in secondary, so the callback runs
     * on that handler's thread and never inside this call.
     */
    public void onFontResult(final FontResult h) {
        final Handler handler = (Handler) this.secondary;
        final FontCallback a = (FontCallback) this.primary;
        final int b = h.status;
        // Status 0 posts the typeface; any other status posts a failure task that carries the
        // status.
        if (b == 0) {
            final Typeface typeface = h.typeface;
            handler.post((Runnable) new TypefaceTask(a, typeface, 0));
            return;
        }
        handler.post((Runnable) new FailureTask(b, 0, a));
    }

    /**
     * Reads one constraint set from the resource parser and stores it in the SparseArray in
     * secondary under the id attribute's value. Only the first id attribute is used, and the
     * method returns right after it; without an id attribute nothing is parsed or stored.
     */
    public void parseConstraintSet(final Context context, final XmlResourceParser xmlResourceParser) {
        final ConstraintSetData set = new ConstraintSetData();
        final int attributeCount = xmlResourceParser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            final String attributeName = xmlResourceParser.getAttributeName(i);
            final String attributeValue = xmlResourceParser.getAttributeValue(i);
            // Attributes with a null name or value are skipped.
            if (attributeName != null && attributeValue != null && "id".equals(attributeName)) {
                // 47 is the character code of a slash. A value with a slash is looked up as an id
                // resource named by the text after it, so @+id/title looks up title in this
                // package.
                final int index = attributeValue.indexOf(47);
                int identifier;
                if (index != -1) {
                    identifier = context.getResources().getIdentifier(attributeValue.substring(index + 1), "id", context.getPackageName());
                }
                else {
                    identifier = -1;
                }
                // Without a slash the value must be one leading character followed by a decimal
                // number, so x42 gives 42. A non-numeric tail throws NumberFormatException, and a
                // single character only logs an error and leaves the id at -1.
                if (identifier == -1) {
                    if (attributeValue.length() > 1) {
                        identifier = Integer.parseInt(attributeValue.substring(1));
                    }
                    else {
                        Log.e("ConstraintLayoutStates", "error in parsing id");
                    }
                }
                // XML and I/O errors are only logged; the set built so far is still stored under
                // the identifier afterwards.
                try {
                    int n = xmlResourceParser.getEventType();
                    ConstraintEntry entry = null;
                    // Parses with the standard XmlPullParser event codes: 0 starts the document, 1
                    // ends it, 2 starts a tag and 3 ends a tag. The loop runs until the document
                    // ends or until the closing constraint-set tag breaks out.
                    for (; n != 1; n = xmlResourceParser.next()) {
                        if (n != 0) {
                            int n3 = 3;
                            // End tags are matched in lower case, while start tags below must
                            // match their exact mixed-case names.
                            if (n != 2) {
                                if (n == 3) {
                                    final String lowerCase = xmlResourceParser.getName().toLowerCase(Locale.ROOT);
                                    int n5;
                                    switch (lowerCase) {
                                        case "guideline":
                                            n5 = 3;
                                            break;
                                        case "constraint":
                                            n5 = 1;
                                            break;
                                        case "constraintoverride":
                                            n5 = 2;
                                            break;
                                        case "constraintset":
                                            n5 = 0;
                                            break;
                                        default:
                                            n5 = -1;
                                            break;
                                    }
                                    // the closing constraint set tag ends parsing
                                    if (n5 == 0) {
                                        break;
                                    }
                                    // Closing a constraint, override or guideline stores the open
                                    // entry under its viewId and clears it, so a following child
                                    // tag needs a new opening tag.
                                    if (n5 == 1 || n5 == 2 || n5 == 3) {
                                        set.constraints.put(entry.viewId, entry);
                                        entry = null;
                                    }
                                }
                            }
                            else {
                                final String name = xmlResourceParser.getName();
                                switch (name) {
                                    case "Layout":
                                        n3 = 6;
                                        break;
                                    case "Motion":
                                        n3 = 7;
                                        break;
                                    case "ConstraintOverride":
                                        n3 = 1;
                                        break;
                                    case "PropertySet":
                                        n3 = 4;
                                        break;
                                    case "Transform":
                                        n3 = 5;
                                        break;
                                    case "Guideline":
                                        n3 = 2;
                                        break;
                                    case "CustomMethod":
                                        n3 = 9;
                                        break;
                                    case "Barrier":
                                        // Barrier leaves n3 at its starting value of 3 and is read
                                        // like a guideline-helper entry, with helperType set to 1.
                                        break;
                                    case "CustomAttribute":
                                        n3 = 8;
                                        break;
                                    case "Constraint":
                                        n3 = 0;
                                        break;
                                    default:
                                        n3 = -1;
                                        break;
                                }
                                switch (n3) {
                                    case 0:
                                        // Only the override form passes true to fromAttributes;
                                        // Constraint and Guideline pass false.
                                        entry = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(xmlResourceParser), false);
                                        break;
                                    case 1:
                                        entry = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(xmlResourceParser), true);
                                        break;
                                    case 2:
                                        entry = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(xmlResourceParser), false);
                                        entry.layout.isGuideline = true;
                                        break;
                                    case 3:
                                        entry = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(xmlResourceParser), false);
                                        entry.layout.helperType = 1;
                                        break;
                                    case 4:
                                        // Child sections must follow an opening Constraint-like
                                        // tag; otherwise a RuntimeException reports the parser's
                                        // line number.
                                        if (entry == null) {
                                            throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                        }
                                        entry.propertySet.load(context, Xml.asAttributeSet(xmlResourceParser));
                                        break;
                                    case 5:
                                        if (entry == null) {
                                            throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                        }
                                        entry.transform.load(context, Xml.asAttributeSet(xmlResourceParser));
                                        break;
                                    case 6:
                                        if (entry == null) {
                                            throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                        }
                                        entry.layout.load(context, Xml.asAttributeSet(xmlResourceParser));
                                        break;
                                    case 7:
                                        if (entry == null) {
                                            throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                        }
                                        entry.motion.load(context, Xml.asAttributeSet(xmlResourceParser));
                                        break;
                                    case 8:
                                    case 9:
                                        if (entry == null) {
                                            throw new RuntimeException("XML parser error must be within a Constraint " + xmlResourceParser.getLineNumber());
                                        }
                                        CustomAttributes.parse(context, xmlResourceParser, entry.customAttributes);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        else {
                            xmlResourceParser.getName();
                        }
                    }
                }
                catch (final XmlPullParserException ex) {
                    // Both failures leave the partly filled set in place and go on to store it.
                    Log.e("ConstraintSet", "Error parsing XML resource", ex);
                }
                catch (final IOException ex2) {
                    Log.e("ConstraintSet", "Error parsing XML resource", ex2);
                }
                ((SparseArray) this.secondary).put(identifier, set);
                return;
            }
        }
    }

    /**
     * Takes the pre-layout (flag 4) or post-layout (flag 8) info from the holder's record and
     * clears that bit. Once neither bit is left, the record is removed from the map and returned
     * to the pool. For example, flags 1|4|8 popped with 4 leave 1|8 and the record stays; popping
     * 8 next leaves 1, and the record is recycled even though bit 1 is still set.
     */
    public ItemInfo popInfo(final ItemHolder holder, final int flag) {
        final IndexedMap records = (IndexedMap) this.primary;
        final int index = records.indexOfKey(holder);
        if (index >= 0) {
            final HolderRecord record = (HolderRecord) records.valueAt(index);
            if (record != null) {
                final int flags = record.flags;
                // A missing record or an unset bit returns null, even when flag is neither 4 nor
                // 8.
                if ((flags & flag) != 0) {
                    final int remaining = record.flags = flags & ~flag;
                    ItemInfo info;
                    // Reaching here with a flag other than 4 or 8 throws IllegalArgumentException.
                    if (flag == 4) {
                        info = record.preInfo;
                    }
                    else {
                        if (flag != 8) {
                            throw new IllegalArgumentException("Must provide flag PRE or POST");
                        }
                        info = record.postInfo;
                    }
                    // 0xC is 4 | 8, so the record is kept while either info is still pending.
                    if ((remaining & 0xC) == 0) {
                        records.removeAt(index);
                        record.flags = 0;
                        record.preInfo = null;
                        record.postInfo = null;
                        HolderRecord.pool.release(record);
                    }
                    // The info was read before the record was cleared, so it stays valid after
                    // recycling.
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Clears bit 1 of the holder's record, and does nothing when the holder has no record.
     */
    public void removeFromDisappeared(final ItemHolder holder) {
        final HolderRecord record = (HolderRecord) ((IndexedMap) this.primary).get(holder);
        if (record == null) {
            return;
        }
        record.flags &= ~1;
    }

    /**
     * Drops the holder from both structures: its first match, scanning from the end of the
     * LongKeyedArray, and its record, which is cleared and returned to the pool.
     */
    public void removeViewHolder(final ItemHolder holder) {
        final LongKeyedArray holders = (LongKeyedArray) this.secondary;
        // Holders are compared by identity, and only the first match found from the end is marked.
        for (int i = holders.size() - 1; i >= 0; --i) {
            if (holder == holders.valueAt(i)) {
                final Object[] values = holders.values;
                // The slot is marked DELETED and the garbage flag set, so the array compacts
                // later; an entry already marked is left alone.
                if (values[i] != ContainerMarkers.DELETED) {
                    values[i] = ContainerMarkers.DELETED;
                    holders.garbage = true;
                }
                break;
            }
        }
        // A holder with no record skips the recycling below.
        final HolderRecord record = (HolderRecord) ((IndexedMap) this.primary).remove(holder);
        if (record != null) {
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            HolderRecord.pool.release(record);
        }
    }

    /**
     * Removes every trace of the request key in secondary from the registry in primary. Unless the
     * key is in d, its integer mapping is removed from b and that integer from a. The key is then
     * taken out of e, and any pending or already delivered result is logged with a warning and
     * dropped.
     */
    public void unregister() {
        final androidx.activity.n_2 registry = (androidx.activity.n_2) this.primary;
        final String s = (String) this.secondary;
        final Bundle results = registry.g_2;
        final LinkedHashMap pending = registry.f;
        // Keys listed in d keep their integer mapping; the other cleanup below still runs.
        if (!registry.d.contains(s)) {
            final Integer value = (Integer) registry.b.remove(s);
            if (value != null) {
                registry.a.remove(value);
            }
        }
        registry.e.remove(s);
        // Results that were stored but never delivered are reported by the warning below and then
        // discarded.
        if (pending.containsKey(s)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + s + ": " + pending.get(s));
            pending.remove(s);
        }
        if (results.containsKey(s)) {
            Object result;
            // From API 34 the typed BundleCompat getter is used; older releases read the value
            // untyped and turn anything that is not an ActivityResultData into null, which only
            // affects the logged text.
            if (Build.VERSION.SDK_INT >= 34) {
                result = BundleCompat.getParcelable(results, s, ActivityResultData.class);
            }
            else {
                final Class<ActivityResultData> type = ActivityResultData.class;
                result = results.getParcelable(s);
                if (!type.isInstance(result)) {
                    result = null;
                }
            }
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + s + ": " + (ActivityResultData) result);
            results.remove(s);
        }
        if (registry.c.get(s) != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Returns the spannable built by d, or null if no emoji span has been added yet.
     */
    @Override
    public Object a() {
        return (androidx.emoji2.text.B_2) this.primary;
    }

    /**
     * Chooses between the two keys by version: a version comparing at or above BundleHelper.mode8
     * gets primary, and anything older gets secondary.
     */
    @Override
    public MessageKey resolve(final Version version) {
        if (version.compareVersions(BundleHelper.mode8) >= 0) {
            return (MessageKey) this.primary;
        }
        return (MessageKey) this.secondary;
    }

    /**
     * Applies window insets to the bottom-sheet view from the padding saved in the
     * PaddingSnapshot, not from the current padding, so repeated inset passes do not keep adding
     * insets. Flags on the behavior decide which edges take padding or margins; the insets object
     * is returned unchanged.
     */
    @Override
    public WindowInsetsData onApplyInsets(final View view, final WindowInsetsData insets) {
        final SheetInsetsState state = (SheetInsetsState) this.primary;
        final PaddingSnapshot padding = (PaddingSnapshot) this.secondary;
        final int start = padding.start;
        final int end = padding.end;
        final int bottom = padding.bottom;
        final Client2 impl = insets.impl;
        final EdgeInsets systemBars = impl.getInsets(7);
        final EdgeInsets gestures = impl.getInsets(32);
        final BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) state.behavior;
        final int top = systemBars.top;
        final int right = systemBars.right;
        final int left = systemBars.left;
        // The top system-bar inset is copied into w on every pass, whichever flags are set.
        bottomSheetBehavior.w = top;
        boolean rtl;
        if (view.getLayoutDirection() == 1) {
            rtl = true;
        }
        else {
            rtl = false;
        }
        // These current values are kept for any edge whose flag is off.
        int paddingBottom = view.getPaddingBottom();
        final int paddingLeft = view.getPaddingLeft();
        final int paddingRight = view.getPaddingRight();
        final boolean o = bottomSheetBehavior.o;
        // When o is set, the bottom padding becomes the system-window bottom inset plus the saved
        // bottom padding, and the inset is also stored in v.
        if (o) {
            paddingBottom = (bottomSheetBehavior.v = insets.getSystemWindowInsetBottom()) + bottom;
        }
        // In a right-to-left layout the left edge pairs with the saved end padding, so the start
        // padding stays on the reading-start side. For example, in left-to-right with start 16 and
        // a left inset of 24, the left padding becomes 40.
        final int newLeft = bottomSheetBehavior.p ? (rtl ? end : start) + left : paddingLeft;
        final int newRight = bottomSheetBehavior.q ? (!rtl ? end : start) + right : paddingRight;
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean changed;
        // Margins follow the insets only when their flags are set, and changed records whether any
        // margin differs.
        if (bottomSheetBehavior.s && layoutParams.leftMargin != left) {
            layoutParams.leftMargin = left;
            changed = true;
        }
        else {
            changed = false;
        }
        if (bottomSheetBehavior.t && layoutParams.rightMargin != right) {
            layoutParams.rightMargin = right;
            changed = true;
        }
        if (bottomSheetBehavior.u) {
            final int topMargin = layoutParams.topMargin;
            final int insetTop = systemBars.top;
            if (topMargin != insetTop) {
                layoutParams.topMargin = insetTop;
                changed = true;
            }
        }
        // setLayoutParams runs only when a margin changed, so unchanged passes do not trigger
        // another layout.
        if (changed) {
            view.setLayoutParams(layoutParams);
        }
        // Top padding is always kept as it is.
        view.setPadding(newLeft, view.getPaddingTop(), newRight, paddingBottom);
        final boolean useGestureInsets = state.useGestureInsets;
        // When useGestureInsets is set, m takes the bottom of the second inset set.
        if (useGestureInsets) {
            bottomSheetBehavior.m = gestures.bottom;
        }
        // I() is called only when the bottom padding or the gesture value may have changed.
        if (!o && !useGestureInsets) {
            return insets;
        }
        bottomSheetBehavior.I();
        return insets;
    }

    /**
     * Adds an emoji span over the range n to n2 and returns true in every case. Metadata with bit
     * 4 of c set gets no span.
     */
    @Override
    public boolean d(final CharSequence charSequence, final int n, final int n2, final androidx.emoji2.text.y_2 metadata) {
        if ((metadata.c & 0x4) > 0) {
            return true;
        }
        // The spannable is made on first use. Input that is already Spannable is used directly, so
        // spans land on the caller's text; other input is copied into a SpannableString.
        if (((androidx.emoji2.text.B_2) this.primary) == null) {
            this.primary = new androidx.emoji2.text.B_2(charSequence instanceof Spannable ? (Spannable) charSequence
                    : new SpannableString(charSequence));
        }
        // The flag 33 passed to setSpan is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at
        // either end of the range does not join the span.
        final androidx.emoji2.text.z_2 span = new androidx.emoji2.text.z_2(metadata);
        ((androidx.emoji2.text.B_2) this.primary).setSpan(span, n, n2, 33);
        return true;
    }

    /**
     * Renders the current line, which is scope.frame, and returns the count the renderer reports
     * for it. format adds that count to the block's running total. scope.frame must be set before
     * the call.
     */
    public int renderLine(final Scope scope) {
        // Each line starts with an empty path stack, so leftovers from a failed line do not carry
        // over.
        scope.pending.clear();
        final TableRenderer renderer = (TableRenderer) this.secondary;
        // Lets the renderer start the line before any node is rendered.
        invokeWrapped(renderer, scope, new DispatchFunction(1, 2));
        final OptionList line = scope.frame;
        // Rendering starts at item 1, so the line's first item is never rendered as a node here.
        final List rendered = (List) renderNodes(scope, line.items, 1, CollectionsKt.emptyList(), line).value;
        // The renderer's result must be a Number; its int value is returned.
        return ((Number) invokeWrapped(renderer, scope, new ResponseTask(scope, rendered, 0))).intValue();
    }

    /**
     * Renders nodes from index from to the end and collects their outputs in a flat list. Each
     * node gets a filtered copy of the inherited options, and groups recurse with their own merged
     * options. When any node is ignored, the whole run returns a wrapped null, unless parent is a
     * SelectorList, where ignored nodes are just left out. nodes must have at least from elements,
     * or the list capacity below is negative.
     */
    public ScopeValue renderNodes(final Scope scope, final List nodes, final int from, final List inherited, final OptionList parent) {
        final OptionList owner = parent;
        final TableRenderer renderer = (TableRenderer) this.secondary;
        // The capacity is nodes.size() - from; a negative value makes the ArrayList constructor
        // throw IllegalArgumentException.
        final ArrayList results = new ArrayList<>(nodes.size() - from);
        final int last = nodes.size() - 1;
        if (from <= last) {
            int index = from;
            while (true) {
                final OptionSet node = (OptionSet) nodes.get(index);
                final boolean first = index == from;
                final boolean isLast = index == last;
                List options;
                // inner nodes only inherit the options that apply at their position
                if (!inherited.isEmpty()) {
                    // Groups drop only variables. Leaf nodes also drop Merge, Frame and Spacing,
                    // and keep a start pad only when they come first and an end pad only when they
                    // come last. For example, three leaves inheriting both pads give the first the
                    // start pad, the middle neither, and the last the end pad; a single leaf keeps
                    // everything.
                    if (node instanceof OptionList) {
                        final ArrayList filtered = new ArrayList<>();
                        options = filtered;
                        for (final Object item : inherited) {
                            if (!((Option) item instanceof VariableOption)) {
                                filtered.add(item);
                            }
                        }
                    }
                    else if (!first) {
                        final ArrayList filtered = new ArrayList<>();
                        options = filtered;
                        if (isLast) {
                            for (final Object item : inherited) {
                                final Option option = (Option) item;
                                if (!(option instanceof VariableOption) && !(option instanceof Merge) && !(option instanceof FrameOption)
                                        && !(option instanceof SpacingOption) && !(option instanceof PadStartOption)) {
                                    filtered.add(item);
                                }
                            }
                        }
                        else {
                            for (final Object item : inherited) {
                                final Option option = (Option) item;
                                if (!(option instanceof VariableOption) && !(option instanceof Merge) && !(option instanceof FrameOption)
                                        && !(option instanceof SpacingOption) && !(option instanceof PadStartOption)
                                        && !(option instanceof PadEndOption)) {
                                    filtered.add(item);
                                }
                            }
                        }
                    }
                    else if (!isLast) {
                        final ArrayList filtered = new ArrayList<>();
                        options = filtered;
                        for (final Object item : inherited) {
                            final Option option = (Option) item;
                            if (!(option instanceof VariableOption) && !(option instanceof Merge) && !(option instanceof FrameOption)
                                    && !(option instanceof SpacingOption) && !(option instanceof PadEndOption)) {
                                filtered.add(item);
                            }
                        }
                    }
                    else {
                        options = inherited;
                    }
                }
                else {
                    options = inherited;
                }
                ScopeValue value;
                // A group pushes its path, renders its children with its merged options as their
                // inheritance, and gives the renderer only its Style options, once before the
                // children and once after them.
                if (node instanceof OptionList) {
                    final OptionList group = (OptionList) node;
                    // The path is pushed before collectOptions runs and popped after the children
                    // finish, so nested levels see a stack as deep as their nesting.
                    scope.pending.push(new ScopePath(parent, options));
                    // Setting origin makes collectOptions read this group's options and makes the
                    // children's paths refer to this group.
                    scope.origin = group;
                    final Pair collected = collectOptions(scope, options);
                    final List groupOptions = (List) collected.getFirst();
                    final VariableOption variable = (VariableOption) collected.getSecond();
                    final LinkedList stack = scope.pending;
                    final int depth = stack.size();
                    final ArrayList groupOnly = new ArrayList<>();
                    for (final Object item : groupOptions) {
                        // Only Style options go to the renderer's open and close calls; the others
                        // are applied through the children.
                        if ((Option) item instanceof Style) {
                            groupOnly.add(item);
                        }
                    }
                    invokeWrapped(renderer, scope, new DispatchFunction(scope, groupOnly, depth));
                    // Recursion starts at index 0, because group items have no leading item to
                    // skip.
                    final ScopeValue inner = renderNodes(scope, group.items, 0, groupOptions, group);
                    final List innerValues = (List) inner.value;
                    final boolean skipped = inner.ignored;
                    final List rendered = (List) invokeWrapped(renderer, scope, new ClientCallbackTask(scope, innerValues, groupOnly, depth));
                    // The variable gets the rendered value only when exactly one element came out,
                    // and null otherwise.
                    scope.bind(variable, rendered.size() == 1 ? rendered.get(0) : null);
                    // Under a SelectorList, origin goes back to null, so later siblings fall back
                    // to scope.frame; otherwise it returns to this run's owner.
                    scope.origin = parent instanceof SelectorList ? null : owner;
                    stack.pop();
                    // An ignored child run makes the whole group ignored, even though the close
                    // call above has already run.
                    if (skipped) {
                        value = scope.wrap(null);
                    }
                    else {
                        value = scope.wrap(rendered);
                    }
                }
                else if (node instanceof FieldRefOption) {
                    // A field reference looks up its key in the scope's FieldMap, picks the text
                    // to show, runs applyRules on it and renders the result unless it is ignored.
                    final FieldRefOption field = (FieldRefOption) node;
                    scope.filter = field;
                    final LinkedList stack = scope.pending;
                    OptionList current;
                    stack.push(new ScopePath((current = scope.origin) == null ? scope.frame : current, options));
                    final Pair collected = collectOptions(scope, options);
                    final List fieldOptions = (List) collected.getFirst();
                    final VariableOption variable = (VariableOption) collected.getSecond();
                    final FieldMap context = scope.context;
                    final String name = field.name;
                    final TreeMap fieldOptionMap = field.optionsByName;
                    // The key is the name with its field prefix removed, and it is used for both
                    // the lookup and the fallback label.
                    final String key = ClientSupport.stripFieldPrefix(name);
                    String text;
                    // A key missing from the map gives null text, which applyRules treats as
                    // empty.
                    if (context.entries.containsKey(key)) {
                        final Field entry = context.get(key);
                        if (entry == null) {
                            // Present but empty entries fall back to a readable label unless the
                            // reference uses the value or has an optional option; for example,
                            // tax_total becomes tax total.
                            if (!field.useValue && (Option) fieldOptionMap.get("optional") == null) {
                                text = StringsKt.replace(key, "_", " ", false);
                            }
                            else {
                                text = null;
                            }
                        }
                        else {
                            final String rawValue = entry.name;
                            text = entry.displayValue();
                            // Without useValue the entry's name is preferred to its display value,
                            // with the same label fallback when the name is null.
                            if (!field.useValue) {
                                if (rawValue != null) {
                                    text = rawValue;
                                }
                                else if ((Option) fieldOptionMap.get("optional") == null) {
                                    text = StringsKt.replace(key, "_", " ", false);
                                }
                                else {
                                    text = null;
                                }
                            }
                        }
                    }
                    else {
                        text = null;
                    }
                    // applyRules may remove handled options from fieldOptions, so the renderer
                    // gets only those left.
                    final ScopeValue applied = applyRules(scope, text, fieldOptions);
                    final String appliedText = (String) applied.value;
                    final boolean skipped = applied.ignored;
                    Object output;
                    if (skipped) {
                        output = null;
                    }
                    else {
                        output = invokeWrapped(renderer, scope, new TextRendering(scope, appliedText, fieldOptions, 0));
                    }
                    // An ignored field leaves the variable unbound, so any earlier binding stays.
                    if (!skipped) {
                        scope.bind(variable, output);
                    }
                    scope.filter = null;
                    stack.pop();
                    value = scope.wrap(output);
                }
                else {
                    // Any node that is not a group, field reference or quoted text is reported
                    // through Scope.fail with the node in the message.
                    if (!(node instanceof QuotedText)) {
                        Scope.fail(scope, "unknown template: " + node, 2);
                        throw null;
                    }
                    // The quoted node becomes scope.mode, which collectOptions checks first, so
                    // the text's own options are merged here; mode is cleared again after
                    // rendering.
                    final QuotedText textNode = scope.mode = (QuotedText) node;
                    final LinkedList stack = scope.pending;
                    OptionList current;
                    stack.push(new ScopePath((current = scope.origin) == null ? scope.frame : current, options));
                    final Pair collected = collectOptions(scope, options);
                    final List textOptions = (List) collected.getFirst();
                    final VariableOption variable = (VariableOption) collected.getSecond();
                    final ScopeValue applied = applyRules(scope, textNode.text, textOptions);
                    final String appliedText = (String) applied.value;
                    final boolean skipped = applied.ignored;
                    Object output;
                    if (skipped) {
                        output = null;
                    }
                    else {
                        output = invokeWrapped(renderer, scope, new TextRendering(scope, appliedText, textOptions, 1));
                    }
                    if (!skipped) {
                        scope.bind(variable, output);
                    }
                    scope.mode = null;
                    stack.pop();
                    value = scope.wrap(output);
                }
                final Object result = value.value;
                // An ignored node outside a SelectorList stops the run at once, and nodes after it
                // are not rendered.
                if (value.ignored) {
                    if (!(parent instanceof SelectorList)) {
                        return scope.wrap(null);
                    }
                }
                else if (result instanceof Collection) {
                    // Collections from groups are flattened, so a group that yields [x, y] adds x
                    // and y as separate entries.
                    results.addAll((Collection) result);
                }
                else {
                    results.add(result);
                }
                if (index == last) {
                    break;
                }
                index++;
            }
        }
        // The collected outputs are returned in node order.
        return scope.wrap(results);
    }

    /**
     * Merges the current node's options with extra and returns the merged list with the chosen
     * variable. The list is mutable, which lets applyRules remove options from it.
     */
    public Pair collectOptions(final Scope scope, final List extra) {
        // The node is chosen in the order mode, filter, origin, frame, key: the innermost element
        // being rendered wins. Scope.fail is called with code 3 when all of them are null.
        OptionSet node = scope.mode;
        VariableOption variable = null;
        if (node == null) {
            node = scope.filter;
            if (node == null) {
                node = scope.origin;
                if (node == null) {
                    node = scope.frame;
                    if (node == null) {
                        node = scope.key;
                        if (node == null) {
                            Scope.fail(scope, null, 3);
                            throw null;
                        }
                    }
                }
            }
        }
        // Options are taken in the TreeMap's key order.
        final Collection values = node.optionsByName.values();
        LinkedHashSet set;
        if (values instanceof Collection) {
            set = new LinkedHashSet<>((Collection) values);
        }
        else {
            set = new LinkedHashSet<>();
            CollectionsKt.toCollection(values, set);
        }
        set.addAll(extra);
        // Removing the node's options and adding them again moves them after the extra ones, even
        // when extra held an equal option first.
        set.removeAll(values);
        set.addAll(values);
        // The merged set holds the extra options followed by the node's own ones, and is then
        // reversed. The node's own options therefore come first, and within each source later
        // declarations come before earlier ones. The returned list, and so the order in which
        // applyRules applies the options, runs in this reversed order.
        final ArrayList merged = (ArrayList) CollectionsKt.toMutableList((Collection) CollectionsKt.reversed(CollectionsKt.toList(set)));
        final HashSet keys = new HashSet<>();
        final Iterator iterator = merged.iterator();
        // keeps the first variable and one option per key
        while (iterator.hasNext()) {
            // Because of the reversal, when the node and the extra list both have an option with
            // the same key, only the node's own one survives. The variable kept is the last one
            // declared. VariableOptions never stay in the returned list; the chosen one comes back
            // as the second value of the pair.
            final Option option = (Option) iterator.next();
            if (option instanceof VariableOption) {
                if (variable == null) {
                    variable = (VariableOption) option;
                }
            }
            else if (keys.add(option.rank)) {
                continue;
            }
            // Reached for every variable and for every option whose rank was already taken.
            iterator.remove();
        }
        // The variable may be null when no variable option was present.
        return new Pair(merged, variable);
    }

    /**
     * Stores the value with the current time under key and returns the entry it replaced. When no
     * entry existed, the fallback pair in primary is returned, so the result is never null.
     */
    public Pair putCachedValue(final DirectedOffset key, final Object value) {
        Pair previous;
        // Locks on this holder, the same lock toString uses for this map, so a printout never sees
        // the map mid-update.
        synchronized (this) {
            final Object replaced = ((LinkedHashMap) this.secondary).put(key, new Pair(System.currentTimeMillis(), value));
            // A LinkedHashMap in insertion order yields its oldest key first, so the 65th key
            // pushes out the earliest one; replacing an existing key keeps its place.
            if (((LinkedHashMap) this.secondary).size() > 64) {
                final Iterator iterator = ((LinkedHashMap) this.secondary).entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
            previous = (Pair) replaced;
        }
        // A key with no earlier entry gets the pair of 0L and null from the default constructor.
        return previous == null ? (Pair) this.primary : previous;
    }

    /**
     * Builds the failure for a broken service connection, hands it once to the pending callback
     * and returns it. The code depends on the state: with no binding it is 400 when the connection
     * counter is 0 and 410 otherwise, both LOCAL. A binding with a session id gives 490, and a
     * binding without one gives 480, both REMOTE.
     */
    public Exception failConnection(final ComponentName name, final RemoteBinding binding, final String reason) {
        final ServiceConnector connector = (ServiceConnector) this.secondary;
        final String message = connector.describe(reason, true);
        final ClientConnector state = connector.dispatcher;
        Pair code;
        // The counter is read under its own lock so the check matches a consistent count.
        if (binding == null) {
            final ServiceIntentQueue counter = connector.connectionState;
            int value;
            synchronized (counter) {
                value = counter.count == 0 ? 400 : 410;
            }
            code = new Pair(value, Tier.LOCAL);
        }
        else if (state.sessionId != null) {
            // A binding with a session id means a session was started, which this code reports as
            // 490.
            code = new Pair(490, Tier.REMOTE);
        }
        else {
            code = new Pair(480, Tier.REMOTE);
        }
        final int intValue = ((Number) code.getFirst()).intValue();
        final Tier tier = (Tier) code.getSecond();
        final String detail = message + " (" + state.context.options.getIntegrator().getTarget() + ")";
        boolean connected;
        if (binding != null) {
            connected = binding.isConnected();
        }
        else {
            connected = false;
        }
        // The dispatcher may return null; the fallbacks below then give an IllegalStateException
        // without a binding and a RemoteException with one.
        Exception error = state.createFailure(intValue, detail, 75, tier, connected);
        if (error == null) {
            if (binding == null) {
                error = new IllegalStateException(message);
            }
            else {
                error = new RemoteException(message);
            }
        }
        final ConnectionCallback callback = (ConnectionCallback) this.primary;
        // The callback is cleared after its first use, so later failures on this holder only
        // return the error.
        if (callback != null) {
            callback.invoke(name, binding, error);
            this.primary = null;
        }
        return error;
    }

    /**
     * Renders the receipt template in primary with the renderer in secondary for the given fields.
     * Template lines are grouped into blocks by their first compound option: each block is opened,
     * its lines are rendered and counted, and it is closed before the next block opens. A final
     * TemplateAction produces the returned value. All throwables, checked or not, leave through
     * rethrow unchanged.
     */
    public Object format(final FieldMap fields, final Integer width, final CompoundOption target) {
        try {
            final List empty = CollectionsKt.emptyList();
            final Locale locale = ((ReceiptTemplate) this.primary).locale;
            // When the template has a locale, the result of ClientSupport.isRtl for it must equal
            // fields.caseInsensitive, or an IllegalArgumentException names the template and field
            // locales.
            if (locale != null && ClientSupport.isRtl(locale) != fields.caseInsensitive) {
                final Locale templateLocale = ((ReceiptTemplate) this.primary).locale;
                final Locale fieldsLocale = fields.config.locale;
                throw new IllegalArgumentException(templateLocale + " !~ " + fieldsLocale);
            }
            // The fields' version is saved so changes to the fields made during rendering can be
            // detected.
            final int modCount = fields.version;
            int columns;
            // A non-null width overrides the template's own width.
            if (width != null) {
                columns = width;
            }
            else {
                columns = ((ReceiptTemplate) this.primary).width;
            }
            // The renderer must give an output for the line width; null fails with a
            // ScopeException of code 5 before a scope is built.
            final Object output = invokeWrapped((TableRenderer) this.secondary, null, new ReceiptLineFormat(this, columns));
            if (output == null) {
                throw new ScopeException(null, "missing formatter out", null, 5);
            }
            // The whole rendering shares this scope; it is unbound in the finally block even when
            // rendering fails.
            final Scope scope = new Scope(this, fields, columns, output);
            final Ref.IntRef count = new Ref.IntRef();
            try {
                final ArrayList lines = ((ReceiptTemplate) this.primary).lines;
                final int size = lines.size();
                CompoundOption block = null;
                List options = null;
                int index = 0;
                int position = 0;
                // Example: lines L1 and L2 in block A and L3 in block B. L1 opens A, L2 only
                // renders, L3 closes A with the count from L1 and L2 and opens B, and B is closed
                // after the loop.
                while (position < size) {
                    final Object item = lines.get(position);
                    position++;
                    final int next = index + 1;
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    final SelectorList line = (SelectorList) item;
                    // Checked before each line, so a change to the fields during rendering stops
                    // with a ConcurrentModificationException.
                    if (fields.version != modCount) {
                        throw new ConcurrentModificationException(String.valueOf(fields));
                    }
                    // The compound option of the line decides its block; a line without one is
                    // skipped.
                    block = line.firstCompound();
                    final TransactionStates channel = scope.context.scope;
                    boolean matches;
                    // A block with no tags, or a context with no channel, matches; otherwise the
                    // channel must be one of the block's tags.
                    if (block == null) {
                        matches = false;
                    }
                    else {
                        final Set channels = block.tags;
                        matches = channels.isEmpty() || channel == null ? true : channels.contains(channel);
                    }
                    if (matches) {
                        // The block is compared by equality, so consecutive lines with equal
                        // blocks share one open and close.
                        if (!Objects2.areEqual(block, scope.key)) {
                            // The previous block is closed with its options, or an empty list, and
                            // its line count, even when it never matched the target; the count is
                            // then reset for the next block.
                            if (scope.key != null) {
                                if (options == null) {
                                    options = empty;
                                }
                                scope.frame = null;
                                invokeWrapped((TableRenderer) this.secondary, scope, new ListRendering(scope, options, count, 0));
                                count.element = 0;
                                options = null;
                            }
                            scope.key = block;
                            // Only blocks that match the target are opened, and their lines
                            // rendered; collectOptions reads the block's options through
                            // scope.key, since frame is null here.
                            if (scope.matches(target)) {
                                options = (List) collectOptions(scope, empty).getFirst();
                                scope.frame = null;
                                invokeWrapped((TableRenderer) this.secondary, scope, new TemplateAction(scope, options));
                            }
                        }
                        // Levels are 1-based: the first template line gets level 1.
                        scope.level = next;
                        scope.frame = line;
                        // Lines of a matching block add their rendered counts to the block's
                        // running total.
                        if (scope.matches(target)) {
                            count.element += renderLine(scope);
                        }
                    }
                    index = next;
                }
                // The last block seen is closed with mode 1, which marks it as the final close.
                final TransactionStates channel = scope.context.scope;
                boolean matches;
                if (block == null) {
                    matches = false;
                }
                else {
                    final Set channels = block.tags;
                    matches = channels.isEmpty() || channel == null ? true : channels.contains(channel);
                }
                // Both checks must pass, so a last block that does not match the target gets no
                // closing call.
                if (matches && scope.matches(target)) {
                    final List closing = options != null ? options : empty;
                    scope.frame = null;
                    invokeWrapped((TableRenderer) this.secondary, scope, new ListRendering(scope, closing, count, 1));
                }
                // The value returned by format comes from this final action.
                return invokeWrapped((TableRenderer) this.secondary, scope, new TemplateAction(2, scope));
            }
            finally {
                // Runs even when rendering throws, so the scope's bindings never outlive this
                // call.
                scope.unbind();
            }
        }
        catch (final Throwable t) {
            // Rethrows unchanged, so ScopeExceptions and other errors reach the caller as they
            // were thrown.
            throw rethrow(t);
        }
    }

    /**
     * Returns the application's tasks, or an empty list when the call throws a SecurityException.
     */
    public List getAppTasksSafe(final String reason) {
        try {
            // Errors other than SecurityException pass to the caller.
            return ((ActivityManager) ((ClientContext) this.primary).application.getSystemService("activity")).getAppTasks();
        }
        catch (final SecurityException e) {
            ((ExtendedLogger) this.secondary).logFull(6, e, "%s__4dea6a085eafce59042166cf780d18a6f7a25f337b9b53e88f21399de928701a__", reason);
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Creates the holder's record from the pool when it has none, then stores the post-layout info
     * and sets bit 8, which popInfo later takes as the POST flag.
     */
    public void addToPostLayout(final ItemHolder holder, final ItemInfo info) {
        final IndexedMap records = (IndexedMap) this.primary;
        HolderRecord record = (HolderRecord) records.get(holder);
        if (record == null) {
            record = HolderRecord.obtain();
            records.put(holder, record);
        }
        // Any earlier post info is replaced; pre info and other bits stay as they were.
        record.postInfo = info;
        record.flags |= 8;
    }

    /**
     * Ends the Animator in primary, which moves it to its final values, and writes a verbose log
     * line naming the operation in secondary when H_2.F(2) returns true.
     */
    @Override
    public void onCancel() {
        ((Animator) this.primary).end();
        if (H_2.F(2)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Animator from operation ");
            sb.append((S_2) this.secondary);
            sb.append(" has been canceled.");
            Log.v("FragmentManager", sb.toString());
        }
    }

    /**
     * Takes the pending entry for the given offset off the map kept for the messenger's binder and
     * cancels the runnable scheduled for it. The callback and the string are returned with a null
     * runnable slot and the entry's timestamp. Every path that finds no live entry returns the
     * shared EMPTY value.
     */
    public NullEntry removePending(final Messenger messenger, final DirectedOffset directedOffset) {
        final Lazy handler = ((MessengerClient) this.primary).handler;
        final WeakHashMap weakHashMap = (WeakHashMap) this.secondary;
        final NullEntry emptyEntry = TimestampedValue.EMPTY;
        // A null messenger returns EMPTY before the binder is touched.
        if (messenger == null) {
            return emptyEntry;
        }
        final IBinder binder = messenger.getBinder();
        // For a dead binder all its pending entries are dropped and their runnables taken off the
        // handler, and EMPTY is returned whatever offset was asked for.
        if (!binder.isBinderAlive()) {
            final ConcurrentHashMap concurrentHashMap = (ConcurrentHashMap) weakHashMap.remove(messenger.getBinder());
            if (concurrentHashMap != null) {
                for (final TimestampedValue value : (Collection<TimestampedValue>) concurrentHashMap.values()) {
                    final Triple logSeparator = (Triple) value.value();
                    if (logSeparator != null) {
                        final Runnable f = (Runnable) logSeparator.getSecond();
                        if (f != null) {
                            ((LoggingHandler) handler.getValue()).removeCallbacks(f);
                        }
                    }
                }
                concurrentHashMap.size();
            }
            return emptyEntry;
        }
        // With a live binder, only the one entry for the offset is looked up.
        final ConcurrentHashMap concurrentHashMap2 = (ConcurrentHashMap) weakHashMap.get(binder);
        if (concurrentHashMap2 != null) {
            final int code = directedOffset.offset;
            // The lookup key is rebuilt with the direction flag false, so entries are found by
            // offset alone whatever flag the given key holds.
            final TimestampedValue entry = (TimestampedValue) concurrentHashMap2.remove(new DirectedOffset(code, false));
            // Removing a binder's last entry also removes the binder's map, so the outer map holds
            // no empty maps.
            if (concurrentHashMap2.isEmpty()) {
                weakHashMap.remove(binder);
            }
            if (entry != null) {
                final Triple logSeparator2 = (Triple) entry.value();
                if (logSeparator2 != null) {
                    final Function3 a = (Function3) logSeparator2.getFirst();
                    final Runnable b = (Runnable) logSeparator2.getSecond();
                    final String c = (String) logSeparator2.getThird();
                    // Handler.getValue creates the handler on first use, here only when there is a
                    // runnable to cancel.
                    if (b != null) {
                        ((LoggingHandler) handler.getValue()).removeCallbacks(b);
                    }
                    // The runnable slot is set to null, since its callback has just been
                    // cancelled.
                    final Triple kept = new Triple(a, null, c);
                    return new NullEntry(entry.timestamp(), kept);
                }
            }
        }
        return emptyEntry;
    }

    /**
     * Marks every slot of the position array as empty while keeping its length, and drops the
     * whole request list in secondary.
     */
    public void reset() {
        final int[] data = (int[]) this.primary;
        if (data != null) {
            // With no array, there is nothing to reset; primary stays null.
            Arrays.fill(data, -1);
        }
        // Later shifts skip request updates until a new list is set.
        this.secondary = null;
    }

    /**
     * The format depends on kind; kinds not listed use Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            default: {
                return super.toString();
            }
            // Kind 26 prints its binder map, including the pending entries of each binder.
            case 26: {
                return ((WeakHashMap) this.secondary).toString();
            }
            // Kind 24 prints the first nine values of the row, then the row itself; a null row
            // prints [ ] null.
            case 24: {
                final StringBuilder sb = new StringBuilder("[ ");
                if ((SolverRow) this.primary != null) {
                    for (int i = 0; i < 9; ++i) {
                        sb.append(((SolverRow) this.primary).values[i]);
                        sb.append(" ");
                    }
                }
                sb.append("] ");
                sb.append((SolverRow) this.primary);
                return sb.toString();
            }
            case 23: {
                return String.valueOf((LogContext) this.secondary);
            }
            // Kind 11 prints only the ErrorHolder; the logger is left out.
            case 11: {
                return ((ErrorHolder) this.secondary).toString();
            }
            // Kind 9 prints the name of the newer key, forcing its lazy value on first use.
            case 9: {
                return (String) ((Lazy) ((MessageKey) this.primary).name).getValue();
            }
            case 6: {
                return "Formatter[" + (ReceiptTemplate) this.primary + "; " + (TableRenderer) this.secondary + "]";
            }
            // Kind 5 prints a name and pattern pair: name total with pattern a+ gives total=a+,
            // name total with no pattern gives total=this, and no name prints just the pattern.
            case 5: {
                final Object pattern = (Pattern) this.primary;
                final String s = (String) this.secondary;
                return s == null ? String.valueOf(pattern) : s + "=" + String.valueOf(pattern == null ? "this" : pattern);
            }
            // Kind 4 prints a size prefix followed by the entries, such as 2=[k1=..., k2=...],
            // under the same lock putCachedValue holds while writing.
            case 4: {
                String s;
                synchronized (this) {
                    s = CollectionsKt.joinToString(((LinkedHashMap) this.secondary).entrySet(), ", ",
                            ((LinkedHashMap) this.secondary).size() + "=[", "]", -1, "...", DispatchFunction.ALWAYS_FALSE);
                }
                return s;
            }
            case 3: {
                return Formatter2.describe(this, new Object[0], false);
            }
            // Kind 2 prints the two EdgeInsets as the lower and upper bounds.
            case 2: {
                return "Bounds{lower=" + (EdgeInsets) this.primary + " upper=" + (EdgeInsets) this.secondary + "}";
            }
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so any throwable, including a checked one, is
        // thrown as it is. The RuntimeException return type lets callers write throw rethrow(t) so
        // the compiler treats that path as ending there.
        throw (T) thrown;
    }
}
