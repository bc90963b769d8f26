package app.dispatch2;

/**
 * An action that tells whether the quarantine applies to it (RequestDispatcher.validateAction
 * consults the quarantine unless the action says it does not check it).
 */
public interface QuarantineAware {
    boolean checksQuarantine();
}
