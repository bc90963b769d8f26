/*
 * Packs several unrelated callback bodies into one function object, and the kind value set at
 * construction picks the body while the three captured objects are cast differently in each. The
 * seven-argument invoke builds a RequestTask from its arguments plus the captured dispatcher,
 * request and ResponseTask, and runs it through Formatter2 while holding the dispatcher's lock.
 * The one-argument invoke handles the other kinds. Kind 0 applies a list of styles to a row of
 * table cells, kinds 2 and 3 react to a cancellation cause, and kind 4 passes capabilities and a
 * failure to a caller callback. Kind 6 builds an ActionCallback, and kind 1 and the default pass
 * disposal or connection events to a ClientHandler. Each kind must be built with the constructor
 * and captured types its body casts to, or a ClassCastException follows.
 */
package app.dispatch;

import app.transaction.ActionCallback;
import app.dispatch2.RequestImpl;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.RenbezaClient;
import app.dispatch2.DispatchTask3;
import app.dispatch2.MatchKey;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestTask;
import app.dispatch2.SuspendAction;
import factory.ClientFactory;
import format.Formatter2;
import logging.ExtendedLogger;
import app.transaction2.ClientConnection;
import app.ipc.BundleSource;
import app.action.AmountStoreCallback;
import text.format.Alignment;
import text.format.Bold;
import text.format.Fill;
import text.format.Italic;
import text.format.Merge;
import text.format.Style;
import text.format.Underline;
import client.internal.IdentifiedValue;
import app.support.SupportLambdas;
import table.TableCell;

import android.os.PersistableBundle;

import io.renbeza.client.AbortException;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.Capabilities;
import io.renbeza.client.ClientHandler;
import io.renbeza.client.Failure;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Amount;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class ClientCallbackTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1, kotlin.jvm.functions.Function7 {
    // Selects which of the bodies below this instance runs
    public final int kind;
    /**
     * Captured values whose types depend on kind, so the same field holds a dispatcher, a scope, a
     * connection or a callback depending on the body.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * General arity-1 constructor that leaves both the kind and all three captured values to the
     * caller, so nothing here checks that they match the casts in the chosen case.
     */
    public ClientCallbackTask(Object arg1, Object arg2, Object arg3, int arg4) {
        super(1);
        this.kind = arg4;
        this.first = arg1;
        this.second = arg2;
        this.third = arg3;
    }

    /**
     * The only arity-7 constructor, fixing kind 5, and the one that matches the seven-argument
     * invoke.
     */
    public ClientCallbackTask(RequestDispatcher dispatcher, RequestImpl activeRequest, ResponseTask responseTask) {
        super(7);
        this.kind = 5;
        this.first = dispatcher;
        this.second = activeRequest;
        this.third = responseTask;
    }

    /**
     * Kind 1 stores the fields out of argument order: arrayList goes into third and from into
     * second, which is what case 1 casts them back from.
     */
    public ClientCallbackTask(RenbezaClient client, ArrayList arrayList, DispatchTask3 from) {
        super(1);
        this.kind = 1;
        this.first = client;
        this.third = arrayList;
        this.second = from;
    }

    /**
     * Always sets kind 0 for cell styling; the trailing int parameter is not stored.
     */
    public ClientCallbackTask(Scope scope, List list, ArrayList arrayList, int arg3) {
        super(1);
        this.kind = 0;
        this.first = scope;
        this.second = list;
        this.third = arrayList;
    }

    @Override
    public Integer invoke(Object requestArg, Object sourceArg, Object dataArg, Object keyArg, Object bundleArg, Object tagArg, Object hidden) {

        Request request = (Request) requestArg;
        BundleSource params = (BundleSource) sourceArg;
        MatchKey matchKey = (MatchKey) keyArg;
        PersistableBundle extras = (PersistableBundle) bundleArg;
        // Unboxing here throws NullPointerException if the hidden argument is null.
        boolean isHidden = (Boolean) hidden;

        RequestDispatcher dispatch = (RequestDispatcher) this.first;
        IdentifiedValue activities = dispatch.dispatcher;

        RequestImpl activeRequest = (RequestImpl) this.second;
        ResponseTask responseTask = (ResponseTask) this.third;

        // The whole Formatter2.run call happens under activities.lock, so the RequestTask runs
        // without interleaving with other code that synchronizes on the same lock.
        synchronized (activities.lock) {
            return (Integer) Formatter2.run(activities, null, new RequestTask(tagArg, activeRequest, request, dispatch, dataArg, matchKey, params, responseTask, extras, isHidden), 5);
        }
    }

    @Override
    public Object invoke(Object obj1) {
        switch (this.kind) {
            case 0: {
                // Locale used for the case changes below comes from the scope context's config.
                FieldMap logCallback = ((Scope) this.first).context;
                List list = (List) this.second;
                List empty = kotlin.collections.EmptyList.INSTANCE;
                // A null cell list is treated as empty, which leads straight to returning the
                // empty list.
                if (list == null) {
                    list = empty;
                }
                ArrayList styles = (ArrayList) this.third;
                ArrayList<TableCell> cells = new ArrayList<>();
                // Null entries are dropped and every remaining entry must be a TableCell.
                for (Object item : list) {
                    if (item != null) {
                        cells.add((TableCell) item);
                    }
                }
                if (cells.size() > 0) {
                    // The union cell starts empty and receives the text markers; without MERGE it
                    // also becomes the cell placed before and after the row.
                    TableCell union = new TableCell(null, new char[0], 7);
                    // Bold makes the marker '*' and Italic makes '_', and only these two reach
                    // union.write; every other style changes the cells directly and then skips the
                    // marker write.
                    for (Object item : styles) {
                        Style style = (Style) item;
                        String str;
                        if (kotlin.jvm.internal.Intrinsics.areEqual(style, Bold.BOLD)) {
                            str = "*";
                        } else if (kotlin.jvm.internal.Intrinsics.areEqual(style, Italic.ITALIC)) {
                            str = "_";
                        } else {
                            // SMALL and LARGE rewrite each cell's text in lower or upper case
                            // using the configured locale, passing false to write.
                            if (kotlin.jvm.internal.Intrinsics.areEqual(style, Alignment.SMALL)) {
                                for (TableCell cell : cells) {
                                    cell.write(cell.text().toLowerCase(logCallback.config.locale), false);
                                }
                            } else if (kotlin.jvm.internal.Intrinsics.areEqual(style, Alignment.LARGE)) {
                                for (TableCell cell : cells) {
                                    cell.write(cell.text().toUpperCase(logCallback.config.locale), false);
                                }
                            } else if (kotlin.jvm.internal.Intrinsics.areEqual(style, Alignment.RIGHT) || kotlin.jvm.internal.Intrinsics.areEqual(style, Alignment.LEFT) || kotlin.jvm.internal.Intrinsics.areEqual(style, Alignment.CENTRE)) {
                                // Cells without an own alignment take the row's
                                for (TableCell cell : cells) {
                                    // Only cells whose format() is null receive the row alignment,
                                    // so an explicit per-cell alignment is kept.
                                    if (cell.format() == null) {
                                        cell.mark = style;
                                    }
                                }
                                // The union cell takes the alignment unconditionally.
                                union.mark = style;
                            } else if (style instanceof Underline || kotlin.jvm.internal.Intrinsics.areEqual(style, Fill.FILL)) {
                                for (TableCell cell : cells) {
                                    cell.style = style;
                                }
                                union.style = style;
                            }
                            // Every non-marker style ends here, including unrecognised ones, which
                            // therefore change nothing.
                            continue;
                        }
                        // Text markers collect in the shared cell that wraps the row
                        union.write(str, true);
                    }
                    // The kotlin.text.StringsKt.isBlank check on the collected markers decides between this path and
                    // the wrapped one below.
                    if (kotlin.text.StringsKt.isBlank(union.text())) {
                        // With no markers collected, MERGE collapses the row into one cell whose
                        // text joins all cell texts with no separator; without MERGE the filtered
                        // cells come back as they are.
                        if (styles.contains(Merge.MERGE)) {
                            // A limit of -1 means the join is never truncated, so the "..."
                            // argument is not used.
                            TableCell union2 = new TableCell(kotlin.collections.CollectionsKt.joinToString(cells, "", "", "", -1, "...", SupportLambdas.CELL_TEXT), new char[0], 6);
                            // The merged cell takes the first non-null alignment and, in a
                            // separate scan, the first non-null style, so the two can come from
                            // different cells.
                            TableCell firstNotNullOrNull = null;
                            for (TableCell c : cells) {
                                if (c.format() != null) {
                                    firstNotNullOrNull = c;
                                    break;
                                }
                            }
                            union2.mark = firstNotNullOrNull != null ? firstNotNullOrNull.format() : null;
                            firstNotNullOrNull = null;
                            for (TableCell c : cells) {
                                if (c.style != null) {
                                    firstNotNullOrNull = c;
                                    break;
                                }
                            }
                            union2.style = firstNotNullOrNull != null ? firstNotNullOrNull.style : null;

                            return kotlin.collections.CollectionsKt.listOf(union2);
                        }
                        return cells;
                    }

                    LinkedList linkedList = new LinkedList();
                    if (styles.contains(Merge.MERGE)) {
                        // With markers and MERGE, the joined cell texts are wrapped with
                        // union.text() as both prefix and postfix, so a Bold marker '*' gives "*"
                        // + joined + "*".
                        TableCell union3 = new TableCell(kotlin.collections.CollectionsKt.joinToString(cells, "", union.text(), union.text(), -1, "...", SupportLambdas.STYLED_CELL_TEXT), new char[0], 6);
                        TableCell firstNotNullOrNull = null;
                        for (TableCell c : cells) {
                            if (c.format() != null) {
                                firstNotNullOrNull = c;
                                break;
                            }
                        }
                        union3.mark = firstNotNullOrNull != null ? firstNotNullOrNull.format() : null;
                        firstNotNullOrNull = null;
                        for (TableCell c : cells) {
                            if (c.style != null) {
                                firstNotNullOrNull = c;
                                break;
                            }
                        }
                        union3.style = firstNotNullOrNull != null ? firstNotNullOrNull.style : null;
                        linkedList.add(union3);
                        return linkedList;
                    }
                    // Without MERGE the same union instance is added before and after the cells,
                    // so both ends share one object.
                    linkedList.add(union);
                    linkedList.addAll(cells);
                    linkedList.add(union);
                    return linkedList;
                }
                // Reached when the list was null, empty or held only nulls.
                return empty;
            }
            case 1: {
                ClientHandler handler = (ClientHandler) obj1;
                DispatchTask3 dispatchTask = (DispatchTask3) this.second;
                // The finally block runs dispatchTask.invoke() whether onDispose returns or
                // throws, so a failing handler does not skip it.
                try {
                    RenbezaClient client = (RenbezaClient) this.first;
                    ArrayList arrayList2 = (ArrayList) this.third;
                    handler.onDispose(client, arrayList2);
                    return kotlin.Unit.INSTANCE;
                } finally {
                    dispatchTask.invoke();
                }
            }
            case 2: {
                Throwable cause = (Throwable) obj1;
                RequestDispatcher dispatcher = (RequestDispatcher) this.third;
                Object obj2 = this.second;
                SuspendAction suspendAction = (SuspendAction) this.first;
                // currentRequest can be null when the cancellation arrives before any request
                // exists.
                RequestImpl currentRequest = (RequestImpl) suspendAction.currentRequest;
                ExtendedLogger extendedLogger = suspendAction.logger;
                if (extendedLogger != null) {
                    extendedLogger.logFull(5, cause, "Client cancelled job: %s -> %s: %s", currentRequest == null ? "no request" : currentRequest, obj2, suspendAction);
                }
                String msg = "pos app cancelled: " + obj2 + " - " + suspendAction;

                kotlin.Pair apply;
                // Maps the cause to a code and message: a null cause gives -3 with no message, an
                // AbortException gives its detailed code and reason, and anything else gives -2
                // with its message.
                if (cause == null) {
                    apply = new kotlin.Pair(-3, null);
                } else if (cause instanceof AbortException) {
                    AbortException abort = (AbortException) cause;
                    apply = new kotlin.Pair(Integer.valueOf(abort.getDetailedCode()), abort.getReason());
                } else {
                    apply = new kotlin.Pair(Integer.valueOf(-2), cause.getMessage());
                }

                int intValue = ((Number) apply.getFirst()).intValue();
                String msg2 = (String) apply.getSecond();
                boolean z = true;
                if (currentRequest != null) {
                    // checkWithHandler receives the cause's message or, if that is null, a
                    // fallback such as "-3 - pos app cancelled: ..."; the status notice is sent
                    // only when the first element of its result is false.
                    z = !(Boolean) dispatcher.checkWithHandler(currentRequest, intValue, msg2 == null ? intValue + " - " + msg : msg2, false).getFirst();
                } else {
                    // With no request, z stays true, so the status notice is always sent after
                    // logging.
                    ExtendedLogger extendedLogger2 = suspendAction.logger;
                    if (extendedLogger2 != null) {
                        extendedLogger2.logMessage(5, "Pos app cancelled job before request available, ignoring: %d - %s: %s", intValue, msg2, suspendAction);
                    }
                }

                // clear runs on both paths before any status notice.
                suspendAction.clear();
                if (z) {
                    dispatcher.getTimers().handle.notifyStatus(msg);
                }

                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                Throwable th = (Throwable) obj1;
                SuspendAction suspendAction2 = (SuspendAction) this.first;
                ExtendedLogger extendedLogger3 = suspendAction2.logger;
                if (extendedLogger3 != null) {
                    extendedLogger3.logFull(5, th, "Client cancelled before result available: %s -> %s: %s", (Request) this.second, this.third, suspendAction2);
                }

                // Only logs and clears; unlike case 2 there is no handler check and no status
                // notice.
                suspendAction2.clear();

                return kotlin.Unit.INSTANCE;
            }
            case 4: {
                ((CallerCallback) this.first).invoke((Capabilities) this.second, (Failure) this.third);
                return kotlin.Unit.INSTANCE;
            }
            case 6: {
                // Builds a callback for Amount results with the fixed arguments 200, false and
                // 15000L, and wraps the captured ClientCallbackTask and MatchKey in an
                // AmountStoreCallback of kind 1.
                return new ActionCallback(Amount.class, 200, false, 15000L, (RequestImpl) this.first, new AmountStoreCallback((ClientCallbackTask) this.second, (MatchKey) this.third, 1));
            }
            default: {
                ClientHandler handler = (ClientHandler) obj1;
                ClientConnection clientConnection = (ClientConnection) this.first;
                RenbezaClient clientContext = clientConnection.client.context;
                ClientCapabilities clientCapabilities = (ClientCapabilities) this.second;
                ClientCapabilities current = clientConnection.capabilities;
                // A mismatch between the captured capabilities and the connection's current ones
                // is only logged; onConnect still receives the captured set.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(current, clientCapabilities)) {
                    clientConnection.client.context.getLog().logWith(5, "Capabilities have changed concurrently: %s !~ %s: %s", clientCapabilities, current, clientConnection);
                }
                Object obj3 = this.third;
                // A non-null third value is converted through ClientFactory.toFailure, and a null
                // one means onConnect gets no failure.
                handler.onConnect(clientContext, clientCapabilities, obj3 != null ? ClientFactory.toFailure(obj3, null, null) : null);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
