package rules;

/**
 * A state that BundleHelper's transition and thread-switch hooks are told of.
 */
public abstract class ViewState {
}
