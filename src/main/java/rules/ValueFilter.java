package rules;

/**
 * A filter that a ValueRule is matched with (BundleHelper.matches).
 */
public abstract class ValueFilter {
}
