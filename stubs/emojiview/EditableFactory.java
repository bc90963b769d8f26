// Stand-in for AndroidX Emoji2's EmojiEditableFactory under the shrunk name
// emojiview.EditableFactory (not served by the registries here): the platform
// android.text.Editable.Factory, made once and shared.
package emojiview;

import android.text.Editable;

public class EditableFactory extends Editable.Factory {

    /** Guards the making of instance. */
    public static final Object LOCK = new Object();
    /** The shared factory, or null before the first use. */
    public static volatile EditableFactory instance;
    /** The platform's DynamicLayout watcher class, when it could be loaded. */
    public static Class<?> watcherClass;
}
