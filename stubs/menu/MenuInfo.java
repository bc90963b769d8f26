// Stand-in for AndroidX AppCompat's CascadingMenuPopup.CascadingMenuInfo under the shrunk name
// menu.MenuInfo (not served by the registries here): one open menu of a cascade.
package menu;

public class MenuInfo {

    public final MenuModel menu;
    public final int position;

    public MenuInfo(MenuModel menu, int position) {
        this.menu = menu;
        this.position = position;
    }
}
