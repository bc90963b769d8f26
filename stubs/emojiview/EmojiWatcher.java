// Stand-in for AndroidX Emoji2's EmojiTextWatcher under the shrunk name emojiview.EmojiWatcher (not
// served by the registries here): a platform android.text.TextWatcher on an EditText. No emoji font
// is loaded here, so the text is left as the system font draws it.
package emojiview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EmojiWatcher implements TextWatcher {

    public final EditText editText;

    public EmojiWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
