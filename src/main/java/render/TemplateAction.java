package render;

import app.dispatch.Scope;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import table.TableConfig;

import java.util.List;

/**
 * Template steps run on the renderer: kind 0 opens a block with its options, kind 2 ends the
 * template and returns the text written. The argument (the renderer) is not used.
 */
public final class TemplateAction extends Lambda implements Function1 {
    public final int kind;
    public final Scope scope;
    public final List options;

    public TemplateAction(Scope scope, List options) {
        super(1);
        this.kind = 0;
        this.scope = scope;
        this.options = options;
    }

    public TemplateAction(int kind, Scope scope) {
        super(1);
        this.kind = kind;
        this.scope = scope;
        this.options = null;
    }

    @Override
    public final Object invoke(Object renderer) {
        switch (this.kind) {
            case 2:
                return ((TableConfig) this.scope.marker).output.toString();
            default:
                // A block adds no text of its own to a plain text receipt.
                return Unit.INSTANCE;
        }
    }
}
