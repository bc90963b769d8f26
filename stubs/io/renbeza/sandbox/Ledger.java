// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: the transactions it takes, kept in memory. Each gets an id, the amount (minor units) and
// currency that were sent, a state and a time; refunds, cancellations, queries, batches and
// receipts are computed from what is kept. Type and state names are those of the SDK's
// TransactionTypes and TransactionStates.
package io.renbeza.sandbox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public final class Ledger {

    public enum Type { PURCHASE, REFUND }

    public enum State { PROCESSING, COMPLETED, DECLINED, CANCELLED, FAILED }

    /** The card application that the stand-in's card reader (there is none here) reads: one test card. */
    public static final String CARD_AID = "A0000000000001";
    public static final String CARD_NAME = "TEST CARD";

    /** A completed purchase can be cancelled for this long (10 min) after it was taken; the merchant may set it. */
    public long cancellationInterval = 600_000L;

    /** What a payment, loyalty payment or refund asks for. */
    public static final class Order {
        public final long amount;
        public final String currency;
        public final String posReference;
        public final boolean loyalty;
        /** The store (and so the terminal) that it is taken at: the account's linked one. */
        public SandboxState.Store store;

        public Order(long amount, String currency, String posReference, boolean loyalty) {
            this.amount = amount;
            this.currency = currency;
            this.posReference = posReference;
            this.loyalty = loyalty;
        }
    }

    public static final class Entry {
        public final String id;
        public final String requestId;
        public final String account;
        public final Type type;
        public final long amount;
        public final String currency;
        public final String posReference;
        public final boolean loyalty;
        public final SandboxState.Store store;
        public final long time;
        public final String batch;
        /** For a refund, the purchase it refunds. */
        public final String original;
        public State state;
        /** For a purchase, the minor units refunded from it so far. */
        public long refunded;

        Entry(String id, String requestId, String account, Type type, Order order, long time, String original,
                State state) {
            this.id = id;
            this.requestId = requestId;
            this.account = account;
            this.type = type;
            this.amount = order.amount;
            this.currency = order.currency;
            this.posReference = order.posReference;
            this.loyalty = order.loyalty;
            this.store = order.store;
            this.time = time;
            this.batch = batchOf(time);
            this.original = original;
            this.state = state;
        }
    }

    /** A batch: the transactions of one day, with the completed totals per currency. */
    public static final class Batch {
        public final String number;
        public final int count;
        public final Map<String, Long> totals;
        public final long opened;
        public final long last;

        Batch(String number, int count, Map<String, Long> totals, long opened, long last) {
            this.number = number;
            this.count = count;
            this.totals = totals;
            this.opened = opened;
            this.last = last;
        }
    }

    /** Why an operation was refused. */
    public static final class Refusal extends Exception {
        public final boolean unknown;

        Refusal(String message, boolean unknown) {
            super(message);
            this.unknown = unknown;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /** The batch number of a time: its UTC day, yyyyMMdd. */
    public static String batchOf(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A purchase: completed when the amount is positive and the currency an ISO 4217 code. */
    public synchronized Entry purchase(String account, String requestId, Order order) {
        State state = order.amount > 0 && currency(order.currency) != null ? State.COMPLETED : State.DECLINED;
        return add(account, requestId, Type.PURCHASE, order, null, state);
    }

    /**
     * A refund of a purchase taken for the account: the latest completed one in that currency with
     * enough left to refund.
     */
    public synchronized Entry refund(String account, String requestId, Order order) throws Refusal {
        if (order.amount <= 0 || currency(order.currency) == null) {
            return add(account, requestId, Type.REFUND, order, null, State.DECLINED);
        }
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry purchase = entries.get(i);
            if (purchase.type == Type.PURCHASE && purchase.state == State.COMPLETED
                    && purchase.account.equals(account) && purchase.currency.equals(order.currency)
                    && purchase.amount - purchase.refunded >= order.amount) {
                purchase.refunded += order.amount;
                return add(account, requestId, Type.REFUND, order, purchase.id, State.COMPLETED);
            }
        }
        throw new Refusal("no purchase to refund " + order.amount + " " + order.currency + " from", false);
    }

    /** Cancels a completed transaction of the account within the cancellation interval. */
    public synchronized Entry cancel(String account, String id, long now) throws Refusal {
        Entry entry = find(account, id);
        if (entry.state != State.COMPLETED) {
            throw new Refusal(entry.id + " is " + entry.state, false);
        }
        if (now - entry.time > cancellationInterval) {
            throw new Refusal(entry.id + " is older than " + cancellationInterval + "ms", false);
        }
        if (entry.type == Type.PURCHASE && entry.refunded > 0) {
            throw new Refusal(entry.id + " is refunded", false);
        }
        if (entry.type == Type.REFUND) {
            Entry purchase = find(account, entry.original);
            purchase.refunded -= entry.amount;
        }
        entry.state = State.CANCELLED;
        return entry;
    }

    /** Ends a transaction that is still processing: it completes; a finished one stays as it is. */
    public synchronized Entry processPending(String account, String id) throws Refusal {
        Entry entry = find(account, id);
        if (entry.state == State.PROCESSING) {
            entry.state = State.COMPLETED;
        }
        return entry;
    }

    /** Stops what a request still has processing: cancelled; false when it has nothing processing. */
    public synchronized boolean stop(String account, String requestId) {
        boolean stopped = false;
        for (Entry entry : entries) {
            if (entry.account.equals(account) && Objects.equals(entry.requestId, requestId)
                    && entry.state == State.PROCESSING) {
                entry.state = State.CANCELLED;
                stopped = true;
            }
        }
        return stopped;
    }

    /** A transaction of the account by its id or the id of the request that took it. */
    public synchronized Entry find(String account, String id) throws Refusal {
        for (Entry entry : entries) {
            if (entry.account.equals(account) && (entry.id.equals(id) || Objects.equals(entry.requestId, id))) {
                return entry;
            }
        }
        throw new Refusal("no transaction " + id, true);
    }

    /** The account's transactions, oldest first, of one batch or (null) of all. */
    public synchronized List<Entry> list(String account, String batch) {
        List<Entry> found = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.account.equals(account) && (batch == null || entry.batch.equals(batch))) {
                found.add(entry);
            }
        }
        return found;
    }

    public synchronized List<Batch> batches(String account) {
        Map<String, List<Entry>> byBatch = new LinkedHashMap<>();
        for (Entry entry : list(account, null)) {
            byBatch.computeIfAbsent(entry.batch, b -> new ArrayList<>()).add(entry);
        }
        List<Batch> batches = new ArrayList<>();
        for (Map.Entry<String, List<Entry>> batch : byBatch.entrySet()) {
            Map<String, Long> totals = new LinkedHashMap<>();
            for (Entry entry : batch.getValue()) {
                if (entry.state == State.COMPLETED) {
                    long signed = entry.type == Type.REFUND ? -entry.amount : entry.amount;
                    totals.merge(entry.currency, signed, Long::sum);
                }
            }
            List<Entry> members = batch.getValue();
            batches.add(new Batch(batch.getKey(), members.size(), totals, members.get(0).time,
                    members.get(members.size() - 1).time));
        }
        return batches;
    }

    /** The receipt of a transaction: its lines, from what was kept. */
    public synchronized List<String> receipt(Entry entry, String store) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> lines = new ArrayList<>();
        lines.add(store);
        lines.add((entry.loyalty ? "LOYALTY " : "") + entry.type);
        lines.add(format(entry.amount, entry.currency) + " " + entry.currency);
        lines.add(entry.state.name());
        lines.add("ID " + entry.id);
        lines.add("BATCH " + entry.batch);
        lines.add(format.format(new Date(entry.time)));
        if (entry.posReference != null) {
            lines.add("REF " + entry.posReference);
        }
        if (entry.original != null) {
            lines.add("REFUND OF " + entry.original);
        }
        if (entry.refunded > 0) {
            lines.add("REFUNDED " + format(entry.refunded, entry.currency) + " " + entry.currency);
        }
        return lines;
    }

    public synchronized int size() {
        return entries.size();
    }

    /** Minor units as a decimal amount of the currency, e.g. 1250 EUR gives 12.50. */
    public static String format(long minor, String currency) {
        Currency c = currency(currency);
        int digits = c == null || c.getDefaultFractionDigits() < 0 ? 2 : c.getDefaultFractionDigits();
        return BigDecimal.valueOf(minor, digits).toPlainString();
    }

    static Currency currency(String code) {
        try {
            return code == null ? null : Currency.getInstance(code);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Entry add(String account, String requestId, Type type, Order order, String original, State state) {
        long now = System.currentTimeMillis();
        String id = String.format(Locale.ROOT, "%s-%06d", batchOf(now), entries.size() + 1);
        Entry entry = new Entry(id, requestId, account, type, order, now, original, state);
        entries.add(entry);
        return entry;
    }
}
