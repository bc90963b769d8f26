package actions;

import android.os.PersistableBundle;

import app.bundle.BundleHelper;
import app.dispatch2.RequestOptionsImpl;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;

/**
 * Kind 2: RequestOptionsImpl.posData(key, value), run while the options may still change. The key
 * is set in a copy of the POS data (a new bundle when there is none; a null value removes the key)
 * and the copy becomes the options' POS data.
 */
public final class BundleUpdate extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final Ref.ObjectRef bundle;
    public final RequestOptionsImpl options;
    public final String key;
    public final Object value;
    public final int kind;

    public BundleUpdate(Ref.ObjectRef bundle, RequestOptionsImpl options, String key, Object value, int kind) {
        super(0);
        this.bundle = bundle;
        this.options = options;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        PersistableBundle current = (PersistableBundle) bundle.element;
        PersistableBundle updated = current != null ? new PersistableBundle(current) : new PersistableBundle();
        if (value == null) {
            updated.remove(key);
        } else {
            BundleHelper.putAny(key, value, updated);
        }
        bundle.element = updated;
        options.setPosData(updated);
        return Unit.INSTANCE;
    }
}
