/*
 * Wraps one of two deferred actions as a Runnable, and the constructor used fixes kind and what
 * the four Object fields hold. Kind 0 invokes a Function0 and logs any Exception it throws instead
 * of letting it propagate. Kind 1 first closes a menu, if one is given, and then performs the
 * action of a menu item that is enabled and has a sub menu. run casts the fields back by kind, so
 * they must only be set through these constructors.
 */
package client.internal;

import android.os.Handler;

import common.ConfigFactory;

import kotlin.jvm.functions.Function0;

import logging.ExtendedLogger;

import menu.MenuInfo;
import menu.MenuItemEntry;
import menu.MenuModel;
import menu.MenuPopup;

public final class DeferredTask implements Runnable {

    /**
     * Selects the branch in run and toString: 0 for the handler constructor, 1 for the menu
     * constructor.
     */
    public final int kind;
    public final Object tag;
    public final Object owner;
    public final Object logger;
    public final Object task;

    public DeferredTask(Handler handler, ExtendedLogger logger, Function0 function, String name) {
        this.kind = 0;
        this.owner = handler;
        this.logger = logger;
        this.task = function;
        this.tag = name;
    }

    public DeferredTask(ConfigFactory console, MenuInfo sessionLogger, MenuItemEntry instance, MenuModel menu) {
        this.kind = 1;
        this.tag = console;
        this.owner = sessionLogger;
        this.logger = instance;
        this.task = menu;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Handler handler = (Handler) owner;
                ExtendedLogger logger = (ExtendedLogger) this.logger;
                try {
                    ((Function0) task).invoke();
                } catch (Exception e) {
                    // Logs only when a logger was given; the message argument is the handler, or
                    // the current thread's name when the handler is null.
                    if (logger != null) logger.logFull(6, e, "__a469abba64db223fff1d825f6598aeaa278415214a19f27e5b8dc655b0f72dbca3a4c419101dcb8fd33d545da8709277__%s", handler != null ? handler : Thread.currentThread().getName());
                }
                return;
            }
            default: {
                MenuPopup popup = (MenuPopup) ((ConfigFactory) tag).target;
                MenuItemEntry drawableItem = (MenuItemEntry) logger;
                MenuInfo menuBuilder = (MenuInfo) owner;
                if (menuBuilder != null) {
                    // The flag is raised only while close(false) runs and is cleared right after
                    // it.
                    popup.closingImmediately = true;
                    menuBuilder.menu.close(false);
                    popup.closingImmediately = false;
                }
                if (drawableItem.isEnabled() && drawableItem.hasSubMenu()) ((MenuModel) task).performItemAction(drawableItem, null, 4);
                return;
            }
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0: {
                String tag = (String) this.tag;
                return tag != null ? tag : task.toString();
            }
            default:
                return super.toString();
        }
    }

}
