/*
 * Binder that carries the HttpServerService instance, exposed through its service field to whoever
 * receives the binder.
 */
package app.payment;

import android.os.Binder;

import sk.meldelor.remoteterminal.HttpServerService;

public final class ServiceBinder extends Binder {

    public final HttpServerService service;

    public ServiceBinder(HttpServerService service) {
        this.service = service;
    }
}
