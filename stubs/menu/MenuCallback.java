// Stand-in for AndroidX AppCompat's MenuPresenter.Callback under the shrunk name menu.MenuCallback
// (not served by the registries here).
package menu;

public interface MenuCallback {

    void onMenuClosed(MenuModel menu, boolean allMenusAreClosing);

    boolean onSubMenuOpened(MenuModel menu);
}
