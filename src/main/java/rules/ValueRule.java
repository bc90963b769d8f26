package rules;

/**
 * A rule that BundleHelper's evaluate, matches and matchesRange test values against.
 */
public abstract class ValueRule {
}
