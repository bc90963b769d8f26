/*
 * Supplies the lazily built parts of a MessengerClient: its handler, the messenger wrapping that
 * handler, and the looper of its thread. The messenger needs the handler, and the handler's
 * constructor reads the looper lazy. So the first messenger access builds all three, looper first.
 */
package app.ipc;

import android.os.Messenger;

import logging.ExtendedLogger;
import logging2.LogMessage;

// Lazily creates the handler (kind 0), the messenger (kind 1) or waits for the looper (any other kind).
public final class ComponentSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

	public final int kind;
	public final MessengerClient owner;

	public ComponentSupplier(MessengerClient owner, int kind) {
	    super(0);
		this.kind = kind;
		this.owner = owner;
	}

	public final Object invoke() {
		switch (kind) {
			case 0: {
				MessengerClient owner = this.owner;
				return new LoggingHandler(owner, owner.logger);
			}
			case 1: {
				return new Messenger((LoggingHandler) owner.handler.getValue());
			}
			default: {
				// busy-waits until the looper thread has prepared its looper
				long startTimer = System.currentTimeMillis();
				while (owner.looper == null) ;
				// A wait longer than 10 ms is logged as a level-4 warning with the duration and
				// the client.
				long duration = System.currentTimeMillis() - startTimer;
				if (duration > 10) {
					MessengerClient owner = this.owner;
					ExtendedLogger log = owner.logger;
					if (log != null && log.isEnabled(4)) {
						LogMessage m = log.warnWith("__cd612847bea820f0a10cd517e4f8cf9a__%d__63f2c361efcc9a1effdd0ef8600cb58cc69f5984e2e334bebbb0b418190efe11__%s", duration, owner);

						if (m != null)
							log.withSpan(log.getTagName(), 4, m);
						else if (m != null)
							log.logAt(4, m, log.getTagName());
					}
				}
				return owner.looper;
			}
		}
	}
}
