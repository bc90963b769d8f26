/*
 * Holds several callback bodies, and the kind picks which one runs. Kind 0 lays out one table row:
 * it drops null cells and those containing scope.ignoreId, shares the configured width among the
 * cells, and pads them to a common line count. It then appends the lines to the shared output and
 * returns how many it wrote. Kind 1 queries RenbezaUtils.firstGranted with a copy of the
 * privileges array, and the default passes capabilities to a ClientHandler. The four-argument
 * invoke, paired with the kind 3 constructor, builds a RequestBuilder from the session pipeline
 * and hands it to the current connection.
 */
package app.dispatch;

import app.transaction.TransactionMarshaller;
import app.bundle.BundleHelper;
import app.context.ActionContextImpl;
import app.dispatch2.RequestImpl;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.RenbezaClient;
import app.dispatch2.FailureImpl;
import app.dispatch2.RenbezaUtils;
import app.transaction2.ClientConnection;
import app.transaction2.ClientSession;
import app.transaction2.BundleFactory;
import app.transaction2.FailureBundleCodec;
import app.transaction2.RequestBuilder;
import app.transaction2.TransactionBundles;
import app.ipc.BundleSource;
import text.format.Alignment;
import text.format.Style;
import text.format.Underline;
import table.TableCell;
import table.TableConfig;

import android.os.PersistableBundle;

import io.renbeza.client.ClientHandler;
import io.renbeza.client.Privileges;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ResponseTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1, kotlin.jvm.functions.Function4 {
    // Selects which of the bodies below this instance runs
    public final int kind;
    /**
     * Captured values whose types depend on kind.
     */
    public final Object first;
    public final Object second;

    public ResponseTask(Object arg1, Object arg2, int arg3) {
        super(1);
        this.kind = arg3;
        this.first = arg1;
        this.second = arg2;
    }

    /**
     * Arity-4 constructor that pairs with the four-argument invoke, capturing the session and the
     * request.
     */
    public ResponseTask(ClientSession clientSession, RequestImpl activeRequest) {
        super(4);
        this.kind = 3;
        this.first = clientSession;
        this.second = activeRequest;
    }

    @Override
    public Object invoke(Object obj2) {
        switch (this.kind) {

            case 0: {
                Scope scope = (Scope) this.first;
                List list = (List) this.second;
                // A null list counts as empty, which leaves numberOfLines2 at 0.
                List cells = list == null ? kotlin.collections.EmptyList.INSTANCE : list;
                Alignment alignment = Alignment.LEFT;
                List<TableCell> result = new ArrayList<>();
                for (Object item : cells) {
                    if (item != null) {
                        result.add((TableCell) item);
                    }
                }
                List<TableCell> cells1 = new ArrayList<>();

                for (TableCell cell : result) {
                    // Cells for which kotlin.text.StringsKt.contains holds against scope.ignoreId are left out of the
                    // layout.
                    if (!kotlin.text.StringsKt.contains(cell.text(), scope.ignoreId, false)) {
                        cells1.add(cell);
                    }
                }

                // Stays 0 when no cell survives filtering, so nothing is written and 0 is
                // returned.
                int numberOfLines2 = 0;
                if (!cells1.isEmpty()) {

                    // width is counted down as cells are fitted, and the row must use exactly all
                    // of it.
                    int width = ((TableConfig) scope.marker).width;
                    int last = cells1.size() - 1;
                    // Cells take width in reading order until a LEFT cell turns the fill around, or the other way round
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(cells1.get(0).format(), alignment) && !scope.context.caseInsensitive) {
                        // Forward pass: cells take width from the left until the first LEFT cell,
                        // after which the cells from the end back to that one take the rest from
                        // the right; only the cell where the two directions meet gets the
                        // remaining width as an explicit argument, and all others get null.
                        for (int j2 = 0; j2 <= last; j2++) {
                            TableCell cell = cells1.get(j2);
                            if (kotlin.jvm.internal.Intrinsics.areEqual(cell.format(), alignment)) {
                                for (; last >= j2 && width > 0; last--) {
                                    width -= cells1.get(last).fit(j2 == last ? Integer.valueOf(width) : null);
                                }
                                break;
                            }
                            if (width <= 0) {
                                break;
                            }
                            width -= cell.fit(j2 == last ? Integer.valueOf(width) : null);
                        }
                    } else {
                        // Backward pass: the mirror image, taking width from the last cell until a
                        // RIGHT cell, then filling from the start up to that cell.
                        for (; last >= 0; last--) {
                            TableCell cell = cells1.get(last);
                            if (kotlin.jvm.internal.Intrinsics.areEqual(cell.format(), Alignment.RIGHT)) {
                                for (int j2 = 0; j2 <= last && width > 0; j2++) {
                                    width -= cells1.get(j2).fit(j2 == last ? Integer.valueOf(width) : null);
                                }
                                break;
                            }
                            if (width <= 0) {
                                break;
                            }
                            width -= cell.fit(last == 0 ? Integer.valueOf(width) : null);
                        }
                    }
                    // Any remainder, positive or negative, fails the row through Scope.fail, and
                    // the message reports options minus width against options.
                    if (width != 0) {
                        Scope.fail(scope, "cannot fit row " + scope.level + "=" + scope.frame + ": " + (scope.options - width) + " > " + scope.options, 2);
                        throw null;
                    }

                    // For Underline cells the pattern text is doubled until it covers the widest
                    // trimmed line, cut to that width and added to spill; for example "-=" with
                    // width 5 becomes "-=-=", then "-=-=-=-=", and is cut to "-=-=-".
                    for (TableCell cell : cells1) {
                        Style style = cell.style;
                        if (style instanceof Underline) {
                            String text = ((Underline) style).text;
                            int w = 0;
                            for (Object item : cell.lines(null)) {
                                String line = (String) item;
                                // Width up to the last non-blank character of the line
                                for (int p = line.length() - 1; -1 < p; p--) {
                                    int end = p + 1;
                                    if (!BundleHelper.isWhitespace(line.charAt(p))) {
                                        if (end > w) {
                                            w = end;
                                        }
                                        break;
                                    }
                                }
                            }

                            // A cell whose lines are all blank gets no underline.
                            if (w > 0) {
                                while (text.length() < w) {
                                    text = text.concat(text);
                                }
                                List<String> spill = cell.spill;
                                if (spill != null) {
                                    if (text.length() > w) {
                                        text = text.substring(0, w);
                                    }
                                    spill.add(text);
                                }
                            }
                        }
                    }

                    StringBuilder sb = ((TableConfig) scope.marker).output;
                    Integer numberOfLines = null;
                    for (TableCell cell1 : cells1) {
                        // Row height is the largest line count among the cells.
                        Integer cellSize = cell1 != null ? cell1.lines(null).size() : 0;
                        numberOfLines = numberOfLines != null && numberOfLines.compareTo(cellSize) >= 0 ? numberOfLines : cellSize;
                    }

                    numberOfLines2 = numberOfLines != null ? numberOfLines : 0;
                    for (TableCell cell2 : cells1) {
                        List<String> lines1;
                        // Shorter cells are padded with blank lines as wide as
                        // BundleHelper.maxLength of their lines, so the columns stay aligned.
                        if (cell2 != null && cell2.lines(null).size() < numberOfLines2) {
                            String padStart = kotlin.text.StringsKt.padStart("", BundleHelper.maxLength(cell2.lines(null)), ' ');
                            while (true) {
                                lines1 = cell2.lines(null);
                                if (lines1.size() >= numberOfLines2) {
                                    break;
                                }
                                lines1.add(padStart);
                            }
                        }
                    }
                    // Writes line j of every cell side by side and then a newline into the shared
                    // output; the padding above guarantees that index j exists in every cell.
                    for (int j2 = 0; j2 < numberOfLines2; j2++) {
                        for (TableCell cell2 : cells1) {
                            sb.append((String) cell2.lines(null).get(j2));
                        }
                        sb.append('\n');
                    }
                }

                return numberOfLines2;
            }
            case 1: {
                RenbezaClient client = (RenbezaClient) this.first;
                Privileges[] privileges = (Privileges[]) this.second;
                // firstGranted receives a copy, so it cannot change the captured array.
                return RenbezaUtils.firstGranted(client, Arrays.copyOf(privileges, privileges.length));
            }

            default: {
                ClientHandler handler = (ClientHandler) obj2;
                ClientConnection connection = (ClientConnection) this.first;
                RenbezaClient client = connection.client.context;
                ClientCapabilities capabilities = (ClientCapabilities) this.second;
                ClientCapabilities current = connection.capabilities;
                // A capabilities mismatch is only logged; onCapabilities still receives the
                // captured set.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(current, capabilities)) {
                    connection.client.context.getLog().logWith(5, "Capabilities have changed concurrently: %s !~ %s: %s", capabilities, current, connection);
                }
                handler.onCapabilities(client, capabilities);

                return kotlin.Unit.INSTANCE;
            }
        }

    }

    @Override
    public Object invoke(Object arg1, Object arg2, Object arg3, Object arg4) {
        BundleSource source = (BundleSource) arg1;
        PersistableBundle bundle = (PersistableBundle) arg3;
        FailureImpl failure = (FailureImpl) arg4;
        ClientSession session = (ClientSession) this.first;
        TransactionMarshaller components = session.pipeline;
        // The source must be an ActionContextImpl, or this cast fails; its key, version and
        // request info seed the builder.
        ActionContextImpl context = (ActionContextImpl) source;
        RequestBuilder message = new RequestBuilder((TransactionBundles) components.primary, (FailureBundleCodec) components.secondary, (BundleFactory) components.tertiary, context.key, context.version);
        message.context = context.requestInfo();
        message.source = source;
        message.setRequest((RequestImpl) this.second);
        message.payload = arg2;
        message.posData = bundle;
        message.error = failure;
        // Returns true only when the session handle has a current connection, which receives the
        // message through refreshRequest; otherwise the built message is dropped and false is
        // returned.
        ClientConnection connection = session.handle.currentSession();
        if (connection != null) {
            connection.refreshRequest(message);
            return true;
        }
        return false;
    }
}
