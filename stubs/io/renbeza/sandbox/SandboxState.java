// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: what it keeps in memory about its clients: the sessions it opened, the accounts of the
// integrators that talked to it (logged in or not, the store linked), their merchants' stores, and
// the request ids it gave out.
package io.renbeza.sandbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class SandboxState {

    /** A connected client: the session id it was given and the account it speaks for. */
    public static final class Session {
        public final String id;
        public final String clientId;
        public final String appPackage;
        public final Account account;
        public final String stickiness;
        public final long opened;

        Session(String id, String clientId, String appPackage, Account account, String stickiness, long opened) {
            this.id = id;
            this.clientId = clientId;
            this.appPackage = appPackage;
            this.account = account;
            this.stickiness = stickiness;
            this.opened = opened;
        }
    }

    /** An integrator (id, merchant) as the payment app knows it. */
    public static final class Account {
        public final String key;
        public final String integratorId;
        public final String merchant;
        public final String environment;
        public final List<Store> stores = new ArrayList<>();
        public boolean authenticated;
        public long loginTime;
        public Store linked;
        /** The log lines that its clients offloaded, in the order they came. */
        public final List<String> offloaded = java.util.Collections.synchronizedList(new ArrayList<>());
        /** The key pair that passwords are encrypted with (RSA), made on first use, and when it expires. */
        private java.security.KeyPair passwordKey;
        public long passwordKeyExpires;

        Account(String key, String integratorId, String merchant, String environment) {
            this.key = key;
            this.integratorId = integratorId;
            this.merchant = merchant;
            this.environment = environment;
        }

        public synchronized java.security.KeyPair passwordKey() throws java.security.GeneralSecurityException {
            if (passwordKey == null) {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                passwordKey = generator.generateKeyPair();
                passwordKeyExpires = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
            }
            return passwordKey;
        }

        /** The terminal of the linked store, or null before a store is linked. */
        public String terminalId() {
            return linked == null ? null : linked.terminalId();
        }
    }

    /**
     * A store of a merchant: the merchant's name is the store's, and its id at the acquirer. The
     * merchant gave no address (empty); the country is the device's.
     */
    public static final class Store {
        public final long id;
        public final String name;
        public final String acquirerStoreId;
        public final String address = "";
        public final String city = "";
        public final String zip = "";
        public final String country = Locale.getDefault().getCountry();

        Store(long id, String name, String acquirerStoreId) {
            this.id = id;
            this.name = name;
            this.acquirerStoreId = acquirerStoreId;
        }

        /** The terminal of the payment app at this store. */
        public String terminalId() {
            return String.format(Locale.ROOT, "T%06d", id);
        }

        /** Whether the query (ignoring case) is in the name or the acquirer's id; null matches. */
        public boolean matches(String query) {
            if (query == null) {
                return true;
            }
            String q = query.toLowerCase(Locale.ROOT);
            return name.toLowerCase(Locale.ROOT).contains(q) || acquirerStoreId.toLowerCase(Locale.ROOT).contains(q);
        }
    }

    /** A request id given out in the request-id exchange, for the action key that came with it. */
    public static final class Issued {
        public final String id;
        public final String sessionId;
        public final Integer actionKey;
        public final long time;
        public boolean used;

        Issued(String id, String sessionId, Integer actionKey, long time) {
            this.id = id;
            this.sessionId = sessionId;
            this.actionKey = actionKey;
            this.time = time;
        }
    }

    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Issued> issued = new LinkedHashMap<>();
    private long storeCount;

    /** The account of an integrator; a merchant seen for the first time gets its store. */
    public synchronized Account account(String integratorId, String merchant, String environment) {
        String key = integratorId + "/" + merchant;
        Account account = accounts.get(key);
        if (account == null) {
            account = new Account(key, integratorId, merchant, environment);
            if (merchant != null) {
                account.stores.add(new Store(++storeCount, merchant, merchant));
            }
            accounts.put(key, account);
        }
        return account;
    }

    public synchronized Session open(String clientId, String appPackage, Account account, String stickiness) {
        Session session = new Session(UUID.randomUUID().toString(), clientId, appPackage, account, stickiness,
                System.currentTimeMillis());
        sessions.put(session.id, session);
        return session;
    }

    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    public synchronized Session close(String id) {
        return id == null ? null : sessions.remove(id);
    }

    public synchronized Issued issue(String sessionId, Integer actionKey) {
        Issued entry = new Issued(UUID.randomUUID().toString(), sessionId, actionKey, System.currentTimeMillis());
        issued.put(entry.id, entry);
        return entry;
    }

    public synchronized Issued issued(String id) {
        return id == null ? null : issued.get(id);
    }

    public synchronized Issued forget(String id) {
        return id == null ? null : issued.remove(id);
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    public synchronized int accountCount() {
        return accounts.size();
    }
}
