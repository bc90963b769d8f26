// Stand-in for AndroidX AppCompat's ActionMode under the shrunk name actionmode.ModeHandle (not
// served by the registries here): the contextual mode that a ModeWrapper shows as a platform
// android.view.ActionMode.
package actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class ModeHandle {

    public abstract void setTitle(CharSequence title);

    public abstract void setTitle(int resId);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setSubtitle(int resId);

    public abstract void invalidate();

    public abstract void finish();

    public abstract Menu getMenu();

    public abstract CharSequence getTitle();

    public abstract CharSequence getSubtitle();

    public abstract View getCustomView();

    public abstract void setCustomView(View view);

    public abstract MenuInflater getMenuInflater();
}
