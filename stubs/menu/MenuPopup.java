// Stand-in for AndroidX AppCompat's CascadingMenuPopup under the shrunk name menu.MenuPopup (not
// served by the registries here): set while it closes a menu on its own.
package menu;

public class MenuPopup {

    public boolean closingImmediately;
}
