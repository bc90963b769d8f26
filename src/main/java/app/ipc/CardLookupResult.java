package app.ipc;

/**
 * The result of a card lookup that the payment app sends in a store step; it is forwarded to the
 * request in place of the store.
 */
public interface CardLookupResult {
}
