// Stand-in for the commit-content listener of AndroidX Core's InputConnectionCompat under the
// shrunk name editor.EditorHost (not served by the registries here): the editor view that receives
// content committed by the input method.
package editor;

import android.view.View;

public class EditorHost {

    /** The editor view. */
    public final View editor;

    public EditorHost(View editor) {
        this.editor = editor;
    }
}
