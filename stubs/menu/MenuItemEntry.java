// Stand-in for AndroidX AppCompat's MenuItemImpl under the shrunk name menu.MenuItemEntry (not
// served by the registries here): a platform android.view.MenuItem.
package menu;

import android.view.MenuItem;

public abstract class MenuItemEntry implements MenuItem {
}
