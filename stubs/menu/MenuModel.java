// Stand-in for AndroidX AppCompat's MenuBuilder under the shrunk name menu.MenuModel (not served by
// the registries here): a platform android.view.Menu that can close and run an item's action.
package menu;

import android.view.Menu;
import android.view.MenuItem;

public abstract class MenuModel implements Menu {

    /** Closes the menu; allMenusAreClosing when the whole menu tree is closing. */
    public abstract void close(boolean allMenusAreClosing);

    /** Runs item's action (opening its submenu when it has one); presenter may be null. */
    public abstract boolean performItemAction(MenuItem item, Object presenter, int flags);
}
