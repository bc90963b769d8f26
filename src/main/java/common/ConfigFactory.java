package common;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import app.dispatch2.RequestResolver;
import app.ipc.MessageKey;
import content.ContentBuilder;
import app.ipc.Version;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Several small roles merged in one class; the constructor fixes the role:
 * <ul>
 * <li>(sources): names codes after the int constants of the sources' classes (format, nameOf);</li>
 * <li>(kind, payload): holds one object for the kind (payload, also read as target); kind 12 is
 * the resolver that sends every version of an action under the action's key;</li>
 * <li>(clip, source): builds the ContentInfo of committed content (API 31 and up).</li>
 * </ul>
 */
public final class ConfigFactory implements RequestResolver, ContentBuilder {
    public final int kind;
    public final Object payload;
    public final Object target;
    public final Object[] sources;
    public final ContentInfo.Builder builder;
    private Map<Integer, String> names;

    public ConfigFactory(Object[] sources) {
        this.kind = 0;
        this.payload = null;
        this.target = null;
        this.sources = sources;
        this.builder = null;
    }

    public ConfigFactory(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.target = payload;
        this.sources = null;
        this.builder = null;
    }

    public ConfigFactory(ClipData clip, int source) {
        this.kind = 2;
        this.payload = clip;
        this.target = null;
        this.sources = null;
        this.builder = new ContentInfo.Builder(clip, source);
    }

    /**
     * The name of the constant whose value is code, found in the sources in their order; with
     * withCode the code follows in brackets ("CLIENT_DISPOSED(110)"). An unknown code gives its
     * digits, a null code null.
     */
    public final String format(Integer code, boolean withCode) {
        if (code == null) {
            return null;
        }
        String name = constantNames().get(code);
        if (name == null) {
            return code.toString();
        }
        return withCode ? name + "(" + code + ")" : name;
    }

    public final String nameOf(Integer code, boolean withCode) {
        return format(code, withCode);
    }

    private synchronized Map<Integer, String> constantNames() {
        if (names == null) {
            Map<Integer, String> found = new HashMap<>();
            if (sources != null) {
                for (Object source : sources) {
                    if (source == null) {
                        continue;
                    }
                    Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
                    for (Field field : type.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (field.getType() == int.class && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                            try {
                                field.setAccessible(true);
                                Integer value = field.getInt(null);
                                if (!found.containsKey(value)) {
                                    found.put(value, field.getName());
                                }
                            } catch (IllegalAccessException | RuntimeException e) {
                                // A constant that can't be read names nothing.
                            }
                        }
                    }
                }
            }
            names = found;
        }
        return names;
    }

    /** Kind 12: the action's key, whatever the version. */
    @Override
    public MessageKey resolve(Version version) {
        return (MessageKey) this.payload;
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        this.builder.setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        this.builder.setExtras(extras);
    }

    @Override
    public ContentInfo build() {
        return this.builder.build();
    }
}
